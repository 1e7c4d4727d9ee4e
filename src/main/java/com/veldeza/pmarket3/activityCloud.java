/*
 * Syncs a seller's customers, products and invoices from a server into the local database, then
 * opens the screen that matches the user's role. The steps run as a chain: each download posts the
 * seller code and database name on a worker thread, stores the reply in the shared field result,
 * and signals a Handler on the UI thread. That handler either saves the reply or moves on to the
 * next download. Customers lead to products, which lead to invoices, and the chain ends in
 * continueApp, which starts the next activity and finishes this one. Calling products alone skips
 * the customer step.
 */
package com.veldeza.pmarket3;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import bd.veldeza.pmarket.bdAdapter;
import bd.veldeza.pmarket.bdFunctions;

import java.util.ArrayList;

import utils.veldeza.pmarket.Post;
import utils.veldeza.pmarket.saveIt;
import utils.veldeza.pmarket.utilidades;

public class activityCloud extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener {
	/**
	 * Static handle set in onCreate, which the save workers use to post UI work back through
	 * runOnUiThread.
	 */
	public static activityCloud oActivityCloud;
	Context mContext;
	ProgressBar progressBar;
	TextView t_seller, t_main;
	/**
	 * Shared between each worker thread, which writes the server reply, and the UI-thread handler,
	 * which reads it. The save methods also read it rather than their argument.
	 */
	String result="";
	String shortName="";
	String rol="";
	/**
	 * Any value but "products" starts the chain with customers, including this default.
	 */
	String only="all";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cloud);
		mContext=this;
		oActivityCloud=this;
		progressBar=(ProgressBar)findViewById(R.id.progressBar);
		t_seller=(TextView)findViewById(R.id.t_seller);
		t_main=(TextView)findViewById(R.id.t_main);
		
		// Si trajo parametros
	    Bundle extras = getIntent().getExtras();   
	     
	    // The caller passes shortName, only and rol as extras; without extras the default only
	    // value makes the sync begin with customers.
	    if (extras!=null) {  // VIENE EL NOMBRE DEL RUTERO 
	    	utilidades oUtilidades=new utilidades();
	    	 shortName=(String) extras.get("shortName"); // se recibe el shortname
	    	 // The appended space keeps a trailing piece; the greeting uses the third piece
	    	 // segmentarBy returns, so shortName needs at least that many space-separated parts.
	    	 String[]vect=oUtilidades.segmentarBy(shortName+" ", ' ');
	    	 t_seller.setText("¡"+getResources().getString(R.string.hola)+" "+vect[2]+"!");
	    	 
	    	 only=(String) extras.get("only");
	    	 rol=(String) extras.get("rol");
	    }
	    
		// With "products" the customer step is skipped, and the chain runs products, then
		// invoices, then continueApp.
		if(only.equals("products")){
			downloadProducts();
		}else{
			downloadCustomers();
		}
		
	}
	/************** FUNCIONES DEL TEMPLATE ***************************/
	@Override
	public void onClick(View v) {
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
	}
	/**
	 * Back presses do nothing, so the screen closes through continueApp's finish once the chain
	 * ends.
	 */
	@Override
	public void onBackPressed(){
		
	}
	/*******************************************************************/	
	public void downloadCustomers(){
		// Reset so that a post that throws before assigning leaves null, which the handler treats
		// as a connection error, not a stale earlier reply.
		result=null;
		progressBar.setVisibility(View.VISIBLE);
		t_main.setVisibility(View.VISIBLE);
		t_main.setText(""+getResources().getString(R.string.descargando_clientes));
		Runnable runnable = new Runnable() {
		// Created while the Runnable is built on the UI thread, so it binds to the main looper and
		// handleMessage may touch views and start the next download.
		Handler myHandle=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				// Outcomes: null or "Fail" go on to products with an error toast. "", "notValid"
				// and a reply starting "<!" (with a toast) go on to products as well. "OK…" is
				// saved. "none…" moves on by role.
				if(result!=null && !result.equalsIgnoreCase("Fail")){					
					progressBar.setVisibility(View.INVISIBLE);	
					if(!result.equalsIgnoreCase("")){
						if(result.startsWith("<!")){	
							downloadProducts();
							Toast.makeText(mContext,"Error 404",Toast.LENGTH_SHORT).show();
						}else{
							if(!result.equalsIgnoreCase("notValid")){
								// Saving continues the chain itself, so no next download is
								// started here.
								if(result.startsWith("OK")){									
									saveCustomers(result);	
								}else if(result.startsWith("none")){
										
									// Only sales users go on to products when no customers are
									// assigned; any other role goes straight to continueApp.
									if(rol.equalsIgnoreCase("sales")){
										downloadProducts();
									}else{
										continueApp();
									}
									Toast.makeText(mContext,""+getResources().getString(R.string.clientes_no_asignados),Toast.LENGTH_SHORT).show();
								}									
							}else{
								downloadProducts();
							}							
						}
					}else{
						downloadProducts();
					}
				}else{
					downloadProducts();
					progressBar.setVisibility(View.INVISIBLE);
					Toast.makeText(mContext,""+getResources().getString(R.string.error_de_conexion),Toast.LENGTH_SHORT).show();						
				}
			}									
		};
		@Override
		public void run() {
			bdFunctions oBdFunctions=new bdFunctions();
			// The request body alternates names and values: sellerCode, then the stored code;
			// database, then the stored server parameter.
			String sellerCode=oBdFunctions.getMyInfoParam(mContext, 0);			
			ArrayList parametros = new ArrayList();
			parametros.add("sellerCode");parametros.add(""+sellerCode);
			parametros.add("database");parametros.add(""+oBdFunctions.getParams(mContext,"databaseServer"));
			
			try {					
				//Post por parametros
				Post post = new Post();
				// The server address comes from the stored urlAsigned parameter plus a fixed
				// script path.
				result=post.getServerData(parametros,oBdFunctions.getParams(mContext,"urlAsigned")+"/mobile_sp/syncro/down_customers.php");
			}catch (Exception e) {
				// On failure result stays null, so this toast is followed by the handler's own
				// connection-error toast and the jump to products.
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(mContext,""+getResources().getString(R.string.error_de_conexion),Toast.LENGTH_SHORT).show();
					}
				});
			}	
			// Sent on every path, success or not, so the handler always runs once per download.
			myHandle.sendEmptyMessage(0);
	    }
	 };
		Thread mythread = new Thread(runnable);
		mythread.start();
	}
	/**
	 * Parses the customer reply held in result (the argument is not read) on a worker thread,
	 * replaces the customer and route tables, then continues by role.
	 */
	public void saveCustomers(String content){
		progressBar.setVisibility(View.VISIBLE);
		t_main.setText(""+getResources().getString(R.string.guardando_clientes));
		Runnable runnable = new Runnable() {
			Handler myHandle=new Handler(){
				@Override
				public void handleMessage(Message msg) {
					progressBar.setVisibility(View.INVISIBLE);
				}									
			};
			@Override
			public void run() {				
				// Replies of 20 characters or fewer are not parsed, so a short reply leaves the
				// tables untouched.
				if(result.length()>20){
					utilidades oUtilidades=new utilidades();
					String []vect=oUtilidades.segmentarBy(result,'*');
					// Customers (except code '0') and all routes are wiped before inserting, so
					// the local data mirrors this reply.
					clearCustomers();
					clearRoutes();
					// Segment 0 is the text before the first '*', which holds the "OK" prefix;
					// records start at segment 1.
					for (int j = 1; j < vect.length; j++) {
						String []vect2=oUtilidades.segmentarBy(vect[j],'|');
						// Checked before opening the adapter for this record; -1 means no row was
						// found, or the lookup threw.
						int esta=existecustomerCode(vect2[0]);
						try{
							bdAdapter odbAdapter=bdAdapter.getDBAdapterInstance(mContext);
							odbAdapter.openDataBase();
							ContentValues cv=new ContentValues();
							cv.put("customerCode", vect2[0]);
							cv.put("nit", vect2[1]);
							cv.put("storeName", vect2[2]);
							cv.put("manager", vect2[3]);
							cv.put("address", vect2[4]);
							cv.put("phoneNumber", vect2[5]);
							cv.put("email", vect2[6]);
							cv.put("latitude",vect2[7]);
							cv.put("longitude", vect2[8]);
							cv.put("qrcode",vect2[9]);
							cv.put("captureMethod", vect2[10]);
							cv.put("priceList", vect2[11]);
							cv.put("barrio",vect2[15]);
							// A record with exactly 17 fields carries a discount in field 16; any
							// other length stores "0".
							if(vect2.length==17){
								cv.put("discount", vect2[16]);
							}else{
								cv.put("discount", "0");
							}							
							cv.put("status","1");
							
							// Only absent customers are inserted, so a customer listed twice in
							// the reply, say with routes on two visit days, gives one customer row
							// but two route rows.
							if(esta==-1){
								long n=odbAdapter.insertarRegistrosEnDB("customers",null,cv);
								Log.i("Sincronizando Cliente", "Cliente nuevo "+n+": "+vect2[0]);
								
							}
							
							ContentValues cv_route=new ContentValues();
							cv_route.put("customerCode", ""+vect2[0]);
							cv_route.put("routeCode", ""+vect2[12]);
							cv_route.put("visitDay", ""+vect2[13]);
							cv_route.put("orderPosition",""+vect2[14]);
							cv_route.put("status", "1");
							
							// The route row is inserted for every record, even when the customer
							// row already existed.
							odbAdapter.insertarRegistrosEnDB("customersRoute",null,cv_route);
							odbAdapter.close();
						}catch(Exception e){
							Log.i("sincronizarCliente","error  "+e.getMessage());
						}						
					}					
					/*ACA TERMINAN LA INSERCION O EL UPDATE*/
					if(rol.equalsIgnoreCase("sales")){
						oActivityCloud.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								progressBar.setVisibility(View.INVISIBLE);
								t_main.setVisibility(View.INVISIBLE);
								downloadProducts();
							}
						});
			            
					}else{
						continueApp();
					}					
				}
		    }
		 };
			Thread mythread = new Thread(runnable);
			mythread.start();
	}
	public void clearCustomers(){
		bdAdapter odbAdapter=bdAdapter.getDBAdapterInstance(this);
		try{								
			odbAdapter.openDataBase();
			// The row with customerCode '0' survives the wipe, and existecustomerCode then keeps
			// it from being inserted again.
			String query="DELETE from customers where customerCode!='0';";	
			// The DELETE goes through the select call; the loop only prints rows if the cursor
			// returns any.
			Cursor cursor=odbAdapter.selectRecordsFromDB(query,null);									
			if(cursor.moveToFirst()){
				do{
					System.out.println("eliminado clientes : "+cursor.getString(0));
				}while(cursor.moveToNext());
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			odbAdapter.close();
		}catch(Exception e){
			Log.i("EliminandoClientes", "error :"+e.getMessage());
		}		
	}
	public void clearRoutes(){
		bdAdapter odbAdapter=bdAdapter.getDBAdapterInstance(this);
		try{								
			odbAdapter.openDataBase();
			String query="DELETE from customersRoute;";
			Cursor cursor=odbAdapter.selectRecordsFromDB(query,null);									
			if(cursor.moveToFirst()){
				do{
					System.out.println("eliminado ruta : "+cursor.getString(0));
				}while(cursor.moveToNext());
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			odbAdapter.close();
		}catch(Exception e){
			Log.i("EliminandoClientes", "error :"+e.getMessage());
		}		
	}
	
	/**
	 * Returns the stored customerCode read as an int when a matching row exists, else -1;
	 * exceptions also give -1.
	 */
	public int existecustomerCode(String customerCode){
		int retorno=-1;
		try{								
			bdAdapter odbAdapter=bdAdapter.getDBAdapterInstance(getApplicationContext());
			odbAdapter.openDataBase();
			String query="select customerCode from customers Where (customerCode=?);";
			Cursor cursor=odbAdapter.selectRecordsFromDB(query,new String[]{customerCode});	
			
			if(cursor.moveToFirst()) {
	        	// The code is read as an int, so callers should only compare the result with -1.
	        	retorno=cursor.getInt(0);
	        }
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			odbAdapter.close();
		}catch(Exception e){
			
		}
		return retorno;		
	}
	/**
	 * Every outcome goes on to invoices, an "OK" reply once its products are saved.
	 */
	public void downloadProducts(){
		// Cleared for the same reason as in downloadCustomers, since result is shared by all three
		// steps.
		result=null;
		progressBar.setVisibility(View.VISIBLE);
		t_main.setVisibility(View.VISIBLE);
		t_main.setText(""+getResources().getString(R.string.descargando_productos));
		Runnable runnable = new Runnable() {
		Handler myHandle=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if(result!=null && !result.equalsIgnoreCase("Fail")){					
					Log.d("DOWN Prods","Prods:"+result);
					progressBar.setVisibility(View.INVISIBLE);	
					if(!result.equalsIgnoreCase("")){
						if(result.startsWith("<!")){	
							downloadInvoices();
							Toast.makeText(mContext,"Error 404",Toast.LENGTH_SHORT).show();
						}else{
							if(!result.equalsIgnoreCase("notValid")){
								// Saving continues the chain to invoices when it finishes, so
								// invoices are not started here.
								if(result.startsWith("OK")){
									saveProducts(result);
								}else if(result.startsWith("none")){										
									Toast.makeText(mContext,""+getResources().getString(R.string.productos_no_asignados),Toast.LENGTH_SHORT).show();
									downloadInvoices();											
								}									
							}else{
								Log.d("Error","Error en la descarga");
								downloadInvoices();
							}
							
						}							
					}else{
						downloadInvoices();
					}
				}else{
					downloadInvoices();
					progressBar.setVisibility(View.INVISIBLE);
					Toast.makeText(mContext,""+getResources().getString(R.string.error_de_conexion),Toast.LENGTH_SHORT).show();						
				}
			}										
		};
		@Override
		public void run() {
			bdFunctions oBdFunctions=new bdFunctions();
			String sellerCode=oBdFunctions.getMyInfoParam(mContext, 0);
			ArrayList parametros = new ArrayList();
			parametros.add("sellerCode");parametros.add(""+sellerCode);
			parametros.add("database");parametros.add(""+oBdFunctions.getParams(mContext,"databaseServer"));
			
			try {					
				//Post por parametros
				Post post = new Post();
				// Same request body as the customer step, posted to the product script.
				result=post.getServerData(parametros,oBdFunctions.getParams(mContext,"urlAsigned")+"/mobile_sp/syncro/down_productsy.php");
			}catch (Exception e) {
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(mContext,""+getResources().getString(R.string.error_de_conexion),Toast.LENGTH_SHORT).show();
					}
				});
			}	
			myHandle.sendEmptyMessage(0);
	    }
	 };
		Thread mythread = new Thread(runnable);
		mythread.start();
	}
	/**
	 * Parses the product reply held in result on a worker thread: lookup tables first, then
	 * products, then invoices on the UI thread.
	 */
	public void saveProducts(String content){
		progressBar.setVisibility(View.VISIBLE);
		t_main.setText(""+getResources().getString(R.string.guardando_productos));
		Runnable runnable = new Runnable() {
			Handler myHandle=new Handler(){
				@Override
				public void handleMessage(Message msg) {
					progressBar.setVisibility(View.INVISIBLE);
					Toast.makeText(mContext,""+getResources().getString(R.string.error_de_conexion),Toast.LENGTH_SHORT).show();
				}									
			};
			@Override
			public void run() {				
				if(result.length()>20){
					utilidades oUtilidades=new utilidades();
					// Segments 1, 2 and 3 hold providers, groups and categories and are handed to
					// saveIt before any product is written.
					String []vect=oUtilidades.segmentarBy(result,'*');
					saveIt oSaveit=new saveIt();
					oSaveit.saveProviders(vect[1],mContext);
					oSaveit.saveGroups(vect[2],mContext);
					oSaveit.saveCategories(vect[3],mContext);
					// Products are wiped first, so during the loop a code is only found again if
					// it occurs earlier in this same reply.
					clearProducts();
					for (int j = 4; j < vect.length; j++) {
						String []vect2=oUtilidades.segmentarBy(vect[j],'|');
						int esta=existeProductCode(vect2[0]);
						try{
							bdAdapter odbAdapter=bdAdapter.getDBAdapterInstance(mContext);
							odbAdapter.openDataBase();
							ContentValues cv=new ContentValues();
							// The long layout maps fields 0 to 20 in order, including benefits,
							// group, category and initialStock.
							if(vect2.length>=18){
								cv.put("productCode",vect2[0]);
								cv.put("providerCode",vect2[1]);
								cv.put("name",vect2[2]);
								cv.put("details", vect2[3]);
								cv.put("benefits",vect2[4]);
								cv.put("price1",vect2[5]);
								cv.put("price2", vect2[6]);
								cv.put("price3", vect2[7]);
								cv.put("price4", vect2[8]);
								cv.put("price5", vect2[9]);
								cv.put("tax",vect2[10]);
								cv.put("discount",vect2[11]);
								cv.put("points",vect2[12]);
								cv.put("creationDate",vect2[13]);
								cv.put("promotion",vect2[14]);
								cv.put("recommended",vect2[15]);
								cv.put("status",vect2[16]);								
								cv.put("idproductGroup",vect2[17]);
								cv.put("idproductCategory",vect2[18]);
								cv.put("stock",vect2[19]);
								cv.put("initialStock",vect2[20]);
							}else if(vect2.length==17){
								cv.put("productCode",vect2[0]);
								cv.put("providerCode",vect2[1]);
								cv.put("name",vect2[2]);
								cv.put("details", vect2[3]);
									
								cv.put("price1",vect2[4]);
								cv.put("price2", vect2[5]);
								cv.put("price3", vect2[6]);
								cv.put("price4", vect2[7]);
								cv.put("price5", vect2[8]);
								cv.put("tax",vect2[9]);
								cv.put("discount",vect2[10]);
								cv.put("points",vect2[11]);
								cv.put("creationDate",vect2[12]);
								cv.put("promotion",vect2[13]);
								cv.put("recommended",vect2[14]);
								cv.put("status",vect2[15]);
								cv.put("stock",vect2[16]);
							}
							
							// A product code seen twice in one reply is inserted on its first
							// record and updated by its second.
							if(esta==-1){
								long n=odbAdapter.insertarRegistrosEnDB("products",null,cv);
								Log.i("sincronizarProducto", "Producto nuevo "+n);
							}else{
								// The where argument is the found code as read by getInt, turned
								// back into a string.
								String []strArray={""+esta};
								long n=odbAdapter.updateRecordsInDB("products",cv,"productCode=?",strArray);
								Log.i("sincronizarProducto", "actualizando nuevo "+n);
							}
							odbAdapter.close();
						}catch(Exception e){
							Log.i("sincronizarProducto","error  "+e.getMessage());
						}						
					}					
					/*ACA TERMINAN LA INSERCION O EL UPDATE*/
					oActivityCloud.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progressBar.setVisibility(View.INVISIBLE);
							t_main.setText("Descarga finalizada");
							downloadInvoices();
						}
					});
					// Logged right after posting, so it can appear before downloadInvoices
					// actually starts.
					Log.i("sincronizarCliente","inserccion finalizada de clientes ");
				}
		    }
		 };
			Thread mythread = new Thread(runnable);
			mythread.start();
	}
	public void clearProducts(){
		bdAdapter odbAdapter=bdAdapter.getDBAdapterInstance(this);
		try{								
			odbAdapter.openDataBase();
			String query="DELETE from products;";
			
			Cursor cursor=odbAdapter.selectRecordsFromDB(query,null);									
			if(cursor.moveToFirst()){
				do{
					System.out.println("eliminado proveedores : "+cursor.getString(0));
				}while(cursor.moveToNext());
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			odbAdapter.close();
		}catch(Exception e){
			Log.i("EliminandoClientes", "error :"+e.getMessage());
		}		
	}
	/**
	 * Same lookup as existecustomerCode on the products table: the code as an int, or -1 when
	 * absent or on error.
	 */
	public int existeProductCode(String productCode){
		int retorno=-1;
		try{								
			bdAdapter odbAdapter=bdAdapter.getDBAdapterInstance(getApplicationContext());
			odbAdapter.openDataBase();
			String query="select productCode from products Where (productCode=?);";
			Cursor cursor=odbAdapter.selectRecordsFromDB(query,new String[]{productCode});	
			
			if(cursor.moveToFirst()) {
	        	retorno=cursor.getInt(0);
	        }
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			odbAdapter.close();
		}catch(Exception e){
			
		}
		return retorno;		
	}
	/**
	 * Every outcome ends in continueApp, including errors.
	 */
	public void downloadInvoices(){
		result=null;
		progressBar.setVisibility(View.VISIBLE);
		t_main.setVisibility(View.VISIBLE);
		t_main.setText(""+getResources().getString(R.string.descargando_facturas));
		Runnable runnable = new Runnable() {
		Handler myHandle=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if(result!=null && !result.equalsIgnoreCase("Fail")){					
					Log.d("Invoices:","Invoices Result:"+result);
					progressBar.setVisibility(View.INVISIBLE);	
					if(!result.equalsIgnoreCase("")){
						if(result.startsWith("<!")){	
							continueApp();
							Toast.makeText(mContext,"Error 404",Toast.LENGTH_SHORT).show();
						}else{
							if(!result.equalsIgnoreCase("notValid")){
								if(result.startsWith("OK")){
									// saveInvoices runs directly here on the UI thread, and it
									// calls continueApp itself.
									saveInvoices(result);	
								}else if(result.startsWith("none")){
									continueApp();
										
								}
							}else{
								continueApp();
							}							
						}
					}else{
						continueApp();
					}
				}else{
					continueApp();
					progressBar.setVisibility(View.INVISIBLE);
					Toast.makeText(mContext,""+getResources().getString(R.string.error_de_conexion),Toast.LENGTH_SHORT).show();						
				}
			}
									
		};
		@Override
		public void run() {
			bdFunctions oBdFunctions=new bdFunctions();
			String sellerCode=oBdFunctions.getMyInfoParam(mContext, 0);
			
			ArrayList parametros = new ArrayList();
			parametros.add("sellerCode");parametros.add(""+sellerCode);
			parametros.add("database");parametros.add(""+oBdFunctions.getParams(mContext,"databaseServer"));
			
			try {					
				//Post por parametros
				Post post = new Post();
				// Same request body as the other steps, posted to the invoice script.
				result=post.getServerData(parametros,oBdFunctions.getParams(mContext,"urlAsigned")+"/mobile_sp/syncro/down_invoices.php");
			}catch (Exception e) {
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(mContext,""+getResources().getString(R.string.error_de_conexion),Toast.LENGTH_SHORT).show();
					}
				});
			}	
			myHandle.sendEmptyMessage(0);
	    }
	 };
		Thread mythread = new Thread(runnable);
		mythread.start();
	}
	/**
	 * Unlike the other save methods, this reads its argument and works synchronously; it always
	 * ends with continueApp.
	 */
	public void saveInvoices(String content){
		if(content.length()>20){
			utilidades oUtilidades=new utilidades();
			String []vect=oUtilidades.segmentarBy(content,'*');
			// All invoices are wiped first, so the table holds only this reply's invoices.
			clearInvoices();
			// Records start at segment 1, after the "OK" prefix, with seven '|' fields each.
			for (int j = 1; j < vect.length; j++) {
				String []vect2=oUtilidades.segmentarBy(vect[j],'|');
				try{
					bdAdapter odbAdapter=bdAdapter.getDBAdapterInstance(getApplicationContext());
					odbAdapter.openDataBase();
					ContentValues cv=new ContentValues();
					cv.put("invoiceCode", vect2[0]);
					cv.put("customerCode", vect2[1]);
					cv.put("startDate",vect2[2]);
					cv.put("finishDate",vect2[3]);
					cv.put("value",vect2[4]);
					cv.put("balance",vect2[5]);
					cv.put("discount",vect2[6]);
					// Every downloaded invoice is stored with status 1, whatever the server sent.
					cv.put("status",""+1);
					
					// A record that throws, for example one with fewer than seven fields, is
					// skipped and the loop goes on.
					odbAdapter.insertarRegistrosEnDB("invoices",null,cv);
					odbAdapter.close();
				}catch(Exception e){
					
				}
					
			}			
		}
		// Reached for long and short replies alike, so the chain always ends here.
		continueApp();
	}
	public void clearInvoices(){		
		bdAdapter odbAdapter=bdAdapter.getDBAdapterInstance(this);
		try{								
			odbAdapter.openDataBase();
			String query="DELETE from invoices;";
			// The DELETE runs through the select call; the empty loop only steps through any rows
			// returned.
			Cursor cursor=odbAdapter.selectRecordsFromDB(query,null);									
			if(cursor.moveToFirst()){
				do{
				}while(cursor.moveToNext());
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			odbAdapter.close();
		}catch(Exception e){
		}		
	}

	/**
	 * Sales users get activityMain with no visit day chosen; delivery users get
	 * activityMainDelivery; any other role just closes this screen.
	 */
	public void continueApp(){
		if(rol.equalsIgnoreCase("sales")){
			Intent intent = new Intent(this, activityMain.class);
	    	intent.putExtra("selectedVisitDay","none");
	    	startActivity(intent);
		}else if(rol.equalsIgnoreCase("delivery")){
			Intent intent = new Intent(this, activityMainDelivery.class);
	    	startActivity(intent);
		}
		// The transition is set right after finish so the closing animation applies to this
		// screen's exit.
		finish();
		overridePendingTransition(R.anim.left_in, R.anim.left_out);
	}
}
