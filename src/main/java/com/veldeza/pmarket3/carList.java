/*
 * Shows the selected customer's shopping cart from the local car table joined with products, lets
 * the user change quantities, discounts and returns, and turns the cart into an order that is
 * posted to the server. loadCar calls getCarInfo to fill the shared products array, and the
 * item-click, context-menu and edit handlers update the car table and then call loadCar again. The
 * cart button either calls saveOrder, which writes orders and orderDetails rows and then calls
 * sendOrder, or, in modify mode, calls sendModification. Each network call runs on its own thread,
 * stores the reply in result, and hands it to a main-thread Handler that finishes the flow. The
 * sending flag keeps more than one submission from starting at the same time.
 */
package com.veldeza.pmarket3;

import adapter.veldeza.pmarket.ad_menu3c;
import adapter.veldeza.pmarket.ad_menuc;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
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
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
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
import java.util.Calendar;

import utils.veldeza.pmarket.Post;
import utils.veldeza.pmarket.imprimir;
import utils.veldeza.pmarket.utilidades;

/**
 * Registers itself as the item-click listener for both lists and as the click listener for the
 * buttons, but its onClick is empty. Every button's own touch listener returns true and so
 * consumes the touch, which means the real button work happens in those onTouch handlers.
 */
public class carList extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener {
	
	Context mContext;
	/**
	 * One row per cart line, taken from getCarInfo's query, with columns in this order: 0 idcar, 1
	 * productCode, 2 ordered, 3 changed, 4 changeType, 5 totalOrdered, 6 totalChanged, 7
	 * totalNeto, 8 totalDiscount, 9 totalTax, 10 totalPoints, 11 name, 12 promotion, 13
	 * recommended, 14 status. It is null while the cart is empty.
	 */
	String[][] products=null;
	/**
	 * Customer record from the "customer" extra. Index 0 is the code used in every car query, 1 is
	 * shown in t_route until the first total replaces it, 11 is the customer's discount percent,
	 * and 12 is appended to "price" to pick the price column.
	 */
	String[] currentCustomer=null;
	/**
	 * These three lists and colors are rebuilt in parallel by loadCar, one entry per products row,
	 * and are handed to the list adapter together.
	 */
	ArrayList<String> elements;
	ArrayList<String> elements2;
	ArrayList<String> elements3;
	ArrayList<String> colors;
	Bitmap ico_products;
	Bitmap ico_promotion;
	Bitmap ico_star;
	Bitmap ico_like;
	ad_menu3c adapterMenu;
	/**
	 * Latest instance, set in onCreate, so that other screens, and this class's own panel
	 * listeners, can reach this activity.
	 */
	public static carList oCarList;
	ListView op_products;
	ListView op_portfolio;
	TextView t_route=null;
	TextView t_prod=null;
	/**
	 * Raw reply text from the last server post. It is written on the worker thread and read by
	 * myHandle or myHandle2 after the message arrives.
	 */
	String result=null;
	/**
	 * Index into products of the row being edited. It is set by onItemClick and mostrarLector and
	 * read when the edit is committed.
	 */
	int itemIndicador=0;
	String currentQuery="";
	Bitmap[] imagesCar=new Bitmap[11];
	Bitmap currentImage=null;
	/**
	 * Set after a long-press deletes a row, so that the next item click is skipped once instead of
	 * opening an editor for a row that no longer exists.
	 */
	boolean pressed=false;
	/**
	 * Sum of column 5 (totalOrdered) over the cart. getCarInfo resets it at the start of each call
	 * and shows it in t_route.
	 */
	Double totalCar=0.0;
	/**
	 * Running sums of totalNeto and totalDiscount, added to inside getCarInfo's loop.
	 */
	Double totalCarNeto=0.0;
	Double totalDiscount=0.0;
	/**
	 * Order priority: 0 normal, 1 high. It is toggled by bt_priority and stored in the orders row.
	 */
	int priority=0;
	/**
	 * Free-text observation saved with the order. An empty or blank value shows the plain comment
	 * icon.
	 */
	String comment="";
	/**
	 * The orders row read back by getOrder, in the table's column order. sendOrder reads indices 0
	 * through 7, 11 and 13 from it.
	 */
	String[] order=null;
	String method=null;
	/**
	 * Set by the date picker as "yyyy-MM-dd " plus the time; used as dateOrder when saveOrder runs
	 * with mode 1.
	 */
	String deliveryDate="";
	/**
	 * Guard against starting a second save or send while one is in progress. It is set before
	 * saveOrder or sendModification starts, and cleared on an empty cart or when a modification
	 * fails.
	 */
	boolean sending=false;
	/**
	 * Local id of the order being sent, kept as text so that myHandle can mark it as queued when
	 * the send does not succeed.
	 */
	public String idOrderx="";
	public ProgressBar progressBarCar;
	/**
	 * Local orders id passed in the "idOrder" extra. Modify mode uses it to look up the server id
	 * and to replace that order's details.
	 */
	public String idOrderModificacion="";
	/**
	 * Pipe-and-semicolon detail string posted as "content". getContent or sendModification builds
	 * it on the main thread before the worker thread reads it.
	 */
	public String totalContent="";
	/**
	 * "modify" makes the cart button post a modification instead of creating a new order. Any
	 * other value, or a missing extra, counts as "normal".
	 */
	public String operationMode="normal";
	
	EditText e_venta,e_devol,e_comment;
	TextView t_carrito,t_selectedName,t_selectedCode,t_selectedPrice;
	/**
	 * Dialog shared by setComment and mostrarLector. Each call replaces it with a newly built
	 * dialog, and the key and button handlers hide whichever one was built last.
	 */
	AlertDialog bulds;
	ImageView bt_car,bt_close,bt_details,bt_print,bt_delete,bt_calendar,bt_priority,bt_portfolio,bt_comments;
	LinearLayout panel_traslucido,panel_add,l_cancel,l_ok,panel_portfolio;
	/**
	 * Groups thousands and keeps at most two decimals, using the default locale's symbols. For
	 * example, 1234.5 is formatted as 1,234.5.
	 */
	DecimalFormat formateador2 = new DecimalFormat("##,###.##");
	/**
	 * Values worked out by the discount panel (appMode 2) from et_venta and et_dcto, and written
	 * by l_ok through modifyCar2. dcto_total is the truncated total including tax.
	 */
	int dcto_total=0;
	Double dcto_tax=0.0;
	Double dcto_discount=0.0;
	Double dcto_percent=0.0;
	Double dcto_totoalneto=0.0;
	int dcto_venta=0;
	EditText et_venta,et_dcto,et_total;
	/**
	 * True while the discount panel is open, so that Back closes the panel instead of the screen.
	 */
	boolean dctoOn=false;
	/**
	 * Result of getProductInfo for the row being edited: 0 price, 1 discount, 2 tax percent, 3
	 * points, 4 name.
	 */
	String[] productsInfo=null;
	/**
	 * Payment term in days chosen from the portfolio list (30, 45, 60, or 0 for none). It is
	 * stored as the orders term.
	 */
	int plazoValue=0;
	ad_menuc adapterPortfolio;
	/**
	 * True while the term list is open; checked by onBackPressed.
	 */
	boolean portfolioOn=false;
	
