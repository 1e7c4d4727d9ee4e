/*
 * Holds helpers with no instance state, so a new instance can be made anywhere, as txtCreate does
 * before reading the date. Some format the current local time as zero-padded date or time strings,
 * or reshape strings by splitting on a character or grouping digits with commas. The others query
 * Android system services for the device id, accounts, network and location status, installed
 * packages, app version and the GCM registration id. The methods that take a Context rely on it
 * being valid and on whatever permissions the service they call requires.
 */
package utils.veldeza.pmarket;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Patterns;

import com.google.android.gcm.GCMRegistrar;

import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

public class utilidades 
{
	public utilidades()
	{
		
	}
	
	/**
	 * Returns TelephonyManager.getDeviceId, which can be null where no device id is available.
	 */
	public String getPhoneImei(Context mContext)
	{
		//Obtener el identificador unico
		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        String imei = tm.getDeviceId();
        return imei;
	}
	
	/**
	 * A piece is stored only when the separator is met, so text after the last one is dropped:
	 * "a,b,c" on ',' gives ["a","b"], "a,,b," gives ["a","","b"], and input with no separator
	 * gives an empty array.
	 */
	public String[] segmentarBy(String stringASegmentar,char c)
    {
        String temporal;
        Vector vAux = new Vector();
        String[] cadAux;
        
        temporal = "";
        for(int j=0;j<stringASegmentar.length();j++)
        {
                if(stringASegmentar.charAt(j)!=c)
                {
                    temporal+=stringASegmentar.charAt(j);
                }
                else
                {
                    vAux.addElement(""+temporal);
                    temporal = "";
                }
        }
        cadAux = new String[vAux.size()];
        //Convertir vetor en arreglo
        for(int j=0;j<vAux.size();j++)
            cadAux[j]=vAux.elementAt(j).toString();
        return cadAux;
    }
	
	//Fecha actual
	public String getDate ()
	{
		   // Date.getMonth is zero-based and getYear counts from 1900, hence the +1 and +1900.
		   Date fecha = new Date();
		  
		  String nmes = ""+(fecha.getMonth()+1);
		  // The test uses the zero-based month, so indices 0 to 8 get a leading zero; index 8
		  // becomes "09".
		  if(fecha.getMonth()<9)
			  nmes = "0"+nmes;
		  
		  String ndia = ""+fecha.getDate();
		  if(fecha.getDate()<10)
			  ndia = "0"+ndia;
		  
		  return (fecha.getYear()+1900)+"-"+nmes+"-"+ndia;
	}
	
	public String getDateTime()
	{
		// Produces "yyyy-MM-dd HH:mm:ss" in the device's local time zone; every field is read from
		// this one Date, so all parts describe the same instant.
		Date fecha = new Date();
		
		String nmes = ""+(fecha.getMonth()+1);
		  if(fecha.getMonth()<9)
			  nmes = "0"+nmes;
		  
		  String ndia = ""+fecha.getDate();
		  if(fecha.getDate()<10)
			  ndia = "0"+ndia;
		  
		  String nhora = ""+fecha.getHours();
		  if(fecha.getHours()<10)
			  nhora = "0"+nhora;
		  
		  String nmins = ""+fecha.getMinutes();
		  if(fecha.getMinutes()<10)
			  nmins = "0"+nmins;
		  
		  String nsegs = ""+fecha.getSeconds();
		  if(fecha.getSeconds()<10)
			  nsegs = "0"+nsegs;
		  
		  return (fecha.getYear()+1900)+"-"+nmes+"-"+ndia+" "+nhora+":"+nmins+":"+nsegs;
	}
	
	public String getTime()
	{
		// getHours runs 0 to 23, so the result is a 24-hour "HH:mm:ss".
		Date fecha = new Date();
		
		  String nhora = ""+fecha.getHours();
		  if(fecha.getHours()<10)
			  nhora = "0"+nhora;
		  
		  String nmins = ""+fecha.getMinutes();
		  if(fecha.getMinutes()<10)
			  nmins = "0"+nmins;
		  
		  String nsegs = ""+fecha.getSeconds();
		  if(fecha.getSeconds()<10)
			  nsegs = "0"+nsegs;
		  
		  return nhora+":"+nmins+":"+nsegs;
	}
	
