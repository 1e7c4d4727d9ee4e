/*
 * Lists the customers that have orders dated today, read from the local database, and syncs the
 * customer list with a server. loadCustomers calls getCustomers, which runs one of two SQL queries
 * and returns 14-column string rows; loadCustomers turns these into label, colour and icon lists
 * for an ad_menu5c adapter. downloadCustomers posts to the server on a worker thread and leaves
 * the reply in the shared result field. A Handler then checks the reply on the main thread and, on
 * an "OK" reply, calls saveCustomers, which rewrites the customers and customersRoute tables from
 * it. setSearch and searchCustomer look up one customer by exact code and open deliveryCustomer
 * with that customer's data.
 */
package com.veldeza.pmarket3;

import adapter.veldeza.pmarket.ad_mainblue;
import adapter.veldeza.pmarket.ad_menu5c;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import bd.veldeza.pmarket.bdAdapter;
import bd.veldeza.pmarket.bdFunctions;

import java.util.ArrayList;

import utils.veldeza.pmarket.Post;
import utils.veldeza.pmarket.utilidades;

public class deliveryList extends Activity  implements View.OnClickListener, AdapterView.OnItemClickListener{
	
	ListView op_main,op_customer;
	ad_mainblue adapterMenu;
	ad_menu5c adapterCustomer;
	
	private ImageView bt_main, bt_cloud, bt_add, ind_display;
	public   ProgressBar progressBar;
	
	Context mContext;
	
	/**
	 * Set to the newest instance in onCreate; saveCustomers' worker thread uses it to post its
	 * final view update back to the main thread.
	 */
	public static deliveryList oDeliveryList;
	
	LinearLayout panel_traslucido, panel_detail;
	boolean detailOn;
	/**
	 * Decoded once in onCreate and swapped into ind_display, so the indicator shows whether a
	 * download or a save is running.
	 */
	Bitmap b_save, b_download;
	
	boolean menuOn=false;
	
	AlertDialog bulds; 
	/**
	 * Written by the download thread and read on the main thread by the download handler, then by
	 * saveCustomers' thread; null means no reply arrived.
	 */
	String result=null;
	EditText e_search,eSearch;
	/**
	 * Text typed in the on-screen search box; only query mode 1 of getCustomers reads it.
	 */
	String searchParam="";
	
	public String selectedVisitDay="";
	public String selectedRouteCode="";
	
	TextView t_route,t_detcustomer;
	
	ArrayList<String> elements,elements2,elements3,elements4,colors;
	
	boolean pendingCustomers=true;
	/**
	 * Rows from getCustomers, 14 strings each, in the column order of its SELECT; loadCustomers
	 * capitalises columns 1, 2 and 6 in place.
	 */
	String[][] customers;
	int customerSelected=0;
	
	/**
	 * Query mode of the latest getCustomers call: 0 for all of today's orders, 1 for the filtered
	 * list; onBackPressed reads it to decide whether to reset the search.
	 */
	int currentOperation=0;
	boolean onAttended=false;
	boolean listPressed=false;
	
	@Override 
    protected void onCreate(Bundle savedInstanceState){ 
        super.onCreate(savedInstanceState); 
        setContentView(R.layout.delivery_list); 
        
        mContext=this;
        
        oDeliveryList=this;
        
        panel_traslucido=(LinearLayout)findViewById(R.id.panel_traslucido);
		panel_detail=(LinearLayout)findViewById(R.id.panel_details);
         
        op_customer = (ListView) findViewById(R.id.lm_principal); 
		op_customer.setOnItemClickListener(this);
		// Long presses on the list now call onCreateContextMenu.
		registerForContextMenu(op_customer);
		
    
		b_save=BitmapFactory.decodeResource(getResources(), R.drawable.ind_save);
		b_download=BitmapFactory.decodeResource(getResources(), R.drawable.ind_sync);
        
		t_route=((TextView) findViewById(R.id.t_route));
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		ind_display=(ImageView) findViewById(R.id.ind_display);
		
		eSearch=((EditText) findViewById(R.id.et_search));
		// Enter hides the keyboard, stores the text in searchParam and reloads in mode 1. Only the
		// key-down event acts, so the key-up of the same press does not start a second load.
		eSearch.setOnKeyListener(new View.OnKeyListener() {
			
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					boolean actionTaken = false;
	        		if (event.getAction() == KeyEvent.ACTION_DOWN  && keyCode == KeyEvent.KEYCODE_ENTER) {
	        			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	        			imm.hideSoftInputFromWindow(eSearch.getWindowToken(), 0);
	        			searchParam=eSearch.getText().toString();
	        			loadCustomers(1);
	        			actionTaken = true;
			        }
	        		return actionTaken;
				}
			});
        
