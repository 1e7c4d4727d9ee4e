/*
 * Exports the current day's orders from the local database into two comma-separated text files in
 * a pMarket folder on external storage. The constructor does all the work: it keeps the context,
 * creates the folder, then calls generarTXT, which loads order headers into the encabezados field
 * and writes PEDIDOS.TXT. Only after that write succeeds does generarTXT call generarTXTDetalles,
 * which reuses encabezados to query each order's lines and writes DETALLE.TXT, so encabezados must
 * be filled first. Rows in the two files are linked by a 1-based sequence number rather than by
 * the database id.
 */
package utils.veldeza.pmarket;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import bd.veldeza.pmarket.bdAdapter;

import com.veldeza.pmarket3.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class txtCreate {

	/**
	 * Absolute path ending in "/pMarket/", set by createFolder; both writers resolve their files
	 * against it, so createFolder must run before them.
	 */
	String folder = "";
	/**
	 * Rows of [dateOrder, customerCode, idorders], filled by generarTXT and read by
	 * generarTXTDetalles; row j becomes sequence number j+1 in both files.
	 */
	String[][] encabezados;
	
	String fecha = null;
	
	Context mContext;
	
	//Generar txt
	public txtCreate(Context contexto, String fch)
	{
		mContext = contexto;
		fecha = fch;
		Log.d("Generar", "Generar txt");
		createFolder();
		generarTXT();
	}
	
	public void createFolder()
	{
	    final File pMarketFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/pMarket/");
	    // mkdirs creates any missing parent folders and leaves an existing folder as it is.
	    pMarketFolder.mkdirs();
	    folder = Environment.getExternalStorageDirectory().getAbsolutePath()+"/pMarket/";
	}
	
	public String[][] getEncabezados()
	{
		// Stays null when no order matches or the query fails, and callers receive that null.
		String[][] retorno = null;
		String query = "";
		int contador = 0, cantidad = 0;
		
		utilidades oUtilidades = new utilidades();
		
		bdAdapter odbAdapter = bdAdapter.getDBAdapterInstance(mContext);
		
		try
		{
			odbAdapter.openDataBase();
			
			// Keeps orders whose SQLite date() of dateOrder equals utilidades.getDate (yyyy-MM-dd)
			// and whose operation is '1'.
			query = "select dateOrder,customerCode,idorders from orders where date(orders.dateOrder)='"+oUtilidades.getDate()+"' and operation='1'";
			
			Cursor cursor = odbAdapter.selectRecordsFromDB(query, null);
			if(cursor.moveToFirst())
			{
				//Cantidad
					cantidad = cursor.getCount();
					// Sized from getCount, so contador stays within the array over the do-while.
					retorno = new String[cantidad][3];
					do
					{
						retorno[contador][0] = cursor.getString(0);
						retorno[contador][1] = cursor.getString(1);
						retorno[contador][2] = cursor.getString(2);
						
						contador++;
					}
					while(cursor.moveToNext());
			}
			if(cursor != null && !cursor.isClosed())
			    cursor.close();
			
			odbAdapter.close();
		}
		catch(Exception e)
		{ }
		
		return retorno;
	}

	public void generarTXT() {
		
		try
		{
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				  // We can read and write the media
				
				  encabezados = getEncabezados();
				  
				  // With no matching orders encabezados is null, so this throws and the outer
				  // catch ends the method with neither file written.
				  int sizeEn = encabezados.length;
				  
				  String contenido = "NUMERO,CLIENTE,INICIO,ATENDIDO,RAZONNO,VENTA,CAMBIOS,RAZONNO\r\n";
				  
				  for(int j=0; j<sizeEn; j++)
				  {
					  // Row j=1 gives a line starting "2", then the quoted customer code and the
					  // unquoted dateOrder; the remaining columns are fixed values.
					  contenido += "\"" + (j+1) + "\",\"" + encabezados[j][1] + "\","+ encabezados[j][0] +",1,\"0\",\"253330\",\"0\",\"\"" + "\r\n";
				  }
				  
				  //Escribir en archivo
		    	  try 
		    	  {
		    		    File myFile = new File(folder, "PEDIDOS.TXT");
		    		    
		    		    // Opening without append truncates an existing PEDIDOS.TXT, so each run
		    		    // replaces the previous export.
		    		    FileOutputStream fOut = new FileOutputStream(myFile);
		    		    OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
		    		    myOutWriter.write(contenido);
		    		    
		    		    myOutWriter.flush();
		    		    myOutWriter.close();
		    		    
		    		    Toast.makeText(mContext,
		    		            "" + mContext.getResources().getString(R.string.archivo_almacenado), Toast.LENGTH_SHORT).show();
		    		    
		    		    // Runs only after the header file is written; an IOException above skips
		    		    // the detail file.
		    		    generarTXTDetalles();
		    		    
		    		} 
		    	  catch (IOException e) 
		    	  {
		    	    e.printStackTrace();
		    	  }
			}
		}
		catch(Exception e)
		{ }
	}
	
	/**
	 * Returns [productCode, ordered, changed] rows for one order, or null when it has none or the
	 * query fails; id goes unquoted into the SQL, so it must be the numeric idorders value.
	 */
	public String[][] getDetalles(String id)
	{
		String[][] retorno = null;
		String query = "";
		int contador = 0, cantidad = 0;
		
		bdAdapter odbAdapter = bdAdapter.getDBAdapterInstance(mContext);
		
		try
		{
			odbAdapter.openDataBase();
			
			query = "select productCode,ordered,changed from orderDetails where idorders="+id;
			
			Cursor cursor = odbAdapter.selectRecordsFromDB(query, null);
			if(cursor.moveToFirst())
			{
				//Cantidad
				cantidad = cursor.getCount();
				retorno = new String[cantidad][3];
				do
				{
					retorno[contador][0] = cursor.getString(0);
					retorno[contador][1] = cursor.getString(1);
					retorno[contador][2] = cursor.getString(2);
					
					contador++;
				}
				while(cursor.moveToNext());
			}
			if(cursor != null && !cursor.isClosed())
			    cursor.close();
			
			odbAdapter.close();
		}
		catch(Exception e)
		{ }
		
		return retorno;
	}
	
	
	public void generarTXTDetalles()
	{
		try
		{
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				  // We can read and write the media
				
				  int sizeEn = encabezados.length;
				  
				  String contenido = "NUMERO,PROD,INVENT,CANTI,CAMB,CALID,SUGER,RUTERO\r\n";
				  
				  for(int j=0; j<sizeEn; j++)
				  {
					  // Index 2 of a header row holds idorders from getEncabezados.
					  String[][] detalles = getDetalles(encabezados[j][2]);
					  
					  // An order without details leaves detalles null and adds no line.
					  int sizeDet = detalles == null ? 0 : detalles.length;
					  
					  for(int k=0; k<sizeDet; k++)
					  {
						  // Each detail line repeats its header's number j+1, so DETALLE.TXT rows
						  // join PEDIDOS.TXT rows on the first column; ordered and changed fill
						  // CANTI and CAMB.
						  contenido += "\"" + (j+1) + "\",\"" + detalles[k][0] + "\",\"0\",\"" + detalles[k][1] + "\",\"" + detalles[k][2] + "\",\"0\",\"3\",\"205\"" + "\r\n";
					  }
				  }
				  
				  //Escribir en archivo
		    	  try 
		    	  {
		    		    File myFile = new File(folder, "DETALLE.TXT");
		    		    
		    		    // Also truncates, replacing any earlier DETALLE.TXT.
		    		    FileOutputStream fOut = new FileOutputStream(myFile);
		    		    OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
		    		    myOutWriter.write(contenido);
		    		    
		    		    myOutWriter.flush();
		    		    myOutWriter.close();
		    		    
		    		    Toast.makeText(mContext,
		    		            "" + mContext.getResources().getString(R.string.archivo_almacenado), Toast.LENGTH_SHORT).show();
		    		    
		    		} 
		    	  catch (IOException e) 
		    	  {
		    	    e.printStackTrace();
		    	  }
			}
		}
		catch(Exception e)
		{ }
	}
}