	//Comas
	public String cifrarComas(String cifra)
	{
		// Strings of three characters or fewer come back unchanged; longer ones are built reversed
		// with a comma after every third character, then reversed again.
		String num1 = cifra;
		String num2 = "";
		int cont = 0;
		
		if(cifra.length()>3)
		{
			// Stopping at index 1 keeps a comma from landing before the first digit. For "1234567"
			// this loop builds "765,432," and appending index 0 gives "765,432,1".
			for(int j = num1.length()-1;j>0;j--)
			{
				num2 += num1.charAt(j);
				cont++;
				if(cont>2)
				{
					num2 += ",";
					cont = 0;
				}
			}
			num2 += num1.charAt(0);
			num1 = "";
			// Reversing "765,432,1" yields "1,234,567".
			for(int j=num2.length()-1;j>=0;j--)
				num1+= num2.charAt(j);
			return num1;
		}
		else
			return num1;
	}
	
	public String getEmailAccount(Context mContext)
	{
		// Returns the last account that is a valid address with the suffix tested below, or
		// "none"; every valid address is logged, chosen or not.
		String response = "none";
		Pattern emailPattern = Patterns.EMAIL_ADDRESS; // API level 8+
	      Account[] accounts = AccountManager.get(mContext).getAccounts();
	      for (Account account : accounts) {
	        if (emailPattern.matcher(account.name).matches()) {
	          String possibleEmail = account.name;
	          if(possibleEmail.endsWith("gmail.com"))
	        	  response = possibleEmail;
	          Log.d("Correo", possibleEmail);
	        }
	      }
		return response;
	}
	
	public boolean verifyConnection(Context ctx)
    {
    	// Stays false unless one of the checked networks is CONNECTED, including when the array is
    	// empty.
    	boolean bConectado = false;
    	ConnectivityManager connec = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
	      // ARE WE CONNECTED TO THE NET
	     NetworkInfo[] redes=connec.getAllNetworkInfo(); 
	     // Only the first two entries of getAllNetworkInfo, or the one a device may have, are
	     // checked; either one being connected gives true.
	     for(int i=0; i<2 && i<redes.length; i++)
	     {
		        // ¿TENEMOS CONEXIÓN?
		        if(redes[i].getState()==NetworkInfo.State.CONNECTED)
		        {
		        	bConectado = true;
		        }
	     }
	     return bConectado;
    }
	
	
	public String getPushKey(Context mContext)
	{
		String response;
		// getRegistrationId gives "" when not registered; register only starts registration, which
		// completes asynchronously, so the read at 424 can still return "".
		response = GCMRegistrar.getRegistrationId(mContext);

	      if (response.equals("")) {
	        GCMRegistrar.register(mContext, "YOUR_GCM_SENDER_ID");
	        response = GCMRegistrar.getRegistrationId(mContext);
	      } else {
	        Log.v("GCMTest", "Ya registrado " + response);
	      }
	      
	      return response;
	}
	
	public String getVersionApp(Context mContext)
	{
		// Returns the manifest versionName, or "" when the lookup throws.
		String response = "";
		try {
            PackageManager manager = mContext.getPackageManager();
            PackageInfo info = manager.getPackageInfo(
            		mContext.getPackageName(), 0);
            String version = info.versionName;
            response = version;
        } catch (Exception e) {
           Log.d("Error en Version", "Error");
        }
		return response;
	}
	
	public boolean verifyProviders(Context mContext)
	{
		// True only when both GPS and network location providers are enabled; either one off gives
		// false.
		boolean response = true;
		
		LocationManager locationManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
	    // getting GPS status
	    boolean isGPSEnabled = locationManager
	                        .isProviderEnabled(LocationManager.GPS_PROVIDER);
	    if(!isGPSEnabled)
	    	response = false;
	 
	    // getting network status
	    boolean isNetworkEnabled = locationManager
	                        .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	    if(!isNetworkEnabled)
	    	response = false;
		
		return response;
	}
	
	
	
	/**
	 * Returns the versionCode of the package named below, or 0 when it is absent or filtered out.
	 * FLAG_SYSTEM is bit value 1, so the mask equals 1 only for system apps, and those are skipped
	 * unless includeSysApps is true.
	 */
	public int loadInstalledApps(boolean includeSysApps,Context mContext) {
		int response=0;
        final List pkgAppsList = mContext.getPackageManager().getInstalledPackages(0);  
        for(int i=0; i<pkgAppsList.size(); i++)
        {
            PackageInfo packageInfo = (PackageInfo) pkgAppsList.get(i);
            ApplicationInfo appInfo= packageInfo.applicationInfo;
            if ((includeSysApps) || (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 1)
            {
                if(packageInfo.packageName.equalsIgnoreCase("com.google.zxing.client.android"))
                	response = packageInfo.versionCode;
            }
        }
        
        return response;
    }
}
