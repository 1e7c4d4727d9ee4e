/*
 * Records why a seller's visit to a customer ended without a sale, then sends that record to a
 * server. A list shows nine fixed reasons. Picking one stores a local "orders" row, either at once
 * or, for positions 5 and 8, after a comment dialog adds text to the reason. saveOrder then hands
 * the new row id to sendOrder, which reads the row back through getOrder and posts it on a
 * background thread. myHandle handles the reply on the UI side, marking the row sent through
 * verifySend on an "OK" answer, and then closes the activity whatever the outcome.
 */
package com.veldeza.pmarket3;

import adapter.veldeza.pmarket.ad_menublue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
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

public class notBilling extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener
{
  private ImageView bt_close;
  /**
   * Static handle set in onCreate so other classes can reach the live instance.
   */
  public static notBilling oNotBilling = null;
  ListView listViewM_Principal;
  ArrayList<String> elements;
  ad_menublue adapterMenu;
  Context mContext;
  /**
   * Customer data from the intent extras: index 0 is the code saved with the order and index 1 is
   * the name shown, so saveOrder depends on this extra being present.
   */
  String[] currentCustomer;
  EditText et_comment;
  String comment = "";
  TextView t_customer;
  /**
   * Reason text for the current pick; it becomes the observation column, with ": " and the typed
   * comment appended for options that ask for one.
   */
  String Content = "";
  public ProgressBar progressBar;
  /**
   * Written by the worker thread in sendOrder and read by myHandle after it gets the message.
   */
  String result;
  /**
   * Row fields as strings, indexed as getOrder fills them.
   */
  String[] order;
  /**
   * Comment dialog, kept so the Enter key and OK handlers can hide it before saving.
   */
  AlertDialog bulds;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) 
  {
  	super.onCreate(savedInstanceState);
	setContentView(R.layout.not_billing);
	progressBar=(ProgressBar)findViewById(R.id.progressBar);
	  
	oNotBilling = this;
	mContext = getApplicationContext();
	
	t_customer = (TextView)findViewById(R.id.t_customer);
	Bundle extras = getIntent().getExtras();
	
	if (extras != null)
	{
		currentCustomer = (String[])extras.get("customer");
		
		t_customer.setText("" + currentCustomer[1]);
	}
	
	bt_close = (ImageView) findViewById(R.id.bt_close);
	bt_close.setOnClickListener(this);
	// Swaps the close image on press and release; returning true consumes the touch, so closing
	// happens here on ACTION_UP and not through onClick.
	bt_close.setOnTouchListener(new View.OnTouchListener()
	{
	  public boolean onTouch(View v, MotionEvent e)
	  {	  
	    switch(e.getAction()){
	      case MotionEvent.ACTION_DOWN: bt_close.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_close1)); break;
	      case MotionEvent.ACTION_OUTSIDE: bt_close.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_close0));break;
	      case MotionEvent.ACTION_UP: bt_close.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_close0));finish(); overridePendingTransition(R.anim.right_in, R.anim.right_out); break;
	    }
		return true;
      }
    });
	  
	Bitmap ico_sad = BitmapFactory.decodeResource(getResources(), R.drawable.dt_nocompra);
	// Must match the nine reasons added below, because the adapter takes the text list and the
	// image array as parallel entries.
	int size = 9;
	elements = new ArrayList<String>(size);
	Bitmap[] images = new Bitmap[size];
		
	elements.add("" + getResources().getString(R.string.tiene_inventario));
	   
	elements.add("" + getResources().getString(R.string.no_tiene_dinero));
	   
	elements.add("" + getResources().getString(R.string.cerrado));
       
	elements.add("" + getResources().getString(R.string.moroso));
	   
	elements.add("" + getResources().getString(R.string.factura_reciente));
       
	elements.add("" + getResources().getString(R.string.trasladado));
       
	elements.add("" + getResources().getString(R.string.devolucion));
    
	elements.add("" + getResources().getString(R.string.garantias));
           
	elements.add("" + getResources().getString(R.string.otro));
    
	images[0] = ico_sad;
	images[1] = ico_sad;
	images[2] = ico_sad;
	images[3] = ico_sad;
	images[4] = ico_sad;
	images[5] = ico_sad;
	images[6] = ico_sad;
	images[7] = ico_sad;
	images[8] = ico_sad;
		  
	adapterMenu = new ad_menublue(this, android.R.layout.simple_list_item_1, elements, images);
    listViewM_Principal = (ListView)findViewById(R.id.lm_principal);
    listViewM_Principal.setAdapter(adapterMenu);
    listViewM_Principal.setOnItemClickListener(this);
    registerForContextMenu(listViewM_Principal);
  }
  
  public void onItemClick(AdapterView<?> parent, View view, int posicion, long id)
  {
	  // Resetting Content on each pick keeps a comment from an earlier pick out of the new record.
	  Content = "" + elements.get(posicion);
	
	  // These options ask for an additional comment before saving
	  if (posicion == 5 || posicion == 8)
	  {
		setComment();
	  }else{
		saveOrder();
	  }
  }
  
  /**
   * Builds and shows the comment dialog. Enter and the OK button both hide the dialog and the
   * keyboard, append the text to Content and then call saveOrder.
   */
  public void setComment()
  {
	View addView = getLayoutInflater().inflate(R.layout.l_comment, null);
	  
	et_comment = (EditText)addView.findViewById(R.id.et_comment);
	Button bt_ok = (Button)addView.findViewById(R.id.bt_ok);
	et_comment.setText("" + comment);
	et_comment.setOnKeyListener(new View.OnKeyListener()
	{
       public boolean onKey(View v, int keyCode, KeyEvent event)
       {
         boolean handled = false;
    	  
    	 if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER)
    	 {
    		bulds.hide();
    		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    		imm.hideSoftInputFromWindow(et_comment.getWindowToken(), 0);
    		// For a reason text R and a typed comment "abc", Content becomes "R: abc".
    		Content += ": " + et_comment.getText().toString();
    		handled = true;
    	    saveOrder();
    	 }
         
    	 return handled;
       }
    });
	bt_ok.setOnClickListener(this);
	bt_ok.setOnTouchListener(new View.OnTouchListener()
	{
	public boolean onTouch(View v, MotionEvent e)
	   {
	   switch(e.getAction()){
	     // Only the release acts, so pressing OK and dragging off still saves once the finger
	     // lifts.
	     case MotionEvent.ACTION_UP: 
	    	 	bulds.hide();
	    	 	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	    	 	imm.hideSoftInputFromWindow(et_comment.getWindowToken(), 0);
	    	 	Content += ": " + et_comment.getText().toString();
	    	 	saveOrder();
	    	 break;
	   }
	    return true;
	   }
	});
	  
	// The keyboard is forced open right after the dialog shows, so the user can type without
	// tapping the field.
	bulds = new AlertDialog.Builder(this).setIcon(R.drawable.logo_pmarket3min).setTitle("" + getResources().getString(R.string.comentario_adicional)).setView(addView).show();
	((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
  }
  
  public void onBackPressed()
  {
	finish();
	overridePendingTransition(R.anim.right_in, R.anim.right_out);
  }
  
  @Override
  public void onClick(View v) 
  {
  }
  
  /**
   * Inserts one orders row from the customer, Content, stored seller code and coordinates, and the
   * current date-time. It sends the row only when the insert returned a positive id.
   */
  public void saveOrder()
  {
	  long id_Order = 0;
	  
  	  try
  	  {
  	    bdFunctions oBdFunctions = new bdFunctions();
  	    String sellerCode = oBdFunctions.getMyInfoParam(mContext, 0);
  	    String latitude =  oBdFunctions.getParams(mContext, "latitude");
  	    String longitude =  oBdFunctions.getParams(mContext, "longitude");
  	    
  	    bdAdapter odbAdapter = bdAdapter.getDBAdapterInstance(getApplicationContext());
		odbAdapter.openDataBase();
  	    utilidades oUtilidades = new utilidades();
  	    ContentValues cv = new ContentValues();
		cv.put("dateOrder", oUtilidades.getDateTime());
		cv.put("customerCode", currentCustomer[0]);
		cv.put("observation", Content);
		cv.put("latitude", latitude);
		cv.put("longitude", longitude);
		cv.put("sellerCode", "" + sellerCode);
		// Operation "3" marks the row as this kind of record; sent "0" and idOrderServer "0" stay
		// until verifySend confirms delivery.
		cv.put("operation", "3");
		cv.put("priority", "0");
		cv.put("sent", "0");
		cv.put("idOrderServer", "0");
		    
		// If anything above throws, id_Order stays 0, so the catch shows the error and no send is
		// attempted.
		id_Order = odbAdapter.insertarRegistrosEnDB("orders", null, cv);
		Toast.makeText(this, "" + getResources().getString(R.string.pedido_guardado), Toast.LENGTH_SHORT).show();
		odbAdapter.close();
      }
   	   catch(Exception e)
   	   {
	     Toast.makeText(this, " Error " + e, Toast.LENGTH_SHORT).show();
       }
  	  
  	  if (id_Order > 0)
  	  {
  	    sendOrder(id_Order);
  	  }
  }
  
  /**
   * Shows the progress bar, loads the saved row, and posts its fields from a new thread; myHandle
   * hides the bar again.
   */
  public void sendOrder(final long id_order)
  {	  
  	   result = null;
  	   progressBar.setVisibility(View.VISIBLE);
       order = getOrder(id_order);
       
       if(order.length > 0)
       {
	       Runnable runnable = new Runnable(){
            public void run() 
            {
     		  bdFunctions oBdFunctions = new bdFunctions();
     		  
     		  ArrayList <String> parametros = new ArrayList<String>();
     		  // Parameters go in as alternating name and value entries, with the values taken from
     		  // the getOrder indexes, for example order[3], the observation, sent as "comments".
     		  parametros.add("mobileDate"); parametros.add("" + order[1]);
     		  parametros.add("latitude"); parametros.add("" + order[4]);
     		  parametros.add("longitude"); parametros.add("" + order[5]);
     		  parametros.add("sellerCode"); parametros.add("" + order[11]);
     		  parametros.add("customerCode"); parametros.add("" + order[2]);
     		  parametros.add("comments"); parametros.add("" + order[3]);
     		  parametros.add("operation"); parametros.add("" + order[6]);
     		  parametros.add("priority"); parametros.add("" + order[7]);
     		  parametros.add("mobileOrder"); parametros.add("" + order[0]);
     		  parametros.add("database"); parametros.add("" + oBdFunctions.getParams(mContext, "databaseServer"));
     		  
     		  try
     		  {
     		   Post post = new Post(); 
     		   // Any exception is swallowed and leaves result null, which myHandle reports as a
     		   // connection error.
     		   result = post.getServerData(parametros, oBdFunctions.getParams(mContext, "urlAsigned") + "/mobile_sp/send_order.php");
     	  	  } catch(Exception e){}
     	                
     	    // The thread only signals completion; all UI work happens in myHandle.
     	    myHandle.sendEmptyMessage(0);
     	          
            }};
              
         new Thread(runnable).start();
       }
   }
  
  /**
   * Created during activity construction, so handleMessage runs on the main thread and may touch
   * views and show toasts.
   */
  Handler myHandle = new Handler()
  {
	public void handleMessage(Message msg)
	{
		if (result == null || result.equalsIgnoreCase("Fail"))
		{
		  progressBar.setVisibility(View.INVISIBLE);
		  Toast.makeText(mContext, "" + getResources().getString(R.string.error_de_conexion), Toast.LENGTH_SHORT).show();
		}else{
		  progressBar.setVisibility(View.INVISIBLE);
		
		  if (!result.equalsIgnoreCase(""))
		  {
		    // A reply starting with "<!" is markup, not the expected text reply, and is reported
		    // as a 404.
		    if (result.startsWith("<!"))
			{
			  Toast.makeText(mContext, "Error 404", Toast.LENGTH_SHORT).show();
			}else if(result.equalsIgnoreCase("notValid")){
			  Log.d("Error", "Error en la descarga");
			}else if (result.startsWith("OK"))
			{
			  utilidades oUtilidades = new utilidades();
			  // A '|' is appended before splitting. Field 1 goes to verifySend as the local
			  // idorders value and field 2 as the server id, so "OK|12|345" marks local order 12
			  // with server id 345.
			  String[] params = oUtilidades.segmentarBy(result + '|', '|');
			  verifySend(params[1], params[2]);
			  Toast.makeText(mContext, "" + getResources().getString(R.string.pedido_enviado), Toast.LENGTH_SHORT).show();
			 
			  // Reloads the customer list screen, if one exists, so it shows the new state.
			  if (customerList.oCustomerList != null)
				{
				  customerList.oCustomerList.loadCustomers(1); // Actualizar
				}
			 
			 }
		   }
		}
		  
		// The activity closes on success and on every error path.
		finish(); 
	}
  };
  
  
  /**
   * Sets sent to 1 and stores the server id on the row whose idorders equals ind. Failures are
   * ignored, so the row then stays unsent.
   */
  public void verifySend(String ind, String id_server)
  {
	 try
	 {
	   bdAdapter odbAdapter = bdAdapter.getDBAdapterInstance(this);
	   odbAdapter.openDataBase();
	   ContentValues cv = new ContentValues();
	   cv.put("sent", "1");
	   cv.put("idOrderServer", id_server);
	   String[] whereArg = {""+ind};
	   odbAdapter.updateRecordsInDB("orders", cv, "idorders=?", whereArg);
	   odbAdapter.close();
	 } catch(Exception e){}
  }
  
  /**
   * Returns the 13 columns of the row with the given id as strings, or null if no row matches or
   * the query throws. The id is a long, so the concatenated query holds only digits.
   */
  public String[] getOrder(long id_orders)
  {
	Cursor c;
	String[] data = null;
    bdAdapter odbAdapter = bdAdapter.getDBAdapterInstance(this);
    try
    {
      odbAdapter.openDataBase();
	  String currentQuery = "select * from orders Where (idorders='" + id_orders + "');";
	  c = odbAdapter.selectRecordsFromDB(currentQuery, null);
	  if (c.moveToFirst())
	  {
		  do{
	  		  // A fresh array is made for each row, so with several matches only the last is
	  		  // returned; a unique id gives one pass.
	  		  data = new String[13];
	  		  data[0] = c.getString(0);//id orden
	  		  data[1] = c.getString(1);//fecha orden
	  		  data[2] = c.getString(2);//codigo cliente
	  		  data[3] = c.getString(3);//comentarios
	   	      data[4] = c.getString(4);//lat
	   	      data[5] = c.getString(5);//lon
	   	      data[6] = c.getString(6);//operation
	   	      data[7] = c.getString(7);//priority
	   	      data[8] = c.getString(8);//enviado
	   	      data[9] = c.getString(9);//idOrderServer
	   	      data[10] = c.getString(10);
	  		  data[11] = c.getString(11);//sellerCode
	  		  data[12] = c.getString(12);
		  }	while(c.moveToNext() == true);  
	 }
	
	 // The cursor is closed before the adapter, and both are skipped if an exception jumps to the
	 // catch.
	 if (c != null && !c.isClosed()) 
	 {
	   c.close();  
	 }
	  
	 odbAdapter.close();
	}catch(Exception e){}
    
    return data;
  }
}