	/**
	 * Date parts used by the date dialog. onDateSet reuses month as a 1-based month.
	 */
	private int year;
	private int month;
	private int day;
	/**
	 * Id passed to showDialog and matched in onCreateDialog to build the date picker.
	 */
	static final int DATE_DIALOG_ID = 999;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.car_list2);
		progressBarCar=(ProgressBar)findViewById(R.id.progressBar_car);
		ico_products=BitmapFactory.decodeResource(getResources(), R.drawable.img_product);
		ico_promotion=BitmapFactory.decodeResource(getResources(), R.drawable.img_promotion);
		ico_like=BitmapFactory.decodeResource(getResources(), R.drawable.img_like);
		ico_star=BitmapFactory.decodeResource(getResources(), R.drawable.img_star);
		t_route=(TextView)findViewById(R.id.t_route);
		t_carrito=(TextView)findViewById(R.id.t_elements);
		panel_traslucido=(LinearLayout)findViewById(R.id.panel_traslucido);
		panel_add=(LinearLayout)findViewById(R.id.panel_add);
		panel_portfolio=(LinearLayout)findViewById(R.id.panel_portfolio);
		t_selectedCode=(TextView)findViewById(R.id.t_selectedCode);
		t_selectedName=(TextView)findViewById(R.id.t_selectedName);
		t_selectedPrice=(TextView)findViewById(R.id.t_selectedPrice);
		et_venta=(EditText)findViewById(R.id.et_venta);
		et_dcto=(EditText)findViewById(R.id.et_dcto);
		et_total=(EditText)findViewById(R.id.et_total);
		
		// Without extras, currentCustomer stays null and the car queries in loadCar cannot bind a
		// customer code.
		Bundle extras=getIntent().getExtras();
		if (extras!=null) {
			currentCustomer=(String[])extras.get("customer");
			t_route.setText(""+currentCustomer[1]);
			idOrderModificacion=(String)extras.get("idOrder");
			// A missing extra reads as null here, so it is turned back into "normal" before the
			// equalsIgnoreCase call in the cart button needs it.
			operationMode=(String)extras.get("operationMode");
			if (operationMode==null) {
				operationMode="normal";
			}
		}
		
		// Both must be set before loadCar runs, because loadCar reads mContext for settings and
		// the listeners use oCarList.
		mContext=this;
		oCarList=this;

		bt_close=(ImageView)findViewById(R.id.bt_close);
		bt_close.setOnClickListener(this);
		// Each button uses the same pattern: on press the pressed image is shown, on release the
		// normal image comes back and the action runs, and on an outside touch only the image is
		// reset. Returning true consumes the touch, so the empty onClick is never reached.
		bt_close.setOnTouchListener(new View.OnTouchListener() {   	    
			public boolean onTouch(View v, MotionEvent e) {
				switch (e.getAction()) { 	
					case (MotionEvent.ACTION_DOWN):
						bt_close.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_close1)); 
						break; 
					case (MotionEvent.ACTION_UP): 
						bt_close.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_close0)); 
						// The screen closes on release wherever the finger was lifted, with a
						// slide-right animation.
						finish();
						overridePendingTransition(R.anim.right_in, R.anim.right_out);
						break;
					case (MotionEvent.ACTION_OUTSIDE):
						bt_close.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_close0)); 
						break;
				} return true;
			}
		});
		
		// Touching the dimmed backdrop closes both the discount panel and the term list and clears
		// both open flags.
		panel_traslucido.setOnTouchListener(new View.OnTouchListener() {   	    
			public boolean onTouch(View v, MotionEvent e) {
				switch (e.getAction()) { 	
					case (MotionEvent.ACTION_DOWN):
						dctoOn=false;
						portfolioOn=false;
						panel_add.setVisibility(View.INVISIBLE);
						panel_portfolio.setVisibility(View.INVISIBLE);
						panel_traslucido.setVisibility(View.INVISIBLE);
						break; 
				} return true;
			}
		});
		
		bt_details=(ImageView)findViewById(R.id.bt_details);
		bt_details.setOnClickListener(this);
		bt_details.setOnTouchListener(new View.OnTouchListener() {   	    
			public boolean onTouch(View v, MotionEvent e) {
				switch (e.getAction()) { 	
					case (MotionEvent.ACTION_DOWN):
						bt_details.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_options1)); 
						break; 
					case (MotionEvent.ACTION_UP): 
						bt_details.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_options0)); 
						// Opens the billing summary for the same customer on top of this screen;
						// the cart is left as it is.
						Intent it=new Intent(carList.this,resumeBilling.class);
						it.putExtra("customer", currentCustomer);
						startActivity(it);
						overridePendingTransition(R.anim.left_in, R.anim.left_out);
						break;
					case (MotionEvent.ACTION_OUTSIDE):
						bt_details.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_options0)); 
						break;
				} return true;
			}
		});
		
		bt_car=(ImageView)findViewById(R.id.bt_carshop);
		bt_car.setOnClickListener(this);
		bt_car.setOnTouchListener(new View.OnTouchListener() {   	    
			public boolean onTouch(View v, MotionEvent e) {
				switch (e.getAction()) { 	
					case (MotionEvent.ACTION_DOWN):
						bt_car.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_car1)); 
						break; 
					case (MotionEvent.ACTION_UP): 
						bt_car.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_car0)); 
						// An empty cart (products is null) only shows a toast. Otherwise the flag
						// blocks a second tap until the current send is handled.
						if (products!=null) {
							if (!sending) {
								sending=true;
								// Modify mode posts the cart as new content for an existing server
								// order. Normal mode saves a new local order stamped with the
								// current time and then sends it.
								if (operationMode.equalsIgnoreCase("modify")) {
									sendModification();
								}else {
									saveOrder(0);
								}
							}
						}else{
							Toast.makeText(mContext, ""+getResources().getString(R.string.error_carrito_vacio), Toast.LENGTH_SHORT).show();
						}
						break;
					case (MotionEvent.ACTION_OUTSIDE):
						bt_car.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_car0)); 
						break;
				} return true;
			}
		});
		
		
		
		bt_print=(ImageView)findViewById(R.id.b_print);
		bt_print.setOnClickListener(this);
		bt_print.setOnTouchListener(new View.OnTouchListener() {   	    
			public boolean onTouch(View v, MotionEvent e) {
				switch (e.getAction()) { 	
					case (MotionEvent.ACTION_DOWN):
						bt_print.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_printer1)); 
						break; 
					case (MotionEvent.ACTION_UP):
						bt_print.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_printer0));
						// Takes the same save-and-send path as a normal cart submission. saveOrder
						// itself handles the empty cart by clearing the flag again.
						if (!sending) {
							sending=true;
							saveOrder(0);
						}
						break;
					case (MotionEvent.ACTION_OUTSIDE):
						bt_print.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_printer0)); 
						break;
				} return true;
			}
		});
		
		bt_calendar=(ImageView)findViewById(R.id.b_calendar);
		bt_calendar.setOnClickListener(this);
		bt_calendar.setOnTouchListener(new View.OnTouchListener() {   	    
			public boolean onTouch(View v, MotionEvent e) {
				switch (e.getAction()) { 	
					case (MotionEvent.ACTION_DOWN):
						bt_calendar.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_calendar1)); 
						break; 
					case (MotionEvent.ACTION_UP): 
						bt_calendar.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_calendar0));
						// Opens the date picker. Choosing a date in it saves and sends the order.
						showDialog(DATE_DIALOG_ID);
						break;
					case (MotionEvent.ACTION_OUTSIDE):
						bt_calendar.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_calendar0)); 
						break;
				} return true;
			}
		});
		
		bt_delete=(ImageView)findViewById(R.id.b_delete);
		bt_delete.setOnClickListener(this);
		bt_delete.setOnTouchListener(new View.OnTouchListener() {   	    
			public boolean onTouch(View v, MotionEvent e) {
				switch (e.getAction()) { 	
					case (MotionEvent.ACTION_DOWN):
						bt_delete.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_delete1)); 
						break; 
					case (MotionEvent.ACTION_UP): 
						bt_delete.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_delete0));
						// Asks for confirmation first. On "yes" the cart is emptied and the
						// product list screen, if it is open, reloads on its own UI thread with
						// its current operation.
						new AlertDialog.Builder(mContext)
				        .setIcon(android.R.drawable.ic_dialog_alert)
				        .setTitle(""+getResources().getString(R.string.vaciar_carrito))
				        .setMessage(""+getResources().getString(R.string.eliminar_elementos_carrito)) 
				        .setPositiveButton(""+getResources().getString(R.string.si), new DialogInterface.OnClickListener() {
				             public void onClick(DialogInterface dialog, int which) {    	            	 
				            	 deleteAll();
				            	 if (productList.oProductList!=null) {
										productList.oProductList.runOnUiThread(new Runnable() {
				            		 		public void run() {
				            		 			productList.oProductList.loadProducts(productList.oProductList.currentOperation);
				            		 		}
				            		 	});
									}
				             }
				         })
				         .setNegativeButton(""+getResources().getString(R.string.no), null)
				         .show(); 
						break;
					case (MotionEvent.ACTION_OUTSIDE):
						bt_delete.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_delete0)); 
						break;
				} return true;
			}
		});
		
		bt_comments=(ImageView)findViewById(R.id.bt_comment);
		bt_comments.setOnClickListener(this);
		bt_comments.setOnTouchListener(new View.OnTouchListener() {   	    
			public boolean onTouch(View v, MotionEvent e) {
				switch (e.getAction()) { 	
					case (MotionEvent.ACTION_DOWN):
						bt_comments.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_comment1)); 
						break; 
					case (MotionEvent.ACTION_UP): 
						// The icon shows the state of the comment from before the dialog opens;
						// setComment updates it again when the text is confirmed.
						if (comment.trim().length()==0) {
							bt_comments.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_comment0));
						}else {
							bt_comments.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_comment2));
						}
						setComment();
						break;
					case (MotionEvent.ACTION_OUTSIDE):
						bt_comments.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_comment0)); 
						break;
				} return true;
			}
		});
		
		bt_priority=(ImageView)findViewById(R.id.bt_priority);
		bt_priority.setOnClickListener(this);
		bt_priority.setOnTouchListener(new View.OnTouchListener() {   	    
			public boolean onTouch(View v, MotionEvent e) {
				switch (e.getAction()) { 	
					case (MotionEvent.ACTION_DOWN):
						bt_priority.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_priority1)); 
						break; 
					case (MotionEvent.ACTION_UP): 
						// Toggles between 0 and 1, swaps the icon, and tells the user the new
						// priority.
						if (priority==0) {
							priority=1;
							bt_priority.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_priority2));
							Toast.makeText(mContext, ""+getResources().getString(R.string.prioridad_alta), Toast.LENGTH_SHORT).show();
						}else {
							priority=0;
							bt_priority.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_priority0));
							Toast.makeText(mContext, ""+getResources().getString(R.string.prioridad_normal), Toast.LENGTH_SHORT).show();
						}
						break;
					case (MotionEvent.ACTION_OUTSIDE):
						bt_priority.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_priority0)); 
						break;
				} return true;
			}
		});
		
		bt_portfolio=(ImageView)findViewById(R.id.bt_portfolio);
		bt_portfolio.setOnClickListener(this);	
		// Container of the term button. Hiding the container hides the button and its frame
		// together.
		LinearLayout lbt_portfolio=(LinearLayout)findViewById(R.id.lbt_portfolio);		
		
		bdFunctions oBdFunctions=new bdFunctions();
		// In appMode "1" the term option is hidden; INVISIBLE keeps its space in the layout.
		if (oBdFunctions.getParams(mContext, "appMode").equals("1")) {
			lbt_portfolio.setVisibility(View.INVISIBLE);
		}
		bt_portfolio.setOnTouchListener(new View.OnTouchListener() {   	    
			public boolean onTouch(View v, MotionEvent e) {
				switch (e.getAction()) { 	
					case (MotionEvent.ACTION_DOWN):
						bt_portfolio.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_portfolio1)); 
						break; 
					case (MotionEvent.ACTION_UP): 
						// The icon shows whether a term was already chosen before the list opens.
						if (plazoValue==0) {
							bt_portfolio.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_portfolio0));
						}else {
							bt_portfolio.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_portfolio2));
						}
						showPortfolio();
						break;
					case (MotionEvent.ACTION_OUTSIDE):
						bt_portfolio.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_portfolio0)); 
						break;
				} return true;
			}
		});
		
		
		// On Enter, the discount panel is recalculated from the current quantity and discount
		// percent. The result is only shown in et_total and kept in the dcto_* fields; nothing is
		// saved until l_ok.
		et_venta.setOnKeyListener(new View.OnKeyListener() {
		    public boolean onKey(View v, int keyCode, KeyEvent event) {
		        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
			        		
			        		// A blank discount field counts as 0 percent. Text that is not a
			        		// number throws out of the key handler.
			        		dcto_percent=0.0;
			        		
			        		if (!et_dcto.getText().toString().equals("")) {
			        			dcto_percent=Double.parseDouble(et_dcto.getText().toString());
							}
			        		// The gross line amount is quantity times the tax-included price.
			        		// Example: 3 units at 119 give 357.
			        		Double venta=Integer.parseInt("0"+et_venta.getText().toString())*Double.parseDouble(""+productsInfo[0]);
			        		// Removes the tax from the gross amount. With 19 percent tax, 357 /
			        		// 1.19 = 300.
			        		Double sinIva=venta/(1+(Double.parseDouble(productsInfo[2])/100));
			        		
			        		Double subtotal=sinIva-(sinIva*(dcto_percent/100));
			        		// Applies the discount before tax and adds the tax back, dropping the
			        		// fraction. With 10 percent off, 300 becomes 270, then 270 + 51.3 =
			        		// 321.3, which is stored as 321.
			        		int dcto_values=(int)(subtotal+(subtotal*(Double.parseDouble(productsInfo[2])/100)));
			        		
			        		// Continuing the example, the discount is 30, the tax is 357 - 300 =
			        		// 57, and the net is 270.
			        		dcto_discount=sinIva*(dcto_percent/100);
			        		// et_venta must hold a whole number; an empty one reads as its hint, 0.
			        		dcto_venta=Integer.parseInt("0"+et_venta.getText().toString());
			        		dcto_tax=venta-sinIva;
			        		dcto_totoalneto=subtotal;
			        		dcto_total=dcto_values;
			        		
			        		et_total.setText(""+dcto_values);
			        		
		        	return true;
		        	
		        }
		        return false;
		    }
		});
		
		// Same calculation as et_venta's handler, so pressing Enter in either field refreshes
		// et_total.
		et_dcto.setOnKeyListener(new View.OnKeyListener() {
		    public boolean onKey(View v, int keyCode, KeyEvent event) {
		        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
			        		
			        		dcto_percent=0.0;
			        		
			        		if (!et_dcto.getText().toString().equals("")) {
			        			dcto_percent=Double.parseDouble(et_dcto.getText().toString());
							}
			        		Double venta=Integer.parseInt("0"+et_venta.getText().toString())*Double.parseDouble(""+productsInfo[0]);
			        		Double sinIva=venta/(1+(Double.parseDouble(productsInfo[2])/100));
			        		
			        		Double subtotal=sinIva-(sinIva*(dcto_percent/100));
			        		int dcto_values=(int)(subtotal+(subtotal*(Double.parseDouble(productsInfo[2])/100)));
			        		
			        		dcto_discount=sinIva*(dcto_percent/100);
			        		dcto_venta=Integer.parseInt("0"+et_venta.getText().toString());
			        		dcto_tax=venta-sinIva;
			        		dcto_totoalneto=subtotal;
			        		dcto_total=dcto_values;
			        		
			        		et_total.setText(""+dcto_values);
			        		
		        	return true;
		        	
		        }
		        return false;
		    }
		});
		
		l_cancel=(LinearLayout)findViewById(R.id.l_cancel);
		l_cancel.setOnClickListener(this);
		// Closes the discount panel without saving. Anything typed is dropped, because the dcto_*
		// fields are only written to the database by l_ok.
		l_cancel.setOnTouchListener(new View.OnTouchListener() {   	    
			@SuppressWarnings("deprecation")
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			public boolean onTouch(View v, MotionEvent e) {
				switch (e.getAction()) { 	
					case (MotionEvent.ACTION_DOWN):
						// setBackground exists only from Jelly Bean on, so older devices get no
						// pressed highlight.
						if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							l_cancel.setBackground(getResources().getDrawable(R.drawable.button_blue1));
						}
						break; 
					case (MotionEvent.ACTION_UP):
						if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							l_cancel.setBackground(getResources().getDrawable(R.drawable.button_blue0));
						}
						panel_traslucido.setVisibility(View.INVISIBLE);
						panel_add.setVisibility(View.INVISIBLE);
						dctoOn=false;
						// Keeps the soft keyboard hidden once the panel is closed.
						carList.oCarList.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
						break;
					case (MotionEvent.ACTION_OUTSIDE):
						if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							l_cancel.setBackground(getResources().getDrawable(R.drawable.button_blue0));
						}
						break;		
				} return true;
			}
		});
		
		l_ok=(LinearLayout)findViewById(R.id.l_ok);
		l_ok.setOnClickListener(this);
		l_ok.setOnTouchListener(new View.OnTouchListener() {   	    
			@SuppressWarnings("deprecation")
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			public boolean onTouch(View v, MotionEvent e) {
				switch (e.getAction()) { 	
					case (MotionEvent.ACTION_DOWN):
						if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							l_ok.setBackground(getResources().getDrawable(R.drawable.button_blue1));
						}
						break; 
					case (MotionEvent.ACTION_UP):
						if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							l_ok.setBackground(getResources().getDrawable(R.drawable.button_blue0));
						}
						// Saves the last calculated values into the row being edited. The values
						// are those from the most recent Enter, or from opening the panel, so
						// edits not confirmed with Enter are not included.
						modifyCar2(products[itemIndicador][0],products[itemIndicador][1],""+dcto_venta,""+dcto_percent,""+dcto_discount,""+dcto_tax,""+dcto_totoalneto,""+dcto_total);
						panel_traslucido.setVisibility(View.INVISIBLE);
						panel_add.setVisibility(View.INVISIBLE);
						dctoOn=false;						
						carList.oCarList.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
						break;
					case (MotionEvent.ACTION_OUTSIDE):
						if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							l_ok.setBackground(getResources().getDrawable(R.drawable.button_blue0));
						}
						break;		
				} return true;
			}
		});		
		
		
		// The same activity handles clicks on both lists; onItemClick tells them apart by view id.
		op_products=(ListView)findViewById(R.id.lm_principal);
		op_products.setOnItemClickListener(this);
		// A long-press on a cart row builds its context menu, and onCreateContextMenu uses that
		// moment to delete the row.
		registerForContextMenu(op_products);
		
		op_portfolio=(ListView)findViewById(R.id.lm_portfolio);
		op_portfolio.setOnItemClickListener(this);
		
		// Operation 0 is passed here, but loadCar does not use its argument.
		loadCar(0);
	}
	

	/**
	 * Opens a dialog to edit the order comment and forces the keyboard open. The new text is
	 * stored in comment only when Enter is pressed or the OK button is released.
	 */
	public void setComment() {
		View addView = getLayoutInflater().inflate(R.layout.l_comment, null);
		e_comment=(EditText)addView.findViewById(R.id.et_comment);
		Button bt_ok=(Button)addView.findViewById(R.id.bt_ok);
		e_comment.setText(""+comment);
		e_comment.setOnKeyListener(new View.OnKeyListener() {
		    public boolean onKey(View v, int keyCode, KeyEvent event) {
		        // Only Enter is handled; every other key is passed on so that normal typing works.
		        if (event.getAction() == KeyEvent.ACTION_DOWN) {
		        	switch (keyCode) {
			        	case KeyEvent.KEYCODE_ENTER:	
			        		// hide keeps the dialog object alive. A later call to setComment
			        		// builds a new one and stores it in bulds.
			        		bulds.hide();			        		
			        		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			        		imm.hideSoftInputFromWindow(e_comment.getWindowToken(), 0);
			        		comment=e_comment.getText().toString();
			        		if (comment.trim().length()==0) {
								bt_comments.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_comment0));
							}else {
								bt_comments.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_comment2));
							}
			        		return true;
		        	}
		        	
		        	return false;	
		        }
		        return false;
		    }
		});
		
		bt_ok.setOnClickListener(this);
		// Does the same as Enter in the text field, for users who tap OK instead.
		bt_ok.setOnTouchListener(new View.OnTouchListener() {   	    
			public boolean onTouch(View v, MotionEvent e) {
				switch (e.getAction()) { 	
					case (MotionEvent.ACTION_UP): 						
						bulds.hide();			        		
		        		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		        		imm.hideSoftInputFromWindow(e_comment.getWindowToken(), 0);
		        		comment=e_comment.getText().toString();
		        		if (comment.trim().length()==0) {
							bt_comments.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_comment0));
						}else {
							bt_comments.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_comment2));
						}
						break;
				} return true;
			}
		});
		
		// show is called while the dialog is being built, so bulds is ready before either handler
		// can run.
		bulds=new AlertDialog.Builder(this)
		.setIcon(R.drawable.logo_pmarket3min)
		.setTitle(""+getResources().getString(R.string.comentario_adicional))
		.setView(addView)
		.show();
		
		// Forces the keyboard open for the comment field. Both commit paths hide it again.
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);       
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,InputMethodManager.HIDE_IMPLICIT_ONLY);
		
	}
	
	/**
	 * Fills the term list with four fixed options and shows it over the backdrop. onItemClick maps
	 * positions 0 to 3 to 30, 45, 60 and 0 days, so the order of the options must match that
	 * mapping.
	 */
	public void showPortfolio() {
		portfolioOn=true;

		// Guards against the list not having been bound yet; onCreate normally binds it.
		if (op_portfolio==null) {
			op_portfolio=(ListView)findViewById(R.id.lm_portfolio);
			op_portfolio.setOnItemClickListener(this);
		}
		
		ArrayList<String> plazos=new ArrayList<String>(4);
		ArrayList<String> colors=new ArrayList<String>(4);
		Bitmap[] images=new Bitmap[4];
		
		plazos.add("30 d\u00edas");
		colors.add("1");
		images[0]=BitmapFactory.decodeResource(getResources(), R.drawable.plazo_30);
		plazos.add("45 d\u00edas");
		colors.add("1");
		images[1]=BitmapFactory.decodeResource(getResources(), R.drawable.plazo_45);
		plazos.add("60 d\u00edas");
		colors.add("1");
		images[2]=BitmapFactory.decodeResource(getResources(), R.drawable.plazo_60);
		plazos.add("Sin plazo");
		colors.add("1");
		images[3]=BitmapFactory.decodeResource(getResources(), R.drawable.plazo_0);
		
		// A new adapter is built every time the list is opened.
		adapterPortfolio=new ad_menuc(this, android.R.layout.simple_list_item_1,plazos,colors,images);
		op_portfolio.setAdapter(adapterPortfolio);	
		
		panel_traslucido.setVisibility(View.VISIBLE);
		panel_portfolio.setVisibility(View.VISIBLE);
		
	}
	
	/**
	 * Reloads the cart from the database and rebuilds the list's texts, amounts, icons and color
	 * flags. When the cart is empty, the existing adapter is cleared.
	 */
	public void loadCar(int operation) {			
		products=getCarInfo();
		if (products!=null) {			
			int size=products.length;			
			elements=new ArrayList<String>(size);
			elements2=new ArrayList<String>(size);
			elements3=new ArrayList<String>(size);
			colors=new ArrayList<String>(size);
			Bitmap[] images=new Bitmap[size];
			for (int j = 0; j < size; j++) {
				
				// An empty name is replaced by a "no description" text. Otherwise the first letter
				// is kept and the rest is lower-cased, so "RED APPLE" becomes "Red apple".
				if (products[j][11].length()==0) {
					products[j][11]=""+getResources().getString(R.string.sin_descripcion);
				}else {
					products[j][11]=products[j][11].substring(0,1)+products[j][11].substring(1,products[j][11].length()).toLowerCase();
				}
				
				elements.add(""+products[j][11]);
								
				bdFunctions oBdFunctions=new bdFunctions();
				// appMode "2" shows the second column as a discount percent; other modes show it
				// as a returned quantity.
				if (oBdFunctions.getParams(mContext, "appMode").equals("2")) {
					elements2.add(getResources().getString(R.string.venta)+":"+products[j][2]+"  Dcto:"+products[j][3]+"%");
				}else {
					elements2.add(getResources().getString(R.string.venta)+":"+products[j][2]+" "+getResources().getString(R.string.cambios)+":"+products[j][3]);
				}
				// The amount comes from the stored totalOrdered text. Text that is not a number
				// throws here.
				BigDecimal price=new BigDecimal(Double.parseDouble(products[j][5]));
				elements3.add("$"+formateador2.format(price));
				// Icon choice, from lowest to highest precedence: the product icon by default, a
				// star for status "2", a promotion icon when promotion is "1", and the like icon
				// when recommended is "1". So a recommended promotion shows "like".
				images[j]=ico_products;
				if (products[j][14].equalsIgnoreCase("2")) {
					images[j]=ico_star;
				}
				if (products[j][13].equalsIgnoreCase("1")) {
					images[j]=ico_like;
				}else if (products[j][12].equalsIgnoreCase("1")) {
					images[j]=ico_promotion;
				}
				// Status "3" sets the row's color flag to "1"; every other status sets it to "0".
				if (products[j][14].equalsIgnoreCase("3")) {
					colors.add("1");
				}else{
					colors.add("0");
				}
			}
			
			// The lists were filled together, so row j has the same index in each of them and in
			// products.
			adapterMenu=new ad_menu3c(this, android.R.layout.simple_list_item_1,elements, elements2, elements3,colors,images);
			op_products.setAdapter(adapterMenu);
		}else{
			if (adapterMenu!=null) {
				adapterMenu.clearAdapter();
			}
		}
		
	}
	
	/**
	 * Runs the cart query for the current customer, copies each row into a 15-column string array,
	 * adds up the totals, updates the item counters on this screen and on the product list, and
	 * returns null when the cart is empty or the query fails.
	 */
	public String[][] getCarInfo() {
		String[][] retorno=null;
		int contador=0;
		// Only totalCar starts again from zero here. totalCarNeto and totalDiscount keep their
		// earlier values and the loop adds to them.
		totalCar=0.0;
	   bdAdapter odbAdapter=bdAdapter.getDBAdapterInstance(this);
	     try {
	    	odbAdapter.openDataBase();
	    	// Inner join, so cart rows whose productCode is missing from products are left out.
	    	// Column positions fix the indices used in products throughout this class.
	    	currentQuery="select car.idcar,car.productCode,car.ordered,car.changed,car.changeType,car.totalOrdered,car.totalChanged,car.totalNeto,car.totalDiscount,car.totalTax,car.totalPoints, products.name,products.promotion,products.recommended,products.status from car inner join products on car.productCode=products.productCode Where (car.customerCode=?);";
	    	Cursor cursor=odbAdapter.selectRecordsFromDB(currentQuery, new String[]{""+currentCustomer[0]});
	    	if (cursor.moveToFirst()) {
				// Sized from the cursor's row count, so contador never goes past the array.
				retorno=new String[cursor.getCount()][15];
				do {					
					for (int j = 0; j <15; j++) {
						// Concatenating with "" turns a null column into the text "null";
						// parseDouble then throws on it, and the catch leaves the rows read so
						// far.
						retorno[contador][j]=""+cursor.getString(j);						
					}
				
					// A parse error on any total goes to the empty catch, which skips the close
					// calls and leaves retorno partly filled.
					totalCar=totalCar+Double.parseDouble(retorno[contador][5]);
					totalCarNeto=totalCarNeto+Double.parseDouble(retorno[contador][7]);
					totalDiscount=totalDiscount+Double.parseDouble(retorno[contador][8]);
					contador++;
				} while (cursor.moveToNext());	
	    	}

	    	if (cursor!=null && !cursor.isClosed()) {
	    		cursor.close();
			}	    	
	    	odbAdapter.close();
	     }
     catch(Exception e) {

     
     }



		// contador is still 0 when the cart is empty or the query failed, so both counters show
		// "(0)".
		t_carrito.setText("("+contador+")");
		
		// Mirrors the count on the product list screen through its static reference.
		productList.oProductList.t_elements.setText("("+contador+")");
		
		// BigDecimal of a double keeps its exact binary value. The formatter then rounds it to two
		// decimals for display.
		BigDecimal bd_venta = new BigDecimal(totalCar);
			
		t_route.setText("$ "+formateador2.format(bd_venta));
		return retorno;
	}
	
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
		if (v.getId()==op_products.getId()) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			// deleteElement reloads the cart whatever the result; the toast appears only when it
			// reports success.
			if (deleteElement(info.position)) {
				Toast.makeText(mContext, ""+getResources().getString(R.string.elemento_eliminado), Toast.LENGTH_SHORT).show();
			}
		
			if (productList.oProductList!=null) {
				productList.oProductList.loadProducts(1);
			}
			
			if (catalog.oCatalog!=null) {
				catalog.oCatalog.updateIndicator();
			}
			pressed=true;
			
		}
		
		
	}
	
	@Override
	public void onClick(View v) {
	}
	
	@Override
	public void onBackPressed() {
		if (dctoOn) {
			dctoOn=false;
			panel_add.setVisibility(View.INVISIBLE);
			panel_traslucido.setVisibility(View.INVISIBLE);
		}else if (portfolioOn) {
			portfolioOn=false;
			panel_portfolio.setVisibility(View.INVISIBLE);
			panel_traslucido.setVisibility(View.INVISIBLE);
		}else{
			finish();
			overridePendingTransition(R.anim.right_in, R.anim.right_out);
		}
		
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int posicion,long id) {
		if (parent.getId()==op_portfolio.getId()) {
			bt_portfolio.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_portfolio2));
			// Position 3 is the "no term" choice, which clears plazoValue and restores the plain
			// icon.
			if (posicion==0) {
				plazoValue=30;
			}else if (posicion==1) {
				plazoValue=45;
			}else if (posicion==2) {
				plazoValue=60;
			}else if (posicion==3) {
				plazoValue=0;
				bt_portfolio.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_portfolio0));
			}
			panel_portfolio.setVisibility(View.INVISIBLE);
			panel_traslucido.setVisibility(View.INVISIBLE);
			portfolioOn=false;
		}else{
			if (posicion>=0) {
				itemIndicador=posicion;
				if (products!=null) {
					// Skips the one click that follows a long-press delete.
					if (!pressed) {
						
						// Reads the price, tax and name using this customer's price column, so the
						// panel's figures match what modifyCar would charge.
						productsInfo=getProductInfo(products[posicion][1]);
						bdFunctions oBdFunctions=new bdFunctions();
						if (oBdFunctions.getParams(mContext, "appMode").equals("2")) {
							t_selectedCode.setText("C\u00f3digo:"+products[itemIndicador][1]);
							t_selectedName.setText(""+productsInfo[4]);
							t_selectedPrice.setText("$"+productsInfo[0]);
							et_venta.setText(""+products[itemIndicador][2]);
							et_dcto.setText(""+products[itemIndicador][3]);
							
							
							dcto_percent=0.0;
			        		
			        		if (!et_dcto.getText().toString().equals("")) {
			        			dcto_percent=Double.parseDouble(et_dcto.getText().toString());
							}
			        		// Same calculation as the et_venta handler. Here the quantity is
			        		// parsed without the leading "0", which works because et_venta was
			        		// just filled from the stored ordered column.
			        		Double venta=Integer.parseInt(""+et_venta.getText().toString())*Double.parseDouble(""+productsInfo[0]);
			        		Double sinIva=venta/(1+(Double.parseDouble(productsInfo[2])/100));
			        		
			        		Double subtotal=sinIva-(sinIva*(dcto_percent/100));
			        		int dcto_values=(int)(subtotal+(subtotal*(Double.parseDouble(productsInfo[2])/100)));
			        		
			        		dcto_discount=sinIva*(dcto_percent/100);
			        		dcto_venta=Integer.parseInt(""+et_venta.getText().toString());
			        		dcto_tax=venta-sinIva;
			        		dcto_totoalneto=subtotal;
			        		dcto_total=dcto_values;
			        		
			        		et_total.setText(""+dcto_values);
			        		
			        		// Focuses the quantity field and asks the keyboard to show, so the
			        		// user can type at once.
			        		et_venta.requestFocus();
			        		
			        		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					        imm.showSoftInput(et_venta, InputMethodManager.SHOW_IMPLICIT);
							
							// Setting the flag and showing the panels last means Back and the
							// backdrop close what is now on screen.
							dctoOn=true;
							panel_add.setVisibility(View.VISIBLE);
							panel_traslucido.setVisibility(View.VISIBLE);
						}else {
							// Any appMode other than "2" edits quantity and returns in a dialog
							// instead of the panel.
							mostrarLector(posicion);
						}
						
					}
					// Cleared after every cart click, including the skipped one, so only a single
					// click is ever ignored.
					pressed=false;
				}
				
			}
		}
		
	}
	
	/**
	 * Shows a dialog with the row's ordered and returned quantities. Pressing Enter in the returns
	 * field saves both through modifyCar with change type "0".
	 */
	public void mostrarLector(int ind) {		
		itemIndicador=ind;
		View addView = getLayoutInflater().inflate(R.layout.l_pedido, null);
		t_prod=(TextView)addView.findViewById(R.id.textName);
		e_venta=(EditText)addView.findViewById(R.id.title);
		e_devol=(EditText)addView.findViewById(R.id.title2);
		// The fields start with the stored values, so confirming without edits writes the same
		// quantities again.
		e_venta.setText(""+products[itemIndicador][2]);
		e_devol.setText(""+products[itemIndicador][3]);
		
		// Only the returns field commits on Enter; the quantity field has no key handler.
		e_devol.setOnKeyListener(new View.OnKeyListener() {
		    public boolean onKey(View v, int keyCode, KeyEvent event) {
		        if (event.getAction() == KeyEvent.ACTION_DOWN) {
		        	switch (keyCode) {
			        	case KeyEvent.KEYCODE_ENTER:	
			        		bulds.hide();
			        		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			        		imm.hideSoftInputFromWindow(e_devol.getWindowToken(), 0);
			        		
			        		// Both fields empty means nothing is saved. If only one is empty, it
			        		// is filled with 0 so that modifyCar can parse it.
			        		if (e_venta.getText().toString().equals("") && e_devol.getText().toString().equals("")) {
			        			Toast.makeText(mContext, ""+getResources().getString(R.string.no_agregado), Toast.LENGTH_SHORT).show();
							}else {
								if (e_venta.getText().toString().equals("")) {
									e_venta.setText("0");
								}
								if (e_devol.getText().toString().equals("")) {
									e_devol.setText("0");
								}
								modifyCar(products[itemIndicador][0],products[itemIndicador][1],""+e_venta.getText().toString(),""+e_devol.getText().toString(),"0");								
							}
			        		return true;
		        	}
		        	
		        	return false;
		        	
		        	
		        }
		        return false;
		    }
		});		
		
		// The row's name, already shaped by loadCar, is lower-cased again for the title.
		bulds=new AlertDialog.Builder(this)
		        .setIcon(R.drawable.logo_pmarket3min)
		        .setTitle(""+products[itemIndicador][11].toLowerCase())
		        .setView(addView)
		        .show();
		
		// Forces the keyboard open, as setComment does.
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);       
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,InputMethodManager.HIDE_IMPLICIT_ONLY);
	}
	
	/**
	 * Recalculates a cart row from quantities, updates it by idcar, and reloads the list. It
	 * returns true only if the update ran without an exception, and a failure shows nothing.
	 */
	public boolean modifyCar(String id_Car,String productCode,String Ordered, String Changed,String changeType) {
		boolean retorno=false;
		
		// A null result makes the first parse throw, which goes to the catch, so the row is left
		// unchanged.
		String[] productInfo=getProductInfo(productCode);	
		
		   try {
				   bdAdapter odbAdapter=bdAdapter.getDBAdapterInstance(getApplicationContext());
				   odbAdapter.openDataBase();				   
				   
				   Double dValor=Double.parseDouble(productInfo[0]);
				   Double discount=0.0;				   
				   // The larger of the product discount and the customer discount wins. Example:
				   // product 5 and customer 10 give 10 percent.
				   if (Double.parseDouble(productInfo[1])>Double.parseDouble(currentCustomer[11])) {
					   discount=Double.parseDouble(productInfo[1]);
				   }else {
					   discount=Double.parseDouble(currentCustomer[11]);
				   }
				   
				   // Turns the percent into a per-unit amount and lowers the price. Price 100 at
				   // 10 percent gives a discount of 10 and a unit price of 90.
				   discount=(dValor*discount)/100;
				   dValor=dValor-discount;
				  
				   // Ordered 2 at 90 gives 180 gross. The tax is then taken out of this figure
				   // rather than added to it.
				   Double venta=Double.parseDouble(Ordered)*dValor;
				   Double viva=Double.parseDouble(productInfo[2]);
				   // Backs the tax out of a tax-included amount. 180 * 100 / 119 = 151.26, so the
				   // tax is 28.74.
				   Double ventaNeta=(venta*100)/(100+viva);
				   Double valorIva=venta-ventaNeta;				   
				   
				   ventaNeta=(ventaNeta==0)?venta:ventaNeta;
				   // Returns are valued at the undiscounted price: 1 returned at price 100 gives
				   // 100.
				   Double devolucion=Double.parseDouble(Changed)*Double.parseDouble(productInfo[0]);
				   
					// Stored as text through BigDecimal, so the columns hold the full decimal
					// expansion of each double, not a rounded figure.
					BigDecimal bd_venta = new BigDecimal(venta);
					BigDecimal bd_neta = new BigDecimal(ventaNeta);
					BigDecimal bd_cambios = new BigDecimal(devolucion);
					BigDecimal bd_descuento = new BigDecimal(discount);
					BigDecimal bd_tax = new BigDecimal(valorIva);
				   
				   ContentValues cv = new ContentValues();
			        cv.put("customerCode",currentCustomer[0]);
			        cv.put("productCode",productCode);	
			        cv.put("ordered",Ordered);
			        cv.put("changed", Changed);
			        cv.put("changeType",  changeType);
			        cv.put("totalOrdered",""+bd_venta);
			        cv.put("totalChanged",""+bd_cambios);
			        cv.put("totalNeto",""+bd_neta);
			        cv.put("totalDiscount",""+bd_descuento);
			        cv.put("totalTax",""+bd_tax);
			        // Points are ordered quantity times the product's points per unit.
			        cv.put("totalPoints",(Double.parseDouble(Ordered)*Double.parseDouble(productInfo[3])));			        			        
			        
			        String[] strArray={""+id_Car};
					// Matches the single cart row by idcar; the customer and product columns are
					// written again with the same values.
					odbAdapter.updateRecordsInDB("car", cv, "idcar=?", strArray);
					Toast.makeText(this, ""+getResources().getString(R.string.modificado), Toast.LENGTH_SHORT).show();
					retorno=true;
			
			        // Reloads before the database is closed; loadCar opens and closes its own
			        // connection through getCarInfo.
			        loadCar(1);	
			        
					odbAdapter.close();
					
			} catch (Exception e) {

			}		
		   
		   return retorno;
	}
	
	/**
	 * Writes the discount panel's results into a cart row and reloads the list. The discount
	 * percent goes into the changed column, the discount amount into totalChanged, and
	 * totalDiscount is fixed at "0".
	 */
	public boolean modifyCar2(String id_Car,String productCode,String ordered,String discount,String totalDiscount,String totalTax,String totalNeto,String Total) {
		boolean retorno=false;	
		   try {
				   bdAdapter odbAdapter=bdAdapter.getDBAdapterInstance(getApplicationContext());
				   odbAdapter.openDataBase();	
				   
				   ContentValues cv = new ContentValues();
			        cv.put("customerCode",currentCustomer[0]);
			        cv.put("productCode",productCode);	
			        cv.put("ordered",ordered);
			        cv.put("changed", discount);
			        cv.put("changeType",  "0");
			        // totalOrdered receives the truncated total with tax and discount, so
			        // getCarInfo's totalCar adds up discounted totals in appMode "2".
			        cv.put("totalOrdered",""+Total);
			        cv.put("totalChanged",""+totalDiscount);
			        cv.put("totalNeto",""+totalNeto);
			        cv.put("totalDiscount","0");
			        cv.put("totalTax",""+totalTax);
			        // In this path, points equal the ordered quantity.
			        cv.put("totalPoints",""+ordered);			        			        
			        
			        String[] strArray={""+id_Car};
					odbAdapter.updateRecordsInDB("car", cv, "idcar=?", strArray);
					Toast.makeText(this, ""+getResources().getString(R.string.modificado), Toast.LENGTH_SHORT).show();
					retorno=true;
			
					odbAdapter.close();
			        loadCar(1);	
			        
					
			} catch (Exception e) {

			}		
		   
		   return retorno;
	}
	
	/**
	 * Returns the idcar of the customer's cart row for a product, or -1 when there is none or the
	 * query fails. When there are duplicate rows, the first one returned is used.
	 */
	public int existe(String id_product,String id_customer) {   
	   int retorno=-1;

	   try {
		   bdAdapter odbAdapter=bdAdapter.getDBAdapterInstance(getApplicationContext());
		   odbAdapter.openDataBase();			   			   
			String query="select idcar from car Where (customerCode=? AND productCode=?);";
			Cursor cursor=odbAdapter.selectRecordsFromDB(query, new String[]{""+id_customer,""+id_product});
			
			if (cursor.moveToFirst()) {
				retorno=cursor.getInt(0);
			}				
			if (cursor!=null && !cursor.isClosed()) {
				cursor.close();
			}
			odbAdapter.close();
	} catch (Exception e) {

	}		
	   return retorno;	
	}
	
	/**
	 * Counts the customer's cart rows. It returns 0 when the query fails.
	 */
	public int getCarElements() {   
	   int retorno=0;

	   try {
		   bdAdapter odbAdapter=bdAdapter.getDBAdapterInstance(getApplicationContext());
		   odbAdapter.openDataBase();			   			   
			String query="select count(*) from car Where (customerCode=?);";
			Cursor cursor=odbAdapter.selectRecordsFromDB(query, new String[]{""+currentCustomer[0]});
			
			if (cursor.moveToFirst()) {
				retorno=cursor.getInt(0);
			}				
			if (cursor!=null && !cursor.isClosed()) {
				cursor.close();
			}
			odbAdapter.close();
	} catch (Exception e) {

	}		
	   return retorno;	
	}
	
	/**
	 * Deletes one cart row by the idcar at the given products index and reloads the cart. The
	 * index must be valid for the products array as it was before the reload.
	 */
	public boolean deleteElement(int ind) {		
		   boolean response=false;

		   try {
				   bdAdapter odbAdapter=bdAdapter.getDBAdapterInstance(getApplicationContext());
				   odbAdapter.openDataBase();			   			   
					String query="delete from car Where (idcar=?);";
					// The delete runs through the same select helper as the queries. The result is
					// true only if the returned cursor has a first row.
					Cursor cursor=odbAdapter.selectRecordsFromDB(query, new String[]{""+products[ind][0]});
					
					if (cursor.moveToFirst()) {
						response=true;
					}				
					if (cursor!=null && !cursor.isClosed()) {
						cursor.close();
					}
					odbAdapter.close();
			} catch (Exception e) {

			}		
		   // Reloads even when the delete failed, so the list always shows what is really in the
		   // database.
		   loadCar(0);
		   return response;
	}

	/**
	 * Reads price, discount, tax, points and name for a product. The price column is chosen by the
	 * customer's price list, so two customers can see different prices for the same product.
	 */
	public String[] getProductInfo(String productCode) {
		String[] retorno=null;
	   bdAdapter odbAdapter=bdAdapter.getDBAdapterInstance(this);
	     try {
	    	odbAdapter.openDataBase();
	    	// The column name is formed by joining "price" and currentCustomer[12], so that value
	    	// must name an existing column or the query fails and null is returned.
	    	currentQuery="select price"+currentCustomer[12]+",discount,tax,points,name from products where productCode=?;";
	    	Cursor cursor=odbAdapter.selectRecordsFromDB(currentQuery, new String[]{""+productCode});
	    	if (cursor.moveToFirst()) {
				retorno=new String[5];
				// With duplicate product codes, the last row read wins.
				do {					
					retorno[0]=""+cursor.getString(0);
					retorno[1]=""+cursor.getString(1);
					retorno[2]=""+cursor.getString(2);
					retorno[3]=""+cursor.getString(3);
					retorno[4]=""+cursor.getString(4);
				} while (cursor.moveToNext());	
	    	}

	    	if (cursor!=null && !cursor.isClosed()) {
	    		cursor.close();
			}	    	
	    	odbAdapter.close();
	     }
      catch(Exception e) {

      
      }
		return retorno;
	}
	
	/**
	 * Deletes every cart row for the current customer and reloads the list, which then shows an
	 * empty cart. The result follows the same first-row rule as deleteElement.
	 */
	public boolean deleteAll() {		
		   boolean response=false;

		   try {
				   bdAdapter odbAdapter=bdAdapter.getDBAdapterInstance(getApplicationContext());
				   odbAdapter.openDataBase();			   			   
					String query="delete from car Where (customerCode=?);";
					Cursor cursor=odbAdapter.selectRecordsFromDB(query, new String[]{""+currentCustomer[0]});
					
					if (cursor.moveToFirst()) {
						response=true;
					}				
					if (cursor!=null && !cursor.isClosed()) {
						cursor.close();
					}
					loadCar(0);
					odbAdapter.close();
			} catch (Exception e) {

			}		

		   return response;
	}
	
	/**
	 * Writes an orders row (mode 0 dated now, mode 1 dated with deliveryDate) and one orderDetails
	 * row per cart line, then sends the order. An empty cart only clears sending and shows a
	 * toast.
	 */
	public void saveOrder(int mode) {
		long id_Order=0;
		// An empty cart gives size 0, which leads to the branch at the end of this method.
		int size=(products==null)?0:products.length;
		bdFunctions oBdFunctions=new bdFunctions();
		// Reads the seller code and the last stored position from settings, to be saved with the
		// order.
		String sellerCode=oBdFunctions.getMyInfoParam(mContext, 0);
		String latitude=oBdFunctions.getParams(mContext, "latitude");
		String longitude=oBdFunctions.getParams(mContext, "longitude");
		
		if (size>0) {
			
			   try {
					   bdAdapter odbAdapter=bdAdapter.getDBAdapterInstance(getApplicationContext());
					   odbAdapter.openDataBase();
					   ContentValues cv = new ContentValues();
					   // Any other mode leaves dateOrder out of the row.
					   if(mode==0) {
						   utilidades oUtilidades=new utilidades();
				        	cv.put("dateOrder",oUtilidades.getDateTime());
					   }else if (mode==1) {
						   cv.put("dateOrder",""+deliveryDate);
					   }			        
				        cv.put("customerCode",currentCustomer[0]);	
				        cv.put("observation",comment);
				        cv.put("latitude",""+latitude);
				        cv.put("longitude",""+longitude);
				        cv.put("sellerCode",""+sellerCode);	
				        cv.put("operation","1");
				        cv.put("priority",""+priority);			        
				        cv.put("sent","0");// 1 sent, 0 pending
				        cv.put("idOrderServer","0");	
				        cv.put("idPrintOrder","0");	
				        cv.put("status","1");	
				        // The term chosen in the portfolio list; 0 when none was chosen.
				        cv.put("term",""+plazoValue);
				     		       
				        // id_Order keeps 0 unless the insert returns a row id. In that case no
				        // details are written and nothing is sent.
				        id_Order=odbAdapter.insertarRegistrosEnDB("orders", null, cv);
				        Toast.makeText(this, ""+getResources().getString(R.string.pedido_guardado), Toast.LENGTH_SHORT).show();
						
						odbAdapter.close();
					
					
						
			} catch (Exception e) {

			}		
		   boolean retorno=false;
		   if (id_Order>0) {	
		   for (int j = 0; j < size; j++) {
			   
			   try {
					   // Each detail opens and closes its own connection; a failed insert is
					   // skipped and the loop continues.
					   bdAdapter odbAdapter=bdAdapter.getDBAdapterInstance(getApplicationContext());
					   odbAdapter.openDataBase();
					   ContentValues cv = new ContentValues();
				        cv.put("idorders",id_Order);	
				        cv.put("productCode",products[j][1]);	
				        cv.put("ordered",products[j][2]);
				        cv.put("changed", products[j][3]);
				        cv.put("changeType",  products[j][4]);
				        cv.put("totalOrdered",products[j][5]);
				        cv.put("totalChanged",products[j][6]);
				        cv.put("totalNeto",""+products[j][7]);
				        cv.put("totalDiscount",""+products[j][8]);
				        cv.put("totalTax",""+products[j][9]);
				        cv.put("totalPoints",""+products[j][10]);			        			        

						odbAdapter.insertarRegistrosEnDB("orderDetails", null, cv);
						// True after the first insert that succeeds, so the order is sent if at
						// least one detail was stored.
						retorno=true;
						
						odbAdapter.close();
						
				} catch (Exception e) {

				}		
				
			}		
						
						
		   }

			// If no detail was stored, nothing is posted and sending stays set.
			if(retorno) {
				sendOrder(id_Order);
			}
			
			
		}else {
			sending=false;
			Toast.makeText(this, ""+getResources().getString(R.string.espera_carrito_vacio), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Builds the "content" string from the order's stored details and subtracts each ordered
	 * quantity from stock while doing so. Example line: "2|0|0|180|0|151.26|10|28.74|2|ABC;".
	 */
	public String getContent(String idOrder) {
		String Content="";
		String[][] parts=null;
		int contador=0;
		   bdAdapter odbAdapter=bdAdapter.getDBAdapterInstance(this);
		     try {
		    	odbAdapter.openDataBase();
		    	// Reads by position with select *, so this relies on the table's columns placing
		    	// productCode at index 1 and totalPoints at index 10.
		    	String currentQuery="select * from orderDetails Where (idorders=?);";
		    	Cursor cursor=odbAdapter.selectRecordsFromDB(currentQuery, new String[]{""+idOrder});
		    	if (cursor.moveToFirst()) {
					parts=new String[cursor.getCount()][11];
					do {					
						for (int j = 0; j <11; j++) {
							// Unlike getCarInfo, nulls stay null here, and they are written into
							// the content as "null".
							parts[contador][j]=cursor.getString(j);						
						}
					
						contador++;
					} while (cursor.moveToNext());	
		    	}

		    	if (cursor!=null && !cursor.isClosed()) {
		    		cursor.close();
				}	    	
		    	odbAdapter.close();
		     }
	     catch(Exception e) {

	     
	     }
		
		if (parts!=null) {
			int size=parts.length;
			for (int j = 0; j < size; j++) {
				String productCode=parts[j][1];
				String ordered=parts[j][2];
				String changed=parts[j][3];
				String changeType=parts[j][4];
				String totalOrdered=parts[j][5];
				String totalChanged=parts[j][6];
				String totalNeto=parts[j][7];
				String totalDiscount=parts[j][8];
				String totalTax=parts[j][9];
				String totalPoints=parts[j][10];
				
				Content+=""+ordered+"|"+changed+"|"+changeType+"|"+totalOrdered+"|"+totalChanged+"|"+totalNeto+"|"+totalDiscount+"|"+totalTax+"|"+totalPoints+"|"+productCode+";";
				// Each call to getContent lowers stock again, so it must run only once per order;
				// sendOrder is its only caller.
				subtractStock(productCode, ordered);
			}
			
			return Content;
		}
		return Content;
	}

	/**
	 * Reads back the saved order and its content on the main thread, then posts them to the server
	 * on a worker thread. myHandle handles the reply on the main thread.
	 */
	public void sendOrder(long id_orderx) {	
		result=null;
		progressBarCar.setVisibility(View.VISIBLE);
		// getContent runs here, before the thread starts, so stock is lowered even if the post
		// then fails.
		order=getOrder(id_orderx);
		totalContent=getContent(""+id_orderx);
		idOrderx=""+id_orderx;
		// If the order cannot be read, nothing is posted and the progress bar stays visible.
		if (order!=null) {
			
			if (order.length>0) {		
				final Runnable runnable=new Runnable() {	
					// The parameter list alternates names and values. The values are read from the
					// orders row by position (0 id, 1 date, 2 customer, 3 comment, 4 and 5
					// position, 6 operation, 7 priority, 11 seller, 13 term).
					public void run() {
						bdFunctions oBdFunctions=new bdFunctions();
						String selleType=oBdFunctions.getMyInfoParam(mContext, 3);
						ArrayList<String> parametros=new ArrayList<String>();
						parametros.add("mobileDate");
						parametros.add(""+order[1]);	
						parametros.add("latitude");
						parametros.add(""+order[4]);	
						parametros.add("longitude");
						parametros.add(""+order[5]);	
						parametros.add("sellerCode");
						parametros.add(""+order[11]);	
						parametros.add("sellerType");
						parametros.add(""+selleType);						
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
						parametros.add("term");
						parametros.add(""+order[13]);
						parametros.add("database");
						parametros.add(""+oBdFunctions.getParams(mContext, "databaseServer"));
						try{
							Post post     = new Post();
							 // The server URL is the configured base address plus a fixed script
							 // path; the reply text is kept in result for the handler.
							 result=post.getServerData(parametros,oBdFunctions.getParams(mContext, "urlAsigned")+"/mobile_sp/send_order.php");			    			    
						} catch(Exception e){
							// The error toast must be shown on the UI thread. result stays null,
							// so the handler also reports the error and queues the order.
							runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(mContext,""+getResources().getString(R.string.error_de_conexion), Toast.LENGTH_SHORT).show();
								}
							});
				    	}
					    // Always sent, after success or failure, so the screen always reaches the
					    // handler's clean-up.
					    myHandle.sendEmptyMessage(0);
					}
				};
				
				new Thread(runnable).start();
				
				
				
			}
		}
	}
	
	/**
	 * Created while the activity is being built on the main thread, so handleMessage runs there.
	 * It records a successful send, queues any other outcome, then empties the cart, closes the
	 * product screens and this screen.
	 */
	Handler myHandle=new Handler() {
		public void handleMessage(Message msg) {
			
			boolean sent=false;
			
			// No reply or "Fail" shows a connection error. Either way the order is queued below.
			if (result==null||result.equalsIgnoreCase("Fail")) {
				progressBarCar.setVisibility(View.INVISIBLE);
				Toast.makeText(mContext,""+getResources().getString(R.string.error_de_conexion), Toast.LENGTH_SHORT).show();
			}else {
				progressBarCar.setVisibility(View.INVISIBLE);
				if (!result.equalsIgnoreCase("")) {
					// A reply that starts with "<!" is an HTML page instead of the expected text,
					// and it is shown as a 404.
					if (result.startsWith("<!")) {
						Toast.makeText(mContext,"Error 404", Toast.LENGTH_SHORT).show();
					}else {
						 if (!result.equalsIgnoreCase("notValid") && result.startsWith("OK")) {
							 sent=true;
							 utilidades oUtilidades=new utilidades();
							 // A trailing '|' is added so the last field ends with a separator
							 // too. A reply such as "OK|15|880|77" gives params[1] = 15 (local
							 // id), params[2] = 880 (server id) and params[3] = 77 (print id).
							 String[] params=oUtilidades.segmentarBy(result+'|', '|');
							 verifySend(params[1], params[2], params[3]);
							 
							 Toast.makeText(mContext,""+getResources().getString(R.string.pedido_enviado), Toast.LENGTH_SHORT).show();
							 bdFunctions oBdFunctions=new bdFunctions();
							 // Seller type "3" prints the order right after it is sent.
							 if (oBdFunctions.getMyInfoParam(mContext, 3).equalsIgnoreCase("3")) {
								new imprimir(order[0],mContext,true);
							 }
							
						 }
					}	
				}
			}
			
			// Every outcome other than an "OK" reply marks the local order for a later send.
			if (!sent) {
				sendToQueue(idOrderx);
			}
			 
			// The cart is cleared even when the order was only queued, because its lines are
			// already stored in orderDetails.
			deleteAll();
			if (productList.oProductList!=null) {
				
				// Closes the catalog and product list screens and clears their static references,
				// then refreshes the customer list so that the customer's new order status is
				// shown.
				if (catalog.oCatalog!=null) {
					catalog.oCatalog.finish();
					catalog.oCatalog=null;
				}				
				
				productList.oProductList.finish();
				productList.oProductList=null;
				
				if (customerList.oCustomerList!=null) {
						customerList.oCustomerList.loadCustomers(1);			
				}
			}
			
			finish();
			overridePendingTransition(R.anim.right_in, R.anim.right_out);
		 			
		}
	};
	
	/**
	 * Reads the orders row with the given local id into a 14-element array by column position. It
	 * returns null if there is no row or the query fails.
	 */
	public String[] getOrder(long id_order) {
		String[] response=null;
		   bdAdapter odbAdapter=bdAdapter.getDBAdapterInstance(this);
		     try {
		    	odbAdapter.openDataBase();
		    	// The id is a long placed in quotes inside the SQL, so no bound parameters are
		    	// passed.
		    	String currentQuery="select * from orders Where (idorders='"+id_order+"');";
		    	Log.d("currentQuery", currentQuery);
		    	Cursor cursor=odbAdapter.selectRecordsFromDB(currentQuery, null);
		    	if (cursor.moveToFirst()) {
		    		response=new String[14];
					do {					
						for (int j = 0; j <14; j++) {
							response[j]=cursor.getString(j);						
						}
					
					} while (cursor.moveToNext());	
		    	}

		    	if (cursor!=null && !cursor.isClosed()) {
		    		cursor.close();
				}	    	
		    	odbAdapter.close();
		     }
	     catch(Exception e) {

	     
	     }
		return response;
	}
	
	/**
	 * Marks a local order as sent and stores the server's order id and print id. Errors are
	 * ignored.
	 */
	public void verifySend(String id_order,String id_server,String id_print) {
		   try {
				   bdAdapter odbAdapter=bdAdapter.getDBAdapterInstance(this);
				   odbAdapter.openDataBase();
				   ContentValues cv = new ContentValues();	   			   
			        cv.put("sent","1");
			        cv.put("idOrderServer",id_server);
			        cv.put("idPrintOrder",id_print);
			        
			        String[] strArray={""+id_order};
					odbAdapter.updateRecordsInDB("orders", cv, "idorders=?", strArray);
					odbAdapter.close();
			} catch (Exception e) {

			}				
	}
	
	/**
	 * Sets sent to 2 for the given local order, a value different from the 0 and 1 written
	 * elsewhere. Errors are ignored.
	 */
	public void sendToQueue(String ind) {
		
		   try {
				   bdAdapter odbAdapter=bdAdapter.getDBAdapterInstance(this);
				   odbAdapter.openDataBase();
				   ContentValues cv = new ContentValues();	   			   
			        cv.put("sent","2");	
			        
			        String[] strArray={""+ind};
					odbAdapter.updateRecordsInDB("orders", cv, "idorders=?", strArray);
					odbAdapter.close();
			
			} catch (Exception e) {

			}			
		
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DATE_DIALOG_ID:
			// set date picker as current date
			
			final Calendar c = Calendar.getInstance();
			year=c.get(Calendar.YEAR);
			month=c.get(Calendar.MONTH);
			day=c.get(Calendar.DAY_OF_MONTH);
			
			return new DatePickerDialog(this, datePickerListener, year, month,day);
		}
		return null;
	}
	
	/**
	 * The picker gives a month from 0 to 11, so one is added before it is formatted. For example,
	 * selectedMonth 2 becomes "03" and day 5 becomes "05".
	 */
	private DatePickerDialog.OnDateSetListener datePickerListener
	= new DatePickerDialog.OnDateSetListener() {

		// saves the order with the selected date as delivery date
		public void onDateSet(DatePicker view, int selectedYear,
                              int selectedMonth, int selectedDay) {
			year = selectedYear;
			month = selectedMonth+1;
			day = selectedDay;
			
			String mes=""+month;
			String dia=""+day;
			if (month<10) {
				mes="0"+month;
			}
			if (day<10) {
				dia="0"+day;
			}
			utilidades oUtilidades=new utilidades();
			// getTime supplies the time part, so deliveryDate has the same shape as dateOrder.
			deliveryDate=year+"-"+mes+"-"+dia+" "+oUtilidades.getTime();
			
			// Picking a date saves and sends the order at once, using that date as dateOrder,
			// under the same sending guard as the buttons.
			if (!sending) {
				sending=true;
				saveOrder(1);
			}
		}
	};
	
	/**
	 * Replaces a product's stock with the given amount; an error is shown in a toast.
	 */
	public void updateStock(String productCode,float cant) {
		   try {
				   bdAdapter odbAdapter=bdAdapter.getDBAdapterInstance(this);
				   odbAdapter.openDataBase();
				   ContentValues cv = new ContentValues();	   			   
			        cv.put("stock",cant);
			        
			        String[] strArray={""+productCode};
					odbAdapter.updateRecordsInDB("products", cv, "productCode=?", strArray);
					odbAdapter.close();
			
			} catch (Exception e) {
				Toast.makeText(this, " Error "+e, Toast.LENGTH_SHORT).show();
			}		
	}
	
	// Subtracts the ordered quantity from the product stock
	public float subtractStock(String productCode,String cant) {
		// Stays 0 unless the statement's cursor returns a row that can be read as a number.
		float response=0;
	 bdAdapter odbAdapter2=bdAdapter.getDBAdapterInstance(this);
	     try {
	    	odbAdapter2.openDataBase();
	    	// The quantity is bound as text, so SQLite converts it before subtracting.
	    	String currentQuery="update products set stock=stock-? Where (productCode=?);";
	    	Cursor cursor=odbAdapter2.selectRecordsFromDB(currentQuery, new String[]{""+cant,""+productCode});
	    	if (cursor.moveToFirst()) {
	    		response=Float.parseFloat(cursor.getString(0));
	    	}

	    	if (cursor!=null && !cursor.isClosed()) {
	    		cursor.close();
			}	    	
	    	odbAdapter2.close();
	     }
	     catch(Exception e) {
	    	 Toast.makeText(this, "Error "+e, Toast.LENGTH_SHORT).show();
	     }	     
	return response;	
	}
	
	/**
	 * Builds the content from the cart rows in memory and posts it as a modification of the server
	 * order found by getIdOrderServer. myHandle2 handles the reply. Unlike sendOrder, stock is not
	 * changed here.
	 */
	public void sendModification() {
		result=null;
		progressBarCar.setVisibility(View.VISIBLE);
		totalContent="";
		// An empty cart sends empty content. The bt_car handler blocks that case by checking
		// products first.
		if (products!=null) {
			int size=products.length;
			
			for (int j = 0; j < size; j++) {
				String productCode=products[j][1];
				String ordered=products[j][2];
				String changed=products[j][3];
				String changeType=products[j][4];
				String totalOrdered=products[j][5];
				String totalChanged=products[j][6];
				String totalNeto=products[j][7];
				String totalDiscount=products[j][8];
				String totalTax=products[j][9];
				String totalPoints=products[j][10];			
				totalContent+=""+ordered+"|"+changed+"|"+changeType+"|"+totalOrdered+"|"+totalChanged+"|"+totalNeto+"|"+totalDiscount+"|"+totalTax+"|"+totalPoints+"|"+productCode+";";
			}
						
		}
		
		final Runnable runnable=new Runnable() {	
			public void run() {
				bdFunctions oBdFunctions=new bdFunctions();
				ArrayList<String> parametros=new ArrayList<String>();
				parametros.add("idOrder");
				// Looked up on the worker thread; the result is "0" when the local order has no
				// stored server id.
				parametros.add(""+getIdOrderServer());	
				parametros.add("latitude");
				parametros.add(""+oBdFunctions.getParams(mContext, "latitude"));
				parametros.add("longitude");
				parametros.add(""+oBdFunctions.getParams(mContext, "longitude"));
				parametros.add("content");
				parametros.add(""+totalContent);
				parametros.add("comments");
				parametros.add("");
				// Operation is fixed at "1" and comments and priority are sent empty, so the
				// comment and priority set on this screen are not sent in modify mode.
				parametros.add("operation");
				parametros.add("1");
				parametros.add("priority");
				parametros.add("");
				parametros.add("database");
				parametros.add(""+oBdFunctions.getParams(mContext, "databaseServer"));
				parametros.add("operationMode");
				parametros.add("modify");
				
				try{
					Post post=new Post();
					// Same endpoint as new orders; the "operationMode" parameter tells the server
					// which kind of request it is.
					result=post.getServerData(parametros,oBdFunctions.getParams(mContext, "urlAsigned")+"/mobile_sp/send_order.php");			    			    
				}catch(Exception e){
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(mContext,""+getResources().getString(R.string.error_de_conexion), Toast.LENGTH_SHORT).show();
						}
					});
				}
			    myHandle2.sendEmptyMessage(0);
			}
		};
		
		new Thread(runnable).start();		
		
	}
	
	/**
	 * Handles the modification reply on the main thread. Only an "OK" reply replaces the local
	 * order's details, empties the cart and closes the product screens.
	 */
	Handler myHandle2=new Handler() {
		public void handleMessage(Message msg) {
		
			// Errors are only reported here. The check further down then stops before anything
			// local is changed.
			if (result==null||result.equalsIgnoreCase("Fail")) {
				progressBarCar.setVisibility(View.INVISIBLE);
				Toast.makeText(mContext,""+getResources().getString(R.string.error_de_conexion), Toast.LENGTH_SHORT).show();
				 
			}else {
				Log.d("Resultados", " : "+result);
				progressBarCar.setVisibility(View.INVISIBLE);
				if (!result.equalsIgnoreCase("")) {
					if (result.startsWith("<!")) {
						Toast.makeText(mContext,"Error 404", Toast.LENGTH_SHORT).show();
					}else {
						 if (!result.equalsIgnoreCase("notValid") && result.startsWith("OK")) {
							 utilidades oUtilidades=new utilidades();
							 // The split result is not used; only a reply that starts with "OK"
							 // matters.
							 oUtilidades.segmentarBy(result+'|', '|');							 
							 Toast.makeText(mContext,""+getResources().getString(R.string.modificacion_realizada), Toast.LENGTH_SHORT).show();
						 }
					}	
				}
			}	
			
			// A modification the server did not take keeps the order's details and the cart, so
			// that it can be sent again.
			if (result==null || !result.startsWith("OK")) {
				sending=false;
				return;
			}
			// Must run before deleteAll, because it copies the in-memory products rows into
			// orderDetails.
			saveModification();
			deleteAll();		
			
			// Closes the product list and refreshes the customer list. Unlike myHandle, the
			// catalog screen is left open.
			if (productList.oProductList!=null) {
				productList.oProductList.finish();
				productList.oProductList=null;
				if (customerList.oCustomerList!=null) {
					customerList.oCustomerList.loadCustomers(1);
				}
			}
			
			finish();
		}
	};
	
	/**
	 * Returns the server id stored for idOrderModificacion, or "0" when there is no row or the
	 * query fails.
	 */
	public String getIdOrderServer() {
		   String response="0";
		   try {
				   bdAdapter odbAdapter=bdAdapter.getDBAdapterInstance(getApplicationContext());
				   odbAdapter.openDataBase();			   			   
					String query="select idOrderServer from orders Where (idorders=?);";
					Cursor cursor=odbAdapter.selectRecordsFromDB(query, new String[]{""+idOrderModificacion});
					
					if (cursor.moveToFirst()) {
						response=cursor.getString(0);
					}				
					if (cursor!=null && !cursor.isClosed()) {
						cursor.close();
					}
					odbAdapter.close();
			} catch (Exception e) {

			}		
		   
		return response;
	}
	
	/**
	 * Replaces the modified order's details: it deletes the old rows, then inserts one
	 * orderDetails row per cart line under idOrderModificacion. A failed insert is shown in a
	 * toast and the loop goes on.
	 */
	public void saveModification() {
	
		if (products!=null) {		
			// deleteOldDetails reloads products through loadCar, so size is read after that call.
			deleteOldDetails();
			int size=products.length;
			
			
			for (int j = 0; j < size; j++) {
				try {
					bdAdapter odbAdapter=bdAdapter.getDBAdapterInstance(getApplicationContext());
					odbAdapter.openDataBase();
					ContentValues cv = new ContentValues();
					// The details are stored under the existing local order id; no new orders row
					// is created.
					cv.put("idorders",idOrderModificacion);	
					cv.put("productCode",products[j][1]);	
					cv.put("ordered",products[j][2]);
					cv.put("changed", products[j][3]);
					cv.put("changeType",  products[j][4]);
					cv.put("totalOrdered",products[j][5]);
					cv.put("totalChanged",products[j][6]);
					cv.put("totalNeto",""+products[j][7]);
					cv.put("totalDiscount",""+products[j][8]);
					cv.put("totalTax",""+products[j][9]);
					cv.put("totalPoints",""+products[j][10]);			        			        
					
					odbAdapter.insertarRegistrosEnDB("orderDetails", null, cv);
					odbAdapter.close();						
				} catch (Exception e) {
					Toast.makeText(this, " Error "+e, Toast.LENGTH_SHORT).show();
				}		
			}
			
		}
		
	}
	
	/**
	 * Deletes all detail rows for idOrderModificacion and reloads the cart. The result follows the
	 * same first-row rule as the other delete methods.
	 */
	public boolean deleteOldDetails() {		
		   boolean response=false;

		   try {
				   bdAdapter odbAdapter=bdAdapter.getDBAdapterInstance(getApplicationContext());
				   odbAdapter.openDataBase();			   			   
					String query="delete from orderDetails Where (idorders=?);";
					Cursor cursor=odbAdapter.selectRecordsFromDB(query, new String[]{""+idOrderModificacion});
					
					if (cursor.moveToFirst()) {
						response=true;
					}				
					if (cursor!=null && !cursor.isClosed()) {
						cursor.close();
					}					
					odbAdapter.close();
			} catch (Exception e) {

			}		
		   // The cart table is not touched by this delete; the reload only refreshes products
		   // before saveModification reads it.
		   loadCar(0);
		   
		   return response;
	}
	
	
	
}
