/*
 * Shows the customers on one visit day's route, read from the local database, and lets the seller
 * search them, switch between pending and attended customers, open a detail menu per customer, and
 * refresh the whole customer list from the server. onCreate wires the views and, when launched
 * with extras, runs loadCustomers(0). loadCustomers calls getCustomers, which picks a query by
 * operation code and records that code in currentOperation, then builds the parallel string lists
 * the row adapter draws. Pending queries leave out every customer with an order dated today, using
 * the clause text from getTypedCodes, and each row's colour flag comes from verifyInvoice.
 * downloadCustomers fetches on a worker thread and hands an "OK" reply to saveCustomers, which
 * empties the customer and route tables and refills them, passing the reply through the shared
 * result field.
 */
package com.veldeza.pmarket3;

import adapter.veldeza.pmarket.ad_mainblue;
import adapter.veldeza.pmarket.ad_menu5c;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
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
import android.view.WindowManager;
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

import java.util.ArrayList;

import reports.veldeza.pmarket.invoicesList;

import utils.veldeza.pmarket.Post;
import utils.veldeza.pmarket.utilidades;

/**
 * Implements both listeners on itself: item clicks from the customer list and from the detail menu
 * arrive in the same onItemClick, told apart by view id.
 */
public class customerList extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener{
	
    /**
     * Set to the live instance in onCreate; the worker thread in saveCustomers reaches the UI
     * through it.
     */
    public static customerList oCustomerList;
	    
