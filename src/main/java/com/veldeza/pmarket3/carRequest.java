/*
 * Shows the stock request cart stored in the local database as a list. The user can change a
 * line's requested quantity, delete one line or all lines, and send the whole cart to a server.
 * loadCar fills the products array through getCarInfo and rebuilds the list adapter from it. The
 * array is shared by the list, the edit dialog, deletion and sending, so a list position is also
 * the array row index. Each edit or delete writes the database and then calls loadCar. sendRequest
 * serializes the array, posts it on a background thread, and a main-thread Handler reports the
 * result and closes the screen.
 */
package com.veldeza.pmarket3;

import adapter.veldeza.pmarket.ad_menu3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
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

/**
 * The three buttons act from their touch listeners; returning true there consumes the events, so
 * the onClick method below is not reached by them.
 */
public class carRequest extends Activity implements android.view.View.OnClickListener,AdapterView.OnItemClickListener {
Context mContext;

ImageView bt_delete;
ImageView bt_car;
ImageView bt_close;

ListView op_products;

/**
 * Rows from getCarInfo with columns id, product code, initial, current, request, name, promotion
 * flag and recommended flag; null when the cart is empty.
 */
String[][] products=null;

/**
 * Parallel per-row lists for ad_menu3: title text, detail line and total quantity.
 */
ArrayList<String> elements;
ArrayList<String> elements2;
ArrayList<String> elements3;

ad_menu3 adapterMenu;

EditText e_cargue,e_current;

TextView t_elements,t_prod;

/**
 * Written by the background send thread and read by the Handler once the thread signals it.
 */
String result=null;

/**
 * Array row being edited in the dialog, read later by the Enter key listener.
 */
int itemIndicador=0;

AlertDialog bulds;

/**
 * Set by onCreateContextMenu so that the item click delivered after a long press does not also
 * open the edit dialog.
 */
boolean pressed=false;
public ProgressBar progressBar;

/**
 * Accumulates serialized rows in the form code|initial|current|request; for each row.
 */
String Content="";
/**
 * Keeps repeated taps from starting a second send; the screen finishes after the response, so it
 * is not cleared here.
 */
boolean sending=false;

public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.car_request);
	mContext=this;

	progressBar =  findViewById(R.id.progressBar);
	t_elements= findViewById(R.id.t_elements);

	bt_close= findViewById(R.id.bt_close);
	bt_close.setOnClickListener(this);
    bt_close.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View arg0, MotionEvent arg1) {
			switch(arg1.getAction()){
		        case MotionEvent.ACTION_DOWN:{
		        	// Pressed artwork shows on ACTION_DOWN, and ACTION_UP restores the normal
		        	// image and runs the action.
		        	bt_close.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_close1));
		            break;
		        }	
		        case MotionEvent.ACTION_UP:{
		        	bt_close.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_close0));
		            finish();
					overridePendingTransition(R.anim.right_in, R.anim.right_out);					
		 			break;
		        }
		        case MotionEvent.ACTION_OUTSIDE:{
		        	bt_close.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_close0));
		           	break;
		        }
			}
			return true;
		}
	});	
    
	
	bt_delete= findViewById(R.id.bt_delete);
	bt_delete.setOnClickListener(this);
    bt_delete.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View arg0, MotionEvent arg1) {
			switch(arg1.getAction()){
		        case MotionEvent.ACTION_DOWN:{
		        	bt_delete.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_delete1));
		            break;
		        }	
		        case MotionEvent.ACTION_UP:{
		        	bt_delete.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_delete0));
		        	// Asks for confirmation before deleteAll clears the cart.
		        	new AlertDialog.Builder(mContext)
				        .setIcon(android.R.drawable.ic_dialog_alert)
				        .setTitle(""+getResources().getString(R.string.vaciar_cargue))
				        .setMessage(""+getResources().getString(R.string.eliminar_elementos_carrito))
				        .setPositiveButton(""+getResources().getString(R.string.si), new DialogInterface.OnClickListener() {
			        	    @Override
			        	    public void onClick(DialogInterface dialog, int which) {
								deleteAll();
			        	    }
				        })
				        .setNegativeButton(""+getResources().getString(R.string.no), null)
				        .show();
		 			break;
		        }
		        case MotionEvent.ACTION_OUTSIDE:{
		        	bt_delete.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_delete0));
		           	break;
		        }
			}
			return true;
		}
	});	
	
	
	bt_car= findViewById(R.id.bt_carshop);
	bt_car.setOnClickListener(this);
    bt_car.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View arg0, MotionEvent arg1) {
			switch(arg1.getAction()){
		        case MotionEvent.ACTION_DOWN:{
		        	bt_car.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_carshop1));
		            break;
		        }	
		        case MotionEvent.ACTION_UP:{
		        	bt_car.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_carshop0));
					// A null products array means getCarInfo found no rows.
					if(products!=null){
						if(!sending){
							sending=true;
							sendRequest();
						}
					}else{
						Toast.makeText(mContext,""+getResources().getString(R.string.error_carrito_vacio),Toast.LENGTH_SHORT).show();
					}
		 			break;
		        }
		        case MotionEvent.ACTION_OUTSIDE:{
		        	bt_car.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_carshop0));
		           	break;
		        }
			}
			return true;
		}
	});	
	
	op_products= findViewById(R.id.lm_principal);
	op_products.setOnItemClickListener(this);
	registerForContextMenu(op_products);
	loadCar();						
}


