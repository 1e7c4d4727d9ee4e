/*
 * Lists a customer's products from the local database, lets the seller search, filter and pick
 * quantities, and writes the chosen lines into that customer's car table. onCreate reads the
 * customer, order id and mode from the intent, wires the buttons through touch listeners, and
 * calls loadProducts, which runs getProductsInfo and hands the rows to the ad_menu5c adapter. Taps
 * and long presses open the quantity dialogs or the discount panel, whose handlers call toCar or
 * toCar2 to insert or update one car row per customer and product, then reload the list, which
 * leaves out products already in the car. The cloud button fetches a product dump on a worker
 * thread, and saveProducts rewrites the products table from it before reloading. State is shared
 * through fields: products and itemIndicador name the row being edited, and showFilters must fill
 * filters before operations 6 to 8 read filters[subFilterSelected].
 */
package com.veldeza.pmarket3;

import adapter.veldeza.pmarket.ad_menu2;
import adapter.veldeza.pmarket.ad_menu5c;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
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

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;

import utils.veldeza.pmarket.Post;
import utils.veldeza.pmarket.saveIt;
import utils.veldeza.pmarket.utilidades;

public class productList extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener {
	EditText eSearch;
	/**
	 * Set to the running instance in onCreate; the worker thread in saveProducts and the panel and
	 * catalog handlers reach the activity through it.
	 */
	public static productList oProductList;
	/**
	 * Text matched by operation 2; it is only replaced when Enter is pressed in the search box, so
	 * clearing the box does not clear it.
	 */
	String searchParam=""; 
	Context mContext;
	
	ad_menu5c adapterProducts;
    ad_menu2 adapterFilter;
	
	TextView t_membrete; 

	ListView op_products;
    ListView op_filter;
    
    /**
     * Raw server reply, written by the download worker thread and read afterwards by its handler
     * and by the saveProducts worker; downloadProducts resets it to null before each run.
     */
    String result=null;
	
	LinearLayout panel_filter,panel_add,panel_traslucido;
	
    /**
     * Parallel lists with one entry per row of products, rebuilt together in loadProducts: name,
     * code plus provider name, formatted price, stock label, and a color flag ("1" for status 3).
     */
    ArrayList<String> elements;
    ArrayList<String> elements2;
    ArrayList<String> elements3;
    ArrayList<String> elements4;
    ArrayList<String> colors;
    
    TextView t_elements,t_selectedCode,t_selectedName,t_selectedPrice,t_prod,t_texttitle;
    
    Bitmap ico_products,ico_promotion,ico_like,ico_star;
    Bitmap b_upLoad,b_save,b_download;
    AlertDialog bulds;
    
	/**
	 * customer comes from the intent: index 0 is the customer code used in every car query, 1 is
	 * shown in the header, 11 is a discount percent floor applied in toCar, and 12 is appended to
	 * "price" to pick the price column. products holds the 12 selected columns in query order:
	 * code, name, price, stock, tax, discount, points, provider code, promotion, recommended,
	 * status, provider name.
	 */
	String customer[],products[][];
  	
	ImageView ind_display,bt_close,bt_cloud,bt_car,bt_timer,bt_keyboard,bt_catalog;
	ImageView bt_join,bt_filter;
	EditText e_venta,e_devol,et_dcto,et_total,et_venta;
	
	LinearLayout l_cancel,l_ok;

	/**
	 * True while multi-select is on; taps then mark rows instead of opening a dialog, and toCar
	 * skips its per-line reload.
	 */
	boolean slideOn=false;
    public ProgressBar progressBar;
    
    /**
     * itemsSelected keeps one 0/1 mark per row of products; loadProducts reallocates it at the
     * same length, so any reload drops every mark.
     */
    int sizeProducts=0,itemsSelected[];
    

    /**
     * Query code last run by getProductsInfo (0 to 8); the close button and back key return to 0
     * before they finish the activity.
     */
    public int currentOperation=1;
    public String operationMode="normal";
    /**
     * idOrder names the order copied into the car in modify mode; filters holds the rows last
     * built by getFilters, with each row's id in column 0.
     */
    String idOrder="",filters[][]=null;
    
    /**
     * typed drives setTyped; itemIndicador is the products row being edited; filterSelected is the
     * last code passed to getFilters (0 for the top menu, 3, 4 or 5 for a sub-list);
     * subFilterSelected is the sub-list row picked.
     */
    int typed=0,itemIndicador=0,filterSelected=0,subFilterSelected=0;
    
    ArrayList <String> text_option;
    ArrayList <String> subtext_option;
    /**
     * filterOn and dctoOn record which overlay panel is open for the overlay and back key;
     * listPressed is set by the appMode 2 long press so the next item click skips the quantity
     * dialog once, and that click clears it.
     */
    boolean filterOn=false,dctoOn=false,listPressed=false;

    Double dcto_value=0.0;
    /**
     * The dcto_ fields hold what the discount panel computed on its last Enter; the OK button
     * passes them to toCar2 unchanged.
     */
    int dcto_total=0;
    Double dcto_percent=0.0;
    Double dcto_tax=0.0,dcto_discount=0.0,dcto_totoalneto=0.0;
    int dcto_venta=0;

    /**
     * Up to two fraction digits with thousands grouping, for example 1500.5 becomes "1,500.5";
     * separators follow the default locale.
     */
    DecimalFormat formateador2 = new DecimalFormat("##,###.##");

