package bd.veldeza.pmarket;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Opens the database that bdManager creates and upgrades (pmarket353.db) and runs the app's
 * statements on it. Each instance holds its own connection, from openDataBase until close, so a
 * worker thread and the UI thread never close each other's connection.
 */
public class bdAdapter {

	private final bdManager manager;
	private SQLiteDatabase db;

	private bdAdapter(Context context) {
		manager = new bdManager(context.getApplicationContext() != null ? context.getApplicationContext() : context);
	}

	public static bdAdapter getDBAdapterInstance(Context context) {
		return new bdAdapter(context);
	}

	public void openDataBase() {
		db = manager.getWritableDatabase();
	}

	public void close() {
		manager.close();
	}

	/** Runs any statement as a raw query; a DELETE passed here runs when the cursor is stepped. */
	public Cursor selectRecordsFromDB(String sql, String[] args) {
		return db.rawQuery(sql, args);
	}

	public long insertarRegistrosEnDB(String table, String nullColumnHack, ContentValues values) {
		return db.insert(table, nullColumnHack, values);
	}

	public int updateRecordsInDB(String table, ContentValues values, String where, String[] args) {
		return db.update(table, values, where, args);
	}

	public void executeSQL(String sql) {
		db.execSQL(sql);
	}

	public void createTable(String sql) {
		db.execSQL(sql);
	}
}
