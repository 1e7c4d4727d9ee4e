/*
 * Shows one customer's open invoices from the local database and records payments against them.
 * onCreate wires the views and calls loadinvoices, which fills the shared invoices array through
 * getinvoicesInfo and builds the list. Tapping a row opens either the in-screen payment panel
 * (appMode "2") or a dialog from mostrarLector. Both paths end in savePayment, which inserts a
 * payments row; sendPayment then posts it from a worker thread, and a main-thread Handler marks it
 * sent and updates the invoice balance. The cloud button runs downloadInvoices, whose reply
 * replaces the whole invoices table. itemIndicador, saldo, payment and result carry state between
 * these steps, so they must be set in that order.
 */
package reports.veldeza.pmarket;

import adapter.veldeza.pmarket.ad_menu3;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import bd.veldeza.pmarket.bdAdapter;
import bd.veldeza.pmarket.bdFunctions;

import com.veldeza.pmarket3.R;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import utils.veldeza.pmarket.Post;
import utils.veldeza.pmarket.utilidades;

public class invoicesList extends Activity implements OnClickListener, OnItemClickListener
{

	//Clase encargada de desplegar las facturas del cliente
	public static invoicesList oInvoicesList;
	AlertDialog bulds;
	ad_menu3 adapterMenu;	
	ImageView bt_close,bt_cloud;
	ListView op_invoices;
	/**
	 * One row per open invoice: 0 code, 1 store name, 2 due date, 3 balance, 4 overdue flag ("1"
	 * or "0"), 5 discount. It is replaced on every loadinvoices call.
	 */
	String [][] invoices=null;
	String [] currentCustomer=null;
	TextView t_route=null,t_prod=null,t_title=null;
	Context mContext;
	String result=null;
	/**
	 * Row of invoices that the payment panel or dialog works on. onItemClick and mostrarLector set
	 * it, and the checkbox listeners, the OK handler and savePayment read it.
	 */
	int itemIndicador=0;
	String currentQuery="";
	String searchParam="";
	int typed=0;
	