public void loadCar(){
	products=getCarInfo();
	if(products!=null){
		int r=products.length;
		elements=new ArrayList<String>(r);
		elements2=new ArrayList<String>(r);
		elements3=new ArrayList<String>(r);
		Bitmap[] ic= new Bitmap[r];
		Bitmap ic_prod	=	BitmapFactory.decodeResource(getResources(), R.drawable.img_product);
		Bitmap ic_promo	=	BitmapFactory.decodeResource(getResources(), R.drawable.img_promotion);
		Bitmap ic_recom	=	BitmapFactory.decodeResource(getResources(), R.drawable.img_like);
		
		for(int x=0;x<r;x++){
			// An empty name becomes a placeholder text. Otherwise the first character is kept and
			// the rest is lowercased, so "TOMATO PASTE" becomes "Tomato paste".
			if(products[x][5].length()==0){
				products[x][5]=""+getResources().getString(R.string.sin_descripcion);
			}else{
				products[x][5]=products[x][5].substring(0,1)+products[x][5].substring(1,products[x][5].length()).toLowerCase(); 
			}
			elements.add(""+products[x][5]);
			elements2.add(products[x][1]+"   "+getResources().getString(R.string.disponible)+": "+products[x][3]+"  "+getResources().getString(R.string.pedidos)+": "+products[x][4]);
			// Total is current plus request, so 10 and 5 give "15". Integer.parseInt throws on a
			// non-numeric column.
			elements3.add(""+(Integer.parseInt(products[x][3])+Integer.parseInt(products[x][4])));
			
			// The recommended flag is checked first, so a product that is both recommended and on
			// promotion gets the recommended icon.
			if(products[x][7].equalsIgnoreCase("1")){
				ic[x]		=	ic_recom;
			}else if(products[x][6].equalsIgnoreCase("1")){
				ic[x]		=	ic_promo;		
			}else{
				ic[x]		=	ic_prod;
			}
		}
		adapterMenu = new ad_menu3(this, android.R.layout.simple_list_item_1,elements,elements2,elements3,ic);			
		op_products.setAdapter(adapterMenu);
	}else{
		// With no rows the adapter is cleared so rows from the previous load disappear.
		if(adapterMenu!=null){
			adapterMenu.clearAdapter();
		}
	}
}

public String[][] getCarInfo(){
	String[][] retorno= null;
	String currentQuery="";
	Cursor cursor=null;
	int contador=0;

	bdAdapter odbAdapter=bdAdapter.getDBAdapterInstance(this);
	try{

		odbAdapter.openDataBase();
		currentQuery="select requestStock.idrequestStock,requestStock.productCode,requestStock.initial,requestStock.current,requestStock.request, products.name,products.promotion,products.recommended from requestStock "
				+ "inner join products on requestStock.productCode=products.productCode "
				+ "order by requestStock.productCode ASC;";				
		cursor=odbAdapter.selectRecordsFromDB(currentQuery, null);
		if (cursor.moveToFirst()) {
			// One row per cursor record and eight columns, in the order of the select list.
			retorno=new String[cursor.getCount()][8];
			
			do {
				for(int x=0;x<8;x++){
					// String concatenation turns a null column into the text "null".
					retorno[contador][x]=""+cursor.getString(x);
				}
				contador++;
			} while (cursor.moveToNext());
		}
		if (cursor!=null && !cursor.isClosed()) {
			cursor.close();
		}
		odbAdapter.close();
	}catch(Exception e){}
	// Updates the count label, e.g. "(3)".
	t_elements.setText("("+contador+")");
	return retorno;
}

/**
 * Writes all three quantity columns. The caller passes the existing initial and current values, so
 * only request changes in practice.
 */
