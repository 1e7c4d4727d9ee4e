/*
 * Shows the locally stored product catalog as a list, lets the user search it and record a
 * requested load quantity per product, and refreshes the catalog from a server. onCreate wires the
 * buttons and calls loadProducts, which reads the products table through getProductsInfo
 * (operations 1 and 2 leave out every code already in requestStock, using getTypedCodes) and
 * builds the text lists and icons for the ad_menu3 adapter. Tapping a row opens mostrarLector,
 * whose Enter key calls toRequest to insert into requestStock and then reload with the current
 * operation. downloadProducts fetches the catalog on a worker thread and hands an "OK" reply to
 * saveProducts, which rewrites the products table and reloads with operation 0.
 */
package com.veldeza.pmarket3;

import adapter.veldeza.pmarket.ad_menu3;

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
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import bd.veldeza.pmarket.bdAdapter;
import bd.veldeza.pmarket.bdFunctions;

import java.util.ArrayList;

import utils.veldeza.pmarket.Post;
import utils.veldeza.pmarket.utilidades;

/**
 * Registered as click listener for the four buttons, but onClick is empty; every button action
 * runs in its own touch listener on ACTION_UP.
 */
public class productAll extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener{

	
	
	/**
	 * Holds the live screen from onCreate until it is closed through the close button or back,
	 * when it is set back to null.
	 */
	public static productAll oProductsAll;
	
	/**
	 * Toolbar buttons; each touch listener swaps a pressed image on ACTION_DOWN and restores the
	 * normal one on ACTION_UP or ACTION_CANCEL.
	 */
	ImageView bt_close;
	ImageView bt_car;
	ImageView bt_sincro;
	ImageView bt_keyboard;
	
	EditText eSearch;
	/**
	 * e_cargue and e_current live in the dialog view inflated by mostrarLector and are reassigned
	 * each time the dialog opens.
	 */
	EditText e_cargue, e_current;
	Context mContext;
	
	 /**
	  * Product list; its adapter is rebuilt on every loadProducts call that finds rows.
	  */
	 ListView op_products;
	
	 /**
	  * Replaced on each load, so the list never holds on to rows from an earlier query.
	  */
	 ad_menu3 adapterMenu;
	 
	// products
	 ArrayList<String>  elements;
	 /**
	  * elements holds display names, elements2 the code and stock line, elements3 the price text;
	  * all are filled in the same loop, so index j in each matches products[j] and images[j].
	  */
	 ArrayList<String>  elements2;
	 ArrayList<String>  elements3;
	 /**
	  * One icon per row, chosen from the promotion and recommended flags.
	  */
	 Bitmap[] images;
	 /**
	  * Rows from getProductsInfo with 11 columns in query order: 0 productCode, 1 name, 2 price1,
	  * 3 stock, 4 tax, 5 discount, 6 points, 7 providerCode, 8 promotion, 9 recommended, 10
	  * initialStock; null when the query found no rows or threw.
	  */
	 String [][] products=null;
	 
	 //info 
	 String[] currentCustomer=null;
	 
	 /**
	  * t_route shows the product total; t_prod shows the total line inside the load dialog.
	  */
	 TextView t_route=null;
	 TextView t_prod=null;
	 
	 /**
	  * Shows the number of requestStock rows in parentheses, refreshed on every getProductsInfo
	  * call.
	  */
	 TextView t_elements=null;
	
	// dBASE

		String result= null;
		/**
		 * Shown while a download or save runs and hidden when each ends; b_save is set as its
		 * image during saveProducts.
		 */
		ImageView ind_display;
		ProgressBar progressBar;
		Bitmap b_upLoad,b_save,b_download;
		
		//interface
		int itemIndicador=0;
		/**
		 * Last SQL text built by getProductsInfo; an operation outside 0-2 leaves the previous
		 * query in place.
		 */
		String currentQuery="";
		/**
		 * Set from the search box on Enter and read only by operation 2.
		 */
		String searchParam="";
		int typed=0;			// 0 numeric  1 alfanumerica

				int currentOperation=1;                       // 0 todos   1 sin solicitados    2 search
				Bitmap[] imagesCar=new Bitmap[11];

				AlertDialog bulds;
				Bitmap currentImage=null;
				
				
				//PMarket
				String method=null;
	    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// The layout must be set before any findViewById, and t_elements must be found before
		// loadProducts, since getProductsInfo writes to it.
		setContentView(R.layout.product_all);
		t_route=(TextView)findViewById(R.id.t_route);
		
		t_elements=(TextView)findViewById(R.id.t_elements);
		
		// INFO
		
		ind_display=(ImageView)findViewById(R.id.ind_display);
	       progressBar = (ProgressBar)findViewById(R.id.progressBar);
	       // Decoded once here so saveProducts can switch the indicator image without decoding
	       // again.
	       b_save=BitmapFactory.decodeResource(getResources(), R.drawable.ind_save);
	       b_download=BitmapFactory.decodeResource(getResources(), R.drawable.ind_sync);
		//
		Bundle extras = getIntent().getExtras();                                  //Obtenemos datos enviados en el intent.
		
        // Without extras currentCustomer stays null and t_route keeps its layout text until the
        // next assignment.
        if(extras !=null)
        {
        	// Expects a String[] under "customer"; index 1 must exist or this line throws.
        	currentCustomer= (String[])extras.get("customer");        	
            t_route.setText(""+currentCustomer[1]);
        }
	
		// mContext is used by dialogs, toasts and the download threads.
		mContext=this;
		oProductsAll=this;
		