    /**
     * Builds the screen: decodes the row icons once, finds the views, reads the intent, attaches
     * listeners, loads operation 0, and in modify mode copies the order into the car.
     */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_list);
		mContext=this;
		oProductList=this;
        // Decoded once here and shared by every list row instead of being decoded per row.
        ico_products =BitmapFactory.decodeResource(getResources(), R.drawable.img_product);
        ico_promotion =BitmapFactory.decodeResource(getResources(), R.drawable.img_promotion);
        ico_like =BitmapFactory.decodeResource(getResources(), R.drawable.img_like);
        ico_star =BitmapFactory.decodeResource(getResources(), R.drawable.img_star);
    	b_save=BitmapFactory.decodeResource(getResources(), R.drawable.ind_save);
    	b_download=BitmapFactory.decodeResource(getResources(), R.drawable.ind_sync);
        
        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        ind_display=(ImageView)findViewById(R.id.ind_display);
        
        panel_traslucido=(LinearLayout)findViewById(R.id.panel_traslucido);
        panel_filter=(LinearLayout)findViewById(R.id.panel_filter);
        panel_add=(LinearLayout)findViewById(R.id.panel_add);
        

	    t_membrete=(TextView)findViewById(R.id.t_membrete);
	    t_elements=(TextView)findViewById(R.id.t_elements);
	    t_texttitle=(TextView)findViewById(R.id.text_title);
	    t_selectedCode=(TextView)findViewById(R.id.t_selectedCode);
	    t_selectedName=(TextView)findViewById(R.id.t_selectedName);
	    t_selectedPrice=(TextView)findViewById(R.id.t_selectedPrice);
	    
	    et_venta=(EditText)findViewById(R.id.et_venta);
	    et_dcto=(EditText)findViewById(R.id.et_dcto);
	    et_total=(EditText)findViewById(R.id.et_total);
	    
		op_products=(ListView)findViewById(R.id.lm_principal);
		op_products.setOnItemClickListener(this);
		this.registerForContextMenu(op_products);

	    op_filter=(ListView)findViewById(R.id.lm_filter);
	    op_filter.setOnItemClickListener(this);
	    
	    
		// customer is only set here, and getProductsInfo and every car method index it.
		Bundle extras = getIntent().getExtras(); 
		 if(extras !=null){
			 idOrder=(String)extras.get("idOrder"); 
			 customer =(String[])extras.get("customer");
			 operationMode=(String)extras.get("operationMode");
			 // A missing mode means "normal", so the later equalsIgnoreCase checks never meet
			 // null.
			 if(operationMode==null){operationMode="normal";}
			 t_membrete.setText(""+customer[1]);
		 }
		
		eSearch=(EditText)findViewById(R.id.et_search);
		// Enter hides the keyboard, stores the text and reloads with operation 2, which matches it
		// inside either the name or the code.
		eSearch.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if(event.getAction()==KeyEvent.ACTION_DOWN){
			        if(keyCode == KeyEvent.KEYCODE_ENTER){
			        	InputMethodManager imm =(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);   
						imm.hideSoftInputFromWindow(eSearch.getWindowToken(),0);	
	
						searchParam=eSearch.getText().toString();
						loadProducts(2);
			        	return true;
			          }
				  }
				return false;
			}
		});
		
	    
	    // Quantity box of the discount panel; Enter fills et_total and the dcto_ fields from the
	    // row at itemIndicador, which the long press set.
	    et_venta.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if(event.getAction()==KeyEvent.ACTION_DOWN){
			        if(keyCode == KeyEvent.KEYCODE_ENTER){
	        	        dcto_percent = 0.0;
	      		        if(!et_dcto.getText().toString().equals("")){
	    		        	dcto_percent=Double.parseDouble(""+et_dcto.getText().toString());
	    		        }
	        		    
	        	        // Example with qty 2, price 1190, tax 19 and discount 10: venta 2380,
	        	        // sinIva 2000, subtotal 1800, dcto_discount 200, dcto_tax 380, total
	        	        // (int)(1800*1.19)=2142. The price is treated as tax-inclusive. The total
	        	        // is truncated, not rounded. dcto_tax comes from the undiscounted amount.
	        	        // The quantity box must hold an integer; like the discount box, it counts
	        	        // as 0 when empty.
	        	        Double venta  = Integer.parseInt("0"+et_venta.getText().toString())*Double.parseDouble(""+products[itemIndicador][2]);
	        	        Double sinIva = venta/(1+(Double.parseDouble(""+products[itemIndicador][4])/100)); 
	        	        
	        	        Double subtotal  =  sinIva - ((sinIva)*(dcto_percent/100));
	        	         
	        	        int dcto_values=(int) (subtotal+((subtotal)*(Double.parseDouble(""+products[itemIndicador][4])/100)));
	        	        dcto_discount=(sinIva)*(dcto_percent/100);
	        
	        	        // Prefixing "0" lets an empty box parse as 0 and leaves a typed value as
	        	        // it is, so "5" becomes "05", which is 5.
	        	        dcto_venta=Integer.parseInt("0"+et_venta.getText().toString()); 
	        	        dcto_tax=venta-sinIva;
	        	        dcto_totoalneto=subtotal;
	        	        dcto_total=dcto_values;
	        	        et_total.setText(""+dcto_values);
	        	        return true;
			          }
				  }
				return false;
			}
		});
	    
	    
	    
	    
	    // Same computation as the quantity box, so Enter in either box refreshes the total; OK
	    // sends whatever the last Enter in either box computed.
	    et_dcto.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if(event.getAction()==KeyEvent.ACTION_DOWN){
			        if(keyCode == KeyEvent.KEYCODE_ENTER){
	        	        dcto_percent = 0.0;
	      		        if(!et_dcto.getText().toString().equals("")){
	    		        	dcto_percent=Double.parseDouble(""+et_dcto.getText().toString());
	    		        }
	        		    
	        	        Double venta  = Integer.parseInt("0"+et_venta.getText().toString())*Double.parseDouble(""+products[itemIndicador][2]);
	        	        Double sinIva = venta/(1+(Double.parseDouble(""+products[itemIndicador][4])/100)); 
	        	        
	        	        Double subtotal  =  sinIva - sinIva*(dcto_percent/100);
	        	        int dcto_values=(int) (subtotal+((subtotal)*(Double.parseDouble(""+products[itemIndicador][4])/100)));
	        	        dcto_discount=sinIva*(dcto_percent/100);
	        	        dcto_venta=Integer.parseInt("0"+et_venta.getText().toString()); 
	        	        dcto_tax=venta-sinIva;
	        	        dcto_totoalneto=subtotal;
	        	        dcto_total=dcto_values;
	        	        et_total.setText(""+dcto_values);
	        	        return true;
			          }
				  }
				return false;
			}
		});
	    
	    
	    
	    
	    bt_close=(ImageView)findViewById(R.id.bt_close);
	    bt_close.setOnClickListener(this);
	    // Every button here follows one pattern: ACTION_DOWN shows the pressed image, ACTION_UP
	    // restores it and acts, ACTION_OUTSIDE only restores it; returning true consumes the
	    // gesture, so the empty onClick is not where buttons act.
	    bt_close.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				switch(e.getAction()){
				case MotionEvent.ACTION_DOWN:
					bt_close.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_close1));
					break;
				case MotionEvent.ACTION_UP:
					bt_close.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_close0));
					// From a filtered or searched list the close button first returns to operation
					// 0; only from operation 0 does it finish the activity.
					if(currentOperation!=0){
						currentOperation=0;
						loadProducts(currentOperation);
					}else{
					finish();
					overridePendingTransition(R.anim.right_in,R.anim.right_out);
					}
					break;
				case MotionEvent.ACTION_OUTSIDE:
					bt_close.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_close0));
					break;
				}
				return true;
			}
		});
	    
	    
	    bt_cloud=(ImageView)findViewById(R.id.bt_cloud);
	    bt_cloud.setOnClickListener(this);
	    bt_cloud.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				switch(e.getAction()){
				case MotionEvent.ACTION_DOWN:
					bt_cloud.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_cloud1));
					break;
				case MotionEvent.ACTION_UP:
					bt_cloud.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_cloud0));
					// Starts the background download; saving and reloading happen later, once the
					// reply arrives.
					downloadProducts();
					break;
				case MotionEvent.ACTION_OUTSIDE:
					bt_cloud.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_cloud0));
					break;
				}
				return true;
			}
		});	    
		

	    
	    bt_car=(ImageView)findViewById(R.id.bt_carshop);
	    bt_car.setOnClickListener(this);
	    bt_car.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				switch(e.getAction()){
				case MotionEvent.ACTION_DOWN:
					bt_car.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_car1));
					break;
				case MotionEvent.ACTION_UP:
					bt_car.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_car0));
					
					// The cart screen receives the same customer, order id and mode this screen
					// was opened with.
					final Intent screen1 = new Intent(productList.this,carList.class);
       			    screen1.putExtra("customer",customer);
       			    screen1.putExtra("idOrder",idOrder);
        			screen1.putExtra("operationMode",operationMode);
           			startActivity(screen1);
           		    overridePendingTransition(R.anim.left_in,R.anim.left_out);
					break;
				case MotionEvent.ACTION_OUTSIDE:
					bt_car.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_car0));
					break;
				}
				return true;
			}
		});	    
	    
	    bt_timer=(ImageView)findViewById(R.id.bt_timer);
	    bt_timer.setOnClickListener(this);
	    bt_timer.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				switch(e.getAction()){
				case MotionEvent.ACTION_DOWN:
					bt_timer.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_timer1));
					break;
				case MotionEvent.ACTION_UP:
					bt_timer.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_timer0));
					
					final Intent screen1 = new Intent(productList.this,customerRecording.class);
       			    screen1.putExtra("customer",customer);
           			startActivity(screen1);
           		    overridePendingTransition(R.anim.left_in,R.anim.left_out);
					break;
				case MotionEvent.ACTION_OUTSIDE:
					bt_timer.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_timer0));
					break;
				}
				return true;
			}
		});	    
	    
	    
	    

	    
	    bt_keyboard=(ImageView)findViewById(R.id.bt_keyboard);
	    bt_keyboard.setOnClickListener(this);
	    bt_keyboard.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				switch(e.getAction()){
				case MotionEvent.ACTION_DOWN:
					bt_keyboard.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_keyboard1));
					break;
				case MotionEvent.ACTION_UP:
					bt_keyboard.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_keyboard0));
					setTyped();
					break;
				case MotionEvent.ACTION_OUTSIDE:
					bt_keyboard.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_keyboard0));
					break;
				}
				return true;
			}
		});	    
	    
	    
	    
	    bt_join=(ImageView)findViewById(R.id.bt_switch);
	    bt_join.setOnClickListener(this);
	    bt_join.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				switch(e.getAction()){
				case MotionEvent.ACTION_DOWN:
					bt_join.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_switch1));
					break;
				case MotionEvent.ACTION_UP:
					
	 			    // Both branches keep the list in multiple choice mode; the visible marks come
	 			    // from itemsSelected and changeColor, and turning multi-select off clears
	 			    // every mark through unSelect.
	 			    if(slideOn){
	 			    	bt_join.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_switch0));
	    				Toast.makeText(mContext,""+getResources().getString(R.string.seleccion_simple), Toast.LENGTH_SHORT).show();
	    				op_products.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            			slideOn=false;
            			unSelect();
	 		       }else{
       			    	Toast.makeText(mContext,""+getResources().getString(R.string.seleccion_multiple), Toast.LENGTH_SHORT).show();
       			    	bt_join.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_switch1));
       			    	op_products.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
       			    	slideOn=true;
	 			    }

					break;
				case MotionEvent.ACTION_OUTSIDE:
					bt_join.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_switch0));
					break;
				}
				return true;
			}
		});	    

	    bt_filter=(ImageView)findViewById(R.id.bt_filter);
	    bt_filter.setOnClickListener(this);
	    bt_filter.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				switch(e.getAction()){
				case MotionEvent.ACTION_DOWN:
					bt_filter.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_list1));
					break;
				case MotionEvent.ACTION_UP:
					bt_filter.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_list0));
					// Opens the panel on the top menu; showFilters(0) also resets filterSelected
					// to 0.
					panel_filter.setVisibility(View.VISIBLE);
					panel_traslucido.setVisibility(View.VISIBLE);
					showFilters(0);
					filterOn=true;
					break;
				case MotionEvent.ACTION_OUTSIDE:
					bt_filter.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_list0));
					break;
				}
				return true;
			}
		});	
	    
	    
	    bt_catalog=(ImageView)findViewById(R.id.bt_catalog);
	    bt_catalog.setOnClickListener(this);
	    LinearLayout lbt_catalog=(LinearLayout)findViewById(R.id.lbt_catalog);
        
	    bdFunctions oBdFunctions=new bdFunctions(); 
		// With the "catalog" parameter set to "0" the catalog button is hidden, and INVISIBLE
		// keeps its space in the layout.
		if(oBdFunctions.getParams(mContext, "catalog").equalsIgnoreCase("0")){
			lbt_catalog.setVisibility(View.INVISIBLE);	               					
		}


	    bt_catalog.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				switch(e.getAction()){
				case MotionEvent.ACTION_DOWN:
					bt_catalog.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_catalog1));
					break;
				case MotionEvent.ACTION_UP:
					bt_catalog.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_catalog0));

                	
                	productList.oProductList.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                	
                 	Intent screen1 = new Intent(productList.this, catalog.class);
                 	screen1.putExtra("customer",customer);
           			startActivity(screen1);   					
           		    overridePendingTransition(R.anim.left_in,R.anim.left_out);

					break;
				case MotionEvent.ACTION_OUTSIDE:
					bt_catalog.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_catalog0));
					break;
				}
				return true;
			}
		});
	    
	    
	    panel_traslucido.setOnClickListener(this);
	    // A tap on the dimmed overlay closes only the filter panel; because the listener always
	    // returns true, the overlay also swallows touches while the discount panel is open.
	    panel_traslucido.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				switch(e.getAction()){
				case MotionEvent.ACTION_DOWN:
					if(filterOn){
						filterOn=false;
				      	panel_filter.setVisibility(View.INVISIBLE);
				      	panel_traslucido.setVisibility(View.INVISIBLE);
					}
					break;

				}
				return true;
			}
		});
	    // Runs before traslateToCar; each toCar call then reloads the list, so copied products
	    // drop out of it as they enter the car.
	    loadProducts(0);
	    if(operationMode.equalsIgnoreCase("modify")){
	    	traslateToCar();
	    }
	    
	    
	/////////////	 POP  DCTO  ///////////////////////////
	    l_cancel=(LinearLayout)findViewById(R.id.l_cancel);
	    // Cancel hides the discount panel without writing anything; the dcto_ fields keep their
	    // last values.
	    l_cancel.setOnClickListener(this);
	    l_cancel.setOnTouchListener(new View.OnTouchListener() {
			
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				switch(e.getAction()){
				case MotionEvent.ACTION_DOWN:
					// setBackground needs API 16; older devices keep the original background.
					if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
						l_cancel.setBackground(getResources().getDrawable(R.drawable.button_blue1));
					}
					break;
				case MotionEvent.ACTION_UP:
					if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
						l_cancel.setBackground(getResources().getDrawable(R.drawable.button_blue0));
					}

					panel_traslucido.setVisibility(View.INVISIBLE);
		    		panel_add.setVisibility(View.INVISIBLE);
					dctoOn=false;
	   				productList.oProductList.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			    
					break;
				case MotionEvent.ACTION_OUTSIDE:
					if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
						l_cancel.setBackground(getResources().getDrawable(R.drawable.button_blue0));
					}
					break;
				}
				return true;
			}
		});

	    
	    l_ok=(LinearLayout)findViewById(R.id.l_ok);
	    l_ok.setOnClickListener(this);
	    l_ok.setOnTouchListener(new View.OnTouchListener() {
			
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				switch(e.getAction()){
				case MotionEvent.ACTION_DOWN:
					if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
						l_ok.setBackground(getResources().getDrawable(R.drawable.button_blue1));
					}
					break;
				case MotionEvent.ACTION_UP:
					if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
						l_ok.setBackground(getResources().getDrawable(R.drawable.button_blue0));
					}
					
					
					 
					// Saves the row at itemIndicador with the values from the last Enter in the
					// panel; if Enter was never pressed, the dcto_ fields still hold earlier
					// values or their initial zeros.
					toCar2(products[itemIndicador][0],""+dcto_venta,""+dcto_percent,""+dcto_discount,""+dcto_tax,""+dcto_totoalneto,""+dcto_total);
					
					
					panel_traslucido.setVisibility(View.INVISIBLE);
		    		panel_add.setVisibility(View.INVISIBLE);
					dctoOn=false;
	   				productList.oProductList.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			    
					break;
				case MotionEvent.ACTION_OUTSIDE:
					if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
						l_ok.setBackground(getResources().getDrawable(R.drawable.button_blue0));
					}
					
					break;
				}
				return true;
			}
		});

	    
	    /// final POP  DCTO  ///////////////////////////
		
		
		
		 this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

	}


	@Override
	public void onItemClick(AdapterView<?> v2, View arg1, int posicion, long arg3) {
		// Both lists share this listener, told apart by view id.
		if(v2.getId()==op_products.getId()){
			itemIndicador=posicion;
			if((posicion>=0) && (products!=null)){
				if(!slideOn){
					if(!listPressed){				
						bdFunctions oBdFunctions=new bdFunctions();
						// appMode "2" asks only for a quantity; any other mode asks for quantity
						// and returns.
						if(oBdFunctions.getParams(mContext,"appMode").equals("2")){
							mostrarLectorOnly(posicion);
						}else{
							mostrarLector(posicion);
						}
					}
				}else{
					// In multi-select a tap flips the row's mark and tint; nothing is written
					// until a dialog is submitted.
					if(itemsSelected[posicion]==0){
						itemsSelected[posicion]=1;
					}else{
						itemsSelected[posicion]=0;
					}
					adapterProducts.changeColor(posicion,itemsSelected[posicion]);
				}
				
				listPressed=false;
			}
		}else if(v2.getId()==op_filter.getId()){
			// Top menu rows map to queries: row 0 promotions is operation 3, row 1 new (status 2)
			// is operation 5, row 2 recommended is operation 4. Rows 3, 4 and 5 open the provider,
			// category and group sub-lists, since the row position equals the getFilters code.
			if(filterSelected==0){
				if(posicion==0){
					loadProducts(3);
			    	filterOn=false;
			      	panel_traslucido.setVisibility(View.INVISIBLE);
			      	panel_filter.setVisibility(View.INVISIBLE);
				}else if(posicion==1){
					loadProducts(5);
			    	filterOn=false;
			      	panel_traslucido.setVisibility(View.INVISIBLE);
			      	panel_filter.setVisibility(View.INVISIBLE);
				}else if(posicion==2){
					loadProducts(4);
			    	filterOn=false;
			      	panel_traslucido.setVisibility(View.INVISIBLE);
			      	panel_filter.setVisibility(View.INVISIBLE);
				}else if(posicion>2){
					showFilters(posicion);
				}				
			}else if(filterSelected==3){
				// The picked position indexes filters, whose column 0 getProductsInfo binds for
				// operations 6, 7 and 8.
				subFilterSelected=posicion;
				loadProducts(6);
		    	filterOn=false;
		      	panel_traslucido.setVisibility(View.INVISIBLE);
		      	panel_filter.setVisibility(View.INVISIBLE);
			}else if(filterSelected==4){
				subFilterSelected=posicion;
				loadProducts(7);
		    	filterOn=false;
		      	panel_traslucido.setVisibility(View.INVISIBLE);
		      	panel_filter.setVisibility(View.INVISIBLE);
			}else if(filterSelected==5){
				subFilterSelected=posicion;
				loadProducts(8);
		    	filterOn=false;
		      	panel_traslucido.setVisibility(View.INVISIBLE);
		      	panel_filter.setVisibility(View.INVISIBLE);
			}
		}
	}
	
    /**
     * Long press on the product list. In multi-select it marks the row and opens the dialog for
     * all marked rows; in appMode "2" it fills and shows the discount panel for the row instead;
     * otherwise it does nothing.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    	bdFunctions oBdFunctions=new bdFunctions();
		
		if (v.getId()==R.id.lm_principal) {
    	  itemIndicador=info.position;
      	  if(slideOn){
      		 itemsSelected[itemIndicador]=1;
      		 adapterProducts.changeColor(itemIndicador,1);
      		 // mostrarLector(0) sets itemIndicador to 0, which is harmless here because the
      		 // multi-select submit loops over itemsSelected instead.
      		 mostrarLector(0);
      	  }else{
      		  if(oBdFunctions.getParams(mContext,"appMode").equals("2")){
      			  
      			t_selectedCode.setText("Código:"+products[itemIndicador][0]);
      			t_selectedName.setText(""+products[itemIndicador][1]);
      			t_selectedPrice.setText("$"+products[itemIndicador][2]);
      			// The panel boxes start empty, so the next Enter computes from a zero discount and
      			// the typed quantity.
      			et_venta.setText("");
      			et_dcto.setText("");
      			et_total.setText("");
      			et_venta.requestFocus();
      			 
      			InputMethodManager imm =(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);   
				imm.showSoftInput(et_venta, InputMethodManager.SHOW_IMPLICIT);
				
				listPressed=true;
				dctoOn=true;
				panel_add.setVisibility(View.VISIBLE);
				panel_traslucido.setVisibility(View.VISIBLE);
      		  }
      	  }
		}
    }

	 
	 /**
	  * itemsSelected and products come from the same loadProducts call, so they share a length.
	  */
	 public void unSelect(){
 			int size=products.length;
 			for(int i=0;i<size;i++){
	 			itemsSelected[i]=0;
	 			adapterProducts.changeColor(i,itemsSelected[i]);
 			}
	 }
	 
	
	
	 /**
	  * Posts the seller code and database name to the configured server on a new thread. The
	  * Handler is a field of the Runnable, so it is built on the calling UI thread and
	  * handleMessage runs there, after run() sends its message.
	  */
	 public void downloadProducts(){
		 	// Cleared so a reply left over from an earlier run is not taken for this one.
		 	result=null;
			progressBar.setVisibility(View.VISIBLE);
			ind_display.setVisibility(View.VISIBLE);
			Toast.makeText(mContext, ""+getResources().getString(R.string.descargando_productos), Toast.LENGTH_SHORT).show();
			
			Runnable runnable=new Runnable(){
				Handler myHandle=new Handler(){
					@Override
					public void handleMessage(Message msg) {
							// Reply handling: null or "Fail" shows a connection error; "<!" shows
							// "Error 404"; "notValid" is only logged; an "OK" prefix goes to
							// saveProducts; a "none" prefix reports that no products are assigned.
							// An empty reply just hides the progress views.
							if((result!=null) && (!result.equalsIgnoreCase("Fail"))){
								Log.d("REsult","Resultado:"+result);
								progressBar.setVisibility(View.INVISIBLE);
								ind_display.setVisibility(View.INVISIBLE);
								if(!result.equalsIgnoreCase("")){
									if(result.startsWith("<!")){
										Toast.makeText(mContext, "Error 404", Toast.LENGTH_SHORT).show();
									}else if(result.equalsIgnoreCase("notValid")){
		    							Log.d("Error","Error en la descarga");
									}else if(result.startsWith("OK")){
										Log.d("GUARDAR","GUARDAR");
				   						saveProducts(result);
									}else if(result.startsWith("none")){
										Toast.makeText(mContext, ""+getResources().getString(R.string.productos_no_asignados), Toast.LENGTH_SHORT).show();
									}
		                	    }	
							}else{	
								progressBar.setVisibility(View.INVISIBLE);
								ind_display.setVisibility(View.INVISIBLE);
								Toast.makeText(mContext, ""+getResources().getString(R.string.error_de_conexion), Toast.LENGTH_SHORT).show();
							}
					}
				};
				
				@Override
				public void run() {
					bdFunctions oBdFunctions=new bdFunctions();
					String sellerCode=oBdFunctions.getMyInfoParam(mContext, 0);

					ArrayList<String> parametros = new ArrayList<String>();
					parametros.add("sellerCode");
					parametros.add(""+sellerCode);
					
					parametros.add("database");
					parametros.add(""+oBdFunctions.getParams(mContext,"databaseServer"));


					try{
	                    Post post = new Post();
	                    // If the request throws, result stays null, so the handler reports a
	                    // connection error as well as the toast posted here.
	                    result = post.getServerData(parametros,""+oBdFunctions.getParams(mContext,"urlAsigned")+"/mobile_sp/syncro/down_productsy.php");

	                }catch (Exception exc){
	                	runOnUiThread(new Runnable() {
	                		public void run() {
	                			Toast.makeText(mContext, ""+getResources().getString(R.string.error_de_conexion), Toast.LENGTH_SHORT).show();
	                		}
	                	});
	                }
	                // Sent after both success and failure so the handler always hides or updates
	                // the progress views.
	                myHandle.sendEmptyMessage(0);

				}
			};
			Thread mythread=new Thread(runnable);
			mythread.start();
	    }
		
		 
	 /**
	  * Parses the download reply on a worker thread and replaces the products table, then reloads
	  * operation 0 on the UI thread. The worker reads the result field, which holds the text
	  * downloadProducts passed in.
	  */
	 public void saveProducts(String request){
		 progressBar.setVisibility(View.VISIBLE);
		 ind_display.setImageBitmap(b_save);
		 ind_display.setVisibility(View.VISIBLE);
		 Toast.makeText(mContext, "Guardando...", Toast.LENGTH_SHORT).show();
		 Runnable runnable=new Runnable(){
				Handler myHandle=new Handler(){
						public void handleMessage(Message msg) {
							progressBar.setVisibility(View.INVISIBLE);
		    				ind_display.setVisibility(View.INVISIBLE);
							Toast.makeText(mContext, ""+getResources().getString(R.string.error_de_conexion), Toast.LENGTH_SHORT).show();
							}
				};
				
				@Override
				public void run() {
					// Replies of 20 characters or fewer are not parsed at all.
					if(result.length()>20){
						utilidades oUtilidades=new utilidades();
						// '*' splits the reply into sections: 0 is the header, 1 providers, 2
						// groups, 3 categories, and each section from 4 on is one product whose
						// fields are split by '|'.
						String vect[]=oUtilidades.segmentarBy(result,'*');
						
						saveIt oSaveit=new saveIt();
						oSaveit.saveProviders(vect[1],mContext);
						oSaveit.saveGroups(vect[2],mContext);
						oSaveit.saveCategories(vect[3],mContext);
						
						// Every product is deleted before the loop, so existe only finds codes
						// inserted earlier in this same loop, and a repeated code updates that
						// row.
						clearProducts();
						
						
						int vectSize=vect.length;
						
						
						for(int j=4;j<vectSize;j++){
							String vect2[]=oUtilidades.segmentarBy(vect[j],'|');
							int esta=existe(vect2[0]);
							// A failure on one product is swallowed by the catch below, and the
							// loop goes on with the next.
							try{
								bdAdapter odbAdapter=bdAdapter.getDBAdapterInstance(mContext);
								odbAdapter.openDataBase();
								ContentValues cv=new ContentValues();	
								
								// This layout adds benefits, group, category and initial stock and
								// reads indices 0 to 20; a row with fewer fields throws into the
								// catch below and is not stored.
								if(vect2.length>=18){
			                    	cv.put("productCode",vect2[0]);
			                    	cv.put("providerCode",vect2[1]); 
			                    	cv.put("name",vect2[2]);
			                    	cv.put("details",vect2[3]);
			                    	cv.put("benefits",vect2[4]);
			                    	cv.put("price1",vect2[5]);
			                    	cv.put("price2",vect2[6]);
			                    	cv.put("price3",vect2[7]);
			                    	cv.put("price4",vect2[8]);
			                    	cv.put("price5",vect2[9]);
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
			                    	cv.put("details",vect2[3]);
			                    	cv.put("price1",vect2[4]);
			                    	cv.put("price2",vect2[5]);
			                    	cv.put("price3",vect2[6]);
			                    	cv.put("price4",vect2[7]);
			                    	cv.put("price5",vect2[8]);
			                    	cv.put("tax",vect2[9]);
			                    	cv.put("discount",vect2[10]);
			                    	cv.put("points",vect2[11]);
			                    	cv.put("creationDate",vect2[12]);
			                    	cv.put("promotion",vect2[13]);
			                    	cv.put("recommended",vect2[14]);
			                    	cv.put("status",vect2[15]);
			                    	cv.put("stock",vect2[16]);
								}

								
								long n;
				        		// existe returns -1 for a new code; otherwise it returns the
				        		// stored code read as an int, which becomes the update condition.
				        		if(esta==-1){
				        			n=odbAdapter.insertarRegistrosEnDB("products",null,cv); 
				        			Log.i("sincronizarProducto", "Producto nuevo "+n);
				        		}else{
				        			String cond[]={""+esta};
				        			n=odbAdapter.updateRecordsInDB("products",cv, "productCode=?", cond);
				        			Log.i("sincronizarProducto", "actualizando nuevo "+n);
				        		}
				        		odbAdapter.close();

							}catch(Exception ex){	
							}
						}
						// Views can only be touched on the UI thread, so hiding the progress views
						// and reloading go through runOnUiThread.
						productList.oProductList.runOnUiThread(new Runnable() {
							@Override
							public void run() {
							      progressBar.setVisibility(View.INVISIBLE);
						    	  ind_display.setVisibility(View.INVISIBLE);
						    	  loadProducts(0);
							}
						});
					}

				}
			};
			Thread mythread=new Thread(runnable);
			mythread.start();
	 }
	 
	 
	 
	 
	 /**
	  * Deletes every row of products; any failure is only logged.
	  */
	 public void clearProducts(){
			bdAdapter odbAdapter=bdAdapter.getDBAdapterInstance(this);
			try{
				odbAdapter.openDataBase();

    			Cursor cursor;
    			String query;
    			query="DELETE from products;";
    			cursor=odbAdapter.selectRecordsFromDB(query,null);
    			if  (cursor.moveToFirst()){
    				while  (cursor.moveToNext());
    			}
    			if(cursor != null && !cursor.isClosed()){
    				cursor.close();
    			}

				odbAdapter.close();
			}catch(Exception e){
	    		Log.i("EliminandoClientes", "error :"+e.getMessage());
			}
	}
	 
	
	
	 /**
	  * Returns the first matching productCode read as an int, or -1 when no row matches or the
	  * query fails.
	  */
	 public int existe(String productCode){
			int retorno=-1;
			try{
				bdAdapter odbAdapter=bdAdapter.getDBAdapterInstance(getApplicationContext());
				odbAdapter.openDataBase();
    			Cursor cursor;
    			String query;
    			query="select productCode from products Where (productCode=?);";
    			cursor=odbAdapter.selectRecordsFromDB(query,new String[]{""+productCode});
    			if  (cursor.moveToFirst()){
    					retorno=cursor.getInt(0);
    			}
    			if(cursor != null && !cursor.isClosed()){
    				cursor.close();
    			}
    			odbAdapter.close();
			}catch(Exception e){
			}
			return retorno;
		}
    
    /**
     * Runs the query for code ind and rebuilds the product adapter. When it returns no rows,
     * operations 0 and 1 with an empty car clear the list and offer a download, while any other
     * code falls back to operation 1.
     */
    public void loadProducts(int ind){
		products=getProductsInfo(ind);
		if(products!=null){
    		int size=products.length;
   			
			// A fresh array drops any multi-select marks from the previous list.
			itemsSelected=new int[size];
    		sizeProducts=size;
			
    		
    		if(size>0){
        		elements=new ArrayList<String>(size);
        		elements2=new ArrayList<String>(size);
        		elements3=new ArrayList<String>(size);
        		elements4=new ArrayList<String>(size);
        		colors = new ArrayList<String>(size);
        		Bitmap images[]=new Bitmap[size];
        		for(int j=0;j<size;j++){
        			
        			 // Keeps the first character and lowercases the rest, so "COCA COLA" shows as
        			 // "Coca cola"; column 2 is the price, which this step leaves as it is when
        			 // numeric.
        			 if(products[j][1].length()>1){
        				 products[j][1]=products[j][1].substring(0,1)+products[j][1].substring(1,products[j][1].length()).toLowerCase();
        			 }
        			 if(products[j][2].length()>1){
        				 products[j][2]=products[j][2].substring(0,1)+products[j][2].substring(1,products[j][2].length()).toLowerCase();
        			 }
        			
        			
        			
        			elements.add(""+products[j][1]);
        			// Subtitle is the product code, two spaces, and the provider name.
        			elements2.add(products[j][0]+"  "+products[j][11]);
        			elements4.add(getResources().getString(R.string.disponible)+": "+products[j][3]);
        			
        			// Double.parseDouble throws on a non-numeric price; for 1500.5 the row shows
        			// "$1,500.5".
        			BigDecimal price = new BigDecimal(Double.parseDouble(products[j][2]));
        			
        			elements3.add("$" + formateador2.format(price));
        			// Later checks overwrite earlier ones, so promotion beats recommended, which
        			// beats status 2; a product with promotion 1 and recommended 1 gets the
        			// promotion icon.
        			images[j]=ico_products;

        			if(products[j][10].equalsIgnoreCase("2")){
        				images[j]=ico_star;
        			}
        			if(products[j][9].equalsIgnoreCase("1")){
        				images[j]=ico_like;
        			}
        			if(products[j][8].equalsIgnoreCase("1")){
        				images[j]=ico_promotion;
        			}

        			// Status 3 rows get color flag "1", which the adapter receives with the other
        			// lists.
        			if(products[j][10].equalsIgnoreCase("3")){
        				colors.add("1");
        			}else{
        				colors.add("0");
        			}
        			
         		}
        		
				adapterProducts = new ad_menu5c(this,android.R.layout.simple_list_item_1,elements,elements2,elements3,elements4,colors,images);
				op_products.setAdapter(adapterProducts); 
        		
    		}
   		
		}else{
			// currentOperation was just set to ind by getProductsInfo. With a non-empty car and no
			// rows left, operations 0 and 1 leave the previous list on screen.
			if(currentOperation<=1){
				if(getCarElements()==0){  
					if(adapterProducts!=null){
						adapterProducts.clearAdapter();
					}
					new AlertDialog.Builder(mContext)
	                
	                                 .setIcon(android.R.drawable.ic_dialog_info)
	                                 .setTitle(""+getResources().getString(R.string.sincronizacion))
	                                 .setMessage(""+getResources().getString(R.string.desea_sincronizar_productos))
	                                 .setPositiveButton(""+getResources().getString(R.string.si), new DialogInterface.OnClickListener() {
	                         
	                                       public void onClick(DialogInterface dialog, int which) {
	                                      	 downloadProducts();
	                                       }
	                                 })
	                         
	                                 .setNegativeButton(""+getResources().getString(R.string.no), null)
	                                 .show();
				}
			}else{
				// A search or filter with no hits, say operation 2 for "xyz", reloads operation 1;
				// since 1 is not above 1 the recursion stops after that call.
				currentOperation=1;
				loadProducts(currentOperation);
			}
		}
		// Refreshed on every call, including the empty-result branch.
		t_elements.setText("("+getCarElements()+")");
	}
	
	
	
	
	 
	 
	 /**
	  * Builds and runs one of nine queries and copies the rows into a String[n][12] in select
	  * order. Returns null when nothing matches or the query throws, and the exception text is
	  * toasted.
	  */
	 public String[][] getProductsInfo(int operation){
		 String retorno[][]=null,currentQuery="",join="";
		 // The clause from getTypedCodes leaves out products already in this customer's car, so an
		 // added product disappears from every list.
		 join=""+getTypedCodes();
		 
		 int contador=0;
		 currentOperation=operation;
		 
		 // single quotes doubled so the search text stays inside the SQL literal
		 String safeSearch=searchParam.replace("'","''");
		 String queryArgs[]=null;
		 
		 bdAdapter oBdAdapter=bdAdapter.getDBAdapterInstance(this);
		 try{
			 oBdAdapter.openDataBase();

			 if(operation==0){
				 // customer[12] completes the price column name, so each customer sees one of the
				 // price columns; each query keeps at most 50 rows ordered by name and skips code
				 // '0'. Operations 0 and 1 run the same query.
				 currentQuery="select productCode,products.name,price"+customer[12]+",stock,tax,discount,points,products.providerCode,promotion,recommended,products.status,providers.name from products inner join providers ON products.providerCode=providers.providerCode where (productCode <>'0'"+join+") order by products.name ASC limit 50;";
			 }else if(operation==1){
				 currentQuery="select productCode,products.name,price"+customer[12]+",stock,tax,discount,points,products.providerCode,promotion,recommended,products.status,providers.name from products inner join providers ON products.providerCode=providers.providerCode where (productCode <>'0'"+join+") order by products.name ASC  limit 50;";
			 }else if(operation==2){
				 currentQuery="select productCode,products.name,price"+customer[12]+",stock,tax,discount,points,products.providerCode,promotion,recommended,products.status,providers.name from products inner join providers ON products.providerCode=providers.providerCode where (products.name like '%"+safeSearch+"%' or productCode like '%"+safeSearch+"%') and (productCode <>'0'"+join+") order by products.name ASC limit 50;";
			 }else if(operation==3){
				 currentQuery="select productCode,products.name,price"+customer[12]+",stock,tax,discount,points,products.providerCode,promotion,recommended,products.status,providers.name from products inner join providers ON products.providerCode=providers.providerCode where promotion=1 and (productCode <>'0'"+join+") order by products.name ASC limit 50;";
			 }else if(operation==4){
				 currentQuery="select productCode,products.name,price"+customer[12]+",stock,tax,discount,points,products.providerCode,promotion,recommended,products.status,providers.name from products inner join providers ON products.providerCode=providers.providerCode where recommended=1 and (productCode <>'0'"+join+") order by products.name ASC limit 50;";
			 }else if(operation==5){
				 currentQuery="select productCode,products.name,price"+customer[12]+",stock,tax,discount,points,products.providerCode,promotion,recommended,products.status,providers.name from products inner join providers ON products.providerCode=providers.providerCode where products.status=2 and (productCode <>'0'"+join+") order by products.name ASC limit 50;";
			 }else if(operation==6){
				 // Operations 6, 7 and 8 bind the id from filters[subFilterSelected][0] against
				 // provider, category and group, so the matching sub-list must have been loaded by
				 // showFilters first.
				 currentQuery="select productCode,products.name,price"+customer[12]+",stock,tax,discount,points,products.providerCode,promotion,recommended,products.status,providers.name from products inner join providers ON products.providerCode=providers.providerCode where (productCode <>'0'"+join+" AND products.providerCode=?) order by products.name ASC limit 50;";
				 queryArgs=new String[]{""+filters[subFilterSelected][0]};
			 }else if(operation==7){
				 currentQuery="select productCode,products.name,price"+customer[12]+",stock,tax,discount,points,products.providerCode,promotion,recommended,products.status,providers.name from products inner join providers ON products.providerCode=providers.providerCode where (productCode <>'0'"+join+" AND idproductCategory=?) order by products.name ASC limit 50;";
				 queryArgs=new String[]{""+filters[subFilterSelected][0]};
			 }else if(operation==8){
				 currentQuery="select productCode,products.name,price"+customer[12]+",stock,tax,discount,points,products.providerCode,promotion,recommended,products.status,providers.name from products inner join providers ON products.providerCode=providers.providerCode where (productCode <>'0'"+join+" AND idproductGroup=?) order by products.name ASC limit 50;";
				 queryArgs=new String[]{""+filters[subFilterSelected][0]};
			 }
			 
			 Cursor cursor= oBdAdapter.selectRecordsFromDB(currentQuery,queryArgs);
			 if (cursor.moveToFirst()) {
					int size[]= {cursor.getCount(),12};
					//Cargando los datos en un arreglo
					retorno=new String[size[0]][size[1]];
					do {
						// Concatenating with "" turns a null column into the text "null" rather
						// than leaving a null in the array.
						retorno[contador][0]=""+cursor.getString(0);
						retorno[contador][1]=""+cursor.getString(1);
						retorno[contador][2]=""+cursor.getString(2);
						retorno[contador][3]=""+cursor.getString(3);
						retorno[contador][4]=""+cursor.getString(4);
						retorno[contador][5]=""+cursor.getString(5);
						retorno[contador][6]=""+cursor.getString(6);
						retorno[contador][7]=""+cursor.getString(7);
						retorno[contador][8]=""+cursor.getString(8);
						retorno[contador][9]=""+cursor.getString(9);
						retorno[contador][10]=""+cursor.getString(10);
						retorno[contador][11]=""+cursor.getString(11);
						contador++;
					}while (cursor.moveToNext());
				}
				if(cursor != null && !cursor.isClosed()){
					cursor.close();
				}	 
			 oBdAdapter.close();
		 }catch(Exception e){
			 Toast.makeText(this, "Error "+e,Toast.LENGTH_SHORT).show();
		 }
		 
		 return retorno;
	 }
	    
	
    /**
     * Opens the quantity and returns dialog; Enter in the returns box submits. If both boxes are
     * empty, a "not added" toast shows; if only one is empty, it counts as 0. In multi-select mode
     * every marked row gets the same quantities, and the list reloads as operation 1 once after
     * the loop. In appMode 2 the second label changes to "% Dcto:", and its value is passed as the
     * line discount instead of the returns count.
     */
    public void mostrarLector(final int ind){
		itemIndicador=ind;
		// The dialog's views are stored in fields so the key listener below reads the boxes built
		// for this dialog.
		View addView = getLayoutInflater().inflate(R.layout.l_pedido, null);
		t_prod=(TextView)addView.findViewById(R.id.textName);
		e_venta=(EditText)addView.findViewById(R.id.title);
		e_devol=(EditText)addView.findViewById(R.id.title2);
		TextView t_sub=(TextView)addView.findViewById(R.id.textName2);		
		InputMethodManager imm =(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);   
		imm.showSoftInput(e_venta, InputMethodManager.SHOW_IMPLICIT);
		
		
		
		bdFunctions oBdFunctions=new bdFunctions();
		if(oBdFunctions.getParams(mContext,"appMode").equals("2")){
			t_sub.setText("% Dcto:");
		}
		
		
		e_devol.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if(event.getAction()==KeyEvent.ACTION_DOWN){
			        if(keyCode == KeyEvent.KEYCODE_ENTER){
			        	// The dialog is hidden before validation, so an empty submission also
			        	// closes it.
			        	bulds.hide();
			        	InputMethodManager imm =(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);   
			    		imm.hideSoftInputFromWindow(e_devol.getWindowToken(),0);
			    		
			    		if( (e_venta.getText().toString().equals("")) && (e_devol.getText().toString().equals("")) ){
			    			Toast.makeText(mContext, ""+getResources().getString(R.string.no_agregado),Toast.LENGTH_SHORT).show();
			    		}else{
			    			if( e_venta.getText().toString().equals("") ){  e_venta.setText("0");  }
			    			if( e_devol.getText().toString().equals("") ){  e_devol.setText("0");  }
			    			// In appMode "2" the second box is a discount percent: returns are
			    			// sent as "0" and the typed value replaces the product's own discount.
			    			boolean dcto=oBdFunctions.getParams(mContext,"appMode").equals("2");
			    			
			    			if(slideOn){
			    				for(int j=0;j<sizeProducts;j++){
			    					if(itemsSelected[j]==1){
			    						// toCar arguments here are code, quantity, returns, change
			    						// type "0", price, tax, discount percent, points.
			    						toCar(products[j][0],e_venta.getText().toString(),dcto?"0":e_devol.getText().toString(),"0",products[j][2],products[j][4],dcto?e_devol.getText().toString():products[j][5],products[j][6]);	
			    					}
			    				}
		    				    // toCar skips its own reload in multi-select, so the list reloads
		    				    // once after the loop, which also clears the marks.
		    				    loadProducts(1);
			    			}else{
			    				toCar(products[itemIndicador][0],e_venta.getText().toString(),dcto?"0":e_devol.getText().toString(),"0",products[itemIndicador][2],products[itemIndicador][4],dcto?e_devol.getText().toString():products[itemIndicador][5],products[itemIndicador][6]);
			    				// toCar already reloaded the list; only the search box text is
			    				// cleared here, while searchParam keeps the last search.
			    				eSearch.setText("");
			    				eSearch.requestFocus();
			    			}
			    		}
			    		return true;
			        	
			          }
			      }
				return false;
			}
		});
		
        // The title is the selected product's name, or the "multiple" label in multi-select.
        String titulo=products[itemIndicador][1];
        if(slideOn){
        	titulo=""+getResources().getString(R.string.multiple);
        }
		bulds =new AlertDialog.Builder(this)
        .setIcon(R.drawable.logo_pmarket3min)
        .setTitle(""+titulo)
        .setView(addView)
        .show();
			
		// Forces the keyboard open so the quantity can be typed at once.
		InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED,InputMethodManager.HIDE_IMPLICIT_ONLY);		
	}
	
    
    
    
    /**
     * Quantity-only dialog for appMode "2": Enter in the single box adds the row, or every marked
     * row, with returns "0" and the product's own discount.
     */
    public void mostrarLectorOnly(final int ind){
		itemIndicador=ind;
		View addView = getLayoutInflater().inflate(R.layout.l_pedido_only, null);
		t_prod=(TextView)addView.findViewById(R.id.textName);
		e_venta=(EditText)addView.findViewById(R.id.title);
		
		InputMethodManager imm =(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);   
		imm.showSoftInput(e_venta, InputMethodManager.SHOW_IMPLICIT);
		
		e_venta.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if(event.getAction()==KeyEvent.ACTION_DOWN){
			        if(keyCode == KeyEvent.KEYCODE_ENTER){
			        	bulds.hide();
			        	// An empty box only shows the "not added" toast; no default of 0 is filled
			        	// in here.
			        	if( e_venta.getText().toString().equals("") ){
			    			Toast.makeText(mContext, ""+getResources().getString(R.string.no_agregado),Toast.LENGTH_SHORT).show();	
			    		}else{
			    			if(slideOn){
			    				for(int j=0;j<sizeProducts;j++){
			    					if(itemsSelected[j]==1){
			    						toCar(products[j][0],e_venta.getText().toString(),"0","0",products[j][2],products[j][4],products[j][5],products[j][6]);	
			    					}
			    				}
		    				    loadProducts(1);
			    			}else{
			    				toCar(products[itemIndicador][0],e_venta.getText().toString(),"0","0",products[itemIndicador][2],products[itemIndicador][4],products[itemIndicador][5],products[itemIndicador][6]);
			    				eSearch.setText("");
			    				eSearch.requestFocus();
			    			}
			    		}
			        	return true;
			          }
			  	}
			return false;
			}
		});

        String titulo=products[itemIndicador][1];
        if(slideOn){
        	titulo=""+getResources().getString(R.string.multiple);
        }
		bulds =new AlertDialog.Builder(this)
        .setIcon(R.drawable.logo_pmarket3min)
        .setTitle(""+titulo)
        .setView(addView)
        .show();
			
		InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED,InputMethodManager.HIDE_IMPLICIT_ONLY);		
	}
	
    
	
	
    /**
     * Upserts one car line for the current customer from a quantity and the product values, and
     * returns true once the insert or update has run. Any exception, such as a non-numeric
     * argument, is swallowed and false is returned.
     */
    public boolean toCar(String productCode,String Ordered,String Changed,String changeType,String valor,String iva,String desc,String puntos){
    	boolean retorno=false;
		try{
			// One car row per customer and product: an existing row is overwritten with the new
			// quantities, not added to.
			int esta=existe(productCode,customer[0]);
			bdAdapter odbAdapter=bdAdapter.getDBAdapterInstance(getApplicationContext());
			odbAdapter.openDataBase();
			////Venta
    		Double dValor=Double.parseDouble(valor),discount;
    		// The larger of the product discount and customer[11] applies. Example: price 1000,
    		// desc 5, customer 10 gives 10%, so discount is 100 and the unit price 900.
    		if(Double.parseDouble(desc)>Double.parseDouble(customer[11])){
    			discount=Double.parseDouble(desc);
    		}else{
    			discount=Double.parseDouble(customer[11]);
    		}
    		discount=(dValor*discount)/100;
    		dValor=dValor-discount;
    		    		
    		// Continuing the example with quantity 3 and tax 19: venta is 2700, the net part is
    		// 2700*100/119, about 2268.91, and the tax part about 431.09, so the price is treated
    		// as tax-inclusive.
    		Double venta    = Double.parseDouble(Ordered)*dValor;
    		Double viva     = Double.parseDouble(iva);
    		Double ventaNeta= venta*100/(100+viva);
    		Double valorIva = venta-ventaNeta;
    		if(ventaNeta==0){ventaNeta=venta;}
    		

    		// Returns are valued at the undiscounted price: 2 returns at 1000 give 2000.
    		Double devolucion = Double.parseDouble(Changed)*Double.parseDouble(valor);

    		
    		// BigDecimal built from a double keeps its full binary expansion, so the stored text
    		// can run to many digits rather than a rounded amount.
    		BigDecimal bd_venta = new BigDecimal(venta);
    		BigDecimal bd_neta = new BigDecimal(ventaNeta);
    		BigDecimal bd_cambios = new BigDecimal(devolucion);
    		BigDecimal bd_descuento = new BigDecimal(discount);
    		BigDecimal bd_tax = new BigDecimal(valorIva);
    		
    
	    	ContentValues cv=new ContentValues();
	    	cv.put("customerCode", customer[0]);
	    	cv.put("productCode", productCode);
	    	cv.put("ordered", Ordered);
	    	cv.put("changed", Changed);
	    	cv.put("changeType",changeType);
	    	cv.put("totalOrdered", bd_venta+"");
	    	cv.put("totalChanged", bd_cambios+"");
	    	cv.put("totalNeto", bd_neta+"");
	    	// totalDiscount stores the per-unit discount, 100 in the example, not multiplied by
	    	// the quantity.
	    	cv.put("totalDiscount", bd_descuento+"");
	    	cv.put("totalTax", bd_tax+"");
	    	cv.put("totalPoints", Double.parseDouble(Ordered)*Double.parseDouble(puntos));
	    	
    		if(esta==-1){
    			odbAdapter.insertarRegistrosEnDB("car",null,cv);
    			// Toasts are silenced in modify mode, where traslateToCar adds many lines in a
    			// row.
    			if(!operationMode.equalsIgnoreCase("modify")){
    				Toast.makeText(this, ""+getResources().getString(R.string.agregado),Toast.LENGTH_SHORT).show();
    			}
    			retorno=true;
    		}else{
    			String cond[]={esta+""};
    			odbAdapter.updateRecordsInDB("car",cv, "idcar=?", cond);
    			if(!operationMode.equalsIgnoreCase("modify")){
    				Toast.makeText(this, ""+getResources().getString(R.string.modificado),Toast.LENGTH_SHORT).show();
    			}
    			retorno=true;
    		}
    		odbAdapter.close();
    		// In single mode the list reloads at once so the added product drops out; multi-select
    		// callers reload after their loop.
    		if(!slideOn){
				loadProducts(currentOperation);
    		}
    		t_elements.setText("("+getCarElements()+")");
		}catch(Exception e){
		}
    	return retorno;
    }
    
    
    /**
     * Upserts a car line from the discount panel's precomputed values rather than computing them
     * here; it keeps the same one-row-per-product rule as toCar and swallows any exception,
     * returning false.
     */
    public boolean toCar2(String productCode,String ordered,String discount,String totalDiscount,String totalTax,String totalNeto,String Total){
    	boolean retorno=false;
		try{
			int esta=existe(productCode,customer[0]);
			bdAdapter odbAdapter=bdAdapter.getDBAdapterInstance(getApplicationContext());
			odbAdapter.openDataBase();
    		
	    	ContentValues cv=new ContentValues();
	    	cv.put("customerCode", customer[0]);
	    	cv.put("productCode", productCode);
	    	cv.put("ordered", ordered);
	    	// Field mapping differs from toCar: changed holds the discount percent, totalOrdered
	    	// the truncated total, totalChanged the discount amount, totalDiscount "0", and
	    	// totalPoints the ordered quantity.
	    	cv.put("changed", discount);
	    	cv.put("changeType","0");
	    	cv.put("totalOrdered", ""+Total);
	    	cv.put("totalChanged", ""+totalDiscount);
	    	cv.put("totalNeto", ""+totalNeto);
	    	cv.put("totalDiscount", "0");
	    	cv.put("totalTax", ""+totalTax);
	    	cv.put("totalPoints", ""+ordered);
	    	
    		if(esta==-1){
    			odbAdapter.insertarRegistrosEnDB("car",null,cv);
    			if(!operationMode.equalsIgnoreCase("modify")){
    				Toast.makeText(this, ""+getResources().getString(R.string.agregado),Toast.LENGTH_SHORT).show();
    			}
    			retorno=true;
    		}else{
    			String cond[]={""+esta};
    			odbAdapter.updateRecordsInDB("car",cv, "idcar=?", cond);
    			if(!operationMode.equalsIgnoreCase("modify")){
    				Toast.makeText(this, ""+getResources().getString(R.string.modificado),Toast.LENGTH_SHORT).show();
    			}
    			retorno=true;
    		}
    		odbAdapter.close();
    		if(!slideOn){
				loadProducts(currentOperation);
    		}
    		t_elements.setText("("+getCarElements()+")");
		}catch(Exception e){
		}
    	return retorno;
    }
    
    
    /**
     * Returns the idcar of this customer's line for the product, or -1 when absent or on error.
     */
    public int existe(String id_product,String id_customer){
		int retorno=-1;
		try{
			bdAdapter odbAdapter=bdAdapter.getDBAdapterInstance(getApplicationContext());
			odbAdapter.openDataBase();
			Cursor cursor;
			String query;
			query="select idcar from car Where (customerCode=? AND productCode=?);";
			cursor=odbAdapter.selectRecordsFromDB(query,new String[]{""+id_customer,""+id_product});
			if  (cursor.moveToFirst()){
					retorno=cursor.getInt(0);
			}
			if(cursor != null && !cursor.isClosed()){cursor.close();}
			odbAdapter.close();
		}catch(Exception e){
			
		}
		
		return retorno;
	}

   
    
    /**
     * The keyboard button switches the search box between text and numeric input.
     */
    public void setTyped(){
    	// typed starts at 0, so the first press switches to text input and the next to numbers;
    	// the layout's initial input type is not read.
    	if(typed==0){
    		eSearch.setInputType(InputType.TYPE_CLASS_TEXT);
    		typed=1;
    	}else if(typed==1){
    		eSearch.setInputType(InputType.TYPE_CLASS_NUMBER);
    		typed=0;
    	}
    }
    
    
    /**
     * Builds the exclusion clause for this customer's car, or "" when the car is empty or the
     * query fails, in which case nothing is excluded.
     */
    public String getTypedCodes(){
    	String response="";
    	int contador=0;
		try{
			bdAdapter odbAdapter=bdAdapter.getDBAdapterInstance(getApplicationContext());
			odbAdapter.openDataBase();
			Cursor cursor;
			String query;
			query="select productCode from car Where (customerCode=?);";
			cursor=odbAdapter.selectRecordsFromDB(query,new String[]{""+customer[0]});
			if  (cursor.moveToFirst()){
				String response2[]=new String[cursor.getCount()];
				do{
 				   response2[contador]=""+cursor.getString(0);
 				   // Each code adds a clause with single quotes doubled; codes A1 and B'2 give "
 				   // AND productCode != 'A1' AND productCode != 'B''2'".
 				   response+=" AND productCode != \'"+response2[contador].replace("'","''")+"\'";
 				   Log.d("Car",response2[contador]);
 				   contador++;
			    }while(  cursor.moveToNext());
			}
			if(cursor != null && !cursor.isClosed()){cursor.close();}
			odbAdapter.close();
		}catch(Exception e){
		}
    	
		return response;
    	
    }
    
    
    
	/**
	 * Number of car lines for customer[0]; 0 when the query fails.
	 */
	public int getCarElements(){
		int response=0;
		try{
			bdAdapter odbAdapter=bdAdapter.getDBAdapterInstance(getApplicationContext());
			odbAdapter.openDataBase();
			Cursor cursor;
			String query;
			query="select count(*) from car Where (customerCode=?);";
			cursor=odbAdapter.selectRecordsFromDB(query,new String[]{""+customer[0]});
			if  (cursor.moveToFirst()){
				response=cursor.getInt(0);
			}
			if(cursor != null && !cursor.isClosed()){cursor.close();}
			odbAdapter.close();
		}catch(Exception e){
		}
		return response;  

	}
    
	
	
	/**
	 * Copies the lines of order idOrder into the car through toCar, which reprices each line from
	 * the current product values and discounts instead of the stored totals.
	 */
	public void traslateToCar(){
		String orderDetails[][]=getDetailsInfo();
		int size=(orderDetails==null)?0:orderDetails.length;
		for(int j=0;j<size;j++){
			String details[]=getProductsValues(orderDetails[j][0]);
			// A product since removed from products has no values, and its line is left out.
			if(details!=null)
				toCar(orderDetails[j][0],orderDetails[j][1],orderDetails[j][2],orderDetails[j][3],details[0],details[1],details[2],details[3]);
		}
		if(size>0){
			Toast.makeText(this, ""+getResources().getString(R.string.trasladado_al_carrito),Toast.LENGTH_SHORT).show();
		}
	}
	 
	
	 
	/**
	 * Returns productCode, ordered, changed and changeType for each line of idOrder, or null when
	 * there are none or the query fails.
	 */
	public String[][] getDetailsInfo(){
		String retorno[][]=null;
		int contador=0;
		bdAdapter odbAdapter=bdAdapter.getDBAdapterInstance(this);
		try{
			odbAdapter.openDataBase();
			String currentQuery="select productCode,ordered,changed,changeType from orderDetails Where (idorders=?);";
			Log.d("currentQuery",currentQuery);
			Cursor cursor= odbAdapter.selectRecordsFromDB(currentQuery,new String[]{""+idOrder});
			if (cursor.moveToFirst()) {
					int size[]= {cursor.getCount(),4};
					//Cargando los datos en un arreglo
					retorno=new String[size[0]][size[1]];
					do {
						retorno[contador][0]=""+cursor.getString(0);
						retorno[contador][1]=""+cursor.getString(1);
						retorno[contador][2]=""+cursor.getString(2);
						retorno[contador][3]=""+cursor.getString(3);
						contador++;
					}while (cursor.moveToNext());
				}
				if(cursor != null && !cursor.isClosed()){
					cursor.close();
				}	 
			 odbAdapter.close();
		 }catch(Exception e){
		 }
		 
		 return retorno;
	 }
	
	
	
	 
	/**
	 * Returns the customer's price column, tax, discount and points, the order toCar takes them
	 * in; null when the product is gone or the query fails.
	 */
	public String[] getProductsValues(String productCode){
		String retorno[]=null;
		bdAdapter odbAdapter=bdAdapter.getDBAdapterInstance(this);
		try{
			odbAdapter.openDataBase();
			String currentQuery="select price"+customer[12]+",tax,discount,points from products where productCode = ? limit 1;";
		    Cursor cursor= odbAdapter.selectRecordsFromDB(currentQuery,new String[]{""+productCode});
		    if (cursor.moveToFirst()) {
		    	retorno=new String[4];
		    	retorno[0]=""+cursor.getString(0);
		    	retorno[1]=""+cursor.getString(1);
		    	retorno[2]=""+cursor.getString(2);
		    	retorno[3]=""+cursor.getString(3);
		    }
		    if(cursor != null && !cursor.isClosed()){cursor.close();}
		    odbAdapter.close();
		 }catch(Exception e){
		 }
		return retorno;
	 }
	
	 
	
	 /**
	  * Buttons act from their touch listeners, which consume the gesture, so nothing is handled
	  * here.
	  */
	 @Override
	 public void onClick(View arg0){
		
	 }
	    
	 
	 
	    /**
	     * Fills the filter list from getFilters(ind). When that returns null the list keeps its
	     * previous rows, while filterSelected already holds the new code.
	     */
	    public void showFilters(int ind){
			filters=getFilters(ind);
			if(filters!=null){
	    		int size=filters.length;
	    		if(size>0){
	    			text_option=new ArrayList<String>(size);
	    			subtext_option=new ArrayList<String> (size);

	    			Bitmap images[]=new Bitmap[size];
	        		for(int j=0;j<size;j++){
	        			// Same capitalization as product names: first character kept, the rest
	        			// lowercased.
	        			if(filters[j][1].length()>1){ 	filters[j][1]=filters[j][1].substring(0,1)+filters[j][1].substring(1,filters[j][1].length()).toLowerCase(); }
	        			text_option.add(""+filters[j][1]);
	        			subtext_option.add(""+filters[j][2]);
	        			// Only the top menu gets special icons: promotion on row 0, star on row 1,
	        			// like on row 2.
	        			if(filterSelected==0){
	        				if(j==0){
	           					images[j]=ico_promotion;	
	        				}else if(j==1){
	           					images[j]=ico_star;	        					
	        				}else if(j==2){
	           					images[j]=ico_like;	        					
	        				}else{
	           					images[j]=ico_products;
	        				}
	        			}else{
	        				images[j]=ico_products;
	        			}
	        		}
	        		adapterFilter = new ad_menu2(this,android.R.layout.simple_list_item_1,text_option,subtext_option,images);
	        		op_filter.setAdapter(adapterFilter); 
	    		}
			}
	    }
	    
	    
	    
	    /**
	     * Code 0 builds the fixed six-row top menu with live counts. Codes 3, 4 and 5 list
	     * providers, categories and groups from their tables, each with a product count, or null when
	     * the table is empty. Column 0 of each row is the id used by operations 6 to 8. Any other
	     * code returns null.
	     */
	    public String[][] getFilters(int ind){
	    	String response[][]=null;
	    	// Stored as a side effect; onItemClick and onBackPressed read it to know which list is
	    	// showing.
	    	filterSelected=ind;
	    	int size=0;
	    	switch(ind){
	    	case 0:
	    		t_texttitle.setText("Filtrar");
	    		
	    		// Six rows of id, label and count. The first three count products by flag; the
	    		// last three count distinct values in products, not rows of the lookup tables.
	    		int size2[]= {6,3};
	    		response=new String[size2[0]][size2[1]];
	    		
	    		response[0][0]="1";
	    		response[0][1]="Promociones";
	    		response[0][2]=getCountProducts("promotion","1")+" referencias";
        			
				response[1][0]="2";
				response[1][1]="Nuevos";
				response[1][2]=getCountProducts("status","2")+" referencias";
	
				response[2][0]="3";
				response[2][1]="Recomendados";
				response[2][2]=getCountProducts("recommended","1")+" referencias";
	    		
				response[3][0]="4";
				response[3][1]="Marcas";
				response[3][2]=getCountGroups("providerCode")+" marcas";

				response[4][0]="5";
				response[4][1]="Categorías";
				response[4][2]=getCountGroups("idproductCategory")+" categorías";
				
				response[5][0]="6";
				response[5][1]="Familias";
				response[5][2]=getCountGroups("idproductGroup")+" familias";
	    		
	    		break;
	    	case 3:
	    		t_texttitle.setText("Marcas");
	    		// Each sub-list row gets its product count in column 2, replacing the "" set by
	    		// getsubFilters.
	    		response=getsubFilters("providers","providerCode");
				size=(response==null)?0:response.length;	
        		for(int j=0;j<size;j++){
        			response[j][2]=getCountProducts("providerCode",""+response[j][0])+" referencias";   			
        		}
	    		break;
	    	case 4:
	    		t_texttitle.setText("Categorias");
	    		response=getsubFilters("productCategory","idproductCategory");
				size=(response==null)?0:response.length;	
        		for(int j=0;j<size;j++){
        			response[j][2]=getCountProducts("idproductCategory",""+response[j][0])+" referencias";   			
        		}
	    		break;
	    		
	    	case 5:
	    		t_texttitle.setText("Familias");
	    		response=getsubFilters("productGroup","idproductGroup");
				size=(response==null)?0:response.length;	
        		for(int j=0;j<size;j++){
        			response[j][2]=getCountProducts("idproductGroup",""+response[j][0])+" referencias";   			
        		}
	    		break;
		   default:
		   break;
	    	}
	    	return response;
	    	
	    }

	    
	    
	    
	    /**
	     * Back closes layers in order: a sub-list returns to the top menu, the top menu or
	     * discount panel closes, a filtered list returns to operation 0, and only then does the
	     * activity finish. super is not called, so finishing is explicit.
	     */
	    @Override
	    public void onBackPressed() {
			if(filterOn){
				if(filterSelected>0){
					showFilters(0);
				}else{
					filterOn=false;
			      	panel_filter.setVisibility(View.INVISIBLE);
			      	panel_traslucido.setVisibility(View.INVISIBLE);
				}
			}else if(dctoOn){
				dctoOn=false;
	    		panel_add.setVisibility(View.INVISIBLE);
				panel_traslucido.setVisibility(View.INVISIBLE);
			}else{
				if(currentOperation!=0){
					currentOperation=0;
					loadProducts(currentOperation);
				}else{
					finish();
					overridePendingTransition(R.anim.right_in,R.anim.right_out);
				}
			}
	    }
	    
	    

	    
	    /**
	     * param is pasted in as a column name, while value is bound; returns 0 on error.
	     */
	    public int getCountProducts(String param,String value){
	    	int response=0;
	    	
			bdAdapter dbAdapter=bdAdapter.getDBAdapterInstance(mContext);
			try{
			    dbAdapter.openDataBase();
			    String query="select count(*) from products where "+param+"=?;";
			    Log.d("Consulta","consulta:"+query); 
			    Cursor cursor= dbAdapter.selectRecordsFromDB(query,new String[]{""+value});
			    if (cursor.moveToFirst()) {
					response=cursor.getInt(0);
			    }
			    if(cursor != null && !cursor.isClosed()){
			    	cursor.close();
			    }

			    dbAdapter.close();
			 }catch(Exception e){
				 Log.d("ENSQL params",""+e);
			 }
			 return response;
	    }
	    
	    
	    
	    /**
	     * COUNT(DISTINCT ...) skips NULLs, so products without a value are not counted; returns 0
	     * on error.
	     */
	    public int getCountGroups(String param){
	    	int response=0;
	    	
			bdAdapter dbAdapter=bdAdapter.getDBAdapterInstance(mContext);
			try{
			    dbAdapter.openDataBase();
			    
			    String query="select count(DISTINCT("+param+")) from products;";
			    Log.d("Consulta","Consulta: "+query); 
			    
			    Cursor cursor= dbAdapter.selectRecordsFromDB(query,null);
			    if (cursor.moveToFirst()) {
					response=cursor.getInt(0);
			    }
			    if(cursor != null && !cursor.isClosed()){
			    	cursor.close();
			    }

			    dbAdapter.close();
			 }catch(Exception e){
				 Log.d("ENSQL params",""+e);
			 }
			 return response;
	    }
	    
	    
	    
	    
	    /**
	     * Reads the rows of table param whose name is not empty, taking column 0 as the id and
	     * column 1 as the label; returns null when no rows match or the query fails.
	     */
	    public String[][] getsubFilters(String param,String pkey){
	    	String response[][]=null;
	    	int contador=0;
	    	
			bdAdapter dbAdapter=bdAdapter.getDBAdapterInstance(mContext);
			try{
			    dbAdapter.openDataBase();
			    
			    String query="select * from "+param+" WHERE name!= '';";
			    Log.d("Consulta:","Consulta:"+query);
			    
			    Cursor cursor= dbAdapter.selectRecordsFromDB(query,null);
			    if (cursor.moveToFirst()) {
					int size[]= {cursor.getCount(),3};
					//Cargando los datos en un arreglo
					response=new String[size[0]][size[1]];
					do {
						response[contador][0]=cursor.getString(0);
						response[contador][1]=cursor.getString(1);
						response[contador][2]="";
						contador++;
					}while (cursor.moveToNext());
			    }
			    if(cursor != null && !cursor.isClosed()){
			    	cursor.close();
			    }
			    dbAdapter.close();
			 }catch(Exception e){
				 Log.d("ENSQL params",""+e);
			 }
			 return response;
	    }
	    
}
