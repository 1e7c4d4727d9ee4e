/*
 * Runs the startup sequence. It creates the local SQLite database, starts the LocationSender
 * service, checks the GCM setup, and then brings the schema up to date. updateDatabase records its
 * progress in the "updateDatabase" parameter so that each step runs once. After 1.5 seconds, if
 * the device is connected, getAuth_mobile posts the device details to the central server on a
 * worker thread. A handler on the main thread then reads the reply: an unregistered device goes to
 * registerForm, an "OK" reply stores server parameters and opens loginForm, and anything else
 * shows a connection-error toast.
 */
package com.veldeza.pmarket3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import bd.veldeza.pmarket.bdAdapter;
import bd.veldeza.pmarket.bdFunctions;
import bd.veldeza.pmarket.bdManager;

import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;
import java.util.Locale;

import services.veldeza.pmarket.LocationSender;

import utils.veldeza.pmarket.Post;
import utils.veldeza.pmarket.utilidades;

public class splash extends Activity
{
	String phoneModel = ""; 
	Context mContext;
		
	/**
	 * Base address of the central server; run appends the authentication script name to it.
	 */
	String urlCentralServer = "https://www.market-server.example/admin_pmarket";
	/**
	 * Defaults of "0", replaced with the stored parameters when getAuth_mobile starts.
	 */
	String latitude ="0";
	String longitude ="0";
	/**
	 * Written by the worker thread and read by the handler, so it carries the server reply between
	 * them.
	 */
	String result;
	String language = "";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        mContext = this;
        // Must run first so that updateDatabase and getParams find an existing database.
        initializeBD();
        
        // The default locale's display name, sent to the server as "language".
        language=  Locale.getDefault().getDisplayLanguage();
        
        phoneModel = Build.MANUFACTURER + " " + Build.MODEL;	
        
        Intent intent = new Intent(this, LocationSender.class);
        startService(intent);
        

		// Make sure the device has the proper dependencies.
		GCMRegistrar.checkDevice(this);
	    // Make sure the manifest was properly set.
	    GCMRegistrar.checkManifest(this);
	    
	    
	    // Runs before the request so that version1 and version2 insert the appMode "1" and catalog
	    // "0" defaults, which an "OK" reply may then overwrite.
	    updateDatabase();
	    