public boolean toModify(String idrequestStock,String initial,String current,String request){
	boolean retorno=false;
	try{ 
		bdAdapter odbAdapter=bdAdapter.getDBAdapterInstance(getApplicationContext()); 
		odbAdapter.openDataBase();		
		ContentValues cv=new ContentValues();
				    
		cv.put("initial", initial);
		cv.put("current", current);
		cv.put("request", request);				    				   
		
		String[] tmp={""+idrequestStock};
		// The toast and the true return do not depend on the number of rows updated.
		odbAdapter.updateRecordsInDB("requestStock", cv, "idrequestStock=?", tmp);            		
		Toast.makeText(this,"Modificado",Toast.LENGTH_SHORT).show();
		retorno=true;
		odbAdapter.close();
		// Rebuilds products and the list so the new request and total appear.
		loadCar();
	}catch(Exception e){Toast.makeText(this," Error "+e,Toast.LENGTH_SHORT).show();}
	return retorno;
}

/**
 * Opens an input dialog for row ind with current and request prefilled and their sum shown as the
 * total.
 */
public void mostrarLector(int ind){
    itemIndicador=ind;
	View addView = getLayoutInflater().inflate(R.layout.l_request,null);

	t_prod=(TextView) addView.findViewById(R.id.t_cargue);
	
	e_current=(EditText) addView.findViewById(R.id.e_current);	
	
	e_cargue=(EditText) addView.findViewById(R.id.e_cargue);	
	e_current.setText(""+products[ind][3]);
	e_cargue.setText(""+products[ind][4]);	
	t_prod.setText("Total: "+(Integer.parseInt(products[ind][3])+Integer.parseInt(products[ind][4]))); 
	
	e_cargue.requestFocus();
	e_cargue.setOnKeyListener(new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Only the key-down Enter event submits the value, so the matching key-up does not
            // submit it a second time.
            if (event.getAction()==KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
            	bulds.hide();
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(e_cargue.getWindowToken(), 0);
            	
            	    // An empty field or "0" is not saved and shows the not-added message instead.
            	    if(!e_cargue.getText().toString().equals("") && !e_cargue.getText().toString().equals("0")){
            	        
            			toModify(
            				products[itemIndicador][0],
            				products[itemIndicador][2], //initial
            				products[itemIndicador][3], //current
            				""+e_cargue.getText()
            			);
        				
    	            }else{
    	        		Toast.makeText(mContext,""+getResources().getString(R.string.no_agregado),Toast.LENGTH_SHORT).show();    
    	            }    			
    				            	        	
    			return true;
            }
            return false;
        }
    });	
	// Kept in a field so the Enter key listener can hide the dialog.
	bulds = new AlertDialog.Builder(this)
			.setIcon(R.drawable.ic_launcher)
			.setTitle(""+getResources().getString(R.string.cargue))
			.setView(addView)
			.show();
	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	// Forces the soft keyboard open so the user can type into e_cargue straight away.
	imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);	
}


/**
 * Removes every requestStock row by stepping a cursor over the DELETE statement. It then reloads
 * the productAll screen's list when that screen's static instance exists, and reloads this cart.
 */
public boolean deleteAll(){
	boolean response =false;
	try{
		bdAdapter odbAdapter=bdAdapter.getDBAdapterInstance(getApplicationContext()); 
		odbAdapter.openDataBase();						
		String currentQuery="";
		
		currentQuery="delete from requestStock;";				
        Cursor cursor=odbAdapter.selectRecordsFromDB(currentQuery, null);
		if (cursor.moveToFirst()) {				
			response =true;								
		}
		if (cursor!=null && !cursor.isClosed()) {
			cursor.close();
		}
        odbAdapter.close();
	}catch(Exception e){}
	if(productAll.oProductsAll!=null){
		// loadProducts(1) is posted to productAll's UI thread so that its views are only changed
		// on that thread.
		productAll.oProductsAll.runOnUiThread(new Runnable() {
	    	public void run() {
	    		productAll.oProductsAll.loadProducts(1);
	    	}
		});
	}
	loadCar();	
	return response;
}

/**
 * Deletes the requestStock row whose id sits in products[ind][0], so ind must be a valid position
 * in the current array.
 */
