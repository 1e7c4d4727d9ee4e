/*
 * Builds a one-day summary screen from the local database: sales sums for today's orders, visit
 * counts with their share of scheduled visits, and counts of sent and queued orders, shown as nine
 * list lines. onCreate gathers the visit counts, derives the percentages, then calls
 * calcularTotales, which fills the neta, total and cambios fields that the list labels read
 * afterward, so that call must come before the list is built. Each query method opens the shared
 * bdAdapter instance, runs one aggregate query, closes the cursor and the adapter, and returns its
 * zero default when anything throws. The close image and back key both finish with the same
 * right-slide animation.
 */
package reports.veldeza.pmarket;

import adapter.veldeza.pmarket.ad_menu;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import bd.veldeza.pmarket.bdAdapter;
import bd.veldeza.pmarket.bdFunctions;

import com.veldeza.pmarket3.R;

import java.math.BigDecimal;
import java.util.ArrayList;

import utils.veldeza.pmarket.utilidades;

public class resumeDay extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private ImageView bt_close;
	ListView listViewM_Principal;
	ad_menu adapterMenu;
	Context mContext;
	/**
	 * Set by calcularTotales to plain decimal strings rounded to cents; they stay empty until that
	 * call runs.
	 */
	String neta = "";
	String total = "";
	String cambios = "";

	/* Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.resume_day);

		// getVisitasProgramadas reads a parameter through mContext, so this must be set before the
		// visit counts are taken below.
		mContext = getApplicationContext();

		// Imagen
		bt_close = (ImageView) findViewById(R.id.bt_close);
		bt_close.setOnClickListener(this);
		// Consumes every touch event, so closing happens on ACTION_UP here and not through
		// onClick.
		bt_close.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					bt_close.setImageBitmap(BitmapFactory.decodeResource(
							getResources(), R.drawable.bt_close1));
					break;
				case MotionEvent.ACTION_OUTSIDE:
					bt_close.setImageBitmap(BitmapFactory.decodeResource(
							getResources(), R.drawable.bt_close0));
					break;
				case MotionEvent.ACTION_UP:
					bt_close.setImageBitmap(BitmapFactory.decodeResource(
							getResources(), R.drawable.bt_close0));
					finish();
					overridePendingTransition(R.anim.right_in, R.anim.right_out);
					break;
				}
				return true;
			}
		});

		// Calculando totales del dia
		int programadas = getVisitasProgramadas();

		Double completado = 0.0;
		Double efectividad = 0.0;
		Double noEfectividad = 0.0;
		Double p_pendientes = 0.0;

		int realizadas = getVisitasRealizadas();
		int efectivas = getVisitasEfectivas();
		int noEfectivas = getVisitasNoEfectivas();
		// This can go negative when more distinct customers ordered today than were scheduled: 5
		// scheduled and 7 realized gives -2.
		int pendientes = programadas - realizadas;
		
		// With no scheduled visits the guard avoids dividing by zero, and all four percentages
		// stay 0.0.
		if(programadas>0){
			// The division is done in int arithmetic before 0.0 is added, so the fraction is
			// dropped: 2 realized of 3 scheduled gives 200 / 3 = 66, shown as 66.0%.
			completado = (realizadas * 100 / programadas) + 0.0; 
			efectividad = (efectivas * 100 / programadas) + 0.0;
			noEfectividad = (noEfectivas * 100 / programadas) + 0.0;
			p_pendientes = (pendientes * 100 / programadas) + 0.0;				
		}
		
		// The first two list lines read neta and cambios, which this call fills.
		calcularTotales();
		
		// Cargando lista de menu
		ArrayList<String> elements = new ArrayList<String>(9);
		Bitmap[] images = new Bitmap[9];
		String appMode;
		elements.add(getResources().getString(R.string.venta_neta) + ": $"
				+ neta);
		bdFunctions oBdFunctions = new bdFunctions();
		// When the stored appMode parameter is "2" the second line is labelled as discounts
		// instead of R.string.cambios; the value shown is the same cambios sum either way.
		appMode = oBdFunctions.getParams(getApplicationContext(),"appMode");
		if(appMode.equals("2")){
			elements.add("Descuentos: $" + cambios);	
		}else{
			elements.add(getResources().getString(R.string.cambios) + ": $"
				+ cambios);
		}
		
		elements.add(getResources().getString(R.string.visitas_programadas)
				+ ": " + programadas);
		elements.add(getResources().getString(R.string.visitas_realizadas)
				+ ": " + realizadas + " (" + new BigDecimal(completado).floatValue()		
				+ "%)");
		elements.add(getResources().getString(R.string.visitas_efectivas) + ": "
				+ efectivas + " ("
				+ new BigDecimal(efectividad).floatValue() + "%)");
		elements.add(getResources().getString(R.string.visitas_no_efectivas)
				+ ": " + noEfectivas + " ("
				+ new BigDecimal(noEfectividad).floatValue() + "%)");
		elements.add(getResources().getString(R.string.visitas_pendientes)
				+ ": " + pendientes + " ("
				+ new BigDecimal(p_pendientes).floatValue() + "%)");
		// These two counts run their own queries while the list is built.
		elements.add(getResources().getString(R.string.pedidos_enviados) + ": "
				+ getVisitasEnviadas());
		elements.add(getResources().getString(R.string.pedidos_en_cola) + ": "
				+ getVisitasEnCola());
		// Nine bitmaps, one for each label in the same position, all from the same drawable.
		images[0] = BitmapFactory.decodeResource(getResources(),
				R.drawable.ico_reports);
		images[1] = BitmapFactory.decodeResource(getResources(),
				R.drawable.ico_reports);
		images[2] = BitmapFactory.decodeResource(getResources(),
				R.drawable.ico_reports);
		images[3] = BitmapFactory.decodeResource(getResources(),
				R.drawable.ico_reports);
		images[4] = BitmapFactory.decodeResource(getResources(),
				R.drawable.ico_reports);
		images[5] = BitmapFactory.decodeResource(getResources(),
				R.drawable.ico_reports);
		images[6] = BitmapFactory.decodeResource(getResources(),
				R.drawable.ico_reports);
		images[7] = BitmapFactory.decodeResource(getResources(),
				R.drawable.ico_reports);
		images[8] = BitmapFactory.decodeResource(getResources(),
				R.drawable.ico_reports);
		// Labels and icons are passed as parallel collections indexed by row position.
		adapterMenu = new ad_menu(this, android.R.layout.simple_list_item_1,
				elements, images);
		listViewM_Principal = (ListView) findViewById(R.id.lm_principal);

		listViewM_Principal.setAdapter(adapterMenu);
		listViewM_Principal.setOnItemClickListener(this);
		registerForContextMenu(listViewM_Principal);
	}

	public void calcularTotales() {

		Double ventaTotal = 0.0;
		Double ventaNeta = 0.0;
		Double ventaCambios = 0.0;
		bdAdapter odbAdapter = bdAdapter.getDBAdapterInstance(this);
		Cursor cursor;

		// Any exception, including one from opening the database, leaves all three sums at 0.0,
		// and the labels then show "0.0".
		try {
			odbAdapter.openDataBase();
			utilidades oUtilidades = new utilidades();
			// Joins each order to its detail rows and sums three detail columns for orders whose
			// dateOrder date part equals utilidades.getDate(); SQLite date() yields YYYY-MM-DD, so
			// getDate must return that form for any row to match.
			String currentQuery = "SELECT "
					+ "sum(orderDetails.totalOrdered),"
					+ "sum(orderDetails.totalChanged),"
					+ "sum(orderDetails.totalNeto)"
					+ " FROM orders"
					+ " INNER JOIN orderDetails"
					+ " ON orders.idorders=orderDetails.idorders" + " WHERE "
					+ "date(orders.dateOrder)='" + oUtilidades.getDate() + "';";
			cursor = odbAdapter.selectRecordsFromDB(currentQuery, null);
			if (cursor.moveToFirst()) {
				do {
					// SUM over no matching rows returns NULL, which getDouble reads as 0.0.
					// getString would give the sums with six significant digits only. The
					// aggregate query yields one row, so this loop runs once.
					ventaTotal += cursor.getDouble(0);
					ventaCambios += cursor.getDouble(1);
					ventaNeta += cursor.getDouble(2);
				} while (cursor.moveToNext());
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			// Each query method closes the adapter after its query, and the next one reopens it
			// with openDataBase.
			odbAdapter.close();
		} catch (Exception e) {
		}
		// Rounded to cents and printed without E notation. For example, 12345678.91 prints as
		// "12345678.91" and 3400.0 as "3400.0".
		neta = "" + BigDecimal.valueOf(Math.round(ventaNeta * 100) / 100.0).toPlainString();
		total = "" + BigDecimal.valueOf(Math.round(ventaTotal * 100) / 100.0).toPlainString();
		cambios = "" + BigDecimal.valueOf(Math.round(ventaCambios * 100) / 100.0).toPlainString();
	}

	/**
	 * Counts customersRoute rows whose visitDay equals the stored selectedVisitDay parameter; if
	 * the query fails the result stays 0.
	 */
	public int getVisitasProgramadas() {

		int response = 0;
		bdFunctions oBdFuctions = new bdFunctions();
		String visitDay = oBdFuctions.getParams(mContext, "selectedVisitDay");
		bdAdapter odbAdapter = bdAdapter.getDBAdapterInstance(this);
		Cursor cursor;
		try {
			odbAdapter.openDataBase();

			String currentQuery = "SELECT count(*)" + " FROM customersRoute"
					+ " WHERE visitDay='" + visitDay + "'";

			cursor = odbAdapter.selectRecordsFromDB(currentQuery, null);

			if (cursor.moveToFirst()) {

				// count(*) returns exactly one row, which is read as text and parsed to an int.
				response = Integer.parseInt(cursor.getString(0));
				Log.d("Programadas:", "" + response);
			}

			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}

			odbAdapter.close();

		} catch (Exception e) {
		}
		return response;
	}

	/**
	 * Counts distinct customerCode values among today's orders, so a customer with several orders
	 * today counts once.
	 */
	public int getVisitasRealizadas() {
		int response = 0;

		bdAdapter odbAdapter = bdAdapter.getDBAdapterInstance(this);
		Cursor cursor;
		try {
			odbAdapter.openDataBase();
			utilidades oUtilidades = new utilidades();
			String currentQuery = "SELECT COUNT(distinct customerCode)"
					+ " FROM orders" + " WHERE date(orders.dateOrder)='"
					+ oUtilidades.getDate()+"';";

			cursor = odbAdapter.selectRecordsFromDB(currentQuery, null);
			if (cursor.moveToFirst()) {
				response = Integer.parseInt(cursor.getString(0));
				Log.d("Realizadas:", "" + response);
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			odbAdapter.close();
		} catch (Exception e) {
		}
		return response;
	}

	/**
	 * Same distinct-customer count, limited to today's orders whose operation column is '1'.
	 */
	public int getVisitasEfectivas() {
		int response = 0;

		bdAdapter odbAdapter = bdAdapter.getDBAdapterInstance(this);
		Cursor cursor;
		try {
			odbAdapter.openDataBase();
			utilidades oUtilidades = new utilidades();
			String currentQuery = "SELECT COUNT(distinct customerCode)"
					+ " FROM orders" + " WHERE date(orders.dateOrder)='"
					+ oUtilidades.getDate()
					+ "' AND operation='1';";

			cursor = odbAdapter.selectRecordsFromDB(currentQuery, null);
			if (cursor.moveToFirst()) {
				response = Integer.parseInt(cursor.getString(0));
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			odbAdapter.close();
		} catch (Exception e) {
		}
		return response;
	}

	/**
	 * Same distinct-customer count, limited to today's orders whose operation column is '3'.
	 */
	public int getVisitasNoEfectivas() {
		int response = 0;

		bdAdapter odbAdapter = bdAdapter.getDBAdapterInstance(this);
		Cursor cursor;
		try {
			odbAdapter.openDataBase();
			utilidades oUtilidades = new utilidades();
			String currentQuery = "SELECT COUNT(distinct customerCode)"
					+ " FROM orders" + " WHERE date(orders.dateOrder)='"
					+ oUtilidades.getDate() + "' AND operation='3';";

			cursor = odbAdapter.selectRecordsFromDB(currentQuery, null);
			if (cursor.moveToFirst()) {
				response = Integer.parseInt(cursor.getString(0));
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			odbAdapter.close();
		} catch (Exception e) {
		}
		return response;
	}

	/**
	 * Same distinct-customer count, limited to today's orders whose sent column is '1'.
	 */
	public int getVisitasEnviadas() {
		int response = 0;

		bdAdapter odbAdapter = bdAdapter.getDBAdapterInstance(this);
		Cursor cursor;
		try {
			odbAdapter.openDataBase();
			utilidades oUtilidades = new utilidades();
			String currentQuery = "SELECT COUNT(distinct customerCode)"
					+ " FROM orders" + " WHERE date(orders.dateOrder)='"
					+ oUtilidades.getDate() + "' AND sent ='1';";

			cursor = odbAdapter.selectRecordsFromDB(currentQuery, null);
			if (cursor.moveToFirst()) {
				response = Integer.parseInt(cursor.getString(0));
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			odbAdapter.close();
		} catch (Exception e) {
		}
		return response;
	}

	/**
	 * Same distinct-customer count for today's orders whose sent column is '0' or '2'; a customer
	 * with orders in both the sent and queued states is counted here and in getVisitasEnviadas.
	 */
	public int getVisitasEnCola() {
		int response = 0;

		bdAdapter odbAdapter = bdAdapter.getDBAdapterInstance(this);
		Cursor cursor;
		try {
			odbAdapter.openDataBase();
			utilidades oUtilidades = new utilidades();
			String currentQuery = "SELECT COUNT(distinct customerCode)"
					+ " FROM orders" + " WHERE date(orders.dateOrder)='"
					+ oUtilidades.getDate()
					+ "' AND (sent ='0' OR sent ='2');";

			cursor = odbAdapter.selectRecordsFromDB(currentQuery, null);
			if (cursor.moveToFirst()) {
				response = Integer.parseInt(cursor.getString(0));
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			odbAdapter.close();
		} catch (Exception e) {
		}
		return response;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int posicion,
			long id) {

	}

	@Override
	public void onClick(View v) {

	}

	/**
	 * This is the callback method used when the user hits the BACK key.
	 */
	@Override
	public void onBackPressed() {
		// Same finish and right-slide animation as the close image; super.onBackPressed is not
		// called.
		finish();
		overridePendingTransition(R.anim.right_in, R.anim.right_out);
		return;
	}
}
