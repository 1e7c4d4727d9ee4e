/*
 * Main menu screen for a seller. It shows the user's name and phone and a seven-item menu that
 * opens the other screens, plus an overlay that lists visit-day routes read from the local
 * database. Picking a route saves its day and code as parameters, posts the day to a server on a
 * worker thread, and opens either the QR reader or the customer list before closing this screen.
 * The "operation" extra decides the starting state. The routeOn flag tracks whether the overlay is
 * showing and is shared by the menu, the backdrop touch listener and onBackPressed.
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
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import bd.veldeza.pmarket.bdAdapter;
import bd.veldeza.pmarket.bdFunctions;

import config.veldeza.pmarket.notifyGPS;

import java.util.ArrayList;
import java.util.Vector;

import reports.veldeza.pmarket.reportList;

import utils.veldeza.pmarket.Post;
import utils.veldeza.pmarket.utilidades;

public class activityMain extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener{
	
	/**
	 * Holds this activity so the dialog callback, the timer and the worker thread can reach
	 * resources, parameters and toasts.
	 */
	Context mContext;
	
	LinearLayout panel_traslucido,panel_road;
	
	ListView op_main,op_roads;
	
	TextView tv_sellerName,tv_phone,tv_back;
	 
	ImageView bt_close;
	
	/**
	 * Rows from getRoutes: [0] is the visit day, [1] the route code and [2] the customer count as
	 * text. A position in op_roads indexes straight into this array, so showRoads replaces the
	 * array and the adapter together.
	 */
	String[][] roads;
	
	ad_main adapterMenu;
	ad_menu2 adapterRoad;
	
	// Contiene las opciones del menu principal
	ArrayList<String> elements;
	// Contiene las opciones de subtitulos del menu principal
	ArrayList<String> elements2;
	
	/**
	 * True while the route overlay is visible. onBackPressed only hides the panels when this is
	 * true and otherwise does nothing.
	 */
	boolean routeOn = false;
					
	/**
	 * Created and started only when the "operation" extra is "isLogin".
	 */
	Contador counter;
		
	/**
	 * Written by the worker thread in sendCurrentDay and read by myHandle once that thread posts
	 * its message.
	 */
	String result = "";

	/**
	 * Set before sendCurrentDay runs so the worker thread sends the chosen day.
	 */
	String selectedVisitDay = "";
	
	/**
	 * Weekday names in Monday-to-Sunday order. Index t matches iconDays[t], and it sets the query
	 * order in getRoutes, so the route list starts with Monday.
	 */
	String[] orderDay = {"Lunes", "Martes", "Miercoles", "Jueves", "Viernes", "Sabado", "Domingo"};
	
	/**
	 * Slots 0 to 6 hold one icon per entry of orderDay, and slot 7 is the fallback for visit days
	 * that end in no weekday name.
	 */
	Bitmap[] iconDays = new Bitmap[8];
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		mContext = this;
		
		panel_traslucido = (LinearLayout)findViewById(R.id.panel_traslucido);
		panel_road = (LinearLayout)findViewById(R.id.panel_road);
		
		//------------------------------------------------------------------------------------------//
		//  Informacion del usuario
		bdFunctions oBdFunctions = new bdFunctions();
		
		tv_sellerName = (TextView)findViewById(R.id.t_sellername);
		
		// Nombre del usuario
		tv_sellerName.setText(""+oBdFunctions.getMyInfoParam(mContext,1));
		
		// Tfno del usuario
		tv_phone = (TextView)findViewById(R.id.t_phone);
		tv_phone.setText(""+oBdFunctions.getMyInfoParam(mContext,4));
		
		//-----------------------------------------------------------------------------------------//
		// Botón de cerrar
		bt_close = (ImageView)findViewById(R.id.bt_close);
		bt_close.setOnClickListener(this);
		// Shows the pressed image on ACTION_DOWN and closes the screen on ACTION_UP. Returning
		// true for every event consumes the touch, so the click listener set above never fires.
		bt_close.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent e) {
				switch (e.getAction()) {
				case MotionEvent.ACTION_DOWN:
					bt_close.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_close1));
					break;
				case MotionEvent.ACTION_UP:
					bt_close.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_close0));
					finish();
					overridePendingTransition(R.anim.left_in,R.anim.left_out);
					break;
				case MotionEvent.ACTION_CANCEL:
					bt_close.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_close0));
					break;
				default:
					return true;
				}
				return true;
			}
		});
		//-----------------------------------------------------------------------------------------//
		// Boton de retroceso
		tv_back = (TextView)findViewById(R.id.tv_back);
		tv_back.setOnClickListener(this);
		tv_back.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent e) {
				switch (e.getAction()) {
				case MotionEvent.ACTION_DOWN:
					tv_back.setTextColor(Color.rgb(255,255,53));
					break;
				case MotionEvent.ACTION_UP:
					tv_back.setTextColor(Color.WHITE);
					// customerList keeps a static reference to its live instance. When it is null
					// a new customerList is started before this screen finishes; otherwise this
					// screen only finishes.
					if(customerList.oCustomerList==null){
						Intent myIntent = new Intent(activityMain.this, customerList.class);
						startActivity(myIntent);
					}
					finish();
				    overridePendingTransition(R.anim.left_in,R.anim.left_out);	
					break;
				case MotionEvent.ACTION_CANCEL:
					tv_back.setTextColor(Color.WHITE);
					break;
				default:
					return true;
				}
				return true;
			}
		});
		//-----------------------------------------------------------------------------------------//	
		panel_traslucido.setOnClickListener(this);
		// Hides the overlay and clears routeOn as soon as the backdrop is pressed, with the same
		// effect as the back key.
		panel_traslucido.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent e) {
				switch (e.getAction()) {
				case MotionEvent.ACTION_DOWN:
					panel_road.setVisibility(View.INVISIBLE);
					panel_traslucido.setVisibility(View.INVISIBLE);
					routeOn = false;
					break;
				default:
					return true;
				}
				return true;
			}
		});
	    //-----------------------------------------------------------------------------------------//
	    // Lista de opciones del menu principal
	    op_main = (ListView)findViewById(R.id.lm_principal);
	    op_main.setOnItemClickListener(this);
	    
	  //----------------------------------------------------------------------------------------------------//
	    
	    elements = new ArrayList<String>(7);
	    elements2 = new ArrayList<String>(7);
	    
	    Bitmap[] images = new Bitmap[7];
	    
	    elements.add(""+getResources().getString(R.string.menu_rutas));
	    elements2.add(""+getResources().getString(R.string.menu_sub_rutas));
	    images[0] = BitmapFactory.decodeResource(getResources(),R.drawable.ico_road);
		 
	    elements.add(""+getResources().getString(R.string.menu_cartera));
	    elements2.add(""+getResources().getString(R.string.menu_sub_cartera));
	    images[1] = BitmapFactory.decodeResource(getResources(),R.drawable.ico_wallet);
		 
	    elements.add(""+getResources().getString(R.string.menu_productos));
	    elements2.add(""+getResources().getString(R.string.menu_sub_productos));
	    images[2] = BitmapFactory.decodeResource(getResources(),R.drawable.ico_product);
	    
	    elements.add(""+getResources().getString(R.string.menu_mensajes));
	    elements2.add(""+getResources().getString(R.string.menu_sub_mensajes));
	    images[3] = BitmapFactory.decodeResource(getResources(),R.drawable.ico_inbox);
	    
	    elements.add(""+getResources().getString(R.string.menu_informes));
	    elements2.add(""+getResources().getString(R.string.menu_sub_informes));
	    images[4] = BitmapFactory.decodeResource(getResources(),R.drawable.ico_reports);
	    
	    elements.add(""+getResources().getString(R.string.menu_ajustes));
	    elements2.add(""+getResources().getString(R.string.menu_sub_ajustes));
	    images[5] = BitmapFactory.decodeResource(getResources(),R.drawable.ico_settings);
	    
	    elements.add(""+getResources().getString(R.string.menu_cerrarsesion));
	    elements2.add(""+getResources().getString(R.string.menu_sub_cerrarsesion));
	    images[6] = BitmapFactory.decodeResource(getResources(),R.drawable.ico_exit);
	    
		adapterMenu = new ad_main(this,android.R.layout.simple_list_item_1,elements,elements2,images);
		op_main.setAdapter(adapterMenu);	
		
	//-----------------------------------------------------------------------------------------//
	iconDays[0] = BitmapFactory.decodeResource(getResources(), R.drawable.ico_dayl);
	iconDays[1] = BitmapFactory.decodeResource(getResources(), R.drawable.ico_daym);
	iconDays[2] = BitmapFactory.decodeResource(getResources(), R.drawable.ico_daym);
	iconDays[3] = BitmapFactory.decodeResource(getResources(), R.drawable.ico_dayj);
	iconDays[4] = BitmapFactory.decodeResource(getResources(), R.drawable.ico_dayv);
	iconDays[5] = BitmapFactory.decodeResource(getResources(), R.drawable.ico_days);
	iconDays[6] = BitmapFactory.decodeResource(getResources(), R.drawable.ico_dayd);
	iconDays[7] = BitmapFactory.decodeResource(getResources(), R.drawable.ico_road2);
