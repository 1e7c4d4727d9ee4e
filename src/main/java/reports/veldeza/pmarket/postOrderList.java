/*
 * Shows the line items of one stored order, and lets the user print it, open it for editing or
 * delete it, while checking the order against a server. onCreate reads the order id and customer
 * from the intent extras and loads the customer row. It then fills the list through loadCar, which
 * calls getCarInfo and getProductName against the local database and writes the running total into
 * t_route. Server work in verifyOrder and deleteOrder runs on a worker thread that stores the
 * reply in the shared field result and then signals a Handler bound to the UI thread, which reads
 * result and updates the views. A confirmed server delete triggers deleteOrder(String), which
 * removes the detail rows and then the order header locally.
 */
package reports.veldeza.pmarket;

import adapter.veldeza.pmarket.ad_menu3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import bd.veldeza.pmarket.bdAdapter;
import bd.veldeza.pmarket.bdFunctions;

import com.veldeza.pmarket3.R;
import com.veldeza.pmarket3.productList;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;

import utils.veldeza.pmarket.Post;
import utils.veldeza.pmarket.imprimir;

public class postOrderList extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Set to the most recent instance in onCreate so other screens can reach this one without
	 * holding a reference.
	 */
	public static postOrderList oCarList;
	 ListView op_products;
	 TextView t_route = null;
	 TextView t_prod = null;
	 TextView t_customer = null;
	 Context mContext;
	 EditText e_venta;
	 EditText e_devol;
	 /**
	  * Server reply shared by verifyOrder and deleteOrder; each resets it to null before starting
	  * its thread, and the handler treats null as no answer.
	  */
	 String result = null;
	 int itemIndicador = 0;
	 /**
	  * One row per order detail: columns 0 to 10 copy the orderDetails columns, and column 11
	  * holds the product name looked up by the code in column 1.
	  */
	 String[][] products = null;
	 String[] turnCustomer = null; // Parametros del cliente actual
	 String nameCustomer = null; // Nombre del cliente actual
	 String customerCode = null;
	 String currentQuery = "";
	 Bitmap imagesCar[] = new Bitmap[11];
	 Bitmap currentImage = null;
	 ad_menu3 adapterMenu;
	 AlertDialog bulds;	
	 
	 boolean pressed = false;
	 /**
	  * Sum of column 5 over the rows read by the latest getCarInfo call; it is reset at the start
	  * of each call.
	  */
	 double totalCar = 0;
	 double totalNeto = 0;
	 EditText e_comment;
	 int priority = 0;
	 String comment = "";
	 
	 ImageView bt_close;
	 ImageView bt_edit;
	 ImageView bt_delete;
	 ImageView bt_print;
	 
	 ArrayList<String> elements;
	 ArrayList<String> elements2;
	 ArrayList<String> elements3;
	 String[] order = null;
	 public ProgressBar progressBarCar;
	 String method = null;
	 LinearLayout bar_edit_block;
	 
	 String idOrder = null;
	 /**
	  * Shows at most one decimal and no trailing zero, so 1234.56 shows as 1234.6 and 100.0 as
	  * 100.
	  */
	 DecimalFormat df = new DecimalFormat("#.#");
	 /**
	  * Only the value "yes", in any case, changes behaviour: it hides print and edit and skips the
	  * server check.
	  */
	 String isCustomerRecorging = "no";
	 

	/**
	 * Builds the screen, wires press-state images and actions on the four buttons, then loads the
	 * customer and the order lines. idOrder must be read from the extras before loadCar runs,
	 * because getCarInfo queries by it; with no extras idOrder stays null and the query looks for
	 * the text "null".
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.postorder_list);
		progressBarCar = (ProgressBar) findViewById(R.id.progressBar_car);
		t_route = (TextView) findViewById(R.id.t_route); 
		t_customer = (TextView) findViewById(R.id.t_customer); 
		
		bar_edit_block = (LinearLayout) findViewById(R.id.bar_edit_block);
		mContext = this;
		oCarList = this;
		bt_close = (ImageView) findViewById(R.id.bt_close);
		bt_close.setOnClickListener(this);
		
		bt_close.setOnTouchListener(new View.OnTouchListener() {
			// Swaps to the pressed image on down and back on up or outside. Returning true
			// consumes the whole gesture, so the click listener set above never fires and the
			// action runs here on ACTION_UP. Because DOWN is consumed, UP is delivered even when
			// the finger slid off the button.
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
					case MotionEvent.ACTION_DOWN:
						bt_close.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.bt_close1));
					break;
					case MotionEvent.ACTION_UP:
						bt_close.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.bt_close0));						
						finish();
						overridePendingTransition(R.anim.right_in, R.anim.right_out);
					break;
					case MotionEvent.ACTION_OUTSIDE:
						bt_close.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.bt_close0));
					break;
				}
				return true;
			}
		});	
		
		
		bt_edit = (ImageView) findViewById(R.id.bt_edit);
		bt_edit.setOnClickListener(this);
		bt_edit.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
					case MotionEvent.ACTION_DOWN:
						bt_edit.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.bt_edit1));
					break;
					case MotionEvent.ACTION_UP:
						bt_edit.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.bt_edit0));
						 // Hands the order id and the full customer row from getCustomer to
						 // productList in "modify" mode, then closes this screen; turnCustomer is
						 // null here when no customerCode extra arrived.
						 Intent editActivity = new Intent(postOrderList.this, productList.class);
						 editActivity.putExtra("idOrder", idOrder);
						 editActivity.putExtra("customer", turnCustomer); 
						 editActivity.putExtra("operationMode", "modify"); 
						 startActivity(editActivity);					 
						 finish();
					break;
					case MotionEvent.ACTION_OUTSIDE:
						bt_edit.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.bt_edit0));
					break;
				}
				return true;
			}
		});
		bt_delete = (ImageView) findViewById(R.id.bt_delete);
		bt_delete.setOnClickListener(this);
		bt_delete.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
					case MotionEvent.ACTION_DOWN:
						bt_delete.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.bt_delete1));
					break;
					case MotionEvent.ACTION_UP:
						bt_delete.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.bt_delete0));
						
						// Nothing is deleted until the user confirms; "Si" starts deleteOrder(),
						// which asks the server first and removes the local rows only afterwards.
						AlertDialog.Builder dialogo1 = new AlertDialog.Builder(mContext);
						dialogo1.setIcon( android.R.drawable.ic_delete ); 
				        dialogo1.setTitle( "Eliminar pedido" );
				        dialogo1.setMessage( "¿Estás seguro de eliminar este pedido?");
				        
				        dialogo1.setPositiveButton( "Si", new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialogo1, int id) {				            	
				            	deleteOrder();
				            }
				        });
				        dialogo1.setNegativeButton( "No", null );
				        dialogo1.show();
					break;
					case MotionEvent.ACTION_OUTSIDE:
						bt_delete.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.bt_delete0));
					break;
				}
				return true;
			}
		});
		bt_print = (ImageView) findViewById(R.id.b_print);
		bt_print.setOnClickListener(this);
		bt_print.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
					case MotionEvent.ACTION_DOWN:
						bt_print.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.bt_printer1));
					break;
					case MotionEvent.ACTION_UP:
						bt_print.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.bt_printer0));
						// The print action is only the construction of imprimir with the order id
						// and context; no reference to it is kept.
						new imprimir(idOrder,mContext,false);
					break;
					case MotionEvent.ACTION_OUTSIDE:
						bt_print.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.bt_printer0));
					break;
				}
				return true;
			}
		});

		Bundle extras = getIntent().getExtras(); // Recibe parametros
		if(extras!=null){
			idOrder = (String)extras.get("idOrder");
			nameCustomer = (String)extras.get("nameCustomer");
			customerCode = (String)extras.get("customerCode");
			isCustomerRecorging = (String)extras.get("isCustomerRecorging");
			
			// A missing flag falls back to "no" so the later equalsIgnoreCase calls on it do not
			// fail.
			if(isCustomerRecorging == null){
				isCustomerRecorging = "no";
			}else if(isCustomerRecorging.equalsIgnoreCase("yes")){
				bt_print.setVisibility(View.INVISIBLE);
				bt_edit.setVisibility(View.INVISIBLE);
			}
			// Concatenating with "" shows the text "null" when the extra was absent.
			t_customer.setText(""+nameCustomer);		
			if(customerCode != null){
				turnCustomer = getCustomer(customerCode); // Obtener todos los datos del cliente
			}
		}
		op_products = (ListView) findViewById( R.id.lm_principal );
		op_products.setOnItemClickListener(this);
		registerForContextMenu(op_products);	
		loadCar(0);
		
		
		bdFunctions oBdFunctions = new bdFunctions();
		// If stored parameter 3 equals "3", editing is hidden and print keeps the visibility the
		// customer flag gave it. For any other value print is hidden and, unless the flag is
		// "yes", verifyOrder runs and may reveal bar_edit_block.
		if(oBdFunctions.getMyInfoParam(mContext, 3).equalsIgnoreCase("3")){
			bt_edit.setVisibility(View.INVISIBLE);
		}else {
			if(!isCustomerRecorging.equalsIgnoreCase("yes")){
				verifyOrder(); 
			} 
			bt_print.setVisibility(View.INVISIBLE);
		}
	 }	
	
	/**
	 * Rebuilds the list adapter from getCarInfo on each call. Three parallel lists feed the
	 * adapter: the name, a "Ped:/Cmb:" line from columns 2 and 3, and the price from column 5,
	 * with the same default product image for every row.
	 */
	public void loadCar(int operation){
		products = getCarInfo();
		if (products != null) {
			final int size = products.length;
			Log.d("Size", "" + size);
			elements = new ArrayList<String>(size);
			elements2 = new ArrayList<String>(size);
			elements3 = new ArrayList<String>(size);
			Bitmap[] images = new Bitmap[size];
			// Keeps the first letter of the name and lowercases the rest, so "ARROZ BLANCO"
			// becomes "Arroz blanco".
			for (int j = 0; j < size; j++) {
				/* Editar el nombre de producto */
				if (products[j][11].length() > 0)
					products[j][11] = (products[j][11].substring(0, 1) + products[j][11].substring(1, (products[j][11].length())).toLowerCase());
				/* Termina la edicion del nombre de producto */
				elements.add("" + products[j][11]);
				// getCarInfo prefixes every value with "", so a NULL column arrives as "null" and
				// only a truly empty description gets the placeholder; column 4 later titles the
				// dialog in mostrarLector.
				if (products[j][4].equals("")) {
					products[j][4] = "Sin descripción";
				}
				elements2.add("Ped:" + products[j][2] + " Cmb:" + products[j][3]);
				elements3.add("$" + products[j][5]);
				images[j] = BitmapFactory.decodeResource(getResources(), R.drawable.img_product);
			}		
			adapterMenu = new ad_menu3(this, android.R.layout.simple_list_item_1, elements, elements2, elements3, images);
			op_products.setAdapter(adapterMenu);
		} else {
			// With no rows the existing adapter is emptied; before the first successful load there
			// is no adapter and the list stays blank.
			if (adapterMenu != null) {
				adapterMenu.clearAdapter();
			}
		}
	}	
	
	/**
	 * Reads every orderDetails row for idOrder into a rows-by-12 array, returns null when there
	 * are none, and refreshes the total label as a side effect. Each row triggers a separate
	 * getProductName query, which also overwrites currentQuery.
	 */
	public String[][] getCarInfo() { // Obtener los detalles del pedido
		String[][] retorno = null;
		int contador = 0;
		totalCar = 0;
		bdAdapter odbAdapter = bdAdapter.getDBAdapterInstance(this);
		try {
			odbAdapter.openDataBase();
			currentQuery = "select * from orderDetails Where (idorders=?);";
			Log.d("currentQuery", currentQuery);
			Cursor cursor = odbAdapter.selectRecordsFromDB(currentQuery, new String[] { String.valueOf(idOrder) });
			if (cursor.moveToFirst()) {
				// The array is sized from the cursor count before reading, so rows and cursor
				// positions stay aligned through contador.
				retorno = new String[cursor.getCount()][12];
				do {
					for (int j = 0; j < 11; j++) {
						retorno[contador][j] = "" + cursor.getString(j);
					}
					retorno[contador][11] = "" + getProductName(cursor.getString(1)); 
					// Columns 5 and 7 must parse as numbers. Otherwise the exception ends the
					// loop, a toast is shown, only the rows read before it are returned, and the
					// label below still shows the partial sum.
					totalCar += Double.parseDouble(retorno[contador][5]);
					totalNeto += Double.parseDouble(retorno[contador][7]);
					contador++;
				} while (cursor.moveToNext());
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			odbAdapter.close();
		} catch (Exception e) {
			Toast.makeText(this, "Error " + e, Toast.LENGTH_SHORT).show();
			// With five rows and a parse failure on the third, contador is 2 and the copy keeps
			// rows 0 and 1; the third row already holds its strings but is dropped.
			if (retorno != null) retorno = Arrays.copyOf(retorno, contador);
		}
		// Runs even after an error or with no rows, so an empty order shows "$ 0".
		t_route.setText("$ "+df.format(totalCar));		
		return retorno;
	}	
	
	
	/**
	 * A long press on the list asks the product screen to reload with argument 1 if that screen
	 * exists, and sets pressed; no menu entries are added here.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {		
		if (v.getId() == op_products.getId()) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			// info.id = id del elemento en el que se hizo click largo
			// info.position = posicion en la lista
			Log.d("Presss", "Presionado");
			if(productList.oProductList != null )
				productList.oProductList.loadProducts(1);
			pressed = true;
		}
	}
	
	@Override
	public void onBackPressed() { finish(); 
		overridePendingTransition(R.anim.right_in, R.anim.right_out);
	}
	
	/**
	 * A plain tap clears pressed whenever products is loaded.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int posicion,long id) {
		if (posicion >= 0 && products != null) {
			pressed = false;
		}
	}
	
	/**
	 * Opens a two-field dialog for row ind, prefilled with columns 5 and 6 of products; products
	 * must be loaded and ind must be within its rows, or the lookups throw. The dialog is kept in
	 * bulds so the Enter handler can hide it.
	 */
	public void mostrarLector(int ind) {
		itemIndicador = ind;
		LayoutInflater factory = getLayoutInflater();
		final View addView = factory.inflate(R.layout.l_pedido, null);
		t_prod = (TextView) addView.findViewById(R.id.textName);
		e_venta = (EditText) addView.findViewById(R.id.title);
		e_devol = (EditText) addView.findViewById(R.id.title2);
		e_venta.setText(""+products[itemIndicador][5]);
		e_devol.setText(""+products[itemIndicador][6]);
		
		e_devol.setOnKeyListener(new View.OnKeyListener() {
		    public boolean onKey(View v, int keyCode, KeyEvent event) {
		        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
		            bulds.hide();
		        	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		            imm.hideSoftInputFromWindow(e_devol.getWindowToken(), 0);
		            
		            // Both fields blank shows a toast; if only one is blank it is filled with "0",
		            // so 5 and blank become 5 and 0. The values are only written back into the
		            // fields.
		            if(e_venta.getText().toString().equals("") && e_devol.getText().toString().equals("") ){
		            	Toast.makeText(mContext, "No ha sido agregado", Toast.LENGTH_SHORT).show();
		            }else {
		            	if(e_venta.getText().toString().equals(""))
		            		e_venta.setText("0");
		            	if(e_devol.getText().toString().equals(""))
		            		e_devol.setText("0");
		            }
		        	
		            return true;
		        }
		      
		        return false;
		    }
		});
        
		bulds = new AlertDialog.Builder(this)
			.setIcon(R.drawable.ic_launcher)
			.setTitle(""+products[itemIndicador][4].toLowerCase())
			.setView(addView)
			.show();
		
		// Forces the soft keyboard open while the dialog shows; the Enter handler hides it again.
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}

	/**
	 * Any database error is swallowed and reported as -1, the same as a missing row.
	 */
	public int existe(String id_product,String id_customer) {
		// Obtiene el id_car del producto para el cliente, o -1 si no existe
		int retorno = -1;
		String query;
		try {
			bdAdapter odbAdapter = bdAdapter.getDBAdapterInstance(getApplicationContext());
			odbAdapter.openDataBase();
			query = "select id_car from car Where (customerCode=? AND productCode=?);";
			Cursor cursor = odbAdapter.selectRecordsFromDB(query, new String[] { String.valueOf(id_customer), String.valueOf(id_product) });
			if (cursor.moveToFirst()) {
				retorno = cursor.getInt(0);
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			odbAdapter.close();
		} catch (Exception e) {
		}
		return retorno;
	}	
	
	/**
	 * Returns "" when the code matches no product or the query fails; with several matching rows,
	 * the last one read wins.
	 */
	public String getProductName(String id_product){
		String retorno = "";
		bdAdapter odbAdapter = bdAdapter.getDBAdapterInstance(this);
		try {
			odbAdapter.openDataBase();
			currentQuery = "select name from products where productCode=?;";
			Log.d("currentQuery", currentQuery);
			Cursor cursor = odbAdapter.selectRecordsFromDB(currentQuery, new String[] { String.valueOf(id_product) });
			if (cursor.moveToFirst()) {
				do {
					retorno = ""+cursor.getString(0);
				} while (cursor.moveToNext());
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			odbAdapter.close();
		} catch (Exception e) {
			Toast.makeText(this, "Error " + e, Toast.LENGTH_SHORT).show();
		}
		return retorno;
	}
	
	/**
	 * Returns the raw 17 columns of the order with this id, or null when none matches. Values are
	 * not prefixed, so NULL columns stay null, and with duplicate rows the last one wins.
	 */
	public String[] getOrder(long id_order){
		String[] response = null;
		bdAdapter odbAdapter = bdAdapter.getDBAdapterInstance(this);
		try {
			odbAdapter.openDataBase();
			String currentQuery = "select * from orders Where (id_order=?);";
			Log.d("currentQuery", currentQuery);
			Cursor cursor = odbAdapter.selectRecordsFromDB(currentQuery, new String[] { String.valueOf(id_order) });
			if (cursor.moveToFirst()) {
				response = new String[17];
				do {
					for(int j=0;j<17;j++)
						response[j] = cursor.getString(j);
				} while (cursor.moveToNext());
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			odbAdapter.close();
		} catch (Exception e) {
			Toast.makeText(this, "Error "+e, Toast.LENGTH_SHORT).show();
		}
		return response;
	}

	@Override
	public void onClick(View arg0) {
	}
	
	/**
	 * Loads one customer row as 13 strings in the column order of the select, with the code
	 * repeated at positions 0 and 4; null columns become "null" and no match yields null.
	 */
	public String[] getCustomer(String customerCode) {
		String[] response = null;
		bdAdapter odbAdapter = bdAdapter.getDBAdapterInstance(this);
		try {
			odbAdapter.openDataBase();
			currentQuery = "select customers.customerCode,storeName,manager,captureMethod,customers.customerCode,nit,address,phoneNumber,customers.latitude,customers.longitude,customers.barrio,customers.discount,customers.priceList from customers where customers.customerCode=?;";
			Cursor cursor = odbAdapter.selectRecordsFromDB(currentQuery, new String[] { String.valueOf(customerCode) });
			if (cursor.moveToFirst()) {
				response = new String[13];
				do {
					for (int j = 0; j < 13; j++){
						response[j] = "" + cursor.getString(j);
					}
				} while (cursor.moveToNext());
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			odbAdapter.close();
		} catch (Exception e) {
			Toast.makeText(this, "Error " + e, Toast.LENGTH_SHORT).show();
			Log.d("Error",""+e);
		}
		return response;
	}
	
	/**
	 * Returns "0" when no row matches or the query throws; a NULL idOrderServer comes back as
	 * null, which the callers turn into "null" by concatenation.
	 */
	public String getIdOrderServer(){
		String response = "0";
		try {
			bdAdapter odbAdapter = bdAdapter.getDBAdapterInstance(getApplicationContext());
			odbAdapter.openDataBase();
			String query = "select idOrderServer from orders Where (idorders=?);";
			Cursor cursor = odbAdapter.selectRecordsFromDB(query, new String[] { String.valueOf(idOrder) });
			if (cursor.moveToFirst()) {
				response = cursor.getString(0);
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			odbAdapter.close();
		} catch (Exception e) {}
		return response;
	}
	
	/**
	 * Starts the server check and returns at once, so the returned value is always the initial
	 * false; the outcome only shows later, when the handler makes bar_edit_block visible.
	 */
	public boolean verifyOrder(){
		boolean response = false;		
		result = null;
		try {
			Runnable runnable = new Runnable() {
				// The Handler is created when the Runnable is constructed, which happens on the
				// calling thread, here the UI thread from onCreate, so handleMessage runs there
				// and may touch views.
				Handler myHandle = new Handler() {
					public void handleMessage(Message msg) {
						if(result != null) {
							if(!result.equalsIgnoreCase("Fail")){
								System.out.println("terminado");
								if(!result.equalsIgnoreCase("")){
									// A reply starting with "<!" is treated as an HTML error page;
									// only the exact text "OK" reveals the edit bar, and "Fail",
									// "" or any other text changes nothing.
									if(result.startsWith("<!")){ // Error 404
										Toast.makeText(mContext,"Error 404", Toast.LENGTH_SHORT).show();
									}else if(result.equals("OK")){ // Existe en el servidor
										bar_edit_block.setVisibility(View.VISIBLE);
									}
								}
						    }
						}
					}
				};
				public void run() {
					bdFunctions oBdFunctions = new bdFunctions();
					ArrayList<String> parametros = new ArrayList<String>();
					parametros.add("idOrder");
					parametros.add(""+getIdOrderServer());
					parametros.add("database");
					parametros.add(""+oBdFunctions.getParams(mContext, "databaseServer"));
					parametros.add("operationMode");
					parametros.add("verify");
					try {
						Post post = new Post();						
						// Sends the server order id, the configured database name and
						// operationMode "verify" as name/value pairs, in that order, to the
						// send_order.php path under the configured base URL.
						result = post.getServerData(parametros, oBdFunctions.getParams(mContext, "urlAsigned")+"/mobile_sp/send_order.php");
					} catch (Exception e) {
						// Los Toast deben mostrarse en el hilo de la interfaz
						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(getBaseContext(),"Error al conectar con el servidor. ", Toast.LENGTH_SHORT).show();
							}
						});
					}
					// Sent even after a connection failure; result is then still null and the
					// handler does nothing.
					myHandle.sendEmptyMessage(0);
				}
			};
			new Thread(runnable).start();
		} catch (Exception e) {
		}
		return response;
	}
	
	/**
	 * Uses the same thread-and-handler pattern as verifyOrder against delete_order.php, also with
	 * operationMode "verify"; it returns false at once and the real work finishes in the handler.
	 */
	public boolean deleteOrder(){
		boolean response = false;		
		result = null;
		try {
			Runnable runnable = new Runnable() {
				Handler myHandle = new Handler() {
					public void handleMessage(Message msg) {
						if(result != null) {
							if(!result.equalsIgnoreCase("Fail")){
								System.out.println("terminado");
								if(!result.equalsIgnoreCase("")){
									if(result.startsWith("<!")){ // Error 404
										Toast.makeText(mContext,"Error 404", Toast.LENGTH_SHORT).show();
									}else if(result.startsWith("OK")){ // Eliminado en el servidor
										Toast.makeText(mContext,"Eliminado", Toast.LENGTH_SHORT).show();			 
										// Local rows are removed only after the server confirms;
										// the order list screen reached through
										// ordersList.oOrderList is then reloaded with argument 10
										// and this screen closes.
										if(deleteOrder(idOrder)){
											ordersList.oOrderList.loadOrders(10);
											finish();
										}
										
									}
								}
						    }
						}
					}
				};
				public void run() {
					bdFunctions oBdFunctions = new bdFunctions();
					ArrayList<String> parametros = new ArrayList<String>();
					parametros.add("idOrder");
					parametros.add(""+getIdOrderServer());
					parametros.add("database");
					parametros.add(""+oBdFunctions.getParams(mContext, "databaseServer"));
					parametros.add("operationMode");
					parametros.add("verify");
					try {
						Post post = new Post();						
						result = post.getServerData(parametros, oBdFunctions.getParams(mContext, "urlAsigned")+"/mobile_sp/delete_order.php");
					} catch (Exception e) {
						// Los Toast deben mostrarse en el hilo de la interfaz
						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(getBaseContext(),"Error al conectar con el servidor. ", Toast.LENGTH_SHORT).show();
							}
						});
					}
					myHandle.sendEmptyMessage(0);
				}
			};
			new Thread(runnable).start();
		} catch (Exception e) {
		}
		return response;
	}
	
	/**
	 * Deletes the detail rows before the order header, each in its own open/close with failures
	 * swallowed, so a failure in the first step does not stop the second. response starts true and
	 * is only ever set to true, so callers always get true.
	 */
	public boolean deleteOrder(String order){
		boolean response = true;		
		try {
			bdAdapter odbAdapter = bdAdapter.getDBAdapterInstance(getApplicationContext());
			odbAdapter.openDataBase();
			String query = "delete from orderDetails Where (idorders=?);";
			Cursor cursor = odbAdapter.selectRecordsFromDB(query, new String[] { String.valueOf(order) });
			if (cursor.moveToFirst()) {
				response = true;
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			odbAdapter.close();
		} catch (Exception e) {}
		
		// The header is matched on the idorders column, the same column getIdOrderServer reads.
		try {
			bdAdapter odbAdapter = bdAdapter.getDBAdapterInstance(getApplicationContext());
			odbAdapter.openDataBase();
			String query = "delete from orders Where idorders=?;";
			Cursor cursor = odbAdapter.selectRecordsFromDB(query, new String[] { String.valueOf(order) });
			if (cursor.moveToFirst()) {
				response = true;
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			odbAdapter.close();
		} catch (Exception e) {}
		
		return response;
	}
	
}
