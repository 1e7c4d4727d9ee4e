/*
 * Replaces the providers, productCategory and productGroup tables with records from downloaded
 * text. Each save method splits the content at '|' into records and each record at ';' into a code
 * and a name. It then clears its table once and inserts every record with status "1". The save
 * methods call the clear methods before inserting, and all of them use their Context parameter
 * rather than the field.
 */
package utils.veldeza.pmarket;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import bd.veldeza.pmarket.bdAdapter;

public class saveIt {
	
	Context mContext;
	String result;

	
	/**
	 * Content of three characters or fewer is ignored: false is returned and the table is not
	 * touched. The method returns true if at least one insert ran without an exception. Because
	 * the table is cleared first, a run in which every insert fails leaves it empty and returns
	 * false.
	 */
	public boolean saveProviders(String content, Context mContext){
		boolean efectivo = false;
		if (content.length()>3) {
			String cadena;
			utilidades oUtilidades = new utilidades();
			String vect[] = oUtilidades.segmentarBy(content, '|');
			if (vect.length > 0){
				clearProviders(mContext);
				for (int j = 0; j < vect.length; j++) {
					// A ';' is appended before the record is split at ';'. Fields 0 and 1 become
					// the code and the name. A record that yields fewer than two fields throws on
					// vect2[1]; that is only logged, and the remaining records go on.
					cadena = vect[j] + ";";
					String[] vect2 = oUtilidades.segmentarBy(cadena, ';');
					try {
						// The adapter is opened and closed once for each record.
						bdAdapter odbAdapter = bdAdapter.getDBAdapterInstance(mContext);
						odbAdapter.openDataBase();
						ContentValues cv = new ContentValues();
						cv.put("providerCode", vect2[0]);
						cv.put("name", vect2[1]);
						cv.put("status", "1");
						odbAdapter.insertarRegistrosEnDB("providers", null, cv);
						Log.i(mContext.getPackageName(), " Provider nueva "+ vect2[1]);
						efectivo = true;
						odbAdapter.close();
					} catch (Exception e) {
						Log.i(mContext.getPackageName(), "error insertando rutas " + e);
					}
				}
			}
			Log.i(mContext.getPackageName(), "descarga finalizada ");
		}
		return efectivo;
	}
	
	

	/**
	 * Runs the DELETE through selectRecordsFromDB and prints any rows the cursor returns. Errors
	 * are logged, not thrown, so saveProviders goes on to insert anyway.
	 */
	public void clearProviders(Context mContext){
		bdAdapter odbAdapter = bdAdapter.getDBAdapterInstance(mContext);
		try {
			odbAdapter.openDataBase();
			String query = "DELETE from providers;";
			Cursor cursor = odbAdapter.selectRecordsFromDB(query, null);
			if(cursor.moveToFirst()){
	            do{
	        		System.out.println("eliminado Rutas : "+ cursor.getString(0));
	            } while (cursor.moveToNext());
	        }
			if(cursor!= null && !cursor.isClosed())
				cursor.close();
			odbAdapter.close();
		} catch (Exception e) {
			Log.i("EliminandoClientes", "error :"+e.getMessage());
		}
	
	}
	
	
	/**
	 * Same flow as saveProviders for productCategory, with the code stored in idproductCategory.
	 * It logs the value that insertarRegistrosEnDB returns.
	 */
	public boolean saveCategories(String content, Context mContext){
		boolean efectivo = false;
		if (content.length()>3) {
			String cadena;
			utilidades oUtilidades = new utilidades();
			String vect[] = oUtilidades.segmentarBy(content, '|');
			if (vect.length > 0){
				clearCategories(mContext);
				for (int j = 0; j < vect.length; j++) {
					cadena = vect[j] + ";";
					String[] vect2 = oUtilidades.segmentarBy(cadena, ';');
					try {
						bdAdapter odbAdapter = bdAdapter.getDBAdapterInstance(mContext);
						odbAdapter.openDataBase();
						ContentValues cv = new ContentValues();
						cv.put("idproductCategory", vect2[0]);
						cv.put("name", vect2[1]);
						cv.put("status", "1");
						long n = odbAdapter.insertarRegistrosEnDB("productCategory", null, cv);
						Log.i(mContext.getPackageName(), " productCategory nueva "+ n);
						efectivo = true;
						odbAdapter.close();
					} catch (Exception e) {
						Log.i(mContext.getPackageName(), "error insertando rutas " + e);
					}
				}
			}
			Log.i(mContext.getPackageName(), "descarga finalizada ");
		}
		return efectivo;
	}
	
	
	

	/**
	 * Empties productCategory the same way clearProviders empties providers.
	 */
	public void clearCategories(Context mContext){
		bdAdapter odbAdapter = bdAdapter.getDBAdapterInstance(mContext);
		try {
			odbAdapter.openDataBase();
			String query = "DELETE from productCategory;";
			Cursor cursor = odbAdapter.selectRecordsFromDB(query, null);
			if(cursor.moveToFirst()){
	            do{
	        		System.out.println("eliminado Rutas : "+ cursor.getString(0));
	            } while (cursor.moveToNext());
	        }
			if(cursor!= null && !cursor.isClosed())
				cursor.close();
			odbAdapter.close();
		} catch (Exception e) {
			Log.i("EliminandoClientes", "error :"+e.getMessage());
		}
	
	}
	
	
	/**
	 * Same flow for productGroup, keyed by idproductGroup. The raw content is also logged at debug
	 * level.
	 */
	public boolean saveGroups(String content, Context mContext){
		boolean efectivo = false;
		if (content.length()>3) {
			Log.d("GROUP:","GROUP:"+content);
			String cadena;
			utilidades oUtilidades = new utilidades();
			String vect[] = oUtilidades.segmentarBy(content, '|');
			if (vect.length > 0){
				clearGroups(mContext);
				for (int j = 0; j < vect.length; j++) {
					cadena = vect[j] + ";";
					String[] vect2 = oUtilidades.segmentarBy(cadena, ';');
					try {
						bdAdapter odbAdapter = bdAdapter.getDBAdapterInstance(mContext);
						odbAdapter.openDataBase();
						ContentValues cv = new ContentValues();
						cv.put("idproductGroup", vect2[0]);
						cv.put("name", vect2[1]);
						cv.put("status", "1");
						long n = odbAdapter.insertarRegistrosEnDB("productGroup", null, cv);
						Log.i(mContext.getPackageName(), " productGroup nueva "+ n);
						efectivo = true;
						odbAdapter.close();
					} catch (Exception e) {
						Log.i(mContext.getPackageName(), "error insertando rutas " + e);
					}
				}
			}
			Log.i(mContext.getPackageName(), "descarga finalizada ");
		}
		return efectivo;
	}
	
	
	

	/**
	 * Empties productGroup in the same way as the other clear methods.
	 */
	public void clearGroups(Context mContext){
		bdAdapter odbAdapter = bdAdapter.getDBAdapterInstance(mContext);
		try {
			odbAdapter.openDataBase();
			String query = "DELETE from productGroup;";
			Cursor cursor = odbAdapter.selectRecordsFromDB(query, null);
			if(cursor.moveToFirst()){
	            do{
	        		System.out.println("eliminado Rutas : "+ cursor.getString(0));
	            } while (cursor.moveToNext());
	        }
			if(cursor!= null && !cursor.isClosed())
				cursor.close();
			odbAdapter.close();
		} catch (Exception e) {
			Log.i("EliminandoClientes", "error :"+e.getMessage());
		}
	
	}
	
}
