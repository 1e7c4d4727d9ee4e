/*
 * Lists the seller's providers from the server as checkboxes and downloads the product catalogue
 * of each checked provider into the local database. onCreate wires three image buttons and calls
 * loadProviders, whose worker thread fetches the list; its Handler, on the UI thread, stores the
 * rows with saveProviders and draws them with showProviders. The download button starts a chain:
 * prepareDownloads queues the checked indices, processDownloadList takes the one at pos_turn,
 * downloadProducts fetches it, and sendToSave stores it through saveProducts, then advances
 * pos_turn and calls processDownloadList again. Worker threads and handlers share result, pos_turn
 * and list_Down, so only one step of the chain runs at a time.
 */
package com.veldeza.pmarket3;

import adapter.veldeza.pmarket.ad_menu2;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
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
import java.util.Vector;

import utils.veldeza.pmarket.Post;
import utils.veldeza.pmarket.utilidades;

public class providersList extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
	Context mContext;
	ad_menu2 adapterMenu;
	ImageView bt_close, bt_download, bt_all;
	ListView op_rutas;
	/**
	 * Set in onCreate and kept public and static; nothing in this class reads it.
	 */
	public static providersList oProvidersList;
	public ProgressBar progressBar;
	EditText eSearch;
	ArrayList<String> elements, elements2;
	
	String[] currentRoute = null;
	TextView t_route = null;
	String[][] customers = null;
	/**
	 * Raw server reply, written by each worker thread and read by the Handler it signals; cleared
	 * to null before each request, so a request that throws reads as a connection error.
	 */
	String result=null;
	LinearLayout contenedor;
	/**
	 * One checkbox per provider row, at the same index as providers; built by showProviders.
	 */
	CheckBox[] optionProviders;
	/**
	 * Select-all state; each selectAll call flips it before applying it, so the first press checks
	 * every box.
	 */
	boolean setAll=false;
	/**
	 * Number of provider rows shown; stays 0 until showProviders succeeds, which keeps the
	 * selectAll and prepareDownloads loops empty.
	 */
	int sizeProviders=0;
	/**
	 * Provider rows split on '|': index 0 is the code sent to the server and used to store
	 * products, 1 is the name, and 2 is shown in parentheses.
	 */
	String[][] providers=null;
	/**
	 * Indices of the checked providers as strings, in screen order; parsed back with
	 * Integer.parseInt at each step of the download chain.
	 */
	Vector list_Down=null;
	/**
	 * Position in list_Down of the provider being downloaded or saved; advanced only after its
	 * save finishes.
	 */
	int pos_turn = 0;
	String theIdProvider=null; //Para pasarlo al subproceso

	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
 		this.setContentView(R.layout.provider_list);
    	mContext=this;
		oProvidersList=this;

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
  		contenedor=(LinearLayout) findViewById(R.id.lineal_middle);
  		
  		bt_close = (ImageView) findViewById(R.id.bt_close);
  		bt_close.setOnClickListener(this);
  		// Each button shows its pressed image on DOWN and returns to the normal one on UP or
  		// OUTSIDE, and its action runs on UP; returning true consumes every event, so the
  		// OnClickListener never fires.
  		bt_close.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent e) {
		    	switch (e.getAction()) {
					case MotionEvent.ACTION_DOWN:
				        bt_close.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_close1)); 
		        	break;
		            case MotionEvent.ACTION_UP:
				        bt_close.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_close0)); 
				        // Closes the screen with the same slide as onBackPressed.
				        finish();
				        overridePendingTransition(R.anim.right_in, R.anim.right_out); 
		            break;
		            case MotionEvent.ACTION_OUTSIDE:
				        bt_close.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_close0)); 
		            break;
		        }
			    return true; 					
			}  			
  		});

  		bt_download = (ImageView) findViewById(R.id.bt_download);
  		bt_download.setOnClickListener(this);
  		bt_download.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent e) {
		    	switch (e.getAction()) {
					case MotionEvent.ACTION_DOWN:
				        bt_download.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_cloud1)); 
		        	break;
		            case MotionEvent.ACTION_UP:
				        bt_download.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_cloud0)); 
				        prepareDownloads();
		            break;
		            case MotionEvent.ACTION_OUTSIDE:
				        bt_download.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_cloud0)); 
		            break;
		        }
			    return true; 					
			}  			
  		});
  		bt_all = (ImageView) findViewById(R.id.bt_all);
  		bt_all.setOnClickListener(this);
  		bt_all.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent e) {
		    	switch (e.getAction()) {
					case MotionEvent.ACTION_DOWN:
				        bt_all.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_checks1)); 
		        	break;
		            case MotionEvent.ACTION_UP:
				        bt_all.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_checks0)); 
				        selectAll();
		            break;
		            case MotionEvent.ACTION_OUTSIDE:
				        bt_all.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_checks0)); 
		            break;
		        }
			    return true; 					
			}  			
  		});

  		// Fetches the providers as soon as the layout is ready.
  		loadProviders();
	}
	
	public void loadProviders(){
		result=null;
		progressBar.setVisibility(View.VISIBLE);
		
		Runnable runnable = new Runnable(){
			// Created as a field of the Runnable, which is built here on the UI thread, so
			// handleMessage runs on the UI thread and may touch views.
			Handler myHandle = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// Order of checks: null or Fail gives the connection toast; an empty reply
					// does nothing; a leading "<!" (an HTML page) gives the 404 toast; notValid
					// only logs; only a reply starting with OK is stored and shown.
					if (result == null || result.equalsIgnoreCase("Fail")){
						progressBar.setVisibility(View.INVISIBLE);
						Toast.makeText(mContext, ""+getResources().getString(R.string.error_de_conexion), Toast.LENGTH_SHORT).show();
					}else{
						progressBar.setVisibility(View.INVISIBLE);
						if (!result.equalsIgnoreCase("")) {
							if (result.startsWith("<!")){
								Toast.makeText(mContext, "Error 404", Toast.LENGTH_SHORT).show();	
							}else{
								if (result.equalsIgnoreCase("notValid")){
									Log.d("Error", "Error en la descarga");
								}else{ //Todo OK
									if (result.startsWith("OK")){
										// Stored before it is drawn; both methods parse the same
										// reply, and this database work runs on the UI thread.
										saveProviders(result);
										showProviders(result);
									}
								}
							}
						}
					}
				}
			};
			public void run() {
        		bdFunctions oBdFunctions = new bdFunctions();
        		// Index 0 of the seller info is sent as id_Sellers.
        		String sellerCode=oBdFunctions.getMyInfoParam(mContext, 0);
        		utilidades oUtilidades = new utilidades();
        		// Parameters go as alternating name and value entries.
        		ArrayList parametros = new ArrayList(); 
        		parametros.add("imei");
        		parametros.add(""+oUtilidades.getPhoneImei(mContext));
    	    	parametros.add("id_Sellers");  
    	    	parametros.add(""+sellerCode); 
    	    	try{
    	    		Post post = new Post();
    	    		result = post.getServerData(parametros, oBdFunctions.getParams(mContext, "urlAsigned")+"/mobile_sp/syncro/get_providers.php");
    	    	}catch(Exception e){
    	    		runOnUiThread(new Runnable() {
    	    			public void run() {
    	    				Toast.makeText(mContext, ""+getResources().getString(R.string.error_de_conexion), Toast.LENGTH_SHORT).show();
    	    			}
    	    		});
    	    	}
				// Sent after success and after an exception alike, and every branch of the Handler
				// hides the progress bar.
				myHandle.sendEmptyMessage(0);
			}
		};
		Thread thread = new Thread(runnable); 
	    thread.start();		
	}

	public void selectAll(){
		if (setAll) setAll=false;
		else setAll=true;
		// Touches only the sizeProviders boxes built by showProviders; before they exist, a press
		// just flips setAll.
		for (int j=0;j<sizeProviders;j++){
			optionProviders[j].setChecked(setAll);
		}
	}
	
	public void showProviders(String result){
		utilidades oUtilidades = new utilidades();
		// The first '*' segment is the status header and is skipped, and each later segment is one
		// provider; a reply of OK followed by two provider segments gives size 3, so two rows and
		// two checkboxes.
		String[] params = oUtilidades.segmentarBy(result, '*');
		int size=params.length;
		if (size>1){
			sizeProviders=size-1;
			providers = new String[sizeProviders][2];
			for (int j=0;j<size-1;j++){
				// Row j comes from segment j+1, with a '|' appended to close the last field, as
				// saveProviders also does.
				providers[j] = oUtilidades.segmentarBy((params[j+1]+"|"), '|');
			}
			// Checkboxes are appended to contenedor in provider order, so checkbox k shows
			// providers[k].
			optionProviders = new CheckBox[size-1];
			for (int k=0;k<size-1;k++){
				optionProviders[k] = new CheckBox(this);  
				optionProviders[k].setText("  "+providers[k][1]+" ("+providers[k][2]+")");  
				optionProviders[k].setTextColor(Color.rgb(79, 168, 210));
				optionProviders[k].setWidth(150);
				contenedor.addView(optionProviders[k]);  
			}	
		}
	}
	
	public void prepareDownloads(){
		// A chain still downloading or saving (its progress showing) keeps list_Down, pos_turn
		// and result to itself.
		if (progressBar.getVisibility()==View.VISIBLE) return;
		// A fresh queue on each press, read in screen order; providers marked Ok earlier were
		// unchecked by sendToSave, so they are fetched again only if rechecked.
		list_Down=new Vector();
		for (int j=0;j<sizeProviders;j++)
		if (optionProviders[j].isChecked()){
			list_Down.addElement((""+j));
		}
		// The chain starts at the first queued provider; with nothing checked it ends at once.
		pos_turn=0;
		processDownloadList();
	}
	public void processDownloadList(){
		// Ends the chain once pos_turn passes the last queued index; otherwise passes that
		// provider's code (column 0) and column 2.
		if(pos_turn<list_Down.size())
		downloadProducts(""+providers[Integer.parseInt(""+list_Down.elementAt(pos_turn))][0],providers[Integer.parseInt(""+list_Down.elementAt(pos_turn))][2]);		
	}
	
	public void downloadProducts(String idProvider, String name){
		result=null;
		theIdProvider=idProvider;
		progressBar.setVisibility(View.VISIBLE);
		Toast.makeText(mContext,  ""+getResources().getString(R.string.descargando_productos), Toast.LENGTH_SHORT).show();
		
		Runnable runnable = new Runnable(){
			Handler myHandle = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// A null, Fail, empty or markup reply ends the chain here: sendToSave is not
					// called, pos_turn stays put and the progress bar is hidden, so the download
					// button works again.
					if (result == null || result.equalsIgnoreCase("Fail")){
						progressBar.setVisibility(View.INVISIBLE);
						Toast.makeText(mContext, ""+getResources().getString(R.string.error_de_conexion), Toast.LENGTH_SHORT).show();
					}else{
						progressBar.setVisibility(View.INVISIBLE);
						if (!result.equalsIgnoreCase("")) {
							if (result.startsWith("<!")){
								Toast.makeText(mContext, "Error 404", Toast.LENGTH_SHORT).show();	
							}else{
								if (result.equalsIgnoreCase("notValid")){
									Log.d("Error", "Error en la descarga");
								}else{
									// Every response that is not a connection failure, empty or
									// markup, including "notValid", goes on to sendToSave, and
									// saveProducts stores only one that starts with "OK".
								}
								sendToSave();
							}
						}
					}
				}
			};
			public void run() {
        		bdFunctions oBdFunctions = new bdFunctions();
        		// Seller info index 3 is sent as typeSeller together with the provider code.
        		String sellerType=oBdFunctions.getMyInfoParam(mContext, 3);

        		ArrayList parametros = new ArrayList(); 
        		parametros.add("providerCode");
        		parametros.add(theIdProvider);
        		parametros.add("typeSeller");
        		parametros.add(""+sellerType);
    	    	try{
    	    		Post post = new Post();
    	    		result = post.getServerData(parametros, oBdFunctions.getParams(mContext, "urlAsigned")+"/mobile_sp/syncro/down_products.php");
    	    	}catch(Exception e){
    	    		runOnUiThread(new Runnable() {
    	    			public void run() {
    	    				Toast.makeText(mContext,""+getResources().getString(R.string.error_de_conexion), Toast.LENGTH_SHORT).show();
    	    			}
    	    		});
    	    	}
				myHandle.sendEmptyMessage(0);
			}
		};
		Thread thread = new Thread(runnable); 
	    thread.start();	
	}
	
	public void sendToSave(){
		Toast.makeText(mContext,  ""+getResources().getString(R.string.guardando_productos), Toast.LENGTH_SHORT).show();
		// Showing progress again right after the download Handler hid it keeps prepareDownloads
		// blocked between download and save.
		progressBar.setVisibility(View.VISIBLE);
		
		Runnable runnable = new Runnable(){
			Handler myHandle = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// Runs after saveProducts returns; the provider at pos_turn gets green text
					// with its name and Ok, and its box is unchecked.
					optionProviders[Integer.parseInt(""+list_Down.elementAt(pos_turn))].setTextColor(Color.GREEN);
					optionProviders[Integer.parseInt(""+list_Down.elementAt(pos_turn))].setText("  "+providers[Integer.parseInt(""+list_Down.elementAt(pos_turn))][1]+"  Ok");
					optionProviders[Integer.parseInt(""+list_Down.elementAt(pos_turn))].setChecked(false);
					progressBar.setVisibility(View.INVISIBLE);
					// Advancing and then calling processDownloadList starts the next provider's
					// download before the product list is refreshed.
					pos_turn++;
					processDownloadList();
					//Refresca
					if (productList.oProductList!=null) productList.oProductList.loadProducts(0);
				}
			};
			public void run() {
				// Reads result and pos_turn on the worker thread; neither changes until this
				// Handler runs. The provider code comes from the providers row, not from the
				// reply.
				saveProducts(result , providers[Integer.parseInt(""+list_Down.elementAt(pos_turn))][0]);
				myHandle.sendEmptyMessage(0);
			}
		};
		Thread thread = new Thread(runnable); 
	    thread.start();			
	}
	
	public void saveProducts(String result, String providerCode){
      //0: productCode, 1: providerCode, 2: name, 3: details, 4-8: price1-price5, 9: tax, 10: discount, 11: points, 12: creationDate, 13: promotion, 14: recommended, 15: status, 16: stock
		if (result.length()<=20 || !result.startsWith("OK")) return;
      	int j;
      	utilidades oUtilidades = new utilidades();
  		String[] vect = oUtilidades.segmentarBy(result, '*');
  		
        // Every product of this provider is deleted first, so products missing from the reply are
        // removed.
        clearProducts(providerCode);

  		for (j=1;j<vect.length;j++){
  			String[] vect2 = oUtilidades.segmentarBy(vect[j], '|');
  			// -1 means no row has this productCode, so it is inserted; otherwise that row is
  			// updated in place by productCode, whichever provider it belongs to.
  			int esta = existe(vect2[0]);
  			try{
				// The adapter is opened and closed for each record; any exception is swallowed and
				// only that record is skipped.
				bdAdapter odbAdapter = bdAdapter.getDBAdapterInstance(this.getApplicationContext());
				odbAdapter.openDataBase();  
				ContentValues cv = new ContentValues();            			
	  			cv.put("productCode", vect2[0]);
	  			cv.put("providerCode", vect2[1]);
	  			cv.put("name", vect2[2]);
	  			cv.put("details", vect2[3]);
	  			cv.put("price1", vect2[4]);
	  			cv.put("price2", vect2[5]);
				cv.put("price3", vect2[6]);
	  			cv.put("price4", vect2[7]);
				cv.put("price5", vect2[8]);
				cv.put("tax", vect2[9]);
				cv.put("discount", vect2[10]);
				cv.put("points", vect2[11]);
	  			cv.put("creationDate", vect2[12]);
				cv.put("promotion", vect2[13]);
	  			cv.put("recommended", vect2[14]);
	  			cv.put("status", vect2[15]);
	  			cv.put("stock", vect2[16]);
	  			if (esta==-1){// No existe
	  				odbAdapter.insertarRegistrosEnDB("products", null, cv);
	  			}else{
	  				String[] strArray = new String[1];
	  				strArray[0]=vect2[0];
		  			odbAdapter.updateRecordsInDB("products", cv, "productCode=?", strArray);		  				
	  			}
	  			odbAdapter.close();
  			}catch(Exception e){
  			}
  		}
	}
	
    public void clearProducts(String providerCode){
    	// The DELETE goes through the select helper; the loop prints column 0 of any row that
    	// comes back, and failures are only logged.
    	bdAdapter odbAdapter = bdAdapter.getDBAdapterInstance(this);
        try{
        	odbAdapter.openDataBase();
			String query = "DELETE from products where providerCode=?;";
	        Cursor cursor= odbAdapter.selectRecordsFromDB(query, new String[]{providerCode});
	        if (cursor.moveToFirst()) {
	            do { 
	            	System.out.println("eliminado proveedores : "+cursor.getString(0));
	            } while (cursor.moveToNext()); 
	        }
	        if ((cursor != null) && !cursor.isClosed()) {
	        	cursor.close();
	        }   
			odbAdapter.close();
	   	}catch(Exception e){
	   		Log.i("EliminandoClientes", "error :"+e.getMessage());
	   	}            
    }	
	public boolean saveProviders(String result){
		boolean efectivo=false;
		// A reply of 3 characters or fewer returns false before anything is cleared.
		if (result.length()<=3) return efectivo;
		
  		utilidades oUtilidades = new utilidades(); 
  		String[] vect = oUtilidades.segmentarBy(result, '*');
  		if (vect.length>0){
  	        // Every provider except code 0 is removed first, so the table ends up holding this
  	        // reply's providers plus any row with code 0.
  	        clearProviders();   		
  			int j;
	  		for (j=1;j<vect.length;j++){
	  			// Row j comes from segment j; columns 0 and 1 are stored and status is fixed at 1.
	  			String[] vect2 = oUtilidades.segmentarBy((vect[j]+"|"), '|');
	  			Log.d("Save providers", vect2[1]);
		  		try{
		  			bdAdapter odbAdapter = bdAdapter.getDBAdapterInstance(this.getApplicationContext());
					odbAdapter.openDataBase();  
					ContentValues cv = new ContentValues();            			
			  			cv.put("providerCode", vect2[0]);
			  			cv.put("name", vect2[1]);
			  			cv.put("status", "1");
			  		odbAdapter.insertarRegistrosEnDB("providers", null, cv);
					// True once at least one insert completes; loadProviders ignores the returned
					// value.
					efectivo = true;            		
					odbAdapter.close();
		  		}catch(Exception e){
		  			Log.i(this.getApplicationContext().getPackageName(), "error insertando rutas "+e);	
		    	}			  		
	  		}	  		
  		}
        Log.i(this.getApplicationContext().getPackageName(), "descarga finalizada ");
		return efectivo;
	}
	
    public void clearProviders(){
    	bdAdapter odbAdapter = bdAdapter.getDBAdapterInstance(this);
        try{
        	odbAdapter.openDataBase();
			String query = "DELETE from providers where providerCode!=0;";
	        Cursor cursor= odbAdapter.selectRecordsFromDB(query, null);
	        if (cursor.moveToFirst()) {
	            while (cursor.moveToNext()) { 
	            } 
	        }
	        if ((cursor != null) && !cursor.isClosed()) {
	        	cursor.close();
	        }   
			odbAdapter.close();
	   	}catch(Exception e){
	   		Log.i("EliminandoClientes", "error :"+e.getMessage());
	   	}            
    }			
	
	@Override
	public void onClick(View v) {
		// No view id is handled here; the buttons act from their touch listeners.
		switch (v.getId()) {
 		default:
			break;
 		}		
	}	
	
    /**
     * Returns -1 when no product has this code, otherwise the found productCode read with getInt;
     * saveProducts only compares the value with -1. An error before a row is read also leaves -1.
     */
    public int existe(String productCode){
		int retorno =-1;
    	try{
			bdAdapter odbAdapter = bdAdapter.getDBAdapterInstance(this.getApplicationContext());
			odbAdapter.openDataBase();
			String query = "select productCode from products Where (productCode=?);";
	        Cursor cursor= odbAdapter.selectRecordsFromDB(query, new String[]{productCode});
	        if (cursor.moveToFirst()) {
	            retorno=cursor.getInt(0);
	        }
	        if ((cursor != null) && !cursor.isClosed()) {
	        	cursor.close();
	        }
			odbAdapter.close();
    	}catch(Exception e){}  
    	return retorno;
    }	
	    
	@Override
	public void onBackPressed() {
	    // Uses the same exit animation as the close button.
	    finish();
        overridePendingTransition(R.anim.right_in, R.anim.right_out); 
	}	
	
	public void onItemClick(AdapterView<?> parent, View view, int posicion, long id) {
		// Opens productList with row posicion of customers as the customer extra, as qrReader does
		// after a scan.
		Intent intent = new Intent(this,productList.class);
		intent.putExtra("customer", customers[posicion]);
		startActivity(intent);
	    overridePendingTransition(R.anim.left_in, R.anim.left_out); 
	}
	
	
}