//-----------------------------------------------------------------------------------------//	
	    // {ABRIR RUTAS DEL VENDEDOR EN AUTOMATICO,ABRIR MAIN, ESTOY COMENZANDO LA APP}
	    Bundle extras = getIntent().getExtras();
		if(extras !=null){
			String operation = (String)extras.get("operation");
			if(operation!=null){
			if(operation.equals("road")){ // Mostrar panel de opciones del rol
			  
				showRoads();
				routeOn = true;
				panel_traslucido.setVisibility(View.VISIBLE);
				panel_road.setVisibility(View.VISIBLE);
				
			 }else if(operation.equals("main")){
			  
				tv_back.setVisibility(View.VISIBLE);
				bt_close.setVisibility(View.VISIBLE);
			 }else if(operation.equals("isLogin")){
				 
				// A 3000 ms timer with a 3000 ms interval, so onFinish runs once, about three
				// seconds later.
				counter = new Contador(3000,3000);
			    counter.start();
				 
			 }
		  }
	    }
	}
	
	/**
	 * Builds one overlay row per route: the title is the visit day, the subtitle is the count plus
	 * the "visitas" string, and the icon comes from getDayIcon. For example, {"Ruta
	 * Lunes","R1","12"} becomes "Ruta Lunes" / "12 <visitas>" with the Monday icon.
	 */
	public void showRoads(){
		// Rutas del usuario
		String[][] routes = getRoutes();
		// When reading the routes fails, roads and the adapter already on screen are left as they
		// were.
		if(routes!=null){
		roads = routes;
		// Lista de opciones de rutas del dia
		if(op_roads==null){
		op_roads = (ListView)findViewById(R.id.lm_roads);
		op_roads.setOnItemClickListener(this);
		}	
		//----------------------------------------------------------------------------------------------------//
		int size1 = roads.length;	
		ArrayList<String> roadName = new ArrayList<String>(size1);
		ArrayList<String> roadCount = new ArrayList<String>(size1);
		Bitmap[] images = new Bitmap[size1];
		
		for(int k=0;k<size1;k++){
			roadName.add(""+roads[k][0]);
			roadCount.add(""+roads[k][2]+" "+getResources().getString(R.string.visitas));
			images[k] = getDayIcon(roads[k][0]);
		}	
		adapterRoad = new ad_menu2(this,android.R.layout.simple_list_item_1,roadName,roadCount,images);
		op_roads.setAdapter(adapterRoad);
		}
	}
	// devuelve el icono segun el dia de visita del cliente
	public Bitmap getDayIcon(String visitDay){
	Bitmap response = null;	
	for(int t=0;t<7;t++){
	 if(visitDay.endsWith(""+orderDay[t])){ 
	   response = iconDays[t];
       t = 10;
	 }
	}
	if(response==null){
	response = iconDays[7];	
	}
	return response;
	}
	
	/**
	 * Runs one grouped query per weekday in orderDay order, then one query for visit days ending
	 * in no weekday name, whose rows are appended last. Rows with customerCode '0' are left out.
	 * The result has contador rows of three strings and may have zero rows; it is null when an
	 * exception occurs before the array is built, since the catch ignores the error.
	 */
	public String[][] getRoutes(){
		String[][] retorno = null;
		// contador de resultados
		int contador = 0;
		// Instancia a la DB.
		bdAdapter odbAdapter = bdAdapter.getDBAdapterInstance(this);
		// Dias de visita
		Vector<String> visitDays = new Vector<String>();
		// Codigos de ruta
		Vector<String> routeCodes = new Vector<String>();
		// cantidad
		Vector<String> count = new Vector<String>();
		
		try{
			// Consultamos la base de datos	
			odbAdapter.openDataBase();
			
			String query = null;
			
			// Recorremos los dias de la semana (ordenados) y agrupamos segun su codigo
			for(int t=0;t<7;t++){
			     // like '%Lunes' matches values ending in the day name, the same test as endsWith
			     // in getDayIcon, so each row's icon agrees with the group it came from. Only
			     // visitDay is grouped, so if one visitDay has several routeCode values, SQLite
			     // returns one of them.
			     query = "select visitDay,routeCode, count(*) from customersRoute where customerCode<>'0' AND visitDay like '%"+orderDay[t]+"' group by visitDay;";
			     Cursor cursor = odbAdapter.selectRecordsFromDB(query, null);
			 	 // moveToFirst is false when the query finds no rows, so nothing is added for that
			 	 // day.
			 	 if (cursor.moveToFirst()) {
					do{
					  visitDays.add(""+cursor.getString(0)); // nombre
					  routeCodes.add(""+cursor.getString(1)); // codigo
					  count.add(""+cursor.getString(2)); // cantidad
					  contador++;
					}while (cursor.moveToNext());
			    }
			 	if (cursor != null && !cursor.isClosed()) {
			 		cursor.close();
			 	}
			}
			
				query = "select visitDay,routeCode, count(*) from customersRoute where customerCode<>'0' AND (visitDay not like '%Lunes' AND visitDay not like '%Martes' AND visitDay not like '%Miercoles' AND visitDay not like '%Jueves' AND visitDay not like '%Viernes' AND visitDay not like '%Sabado' AND visitDay not like '%Domingo') group by visitDay;";
				Cursor cursor = odbAdapter.selectRecordsFromDB(query, null);
				if (cursor.moveToFirst()) {
					do{
					visitDays.add(""+cursor.getString(0)); // nombre
					routeCodes.add(""+cursor.getString(1)); // codigo
					count.add(""+cursor.getString(2)); // cantidad
					contador++;
					}while (cursor.moveToNext());
				}
				if (cursor != null && !cursor.isClosed()) {
			 		cursor.close();
			 	}
			 	
		  // The three vectors grow together, and contador equals their size, so index j refers to
		  // the same row in all of them.
		  retorno = new String[contador][3];	 
		  for(int j =0;j<contador;j++){
			  retorno[j][0] = ""+visitDays.get(j);
			  retorno[j][1] = ""+routeCodes.get(j);
			  retorno[j][2] = ""+count.get(j);
		  }
		  odbAdapter.close();
		}catch(Exception e){
			
		}
		return retorno;
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long arg3) {
	    // The menu and the route list share this listener and are told apart by view id.
	    if(adapter.getId()==op_main.getId()){
	      if(position==0){
	    	 // Rutas
	    	 showRoads();
	    	 routeOn = true;
	    	 panel_traslucido.setVisibility(View.VISIBLE);
	    	 panel_road.setVisibility(View.VISIBLE);
	      }else if(position==1){ 
	    	// Facturas
	    	Intent myIntent = new Intent(this, invoicesAll.class);
	        startActivity(myIntent);
	        overridePendingTransition(R.anim.left_in,R.anim.left_out);
	      }else if(position==2){
	    	// Productos
	    	Intent myIntent = new Intent(this, productAll.class);
	        startActivity(myIntent);
	        overridePendingTransition(R.anim.left_in,R.anim.left_out);
	      }else if(position==3){ 
		    // Mensajes
		    Intent myIntent = new Intent(this, messageInbox.class);
		    startActivity(myIntent);
	        overridePendingTransition(R.anim.left_in,R.anim.left_out);
		  }else if(position==4){
		    // Reportes	
		    Intent myIntent = new Intent(this, reportList.class);
		    startActivity(myIntent);
		    overridePendingTransition(R.anim.left_in,R.anim.left_out);
		  }else if(position==99){ 
		    // Notificaciones
		  }else if(position==5){
			// Ajustes  
			Intent myIntent = new Intent(this, settingsForm.class);
			startActivity(myIntent);
			overridePendingTransition(R.anim.left_in,R.anim.left_out);
		  }else if(position==6){
			// Cerrar sesion  
			new AlertDialog.Builder(mContext)
		    .setIcon(android.R.drawable.ic_dialog_info)
	        .setTitle(""+getResources().getString(R.string.menu_cerrarsesion))
	        .setMessage(""+getResources().getString(R.string.desea_salir))
	        .setPositiveButton("Si", new DialogInterface.OnClickListener() {     
	    	    @Override
	    	    public void onClick(DialogInterface dialog, int which) {
	    	       if(customerList.oCustomerList!=null){
	    		      customerList.oCustomerList.finish();
	    	          customerList.oCustomerList = null;
	    	       }
	    	       // Consultamos si el dispositivo usa modo demo o produccion
	    	       bdFunctions oBdFunctions = new bdFunctions();
	    	       String deviceMode = oBdFunctions.getParams(mContext,"deviceMode");
	    	       if(deviceMode.equalsIgnoreCase("DEMO")){
	    	    	  // Comentarios al cerrar sesion
	    	          Intent myIntent = new Intent(activityMain.this, commentForm.class);
	    	          startActivity(myIntent);
	    	          overridePendingTransition(R.anim.left_in,R.anim.left_out); 
	    	       }
	    	       finish();
	    	    }
	        })
	        .setNegativeButton("No",null)
	        .show();
		  }
	   }else if(adapter.getId()==op_roads.getId()){
		// roads[position] is the tapped row because showRoads builds the adapter from this same
		// array.
		selectedVisitDay = roads[position][0];
		// Ir a la lista de clientes del vendedor
		bdFunctions oBdFunctions = new bdFunctions();
		// The day and route code are saved as parameters before sendCurrentDay, whose thread reads
		// selectedVisitDay.
		oBdFunctions.updateParam("selectedVisitDay", roads[position][0], mContext);
		// Almacenamos el codigo de la ruta en la BD
	    oBdFunctions.updateParam("selectedRouteCode", roads[position][1], mContext);
	    // Enviamos el dia de visita seleccionado al servidor
		sendCurrentDay();
		
	    // User info parameter 2 equal to "2" opens the QR reader. Any other value, or null, opens
	    // the customer list. In either case an existing instance found through the static
	    // reference is finished first, so the new one receives these extras.
	    String methodType = oBdFunctions.getMyInfoParam(mContext, 2);
		if(methodType!=null){
	    if(methodType.equals("2")){ // Dia de visita QR
	    		if(qrReader.oQrReader==null){
	    			Intent myIntent = new Intent(this, qrReader.class);
		        	myIntent.putExtra("selectedRouteCode",""+roads[position][1]);
		        	myIntent.putExtra("selectedVisitDay",""+roads[position][0]);
		        	startActivity(myIntent);
	    		}else{
	    		    qrReader.oQrReader.finish();
	    			Intent myIntent = new Intent(this, qrReader.class);
		        	myIntent.putExtra("selectedRouteCode",""+roads[position][1]);
		        	myIntent.putExtra("selectedVisitDay",""+roads[position][0]);
		        	startActivity(myIntent);
	    		}
	    	}else{ // Dia de visita normal
	    		
	    		if(customerList.oCustomerList==null){
					Intent myIntent = new Intent(this, customerList.class);
		        	myIntent.putExtra("selectedRouteCode",""+roads[position][1]);
		        	myIntent.putExtra("selectedVisitDay",""+roads[position][0]);
					startActivity(myIntent);
				}else{
					customerList.oCustomerList.finish();
					Intent myIntent = new Intent(this, customerList.class);
		        	myIntent.putExtra("selectedRouteCode",""+roads[position][1]);
		        	myIntent.putExtra("selectedVisitDay",""+roads[position][0]);
					startActivity(myIntent);
				}
	    	}
		}else{
			if(customerList.oCustomerList==null){
				Intent myIntent = new Intent(this, customerList.class);
	        	myIntent.putExtra("selectedRouteCode",""+roads[position][1]);
	        	myIntent.putExtra("selectedVisitDay",""+roads[position][0]);
				startActivity(myIntent);
			}else{
			    customerList.oCustomerList.finish();
				Intent myIntent = new Intent(this, customerList.class);
	        	myIntent.putExtra("selectedRouteCode",""+roads[position][1]);
	        	myIntent.putExtra("selectedVisitDay",""+roads[position][0]);
				startActivity(myIntent);
			}
		}
	    // Runs after every route path, so picking a route always closes this menu.
	    finish();    
	    overridePendingTransition(R.anim.left_in,R.anim.left_out);     
	   }
	}
	
	@Override
	public void onClick(View v) {
	}
	
	@Override
	public void onBackPressed() {
		// Back only closes the route overlay and never leaves the screen through this override.
		if(routeOn){
			panel_road.setVisibility(View.INVISIBLE);
			panel_traslucido.setVisibility(View.INVISIBLE);
			routeOn = false;
		}
	}
	
	/**
	 * One-shot timer started after login that checks location providers when it finishes.
	 */
	public class Contador extends CountDownTimer {

		public Contador(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}
	    @Override
		public void onFinish() {
	       
	    	// Utilidades generales
			utilidades oUtilidades = new utilidades();
			// Verificar si el GPS del dispositivo esta encendido
	   	    if(!oUtilidades.verifyProviders(mContext)){
	   	    	Intent myIntent = new Intent(activityMain.this, notifyGPS.class);
	   	    	startActivity(myIntent);  	
	            overridePendingTransition(R.anim.left_in,R.anim.left_out);
	   	    }
		}
		@Override
		public void onTick(long millisUntilFinished) {} 
   } 
	
	/**
	 * Clears result, then on a new thread posts the seller code (info parameter 0), the selected
	 * visit day and the databaseServer parameter to the urlAsigned parameter plus
	 * "/mobile_sp/current_route.php". The response is stored in result. On an exception a toast is
	 * shown and result stays null.
	 */
	public void sendCurrentDay(){
		
		result = null;
		 //Inicializamos el Thread
		 Runnable runnable = new Runnable(){
			public void run() {
				// Información del vendedor
				bdFunctions oBdFunctions = new bdFunctions();
			    String sellerCode = ""+oBdFunctions.getMyInfoParam(mContext, 0); 	
				
				// The list alternates names and values: sellerCode, its value, visitDay, its
				// value, database, its value.
				ArrayList<String> parametros = new ArrayList<String>();
				parametros.add("sellerCode");parametros.add(""+sellerCode);
				parametros.add("visitDay");parametros.add(""+selectedVisitDay);
				parametros.add("database");parametros.add(""+oBdFunctions.getParams(mContext,"databaseServer"));
				
				try{
					Post post = new Post();
					result = post.getServerData(parametros,oBdFunctions.getParams(mContext,"urlAsigned")+"/mobile_sp/current_route.php");
				}catch(Exception e){
					// El Toast debe mostrarse en el hilo principal
					runOnUiThread(new Runnable(){
						public void run() {
							Toast.makeText(mContext, ""+getResources().getString(R.string.error_de_conexion), Toast.LENGTH_SHORT).show();
						}
					});
				}
		        // Sent after success and after failure alike, so myHandle always runs once per
		        // call.
		        myHandle.sendEmptyMessage(0);
			}
		 };
		 new Thread(runnable).start();
	}
	
	/**
	 * Created while the activity is being constructed on the main thread, so handleMessage runs
	 * there and can show toasts.
	 */
	Handler myHandle = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				// Only a response starting with "<!", such as an HTML page, produces feedback, the
				// "Error 404" toast. A null, "Fail", empty or other response shows nothing.
				if(result!=null){
					if(!result.equalsIgnoreCase("Fail")){
					    if(!result.equalsIgnoreCase("") && result.startsWith("<!")){
							Toast.makeText(mContext, "Error 404", Toast.LENGTH_SHORT).show();	
					    }
					 }
				  }
			  }
		};
}