		// Replaces the customer text set above with the product total from getCount, e.g. "250 "
		// followed by the productos string.
		t_route.setText(getCount()+" "+getResources().getString(R.string.productos));

		
		//Edit Search	
		eSearch = (EditText) findViewById(R.id.et_search);
		
		
		//Search con tecla Enter
		 eSearch.setOnKeyListener(new View.OnKeyListener()
		{
		    @Override
		    public boolean onKey(View v, int keyCode, KeyEvent event)
		    {
		        // Only an Enter key-down runs the search; returning true consumes it so the key
		        // has no other effect on the box.
		        boolean changed = false;
		        if ((event.getAction() == KeyEvent.ACTION_DOWN)  && (keyCode == KeyEvent.KEYCODE_ENTER))
		        {
		        	// searchParam must be set before loadProducts(2) because getProductsInfo reads
		        	// it to build the LIKE filter.
		        	searchParam ="" + eSearch.getText().toString();
		     	   loadProducts(2);
		     	  // The box is cleared only after the query has captured its text.
		     	  eSearch.setText("");
		     	 
		     		// Hides the soft keyboard so the filtered list is visible.
		     		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		    		imm.hideSoftInputFromWindow(eSearch.getWindowToken(), 0);
		     	  changed = true;
		        }
		        return changed;
		    }

			
		});
		
