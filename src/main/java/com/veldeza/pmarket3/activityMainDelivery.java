/*
 * Runs the main menu screen for a delivery user. It shows the seller name and phone from local
 * settings, a fixed five-entry menu, and an optional overlay that lists visit days with their
 * customer counts from the local database. The starting intent's "operation" extra decides whether
 * that overlay opens at once ("road") or the back link appears ("main"). Choosing a visit day
 * stores it and its route code as parameters, posts the day to the server on a background thread,
 * and restarts the customer list screen. The routeOn flag records whether the overlay is showing
 * and is shared by the backdrop touch handler, the back key and startup.
 */
package com.veldeza.pmarket3;

import adapter.veldeza.pmarket.ad_main;
import adapter.veldeza.pmarket.ad_menu2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import bd.veldeza.pmarket.bdAdapter;
import bd.veldeza.pmarket.bdFunctions;

import java.util.ArrayList;

import utils.veldeza.pmarket.Post;

public class activityMainDelivery extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener {

	/**
	 * op_roads is looked up only on the first call to showRoads, so it stays null until the route
	 * overlay has been filled.
	 */
	ListView op_main,op_roads;
	ad_main adapterMenu;
	ad_menu2 adapterRoad;
	ArrayList<String> elements,elements2;
	LinearLayout panel_traslucido,panel_road;
	Context mContext;
	/**
	 * True while the route panel and its translucent backdrop are visible; onBackPressed reads it
	 * to choose between closing the overlay and finishing.
	 */
	boolean routeOn=false;
	TextView tv_sellerName,tv_phone,tv_back;
	/**
	 * Server reply written by the background thread in sendCurrentDay and read afterwards by its
	 * handler.
	 */
	String result = "";
	/**
	 * Visit day of the last tapped route; it is set before sendCurrentDay so the background thread
	 * posts this value.
	 */
	String selectedVisitDay = "";
	
	/**
	 * Rows from getRoutes as [visit day, route code, customer count], indexed by the position in
	 * op_roads.
	 */
	String [][] roads;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		mContext = this;
		
		panel_traslucido = (LinearLayout)findViewById(R.id.panel_traslucido);
		panel_road = (LinearLayout)findViewById(R.id.panel_road);
		
		/*Llenando valores*/
		bdFunctions oBdFunctions = new bdFunctions();
		
		tv_sellerName = (TextView)findViewById(R.id.t_sellername);
		// Concatenating with an empty string turns a null result into the text "null" instead of
		// passing null to setText.
		tv_sellerName.setText(""+oBdFunctions.getMyInfoParam(mContext,1));
		
		tv_phone = (TextView)findViewById(R.id.t_phone);
		tv_phone.setText(""+oBdFunctions.getMyInfoParam(mContext,4));
		