	Bitmap [] imagesCar=new Bitmap[11];
	Bitmap currentImage=null;
	String method=null;
	/**
	 * getinvoicesInfo resets contador and totalInvoices on each call and uses them for the header
	 * texts. currentOperation is never reassigned here, so it stays 0.
	 */
	int currentOperation=0,totalInvoices=0,contador=0;
	/**
	 * Payment row read back by getPayment in sendPayment. onUpdateInvoice later uses its column 1,
	 * the invoice code.
	 */
	String[] payment=null;
	/**
	 * Whole-unit balance left after the payment being saved. It is written to the payments row,
	 * sent to the server and read by onUpdateInvoice, so it must be set before savePayment is
	 * called.
	 */
	int saldo=0;
	/**
	 * Groups by thousands and keeps up to two decimals. In an English locale, 1234567.5 becomes
	 * "1,234,567.5".
	 */
	DecimalFormat formateador2 = new DecimalFormat("##,###.##");
	Double dcto_percent=0.0;
	EditText e_payment,e_voucher;
	Bitmap[] images;
	LinearLayout panel_traslucido,l_cancel,l_ok,panel_add;
	TextView t_selectedPrice,t_selectedCode,t_selectedDcto;
	EditText et_cheque,et_efectivo,et_voucher;
	CheckBox cb_dcto,cb_cheque;
	ArrayList<String> elements,elements2,elements3;	
	BigDecimal dcto;
	BigDecimal valor_cheque; 
	BigDecimal valor_efectivo;
	BigDecimal valor_total;
	/**
	 * True while the payment panel is showing, so onBackPressed closes the panel before leaving
	 * the activity.
	 */
	boolean paymentOn=false;
	ProgressBar progressBar;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invoices_list);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		oInvoicesList=this;
		t_route=(TextView)findViewById(R.id.t_route); 		
		t_title=(TextView)findViewById(R.id.t_title);
		
		t_selectedPrice=(TextView)findViewById(R.id.t_selectedPrice);
		t_selectedCode=(TextView)findViewById(R.id.t_selectedCode);
		t_selectedDcto=(TextView)findViewById(R.id.t_selectedDcto);
		
		et_efectivo=(EditText)findViewById(R.id.et_efectivo);
		et_cheque=(EditText)findViewById(R.id.et_cheque);
		et_voucher=(EditText)findViewById(R.id.et_voucher);
		
		cb_cheque=(CheckBox)findViewById(R.id.cb_cheque);
		// Each toggle resets the cheque amount to zero and clears the field, so the cash shown is
		// balance minus discount only. A typed cheque amount counts only after ENTER is pressed in
		// et_cheque.
		cb_cheque.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				dcto=new BigDecimal(0);
				valor_cheque=new BigDecimal(0);
				if(isChecked){	
					et_cheque.setText("");					
					et_cheque.setEnabled(true);
					et_cheque.requestFocus();
					
				}else{					
					et_cheque.setText("");
					et_cheque.setEnabled(false);
					et_efectivo.requestFocus();
				}
				
				if(cb_dcto.isChecked()){
					// The discount column is read as a decimal number, e.g. 5000.5.
					dcto=new BigDecimal(invoices[itemIndicador][5]);
				}
				// The balance text goes through a double. "100000" prints back as 100000, but a
				// fractional balance keeps the double's full binary expansion in the cash field.
				BigDecimal price= new BigDecimal(Double.parseDouble(invoices[itemIndicador][3]));	
								
				// The cash field becomes balance minus cheque minus discount. For example, balance
				// 100000, cheque 30000 and discount 5000 give 100000 - (30000 + 5000) = 65000.
				valor_efectivo=price.subtract(valor_cheque.add(dcto));				
				et_efectivo.setText(""+valor_efectivo);
				
			}
		});

		
		
		
		cb_dcto=(CheckBox)findViewById(R.id.cb_dcto);
		// Recomputes cash from the balance, the discount when ticked, and the cheque field's
		// current text when the cheque box is ticked. Example: balance 100000, discount 5000 and
		// cheque "30000" give 65000; unticking the discount gives 70000.
		cb_dcto.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				dcto=new BigDecimal(0);				
				if(isChecked){
					valor_cheque=new BigDecimal(0);

					dcto=new BigDecimal(invoices[itemIndicador][5]);
					if(cb_cheque.isChecked()){
						if(!et_cheque.getText().toString().equals("")){
							// Integer.parseInt accepts only whole numbers in int range. Text such
							// as "30000.5" throws here.
							valor_cheque=new BigDecimal(Integer.parseInt(et_cheque.getText().toString()));
						
						}else{
							valor_cheque=new BigDecimal(0);
						}
					}
				}else{
					dcto=new BigDecimal(0);
					if(cb_cheque.isChecked()){
						if(!et_cheque.getText().toString().equals("")){
							valor_cheque=new BigDecimal(Integer.parseInt(et_cheque.getText().toString()));
						
						}else{
							valor_cheque=new BigDecimal(0);
						}
					}
				}
				BigDecimal price= new BigDecimal(Double.parseDouble(invoices[itemIndicador][3]));	
								
				valor_efectivo=price.subtract(valor_cheque.add(dcto));				
				et_efectivo.setText(""+valor_efectivo);			
			}
		});
		// The cheque amount can be typed only after cb_cheque is ticked.
		et_cheque.setEnabled(false);
	
		panel_traslucido=(LinearLayout)findViewById(R.id.panel_traslucido);
		panel_add=(LinearLayout)findViewById(R.id.panel_add);
		
		mContext=this;	
		
		Bundle myExtras=getIntent().getExtras(); 
        
        // The "customer" extra is a String array: index 0 is the customer code used by the query,
        // index 1 is the label shown first. getinvoicesInfo later replaces that label with the
        // invoice count.
        if (myExtras!= null){
               	                    	
        	currentCustomer=(String[])myExtras.get("customer");            	
        	t_route.setText(""+currentCustomer[1]);                	
        }
        
		bt_close=(ImageView)findViewById(R.id.bt_close);	
		bt_close.setOnClickListener(this);
		// Swaps the pressed and released images, and closes the activity with a slide when the
		// finger lifts. Returning true consumes the touch, so the click listener set above
		// receives no click.
		bt_close.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				
				switch (arg1.getAction()) {
                //when the finger presses down 
                case MotionEvent.ACTION_DOWN:
                	bt_close.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_close1));
                    break;
                
                    //when the finger goes up
                case MotionEvent.ACTION_UP:
                	bt_close.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_close0));
                    finish();
            		overridePendingTransition(R.anim.right_in,R.anim.right_out);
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
		// Same pressed and released image swap as the close button; lifting the finger starts
		// downloadInvoices.
		bt_cloud.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				
				switch (arg1.getAction()) {
                //when the finger presses down 
                case MotionEvent.ACTION_DOWN:
                	bt_cloud.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_cloud1));
                    break;
                
                    //when the finger goes up
                case MotionEvent.ACTION_UP:
                	bt_cloud.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_cloud0));
                	
                	downloadInvoices();
            		
                    break;
                
                case MotionEvent.ACTION_OUTSIDE:
                	bt_cloud.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_cloud0));
                    break;
			}
			return true;
		}
	});
		
		// ENTER takes the cheque amount (empty counts as 0) and recomputes cash with the current
		// discount. Example: balance 80000, no discount and cheque 20000 give 60000.
		et_cheque.setOnKeyListener(new OnKeyListener() {
			
			@Override
			public boolean onKey(View arg0, int keyCode, KeyEvent event) {
				if(event.getAction()== KeyEvent.ACTION_DOWN){
					
					switch (keyCode){
					
					case KeyEvent.KEYCODE_ENTER:						
						if(et_cheque.getText().toString().equals("")){
							valor_cheque=new BigDecimal(0);
						}else{
							valor_cheque=new BigDecimal(Integer.parseInt(et_cheque.getText().toString()));
						}
						BigDecimal price= new BigDecimal(Double.parseDouble(invoices[itemIndicador][3]));
								
						valor_efectivo=price.subtract(valor_cheque.add(dcto));
						
						et_efectivo.setText(""+valor_efectivo);
						
						return true; 
						
					
					default:
						break;						
					}
				}
				return false;
			}
		});
		
		
		// Cancel hides the panel and keyboard without saving anything.
		l_cancel=(LinearLayout)findViewById(R.id.l_cancel);
		l_cancel.setOnClickListener(this);
		l_cancel.setOnTouchListener(new OnTouchListener() {
			
			@Override
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			public boolean onTouch(View arg0, MotionEvent arg1) {
				
				switch (arg1.getAction()) {
                //when the finger presses down 
                case MotionEvent.ACTION_DOWN:
                	// View.setBackground exists only from API 16, so older devices keep the
                	// button's background unchanged.
                	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                		l_cancel.setBackground(getResources().getDrawable(R.drawable.button_blue1));
                	}                    
                    break;
                
                    //when the finger goes up
                case MotionEvent.ACTION_UP:
                    
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                		l_cancel.setBackground(getResources().getDrawable(R.drawable.button_blue0));
                	}
                    
                    
                    panel_traslucido.setVisibility(View.INVISIBLE);
                    panel_add.setVisibility(View.INVISIBLE);
                    paymentOn=false;
					invoicesList.oInvoicesList.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    
                    break;
                
                case MotionEvent.ACTION_OUTSIDE:
                	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                		l_cancel.setBackground(getResources().getDrawable(R.drawable.button_blue0));
                	}
                    break;
			}
			return true;
		}
	});
		
		// OK closes the panel, works out the total and the remaining saldo, and saves the payment
		// when the total is positive.
		l_ok=(LinearLayout)findViewById(R.id.l_ok);
		l_ok.setOnClickListener(this);
		l_ok.setOnTouchListener(new OnTouchListener() {
			
			@Override
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			public boolean onTouch(View arg0, MotionEvent arg1) {
				
				switch (arg1.getAction()) {
                //when the finger presses down 
                case MotionEvent.ACTION_DOWN:
                	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                		l_ok.setBackground(getResources().getDrawable(R.drawable.button_blue1));
                	}                    
                    break;
                
                    //when the finger goes up
                case MotionEvent.ACTION_UP:
                	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                		l_ok.setBackground(getResources().getDrawable(R.drawable.button_blue0));
                	}
                	
                    panel_traslucido.setVisibility(View.INVISIBLE);
                    panel_add.setVisibility(View.INVISIBLE);
                    paymentOn=false;
                    
                    // The payment is the panel's cash (empty counts as zero) plus the cheque taken on
                    // ENTER, and saldo is the balance it leaves.
                    valor_efectivo=new BigDecimal(et_efectivo.getText().toString().equals("")?"0":et_efectivo.getText().toString());
                    valor_total=valor_efectivo.add(cb_cheque.isChecked()?valor_cheque:new BigDecimal(0));
                    // intValue drops the fraction. Balance 100000.5 with cash 65000 and cheque
                    // 30000 gives total 95000 and saldo 5000.
                    saldo=new BigDecimal(invoices[itemIndicador][3]).subtract(valor_total).intValue();
                    // saldo is cleared when the discount is taken.
                    if(cb_dcto.isChecked()&&dcto.signum()>0){
                    	saldo=0;
                    }
                    invoicesList.oInvoicesList.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                	
                    // Saved and sent as the dialog's payment is; an amount not above zero is refused.
                    if(valor_total.signum()>0){
                    	savePayment(""+valor_total,""+et_voucher.getText());
                    }else{
                    	Toast.makeText(mContext,""+getResources().getString(R.string.cantidad_mayorque_cero),Toast.LENGTH_SHORT).show();
                    }
                    break;
                
                case MotionEvent.ACTION_OUTSIDE:
                	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                		l_ok.setBackground(getResources().getDrawable(R.drawable.button_blue0));
                	}
                    break;
			}
			return true;
		}
	});
		
		// The list's item clicks go to onItemClick.
		op_invoices=(ListView)findViewById(R.id.lm_principal);
		op_invoices.setOnItemClickListener(this);				
		loadinvoices(0);
	}
	
	/**
	 * Builds three parallel text lists (store name, code with due date, formatted balance) and one
	 * icon per invoice, then installs them as the list adapter. When there are no rows, the
	 * existing list is cleared.
	 */
	public void loadinvoices(int operation){
		
	// Replaces the shared invoices array and refreshes the header total and count as a side
	// effect.
	invoices=getinvoicesInfo(operation);	
	if(invoices!=null){
	int size=invoices.length;
		
		elements = new ArrayList<String>(size);	
		elements2 = new ArrayList<String>(size);
		elements3 = new ArrayList<String>(size);
		images=new Bitmap[size];		
		
		utilidades oUtilidades=new utilidades();		
					
		Bitmap ico_invoice=BitmapFactory.decodeResource(getResources(), R.drawable.img_invoice);
		Bitmap ico_invoice_80=BitmapFactory.decodeResource(getResources(), R.drawable.ico_invoice80);
		Bitmap ico_invoice_alert=BitmapFactory.decodeResource(getResources(), R.drawable.ico_invoice60);
		
		for (int j=0;j<size;j++){
			
				//Nombre de la tienda
				if(invoices[j][1].length()>1){
					// Keeps the first character as is and lowercases the rest, so "SUPER MARKET"
					// becomes "Super market".
					invoices[j][1]=invoices[j][1].substring(0, 1)+invoices[j][1].substring(1, invoices[j][1].length()).toLowerCase();				
				}
				elements.add(""+invoices[j][1]);
				
				// This label does not parse as a date, so such invoices count as not overdue.
				if(invoices[j][2].equals("")) invoices[j][2]=""+getResources().getString(R.string.sin_descripcion);
				
				
				// The due date and today's date must both be yyyy-MM-dd for the day count to work;
				// a due date that does not parse, such as the label above, counts no days.
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
				Date d1=null;
				Date d2=null;
				try {
				  d1 = dateFormat.parse(invoices[j][2]);
				  d2 =dateFormat.parse(oUtilidades.getDate());			  
				} catch (ParseException e) {
				  e.printStackTrace();
				}			
				//Dias transcurridos desde el vencimiento
				long dt=d1==null?0:(d2.getTime()-d1.getTime())/(1000*60*60*24);						
								
				// A positive day count adds "(days)" to the line and sets the overdue flag, which
				// onItemClick uses to hide the discount.
				if(dt>0){
					elements2.add(""+invoices[j][0]+"  V: "+invoices[j][2]+"  ("+dt+")");
					invoices[j][4]="1";
				}else{
					elements2.add(""+invoices[j][0]+"  V: "+invoices[j][2]);
					
				}
				BigDecimal price = new BigDecimal(Double.parseDouble(invoices[j][3]));
				elements3.add("$"+formateador2.format(price));				
												
				// Icon by days overdue: 80 or more uses the 80 icon, 60 to 79 the 60 icon,
				// anything lower the normal one. For example, 59 days shows the normal icon and 60
				// the alert icon.
				if(dt>=80){					
					images[j]=ico_invoice_80;			
				}else if(dt>59){					
					images[j]=ico_invoice_alert;
				}else{
					images[j]=ico_invoice;
				}
			}		
			// The adapter pairs the lists and images by position, so all four must stay in the
			// same order.
			adapterMenu = new ad_menu3(this,android.R.layout.simple_list_item_1,elements,elements2,elements3,images);                
	        op_invoices.setAdapter(adapterMenu);
		}else{
			if(currentOperation==0 && adapterMenu!=null){
				adapterMenu.clearAdapter();
			}			
		}
	}
	
	/**
	 * Removes entry ind from the three text lists and rebuilds the adapter. invoices and images
	 * are left unchanged.
	 */
	public void removeProduct(int ind){
		
		elements.remove(ind);
		elements2.remove(ind);
		elements3.remove(ind);
		adapterMenu = new ad_menu3(this,android.R.layout.simple_list_item_1,elements,elements2,elements3,images);                
        op_invoices.setAdapter(adapterMenu);
	}

	/**
	 * Returns open invoices (status 1) of currentCustomer[0], oldest due date first, at most 500.
	 * It returns null when there are no rows or any exception occurs, since exceptions are
	 * swallowed.
	 */
	public  String[][] getinvoicesInfo(int operation){
		
		String[][] retorno= null;
	
		contador=0;
		totalInvoices=0;
	
		bdAdapter odbAdapter=bdAdapter.getDBAdapterInstance(this);
		String [] args = null;
		
		try{          	 		
			odbAdapter.openDataBase();

			//getinvoices
			if(operation==0){
				
				currentQuery="select invoices.invoiceCode,customers.storeName,invoices.finishDate"
						+ ",invoices.balance,invoices.discount from invoices inner join customers on"
						+ " invoices.customerCode=customers.customerCode where invoices.status=1 and invoices.customerCode=? order by invoices.finishDate ASC limit 500;";
				// The customer code is bound as a query argument, not written into the SQL text.
				args=new String[]{""+currentCustomer[0]};
				
			}
			
			Log.d("currentQuery",""+currentQuery);
						
			Cursor cursor = odbAdapter.selectRecordsFromDB(currentQuery,args);
			
			if (cursor.moveToFirst()){					
						// Six columns are kept per row: five come from the query and column 4 is
						// filled locally.
						retorno= new String [cursor.getCount()][6];
												 
             do {            	 
            	 	 
                      	 retorno[contador][0]=""+cursor.getString(0);	// invoiceCode
                      	 retorno[contador][1]=""+cursor.getString(1);	// storeName
                      	 retorno[contador][2]=""+cursor.getString(2);	// finishDate
                      	 retorno[contador][3]=""+cursor.getString(3);	// balance
                      	 retorno[contador][4]="0";	// vencida
                      	 retorno[contador][5]=""+cursor.getString(4);	// dcto
                      	 
                      	 // Balances are summed through getInt, so the header total carries no
                      	 // cents.
                      	 totalInvoices+=cursor.getInt(3);
                      	 contador++; 
                		
             }while (cursor.moveToNext());
			}			
	           
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
            		
			// A sum of 1234567 shows as "$ 1,234,567".
			BigDecimal price = new BigDecimal(totalInvoices);          
			t_title.setText("$ "+formateador2.format(price));
            t_route.setText(contador+" "+getResources().getString(R.string.facturas));
            	
			odbAdapter.close();           
		}catch (Exception e) {
			}	
		return retorno;		  
	}
	
	
	
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int posicion, long arg3)
	{				
		// The "appMode" parameter chooses the flow: "2" opens the in-screen panel with cash,
		// cheque and discount; any other value opens the simpler dialog from mostrarLector.
		if(posicion>=0 && invoices!=null){
			
			bdFunctions oBdFunctions=new bdFunctions();			
			String appMode=oBdFunctions.getParams(mContext, "appMode");							
			
			if(appMode.equals("2")){
				
				// The discount is compared as text, so only the exact string "0", or the overdue
				// flag, hides it.
				if((invoices[posicion][5].equals("0")) || invoices[posicion][4].equals("1")){
					cb_dcto.setVisibility(View.INVISIBLE);
					t_selectedDcto.setText("Descuento: $0");
				}else{					
					cb_dcto.setVisibility(View.VISIBLE);
					BigDecimal price2= new BigDecimal(Double.parseDouble(invoices[posicion][5]));					
					t_selectedDcto.setText("Descuento: $"+formateador2.format(price2));
				}
				
				paymentOn=true;
				
				et_cheque.setText("");
				et_efectivo.setText("");
				et_voucher.setText("");
				
				// Unticking cb_cheque runs its listener, but the cash text set just below
				// overwrites what that listener wrote. cb_dcto keeps its previous tick state.
				cb_cheque.setChecked(false);				
				
				BigDecimal price= new BigDecimal(Double.parseDouble(invoices[posicion][3]));
				et_efectivo.setText(""+price);				
				t_selectedCode.setText("Fact: "+invoices[posicion][0]);
				t_selectedPrice.setText("$"+formateador2.format(price));
							
				// Set only after the fields are filled; the checkbox listeners, ENTER and OK
				// handlers all index invoices with it.
				itemIndicador=posicion;
				
				panel_traslucido.setVisibility(View.VISIBLE);
				panel_add.setVisibility(View.VISIBLE);
				et_voucher.requestFocus();
				
				if((invoices[posicion][4].equals("1"))){
					
				}else{					
					
				}		
				
			}else{
				mostrarLector(posicion);
			}
		}	
	}

	
	
	@Override
	public void onClick(View v) {
	}
	
	/**
	 * A worker thread posts the seller code and server database name to the assigned URL. The
	 * Handler then acts on the reply: null or "Fail" shows a connection error, empty or "notValid"
	 * does nothing, "<!" shows "Error 404", and "OK…" goes to saveInvoices.
	 */
	public void downloadInvoices(){
		
			result=null;			
			progressBar.setVisibility(View.VISIBLE);
            Toast.makeText(mContext, ""+getResources().getString(R.string.descargando_facturas),Toast.LENGTH_SHORT).show();
    		
			// myHandle is created when this Runnable is built on the calling UI thread, so
			// handleMessage runs on that thread and may touch views.
			Runnable runnable = new Runnable() {
				
			    public void run() {		    	
			    			
		    		bdFunctions oBdFunctions=new bdFunctions();		    		
		    		String sellerCode=oBdFunctions.getMyInfoParam(mContext, 0);		    		
		    		ArrayList<String> parametros = new ArrayList<String>();
		    		
		    		     		   
		    		parametros.add("sellerCode");
		    		parametros.add(""+sellerCode);
		    		
		    		parametros.add("database");
		    		parametros.add(""+oBdFunctions.getParams(mContext, "databaseServer"));	    		
		    			    			    		
		    		try {
		    			
		    			Post post = new Post();
		    			result=post.getServerData(parametros,""+oBdFunctions.getParams(mContext, "urlAsigned")+"/mobile_sp/syncro/down_invoices.php");	    						    					    		
		    						    			
	    		    } catch (Exception e) {
	    		    	
	    		    	// result stays null here, so the message sent next also makes the handler
	    		    	// show the connection-error toast.
	    		    	runOnUiThread(new Runnable() {
	    		    		public void run() {
	    		    			Toast.makeText(mContext, ""+getResources().getString(R.string.error_de_conexion),Toast.LENGTH_SHORT).show();
	    		    		}
	    		    	});
	    		    } 
		    		myHandle.sendEmptyMessage(0);     
		    		
			    }
			    
				//Creamos un Handler para actualizar datos
			    Handler myHandle = new Handler() {     
			            public void handleMessage(Message msg) {
			            /*... Aqui se tratan los mensajes obtenidos ...*/
			            	
			            	if(result!=null && !result.equalsIgnoreCase("Fail")){
		            			progressBar.setVisibility(View.INVISIBLE);		            			
		            			if(result.equalsIgnoreCase("")){  //Respuesta vacia
		            			    			            				
		            			}else{
		            				
		            				if(result.startsWith("<!")){
		            					Toast.makeText(mContext,"Error 404",Toast.LENGTH_SHORT).show();
		            				}else{
		            					if(!result.equalsIgnoreCase("notValid")){
		            						if(result.startsWith("OK")){
		            							saveInvoices(result);
		            						}		            					
		            					}
		            				}
		            			}
		            			
		            		}else{
		            			progressBar.setVisibility(View.INVISIBLE);
		            			Toast.makeText(mContext, ""+getResources().getString(R.string.error_de_conexion),Toast.LENGTH_SHORT).show();
		            		}
			    }
			};
			
		};
			
		new Thread(runnable).start();   
	}
	
	
	
	
	/**
	 * Replies of 20 characters or fewer are ignored. Records are split on '*', and the first
	 * segment (the reply header) is skipped. Fields are split on '|' in this order: code,
	 * customer, start, due, value, balance, discount. All local invoices, including other
	 * customers', are deleted first. A record that fails to insert is skipped silently, and the
	 * list is reloaded at the end.
	 */
	public void saveInvoices(String data){
				
		if(data.length()>20){
			 
			int j=0;
	     	
			
			String [] invoices,invoice=null;
	    	utilidades oUtilidades=new utilidades();	 
	    	
			// This local array hides the invoices field, which changes only when loadinvoices
			// runs.
			invoices=oUtilidades.segmentarBy(data, '*');
	    	
	    	clearInvoices();
    		
	    	for(j=1;j<invoices.length;j++){
	        		
        		invoice=oUtilidades.segmentarBy(invoices[j],'|');
        		
        		try{          	 		
        			bdAdapter odbAdapter=bdAdapter.getDBAdapterInstance(getApplicationContext());
        			odbAdapter.openDataBase();
        			ContentValues cv = new ContentValues();
        			
        			cv.put("invoiceCode", invoice[0]);
        			cv.put("customerCode",invoice[1]);
        			cv.put("startDate", invoice[2]);
        			cv.put("finishDate",invoice[3]);        			
        			cv.put("value",invoice[4]);
        			cv.put("balance",invoice[5]);
        			cv.put("discount",invoice[6]);
        			cv.put("status","1");
        			
        			odbAdapter.insertarRegistrosEnDB("invoices",null,cv);
        			odbAdapter.close();        			
        				
        			
        		}catch (Exception e) {
        		}
	    	}
	    	
	    	loadinvoices(0);
		}		
	}
	
	
	/**
	 * Runs a DELETE on every invoices row through the select helper. The loop body is empty and
	 * only walks the returned cursor; errors are ignored.
	 */
	public void clearInvoices(){
		
		bdAdapter odbAdapter=bdAdapter.getDBAdapterInstance(this);
		
		try{
			
			odbAdapter.openDataBase();
			String currentQuery="DELETE from invoices;";       			
			String [] parametros=null;
			
			Cursor cursor= odbAdapter.selectRecordsFromDB(currentQuery,parametros);  
					
			if (cursor.moveToFirst()) {		 
	             do {
	            	 			
	            	            	 
	             } while(cursor.moveToNext());
	            	}
			if (cursor != null && !cursor.isClosed()) {
	     			cursor.close();
	     		}

     		odbAdapter.close();
	     			
	     		}catch (Exception e) {
	     		}
		}

	
	/**
	 * Opens a dialog whose amount field holds the whole part of the balance. ENTER in the voucher
	 * field validates and saves. Example: balance 900.5 offers 900; paying 400 sets saldo 500 and
	 * saves; paying 1000 gives -100 and is refused.
	 */
	public void mostrarLector(int ind ){
		
		itemIndicador=ind;			
		
        final View addView = getLayoutInflater().inflate(R.layout.l_payment, null);
                
        t_prod =(TextView)addView.findViewById(R.id.textName);
        e_payment =(EditText)addView.findViewById(R.id.e_payment);        
        e_voucher =(EditText)addView.findViewById(R.id.e_voucher);        
        
        // The stored balance reads back as text such as "900.5" or "1.5e+06"; its whole part is offered.
        e_payment.setText(""+(int)Double.parseDouble(invoices[itemIndicador][3]));        
        
        e_voucher.setOnKeyListener(new OnKeyListener() {
			
			@Override
			public boolean onKey(View arg0, int keyCode, KeyEvent event) {
				if(event.getAction()== KeyEvent.ACTION_DOWN){
					
					switch (keyCode){
					
					case KeyEvent.KEYCODE_ENTER:
						
						
						// The dialog closes before validation, so refused input requires tapping
						// the row again.
						bulds.hide();
	                    
	                    InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
	        			imm.hideSoftInputFromWindow(e_payment.getWindowToken(), 0);
	        			
	        			 
	        			if(e_payment.getText().toString().equals("")){
	            			Toast.makeText(mContext,""+getResources().getString(R.string.debe_ingresar_cantidad),Toast.LENGTH_SHORT).show();
	            		}else{            			
	            			if(Integer.parseInt(e_payment.getText().toString())>0){  //Validar cantidades enteras            				
	            				
	            				int val1=Integer.parseInt(""+e_payment.getText().toString());
	                			
	                			// The stored balance reads back as text such as "900.5" or
	                			// "1.5e+06", so it is parsed as a double and its whole part kept.
	                			int val2=(int)Double.parseDouble(""+invoices[itemIndicador][3]);
	                			
	                			saldo=val2-val1;
	                			
	                			if(saldo>=0){
	                				savePayment(e_payment.getText().toString(),e_voucher.getText().toString());
	                			}else{
	                				Toast.makeText(mContext,""+getResources().getString(R.string.cantidad_menorque_saldo),Toast.LENGTH_SHORT).show();
	                			}
	                										
	                		}else{
	                			Toast.makeText(mContext,""+getResources().getString(R.string.cantidad_mayorque_cero),Toast.LENGTH_SHORT).show();
	                		}
	            		}
	        			
						
						return true;
						
					
					default:
						break;						
					}//switch
				}
				return false;
			}
		});
        
        
        
        // Kept in bulds so the ENTER handler can hide this dialog.
        bulds=new AlertDialog.Builder(this).setIcon(R.drawable.img_invoice).setTitle(""+getResources().getString(R.string.abonar_factura)).setView(addView).show(); 
        
		//Mostrar el Teclado
       InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
       // Forces the soft keyboard open for the amount field.
       imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,InputMethodManager.HIDE_IMPLICIT_ONLY);  

	}
	
	
	/**
	 * Inserts a payments row with the current date-time, the selected invoice code, the stored
	 * latitude and longitude, the seller code, the amount, saldo and the voucher, marked unsent.
	 * Only a positive row id goes on to sendPayment; an insert error shows the exception text and
	 * nothing is sent.
	 */
	public void savePayment(String payment,String voucher){
		
		long id_payment=0;
		
		bdFunctions oBdFunctions=new bdFunctions();
		String sellerCode=oBdFunctions.getMyInfoParam(mContext, 0);
		
		
		String latitude=oBdFunctions.getParams(mContext, "latitude");
		String longitude=oBdFunctions.getParams(mContext, "longitude");		
		
		try{
			bdAdapter odbAdapter=bdAdapter.getDBAdapterInstance(getApplicationContext());
			odbAdapter.openDataBase();
			utilidades oUtilidades=new utilidades();
			ContentValues cv = new ContentValues();			
			cv.put("paymentDate",oUtilidades.getDateTime());
			cv.put("invoiceCode",invoices[itemIndicador][0]); 
			cv.put("latitude",""+latitude); 	
			cv.put("longitude",""+longitude);
			cv.put("sellerCode",""+sellerCode);
			cv.put("value",""+payment);
			cv.put("sent","0");
			cv.put("balance",""+saldo);
			cv.put("voucher",""+voucher);
			cv.put("idPaymentServer","0");
			
			// The new row's id; it stays 0 when the insert throws.
			id_payment=odbAdapter.insertarRegistrosEnDB("payments",null,cv);
			
			Toast.makeText(this,""+getResources().getString(R.string.pago_guardado),Toast.LENGTH_SHORT).show();
			
			odbAdapter.close();
			
		}catch(Exception e){
			Toast.makeText(this , " Error "+e,Toast.LENGTH_SHORT).show();			
		}
		
		
		if(id_payment>0){
			sendPayment(id_payment);
		}
	}
	
	/**
	 * Reads the saved row back into payment by id and posts it from a worker thread. Column
	 * positions used: 0 local id, 1 invoice code, 2 date, 3 value, 4 latitude, 5 longitude, 8
	 * voucher, 9 seller code. Nothing is sent if the row cannot be read.
	 */
	public void sendPayment(long id_payment){
		
		result=null;		
		payment=getPayment(id_payment);
		
		if(payment!=null){
				
			progressBar.setVisibility(View.VISIBLE);
			Runnable runnable = new Runnable() {
				
			    public void run() {		    	
			    			
		    		bdFunctions oBdFunctions=new bdFunctions();
		    		
		    		ArrayList<String> parametros = new ArrayList<String>();
		    		
		    		     		   
		    		// The local row id is sent so the reply can name the row that verifySend marks
		    		// as sent.
		    		parametros.add("mobilePayment");
		    		parametros.add(""+payment[0]);
		    		
		    		parametros.add("invoiceCode");
		    		parametros.add(""+payment[1]);
		    		
		    		parametros.add("sellerCode");
		    		parametros.add(""+payment[9]);
		    		
		    		parametros.add("paymentDate");
		    		parametros.add(""+payment[2]);
		    		
		    		parametros.add("value");
		    		parametros.add(""+payment[3]);
		    		
		    		parametros.add("latitude");
		    		parametros.add(""+payment[4]);
		    		
		    		parametros.add("longitude");
		    		parametros.add(""+payment[5]);
		    		
		    		parametros.add("voucher");
		    		parametros.add(""+payment[8]);
		    		
		    		parametros.add("operation");
		    		parametros.add("1");
		    		
		    		parametros.add("balance");
		    		// Sends the saldo field as it is when the thread runs, not the balance column
		    		// stored in the row.
		    		parametros.add(""+saldo);		    		
		    		
		    		parametros.add("database");
		    		parametros.add(""+oBdFunctions.getParams(mContext, "databaseServer"));	    		
		    			    			    		
		    		try {
		    			
		    			Post post = new Post();
		    			result=post.getServerData(parametros,""+oBdFunctions.getParams(mContext, "urlAsigned")+"/mobile_sp/send_payment.php");
		    			
	    		    } catch (Exception e) {
	    		    	runOnUiThread(new Runnable() {
	    		    		public void run() {
	    		    			Toast.makeText(mContext, ""+getResources().getString(R.string.error_de_conexion),Toast.LENGTH_SHORT).show();
	    		    		}
	    		    	});
	    		    } 
		    		myHandle.sendEmptyMessage(0);     
		    		
			    }
			    
				//Creamos un Handler para actualizar datos
			    Handler myHandle = new Handler() {     
			            public void handleMessage(Message msg) {
			            /*... Aqui se tratan los mensajes obtenidos ...*/
			            	
			            	if(result!=null && !result.equalsIgnoreCase("Fail")){
			            				
			            			Log.d("Resultados"," : "+result);			            			
			            			progressBar.setVisibility(View.INVISIBLE);
			            			if(result.equalsIgnoreCase("")){  //Respuesta vacia
			            			    			            				
			            			}else{
			            				
			            				if(result.startsWith("<!")){
			            					Toast.makeText(mContext,"Error 404",Toast.LENGTH_SHORT).show();
			            				}else{
			            					if(!result.equalsIgnoreCase("notValid")){
			            						if(result.startsWith("OK")){			            										            						
		            								utilidades oUtilidades=new utilidades();
		            								// Fields 1 and 2 of a reply such as "OK|15|240" are
		            								// the local payment id and the server id, so
		            								// verifySend("15","240") runs.
		            								String params[]=oUtilidades.segmentarBy(result+'|', '|');			            								
		            								verifySend(params[1],params[2]);
		            								Toast.makeText(mContext,""+getResources().getString(R.string.pago_enviado),Toast.LENGTH_SHORT).show();			            								
			            							
			            						}		            					
			            					}
			            				}
			            			}
			            			
			            		}else{
			            			progressBar.setVisibility(View.INVISIBLE);
			            			Toast.makeText(mContext, ""+getResources().getString(R.string.error_de_conexion),Toast.LENGTH_SHORT).show();
			            		}
			            	
			            	
			    }
			};
			
		};
			
		new Thread(runnable).start();
		}		
				
	}
	
	/**
	 * Returns the first ten columns of the payment with this id as strings. It returns null when
	 * no row matches or on any error. If several rows matched, the last one would be kept.
	 */
	public String[] getPayment(long id_payment){
		
		Cursor cursor=null; 
		String currentQuery;
		String [] retorno=null;
		int j=0;
		
		bdAdapter odbAdapter=bdAdapter.getDBAdapterInstance(this);
	     		
		try{          	 		
			odbAdapter.openDataBase();
			
			// The id is a long, so only digits end up inside the quoted literal.
			currentQuery="select * from payments where idpayments='"+id_payment+"';";
			
			Log.d("currentQuery ",""+currentQuery);
			
						
			cursor = odbAdapter.selectRecordsFromDB(currentQuery,null);  //Consulta						
			if (cursor.moveToFirst()) {
				
				retorno= new String[10];
	                     
                 do{                     	 
                      for(j=0;j<10;j++){ 
                    	  retorno[j]=cursor.getString(j);                      	 
                      }
                		
                }while (cursor.moveToNext());                
				
				
			}       
			            		
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			
			odbAdapter.close();
 
		}catch (Exception e) {
		}

		return retorno;		
	}
	
	//verifica el envio del pago para marcarlo como enviado
	public void verifySend(String ind,String id_server){
		
		// Marks the row sent and stores the server id, then updates the invoice from saldo and
		// payment and reloads the list.
		try{
			bdAdapter odbAdapter=bdAdapter.getDBAdapterInstance(this);
			odbAdapter.openDataBase();
			ContentValues cv = new ContentValues();
			
			cv.put("sent","1"); 
			cv.put("idPaymentServer",id_server); 			
			
			String where="idpayments=?";
			String []vals={""+ind};
			
			odbAdapter.updateRecordsInDB("payments",cv,where,vals);
			
			odbAdapter.close();
			
			// onUpdateInvoice relies on saldo and payment still describing the payment just
			// confirmed.
			onUpdateInvoice();
			loadinvoices(0);
			
		}catch (Exception e) {			
		}
	}
	
	/**
	 * When saldo is 0, the invoice's balance and status become "0", and the status=1 query drops
	 * it from the list. A positive saldo, e.g. 5000, becomes the new balance with status 1. A
	 * negative saldo changes nothing.
	 */
	public void onUpdateInvoice(){
		if(saldo==0){
			updateInvoice(payment[1],"0","0");
		}else if(saldo>0){
			updateInvoice(payment[1],""+saldo,"1");
		}
	}
	
	
	/**
	 * Updates balance and status of the invoice with this code, then reloads the list. Errors show
	 * the exception text.
	 */
	public void updateInvoice(String invoiceCode,String balance,String status){
		
			
		try{
			bdAdapter odbAdapter=bdAdapter.getDBAdapterInstance(this);
			odbAdapter.openDataBase();
			ContentValues cv = new ContentValues();
			
			cv.put("balance",""+balance); 
			cv.put("status",""+status);
						
			String where="invoiceCode=?";
			String []vals={""+invoiceCode};
			
			odbAdapter.updateRecordsInDB("invoices",cv,where,vals);
						
			odbAdapter.close();
			loadinvoices(0);
			
		}catch (Exception e) {
			Toast.makeText(this , " Error "+e,Toast.LENGTH_SHORT).show();			
		}	
	}
	
	/**
	 * The first back press closes an open payment panel; with no panel open, it leaves the
	 * activity with the slide animation.
	 */
	@Override
	public void onBackPressed() {	    
	    if(paymentOn){
	    	paymentOn=false;	    	
	    	panel_add.setVisibility(View.INVISIBLE);
	        panel_traslucido.setVisibility(View.INVISIBLE);
	    }else{
	    	finish();
	        overridePendingTransition(R.anim.right_in,R.anim.right_out);
	    }      
	}
	
	
}