		 //ButonClose Configuration
				bt_close=(ImageView)findViewById(R.id.bt_close);
				bt_close.setOnClickListener(this);
				// Returning true from onTouch consumes every event, so the close action happens
				// here on ACTION_UP rather than through onClick.
				bt_close.setOnTouchListener(new View.OnTouchListener() {
					   public boolean onTouch(View v, MotionEvent e) {
					      switch (e.getAction()) {
					         case MotionEvent.ACTION_DOWN: {
					         bt_close.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_close1));   
					         break;
					         }
					         case MotionEvent.ACTION_UP: {
					        	 bt_close.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_close0));
					        	 // While a search is shown, close goes back to the unfiltered list
					        	 // (operation 1) instead of leaving the screen, the same rule as
					        	 // onBackPressed.
					        	 if(currentOperation==2)
										{
									  	loadProducts(1);
										}else
										{
											// The static reference is cleared after finish so the
											// closed screen is not reached through it.
											finish();
											overridePendingTransition(R.anim.right_in,  R.anim.right_out);
											oProductsAll=null;
										}
					        	 
					         break;
					         }
					         case MotionEvent.ACTION_CANCEL: {
					         bt_close.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_close0));
					         break;
					         }
					         default: break;
					      }
					      return true;
					   }
					});	
		
		
		// carshopm	
			bt_car=(ImageView)findViewById(R.id.bt_carshop);
			bt_car.setOnClickListener(this);
			bt_car.setOnTouchListener(new View.OnTouchListener() {
			   public boolean onTouch(View v, MotionEvent e) {
			      switch (e.getAction()) {
			         case MotionEvent.ACTION_DOWN: {
			         bt_car.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_car1));   
			         break;
			         }
			         case MotionEvent.ACTION_UP: {
			        	 bt_car.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_car0));
			        		
			        	  // Opens the carRequest screen on release; this screen stays on the back
			        	  // stack.
			        	  Intent i = new Intent(productAll.this, carRequest.class);
						  startActivity(i);
						  overridePendingTransition(R.anim.left_in,  R.anim.left_out);
			           	 
			         break;
			         }
			         case MotionEvent.ACTION_CANCEL: {
			        	 bt_car.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_car0));
			         break;
			         }
			         default: break;
			      }
			      return true;
			   }
			});	
		
			// Cloud		
			bt_sincro=(ImageView)findViewById(R.id.bt_cloud);
			bt_sincro.setOnClickListener(this);
			bt_sincro.setOnTouchListener(new View.OnTouchListener() {
			   public boolean onTouch(View v, MotionEvent e) {
			      switch (e.getAction()) {
			         case MotionEvent.ACTION_DOWN: {
			         bt_sincro.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_cloud1));   
			         break;
			         }
			         case MotionEvent.ACTION_UP: {
			        	 bt_sincro.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_cloud0));
			        	 
			        	 // Starts a catalog download on release; the result arrives later through
			        	 // the download handler.
			        	 downloadProducts();
			           	 
			         break;
			         }
			         case MotionEvent.ACTION_CANCEL: {
			        	 bt_sincro.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_cloud0));
			         break;
			         }
			         default: break;
			      }
			      return true;
			   }
			});	
		
			// Keyboard		
			bt_keyboard=(ImageView)findViewById(R.id.bt_keyboard);
			bt_keyboard.setOnClickListener(this);
			bt_keyboard.setOnTouchListener(new View.OnTouchListener() {
			   public boolean onTouch(View v, MotionEvent e) {
			      switch (e.getAction()) {
			         case MotionEvent.ACTION_DOWN: {
			         bt_keyboard.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_keyboard1));   
			         break;
			         }
			         case MotionEvent.ACTION_UP: {
			        	 bt_keyboard.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_keyboard0));
			        	 // Toggles the search box between numeric and text input.
			        	 setTyped();
			           	 
			         break;
			         }
			         case MotionEvent.ACTION_CANCEL: {
			        	 bt_keyboard.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_keyboard0));
			        		 
			         break;
			         }
			         default: break;
			      }
			      return true;
			   }
			});	
		
			op_products=(ListView)findViewById(R.id.lm_principal);	
			// Row taps go to onItemClick, which opens the load dialog for that row.
			op_products.setOnItemClickListener(this);	
			// The first load hides products already in requestStock.
			loadProducts(1);	                                         //0 todos    1 sin solicitados   2 search
			
			// OCULTAR KEYBOARD			
			     InputMethodManager inputManager = (InputMethodManager)
			     mContext.getSystemService(Context.INPUT_METHOD_SERVICE);  
			     // HIDE_NOT_ALWAYS keeps the keyboard from showing as the screen opens with the
			     // search box focused.
			     inputManager.hideSoftInputFromWindow(eSearch.getWindowToken(),  InputMethodManager.HIDE_NOT_ALWAYS);   
		}


	/**
	 * Fills the list for an operation (0 all, 1 without requested products, 2 search) or, when no
	 * rows come back, clears the list and offers to download the catalog.
	 */
	public void loadProducts(int operation)            // 1 sin solicitados 0 todos 2 search
	{
		// Stored first so later reloads (toRequest) and the close and back handlers know which
		// view is shown.
		currentOperation=operation;
		//Obtenemos los datos para los MenuItems
				products=getProductsInfo(operation);
		// CONFIG ADAPTER
		if(products!=null)
				{
						// All lists are sized to the row count; products itself is edited in place
						// below, so its name and price cells change too.
						int size=products.length;     
						
						 
						  elements = new ArrayList<String>(size);
						  elements2 = new ArrayList<String>(size);
						  elements3 = new ArrayList<String>(size);
						 	 					 					 
						 	images =new Bitmap[size];
						  
							// The three icons are decoded once per load and the same Bitmap is
							// shared by every row that uses it.
							Bitmap imgTemp= BitmapFactory.decodeResource(getResources(), R.drawable.img_product);
							Bitmap imgTempProm= BitmapFactory.decodeResource(getResources(), R.drawable.img_promotion);
						    Bitmap imgTempR= BitmapFactory.decodeResource(getResources(), R.drawable.img_like);
								
						 	 
						 	 // Stock minus initial stock for the current row.
						 	 int diferencia=0;
						 	 
						    for (int j = 0; j < size ; j++) 
						    {
						    	   	       		
				           		// 1 lista principal
				           		if(products[j][1].length()>1){products[j][1]=products[j][1].substring(0, 1)+products[j][1].substring(1, products[j][1].length()).toLowerCase();}
				           		elements.add(""+products[j][1]);
				           		
				           		// 2 lista descripcion				   				           	 				
				           			
				           			if(products[j][2].equals("")){products[j][2]=""+getResources().getString(R.string.sin_descripcion);}
				           			
				           		// Both columns must parse as integers; e.g. stock 12 and initial
				           		// 10 give 2, shown as "( +2 )", while stock 7 and initial 10 give
				           		// -3, shown as "( -3 )".
				           		diferencia=(Integer.parseInt(""+products[j][3])-Integer.parseInt(""+products[j][10]));
				           		if(diferencia>0)
				           			
				           		{
				           			// The plus sign is added by hand only for positive values; a
				           			// negative number already carries its minus sign and zero
				           			// prints as "( 0 )".
				           			elements2.add(products[j][0]+"  Disp: "+products[j][3]+"  Ini: "+products[j][10]+"  ( +"+diferencia+" )");
				           		}else
				           		{
				           			elements2.add(products[j][0]+"  Disp: "+products[j][3]+"  Ini: "+products[j][10]+"  ( "+diferencia+" )");
				           		}
				           		//
				           			elements3.add("$"+products[j][2]);
				           																	    	
				           		// Recommended ("1" in column 9) takes precedence over promotion
				           		// (column 8); rows with neither get the plain product icon.
				           		if(products[j][9].equalsIgnoreCase("1"))
				           		{
				           			images[j] = imgTempR;	
				           		}else
				           		{
				           			if(products[j][8].equalsIgnoreCase("1"))
				           			{
				           				images[j] = imgTempProm;
				           			}else
				           			{
				           				images[j] = imgTemp;
				           			}
				           		}				           			
										           	
						    }			    
						
						// The adapter receives the three lists and the icon array built above, so
						// their order must stay aligned with products.
						adapterMenu = new ad_menu3(this,android.R.layout.simple_list_item_1, elements,elements2,elements3,images);							
						op_products.setAdapter(adapterMenu);	    
								
				}else
				{
					// No rows (or a failed query): the old rows are cleared so a search with no
					// match shows an empty list rather than the previous results.
					if(adapterMenu!=null){adapterMenu.clearAdapter();}
					
					//-----------------------------------------------DESEAS SINCRONIZAR PRODUCTOS --------------------------------
					new AlertDialog.Builder(mContext)
	            	.setIcon(android.R.drawable.ic_dialog_info)
	            	.setTitle(""+getResources().getString(R.string.sincronizacion))
	            	.setMessage(""+getResources().getString(R.string.desea_sincronizar_productos))
	            	
	            	.setPositiveButton(""+getResources().getString(R.string.si),new DialogInterface.OnClickListener()

	            		{public void onClick(DialogInterface arg0, int arg1)
	            			{downloadProducts();
	            			}})

	            	.setNegativeButton(""+getResources().getString(R.string.no), null)
	           
	            	.show();//----------------------------------------------------------------------------------------------
			}
			 						
			
			
	}
	
	
 /**
  * Drops the row at ind from the three text lists and rebuilds the adapter over them.
  */
 public void removeProduct(int ind)
 {
	 elements.remove(ind);
	 elements2.remove(ind);
	 elements3.remove(ind);
	 adapterMenu = new ad_menu3(this,android.R.layout.simple_list_item_1, elements,elements2,elements3,images);
	 op_products.setAdapter(adapterMenu);
	 
 }
	
	 // PRODUCTS INFO ---------------------------------------------------------------------------------------------------------------------------
	  
	
	 
	 public String[][] getProductsInfo(int operation)
	 {	
		 String[][] retorno =null;
		 int contador=0;
		 // Built before this method opens its own adapter, since getTypedCodes opens and closes
		 // the database on its own.
		 String join=""+getTypedCodes();
		 bdAdapter oBdAdapter;
   		 oBdAdapter= bdAdapter.getDBAdapterInstance(productAll.this);    // adaptador
		 try {
			 
			 oBdAdapter.openDataBase();
			 Cursor myCursor;
			 // comillas escapadas para el literal SQL
			 String safeParam=searchParam.replace("'", "''");
				    	    				    	   
                    // All three queries select the same 11 columns in the same order, sort by name
                    // and return at most 500 rows; join appends the exclusion clauses for
                    // requested products in operations 1 and 2 only.
                    if(operation==0){currentQuery="select productCode,name,price1,stock,tax,discount,points,providerCode,promotion,recommended,initialStock from products order by name ASC limit 500;";}// Todos
				    	else
				    	if(operation==1){currentQuery="select productCode,name,price1,stock,tax,discount,points,providerCode,promotion,recommended,initialStock from products where (productCode <>'0'"+join+") order by name ASC  limit 500;";}// Carga inicial
				    	else
				    	if(operation==2){currentQuery="select productCode,name,price1,stock,tax,discount,points,providerCode,promotion,recommended,initialStock from products where ((name like '%"+safeParam+"%' or productCode like '%"+safeParam+"%') AND (productCode <>'0'"+join+")) order by name ASC limit 500;";}// Search
				    
				   // No selection arguments are passed; every value is already inlined in the SQL
				   // text.
				   myCursor=oBdAdapter.selectRecordsFromDB(currentQuery, null);
			
				    
				    
				      // With no rows retorno stays null, which makes loadProducts show the sync
				      // dialog.
				      if (myCursor.moveToFirst()) {
				    	       int items=myCursor.getCount();
				      			  		int items2=11;
				      			  			// Sized from the cursor count, with one slot for each
				      			  			// of the 11 selected columns.
				      			  			retorno=new String[items][items2];
				      			  				do{
				      			  			  			       
				      			  				    // The empty-string prefix turns a null column into
				      			  				    // the text "null".
				      			  				    for(int j=0;j<11;j++){retorno[contador][j]=""+myCursor.getString(j);}				      			  								      			  						 
				      			         	            contador=contador+1;		
				    	           				        }while(myCursor.moveToNext());
				    	          		}
				      // The cursor and database are closed before returning; an exception skips
				      // this and leaves retorno as built so far.
				      if(myCursor!=null && !myCursor.isClosed()){myCursor.close();}
				    oBdAdapter.close();
			} catch (Exception e) {}
		 // Runs even when the query failed, so the request counter is refreshed on every load.
		 t_elements.setText("("+getRequestElements()+")");
		 return retorno;
	 
	 }
	 
	 /**
	  * Returns the number of products whose code is not '0', or 0 when the query fails.
	  */
	 public int getCount()
	 {
		int retorno=0;
		 bdAdapter oBdAdapter;
   		 oBdAdapter= bdAdapter.getDBAdapterInstance(productAll.this);    // adaptador
		 try {
			 
			 oBdAdapter.openDataBase();
			 Cursor myCursor;
				    	    				    	   
				    	 String query="select count(*) from products where productCode<>'0';";
				    
				   myCursor=oBdAdapter.selectRecordsFromDB(query, null);
			
				    
				    
				      // count(*) yields a single row, so the loop assigns once.
				      if (myCursor.moveToFirst()) {
				    	       do{
				      			  				    retorno=myCursor.getInt(0);
				    	          				        }while(myCursor.moveToNext());
				      }
				    	          		
				      if(myCursor!=null && !myCursor.isClosed()){myCursor.close();}
				    oBdAdapter.close();
			} catch (Exception e) {}
		 
		 return retorno;
	 }
	 
	 // OTROS ===============================================================================================================
	 
		public void onBackPressed () 
		{
			 // Mirrors the close button: in search mode return to operation 1, otherwise finish
			 // with the slide-out animation.
			 if(currentOperation==2)
				{
				loadProducts(1);
				}else
				{
					finish();
					overridePendingTransition(R.anim.right_in,  R.anim.right_out);
					
					
					oProductsAll=null;
				}
			 
		}

	@Override
	
	public void onItemClick(AdapterView<?> arg0, View arg1, int posicion, long arg3) 
	{
		 // posicion indexes products directly, which holds because the adapter was built from the
		 // same array in the same order.
		 if(posicion>=0 && products!=null)
		  
		 {		
			 
			 
			 // mostramos lector de cargue		 
			 mostrarLector(posicion);
		 }
			 
	
		}

	@Override
	public void onClick(View arg0) 
	{
			
		}


    /**
     * typed tracks the current mode; each call switches to the other mode and updates it.
     */
    public void setTyped()
    	{ // 0 numeric  1 alfanumerica
    		
    		if(typed==0){eSearch.setInputType(InputType.TYPE_CLASS_TEXT);typed=1;}else
    			if(typed==1){eSearch.setInputType(InputType.TYPE_CLASS_NUMBER);typed=0;}
    	}
	
	/**
	 * Builds and shows a dialog for row ind with the current stock and a suggested load, and saves
	 * the entered amount on Enter.
	 */
	public void mostrarLector(int ind)
	{	itemIndicador=ind; 
				 View addView = getLayoutInflater().inflate(R.layout.l_request, null);
				 
				 
				 t_prod=(TextView)addView.findViewById(R.id.t_cargue);
 
				 
				 e_current=(EditText)addView.findViewById(R.id.e_current);				 
				 e_cargue=(EditText)addView.findViewById(R.id.e_cargue);
				 
				 // e_current shows stock (column 3).
				 e_current.setText(""+products[ind][3]);	
				 // Suggested load is initial stock minus current stock, e.g. initial 10 and stock
				 // 7 give 3; it is negative when stock is above initial.
				 e_cargue.setText(""+(Integer.parseInt(""+products[ind][10])-Integer.parseInt(""+products[ind][3])));
				 // Shows the initial stock as the total.
				 t_prod.setText(""+getResources().getString(R.string.total)+": "+products[ind][10]);
				 
				 // Focus goes to the load field so the forced keyboard below types into it.
				 e_cargue.requestFocus();
				 //Cargue con tecla Enter
				 e_cargue.setOnKeyListener(new View.OnKeyListener()
				{
				    @Override
				    public boolean onKey(View v, int keyCode, KeyEvent event)
				    {
				        boolean changed = false;
				        // Only Enter key-down saves; returning true consumes it.
				        if ((event.getAction() == KeyEvent.ACTION_DOWN)  && (keyCode == KeyEvent.KEYCODE_ENTER))
				        {

				        	// The dialog is hidden, not dismissed; bulds is replaced with a new
				        	// dialog on the next row tap.
				        	bulds.hide();
				        		        	
				        	InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				    		imm.hideSoftInputFromWindow(e_cargue.getWindowToken(), 0);
				        				        
				    		 // An empty field or exactly "0" is rejected with a toast and nothing
				    		 // is written.
				    		 if(e_cargue.getText().toString().equals("") || e_cargue.getText().toString().equals("0"))
										 {
								        	 Toast.makeText(mContext,""+getResources().getString(R.string.no_agregado),Toast.LENGTH_SHORT).show();
										 }
								        	
										 else
										 {		
				    		
				    			// Order matches toRequest's parameters: code, initial stock
				    			// (column 10), current stock (column 3), then the typed amount.
				    			toRequest(products[itemIndicador][0],products[itemIndicador][10],products[itemIndicador][3],""+e_cargue.getText());								        	 
				    		
										 }
				    		
				        	
				        	
				           
				     	  changed = true;
				        }
				        return changed;
				    }

					
				});
				 // Kept in bulds so the Enter handler above can hide it.
				 bulds=new AlertDialog.Builder(this)
								.setIcon(R.drawable.ic_launcher)
								.setTitle(""+getResources().getString(R.string.cargue))
								.setView(addView)								
								.show();
				 
				// MOSTRAR LA TECLA INMEDIATAMENTE ----------------------------------------------------------------
			     InputMethodManager inputManager = (InputMethodManager)
			     getSystemService(Context.INPUT_METHOD_SERVICE);  
			     // Forces the soft keyboard open right away for the load field.
			     inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY); // FORZANDO TECLADO	 
			
				
	}
	
	 /**
	  * Inserts one requestStock row for the product if none exists yet and returns true only in
	  * that case; the list is reloaded either way.
	  */
	 public boolean toRequest(String productCode,String initial,String current,String request)
	  {
		 boolean retorno=false;
		  	
		 try {
					
			 // Checked before opening this method's own adapter; -1 means the product has no
			 // request yet.
			 int esta=existe(productCode);
					
				        bdAdapter oBdAdapter;
				   		oBdAdapter= bdAdapter.getDBAdapterInstance(getApplicationContext());    // adaptador
				   		oBdAdapter.openDataBase();
								
						// Values are stored as given, including the typed request text.
						ContentValues cv=new ContentValues();
						
						cv.put("productCode",productCode);			 
						cv.put("initial",initial);
						cv.put("current",current);
						cv.put("request",request);
						
						// no existe
						if(esta==-1)
						{  								
							// Nothing is written when a request for the code already exists, so a
							// second entry for the same product is dropped.
							oBdAdapter.insertarRegistrosEnDB("requestStock", null, cv);	//insertar
							
			  				Toast.makeText(productAll.this, ""+getResources().getString(R.string.agregado), Toast.LENGTH_SHORT).show();
			  				
			  				retorno=true;
			  				
			  				
						}
						
						 
						 oBdAdapter.close();
						 // Reloading with the same operation reruns getProductsInfo, whose
						 // exclusion list now contains the new code, so the product leaves the
						 // list (in operations 1 and 2) and the counter rises.
						 loadProducts(currentOperation);
				
					}  
					 catch (Exception e)
						{
							// Any exception is shown as a toast and the method returns false.
							Toast.makeText(productAll.this, " Error "+e, Toast.LENGTH_SHORT).show();
							}     
						
						
			return retorno;
		}
	 
	 /**
	  * Returns the idrequestStock of the first request row for productCode, or -1 when there is
	  * none or the query fails.
	  */
	 public int existe(String productCode)
	 {
		 int retorno=-1;
		 
		 try 
		 {
			 
		 bdAdapter oBdAdapter;
	   	 oBdAdapter= bdAdapter.getDBAdapterInstance(getApplicationContext());    // adaptador
		 oBdAdapter.openDataBase();
		 Cursor myCursor; 
		 
		  
		    
		    // Quotes in the code are doubled to keep the SQL literal intact.
		    String query="select idrequestStock from requestStock Where productCode='"+productCode.replace("'", "''")+"';";
		    myCursor=oBdAdapter.selectRecordsFromDB(query, null);
		    
		    if (myCursor.moveToFirst()) 
		    {    		
		    	retorno=myCursor.getInt(0);
		    }
		    

		    if(myCursor!=null && !myCursor.isClosed()){myCursor.close();}
							          
		      oBdAdapter.close(); 
		      
			
		 }catch (Exception e) {}
		 return retorno;
	 }	 
	 
	 /**
	  * Counts all requestStock rows; returns 0 on failure.
	  */
	 public int getRequestElements()
	 {
		 int response=0;
		 
		 try 
		 {
			 
		 bdAdapter oBdAdapter;
	   	 oBdAdapter= bdAdapter.getDBAdapterInstance(getApplicationContext());    // adaptador
		 oBdAdapter.openDataBase();
		 Cursor myCursor; 
		 
		  
		    
		    String query="select count(*) from requestStock;";
		    myCursor=oBdAdapter.selectRecordsFromDB(query, null);
		    
		    if (myCursor.moveToFirst()) 
		    {    		
		    	
		    	response=myCursor.getInt(0);
		    }
		    

		    if(myCursor!=null && !myCursor.isClosed()){myCursor.close();}
							          
		      oBdAdapter.close(); 
		      
			
		 }catch (Exception e) {}
		 
		 return response;
	 }
	 
	 /**
	  * Builds the SQL fragment that excludes requested products, one clause per requestStock row,
	  * e.g. codes A1 and B2 give " AND productCode != 'A1' AND productCode != 'B2'"; an empty
	  * table or a failure gives "".
	  */
	 public String getTypedCodes()
	  {
		  String retorno="";
		  
		  int contador=0;
		  
		  try 
		  	{
			  bdAdapter oBdAdapter;
		   	  oBdAdapter= bdAdapter.getDBAdapterInstance(getApplicationContext());    // adaptador
			  oBdAdapter.openDataBase();
			  Cursor myCursor; 
			  
			   
			    
			    String query="select productCode from requestStock;";
			    myCursor=oBdAdapter.selectRecordsFromDB(query, null);
			    
			    if (myCursor.moveToFirst()) 
			    {    		
			    	  int items=myCursor.getCount();
			    	  String[] response=new String[items];
			    
				    	do
				    	{       
				    		response[contador]=""+myCursor.getString(0);
				    		
				    		// Each code has its quotes doubled before it is placed inside the
				    		// literal.
				    		retorno=retorno+" AND productCode != '"+response[contador].replace("'", "''")+"'";
				    		
				    		Log.d("Car",response[contador]);
						    contador=contador+1;
				    	}while (myCursor.moveToNext());
			            
			    }
			    
			    
			    if(myCursor!=null && !myCursor.isClosed()){myCursor.close();}
								          
			      oBdAdapter.close(); 
			      
				
			 }catch (Exception e) {}
	  
	  	  Log.d("Join", retorno);
		  return retorno; 
	  }
	 
	 //-- CONNECTION -----------------------------------------------------------------------
	 
	 public void downloadProducts()
		{
			// Cleared so the handler never acts on a reply from an earlier download.
			result=null;
			progressBar.setVisibility(View.VISIBLE);
			ind_display.setVisibility(View.VISIBLE);
			Toast.makeText(mContext,""+getResources().getString(R.string.descargando_productos),Toast.LENGTH_SHORT).show();
			//...................................................................................................................................
			  
			  //SEGUNDO PLANO ---------------------------------------------------------
			  Runnable runnable = new Runnable()
			  {  
			   // Runs on a worker thread, so the network call does not block the screen; all view
			   // work goes through runOnUiThread or the handler.
			   public void run()
			   {
				 
				   bdFunctions oBdFunctions=new bdFunctions();
				   // Seller code is field 0 of the local info read by bdFunctions.
				   String sellerCode=""+oBdFunctions.getMyInfoParam(mContext,0);
				   
				   
				   // Parameters are listed as name, value pairs: sellerCode and database.
				   ArrayList<String> parametros = new ArrayList<String>();			
				   parametros.add("sellerCode");
				   parametros.add(""+sellerCode);
				   parametros.add("database");
				   parametros.add(""+oBdFunctions.getParams(mContext, "databaseServer"));
				   
				   
				   try 
			       {
					   Post post=new Post();
					   // The endpoint is the stored urlAsigned value followed by the download
					   // path; the reply text lands in the shared result field.
					   result = post.getServerData(parametros,oBdFunctions.getParams(mContext, "urlAsigned")+"/mobile_sp/syncro/down_productsx.php");
					    
			       } catch (Exception e)
			       {
			       	// Toasts must run on the UI thread; result stays null here, so the handler
			       	// also reports the connection error.
			       	runOnUiThread(new Runnable() {
			       		public void run() {
			       			Toast.makeText(mContext,""+getResources().getString(R.string.error_de_conexion),Toast.LENGTH_SHORT).show();
			       		}
			       	});
			       }
				  
				   // Sent whether the call worked or failed, so the handler always hides the
				   // indicators and acts on result.
				   myHandle.sendEmptyMessage(0); 
			   
			   }//FIN RUN
			  
			  
			   //Handle de la respuesta del hilo -------------------------------------------------------
			   Handler myHandle = new Handler()
			   {  
				// The handler is created when the Runnable is built in downloadProducts on the UI
				// thread, so this method runs on that thread and may touch views.
				public void handleMessage(Message msg)
				{	
				 // Server replies: null or "Fail" means connection error, "" does nothing, text
				 // starting with "<!" is treated as an HTML error page, "notValid" is only logged,
				 // text starting with "OK" is saved, and text starting with "none" shows
				 // productos_no_asignados.
				 if(result!=null && !result.equalsIgnoreCase("Fail"))
				 {
					
					Log.d("Productos descargados:",""+result);
					
					// Indicators are hidden here for every non-null, non-"Fail" reply; an "OK"
					// reply shows them again in saveProducts.
					progressBar.setVisibility(View.INVISIBLE);
					ind_display.setVisibility(View.INVISIBLE);
										
					if(!result.equalsIgnoreCase(""))
					{
							
						
							// Checked before the other prefixes, since an HTML page is not a valid
							// reply.
							if(result.startsWith("<!"))
							{
								Toast.makeText(mContext,"Error 404",Toast.LENGTH_SHORT).show();
							}else
							{
								if(result.equalsIgnoreCase("notValid"))
								{
									Log.d("Error","Error en la descarga");
								}
								else
								if(result.startsWith("OK"))
								{
									
									// Parsing and saving continue on another worker thread started
									// by saveProducts.
									saveProducts(result);
								
									
								}else
								if(result.startsWith("none"))
								{
									Toast.makeText(mContext,""+getResources().getString(R.string.productos_no_asignados),Toast.LENGTH_SHORT).show();// no hay productos
								}										
							}										
						
					}
				 }else
				 {
					 // A null or "Fail" reply hides the indicators and shows the connection error.
					 progressBar.setVisibility(View.INVISIBLE);
					 ind_display.setVisibility(View.INVISIBLE);
					 
					 Toast.makeText(mContext,""+getResources().getString(R.string.error_de_conexion),Toast.LENGTH_SHORT).show();
				 }	//
				 
				}// FIN HANDLE MESSAGE
				};//FIN HANDLER RESPUESTA   
				  
				                
			  };//FIN RUNNABLE           
			  
				// A new thread is started for each download request.
				Thread mythread = new Thread(runnable);
				mythread.start(); 
				 
				//FIN SEGUNDO PLANO
			
			//.......................................................................................................................................
		
				
		}
	 
	 /**
	  * Shows the save indicator, then rewrites the products table from the shared result on a
	  * worker thread and reloads the list with all products.
	  */
	 public void saveProducts(String content)
		{
			
		
			progressBar.setVisibility(View.VISIBLE);
			// The indicator switches to the save image while rows are written.
			ind_display.setImageBitmap(b_save);
			ind_display.setVisibility(View.VISIBLE);
			
			Toast.makeText(mContext,""+getResources().getString(R.string.guardando_productos),Toast.LENGTH_SHORT).show();
			
				//...................................................................................................................................
			
			  //SEGUNDO PLANO ---------------------------------------------------------
			  Runnable runnable = new Runnable()
			  {  
			   public void run()
			   {
				   
				   // Replies of 20 characters or fewer skip parsing and the completion step below,
				   // so the list is not reloaded and the indicators stay visible.
				   if(result.length()>20){
	    			      			
			      	utilidades oUtilidades=new utilidades();
			      	// Records are separated by '*' and the first segment (the reply header) is
			      	// skipped by starting at 1, e.g. "OK*A1|...*B2|..." yields records for A1 and
			      	// B2.
			      	String[] vect=oUtilidades.segmentarBy(result,'*');
			      	// Every product row is deleted before the records are written, so products
			      	// missing from the reply do not remain.
			      	clearProducts();
			      	String[] vect2;
			      	
			      	int esta;
			      	
			    	for(int j=1;j<vect.length;j++)
			    	{     		
			    						// Fields of a record are separated by '|'; field 0 is the
			    						// product code.
			    						vect2=oUtilidades.segmentarBy(vect[j],'|');		     		 					    						
			    						// Looked up per record to choose between insert and
			    						// update.
			    						esta=existeProducto(vect2[0]);
										    
			    						try 
										{
											// A separate adapter is opened and closed for each
											// record; a failure on one record is logged and the
											// loop moves on.
											bdAdapter oBdAdapter;
								    		oBdAdapter= bdAdapter.getDBAdapterInstance(mContext);    // adaptador
							    			oBdAdapter.openDataBase();
										
											
											ContentValues cv=new ContentValues();
											// In the longer layout field 4 is benefits and fields
											// 17 and 18 are stock and initialStock; the 17-field
											// layout has no benefits or initialStock, so its later
											// fields sit one position earlier.
											if(vect2.length>= 18)
											{									 
												cv.put("productCode",vect2[0]);
												cv.put("providerCode",vect2[1]);
												cv.put("name", vect2[2]);
												cv.put("details",vect2[3]);
												cv.put("benefits",vect2[4]);
												
												cv.put("price1",vect2[5]);
												cv.put("price2",vect2[6]);
												cv.put("price3", vect2[7]);
												cv.put("price4",vect2[8]);
												cv.put("price5",vect2[9]);
												
												cv.put("tax",vect2[10]);
												cv.put("discount", vect2[11]);
												cv.put("points",vect2[12]);
												
												cv.put("creationDate",vect2[13]);
												cv.put("promotion",vect2[14]);
												cv.put("recommended",vect2[15]);
												cv.put("status",vect2[16]);
												cv.put("stock",vect2[17]);
												cv.put("initialStock",vect2[18]);
											}else
											if(vect2.length== 17)
											{									 
												cv.put("productCode",vect2[0]);
												cv.put("providerCode",vect2[1]);
												cv.put("name", vect2[2]);
												cv.put("details",vect2[3]);
												
												cv.put("price1",vect2[4]);
												cv.put("price2",vect2[5]);
												cv.put("price3", vect2[6]);
												cv.put("price4",vect2[7]);
												cv.put("price5",vect2[8]);
												
												cv.put("tax",vect2[9]);
												cv.put("discount", vect2[10]);
												cv.put("points",vect2[11]);
												
												cv.put("creationDate",vect2[12]);
												cv.put("promotion",vect2[13]);
												cv.put("recommended",vect2[14]);
												cv.put("status",vect2[15]);
												cv.put("stock",vect2[16]);
												
											}
											
											
											// -1 from existeProducto means no row matched and a
											// new one is inserted.
											if(esta==-1)                             // no existe
											{  								
												oBdAdapter.insertarRegistrosEnDB("products", null, cv);	//insertar
											}else  // si ya existe 
											{                                                                                                              
												String[] args={""+esta};
												// The updated row is selected by productCode equal
												// to the value existeProducto returned.
												oBdAdapter.updateRecordsInDB("products", cv, "productCode=?", args);
													
											}
											
										 oBdAdapter.close();
											
										}									
									   catch (Exception e)
										{
											// Record errors are only logged; the remaining records
											// are still processed.
											Log.i("sincronizarProducto", "error  "+e.getMessage());
										}
						
			    	}//         
			         			      	
				   
				   // Completion is posted through this screen, which the static instance no
				   // longer is once it has been closed. The list then reloads with operation 0,
				   // showing all products.
				   runOnUiThread(new Runnable() {
                       @Override
                       public void run() 
                       {
                    	   progressBar.setVisibility(View.INVISIBLE);
   					 ind_display.setVisibility(View.INVISIBLE);
                    	   // Operation 0 shows every product, requested ones included.
                    	   loadProducts(0);	   
                       }
				   });
			      
		  	  }	
				   
			   }//FIN RUN
			   
			   	
			//Handle de la respuesta del hilo -------------------------------------------------------
			   Handler myHandle = new Handler()
			   {  
				public void handleMessage(Message msg)
				{
					 progressBar.setVisibility(View.INVISIBLE);
					 ind_display.setVisibility(View.INVISIBLE);
					 
					 Toast.makeText(mContext,""+getResources().getString(R.string.error_de_conexion),Toast.LENGTH_SHORT).show();
					 
				}// FIN HANDLE MESSAGE
			   };//FIN HANDLER RESPUESTA   
			  
			                
			  };//FIN RUNNABLE           
			  
				// Saving runs on its own thread, separate from the download thread.
				Thread mythread = new Thread(runnable);
				mythread.start(); 
				 
				//FIN SEGUNDO PLANO
			
			//.......................................................................................................................................
		}
	 
	 
	/**
	 * Issues a DELETE of all products rows through the adapter's select call and prints any rows
	 * it returns; failures are only logged.
	 */
	public void clearProducts()
	 {
	    		
	    		
	   		 bdAdapter oBdAdapter;
	    	 oBdAdapter= bdAdapter.getDBAdapterInstance(this);    // adaptador
	    		 try {
	    				 oBdAdapter.openDataBase();
	    				 
	    				 Cursor myCursor;
	    				    	    				    	   
	    				      String query="DELETE from products;";  
	    					   
	    				      // No arguments: the statement has no placeholders.
	    				      myCursor=oBdAdapter.selectRecordsFromDB(query, null);
	    				      if (myCursor.moveToFirst()) {
	    							  do{
	    						          System.out.println("eliminado proveedores : "+myCursor.getString(0));
	    								
	    							  }while(myCursor.moveToNext());
	    				      }
	    			     if(myCursor!=null && !myCursor.isClosed()){myCursor.close();}
	    				     oBdAdapter.close();
	    			} catch (Exception e) {Log.i("EliminandoClientes", "error :"+e.getMessage());
	    		}  
	    				
	    		
	    		
	    	}    		
	
	/**
	 * Returns column 0 of the first products row whose code matches, read as an int, or -1 when no
	 * row matches or the query fails.
	 */
	public int existeProducto(String productCode)
	 {
		 int retorno=-1;
		 
		 try 
		 {
			 
		 bdAdapter oBdAdapter;
	   	 oBdAdapter= bdAdapter.getDBAdapterInstance(getApplicationContext());    // adaptador
		 oBdAdapter.openDataBase();
		 Cursor myCursor; 
		 
		    		    
		    
		    // Quotes in the code are doubled so the value stays inside the SQL literal.
		    String query="select productCode from products Where (productCode='"+productCode.replace("'", "''")+"');";
		    myCursor=oBdAdapter.selectRecordsFromDB(query, null);
		    
		    if (myCursor.moveToFirst()) 
		    {    		
		    	retorno=myCursor.getInt(0);
		    }
		    

		    if(myCursor!=null && !myCursor.isClosed()){myCursor.close();}
							          
		      oBdAdapter.close(); 
		      
			
		 }catch (Exception e) {}
		 
		 return retorno;
	 }
	 
	
	 
	 
	// FIN =================================================================================================================
}