		bt_main = (ImageView) findViewById(R.id.bt_main);
		bt_main.setOnClickListener(this);
		// Each image button shows its pressed bitmap on ACTION_DOWN and restores it on ACTION_UP
		// or ACTION_OUTSIDE. Returning true consumes the touch, so the button's action runs here
		// on ACTION_UP rather than through onClick.
		bt_main.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View p1, MotionEvent p2) {
		               
		                switch (p2.getAction()) { 
		                
		                case MotionEvent.ACTION_DOWN:
		                	bt_main.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_list1));
		                	break;
		                	
		                case MotionEvent.ACTION_OUTSIDE:
		                	bt_main.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_list0));
		                	break;
		                	
		                case MotionEvent.ACTION_UP: 
		                	
		                	bt_main.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_list0));
		                	// Goes back to activityMainDelivery with the "operation" extra set to
		                	// "main", sliding to the right.
		                	Intent intent=new Intent(deliveryList.this, activityMainDelivery.class);
			    			intent.putExtra("operation", "main");
			    			startActivity(intent);
			    			overridePendingTransition(R.anim.right_in, R.anim.right_out);
			    			
		                   break;
		                   
		                } 
		                return true; 
			}
		});
		
		
		bt_cloud = (ImageView) findViewById(R.id.bt_cloud);
		bt_cloud.setOnClickListener(this);
		bt_cloud.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View p1, MotionEvent p2) {
		               
		                switch (p2.getAction()) { 
		                
		                case MotionEvent.ACTION_DOWN:
		                	bt_cloud.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_cloud1));
		                	break;
		                	
		                case MotionEvent.ACTION_OUTSIDE:
		                	bt_cloud.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_cloud0));
		                	break;
		                	
		                case MotionEvent.ACTION_UP: 
		                	
		                	bt_cloud.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_cloud0));
		                	// Starts the server download. Its result is saved later, from the
		                	// handler inside downloadCustomers.
		                	downloadCustomers();
		                	
		                   break;
		                   
		                } 
		                return true; 
			}
		});
		
		bt_add = (ImageView) findViewById(R.id.bt_add);
		bt_add.setOnClickListener(this);
		bt_add.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View p1, MotionEvent p2) {
		               
		                switch (p2.getAction()) { 
		                
		                case MotionEvent.ACTION_DOWN:
		                	bt_add.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_add1));
		                	break;
		                	
		                case MotionEvent.ACTION_OUTSIDE:
		                	bt_add.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_add0));
		                	break;
		                	
		                case MotionEvent.ACTION_UP: 
		                	bt_add.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_add0));
		                	// Opens the dialog that looks up one customer by exact code.
		                	setSearch();
		                   break;
		                   
		                } 
		                return true; 
			}
		});
		
		panel_traslucido.setOnClickListener(this);
		// A press on the translucent overlay hides both the overlay and the detail panel and
		// clears detailOn. It acts on ACTION_DOWN, not on release.
		panel_traslucido.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View p1, MotionEvent p2) {
		               
		                switch (p2.getAction()) { 
		                case MotionEvent.ACTION_DOWN:
			                	 panel_detail.setVisibility(View.INVISIBLE);
		 					     panel_traslucido.setVisibility(View.INVISIBLE);
		 					     detailOn=false;
		 						break;
		                   
		                } 
		                return true; 
			}
		});
        
		
		// The first load shows all of today's orders without a filter.
		loadCustomers(0);
		
    } 
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Taps on list items trigger no action
		switch(parent.getId()){
		
		case R.id.lm_principal: 
			
			if(parent.getId()==op_customer.getId()){  
				
			} 	
			break;
		default : 
				break;
		
		}
	}

	@Override
	public void onClick(View v) {
	}
	
	
	/**
	 * Fills the list from getCustomers(ind). Each row's store name, manager, customer code and
	 * address feed elements to elements4, in that order. A flag in colors marks the row colour,
	 * and images holds one bitmap per row. When the query yields null, the current adapter is
	 * cleared instead; if no adapter exists yet, the list stays as it is.
	 */
	public void loadCustomers(int ind){
		
		customers=getCustomers(ind);
		
		if(customers!=null){
				int objects = customers.length;
				elements = new ArrayList<String>(objects);
				elements2 = new ArrayList<String>(objects);
				elements3 = new ArrayList<String>(objects);
				elements4 = new ArrayList<String>(objects);
		
				colors = new ArrayList<String>(objects);
				// Creas un array de bitmap
				Bitmap[] images = new Bitmap[objects];
		
				//Creas un objeto Bitmap con el recurso y le asignas esa imagen
				Bitmap ico_customers= BitmapFactory.decodeResource(this.getResources(), R.drawable.ico_customer);
		
				utilidades oUtilidades=new utilidades();
				String date_=oUtilidades.getDate();
				
					for(int j=0;j<objects;j++){
						
						// Keeps the first character and lowercases the rest, e.g. "TIENDA CENTRAL"
						// becomes "Tienda central". Text of one character is left as it is, and a
						// null column stored as "null" becomes "Null".
						if(customers[j][1].length()>1){
							customers[j][1]=customers[j][1].substring(0,1)+customers[j][1].substring(1,customers[j][1].length()).toLowerCase();
						}
						
						if(customers[j][2].length()>1){
							customers[j][2]=customers[j][2].substring(0,1)+customers[j][2].substring(1,customers[j][2].length()).toLowerCase();
						}
						
						elements.add(""+customers[j][1]);
						
						if(customers[j][6].length()>1){
							customers[j][6]=customers[j][6].substring(0,1)+customers[j][6].substring(1,customers[j][6].length()).toLowerCase();
						}
						
						elements2.add(""+customers[j][2]);
						elements3.add(""+customers[j][0]);
						elements4.add(""+customers[j][6]);
			   
						// Every branch here assigns the same ico_customer bitmap, so each row
						// shows that icon.
						if(!customers[j][5].equalsIgnoreCase("0")){
							images[j]=ico_customers;
						}else{
							images[j]=ico_customers;
						}
			      
						if(!customers[j][9].equalsIgnoreCase("")){
							images[j]=ico_customers;
						}
			      
						// Column 13 is orders.operation; a value of "8" gives the row colour flag
						// "1", and any other value gives "0".
						if(customers[j][13].equalsIgnoreCase("8")){
							colors.add("1");
						}else{
							colors.add("0");
						}
					
		     }
		
		     // Creas un adaptador y asignas el string, el bitmap y los colores
		     adapterCustomer = new ad_menu5c(this,android.R.layout.simple_list_item_1,elements, elements2,elements3,elements4, colors, images);
		     // Asignas el adaptador
		     op_customer.setAdapter(adapterCustomer);
			
			}else{
				
				// No rows, or a failed query: emptying the existing adapter keeps an older result
				// from staying on screen.
				if(adapterCustomer!=null){
					adapterCustomer.clearAdapter();
	    		}
			}
	}
	
	/**
	 * Runs the query for the given mode and copies each row into a 14-string array. Before that,
	 * it records the mode in currentOperation. The result is null when no row matches or any step
	 * throws, because the catch swallows the error. When rows are found, the title gets their
	 * count.
	 */
	public String[][] getCustomers(int operation){
		
		currentOperation=operation;
		
		String[][] retorno=null;
		String consulta="";
		
		int contador=0;
		
		String order="";
		
		bdAdapter odbAdapter = bdAdapter.getDBAdapterInstance(this);
		
		try{
			odbAdapter.openDataBase();
			
			utilidades oUtilidades=new utilidades();
		     
		     String fecha=oUtilidades.getDate();
			
			switch(operation){
		          
		          case 0:// Today's orders
		          			
		        			  // The inner join yields one row per order, so a customer with three
		        			  // orders today appears three times, newest first. Customer code '0'
		        			  // is left out.
		        			  consulta = "select customers.customerCode,storeName,manager,captureMethod,customers.customerCode,nit,address,phoneNumber,customers.latitude,customers.longitude,customers.barrio,customers.discount,customers.priceList,orders.operation from customers"+
		        			  			" inner join orders on customers.customerCode=orders.customerCode"+
		        			  			" where (customers.customerCode <>'0'"+
		        			  			"AND DATE(orders.dateOrder)='"+fecha+"' "+order+") order by orders.dateOrder DESC;";
			          
			          break;
		          
		          case 1:// Today's orders filtered by the search text
		        	  
		        			  	// Doubling each quote keeps the typed text inside the SQL literal:
		        			  	// O'Hara becomes O''Hara. The same text is matched with LIKE
		        			  	// against store name, manager and code.
		        			  	String searchText=searchParam.replace("'", "''");
		        				  
		        			  	consulta = "select customers.customerCode,storeName,manager,captureMethod,customers.customerCode,nit,address,phoneNumber,customers.latitude,customers.longitude,customers.barrio,customers.discount,customers.priceList,orders.operation from customers"+
				        				" inner join orders on orders.customerCode=customers.customerCode"+
			  							" where (customers.storeName like '%"+searchText+"%' or customers.manager like '%"+searchText+"%' or customers.customerCode like '%"+searchText+"%')"+
			  							" AND DATE(orders.dateOrder)='"+fecha+"' order by orders.dateOrder DESC;";
			          
			          break; 
			          
		          }
		     
		     Cursor cursor = odbAdapter.selectRecordsFromDB(consulta,null); 
		     
		     if (cursor.moveToFirst() )
		     { 
		    	 
		    	 // The row count fixes the array size. The 14 columns match the SELECT list, where
		    	 // index 0 and index 4 both hold customerCode.
		    	 retorno=new String[cursor.getCount()][14];
			     
		          do { 
		        	  
		        	  for (int i=0;i<14;i++){
		        		  // Concatenating with "" turns a null column into the text "null", so
		        		  // later code sees no null strings.
		        		  retorno[contador][i]=""+cursor.getString(i);	
		        	  }
				    
		        	contador++;
		          } 
		          while 
		          (cursor.moveToNext()); 
		          
		          // The count is only set when rows exist, so an empty result leaves the previous
		          // title text in place.
		          t_route.setText(getResources().getString(R.string.visitas_realizadas)+" ("+contador+")");
		        
		     }
		     
		     //Cerrar recursos sql
		     if (cursor != null && !cursor.isClosed()) {
		        	cursor.close();
		     }
		     
		     odbAdapter.close();
			
		
		}catch(Exception e){ 
			
		}
		
		return retorno;
	}
	
		
	/**
	 * Shows the download indicator, then asks the server for the customers assigned to this seller
	 * on a worker thread. The reply is stored in result, and the handler decides what to do with
	 * it on the main thread.
	 */
	public void downloadCustomers(){
		
		result=null;
		
		Toast.makeText(mContext,""+getResources().getString(R.string.descargando_clientes), Toast.LENGTH_SHORT).show();
		
		progressBar.setVisibility(View.VISIBLE);
		ind_display.setImageBitmap(b_download);
		ind_display.setVisibility(View.VISIBLE);
		
		
		Runnable runnable=new Runnable(){
			
			public void run() {
				
				
			 bdFunctions oBdFunctions=new bdFunctions();
	    	  // Index 0 of the local info record is sent as the seller code.
	    	  String sellerCode=oBdFunctions.getMyInfoParam(mContext,0); 
				
			  // Name and value alternate in the list: "sellerCode", its value, "database", its
			  // value.
			  ArrayList parametros=new ArrayList();
				  parametros.add("sellerCode");
				  parametros.add(""+sellerCode);
				  parametros.add("database");
				  parametros.add(""+oBdFunctions.getParams(mContext,"databaseServer"));
				  try{
					  Post post=new Post();
					  result=post.getServerData(parametros, oBdFunctions.getParams(mContext,"urlAsigned")+"/mobile_sp/syncro/down_customers.php");
					 
				  }catch(Exception e){
				  	runOnUiThread(new Runnable() {
				  		public void run() {
				  			Toast.makeText(mContext,""+getResources().getString(R.string.error_de_conexion), Toast.LENGTH_SHORT).show();
				  		}
				  	});
				  }
				  		  
				// The message goes out even after an exception. result is then still null, so the
				// handler shows the connection error as well.
				myHandle.sendEmptyMessage(0);
				
			 }

			
			// This field is set when the Runnable object is built in downloadCustomers, on the
			// calling main thread. The handler is therefore bound to that thread's looper, and
			// handleMessage may touch views.
			Handler myHandle=new Handler(){
				
				@Override
				public void handleMessage(Message msg) {
					
					
					// A null or "Fail" reply goes to the else branch with an error toast. Any
					// other reply hides the indicators first. After that, an empty reply and
					// "notValid" do nothing more, and a reply starting "<!" is treated as an HTML
					// error page.
					if(result!=null && !result.equalsIgnoreCase("Fail")){
						
						progressBar.setVisibility(View.INVISIBLE);
						ind_display.setVisibility(View.INVISIBLE);
						
						if(!result.equalsIgnoreCase("")){							
							
							if(!result.startsWith("<!")){
								
								if(!result.equalsIgnoreCase("notValid")){
									
									// A reply such as "OK*..." is saved. A reply starting "none"
									// means no customers are assigned; any other text is ignored.
									if(result.startsWith("OK")){
										saveCustomers(result);
									}else if(result.startsWith("none")){
										Toast.makeText(mContext,""+getResources().getString(R.string.clientes_no_asignados), Toast.LENGTH_SHORT).show();
									}
									
								}
								
							}else{
								Toast.makeText(mContext,"Error 404" , Toast.LENGTH_SHORT).show(); 
							}
							
							}
						
					}else{
						progressBar.setVisibility(View.INVISIBLE);
						ind_display.setVisibility(View.INVISIBLE);
						
						Toast.makeText(mContext,""+getResources().getString(R.string.error_de_conexion), Toast.LENGTH_SHORT).show();
						  
					}
					
				}
			};
		};
		
		new Thread(runnable).start();
		
		
	}
	
	/**
	 * Shows the save indicator and rebuilds the customer and route tables on a worker thread. It
	 * reads the shared result field, which holds the same text the handler passed in as content.
	 */
	public void saveCustomers(String content){
		
		progressBar.setVisibility(View.VISIBLE);
		ind_display.setImageBitmap(b_save);
		ind_display.setVisibility(View.VISIBLE);
		
		Toast.makeText(mContext,""+ getResources().getString(R.string.guardando_clientes),Toast.LENGTH_SHORT).show();
		
		
		Runnable runnable=new Runnable(){
			public void run() {
		
							 
						// Replies of 20 characters or fewer are not processed; the tables stay as
						// they were.
						if(deliveryList.this.result.length()>20){
							
							utilidades oUtilidades=new utilidades();
							
							// The reply is split on '*' into records, and the loop starts at index
							// 1. Index 0, where the leading OK marker falls, is skipped.
							String[] vect=oUtilidades.segmentarBy(deliveryList.this.result, '*');
							
							// Both tables are emptied before any insert, so the download replaces
							// the stored assignments rather than merging with them.
							clearCustomers();
							clearRoutes();
							
							for(int j=1;j<vect.length;j++){
								
								// Each record splits on '|' into at least 16 fields: customer data
								// in 0 to 11, route code, visit day and order position in 12 to
								// 14, and barrio in 15. A shorter record throws inside the try
								// below, and that record is skipped.
								String[] vect2=oUtilidades.segmentarBy(vect[j], '|');
								
								int esta=existe(vect2[0]);
								
								
								try{ 
									bdAdapter odbAdapter = bdAdapter.getDBAdapterInstance(mContext); 
									odbAdapter.openDataBase(); 
									
									ContentValues cv = new ContentValues();
									
									cv.put("customerCode",vect2[0]);
									
									cv.put("nit",vect2[1]);
									cv.put("storeName",vect2[2]);
									cv.put("manager",vect2[3]);
									cv.put("address",vect2[4]);
									cv.put("phoneNumber",vect2[5]);
									cv.put("email",vect2[6]);
									cv.put("latitude",vect2[7]);
									cv.put("longitude",vect2[8]);
									cv.put("qrcode",vect2[9]);
									cv.put("captureMethod",vect2[10]);
									cv.put("priceList",vect2[11]);
									cv.put("barrio",vect2[15]);
									
									// A record with 17 fields carries a discount at index 16; with
									// 16 fields the discount is stored as "0".
									if(vect2.length==17){
										cv.put("discount",vect2[16]);
									}else{
										cv.put("discount","0");
									}
									
									cv.put("status","1");
									
									// The customer row is inserted only when existe found no
									// match. A code repeated within the reply, or code '0' that
									// clearCustomers keeps, is therefore stored once.
									if(esta==-1){
										odbAdapter.insertarRegistrosEnDB("customers", null, cv);
									}
									
									ContentValues cv_route = new ContentValues();
									cv_route.put("customerCode",""+vect2[0]);
									cv_route.put("routeCode",""+vect2[12]);
									cv_route.put("visitDay",""+vect2[13]);
									cv_route.put("orderPosition",""+vect2[14]);
									cv_route.put("status","1");
									
									// A route row is added for every record, even when the
									// customer row was not inserted, so one customer can have
									// several routes.
									odbAdapter.insertarRegistrosEnDB("customersRoute", null, cv_route);
									
									odbAdapter.close(); 
									
								}catch(Exception e){
									
								}
								
					        }
							
							// Runs after all records are processed and hides the indicators
							// through the main thread, because views cannot be changed from this
							// worker thread.
							oDeliveryList.runOnUiThread(new Runnable() { 
		            			public void run() { 
		            				
		            				progressBar.setVisibility(View.INVISIBLE);
		            				ind_display.setVisibility(View.INVISIBLE);
		            			} 
		            		}); 
							
						}
	  		  
			 } 
			
			// Built on the calling main thread like the download handler; on a message it hides
			// the indicators and shows the connection error.
			Handler myHandle=new Handler(){
				
				@Override
				public void handleMessage(Message msg) {
					
					progressBar.setVisibility(View.INVISIBLE);
					ind_display.setVisibility(View.INVISIBLE);
					Toast.makeText(mContext,""+getResources().getString(R.string.error_de_conexion), Toast.LENGTH_SHORT).show();
					
				}
					
			};
			
		};
	
		new Thread(runnable).start();
	
	}
	
	/**
	 * Deletes every customer except code '0'. The statement goes through selectRecordsFromDB, and
	 * any error is swallowed.
	 */
	public void clearCustomers(){
		
		bdAdapter odbAdapter = bdAdapter.getDBAdapterInstance(this);
		
		try{
				odbAdapter.openDataBase();
			
			String consulta = "DELETE from customers where customerCode!='0';"; 	
			
				Cursor cursor=odbAdapter.selectRecordsFromDB(consulta,null);
		
				// The loop body is empty; only the cursor's movement and closing take place here.
				if (cursor.moveToFirst() ) 
				{ 
					do { 
					
					}while 
			
					(cursor.moveToNext()); 
				} 
			
	       			//Cerrar recursos sql
	       			 if (cursor != null && !cursor.isClosed()) {
	   		        	cursor.close();
	   		        }
				
		odbAdapter.close();
			
		}catch(Exception e){
			
		}
	}
	
	/**
	 * Deletes every row of customersRoute, with no exception for code '0'. Errors are swallowed.
	 */
	public void clearRoutes(){
		
		bdAdapter odbAdapter = bdAdapter.getDBAdapterInstance(this);
		
		try{
				odbAdapter.openDataBase();
			
			String consulta = "DELETE from customersRoute;"; 	
			
				Cursor cursor=odbAdapter.selectRecordsFromDB(consulta,null);
		
				if (cursor.moveToFirst() ) 
				{ 
					do { 
						
					}while 
			
					(cursor.moveToNext()); 
				} 
			
	       			//Cerrar recursos sql
	       			 if (cursor != null && !cursor.isClosed()) {
	   		        	cursor.close();
	   		        }
				
		odbAdapter.close();
			
		}catch(Exception e){
			
		}
	}
	
	/**
	 * Returns -1 when no customer has this exact code; otherwise it returns the matched code read
	 * as an int. A failed query also returns -1.
	 */
	public int existe(String customerCode){
		
		int retorno=-1;
		
		try{
			 
		     bdAdapter odbAdapter=bdAdapter.getDBAdapterInstance(getApplicationContext()); 
		     odbAdapter.openDataBase();
	    
		     // The code is quoted with single quotes doubled, so a code such as A'1 matches
		     // literally.
		     String consulta = "select customerCode from customers Where (customerCode='"+customerCode.replace("'", "''")+"');";	       
		     Cursor cursor=odbAdapter.selectRecordsFromDB(consulta,null);
		    
		     if (cursor.moveToFirst() ) 
		     { 
		    	 retorno=cursor.getInt(0);
		     }
		     
		     //Cerrar recursos sql
		     if (cursor != null && !cursor.isClosed()) {
		        	cursor.close();
		     }
		     
		     odbAdapter.close();  
		       
		}catch(Exception e){ 
			
		}
		return retorno;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
	
		// For the customer list, this reads the pressed row's info but adds no menu items.
		switch(v.getId()){
	
			case R.id.lm_principal: 
				
				AdapterView.AdapterContextMenuInfo lec_info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			    
    			break;
    			
			
		}
	}
	
	@Override
	public void onBackPressed() {
		
		// Back only resets a filtered list: it clears the search box and reloads mode 0. In mode
		// 0, back is consumed without leaving the screen, since the superclass method is not
		// called.
		if(currentOperation==1){ 
			eSearch.setText("");
    		loadCustomers(0);
		}
    }
	
	/**
	 * Builds a new lookup dialog on each call. Enter in its field, or releasing its OK button,
	 * hides the dialog, hides the keyboard and looks up the typed code with searchCustomer.
	 */
	public void setSearch(){
		
		View addView = getLayoutInflater().inflate(R.layout.l_search, null);
		
		e_search=((EditText) addView.findViewById(R.id.et_search));
		Button bt_ok=((Button) addView.findViewById(R.id.bt_ok));
		
		e_search.setOnKeyListener(new View.OnKeyListener() {
		
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean actionTaken = false;
        		if (event.getAction() == KeyEvent.ACTION_DOWN  && keyCode == KeyEvent.KEYCODE_ENTER) {
        			
        			
        			// bulds is assigned when the dialog is shown, before any key or touch can
        			// reach these listeners, so it is not null here.
        			bulds.hide();
		        	
	        		  InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	        		  imm.hideSoftInputFromWindow(e_search.getWindowToken(), 0);
	        		  
	        		  searchCustomer(e_search.getText().toString());
			        actionTaken = true;
		        }
        		return actionTaken;
			}
		});
		
		bt_ok.setOnClickListener(this);
		// The OK button acts on release, and consuming the touch keeps onClick from running as
		// well.
		bt_ok.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View p1, MotionEvent p2) {
		               
		                switch (p2.getAction()) { 
		                
		                case MotionEvent.ACTION_UP: 
		                   
			                	bulds.hide();
					        	
				        		  InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				        		  imm.hideSoftInputFromWindow(e_search.getWindowToken(), 0);
				        		  
				        		  searchCustomer(e_search.getText().toString());
				        	
		                   break;
		                   
		                } 
		                return true; 
			}
		});
		
		// The dialog is kept in bulds so that both listeners can hide it.
		bulds=new AlertDialog.Builder(this).setIcon(R.drawable.ic_launcher)
	            .setTitle(""+getResources().getString(R.string.registro_visita))
	            .setView(addView).show();
		
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// Forces the soft keyboard open so the code can be typed right away.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}
	
	
	
	/**
	 * Looks up one customer by exact code. On a match, it opens deliveryCustomer with seven
	 * strings: code, store name, manager, address, phone, latitude and longitude. Otherwise, or if
	 * the query throws, it shows a not-found toast.
	 */
	public void searchCustomer(String customerCode){
		  
		  
	   String[] response = null;
		  
	  try{
		   
	     bdAdapter odbAdapter=bdAdapter.getDBAdapterInstance(getApplicationContext()); 
	     odbAdapter.openDataBase();
	    
	     String consulta = "select customerCode,storeName,manager,address,phoneNumber,latitude,longitude from customers Where (customerCode='"+customerCode.replace("'", "''")+"');";	       
	     Cursor cursor=odbAdapter.selectRecordsFromDB(consulta,null);
	    
	     if (cursor.moveToFirst() ) 
	     { 
	    		response=new String[7];
	    		 
	    		response[0]=cursor.getString(0); 
	    		response[1]=cursor.getString(1);
	    		response[2]=cursor.getString(2);
	    		response[3]=cursor.getString(3);
	    		response[4]=cursor.getString(4);
	    		response[5]=cursor.getString(5);
	    		response[6]=cursor.getString(6);
	     }
	     
	   //Cerrar recursos sql
	     if (cursor != null && !cursor.isClosed()) {
	        	cursor.close();
	       }
	     
	     odbAdapter.close();  
	       
	  }catch(Exception e){ 
	    
	   }
	  
	  if(response!=null){
		  
		  Intent intent=new Intent(deliveryList.this, deliveryCustomer.class);
			// The array order here is the order the receiving screen gets under "customerInfo".
			intent.putExtra("customerInfo", response);
			startActivity(intent);
			overridePendingTransition(R.anim.left_in, R.anim.left_out);
		  
	  }else{
		  Toast.makeText(mContext,""+getResources().getString(R.string.codigo_no_encontrado), Toast.LENGTH_SHORT ).show();
	  }
	  
	  
	 }
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean retorno=false;
		
	        // The hardware menu key opens the lookup dialog; every other key goes to the default
	        // handling.
	        if (keyCode == KeyEvent.KEYCODE_MENU) {
	        	setSearch();
	        	retorno=true;
	        	
	        }else{
	        	retorno=super.onKeyUp(keyCode, event);
	        }
	        return retorno;
	    }
	
}
