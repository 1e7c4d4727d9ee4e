/*
 * Reads and writes the app's local settings through bdAdapter: the name/value rows in params, the
 * single seller row in myInfo, and rows of route. Each method gets the adapter, opens the
 * database, runs one query, insert or update, closes any cursor and then the adapter, and returns.
 * Database failures are caught inside each method and logged, shown as a toast, or dropped, so
 * callers see null or unchanged values instead of exceptions.
 */
package bd.veldeza.pmarket;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.widget.Toast;

public class bdFunctions {
	
	/**
	 * Returns the stored text for paramName, or null when no row matches or the database call
	 * throws; for example, on a fresh database getParams(ctx, "deviceMode") returns "CLOSED", as
	 * seeded by bdManager.onCreate.
	 */
	public String getParams(Context mContext,String paramName){
    	bdAdapter dbadapter = bdAdapter.getDBAdapterInstance(mContext);
		String value = null;
		 
	    Cursor sendCur = null;
	    try{
	    	dbadapter.openDataBase(); 
	    	// parameter name is bound, not concatenated into the query
	    	String qry="select value from params where name=?;";

	    	sendCur = dbadapter.selectRecordsFromDB(qry,new String[]{paramName});

	    	// On no match value stays null, so callers get null rather than an empty string.
	    	if (sendCur.moveToFirst()) {
	    		value=sendCur.getString(0);
			}
		    // The cursor is closed before the adapter so it is not left reading from a closed
		    // database.
		    if(sendCur !=null && !sendCur.isClosed()){
		    	sendCur.close();
		    }
			
	    	dbadapter.close(); 
	    }catch(Exception ex){
	    	Log.d("ENSQL params", ""+ex);
	    }
	    return value;
    }

    /**
     * Returns four strings read from columns 0 to 3 of the route row whose routeName equals
     * routeCode, or null when no row matches. Each value goes through "" +, so a NULL column comes
     * back as the text "null", not as null.
     */
    public String[] getRouteInfo(Context mContext, String routeCode){
        String[] retorno = null;
        bdAdapter odbAdapter = bdAdapter.getDBAdapterInstance(mContext);

        Cursor oCursor = null;
        try{
            odbAdapter.openDataBase();
            // route name is bound, not concatenated into the query
            String qQuery = "select * from route where routeName=? limit 1;";

            oCursor = odbAdapter.selectRecordsFromDB(qQuery, new String[]{routeCode});

            if (oCursor.moveToFirst()) {
                retorno = new String[4];
                // With limit 1 the body runs once; the do/while only copies the single row.
                do {
                    retorno[0] = "" + oCursor.getString(0);
                    retorno[1] = "" + oCursor.getString(1);
                    retorno[2] = "" + oCursor.getString(2);
                    retorno[3] = "" + oCursor.getString(3);
                } while (oCursor.moveToNext());
            }
            if (oCursor != null && !oCursor.isClosed()) {
                oCursor.close();
            }

            odbAdapter.close();
        }catch (Exception ex){
            // Errors go to the user as a short toast instead of the log, and retorno is returned
            // as it stood when the exception was thrown.
            Toast.makeText(mContext, "Error " + ex, Toast.LENGTH_SHORT).show();
        }
        return retorno;
    }

    /**
     * Changes only an existing params row: an UPDATE with name=? touches no row when the name is
     * absent, so a new name needs insertParam first. Any exception is dropped without a log entry.
     */
    public void updateParam(String oName,String oValue,Context mContext){
		try {
			bdAdapter oBdAdapter = bdAdapter.getDBAdapterInstance(mContext);
			oBdAdapter.openDataBase();
			
			ContentValues cv = new ContentValues();
			cv.put("value", oValue);
			String[] strArray = new String[1];
			strArray[0] = oName;
			oBdAdapter.updateRecordsInDB("params", cv , "name=?", strArray);
			oBdAdapter.close();
			Log.d("Actualizada", "parámetro actualizado "+oName+" "+oValue);
		} catch (Exception e) {
		}
    }

    /**
     * Adds a params row; because name is the primary key of params, an existing name cannot get a
     * second row, and any exception thrown here is dropped, so the caller gets no signal either
     * way.
     */
    public void insertParam(String oName,String oValue,Context mContext){
        try {
            bdAdapter oBdAdapter = bdAdapter.getDBAdapterInstance(mContext);
            oBdAdapter.openDataBase();

            ContentValues cv = new ContentValues();
            cv.put("name",oName);
            cv.put("value", oValue);
            oBdAdapter.insertarRegistrosEnDB("params", null , cv);
            oBdAdapter.close();
            Log.d("Ingresado", "parámetro ingresado "+oName+" "+oValue);
        } catch (Exception e) {
        }
    }
    /**
     * Overwrites the myInfo row with id 1, the one row bdManager seeds, and sets its status to 1;
     * if that row were missing the UPDATE would change nothing.
     */
    public void UpdateMyInfo(String oSellerCode, String oName, String oIdentification, String oCaptureMethod, String oSellerType, String oPhoneNumber, Context mContext){
        try{
            bdAdapter oBdAdapter = bdAdapter.getDBAdapterInstance(mContext);
            oBdAdapter.openDataBase();

            ContentValues cv = new ContentValues();
            cv.put("sellerCode",oSellerCode);
            cv.put("sellerName", oName);
            cv.put("captureMethod", oCaptureMethod);
            cv.put("sellerType", oSellerType);
            cv.put("sellerPhone", oPhoneNumber);
            cv.put("status", 1);
            String[] strArray = new String[1];
            strArray[0] = "1";
            oBdAdapter.updateRecordsInDB("myInfo",cv,"id_myInfo=?", strArray);
            Log.d("Actualizado", "Mis datos actualizados");
            oBdAdapter.close();
        }catch (Exception ex){
            Log.d("Error","error actualizando par\u221a\u00b0metros "+ex);
        }
    }

    /**
     * Returns one field of the myInfo row with id 1, picked by cual: 0 sellerCode, 1 sellerName, 2
     * captureMethod, 3 sellerType, 4 sellerPhone. On a fresh database cual 2 gives "0", the seeded
     * captureMethod. If no row is found or the query fails, the slot stays null; a cual outside 0
     * to 4 throws ArrayIndexOutOfBoundsException, since the indexing sits outside the try.
     */
    public String getMyInfoParam(Context mContext,int cual){
        String values[]=new String[5];
        bdAdapter dbadapter = bdAdapter.getDBAdapterInstance(mContext);

        Cursor sendCur = null;
        try{
            dbadapter.openDataBase();
            // The id is written as the text '1'; SQLite applies the INTEGER affinity of id_myInfo
            // to it, so the seeded row with id 1 still matches.
            String qry="select sellerCode,sellerName,captureMethod,sellerType,sellerPhone from myInfo where id_myInfo='1';";

            sendCur = dbadapter.selectRecordsFromDB(qry, null);

            if (sendCur.moveToFirst()) {
                values[0] = sendCur.getString(0);
                values[1] = sendCur.getString(1);
                values[2] = sendCur.getString(2);
                values[3] = sendCur.getString(3);
                values[4] = sendCur.getString(4);
            }
            if(sendCur !=null && !sendCur.isClosed()){
                sendCur.close();
            }

            dbadapter.close();
        }catch(Exception ex){
            Log.d("ENSQL params", ""+ex);
        }
        return values[cual];
    }
}
