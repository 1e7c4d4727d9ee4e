/*
 * An Android screen that lists today's sale orders, read from the local database and joined with
 * customer names and summed detail totals. Each order shows an upload-state icon, and the list can
 * be switched between all of today's orders and only the unsent ones. Tapping a row opens
 * postOrderList for that order. A long-press resends the order: its row and detail lines are read,
 * posted to the server on a worker thread, and on an "OK" reply the local row is marked sent. The
 * orders array and the adapter share positions, so both must be rebuilt together in loadOrders.
 */
package reports.veldeza.pmarket;

import adapter.veldeza.pmarket.ad_menu3;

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
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import bd.veldeza.pmarket.bdAdapter;
import bd.veldeza.pmarket.bdFunctions;

import com.veldeza.pmarket3.R;

import java.math.BigDecimal;
import java.util.ArrayList;

import utils.veldeza.pmarket.Post;
import utils.veldeza.pmarket.imprimir;
import utils.veldeza.pmarket.txtCreate;
import utils.veldeza.pmarket.utilidades;

/**
 * Row clicks open the order detail and long-presses resend; the four image buttons act through
 * their touch listeners.
 */
public class ordersList extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener {
	
	ImageView bt_close, bt_all, bt_fails, bt_txt;
	ListView op_orders;
	public ProgressBar progressBar ;
	/**
	 * Static reference to the last created instance, set in onCreate.
	 */
	public static ordersList oOrderList;
	/**
	 * Full orders-table row for the order being sent, filled by getOrder with 13 columns.
	 */
	String[]  order = null;
	/**
	 * Rows from getOrders with 12 columns each; row j is list position j, which onItemClick and
	 * onCreateContextMenu rely on.
	 */
	String[][]  orders = null;
	/**
	 * calculate reads element 0 of this as the customer code.
	 */
	String[] currentCustomer = null;
	TextView t_route = null;
	TextView t_prod = null;
	String result = null;
	int itemIndicador = 0;
	String currentQuery = "";
	/**
	 * Set by a long-press so that the next row click skips opening the detail screen.
	 */
	boolean pressed = false;
	/**
	 * Last filter passed to loadOrders: 10 means every order from today, 0 means the unsent ones.
	 */
	int sent = 0;
	/**
	 * The three lists hold each row's first, second and third text line for the adapter, in the
	 * same order as orders.
	 */
	ArrayList<String> elements;
	ArrayList<String> elements2;
	ArrayList<String> elements3;
	ad_menu3 adapterMenu;
	Context mContext ;
	AlertDialog bulds;
	/**
	 * Detail content and id of the most recent send; the send's runnable copies the content when
	 * it is built.
	 */
	String totalContent = "";
	String idOrderx = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.orders_list);									
		progressBar = (ProgressBar) findViewById(R.id.progressBar);		
		t_route = (TextView) findViewById(R.id.t_route);	
		
		mContext = this;
		
		oOrderList = this;
							
		bt_close = (ImageView) findViewById(R.id.bt_close);
		bt_close.setOnClickListener(this);
		// Returning true consumes every touch event, so the button acts here on ACTION_UP rather
		// than through onClick; DOWN and CANCEL only swap the pressed and released images.
		bt_close.setOnTouchListener(new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent e) {				
				switch (e.getAction()) 
				{
					case MotionEvent.ACTION_DOWN:								
						bt_close.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.bt_close1));
						break;
					case MotionEvent.ACTION_MOVE:						
						break;
					case MotionEvent.ACTION_UP:						
						bt_close.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.bt_close0));
						// Same slide-out transition as onBackPressed.
						finish();
						overridePendingTransition(R.anim.right_in, R.anim.right_out);
						break;
					case MotionEvent.ACTION_CANCEL:
						bt_close.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.bt_close0));
						break;															
				}
				return true;
			}
		});
		
		bt_fails = (ImageView) findViewById(R.id.b_upfail);
		bt_fails.setOnClickListener(this);
		bt_fails.setOnTouchListener(new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent e) {				
				switch (e.getAction()) 
				{
					case MotionEvent.ACTION_DOWN:								
						bt_fails.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.bt_uploadfail1));
						break;
					case MotionEvent.ACTION_MOVE:						
						break;
					case MotionEvent.ACTION_UP:						
						bt_fails.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.bt_uploadfail0));
						Toast.makeText(mContext, ""+ getResources().getString(R.string.pedidos_en_cola), Toast.LENGTH_SHORT).show();
						// Passing 0 lists the orders not sent: sent '0' (pending) and sent '2'
						// (queued after a failed send).
						loadOrders(0);
						break;
					case MotionEvent.ACTION_CANCEL:
						bt_fails.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.bt_uploadfail0));
						break;															
				}
				return true;
			}
		});
		
		bt_all = (ImageView) findViewById(R.id.b_list);
		bt_all.setOnClickListener(this);
		bt_all.setOnTouchListener(new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent e) {				
				switch (e.getAction()) 
				{
					case MotionEvent.ACTION_DOWN:								
						bt_all.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.bt_options1));
						break;
					case MotionEvent.ACTION_MOVE:						
						break;
					case MotionEvent.ACTION_UP:						
						bt_all.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.bt_options0));
						// 10 removes the sent filter, so all of today's orders are listed.
						loadOrders(10);
						break;
					case MotionEvent.ACTION_CANCEL:
						bt_all.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.bt_options0));
						break;															
				}
				return true;
			}
		});
		
		bt_txt = (ImageView) findViewById(R.id.b_txt);
		bt_txt.setOnClickListener(this);
		bt_txt.setOnTouchListener(new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent e) {				
				switch (e.getAction()) 
				{
					case MotionEvent.ACTION_DOWN:								
						bt_txt.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.bt_txt1));
						break;
					case MotionEvent.ACTION_MOVE:						
						break;
					case MotionEvent.ACTION_UP:						
						bt_txt.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.bt_txt0));
						Toast.makeText(mContext, ""+ getResources().getString(R.string.generando_planos), Toast.LENGTH_SHORT).show();						
						new txtCreate(mContext, "");						
						break;
					case MotionEvent.ACTION_CANCEL:
						bt_txt.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.bt_txt0));
						break;															
				}
				return true;
			}
		});
								
		op_orders = (ListView) findViewById(R.id.lm_principal);
		op_orders.setOnItemClickListener(this);	
		// Long-pressing a row calls onCreateContextMenu, which resends that row's order.
		registerForContextMenu(op_orders);				
		loadOrders(10);		
			
	}
	
	/**
	 * Rebuilds the list from the database. sent == 10 means no filter on upload state; any other
	 * value matches orders.sent, or the queued '2'. When there are no rows, the old adapter is cleared instead of
	 * being replaced, and the label shows "0".
	 */
	public void loadOrders(int sent) {										
		int size = 0;
		// Keeps the chosen filter on the instance.
		this.sent =  sent;
		this.orders = getOrders(sent);
				
		if(this.orders != null) {
			size =  this.orders.length;
			// The three text lists and the image array are sized to the row count, so index j
			// lines up with orders[j] and with the adapter position.
			this.elements = new ArrayList<String>(size);
			this.elements2 = new ArrayList<String>(size);
			this.elements3 = new ArrayList<String>(size);								
			
			Bitmap[] images = new Bitmap[size];
			
			for (int j = 0; j < size;j++) {								
				// Keeps the first character and lowercases the rest, e.g. "TIENDA SOL" becomes
				// "Tienda sol"; the equals check skips empty names, where substring(0,1) would
				// throw.
				if(!this.orders[j][3].equals(""))
					this.orders[j][3] =  this.orders[j][3].substring(0,1) +  this.orders[j][3].substring(1, this.orders[j][3].length()).toLowerCase();								
				// The list shows the name before the placeholder below is applied, so an empty
				// name shows as a blank line, while orders[j][3] gets the placeholder that
				// onItemClick passes on.
				this.elements.add(""+this.orders[j][3]);
				if(this.orders[j][3].equals(""))
					this.orders[j][3] =   ""+getResources().getString(R.string.sin_descripcion);
				// Second line is the time, five spaces, then "$" and the summed total, e.g.
				// "10:15:00     $2500".
				this.elements2.add(this.orders[j][1]+"     $"+this.orders[j][11]);
				this.elements3.add(""+this.orders[j][2]);					 								
				// '1' shows the uploaded icon and '0' or '2' the failed one; any other value
				// leaves that image null.
				if(this.orders[j][6].equalsIgnoreCase("1")) {
					images[j] = BitmapFactory.decodeResource(this.getResources(),R.drawable.img_uploadok);	
				}else if(this.orders[j][6].equalsIgnoreCase("0")||this.orders[j][6].equalsIgnoreCase("2")) {
					images[j] = BitmapFactory.decodeResource(this.getResources(),R.drawable.img_uploadfail);	
				}				
			}
			// A new adapter is built on each load with the fresh lists.
			adapterMenu = new ad_menu3(this, android.R.layout.simple_list_item_1, elements,elements2,elements3, images);
			op_orders.setAdapter(adapterMenu);
		}else {
			if(adapterMenu != null) {
				adapterMenu.clearAdapter();
			}
			
		}
		
		t_route.setText(size+" "+getResources().getString(R.string.pedidos));										
	}
	
	public String[][] getOrders(int sent) {
		// Stays null when the query finds no rows or fails, which loadOrders treats as an empty
		// list.
		String[][] retorno = null;
		int contador = 0;		
		bdAdapter odbAdapter = bdAdapter.getDBAdapterInstance(this);
		try{
			odbAdapter.openDataBase();																
			Cursor cursor = null;									
			/*Campos
			 * 0 idOrder
			 * 1 hora
			 * 2 customerCode
			 * 3 Nombre cliente
			 * 4 vacío
			 * 5 fecha
			 * 6 estado de envío
			 * 7 NIT 
			 * 8 ADM
			 * 9 ADRESS
			 * 10 idPrintOrder
			 * 11 total de la orden
			 */
			utilidades oUtilidades = new utilidades();
			// Both queries keep only orders dated today by utilidades.getDate() with operation
			// '1', newest first. The inner join with orderDetails drops orders with no detail
			// lines, and the group by gives one row per order with its detail totals summed in
			// column 11.
			if(sent ==10) {
				this.currentQuery = "select orders.idorders,time(orders.dateOrder),orders.customerCode,customers.storeName,'',date(orders.dateOrder),orders.sent,customers.nit,customers.manager,customers.address,orders.idPrintOrder,SUM(orderDetails.totalOrdered) from orders "+
			      						"inner join customers on orders.customerCode= customers.customerCode "+
			      						"inner join orderDetails ON orders.idorders=orderDetails.idorders  where date(orders.dateOrder)='"+oUtilidades.getDate()+"' and "+					      						
			      						"operation='1' group by orders.idorders order by orders.dateOrder DESC;";							
			}else {
				this.currentQuery = "select orders.idorders,time(orders.dateOrder),orders.customerCode,customers.storeName,'',date(orders.dateOrder),orders.sent,customers.nit,customers.manager,customers.address,orders.idPrintOrder,SUM(orderDetails.totalOrdered) from orders "+
							      				"inner join customers on orders.customerCode= customers.customerCode "+
							      				"inner join orderDetails ON orders.idorders=orderDetails.idorders where (date(orders.dateOrder)='"+oUtilidades.getDate()+"' and (orders.sent='"+sent+"' or orders.sent='2') and "+
							      				"operation='1') group by orders.idorders order by orders.dateOrder DESC;";
			}
			cursor = odbAdapter.selectRecordsFromDB(this.currentQuery, null);							
		    // With no rows, moveToFirst is false and retorno remains null.
		    if (cursor.moveToFirst()) {
		    	retorno= new String[cursor.getCount()][12];
		        do {		        	 
		        	 // The ""+ prefix turns a SQL NULL into the text "null" instead of a null
		        	 // reference.
		        	 retorno[contador][0] = ""+cursor.getString(0);
		        	 retorno[contador][1] = ""+cursor.getString(1);
		        	 retorno[contador][2] = ""+cursor.getString(2);		        	 
		        	 retorno[contador][3] = ""+cursor.getString(3);		    
		        	 retorno[contador][4] = ""+cursor.getString(4);		    
		        	 retorno[contador][5] = ""+cursor.getString(5);		    
		        	 retorno[contador][6] = ""+cursor.getString(6);		    
		        	 retorno[contador][7] = ""+cursor.getString(7);
		        	 retorno[contador][8] = ""+cursor.getString(8);		        	 
		        	 retorno[contador][9] = ""+cursor.getString(9);
		        	 retorno[contador][10] = ""+cursor.getString(10);		    		        	 	        		        	 
		        	 retorno[contador][11] = ""+cursor.getString(11);		    
		        	contador++;				
		        } while (cursor.moveToNext());
		    }
		    if (cursor != null && !cursor.isClosed()) {
			   cursor.close();
		    }
		    odbAdapter.close();						        				
		}catch (Exception e) {
			   			 
		}
		return retorno;
	}
	
	public String getContent(String idOrder) {
		String Content = "";
		String[][] products = null;
		int contador = 0;
		bdAdapter odbAdapter = bdAdapter.getDBAdapterInstance(this);
		try{
			odbAdapter.openDataBase();																
			Cursor cursor = null;									
			// Every column of each detail line for the order is read; the first 11 are used by
			// position.
			String currentQuery = "select * from orderDetails Where (idorders='"+idOrder+"');"; 										
			cursor = odbAdapter.selectRecordsFromDB(currentQuery, null);							
		    if (cursor.moveToFirst()) {
		    	products= new String[cursor.getCount()][11];
		        do {
		        	for(int j = 0; j < 11; j++) {
		        		products[contador][j]  = cursor.getString(j);		        		 
		        	}		        	
		        	contador++;				
		        } while (cursor.moveToNext());		              	
		    }
		    if (cursor != null && !cursor.isClosed()) {
			   cursor.close();
		    }
		    odbAdapter.close();						        				
		}catch (Exception e) {
			   			 
		}
		// Each line is written as ten '|'-separated fields ending in ';'. Column 0 is skipped and
		// the code in column 1 moves to the end, so line values (code A1, totals 100 and 0, type
		// T, quantities 2 and 0, net 90, discount 10, tax 0, points 0) give
		// "100|0|T|2|0|90|10|0|0|A1;". Returns "" when there are no lines or the read fails.
		if(products != null) {
			int size =  products.length;			
			for (int j = 0; j < size;j++) {
				String code =  products[j][1];
				String totalOrdered = products[j][2];
				String totalChanged = products[j][3];
				String type = products[j][4];			
				String quantityOrdered = products[j][5];			
				String quantityChanged = products[j][6];
				String totalNeto= products[j][7];
				String totalDiscount= products[j][8];
				String totalTax= products[j][9];
				String pointsChanged= products[j][10];	
								
				Content+= totalOrdered+"|"+totalChanged+"|"+type+"|"+quantityOrdered+"|"+quantityChanged+"|"+totalNeto+"|"+totalDiscount+"|"+totalTax+"|"+pointsChanged+"|"+code+";";
			}
			return Content;
		}else {
			return Content;
		}
		
	}
	
						
	public void sendOrder(long id_orderx) {		
		// Clears the reply left by an earlier send.
		this.result =  null;						
		// The spinner is hidden by the handler once the post returns.
		this.progressBar.setVisibility(ProgressBar.VISIBLE);
		this.order = getOrder(id_orderx);	
		this.totalContent = getContent(""+id_orderx);
		this.idOrderx = id_orderx+"";
		if(this.order != null) {	
			if(this.order.length > 0) {
				Runnable runnable = new Runnable() {					
					// This send's own order, content and reply, which a long-press on another row
					// while it runs leaves alone.
					String[] order = ordersList.this.order;
					String totalContent = ordersList.this.totalContent;
					String result = null;
					// The handler is created while the runnable is built on the UI thread, so
					// handleMessage runs on the main thread and may touch views.
					Handler myHandle = new Handler() { 
						@Override
						public void handleMessage(Message msg) {
							// A null reply (the post threw) or "Fail" shows a connection error. A
							// reply starting "<!" is treated as an HTML page and shows "Error
							// 404". An empty reply or "notValid" only hides the spinner, and so
							// does any other text that does not start with "OK".
							if(result != null && !result.equalsIgnoreCase("Fail")) {									
								ordersList.this.progressBar.setVisibility(ProgressBar.INVISIBLE);									
								if(!result.equalsIgnoreCase("")) {
									if(result.startsWith("<!")) {
										Toast.makeText(mContext, "Error 404", Toast.LENGTH_SHORT).show();
									}else {																						
										if(!result.equalsIgnoreCase("notValid")) {
											if(result.startsWith("OK")) {	
												utilidades oUtilidades = new utilidades();
												// Fields 1, 2 and 3 of the reply are read, so an OK
												// reply must carry at least three values after "OK".
												String[] params = oUtilidades.segmentarBy(result+'|',  '|');
												 //1 es el id local del pedido
														//2 es el id del pedido en el servidor
													    //3 es el printOrder
												verifySend(params[1],params[2],params[3]);
												Toast.makeText(mContext, ""+getResources().getString(R.string.pedido_enviado), Toast.LENGTH_SHORT).show();
												bdFunctions oBdFunctions = new bdFunctions();													
								 			 	String sellerType = oBdFunctions.getMyInfoParam(ordersList.this.mContext,3);
											 	// Only seller type "3" prints the order after a
											 	// successful send.
											 	if(sellerType.equalsIgnoreCase("3")) {
											 		new imprimir(order[0], ordersList.this.mContext, true);
											 	}													
											}
										}														
									}										
								}																														
							}else {
								ordersList.this.progressBar.setVisibility(ProgressBar.INVISIBLE);
								Toast.makeText(mContext, ""+getResources().getString(R.string.error_de_conexion), Toast.LENGTH_SHORT).show();								
							}
												    	   					
						}
					};
	
					@Override
					public void run() {							
						bdFunctions oBdFunctions = new bdFunctions();						
						String sellerType = oBdFunctions.getMyInfoParam(ordersList.this.mContext,3);						
						// Parameters alternate name and value. The indices refer to the
						// orders-table row from getOrder: 0 local id, 1 date, 2 customer, 3
						// comments, 4 and 5 position, 6 operation, 7 priority, 11 seller code.
						ArrayList<String> parametros = new ArrayList<String>();
						parametros.add("mobileDate");
						parametros.add(""+order[1]);
						parametros.add("latitude");
						parametros.add(""+order[4]);
						parametros.add("longitude");
						parametros.add(""+order[5]);
						parametros.add("sellerCode");
						parametros.add(""+order[11]);
						parametros.add("sellerType");
						parametros.add(""+sellerType);
						parametros.add("customerCode");
						parametros.add(""+order[2]);
						parametros.add("content");
						parametros.add(""+totalContent);		
						parametros.add("comments");
						parametros.add(""+order[3]);
						parametros.add("operation");
						parametros.add(""+order[6]);
						parametros.add("priority");
						parametros.add(""+order[7]);
						parametros.add("mobileOrder");
						parametros.add(""+order[0]);
						parametros.add("database"); 
						parametros.add(""+oBdFunctions.getParams(ordersList.this.mContext,"databaseServer"));
																										
						try{
							Post post = new Post();																							
						    // This sets this send's result, which its handleMessage reads. If the post
						    // throws, result stays null and the handler reports a connection
						    // error.
						    result = post.getServerData(parametros, (oBdFunctions.getParams(mContext,"urlAsigned")+"/mobile_sp/send_order.php"));						    
						}catch(Exception ec) {
							// The toast is posted to the UI thread because this code runs on the
							// worker thread.
							runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(mContext, ""+getResources().getString(R.string.error_de_conexion), Toast.LENGTH_SHORT).show();
								}
							});
						}											
						// Sent whether or not the post succeeded, so the handler always runs and
						// hides the spinner.
						myHandle.sendEmptyMessage(0);											
					}
					
				};
				new Thread(runnable).start();
			}
		}
	}		
	public String[] getOrder(long id_order) {
		// Null when no order has this id or the read fails.
		String[] response = null;
		bdAdapter odbAdapter = bdAdapter.getDBAdapterInstance(this);
		try{
			odbAdapter.openDataBase();												
			Cursor cursor = null;
			String currentQuery = "select * from orders Where (idorders='"+id_order+"');";
			cursor = odbAdapter.selectRecordsFromDB(currentQuery, null);							
			if (cursor.moveToFirst()) {		    				    	
			    response = new  String[13];
			    // Each of the 13 columns is copied by position; with several matching rows, the
			    // last one wins.
			    do {				        			    	
			        for(int j = 0;j < 13;j++) {			        					        	
			        	response[j] = cursor.getString(j);				        	
			        }				        			        
			    } while (cursor.moveToNext());		              
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			odbAdapter.close();									
		}catch(Exception e) {
		}
		return response;
	}
	
	public String[] calculate() {
		// Holds the total, changes and net as decimal strings and the points as an integer string;
		// with no cart rows all four are zero.
		String[] retorno = new String[4];
		String currentQuery = "";
		Double totalCar = 0.00;
		Double cambiosCar = 0.00;
		Double netoCar = 0.00;
		Double descuentoCar = 0.00;
		int pointsCar = 0;
		bdAdapter odbAdapter  = bdAdapter.getDBAdapterInstance(this);
		try {
			odbAdapter.openDataBase();						
			Cursor cursor = null;
			// Sums the cart lines of the customer in currentCustomer[0]; a parse error stops the
			// loop and keeps the partial sums.
			currentQuery = "select totalOrdered,totalChanged,totalNeto,totalPoints from car Where (customerCode='"+this.currentCustomer[0]+"');";			
			cursor = odbAdapter.selectRecordsFromDB(currentQuery, null);			
			if (cursor.moveToFirst()) {		    				    	
			    do {				        			    	
			        totalCar = totalCar + Double.parseDouble(cursor.getString(0));
			        cambiosCar = cambiosCar + Double.parseDouble(cursor.getString(1));
			        netoCar = netoCar + Double.parseDouble(cursor.getString(2));			         
			        pointsCar =  pointsCar + cursor.getInt(3);			        					        					        	
			    } while (cursor.moveToNext());		              
			}			
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			odbAdapter.close();									
		}catch(Exception e) {
		}		
		// new BigDecimal(double) keeps the exact binary value, so a sum of 0.1 prints as
		// 0.1000000000000000055511151231257827021181583404541015625 rather than 0.1.
		BigDecimal bd_venta = new BigDecimal(totalCar.doubleValue());
        BigDecimal bd_cambios = new BigDecimal(cambiosCar.doubleValue());	                		
        BigDecimal bd_neto = new BigDecimal(netoCar.doubleValue());
        retorno[0] = ""+bd_venta;
		retorno[1] = ""+bd_cambios;
		retorno[2] = ""+bd_neto;
		retorno[3] = ""+pointsCar;
		return retorno;
	}	
	
	/**
	 * ind is the local order id; the row gets sent '1' plus the server and print ids from the
	 * reply.
	 */
	public void verifySend(String ind,String id_server,String id_print) {						
		try {			
			bdAdapter odbAdapter = bdAdapter.getDBAdapterInstance(this);
			odbAdapter.openDataBase();			
			ContentValues cv = new ContentValues();
			cv.put("sent", "1");
			cv.put("idOrderServer", id_server);
			cv.put("idPrintOrder", id_print);
			String[] whereArgs = {""+ind};
			odbAdapter.updateRecordsInDB("orders", cv, "idorders=?", whereArgs);		
			odbAdapter.close();
		}catch (Exception e) {			 
		}		
	 }
		
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int posicion, long id) {	 
		  // posicion indexes orders directly, matching the adapter built in loadOrders.
		  if(posicion>=0){
			  if(!this.pressed) {
				    Intent intent = new Intent(ordersList.this,postOrderList.class);
				    intent.putExtra("customerCode", this.orders[posicion][2]);
				    intent.putExtra("nameCustomer", this.orders[posicion][3]);
				    intent.putExtra("idOrder", this.orders[posicion][0]);
			        startActivity(intent);
			        overridePendingTransition(R.anim.left_in, R.anim.left_out);
			  }
			  // The flag is cleared on every click, so it suppresses at most one.
			  this.pressed = false;			  		  
		  }	  	  	 		
	}
	 
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {							
		 // No menu items are added; the long-press itself resends the order at that position and
		 // then sets pressed.
		 if (v.getId()==op_orders.getId()) {
			 AdapterView.AdapterContextMenuInfo info=(AdapterView.AdapterContextMenuInfo) menuInfo;
				Toast.makeText(mContext, ""+getResources().getString(R.string.reenviando), Toast.LENGTH_SHORT).show();					
				sendOrder(Long.parseLong(orders[info.position][0]));
				this.pressed = true;					
         }
     }
		
	@Override
	public void onClick(View v) {

	}
	
	@Override
	public void onBackPressed() {		
		// Same slide-out transition as the close button.
		finish();		
		overridePendingTransition(R.anim.right_in, R.anim.right_out);								
	}
	
	
}
