/*
 * Lets the user tick visit days for a new customer on the selected route, sends the customer to
 * the server, then stores it locally and opens its product list. onCreate reads the customer
 * fields from the intent's "info" array and stored params, and pre-ticks the day matching
 * selectedVisitDay. Releasing the continue button builds the days string and calls
 * registerCustomer. registerCustomer posts from a background thread and hands the answer to a
 * Handler on the UI thread. On an OK answer the Handler calls saveCustomer and moves on to
 * productList, sharing the days, info, result and coordinate fields along the way.
 */
package com.veldeza.pmarket3;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import bd.veldeza.pmarket.bdAdapter;
import bd.veldeza.pmarket.bdFunctions;

import java.util.ArrayList;

import utils.veldeza.pmarket.Post;
import utils.veldeza.pmarket.utilidades;

public class visitDayForm extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener{

	/**
	 * One checkbox per weekday; they are read only when the continue button is released.
	 */
	CheckBox cb_lunes,cb_martes,cb_miercoles,cb_jueves,cb_viernes,cb_sabado,cb_domingo;
	Context mContext;
	ProgressBar progressBar;
	/**
	 * Customer fields from the previous screen; registerCustomer and saveCustomer read indices 0
	 * to 7 (identification, name, manager, address, barrio, phone, email, order position).
	 */
	String [] info;
	/**
	 * result is written by the background thread and read by the Handler, with null meaning no
	 * answer; days is rebuilt on each release of the continue button.
	 */
	String result="",days="";
	String selectedRouteCode="",selectedVisitDay="";
	LinearLayout l_continuar;
	TextView t_continuar;
	ImageView bt_close,bt_ok;
	/**
	 * The "0" defaults are replaced in onCreate by the stored latitude and longitude.
	 */
	String currentLatitude="0", currentLongitude="0";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.visitday_form);
		mContext=this;
		progressBar=(ProgressBar)findViewById(R.id.progressBar);
		cb_lunes=(CheckBox)findViewById(R.id.cb_lunes);
		cb_martes=(CheckBox)findViewById(R.id.cb_martes);
		cb_miercoles=(CheckBox)findViewById(R.id.cb_miercoles);
		cb_jueves=(CheckBox)findViewById(R.id.cb_jueves);
		cb_viernes=(CheckBox)findViewById(R.id.cb_viernes);
		cb_sabado=(CheckBox)findViewById(R.id.cb_sabado);
		cb_domingo=(CheckBox)findViewById(R.id.cb_domingo);
		Bundle extras = getIntent().getExtras();
        if(extras!=null){
        	info=(String []) extras.get("info");
        }
        bdFunctions oBdFunctions=new bdFunctions();
		
		// These four values come from stored params, so they reflect what earlier screens saved
		// rather than anything passed in the intent.
		currentLatitude=oBdFunctions.getParams(mContext, "latitude");
		currentLongitude=oBdFunctions.getParams(mContext, "longitude");
		selectedRouteCode=oBdFunctions.getParams(mContext, "selectedRouteCode");
		selectedVisitDay=oBdFunctions.getParams(mContext, "selectedVisitDay");
		bt_close=(ImageView)findViewById(R.id.bt_close);
		bt_close.setOnClickListener(this);
		// Press swaps in the pressed image and release closes the screen; returning true consumes
		// every event, so the empty onClick below is not reached through this view.
		bt_close.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
		        case MotionEvent.ACTION_DOWN:
		        	bt_close.setImageBitmap(BitmapFactory.decodeResource(
		                        getResources(), R.drawable.bt_close1));
		        	break;
		        case MotionEvent.ACTION_UP:
		        	bt_close.setImageBitmap(BitmapFactory.decodeResource(
		                        getResources(), R.drawable.bt_close0));
					finish();
					overridePendingTransition(R.anim.right_in, R.anim.right_out);
		        	break;
		        // ACTION_OUTSIDE only restores the normal image without closing.
		        case MotionEvent.ACTION_OUTSIDE:
		        	bt_close.setImageBitmap(BitmapFactory.decodeResource(
		                        getResources(), R.drawable.bt_close0));
		        	break;
		        default:
		            break;
		        }
				return true;
			}
		});
		
		
		
		t_continuar=(TextView)findViewById(R.id.t_continuar);
		l_continuar=(LinearLayout)findViewById(R.id.l_continuar);
		l_continuar.setOnClickListener(this);
		l_continuar.setOnTouchListener(new View.OnTouchListener() {
			@SuppressWarnings("deprecation")
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
		        case MotionEvent.ACTION_DOWN:
		        	t_continuar.setTextColor(Color.YELLOW);
		        	// View.setBackground exists from Jelly Bean on, so older devices keep their
		        	// background unchanged.
		        	if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN){
		        		l_continuar.setBackground(getResources().getDrawable(R.drawable.custom_buttonb1));
		        	}
		            break;
		        case MotionEvent.ACTION_UP:
		        	t_continuar.setTextColor(Color.WHITE);
		        	if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN){
		        		l_continuar.setBackground(getResources().getDrawable(R.drawable.custom_buttonb0));
		        	}
					// Each ticked day appends "route - day,". With route code "R7" and two days
					// ticked, days becomes "R7 - <day1>,R7 - <day2>,", which saveCustomer later
					// splits on the commas. days starts empty on each release, so a retry sends
					// each day once.
					days="";
					if(cb_lunes.isChecked()){
						days+=selectedRouteCode+" - "+getResources().getString(R.string.lunes)+",";
					} 
					if(cb_martes.isChecked()){
						days+=selectedRouteCode+" - "+getResources().getString(R.string.martes)+",";
					} 
					if(cb_miercoles.isChecked()){
						days+=selectedRouteCode+" - "+getResources().getString(R.string.miercoles)+",";
					} 
					if(cb_jueves.isChecked()){
						days+=selectedRouteCode+" - "+getResources().getString(R.string.jueves)+",";
					} 
					if(cb_viernes.isChecked()){
						days+=selectedRouteCode+" - "+getResources().getString(R.string.viernes)+",";
					} 
					if(cb_sabado.isChecked()){
						days+=selectedRouteCode+" - "+getResources().getString(R.string.sabado)+",";
					} 
					if(cb_domingo.isChecked()){
						days+=selectedRouteCode+" - "+getResources().getString(R.string.domingo)+",";
					}
					// With no day ticked nothing is sent and the screen stays open.
					if(!days.equalsIgnoreCase(""))
			        	registerCustomer();
		        	break;
		        case MotionEvent.ACTION_OUTSIDE:
		        	t_continuar.setTextColor(Color.WHITE);
		        	if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN){
		        		l_continuar.setBackground(getResources().getDrawable(R.drawable.custom_buttonb0));
		        	}
		        	break;
		        default:
		            break;
		        }
				return true;
			}
		});
		
		// The else-if chain ticks at most one box: the first weekday, in Monday-to-Sunday order,
		// whose name ends selectedVisitDay, so a stored "R7 - <day>" ticks that day.
		if (selectedVisitDay.endsWith(""+getResources().getString(R.string.lunes))) { 
			cb_lunes.setChecked(true);
		} else if (selectedVisitDay.endsWith(""+getResources().getString(R.string.martes))) { 
			cb_martes.setChecked(true);
		} else if (selectedVisitDay.endsWith(""+getResources().getString(R.string.miercoles))) { 
			cb_miercoles.setChecked(true);
		} else if (selectedVisitDay.endsWith(""+getResources().getString(R.string.jueves))) { 
			cb_jueves.setChecked(true);
		} else if (selectedVisitDay.endsWith(""+getResources().getString(R.string.viernes))) { 
			cb_viernes.setChecked(true);
		} else if (selectedVisitDay.endsWith(""+getResources().getString(R.string.sabado))) { 
			cb_sabado.setChecked(true);
		}  else if (selectedVisitDay.endsWith(""+getResources().getString(R.string.domingo))) { 
			cb_domingo.setChecked(true);
		} 
		
	}

	
	/**
	 * Required by View.OnClickListener; the touch listeners do all the work.
	 */
	@Override
	public void onClick(View v) {

	}

	
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		
	}
	
	/**
	 * Runs the network call off the UI thread because getServerData blocks; the Runnable's Handler
	 * field is created here on the UI thread, so its messages are handled there.
	 */
	public void registerCustomer(){
		// Cleared so a failed attempt cannot reuse the answer from an earlier one.
		result=null;
		progressBar.setVisibility(View.VISIBLE);
		Runnable runnable = new Runnable() {
			public void run() {
				bdFunctions oBdFunctions=new bdFunctions();
				String sellerCode=oBdFunctions.getMyInfoParam(mContext,0);
		        ArrayList<String> parametros=new ArrayList<String>();
		        // Parameters go as alternating name and value entries; the "" + prefix turns a
		        // null value into the text "null" instead of failing.
		        parametros.add("sellerCode");parametros.add(""+sellerCode);
		        parametros.add("identification");parametros.add(""+info[0]);
		        parametros.add("name");parametros.add(""+info[1]);
		        parametros.add("manager");parametros.add(""+info[2]);
		        parametros.add("address");parametros.add(""+info[3]);
		        parametros.add("barrio");parametros.add(""+info[4]);
		        parametros.add("phoneNumber");parametros.add(""+info[5]);
		        parametros.add("email");parametros.add(""+info[6]);
		        parametros.add("orderPosition");parametros.add(""+info[7]);
		        parametros.add("latitude");parametros.add(""+currentLatitude);
		        parametros.add("longitude");parametros.add(""+currentLongitude);
		        // The route code is read again from stored params here, while saveCustomer uses
		        // the copy loaded in onCreate.
		        parametros.add("routeCode");parametros.add(""+oBdFunctions.getParams(mContext, "selectedRouteCode"));
		        parametros.add("days");parametros.add(""+days);
		        parametros.add("key");parametros.add("98");
		        parametros.add("database");parametros.add(""+oBdFunctions.getParams(mContext, "databaseServer"));
		        parametros.add("operation");parametros.add("save");
		        try{
			        Post post=new Post();
			        // The endpoint is the stored urlAsigned base plus a fixed script path.
			        result=post.getServerData(parametros, oBdFunctions.getParams(mContext, "urlAsigned")+"/mobile_sp/register_customer.php");
		        }catch(Exception ex){
		        	// result stays null, so the handler reports the connection error on the UI thread
		        }
		        // Sent on success and failure alike, so the progress bar is always hidden
		        // afterwards.
		        myHandle.sendEmptyMessage(0);
			}
			
			// Created on the UI thread; handles the server response there
			Handler myHandle=new Handler(){
				public void handleMessage(Message msg) {
					// Null (exception) and "Fail" both show the connection error toast.
					if (result==null || result.equalsIgnoreCase("Fail")) {
						progressBar.setVisibility(View.INVISIBLE);
						Toast.makeText(mContext,""+getResources().getString(R.string.error_de_conexion), Toast.LENGTH_SHORT).show();
					}else{
						progressBar.setVisibility(View.INVISIBLE);
						// An empty answer only hides the progress bar and shows no message.
						if(!result.equalsIgnoreCase("")){
							// A reply starting with "<!" is an HTML page rather than a script
							// answer, reported as "Error 404".
							if (result.startsWith("<!")) {
	    						Toast.makeText(mContext,"Error 404", Toast.LENGTH_SHORT).show();
	    					}else if (result.startsWith("OK")) {
	    						utilidades oUtilidades = new utilidades();
	    						// The answer is split on '|' and element 1 is taken as the new
	    						// customer code, so "OK|1234" gives code "1234" for saveCustomer
	    						// and the product list.
	    						String []params2=oUtilidades.segmentarBy(result+'|', '|');
	    						
	    						Toast.makeText(mContext,""+getResources().getString(R.string.creacion_exitosa), Toast.LENGTH_SHORT).show();
	    		    			saveCustomer(params2[1]);
	    		    			// These static references close the new-customer screen and
	    		    			// refresh the customer list so it shows the new entry.
	    		    			newCustomer.onewCustomer.finish();
	    		    			customerList.oCustomerList.loadCustomers(1);
	    		    			
	    		    			// Thirteen fields in the order productList expects; the server
	    		    			// code fills both slot 0 and slot 4, and capture method "FREE"
	    		    			// matches what saveCustomer stores.
	    		    			String []customer={params2[1],info[1],info[2],"FREE",params2[1],info[0],info[3],info[5],currentLatitude,currentLongitude,info[4],"0","1"};
	    		    			
	    		    			Intent visit=new Intent(visitDayForm.this,productList.class);
						    	visit.putExtra("customer", customer);
						    	startActivity(visit);
	    		    			overridePendingTransition(R.anim.left_in, R.anim.left_out);
	    		    			// Finishing here means Back from the product list does not return
	    		    			// to this form.
	    		    			finish();
	    		    			
	    					}else if (result.equalsIgnoreCase("DUPLICATED")){
	    						// DUPLICATED leaves the form open so the user can change the name
	    						// and try again.
	    						Toast.makeText(mContext,""+getResources().getString(R.string.nombre_existe), Toast.LENGTH_SHORT).show();
	    					}else{
	    						Toast.makeText(mContext,""+getResources().getString(R.string.ha_ocurrido_error), Toast.LENGTH_SHORT).show();
	    					}
						}
					}
				}
			};
		};
		Thread mythread=new Thread(runnable);
		mythread.start();
	}
	
	
	/**
	 * Inserts one customers row and one customersRoute row per day, and returns true only if every
	 * step runs without throwing; any exception yields false.
	 */
	public boolean saveCustomer(String idCustomer){
		boolean response=false;
		try{
			bdAdapter odbAdapter = bdAdapter.getDBAdapterInstance(getApplicationContext());
  			odbAdapter.openDataBase();
  			ContentValues cv=new ContentValues();
  			cv.put("customerCode", idCustomer);
  			cv.put("nit", info[0]);
  			cv.put("storeName", info[1]);
  			cv.put("manager", info[2]);
  			cv.put("address", info[3]);
  			cv.put("phoneNumber", info[5]);
  			cv.put("email", info[6]);
  			cv.put("latitude", currentLatitude);
  			cv.put("longitude",currentLongitude);
  			// Fixed defaults for a customer captured on the device: no QR code, price list 1, no
  			// discount, active.
  			cv.put("qrcode", "--");
  			cv.put("captureMethod", "FREE");
  			cv.put("priceList", "1");
  			cv.put("discount", "0");
  			cv.put("status", "1");
  			long n=odbAdapter.insertarRegistrosEnDB("customers", null, cv);
  			Log.i(getApplicationContext().getPackageName()," Cliente nuevo "+idCustomer+" , "+n);
  			
  			utilidades oUtilidades = new utilidades();
  			// days is split on its commas, so "R7 - <day1>,R7 - <day2>," gives one route row per
  			// ticked day, each storing the full "route - day" text as visitDay.
  			String []params=oUtilidades.segmentarBy(days, ',');
  			for(int j=0;j<params.length;j++){
      			cv.clear();
      			cv.put("customerCode", idCustomer);
      			cv.put("routeCode",selectedRouteCode);
      			cv.put("visitDay", params[j]);
      			// The order position from info is repeated on every day row of this customer.
      			cv.put("orderPosition", ""+info[7]);
      			cv.put("status", "1");
      			long m=odbAdapter.insertarRegistrosEnDB("customersRoute", null, cv);
      			Log.i(getApplicationContext().getPackageName()," Rout Day"+params[j]+": "+m);
      		}
  			response=true;
  			// The database is closed only after all inserts succeed.
  			odbAdapter.close();
  			
  			
		}catch(Exception ex){
			
		}
		return response;
	}
	
	/**
	 * Back closes the form with the same slide animation as the close button.
	 */
	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.right_in, R.anim.right_out);
	}
	

}