		starter();
		
	} 
	
	
	
	public void starter()
    {
          // Only onFinish matters: after 1500 ms it checks the connection, and with none, nothing
          // further happens and the splash stays shown.
          CountDownTimer t = new CountDownTimer(1500, 1000) {        
 
              public void onTick(long millisUntilFinished)
              {
              }
              public void onFinish()
              {              
          		utilidades oUtilidades = new utilidades();
          		if (oUtilidades.verifyConnection(mContext))
          		{
          			getAuth_mobile();
          		}
              }
          }.start();
       
    }
 
	public void initializeBD()
	{
		try
		{
			// Opening and closing the database only forces it to exist; any failure becomes an
			// Error that stops the app at start.
			bdManager DBM = new bdManager(splash.this);			
			SQLiteDatabase db  = DBM.getReadableDatabase();
			db.close();
						
		}
		catch (Exception ioe)
		{
			Log.d("Error", ""+ioe);
			throw new Error("Unable to create database",ioe);
		}
	}

	public void  getAuth_mobile()
	{
		// Cleared so that a failed post leaves null, which the handler reports as a connection
		// error.
		result = null;
		bdFunctions oBdFunctions = new bdFunctions();
		latitude = oBdFunctions.getParams(mContext, "latitude");
		longitude = oBdFunctions.getParams(mContext, "longitude");
	   	   
    	Runnable runnable = new Runnable() {  	   		 
   			// Created while the Runnable is built on the main thread, so handleMessage runs on the
   			// main thread, where the UI can be changed.
   			Handler myHandle = new Handler() 
  		    { 
   			  @Override 
	            public void handleMessage(Message msg) 
	            { 
 	 				// A null reply or "Fail" (in any case) shows the connection-error toast.
 	 				if (result!= null && !result.equalsIgnoreCase("Fail"))
 	 				{
 	 					
 	 					System.out.println("terminadoR: "+result);
  						// An empty reply shows nothing and leaves the splash open.
  						if (!result.equalsIgnoreCase(""))
  						{ 
	  						// A reply starting with "<!" is taken as an HTML error page.
	  						if (result.startsWith("<!"))
	  						{
	  							Toast.makeText( mContext, "Error 404", Toast.LENGTH_SHORT).show();
	  						}
	  						else
	  						if (result.startsWith("notRegistred"))
	  						{
	  							Intent intent = new Intent(splash.this, registerForm.class);
	 	 						startActivity(intent);
	 	 						finish();					
	  						}
	  						else
  							if (result.startsWith("OK"))
  							{
  								Log.d("DATOS", ""+result);
  								
  								utilidades oUtilidades = new utilidades();
  								// Field 1 is stored as urlAsigned and field 3 is passed to
  								// loginForm as enterprise. Fields 4 to 6 are stored only when the
  								// reply splits into more than four fields.
  								String[] arrRegistro = oUtilidades.segmentarBy(result+"|",'|');

  								//UPDATE PARAMETERS IN SQLITE: URLASIGNED
  								bdFunctions oBdFunctions = new bdFunctions();
  								oBdFunctions.updateParam("urlAsigned", arrRegistro[1], mContext);
  								
  								if (arrRegistro.length>4)
  								{
  									oBdFunctions.updateParam("databaseServer", arrRegistro[4], mContext);
  									oBdFunctions.updateParam("appMode", arrRegistro[5], mContext);
  									oBdFunctions.updateParam("catalog", arrRegistro[6], mContext);
  								}

  								Intent intent = new Intent(splash.this, loginForm.class);
  								intent.putExtra("enterprise", arrRegistro[3]);
  								intent.putExtra("operation", "normal");
 	 	 	 				    startActivity(intent);
 	 	 	 				    // Finishing removes the splash from the back stack, so Back from
 	 	 	 				    // loginForm does not return here.
 	 	 	 				    finish();
 	 	 	 					overridePendingTransition(R.anim.left_in, R.anim.left_out);
  								        								
  							}
  							else
  							{
  								Toast.makeText( mContext, "" + getResources().getString(R.string.error_de_conexion), Toast.LENGTH_SHORT).show();
  							}
  						}
 	 				}
 	 				else
 	 				{
 	 					Toast.makeText( mContext, "" + getResources().getString(R.string.error_de_conexion), Toast.LENGTH_SHORT).show();
 	 				}
  		    }
			}; 
    		public void run() {  
 	  			
   			// Built as alternating name and value entries, such as "model" followed by the
   			// manufacturer and model string.
   			ArrayList <String> parametros = new ArrayList<String> ();
 	  		utilidades oUtilidades = new utilidades();
 	  			
 	  		//TELEFONO
 	  		parametros.add("imei");
 	  		parametros.add(""+oUtilidades.getPhoneImei(mContext));
 	  		//MODELO
 	  		parametros.add("model");
 	  		parametros.add(""+phoneModel);
 	  		//EMAIL
 	  		parametros.add("email");
 	  		parametros.add(oUtilidades.getEmailAccount(mContext));
 	  		//ID APP
 	  		parametros.add("key");
 	  		parametros.add("APP_KEY_PLACEHOLDER");
 	  		
 	  		parametros.add("pushKey");
 	  		parametros.add(oUtilidades.getPushKey(mContext));
 	  		parametros.add("appVersion");
 	  		parametros.add(oUtilidades.getVersionApp(mContext));
 	  		
 	  		parametros.add("latitude");
 	  		parametros.add(""+latitude);
 	  		parametros.add("longitude");
 	  		parametros.add(""+longitude);
 	  		parametros.add("language");
 	  		parametros.add(""+language);
 	  		
   			try
  			{
 	   			Post post= new Post();
 	   			// A blocking network call, which is why it runs on this worker thread.
 	   			result = post.getServerData(parametros, urlCentralServer+"/auth_mobile5.php");
  			}
  			catch (Exception e)
  			{ 
  				Toast.makeText(getBaseContext(),""+getResources().getString(R.string.error_de_conexion), Toast.LENGTH_SHORT).show();	
  			} 
 	   		// Sent even after an exception, so the handler always runs once per request.
 	   		myHandle.sendEmptyMessage(0);           			
    		} 
    	};  
    	Thread mythread = new Thread(runnable);
    	mythread.start();
   	} 	
	
	public void updateDatabase()
	{
		 // Stays 0 when the parameter is missing.
		 int updateNumber = 0;
		 bdFunctions oBdFunctions = new bdFunctions();
		 // A missing counter is stored as "0" and every step runs. At 1 version2 and version3 run,
		 // at 2 only version3, and at 3 or more nothing. A non-numeric value makes parseInt throw.
		 String temp = oBdFunctions.getParams(mContext, "updateDatabase");
		 if (temp == null)
		 {
			 oBdFunctions.insertParam("updateDatabase", "0", mContext);
		 }
		 else
		 {
			 updateNumber= Integer.parseInt(""+temp);
		 }
		 
		 if (updateNumber < 1)
		 {
			if (version1() == true)
			{
				oBdFunctions.updateParam("updateDatabase","1", mContext);
			}
			if (version2() == true)
			{
				oBdFunctions.updateParam("updateDatabase","2", mContext);
			}			
		 }
		 else
		 if (updateNumber < 2)
		 {
			 if (version2() == true)
				{
					oBdFunctions.updateParam("updateDatabase","2", mContext);
				}
		 }
		 // Outside the else chain, so step 3 runs for any counter below 3, including after steps 1
		 // and 2 in the same call.
		 if (updateNumber < 3 && version3() == true)
		 {
			 oBdFunctions.updateParam("updateDatabase","3", mContext);
		 }
	}


	public boolean version1()
	{
		// Never set to false, so updateDatabase records step 1 even when the catch branch ran.
		boolean retorno = true;
		
		bdFunctions oBdFunctions = new bdFunctions();
		oBdFunctions.insertParam("appMode", "1", mContext);
		
		//=================================
		//CREATE NEW TABLES
		//=================================
		bdAdapter odbAdapter = bdAdapter.getDBAdapterInstance(mContext);
		
		try
		{
			odbAdapter.openDataBase();
			
			
			//INVOICES
			odbAdapter.executeSQL("DROP TABLE IF EXISTS invoices");
			
			String query = "CREATE TABLE IF NOT EXISTS invoices (" +
			"invoiceCode VARCHAR(45) PRIMARY KEY," +
			"customerCode VARCHAR(45) NOT NULL," +
			"startDate DATE NULL," +
			"finishDate DATE NULL," +
			"value DOUBLE NULL," +
			"balance DOUBLE NULL," +
			"discount INTEGER NULL," +
			"status INTEGER NULL," +			
			"FOREIGN KEY (customerCode)" +
			"REFERENCES customers (customerCode))";
			odbAdapter.createTable(query);
						
			
			//PRODUCTS
			odbAdapter.executeSQL("DROP TABLE IF EXISTS products");
			query = "CREATE TABLE IF NOT EXISTS productCategory (" +
			"idproductCategory INTEGER PRIMARY KEY," + 
			"name VARCHAR(45) NULL," +
			"status INTEGER)";
			odbAdapter.createTable(query);
		
			query = "CREATE TABLE IF NOT EXISTS productGroup (" +
			"idproductGroup INTEGER PRIMARY KEY," + 
			"name VARCHAR(45) NULL," +
			"status INTEGER)";
			odbAdapter.createTable(query);
	
			query = "CREATE TABLE IF NOT EXISTS products (" +
			"productCode VARCHAR(20) PRIMARY KEY," +
			"providerCode VARCHAR(20)," +
			"name VARCHAR(45) NULL," +
			"details TEXT NULL," +
			"benefits TEXT NULL," +
			"price1 DOUBLE NULL," +
			"price2 DOUBLE NULL," +
			"price3 DOUBLE NULL," +
			"price4 DOUBLE NULL," +
			"price5 DOUBLE NULL," +
			"discount FLOAT NULL," +
			"tax FLOAT NULL," +
			"points INTEGER NULL," +
			"creationDate DATETIME NULL," +
			"updateDate DATETIME NULL," +
			"promotion INTEGER NULL," +
			"recommended INTEGER NULL," +
			"status INTEGER NULL," +
			"stock FLOAT NULL," +
			"initialStock FLOAT NULL," +
			"idproductCategory INTEGER NULL," +
			"idproductGroup INTEGER NULL," +
			"FOREIGN KEY (providerCode)" +
			"REFERENCES providers (providerCode))";
			odbAdapter.createTable(query);		
			
			//INDEX
			odbAdapter.executeSQL("CREATE INDEX fk_products_category_" +
			"idx on products (idproductCategory ASC);");
			odbAdapter.executeSQL("CREATE INDEX fk_products_group_" +
			"idx on products (idproductGroup ASC);");			
				
			
			
			//messages
			//id_message int
			//dateSend
			//body varchar(500)
			//sellerCode varchar(20) null
			//senderCode varchar(20) null
			//senderName varchar(40) null
			//operation int null
			//status int
		
			odbAdapter.executeSQL("DROP TABLE IF EXISTS messages");
			query = "CREATE TABLE messages (" +
			"id_message INTEGER," +
			"dateSend DATETIME," +
			"body VARCHAR(500)," +
			"sellerCode VARCHAR(20) NULL," +
			"senderCode VARCHAR(20) NULL," +
			"senderName VARCHAR(40) NULL," +
			"operation INTEGER NULL," +
			"status INTEGER)";
			odbAdapter.createTable(query);

			odbAdapter.close();
		}	
		catch (Exception e)
	    {     
			Toast.makeText(mContext, "Error "+e, Toast.LENGTH_SHORT).show();
	    }	
		
		return retorno;
	}


	public boolean version2()
	{
		boolean retorno = true;
		
		bdFunctions oBdFunctions = new bdFunctions();
		oBdFunctions.insertParam("catalog", "0", mContext);		

		return retorno;
	}


	/**
	 * Adds orders.term, the payment term that carList stores with an order and sends as
	 * order[13]. bdManager creates orders without it; this step adds it to new and existing
	 * databases alike.
	 */
	public boolean version3()
	{
		bdAdapter odbAdapter = bdAdapter.getDBAdapterInstance(mContext);
		try
		{
			odbAdapter.openDataBase();
			// On a database that already has orders.term, SQLite rejects the duplicate column. The
			// error is caught and shown, and true is still returned, so the counter still reaches
			// 3.
			odbAdapter.executeSQL("ALTER TABLE orders ADD COLUMN term INT NULL");
			odbAdapter.close();
		}
		catch (Exception e)
		{
			Toast.makeText(mContext, "Error "+e, Toast.LENGTH_SHORT).show();
		}
		return true;
	}



}//END