public boolean deleteElement(int ind){
	boolean response =false;
	try{
		bdAdapter odbAdapter=bdAdapter.getDBAdapterInstance(getApplicationContext()); 
		odbAdapter.openDataBase();						
		String currentQuery="";
		
		currentQuery="delete from requestStock Where (idrequestStock='"+products[ind][0]+"');";				
        Cursor cursor=odbAdapter.selectRecordsFromDB(currentQuery, null);
		// Stepping the cursor runs the DELETE, which yields no rows.
		if (!cursor.moveToFirst()) {				
			response =true;								
		}
		if (cursor!=null && !cursor.isClosed()) {
			cursor.close();
		}
        odbAdapter.close();
	}catch(Exception e){}
	loadCar();	
	return response;
}

/**
 * No menu items are added. A long press on the list deletes the pressed row at once and refreshes
 * productAll.
 */
public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
	if(v.getId()==op_products.getId()){
		AdapterView.AdapterContextMenuInfo info=(AdapterView.AdapterContextMenuInfo)menuInfo;
		if(deleteElement(info.position)){
			Toast.makeText(mContext,""+getResources().getString(R.string.elemento_eliminado),Toast.LENGTH_SHORT).show();
		}
		if(productAll.oProductsAll!=null){
			productAll.oProductsAll.runOnUiThread(new Runnable() {
		    	public void run() {
		    		productAll.oProductsAll.loadProducts(1);
		    	}
			});
		}
		// Tells onItemClick to skip the click that follows this long press.
		pressed=true;
	}
}

public void sendRequest() {
	result = null;
	progressBar.setVisibility(View.VISIBLE);
	if(products!=null){
		int r=products.length;
		for(int x=0;x<r;x++){
			// For example, code A1 with initial 10, current 4 and request 6 appends "A1|10|4|6;".
			Content=Content+products[x][1]+"|"+products[x][2]+"|"+products[x][3]+"|"+products[x][4]+";";
		}
		if(r>0){
			Runnable runnable =new Runnable() {
				// The Handler is created when the Runnable is constructed, which happens on the
				// main thread, so handleMessage runs there and can update views.
				Handler myHandle=new Handler(){
					public void handleMessage(Message msg){
						// A null result or "Fail" shows a connection error. Otherwise a reply
						// starting with "<!" shows "Error 404", "notValid" shows nothing, and a
						// reply starting with "OK" confirms the order and empties the cart.
						if(result!=null && !result.equalsIgnoreCase("Fail")){
							progressBar.setVisibility(View.INVISIBLE);
							if(!result.equalsIgnoreCase("")){
								if(result.startsWith("<!")){
									Toast.makeText(mContext,"Error 404",Toast.LENGTH_SHORT).show();
								}else if(result.equalsIgnoreCase("notValid")){

								}else if(result.startsWith("OK")){
									Toast.makeText(mContext,""+getResources().getString(R.string.pedido_enviado),Toast.LENGTH_SHORT).show();
									deleteAll();
								}
							}
						}else{
							progressBar.setVisibility(View.INVISIBLE);
							Toast.makeText(mContext,""+getResources().getString(R.string.error_de_conexion),Toast.LENGTH_SHORT).show();
						}
						// The screen closes after every response, whichever branch ran.
						finish();
					}
				};
				@Override
				public void run(){					
					bdFunctions oBdFunctions=new bdFunctions();
					ArrayList<String> parametros = new ArrayList<String>();
					// Parameters alternate name and value: sellerCode, content and database.
					parametros.add("sellerCode");
					parametros.add(""+oBdFunctions.getMyInfoParam(mContext,0));
					
					parametros.add("content");
					parametros.add(""+Content);
					
					parametros.add("database");
					parametros.add(""+oBdFunctions.getParams(mContext,"databaseServer"));
				
					try{
						Post post = new Post();
						// The endpoint is built from the stored urlAsigned setting plus a fixed
						// script path.
						result=post.getServerData(parametros,oBdFunctions.getParams(mContext, "urlAsigned")+"/mobile_sp/send_request.php");
					}catch (Exception e) {
						// If the post throws, result stays null, so the Handler also takes its
						// error branch.
						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(mContext,""+getResources().getString(R.string.error_de_conexion),Toast.LENGTH_SHORT).show();
							}
						});
					}
					// Signals the Handler on the main thread after the post finishes or fails.
					myHandle.sendEmptyMessage(0);
				}				
			};
			new Thread(runnable).start();
		}
	}
}


public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
	// Opens the edit dialog only for a plain tap, then resets the flag for the next tap.
	if(!pressed){
		mostrarLector(position);
	}
	pressed=false;
}

@Override
public void onClick(View arg0) {	
}

public void onBackPressed() {	
	finish();
	// Uses the same slide animation as the close button.
	overridePendingTransition(R.anim.right_in, R.anim.right_out);	 	
}

}
