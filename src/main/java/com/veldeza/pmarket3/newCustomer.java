/*
 * Screen for entering a new customer or editing an existing one on the seller's route for the
 * stored visit day. onCreate reads the intent extras and stored parameters, fills the form when
 * editing, and loads that day's route customers from the local database into a spinner of
 * insertion points. For a new customer, leaving the identification field starts a background
 * server check that sets customerEnabled; the continue button then validates the form, works out a
 * route position from the spinner and hands everything to visitDayForm. For an edit, the continue
 * button posts the fields to the server, and an OK reply writes the local row and closes the
 * screen. The worker threads and their UI handlers pass the server reply through the shared result
 * field.
 */
package com.veldeza.pmarket3;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import bd.veldeza.pmarket.bdAdapter;
import bd.veldeza.pmarket.bdFunctions;

import java.util.ArrayList;
import java.util.List;

import utils.veldeza.pmarket.Post;

public class newCustomer extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Set in onCreate to the most recently created instance, so other classes can reach the live
	 * screen.
	 */
	public static newCustomer onewCustomer;
	private ImageView bt_ok, bt_close;
	EditText et_identification, et_customer, et_manager, et_address, et_phone;
	EditText et_email, et_barrio;
	ProgressBar progressBar;
	TextView t_continuar;
	LinearLayout l_continuar;
	Context mContext;
	Spinner sp_customers;
	/**
	 * Customer row passed in by the caller when editing; read by fixed index (0 code, 1 name, 2
	 * manager, 5 identification, 6 address, 7 phone, 10 barrio, 14 email).
	 */
	String[] customer;
	String Latitude_temp, Longitude_temp;
	/**
	 * Server reply, written on a worker thread and read by the handler that the same worker
	 * signals afterwards; reset to null before each request.
	 */
	String result = null;
	String routeName = "", routeDescription="";
	String[] currentRoute = null;
	/**
	 * Stays false until a verify reply of exactly "ENABLED", so a new customer can only continue
	 * after a successful check of the identification.
	 */
	boolean customerEnabled = false;
	String selectedVisitDay = "";
	/**
	 * Route customers for the visit day as rows of {customerCode, storeName, orderPosition},
	 * ascending by position; null when the day has none.
	 */
	String[][] customers = null;
	String operation="new";
	String customerCode = "";
	String currentLatitude = "", currentLongitude = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_customer);

		onewCustomer = this;

		// Without extras, operation keeps its "new" default and customer stays null.
		Bundle oBundle = getIntent().getExtras();
		if (oBundle != null) {
			customer = (String[]) oBundle.get("customer");
			operation = (String) oBundle.get("operation");
			selectedVisitDay = (String) oBundle.get("selectedVisitDay");
			Log.d("OPE","OPE:"+operation);
		}

		mContext = this;

		bdFunctions oBdFunctions = new bdFunctions();
		currentLatitude = oBdFunctions.getParams(mContext, "latitude");
		currentLongitude = oBdFunctions.getParams(mContext, "longitude");
		// The stored parameter overwrites any selectedVisitDay passed in the extras, and
		// getCustomers below queries with it, so this line must stay ahead of that call.
		selectedVisitDay = oBdFunctions.getParams(mContext, "selectedVisitDay");

		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		customers =  getCustomers();

		et_identification = (EditText) findViewById(R.id.et_identification);
		et_customer = (EditText) findViewById(R.id.et_customer);
		et_manager = (EditText) findViewById(R.id.et_manager);
		et_address = (EditText) findViewById(R.id.et_address);
		et_barrio = (EditText) findViewById(R.id.et_barrio);
		et_phone = (EditText) findViewById(R.id.et_phone);
		et_email = (EditText) findViewById(R.id.et_email);
		
		// Prefill only in modify mode; customerCode is remembered because modifyCustomer and
		// updateCustomer use it to target the record.
		if (operation.equalsIgnoreCase("modify")){

			customerCode = customer[0];
			et_identification.setText(""+customer[5]);
			et_customer.setText(""+customer[1]);
			et_manager.setText(""+customer[2]);
			et_address.setText(""+customer[6]);
			et_barrio.setText(""+customer[10]);
			et_phone.setText(""+customer[7]);
			et_email.setText(""+customer[14]);

		}

		bt_close = (ImageView) findViewById(R.id.bt_close);
		bt_close.setOnClickListener(this);
		bt_close.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes the touch, so the empty onClick is never reached from
				// touches.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Swaps to the pressed image while the finger is down; ACTION_UP and
					// ACTION_OUTSIDE restore the normal image.
					bt_close.setImageBitmap(BitmapFactory.decodeResource(
							getResources(), R.drawable.bt_close1));
					break;
				case MotionEvent.ACTION_UP:
					bt_close.setImageBitmap(BitmapFactory.decodeResource(
							getResources(), R.drawable.bt_close0));
					// Closing uses the right slide animation, the same one onBackPressed uses.
					finish();
					overridePendingTransition(R.anim.right_in, R.anim.right_out);

					break;
				case MotionEvent.ACTION_OUTSIDE:
					bt_close.setImageBitmap(BitmapFactory.decodeResource(
							getResources(), R.drawable.bt_close0));
					break;
				default:
					break;
				}
				return true;
			}
		});

		
		et_identification.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	        
			@Override
	        public void onFocusChange(View v, boolean hasFocus) {
	            // The check runs only when the field loses focus, in new mode, with a non-blank
	            // identification; editing never re-verifies.
	            if(!hasFocus && operation.equalsIgnoreCase("new") && et_identification.getText().toString().trim().length()>0) {
	               verifyCustomer();
	            }
	        }
	    });
		
		t_continuar = (TextView) findViewById(R.id.t_continuar);
		l_continuar = (LinearLayout) findViewById(R.id.l_continuar);
		l_continuar.setOnClickListener(this);
		l_continuar.setOnTouchListener(new View.OnTouchListener(){

			@Override
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					
						t_continuar.setTextColor(Color.YELLOW);
						// setBackground needs API 16, so older devices get only the text colour
						// change.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							l_continuar.setBackground(getResources().getDrawable(R.drawable.custom_buttonb1));
						}
						
					break;
				case MotionEvent.ACTION_UP:
					
						t_continuar.setTextColor(Color.WHITE);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							l_continuar.setBackground(getResources().getDrawable(R.drawable.custom_buttonb0));
						}
												
						// The action fires on ACTION_UP whether or not the finger is still over
						// the button.
						if (operation.equalsIgnoreCase("new")){

							if (customerEnabled ){

								if (validateInfo()){

									// Route position for the new customer, derived from the spinner choice
									int order = sp_customers.getSelectedItemPosition();
									int realOrder = 0;
									if (customers!=null){

										// Start: half the first customer's position plus one, e.g.
										// first at 20 gives 20/2+1 = 11, which sorts before it.
										if (order==0){
											if (customers.length>0){
												realOrder = Integer.parseInt(customers[0][2])/2 + 1;
											}
										}else if (order==1){

											// Last: ten past the final customer, e.g. final at 50
											// gives 60.
											if (customers.length>0){
												realOrder = Integer.parseInt(customers[customers.length - 1][2]) + 10;
											}
										}else{
											int temp = order - 2 ;
											// Choosing the final customer in the list has no
											// successor, so it is treated like "last".
											if (order == customers.length + 1){
												realOrder = Integer.parseInt(customers[customers.length - 1][2]) + 10;
											}else{
												// Midpoint between the chosen customer and the next
												// one, e.g. positions 30 and 40 give (40-30)/2 = 5,
												// then 30+5+1 = 36. Integer division means adjacent
												// positions like 30 and 31 yield 31, equal to the
												// next one.
												realOrder = (Integer.parseInt(customers[temp + 1][2]) - Integer.parseInt(customers[temp][2]))/2;
												realOrder = Integer.parseInt(customers[temp][2]) + realOrder + 1;
											}
										}

									}else{
										// With no route customers that day, the first one gets
										// position 10.
										realOrder = 10;
									}
									
									// visitDayForm reads this array by position: identification,
									// name, manager, address, barrio, phone, email, route
									// position.
									String[] info = {et_identification.getText().toString(), et_customer.getText().toString(),
											et_manager.getText().toString(), et_address.getText().toString(),
											et_barrio.getText().toString(), et_phone.getText().toString(),
											et_email.getText().toString(), realOrder+""};
									
									Intent visitDayForm = new Intent (newCustomer.this, visitDayForm.class);

									visitDayForm.putExtra("info", info);
									visitDayForm.putExtra("operation", operation);
									startActivity(visitDayForm);
									overridePendingTransition(R.anim.left_in,
											R.anim.left_out);
								}

							}else {
								// Also shown when verification never ran or got no reply, since
								// customerEnabled is still false then.
								Toast.makeText(mContext, ""+getResources().getString(R.string.cliente_existe), Toast.LENGTH_SHORT).show();
							}

						}else if (operation.equals("modify")){

							modifyCustomer();

						}

					break;
				case MotionEvent.ACTION_OUTSIDE:
					
					t_continuar.setTextColor(Color.WHITE);	
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						l_continuar.setBackground(getResources().getDrawable(R.drawable.custom_buttonb0));
					}

					break;
				default:
					break;
				}
				return true;
			
			}
			
	    	
		});
		
		sp_customers = (Spinner) findViewById(R.id.spinnerCustomers);
		List<String> list = new ArrayList<String>();
		// The "---" entry at position 0 shifts every index by one, which is acceptable only
		// because the position logic above runs in new mode alone and the spinner is disabled
		// here.
		if (operation.equalsIgnoreCase("modify")){
			list.add("---");
			sp_customers.setEnabled(false);
		}

		list.add(""+getResources().getString(R.string.inicio));
		list.add(""+getResources().getString(R.string.ultimo));

		if (customers!=null){
			int sizeCustomers = customers.length;

			for (int j=0;j<sizeCustomers;j++){
				
				// Keeps the first character as is and lowercases the rest, e.g. "TIENDA SOL"
				// becomes "Tienda sol"; this rewrites the name in customers itself. One-character
				// names are left unchanged.
				if (customers[j][1].length() > 1){
					customers[j][1] = customers[j][1].substring(0, 1) + customers[j][1].substring(1, customers[j][1].length()).toLowerCase();
				}
				
				list.add("" + customers[j][1]);				
			}

		}

		sp_customers.setSelection(0);
		
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, list);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp_customers.setAdapter(dataAdapter);
	}

	/**
	 * Returns null when the query finds no rows or throws. Because each value is concatenated with
	 * "", a null column arrives as the text "null", and Integer.parseInt on such a position would
	 * throw in the continue handler.
	 */
	public String[][] getCustomers(){
		String[][] response = null;
		String currentQuery;
		Cursor cursor;

		int contador = 0;
		bdAdapter odbAdapter =  bdAdapter.getDBAdapterInstance(this);
		try{
			odbAdapter.openDataBase();

			currentQuery = "select customers.customerCode,customers.storeName,customersRoute.orderPosition AS orden from customers " +
					"inner join customersRoute on customers.customerCode=customersRoute.customerCode " +
					"where customersRoute.visitDay=? order by orden ASC;";
			
			cursor = odbAdapter.selectRecordsFromDB(currentQuery, new String[]{"" + selectedVisitDay});                              

			// The array is sized from getCount only when there is at least one row; an empty
			// result leaves response null.
			if (cursor.moveToFirst()){

				response = new String[cursor.getCount()][3];

				do {
					response[contador][0] = cursor.getString(0) + "";
					response[contador][1] = cursor.getString(1) + "";
					response[contador][2] = cursor.getString(2) + "";
					contador++;
				} while (cursor.moveToNext());

			}

			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}

			odbAdapter.close();

		}catch(Exception e){

		}

		return response;

	}
	/**
	 * Always returns false; the actual outcome arrives later through customerEnabled, set by the
	 * handler once the worker finishes.
	 */
	public boolean verifyCustomer(){
		boolean response = false;
		result = null;
		
		try{
			
			Runnable runnable = new Runnable() {

                // Created as a field of the Runnable, which is built on the UI thread, so the
                // Handler is bound to the main looper and handleMessage may touch views and show
                // toasts.
                Handler myHandle = new Handler() {

                	@Override
                	public void handleMessage(Message msg) {
                		
                		// Null (request threw), "Fail" and empty replies change nothing, so
                		// customerEnabled keeps its previous value.
                		if (result!=null && !result.equalsIgnoreCase("Fail")){
                			
            				Log.d("CONSL:", "CONSL:"+result);
			            	if (!result.equalsIgnoreCase("")){
			            		
				            	// A reply starting with "<!" is treated as an HTML error page
				            	// instead of a status word.
				            	if(result.startsWith("<!")) {
				            		Toast.makeText(mContext , "Error 404", Toast.LENGTH_SHORT).show();
				            	}else{
				            	
				            		// Only the exact words ENABLED and DISABLED change the flag;
				            		// any other reply is ignored.
				            		if (result.equals("ENABLED")){
				            			
				            			customerEnabled = true;
				            			
				            		}else if (result.equals("DISABLED")){

				            			customerEnabled = false;
				    					et_identification.requestFocus();

										Toast.makeText(mContext , ""+getResources().getString(R.string.cliente_existe), Toast.LENGTH_SHORT).show();
				            			
				            		}
				
				            	}
				            	
			            	}
			            	
                		}
                		
            		}
            	};
            	
                @Override
                public void run() {

                        // The request parameters are a flat list of alternating names and values.
                        bdFunctions oBdFunctions = new bdFunctions();
                        ArrayList<String> parametros = new ArrayList<String>();

                        parametros.add("identification");
                        // The field is read from the worker thread at the moment the request is
                        // built.
                        parametros.add(""+et_identification.getText().toString());
                        parametros.add("database");
                        parametros.add(""+oBdFunctions.getParams(mContext, "databaseServer"));
                        parametros.add("operation");
                        parametros.add("verify");

                        try{

                                Post post = new Post();
                                result = post.getServerData(parametros, oBdFunctions.getParams(mContext, "urlAsigned")+"/mobile_sp/register_customer.php");

                        }catch(Exception e){
                        	runOnUiThread(new Runnable() {
                        		public void run() {
                        			Toast.makeText(getBaseContext(), ""+getResources().getString(R.string.error_de_conexion), Toast.LENGTH_SHORT).show();
                        		}
                        	});
                        }

                        // Sent even after a failed request, so the handler always runs; a null
                        // result there makes it do nothing.
                        myHandle.sendEmptyMessage(0);
                }
				
            };

            new Thread(runnable).start(); 		
			
		}catch(Exception e){
			
		}
		return response;
	}
	
	/**
	 * Checks fields top to bottom and stops at the first blank one, focusing it with a message.
	 * Email is not required.
	 */
	public boolean validateInfo(){
		boolean response = true;
		
		if (et_identification.getText().toString().trim().length() == 0){
			
			Toast.makeText(getBaseContext(), ""+getResources().getString(R.string.necesita_identificacion), Toast.LENGTH_LONG).show();
			et_identification.requestFocus();
			response = false;

		}else if (et_customer.getText().toString().trim().length() == 0){
			
			Toast.makeText(getBaseContext(), ""+getResources().getString(R.string.necesita_nombre), Toast.LENGTH_LONG).show();
			et_customer.requestFocus();
			response = false;

		}else if (et_manager.getText().toString().trim().length() == 0){
			
			Toast.makeText(getBaseContext(), ""+getResources().getString(R.string.necesita_representante), Toast.LENGTH_LONG).show();
			et_manager.requestFocus();
			response = false;

		}else if (et_address.getText().toString().trim().length() == 0){
			
			Toast.makeText(getBaseContext(), ""+getResources().getString(R.string.necesita_direccion), Toast.LENGTH_LONG).show();
			et_address.requestFocus();
            response = false;

		}else if (et_barrio.getText().toString().trim().length() == 0){
			
			Toast.makeText(getBaseContext(), ""+getResources().getString(R.string.necesita_barrio), Toast.LENGTH_LONG).show();
			et_barrio.requestFocus();
			response = false;

		}else if (et_phone.getText().toString().trim().length() == 0){
			
			Toast.makeText(getBaseContext(), ""+getResources().getString(R.string.necesita_telefono), Toast.LENGTH_LONG).show();
			et_phone.requestFocus();
			response = false;

		}
	
		return response;
	}

	public void modifyCustomer(){

		result = null;
		// Hidden again by the handler on every reply, including failures.
		progressBar.setVisibility(View.VISIBLE);

		Runnable runnable = new Runnable() {

			Handler myHandle = new Handler() {

				@Override
				public void handleMessage(Message msg) {

					// Here, unlike verifyCustomer, a null or "Fail" reply reaches the else branch
					// and shows a connection error; after an exception this adds to the toast the
					// worker already posted.
					if (result!=null && !result.equalsIgnoreCase("Fail")){

						progressBar.setVisibility(View.INVISIBLE);

						if (!result.equalsIgnoreCase("")){

							if(result.startsWith("<!")) {
								Toast.makeText(mContext , "Error 404", Toast.LENGTH_SHORT).show();
							}else{
								// Only a reply that begins with OK updates the local row and
								// closes the screen; DUPLICATED and any other text keep the form
								// open for correction.
								if (result.startsWith("OK")){

									Toast.makeText(mContext,""+getResources().getString(R.string.creacion_exitosa), Toast.LENGTH_SHORT).show();
									updateCustomer();
									overridePendingTransition(R.anim.left_in,R.anim.left_out);
									finish();

								}else if (result.equalsIgnoreCase("DUPLICATED")){
									Toast.makeText(mContext,""+getResources().getString(R.string.nombre_existe), Toast.LENGTH_SHORT).show();
								}else{
									Toast.makeText(mContext,""+getResources().getString(R.string.ha_ocurrido_error), Toast.LENGTH_SHORT).show();
								}
							}

						}

					}else{

						progressBar.setVisibility(View.INVISIBLE);
						Toast.makeText(mContext,""+getResources().getString(R.string.error_de_conexion), Toast.LENGTH_SHORT).show();

					}
				}
			};

			@Override
			public void run() {

				bdFunctions oBdFunctions = new bdFunctions();
				// The seller code sent with the edit comes from the stored account info at index
				// 0.
				String sellerCode = oBdFunctions.getMyInfoParam(mContext,0);

				ArrayList<String> parametros = new ArrayList<String>();

				parametros.add("customerCode");
				parametros.add(""+customerCode);
				parametros.add("sellerCode");
				parametros.add(""+sellerCode);
				parametros.add("identification");
				parametros.add(""+et_identification.getText());
				parametros.add("name");
				parametros.add("" + et_customer.getText());
				parametros.add("manager");
				parametros.add("" + et_manager.getText());
				parametros.add("address");
				parametros.add("" + et_address.getText());
				parametros.add("barrio");
				parametros.add("" +et_barrio.getText());
				parametros.add("phoneNumber");
				parametros.add("" + et_phone.getText());
				parametros.add("email");
				parametros.add("" + et_email.getText());
				parametros.add("latitude");
				parametros.add("" + currentLatitude);
				parametros.add("longitude");
				parametros.add("" + currentLongitude);
				parametros.add("key");
				// Sent unchanged with every modify request.
				parametros.add("98");
				parametros.add("database");
				parametros.add(""+oBdFunctions.getParams(mContext, "databaseServer"));
				parametros.add("operation");
				parametros.add("modify");

				try{
					Post post = new Post();
					result = post.getServerData(parametros, oBdFunctions.getParams(mContext, "urlAsigned")+"/mobile_sp/register_customer.php");
				}catch(Exception e){
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(getBaseContext(), ""+getResources().getString(R.string.error_de_conexion), Toast.LENGTH_SHORT).show();
						}
					});
				}

				// Always signals the handler, whether the request succeeded or threw.
				myHandle.sendEmptyMessage(0);
			}

		};

		new Thread(runnable).start();

	}

	/**
	 * Writes the edited fields to the local customers row matched by customerCode. It keeps
	 * qrcode, captureMethod, priceList and discount, sets status to 1 and sets the
	 * coordinates to the stored current position. Returns false in every case.
	 */
	public boolean updateCustomer(){
		boolean response = false;
		try{

			bdAdapter odbAdapter =  bdAdapter.getDBAdapterInstance(getApplicationContext());
			odbAdapter.openDataBase();
			ContentValues cv = new ContentValues();

			cv.put("nit", ""+ et_identification.getText());
			cv.put("storeName", "" + et_customer.getText());
			cv.put("manager", "" + et_manager.getText());
			cv.put("address", "" + et_address.getText());
			cv.put("barrio", "" + et_barrio.getText());
			cv.put("phoneNumber", "" + et_phone.getText());
			cv.put("email", "" + et_email.getText());
			cv.put("latitude", currentLatitude);
			cv.put("longitude", currentLongitude);
			cv.put("status", "1");

			String filtro = "customerCode=?";
			String[] argumentos = new String[]{customerCode};

			odbAdapter.updateRecordsInDB("customers", cv, filtro, argumentos);
			// If opening or updating throws, this toast and the close are skipped and the method
			// still returns false.
			Toast.makeText(getApplicationContext(), "Cliente actualizado", Toast.LENGTH_SHORT).show();

			odbAdapter.close();

		}catch(Exception e){

		}

		return response;
	}


	/**
	 * No view in this class registers this activity as an item listener, so nothing reaches this
	 * method from here.
	 */
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		
	}

	@Override
	public void onClick(View v) {		
	
	}
	
	@Override
	public void onBackPressed(){
		finish();
		overridePendingTransition(R.anim.right_in,
                R.anim.right_out);
	}
		
}