		tv_back = (TextView)findViewById(R.id.tv_back);
		tv_back.setOnClickListener(this);
		tv_back.setText("Volver a visitas");
		// Tints the label yellow on press and white again on release or outside, then leaves the
		// screen on release; returning true consumes the events, so the view's own click handling
		// is not reached.
		tv_back.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
		         switch (event.getAction()){
		         case MotionEvent.ACTION_DOWN:
		        		 tv_back.setTextColor(Color.rgb(255, 255, 53));
		             break;
		         case MotionEvent.ACTION_UP:
		        	 tv_back.setTextColor(Color.WHITE);
		        	// If no visit list instance is held in the static field, one is started before
		        	// this screen finishes, so the user ends on the visit list either way.
		        	if (deliveryList.oDeliveryList==null) {
						Intent intent = new Intent(activityMainDelivery.this, deliveryList.class);
						startActivity(intent);
					} 
					finish();
		        	overridePendingTransition(R.anim.left_in, R.anim.left_out); 
		             break;
		         case MotionEvent.ACTION_OUTSIDE:
		        	 tv_back.setTextColor(Color.WHITE);
		             break;
		         }
		         return true;
			}
		});
		

		
		panel_traslucido.setOnClickListener(this);
		// Any touch-down on the backdrop hides the overlay and clears routeOn; returning true
		// keeps the touch from reaching views underneath.
		panel_traslucido.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
		         switch (event.getAction()){
		         case MotionEvent.ACTION_DOWN:
		        	 panel_road.setVisibility(View.INVISIBLE);
			         panel_traslucido.setVisibility(View.INVISIBLE);
			         routeOn = false;
		             break;
		         }
		         return true;
			}
		});

		op_main = (ListView)findViewById(R.id.lm_principal);
		op_main.setOnItemClickListener(this);
		
		

		// The index in these parallel lists equals the position handled in onItemClick: 0 visits,
		// 1 messages, 2 reports, 3 settings, 4 log out.
		int size=5;
		elements = new ArrayList<String>(size);
		elements2 = new ArrayList<String>(size);
		Bitmap[] images = new Bitmap[size];
		
		elements.add("Registro de visitas");
		elements2.add("Lleva el control de tu ruta");
		images[0] = BitmapFactory.decodeResource(this.getResources(), R.drawable.ico_road);
		
		elements.add("Mensajes");
		elements2.add("Bandeja de entrada");
		images[1] = BitmapFactory.decodeResource(this.getResources(), R.drawable.ico_inbox);
		
		elements.add("Informes");
		elements2.add("Estadísticas, reportes");
		images[2] = BitmapFactory.decodeResource(this.getResources(), R.drawable.ico_reports);
		
		elements.add("Ajustes");
		elements2.add("Configura impresoras y más");
		images[3] = BitmapFactory.decodeResource(this.getResources(), R.drawable.ico_settings);
		
		elements.add("Cerrar sesión");
		elements2.add("Salir del sistema");
		images[4] = BitmapFactory.decodeResource(this.getResources(), R.drawable.ico_exit);
		
		adapterMenu = new ad_main(this,android.R.layout.simple_list_item_1,elements,elements2,images);
		op_main.setAdapter(adapterMenu);
		
		// Missing extras, a missing "operation" or any other value leaves only the plain menu.
		Bundle extras = getIntent().getExtras();
		if (extras!=null) {
			String operation = (String)extras.get("operation");
			if (operation!=null) {
				
				if (operation.equals("road")) {
					showRoads();
					routeOn =true;
					panel_traslucido.setVisibility(View.VISIBLE);
			        panel_road.setVisibility(View.VISIBLE);
				}else if (operation.equals("main")) {
					tv_back.setVisibility(View.VISIBLE);
				}
			}
		}
		
	}
	
	/**
	 * Rebuilds the route list from getRoutes; when that returns null (no rows or an error), the
	 * list keeps whatever adapter it already had.
	 */
	public void showRoads(){
		roads = getRoutes();
		if (roads!=null) {
			
			if (op_roads==null) {
				op_roads = (ListView)findViewById(R.id.lm_roads);
				
				op_roads.setOnItemClickListener(this);
			}
			int size=roads.length;
			ArrayList<String> roadName = new ArrayList<String>(size);
			ArrayList<String> roadCount = new ArrayList<String>(size);
			Bitmap[] images = new Bitmap[size];
			
			// One bitmap is decoded and shared by every row.
			Bitmap ico_road = BitmapFactory.decodeResource(this.getResources(), R.drawable.ico_road2);
			
			
			for (int j = 0; j < size; j++) {
				roadName.add(""+roads[j][0]);
				// For a row {"Lunes","R1","12"} the list shows "Lunes" with the subtitle "12
				// Visitas".
				roadCount.add(roads[j][2]+" Visitas");
				images[j] = ico_road;
			}
			
			adapterRoad = new ad_menu2(this,android.R.layout.simple_list_item_1,roadName,roadCount,images);
			op_roads.setAdapter(adapterRoad);
		}else {
			return;
		}
	}

	/**
	 * Counts the customersRoute entries per visit day, excluding customerCode '0', and returns
	 * rows of [visitDay, routeCode, count], or null when there are no rows or an exception is
	 * caught (after a toast with the error).
	 */
	public String[][] getRoutes(){
		  String[][] retorno = null;
		  bdAdapter odbAdapter = bdAdapter.getDBAdapterInstance(this);
		  Cursor cursor = null;
		  int  contador=0;
		  try{
		    
		    odbAdapter.openDataBase();
		    String query = "select visitDay,routeCode, count(*) from customersRoute where customerCode<>'0' group by visitDay;"; 
		    cursor = odbAdapter.selectRecordsFromDB(query, null);
		    if(cursor.moveToFirst()){
		       // Sizing the array from the cursor count keeps contador within bounds during the
		       // loop.
		       retorno = new String[cursor.getCount()][3];
		      do{
		    	  retorno[contador][0]=""+cursor.getString(0);
				  retorno[contador][1]=""+cursor.getString(1);
				  retorno[contador][2]=""+cursor.getString(2);
				  contador++;
		      
		    }while(cursor.moveToNext());
		    }
		    if(cursor!=null && !cursor.isClosed()){
		      cursor.close();             
		    }
		    
		    odbAdapter.close();
		  }
		  catch(Exception e){
		    Toast.makeText(this, "Error "+e , Toast.LENGTH_SHORT).show();
		  }
		  return retorno;
	  }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		
		// The two lists share this listener and are told apart by view id.
		if (parent.getId()== op_main.getId()) {
			
			if(position==0){ //REGISTRO DE VISITAS
				// Only this entry finishes the menu; messages and settings open on top of it, so
				// pressing back returns here.
				Intent intent = new Intent(this, deliveryList.class);
				startActivity(intent);
				finish();
				overridePendingTransition(R.anim.left_in, R.anim.left_out);
			}else if (position==1) { //Mensajes
				Intent intent = new Intent(this, messageInbox.class);
				startActivity(intent);
				overridePendingTransition(R.anim.left_in, R.anim.left_out);
				
			}else if (position==2 || position==99) { //INFORMES
				
			}else if (position==3) { //AJUSTES
				Intent intent = new Intent(this, settingsForm.class);
				startActivity(intent);
				overridePendingTransition(R.anim.left_in, R.anim.left_out);
			}else if (position==4) { //CERRAR SESION
				// On "Si" it finishes the static visit list instance if one is set and clears the
				// reference, then finishes this screen; "No" only dismisses the dialog.
				new AlertDialog.Builder(mContext)
			    .setIcon(android.R.drawable.ic_dialog_info)
			    .setTitle("Cerrar sesión")
			    .setMessage("¿Deseas salir de pMarket?")
			    .setPositiveButton("Si", new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dialog, int which) {
			        	
			        	if (deliveryList.oDeliveryList!=null) {
			         		deliveryList.oDeliveryList.finish();
			        		deliveryList.oDeliveryList=null;
						}
			        	finish();
			        }

			    })
			    .setNegativeButton("No", null)
			    .show();
			}
		}else if (parent.getId() == op_roads.getId()) {
			
			selectedVisitDay =  roads[position][0];
			
			bdFunctions oBdFunctions = new bdFunctions();
	  	    // Persisted as parameters for other screens, and also passed below as intent extras.
	  	    oBdFunctions.updateParam("selectedVisitDay", roads[position][0], mContext);
	  	    oBdFunctions.updateParam("selectedRouteCode", roads[position][1], mContext);
			
			sendCurrentDay();
			// An existing customer list instance is finished first so that only one runs with the
			// new route; both branches then start the same intent.
			if(customerList.oCustomerList==null){
				Intent intent = new Intent(this, customerList.class);
				intent.putExtra("selectedRouteCode", ""+roads[position][1]);
				intent.putExtra("selectedVisitDay", ""+roads[position][0]);
				startActivity(intent);
			}else{
				customerList.oCustomerList.finish();
				Intent intent = new Intent(this, customerList.class);
				intent.putExtra("selectedRouteCode", ""+roads[position][1]);
				intent.putExtra("selectedVisitDay", ""+roads[position][0]);
				startActivity(intent);
			}
			
			finish();
			overridePendingTransition(R.anim.left_in, R.anim.left_out);
		}
	}

	@Override
	public void onClick(View v) {
		
	}
	
	@Override
	public void onBackPressed() {
		// With the overlay open, back only closes it; otherwise the screen finishes with the slide
		// animation.
		if (routeOn) {
			panel_road.setVisibility(View.INVISIBLE);
	        panel_traslucido.setVisibility(View.INVISIBLE);
	        routeOn = false;
		}else{
			finish();
			overridePendingTransition(R.anim.left_in, R.anim.left_out);
		}
	}
	
	/**
	 * Posts the seller code, the selected visit day and the configured database name to
	 * current_route.php on the server URL stored in parameters, using a new thread because Android
	 * does not allow network calls on the main thread.
	 */
	public void sendCurrentDay(){
		// Reset so that a failed post leaves null, which the handler ignores.
		result = null;
		Runnable runnable = new Runnable() {
			
			@Override
			public void run() {
			  bdFunctions oBdFunctions = new bdFunctions();
			  
			  
			  String sellerCode = oBdFunctions.getMyInfoParam(mContext, 0);
		      
			  // Post receives a flat list of alternating names and values.
			  ArrayList parametros = new ArrayList();
			  parametros.add("sellerCode");
			  parametros.add(""+sellerCode);
			  parametros.add("visitDay");
			  parametros.add(""+selectedVisitDay);
			  parametros.add("database");
			  parametros.add(""+oBdFunctions.getParams(mContext, "databaseServer"));
				
				
			  try {
				  Post post = new Post();
					result = post.getServerData(parametros,oBdFunctions.getParams(mContext, "urlAsigned")+"/mobile_sp/current_route.php"); // <<<<< enviar parametros al server web
		      } catch (Exception e) {
		    	  // Toasts must be shown from the UI thread
		    	  runOnUiThread(new Runnable() {
		    		  @Override
		    		  public void run() {
		    			  Toast.makeText(mContext, "Error al conectar con el servidor. ",Toast.LENGTH_SHORT).show();
		    		  }
		    	  });
		      }
				// Sent whether or not the post succeeded, so the handler runs in both cases.
				myHandle.sendEmptyMessage(0);
			}

			Handler myHandle = new Handler() {
				
				@Override
				public void handleMessage(Message msg) {
					// Only a reply that is non-empty, not "Fail" and starts with "<!" (an HTML
					// page rather than the expected answer) shows the 404 toast; every other reply
					// is silent.
					if (result != null && !result.equalsIgnoreCase("Fail") && !result.equalsIgnoreCase("")) {
						if (result.startsWith("<!")){
							Toast.makeText(mContext, "Error 404",Toast.LENGTH_SHORT).show();
						}
					}

				}
			};

		};
		
		Thread hilo_conexion = new Thread(runnable);
		hilo_conexion.start(); 
	}
	
}