	/**
	 * ind_display shows b_download or b_save while a transfer runs, next to the progress bar.
	 */
	private ImageView bt_pending,bt_add,bt_main,bt_cloud,	ind_display;
	LinearLayout panel_traslucido,panel_detail;
    public   ProgressBar progressBar; 
    ListView op_customer,op_main;
    boolean menuOn=false;
    /**
     * Server reply of the last download; written on the worker thread, then read by the handler
     * and by the thread in saveCustomers. Reset to null before each download so a request that
     * threw reads as a connection error.
     */
    String result=null; 
    Context mContext; 
    /**
     * Parallel per-row lists given to the adapters; elements and elements2 hold menu titles and
     * subtitles after makeMenu, and store names and managers after loadCustomers, so whichever ran
     * last owns them.
     */
    ArrayList<String> elements, elements2,elements3,elements4,colors; 
    ad_menu5c adapterCustomer; 
    /**
     * One row per customer with 15 columns in query order: 0 code, 1 store name, 2 manager, 3
     * capture method, 4 code again, 5 nit, 6 address, 7 phone, 8 latitude, 9 longitude, 10 barrio,
     * 11 discount, 12 price list, 13 route order position, 14 email. Null database values are
     * stored as the text "null". Null when the last load found nothing.
     */
    String[][] customers; 
    Bitmap b_download,b_save; 
    /**
     * Both arrive as intent extras; the visit day filters every query and is passed on to
     * newCustomer.
     */
    public String selectedVisitDay="";
    public String selectedRouteCode="";
    /**
     * True while the switch shows pending customers; the switch button toggles it together with
     * onAttended.
     */
    boolean pendingCustomers=true;
    /**
     * Row index of the last long-pressed customer; every detail menu option acts on
     * customers[customerSelected].
     */
    int customerSelected=0;
    /**
     * Operation code of the last getCustomers call: 0 first load, 1 pending, 2 search, 3 attended.
     * loadCustomers offers a download only for 0 and 1, and Back clears a search only when it is
     * 2.
     */
    int currentOperation=0;
    boolean onAttended=false;
    /**
     * Set by the long press so that the item click delivered after it does not also open the
     * product list; onItemClick clears it.
     */
    boolean listPressed=false;
    TextView t_route; 
    AlertDialog bulds ;
    TextView t_detcustomer; 
    ad_mainblue adapterMenu; 
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.customer_list); 
		mContext=this;  
		// Set before any listener can run, so the static reference is in place before a save
		// thread uses it.
		oCustomerList=this; 
	    
	    panel_traslucido=(LinearLayout) findViewById(R.id.panel_traslucido);
	    panel_detail=(LinearLayout) findViewById(R.id.panel_details);
		 
	    op_customer=(ListView) findViewById(R.id.lm_principal); 
		op_customer.setOnItemClickListener(this); 
		registerForContextMenu(op_customer);
		
	
		 
		b_save=BitmapFactory.decodeResource(getResources(), R.drawable.ind_save);

	  	b_download=BitmapFactory.decodeResource(getResources(), R.drawable.ind_sync);

		t_route=(TextView) findViewById(R.id.t_route);
	    progressBar = (ProgressBar)findViewById(R.id.progressBar);
		ind_display=(ImageView) findViewById(R.id.ind_display); 
		
	    eSearch=(EditText) findViewById(R.id.et_search);
		// Enter hides the keyboard and runs a search (operation 2) with the typed text; other keys
		// are returned unhandled to the field.
		eSearch.setOnKeyListener(new View.OnKeyListener() {    
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean retorno=false;
			
		            if (event.getAction() == KeyEvent.ACTION_DOWN) {
		                if (keyCode == KeyEvent.KEYCODE_ENTER) {
							InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(eSearch.getWindowToken(), 0);
							searchParam=eSearch.getText().toString();  
							loadCustomers(2);
							retorno=true;
		                }
		            }
		            return retorno;
			  }
		});
	
		bt_main=(ImageView)findViewById(R.id.bt_main);
		bt_main.setOnClickListener(this); 
		// Each touch listener returns true and consumes the whole gesture, so the click listener
		// set just before never receives these taps. Press and release swap the pressed and normal
		// images, the action runs on release, and a cancelled gesture only restores the image.
		bt_main.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
			        case MotionEvent.ACTION_DOWN:
			        	bt_main.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_list1));
			            break;
			        case MotionEvent.ACTION_UP:
			        	bt_main.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_list0));
			        	// Back to the main screen with operation "main".
			        	Intent i=new Intent(customerList.this,activityMain.class); 
						i.putExtra("operation", "main");  
						startActivity(i); 
						overridePendingTransition(R.anim.right_in,R.anim.right_out);
			            break;
			        case MotionEvent.ACTION_CANCEL: {
			        	bt_main.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_list0));
			            break;
			        }	        	
				}
		        
		        return true;
			}
		});
	
		bt_cloud=(ImageView)findViewById(R.id.bt_cloud);
		bt_cloud.setOnClickListener(this); 
		bt_cloud.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
			        case MotionEvent.ACTION_DOWN:
			        	bt_cloud.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_cloud1));
			            break;
			        case MotionEvent.ACTION_UP:
			        	bt_cloud.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_cloud0));
			        	// A release starts a full download of the seller's customers.
			        	downloadCustomers();
			            break;
			        case MotionEvent.ACTION_CANCEL: {
			        	bt_cloud.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_cloud0));
			            break;
			        }	        	
				}
		        
		        return true;
			}
		});
		bt_add=(ImageView)findViewById(R.id.bt_add);
	    bt_add.setOnClickListener(this);
		bt_add.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
			        case MotionEvent.ACTION_DOWN:
			        	bt_add.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_add1));
			            break;
			        case MotionEvent.ACTION_UP: 
			        	bt_add.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_add0));
						// Opens the new customer form, preset with the current visit day.
						Intent i=new Intent(customerList.this,newCustomer.class); 
						i.putExtra("selectedVisitDay", selectedVisitDay); 
						i.putExtra("operation", "new"); 
						startActivity(i);
						overridePendingTransition(R.anim.left_in,R.anim.left_out);
			            break;
			        case MotionEvent.ACTION_CANCEL: { 
			        	bt_add.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_add0));
			            break;
			        }	        	
				}
		        
		        return true;
			}
		});
		
		bt_pending=(ImageView)findViewById(R.id.bt_switch);
	    bt_pending.setOnClickListener(this);
		bt_pending.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
			        case MotionEvent.ACTION_DOWN:
			            break;
			        case MotionEvent.ACTION_UP: 
			        	// Toggles between attended (operation 3) and pending (operation 1),
			        	// swapping the switch image and announcing the new mode.
			        	if(pendingCustomers){
			        		onAttended=true;
			        		bt_pending.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_switch1));
				        	pendingCustomers=false; 
							Toast.makeText(mContext, ""+getResources().getString(R.string.clientes_atendidos), Toast.LENGTH_SHORT).show();
							loadCustomers(3);
			        	}else{
			        		onAttended=false;
			        		bt_pending.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_switch0));
				        	pendingCustomers=true;
							Toast.makeText(mContext, ""+getResources().getString(R.string.clientes_pendientes), Toast.LENGTH_SHORT).show();
							loadCustomers(1);
			        	}
			     
			            break;
			        case MotionEvent.ACTION_CANCEL: { 
			            break;
			        }	        	
				}
		        
		        return true;
			}
		});

		panel_traslucido.setOnClickListener(this);
		panel_traslucido.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
			        case MotionEvent.ACTION_DOWN:
			        	// Any touch on the translucent backdrop closes the detail panel, just as
			        	// Back does while detailOn is set.
			        	panel_detail.setVisibility(View.INVISIBLE);
			        	panel_traslucido.setVisibility(View.INVISIBLE);
			        	detailOn=false;
			        	
			            break;			
			        case MotionEvent.ACTION_UP: 
			   
			            break;
			        case MotionEvent.ACTION_CANCEL: { 
			            break;
			        }	        	
				}		        
		        return true;
			}
		});
	
		// Without extras the visit day stays empty and no list is loaded at start.
		Bundle extras = getIntent().getExtras();   
		if(extras!=null){ 
			selectedVisitDay= (String) extras.get("selectedVisitDay"); 
			selectedRouteCode=(String) extras.get("selectedRouteCode");
			loadCustomers(0);
		}
		
		// Built after the first load; it rebinds elements and elements2 to new lists for the menu.
		makeMenu(); 
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); 
	}

	
	@Override
	public void onItemClick(AdapterView<?> listview, View v, int selectedIndex, long arg3) {

		// Rows map one to one to customers, so selectedIndex indexes it directly; the whole
		// 15-column row goes to productList.
		if(listview.getId()==op_customer.getId()){
			if(listPressed==false){
		// A null array means the last load found nothing, so a tap reloads the pending list
		// instead, which may again offer a download.
		if(customers==null){
			loadCustomers(1);
			
		}else{
					Intent i=new Intent(this,productList.class);  
					i.putExtra("customer",customers[selectedIndex]);  
					startActivity(i); 
					overridePendingTransition(R.anim.left_in,R.anim.left_out);
					}
			}
				// Reset on every list tap, pressed or not, so the next plain tap works again.
				listPressed=false;
		}else if(listview.getId()==op_main.getId()){
			panel_traslucido.setVisibility(View.INVISIBLE);
			panel_detail.setVisibility(View.INVISIBLE);
			detailOn=false;
			
			// Cases follow the order the options are added in makeMenu; reordering one requires
			// reordering the other.
			switch(selectedIndex){
			case 0:
				Intent i1=new Intent(this,notBilling.class);
				i1.putExtra("customer",customers[customerSelected]); 
				startActivity(i1); 
				overridePendingTransition(R.anim.left_in,R.anim.left_out);
			break;
			case 1: 
				Intent i2=new Intent(this,invoicesList.class); 
				i2.putExtra("customer",customers[customerSelected]); 
				startActivity(i2);
				overridePendingTransition(R.anim.left_in,R.anim.left_out);
			break;
			case 2:
				mostrarInfo(customerSelected);
			break;
			case 3:
				Intent i4=new Intent(this,newCustomer.class); 
				i4.putExtra("customer",customers[customerSelected]); 
				i4.putExtra("operation", "modify");
				startActivity(i4);
				overridePendingTransition(R.anim.left_in,R.anim.left_out);
			break;
			}
			
		}
		
	}
	 
	public void makeMenu(){
		op_main=(ListView) findViewById(R.id.lm_details);
		op_main.setOnItemClickListener(this);   
		t_detcustomer=(TextView) findViewById(R.id.t_detcustomer); 
		// Four options; their positions are the case numbers handled in onItemClick.
		int numOptions=4;
		elements = new ArrayList<String>(numOptions);
		elements2 = new ArrayList<String>(numOptions);
		Bitmap[] images = new Bitmap[numOptions];
		elements.add(""+getResources().getString(R.string.emenu_noefectiva));
		elements2.add(""+getResources().getString(R.string.emenu_subnoefectiva));
		images[0]=BitmapFactory.decodeResource(getResources(), R.drawable.dt_nocompra);

		elements.add(""+getResources().getString(R.string.menu_cartera));
		elements2.add(""+getResources().getString(R.string.emenu_subcartera));
		images[1]=BitmapFactory.decodeResource(getResources(), R.drawable.dt_wallet);
		
		elements.add(""+getResources().getString(R.string.emenu_detalles));
		elements2.add(""+getResources().getString(R.string.emenu_subdetalles));
		images[2]=BitmapFactory.decodeResource(getResources(), R.drawable.dt_profile);
		
		elements.add("Editar Información");
		elements2.add("Modifica dirección, nombre,etc.");
		images[3]=BitmapFactory.decodeResource(getResources(), R.drawable.ico_editcustomer);
		
		adapterMenu = new ad_mainblue(this,android.R.layout.simple_list_item_1,elements,elements2,images);		
		op_main.setAdapter(adapterMenu);
	}

	@Override
	public void onClick(View v) { 
		
		
	}

	
	/**
	 * Reloads customers for the given operation code and rebuilds the list adapter. Store name,
	 * manager and address are changed to an initial capital, for example "TIENDA LA ESQUINA"
	 * becomes "Tienda la esquina", and the changes are written back into customers, so later
	 * screens receive the changed text.
	 */
	public void loadCustomers(int ind){ 
		
		 customers=getCustomers(ind);

		if(customers!=null){
			int numOptions=customers.length;
			elements= new ArrayList<String>(numOptions);
			elements2= new ArrayList<String>(numOptions);
			elements3= new ArrayList<String>(numOptions);  
			elements4= new ArrayList<String>(numOptions);  
			colors=new ArrayList<String>(numOptions);  
			
			Bitmap[] images=new Bitmap[numOptions]; 
			Bitmap ico_customers=BitmapFactory.decodeResource(getResources(), R.drawable.ico_customer);    
			utilidades oUtilidades=new utilidades();
			String dfecha=oUtilidades.getDate(); 
			for(int j=0;j<numOptions;j++){ 
				// Skips empty and one-letter values; an empty one would make substring(0,1) throw.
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
				// Every branch assigns ico_customers, so every row shows the same icon.
				if(!customers[j][5].equalsIgnoreCase("0")){ //nit
					images[j]=ico_customers; 
				}else{
					images[j]=ico_customers; 
				}
				if(!customers[j][9].equalsIgnoreCase("")){
					images[j]=ico_customers;
				}
				//*********Verificando Cartera************
				String invoiceStatus=verifyInvoice(dfecha,customers[j][4]); 
				if(invoiceStatus.equalsIgnoreCase("none")){
					colors.add("0");
				}else{
					colors.add("1"); 
				}
			}
			adapterCustomer = new ad_menu5c(this,android.R.layout.simple_list_item_1,elements,elements2,elements3,elements4,colors,images); 
			op_customer.setAdapter(adapterCustomer);
		}else{
			// An empty list clears the adapter; an empty first load or pending list also offers a
			// download.
			if(adapterCustomer!=null){
				adapterCustomer.clearAdapter(); 
			}
			// 0 and 1 are first load and pending; an empty search or attended list only clears the
			// rows.
			if(currentOperation<=1){ 
				new AlertDialog.Builder(mContext)
		        .setIcon(android.R.drawable.ic_dialog_info)
		        .setTitle(""+getResources().getString(R.string.sincronizacion))
		        .setMessage(""+getResources().getString(R.string.desea_sincronizar_clientes))
		        .setPositiveButton(""+getResources().getString(R.string.si), new DialogInterface.OnClickListener(){
		        	public void onClick(DialogInterface dialog, int whichButton){
		        		downloadCustomers(); 
		        	}}
		        	)
		        	.setNegativeButton(""+getResources().getString(R.string.no),null
		        	)
		        .show();
			}

			
		}
	}
	
	
	/**
	 * Runs the query for the operation code and copies every row into a new count-by-15 array of
	 * strings. It sets currentOperation first and calls getTypedCodes every time, though only
	 * operations 0 and 1 use its clause. Returns null when no row matches; a query error is shown
	 * as a toast.
	 */
	public String[][] getCustomers(int operation){
		currentOperation=operation;
		String currentQuery="";
		String[] queryArgs=null;
		String [][] retorno=null;
		int contador=0;
		String join=""+getTypedCodes();
		bdAdapter odbAdapter=bdAdapter.getDBAdapterInstance(this);
   	    try{  
   	    	odbAdapter.openDataBase();  
   	    	if(operation==0){//Primera carga
   	 		 // Customers routed on the visit day, in route order, except code '0' and every
   	 		 // customer with an order today; with orders today for 15 and 22, the filter reads
   	 		 // (customers.customerCode <>'0' AND customers.customerCode != '15' AND
   	 		 // customers.customerCode != '22').
   	 		 currentQuery="select customers.customerCode,storeName,manager,captureMethod,customers.customerCode,nit,address,phoneNumber,customers.latitude,customers.longitude,customers.barrio,customers.discount,customers.priceList,customersRoute.orderPosition,customers.email"+		    		   	    				 
    				 " from customers inner join customersRoute on customers.customerCode=customersRoute.customerCode"+
    				 " where customersRoute.visitDay=? and (customers.customerCode <>'0'"+join+") order by customersRoute.orderPosition ASC;";
   	 		 queryArgs=new String[]{String.valueOf(selectedVisitDay)};
   	    	}else if(operation==1){//Cargando desde el Switch (Pendientes)
   	    		 // Same rows as the first load; only the caller differs.
   	    		 currentQuery="select customers.customerCode,storeName,manager,captureMethod,customers.customerCode,nit,address,phoneNumber,customers.latitude,customers.longitude,customers.barrio,customers.discount,customers.priceList,customersRoute.orderPosition,customers.email" +
    				  " from customers inner join customersRoute on customersRoute.customerCode=customers.customerCode"+
     				  " where customersRoute.visitDay=? and (customers.customerCode <>'0'"+join+") order by customersRoute.orderPosition ASC;";	 
   	    		 queryArgs=new String[]{String.valueOf(selectedVisitDay)};
   	    	}else if (operation==2){ //Cargando buscando
   	    		// Search ignores today's orders and matches the text anywhere in store name,
   	    		// manager or code; an empty text gives '%%' and matches every customer routed that
   	    		// day.
   	    		String typedParam=searchParam==null?"":searchParam;
   	    		currentQuery="select customers.customerCode,storeName,manager,captureMethod,customers.customerCode,nit,address,phoneNumber,customers.latitude,customers.longitude,customers.barrio,customers.discount,customers.priceList,customersRoute.orderPosition,customers.email"+
				  " from customers inner join customersRoute on customersRoute.customerCode=customers.customerCode"+
				  " where customersRoute.visitDay=? and (customers.storeName like '%'||?||'%' or customers.manager like '%'||?||'%' or customers.customerCode like '%'||?||'%') order by customersRoute.orderPosition ASC;";	 
   	    		queryArgs=new String[]{String.valueOf(selectedVisitDay),typedParam,typedParam,typedParam};
   	    	}else if (operation==3){ //Cargando Atendidos
   	    		utilidades oUtilidades=new utilidades(); 
   	    		// Active customers on the visit day with at least one order dated today; group by
   	    		// collapses several orders into one row.
   	    		currentQuery="select customers.customerCode,customers.storeName,customers.manager,customers.captureMethod,customers.customerCode,customers.nit,customers.address,customers.phoneNumber,customers.latitude,customers.longitude,customers.barrio,customers.discount,customers.priceList,customersRoute.orderPosition,customers.email from customers "+
   	    				 " inner join orders on customers.customerCode =orders.customerCode"+
   	    				 " inner join customersRoute on customersRoute.customerCode=customers.customerCode"+
   	    				 " where customers.status=1 and customersRoute.visitDay=? and date(orders.dateOrder)=? group by customers.customerCode;"; 
   	    		queryArgs=new String[]{String.valueOf(selectedVisitDay),String.valueOf(oUtilidades.getDate())};
   	    	} 
	      		  	Cursor cursor=	  odbAdapter.selectRecordsFromDB(currentQuery, queryArgs);	
			      	if(cursor.moveToFirst()){	  
			      		retorno=new String[cursor.getCount()][15];   	    	  
			     		do{ 
			     			for(int j=0;j<15;j++){   	    				    				
		   					 retorno[contador][j]=""+cursor.getString(j); 
			     			}
			     			contador++; 		     			
			      	}while(cursor.moveToNext());
			     	
			     	// For visit day X with 12 rows the title reads "X (12)"; it keeps its old text
			     	// when nothing matches.
			     	t_route.setText(selectedVisitDay+" ("+contador+")");  
			      	}
			      	if(cursor!=null && !cursor.isClosed()){cursor.close();} 
			      	odbAdapter.close(); 
   		 }catch(Exception er){
   			Toast.makeText(this, "Error "+er, Toast.LENGTH_SHORT).show();
   		 }
   		return retorno; 		
	}
	
	/**
	 * Reads the customer code of every order dated today and turns each into an " AND
	 * customers.customerCode != '...'" clause, doubling single quotes so a code such as O'Neil
	 * becomes 'O''Neil' and stays one literal. A code with several orders is repeated, which
	 * changes nothing. On an error the clauses built so far are returned.
	 */
	public String getTypedCodes(){ //Retorna una cadena SQL notIn con los codigos digitados en el dia
		String join="";
		String[] elements;
		int contador=0;
		 try{    
		 	    bdAdapter odbAdapter=bdAdapter.getDBAdapterInstance(getApplicationContext());  
			    odbAdapter.openDataBase();   
			    utilidades oUtilidades=new utilidades();
		    	
		    	String query="select customerCode from orders where date(orders.dateOrder)=?;";
		    	Cursor cursor=	  odbAdapter.selectRecordsFromDB(query, new String[]{String.valueOf(oUtilidades.getDate())}); 
		    	
		    	if(cursor.moveToFirst()){ 
		    				elements=new String[cursor.getCount()];
		    		     	do{ 
		    					 elements[contador]=""+cursor.getString(0);   				
		    					 join+=" AND customers.customerCode != '"+elements[contador].replace("'", "''")+"'";
		    					 Log.d("Custo",elements[contador]);
		    					 contador++; 
		    				}while(cursor.moveToNext());
		    	}
		    		
		     
		    	if(cursor!=null && !cursor.isClosed()){cursor.close();}		    	
		    	 odbAdapter.close();
		   }catch(Exception ers){}
		return join;
	}
	/**
	 * Returns the first matching invoice code, or "none" when no invoice matches or the query
	 * fails; loadCustomers only compares the result with "none".
	 */
	public String verifyInvoice(String fecha, String code){ //Retorna si el codigo de cliente enviado tiene o no recaudos pendientes
		 String retorno = "none";
		 try{    
			    bdAdapter odbAdapter=bdAdapter.getDBAdapterInstance(getApplicationContext());  
			    odbAdapter.openDataBase();   
			   
		    	String query="select invoiceCode from invoices where finishDate<=? and customerCode=? and status=1;";
				Cursor cursor=	  odbAdapter.selectRecordsFromDB(query, new String[]{String.valueOf(fecha),String.valueOf(code)}); 
		    	
		    	if(cursor.moveToFirst()){ 
		    		retorno=cursor.getString(0); 	
		    	}
		    	if(cursor!=null && !cursor.isClosed()){cursor.close();}		    	
		    	odbAdapter.close();
		   }catch(Exception er){
		   		
		   }
		return retorno;
		 
		
	}
	/**
	 * Shows the sync indicator, then posts the seller code and the configured database name to the
	 * server's customer download endpoint on a new thread. The thread sends an empty message to
	 * myHandle even after an exception, so the indicator is hidden on every path.
	 */
	public void downloadCustomers(){
	     result=null;
	     progressBar.setVisibility(View.VISIBLE); 
		 ind_display.setImageBitmap(b_download);
		 ind_display.setVisibility(View.VISIBLE);
	     Runnable runnable = new Runnable() {
	           public void run() { 
	         	  bdFunctions oBdFunctions=new bdFunctions(); 
	        	  String sellerCode=oBdFunctions.getMyInfoParam(mContext, 0);  
	        	  ArrayList parametros = new ArrayList();
	        	  parametros.add("sellerCode");
	        	  parametros.add(""+sellerCode);

	        	  parametros.add("database");
	        	  parametros.add(""+oBdFunctions.getParams(mContext, "databaseServer"));
	        	 
					try { 
			        	  Post post=new Post(); 
			         	  result=post.getServerData(parametros,oBdFunctions.getParams(mContext,"urlAsigned")+"/mobile_sp/syncro/down_customers.php");

					} catch (Exception e) { 
						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(mContext, ""+getResources().getString(R.string.error_de_conexion), Toast.LENGTH_SHORT).show();
							}
						});
					}	        	  		        	  
						myHandle.sendEmptyMessage(0);   
	            }
	            // Created as a field of the Runnable, which is constructed on the calling UI
	            // thread, so the no-argument Handler binds to that thread's looper and
	            // handleMessage can touch views.
	            Handler myHandle = new Handler(){
	                 @Override
	                 public void handleMessage(Message msg) {
	                	// Null (the request threw) or "Fail" is a connection error. Otherwise a
	                	// reply starting with "<!" is taken as an HTML error page, "notValid" is
	                	// ignored, one starting with "OK" is saved and one starting with "none"
	                	// means no customers are assigned; an empty reply only hides the
	                	// indicators.
	                	if(result!=null && !result.equalsIgnoreCase("Fail")){
	                    progressBar.setVisibility(View.INVISIBLE);
	     				ind_display.setVisibility(View.INVISIBLE);
	     				if(!result.equalsIgnoreCase("")){
		     				if(result.startsWith("<!")){
		     					Toast.makeText(mContext, "Error 404", Toast.LENGTH_SHORT).show();
		     				}else if(result.equalsIgnoreCase("notValid")){
		     					
		     				}else if(result.startsWith("OK")){
		     					saveCustomers(result);  
		     				}else if(result.startsWith("none")){
		     					Toast.makeText(mContext, ""+getResources().getString(R.string.clientes_no_asignados), Toast.LENGTH_SHORT).show();
		     				}
	     				}
	                	}else{ 
	                		progressBar.setVisibility(View.INVISIBLE);
	     				  	ind_display.setVisibility(View.INVISIBLE);
	     				  	Toast.makeText(mContext, ""+getResources().getString(R.string.error_de_conexion), Toast.LENGTH_SHORT).show();
	                	}
	       			 }
	            };
	        };
	        new Thread(runnable).start();
	   
		
	}
	/**
	 * Replaces the local customer and route tables with the downloaded data on a new thread. It
	 * parses the shared result field rather than content, so result must still hold the reply.
	 * Replies of 20 characters or fewer are ignored.
	 */
	public void saveCustomers(String content){ 
			progressBar.setVisibility(View.VISIBLE); 
			ind_display.setImageBitmap(b_save);
			ind_display.setVisibility(View.VISIBLE); 
			Toast.makeText(mContext, ""+getResources().getString(R.string.guardando_clientes), Toast.LENGTH_SHORT).show();
			 
		     Runnable runnableset2 = new Runnable() {
		           public void run() {		        	   		        	                               		            		        	   
		        	   
		        	   if(result.length()>20){  
		    				 utilidades oUtilidades=new utilidades();
		    			     // Split on '*' into records; segment 0 comes before the first '*' and
		    			     // is skipped by starting j at 1. Both tables are emptied before any
		    			     // insert, so a record that fails leaves that customer missing until
		    			     // the next download.
		    			     String[] vect=oUtilidades.segmentarBy(result, '*');   		    			    
		    			     clearCustomers();
		    			     clearRoutes();
		    			     for(int j=1;j<vect.length;j++){
							 // Fields split on '|': 0 code, 1 nit, 2 store name, 3 manager, 4
							 // address, 5 phone, 6 email, 7 latitude, 8 longitude, 9 qrcode, 10
							 // capture method, 11 price list, 12 route code, 13 visit day, 14
							 // order position, 15 barrio, 16 optional discount.
							 String[] vect2=oUtilidades.segmentarBy(vect[j],'|');
				    		 // Checked after the tables were cleared, so it finds a code only when
				    		 // an earlier record of this same reply already inserted it, or for
				    		 // the kept code '0'. A customer listed on two visit days gets one
				    		 // customers row and two customersRoute rows.
				    		 int esta=existe(vect2[0]); 
				    	
						 		try{
								    bdAdapter odbAdapter=bdAdapter.getDBAdapterInstance(mContext);
								    odbAdapter.openDataBase();  
								    ContentValues cv=new ContentValues();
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
								    // A record with fewer than 16 fields throws here; the catch
								    // logs it and that record adds neither row.
								    cv.put("barrio",vect2[15]);
								    // 17 fields means the discount is present; a 16-field record
								    // gets discount "0".
								    if(vect2.length==17){ //Existe el campo de DESCUENTO para el cliente
								    	cv.put("discount",vect2[16]);
								    }else{
								    	cv.put("discount","0");
								    }
								    
								    cv.put("status","1");
								    if(esta==-1){   //No existe el cliente (Lo inserta) 
									    	odbAdapter.insertarRegistrosEnDB("customers", null, cv);	
								    }
									//**************INSERT route*****************************
								    ContentValues cv_route=new ContentValues();
								    cv_route.put("customerCode",""+vect2[0]);
								    cv_route.put("routeCode",""+vect2[12]);
								    cv_route.put("visitDay",""+vect2[13]); 
								    cv_route.put("orderPosition",""+vect2[14]);
								    cv_route.put("status","1");
								    // The route row is inserted for every parsed record, whether
								    // or not the customer row was new.
								    odbAdapter.insertarRegistrosEnDB("customersRoute", null, cv_route);
								    odbAdapter.close();   
								    
							    
							  }catch(Exception ers){
								
							      Log.i("sincronizarCliente", "error  "+ers.getMessage());
								 
							  }		
						 
						 	}
						 	// Runs on the UI thread after every record is processed, only to hide
						 	// the indicators.
						 	oCustomerList.runOnUiThread(new Runnable() {
								   public void run() {
								     progressBar.setVisibility(View.INVISIBLE);
									 ind_display.setVisibility(View.INVISIBLE);
									
								   }
								}); 
		        	   } 
		           }
		           Handler myHandle = new Handler(){
		                @Override
		                public void handleMessage(Message msg) {
		               	    progressBar.setVisibility(View.INVISIBLE);
		     				ind_display.setVisibility(View.INVISIBLE); 
		     				Toast.makeText(mContext, ""+getResources().getString(R.string.error_de_conexion), Toast.LENGTH_SHORT).show();
		       			    
		       			 }
		           };
		        };	      
		        new Thread(runnableset2).start(); 

								
	}
	/**
	 * Deletes every customer except code '0', the code the list queries also exclude. The DELETE
	 * goes through the select helper and its cursor is then closed; errors are swallowed.
	 */
	public void clearCustomers(){
		bdAdapter odbAdapter=bdAdapter.getDBAdapterInstance(this);
   	    try{  
   	    	odbAdapter.openDataBase();   
   	    	String query="DELETE from customers where customerCode!='0';";
	      		  	Cursor cursor=	  odbAdapter.selectRecordsFromDB(query, null);	
				    if(cursor.moveToFirst()){  
					     	 while(cursor.moveToNext()){}
				     }
				     if(cursor!=null && !cursor.isClosed()){cursor.close();} 
        	    	 odbAdapter.close();
   	    	
   		 }catch(Exception er){ 
   		 }
	}

	/**
	 * Deletes every route row; errors are only logged.
	 */
	public void clearRoutes(){
		bdAdapter odbAdapter=bdAdapter.getDBAdapterInstance(this);
   	    try{  
   	    	odbAdapter.openDataBase();   
   	    	String query="DELETE from customersRoute;";
	      		  	Cursor cursor=	  odbAdapter.selectRecordsFromDB(query, null);	
				    if(cursor.moveToFirst()){  
					     	 while(cursor.moveToNext()){}
				     }
				     if(cursor!=null && !cursor.isClosed()){cursor.close();} 
        	    	 odbAdapter.close();
   	    	
   		 }catch(Exception er){ 
   			Log.i("EliminandoClientes", "error :"+er.getMessage());
   		 }
	}
	
	
	//***************Verificando si el código de cliente ya existe en la base de datos**********
	public int existe(String customerCode){
		// Returns the stored code read as an int when the customer exists, or -1 when it does not
		// or on any error; saveCustomers inserts only on -1. Code '0' returns 0, which also counts
		// as existing.
		int retorno=-1;
		
		 try{    
		    bdAdapter odbAdapter=bdAdapter.getDBAdapterInstance(getApplicationContext()); 		        
		    odbAdapter.openDataBase();
		    String query="select customerCode from customers Where (customerCode=?);";
		    Cursor cursor=odbAdapter.selectRecordsFromDB(query, new String[]{String.valueOf(customerCode)});
		    
		    if(cursor.moveToFirst()){
		    	retorno=cursor.getInt(0);		    
		    }
		    if(cursor!=null && !cursor.isClosed()){cursor.close();}
		    odbAdapter.close();
		   }catch(Exception er){

		   }    		   
		   return retorno;
	}
	
	//***********MENU CONTEXTUAL LISTADM (AL PRESIONAR QUE ABRA LA LISTA CON LAS OPCIONES ************
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	    // A long press on a customer row records its index, titles the detail panel with its store
	    // name and opens the panel over a translucent backdrop. detailOn lets Back and the
	    // backdrop close the panel, and listPressed stops the item click that follows.
	    if (v.getId()==R.id.lm_principal) {
	        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	        customerSelected=info.position; 
	        t_detcustomer.setText(""+customers[customerSelected][1]);
			panel_traslucido.setVisibility(View.VISIBLE);
			panel_detail.setVisibility(View.VISIBLE);
			detailOn=true;
			listPressed=true;
	    } 
	}

	/**
	 * Shows a dialog with store name, manager, nit, code, address, phone, route position and
	 * barrio from row ind of customers, taking the code from column 4.
	 */
	public void mostrarInfo(int ind){  	
		LayoutInflater inflater=getLayoutInflater();  //Utilizamos un inflater para coger los elementos del layout info_cliente
		View addView=inflater.inflate(R.layout.info_cliente, null);
		
		TextView t_name=(TextView) addView.findViewById(R.id.t_name); 
		TextView t_manager=(TextView) addView.findViewById(R.id.t_manager); 
		TextView t_nit=(TextView) addView.findViewById(R.id.t_nit);
		TextView t_code=(TextView) addView.findViewById(R.id.t_code);
		TextView t_address=(TextView) addView.findViewById(R.id.t_address);
		TextView t_phone=(TextView) addView.findViewById(R.id.t_phone); 
		TextView t_position=(TextView) addView.findViewById(R.id.t_position); 

		TextView t_barrio=(TextView) addView.findViewById(R.id.t_barrio);  

		t_name.setText(getResources().getString(R.string.razon_social)+" "+customers[ind][1]);  
		t_manager.setText(getResources().getString(R.string.representante)+" "+customers[ind][2]);   
		t_nit.setText(getResources().getString(R.string.numero_registro)+" "+customers[ind][5]);							
		t_code.setText(getResources().getString(R.string.codigo)+": "+customers[ind][4]);  
		t_address.setText(getResources().getString(R.string.direccion)+" "+customers[ind][6]);      
	 	t_phone.setText(getResources().getString(R.string.telefono)+" "+customers[ind][7]);  
	 	t_position.setText("Posición:  "+customers[ind][13]);
		t_barrio.setText(getResources().getString(R.string.barrio)+" "+customers[ind][10]);
		
		bulds =new AlertDialog.Builder(this)
				.setIcon(R.drawable.ic_launcher)
				.setTitle(""+getResources().getString(R.string.info_cliente))  	 	       
				.setView(addView)  
				.show(); 
      	
	}
	
	/**
	 * True while the detail panel is shown; set by the long press and cleared by Back, the
	 * backdrop and any detail menu choice.
	 */
	boolean detailOn;
	EditText eSearch;
	/**
	 * Last text entered in the search field; getCustomers treats null as empty.
	 */
	String searchParam="";
	/**
	 * Back first closes the detail panel, then clears an active search and returns to the pending
	 * list. super is never called, so Back does not leave this screen.
	 */
	@Override
	public void onBackPressed(){
		if(detailOn){
			panel_traslucido.setVisibility(View.INVISIBLE);
			panel_detail.setVisibility(View.INVISIBLE);
			detailOn=false;
		}else{
			if(currentOperation==2){
				eSearch.setText("");
				loadCustomers(1);
			}
		}
	}
}
