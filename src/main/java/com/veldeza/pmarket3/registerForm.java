/*
 * Registers the device with a central server, either with a password (full registration) or as a
 * demo, and reports device data to that server in the background. Releasing the registration
 * button or pressing Enter in the password field calls register(), and releasing the demo button
 * calls registerDemo(). Each builds a parameter list, posts it on a worker thread, stores the
 * reply in the shared field result and signals a Handler, which reads the reply on the thread that
 * created the activity. The sending flag blocks a second request until that Handler clears it. A
 * countdown timer started in onCreate calls refreshLocation() on each tick.
 */
package com.veldeza.pmarket3;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import bd.veldeza.pmarket.bdFunctions;

import java.util.ArrayList;

import utils.veldeza.pmarket.Post;
import utils.veldeza.pmarket.utilidades;

/**
 * Both listener interfaces are implemented with empty bodies, and the touch listeners set below
 * return true, so the views' taps are handled in those touch listeners.
 */
public class registerForm extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener {

	private ImageView bt_close;
	TextView tv_demo,tv_registrar,tv_contact;
	LinearLayout l_demo,l_registro;
	Context mContext;
	EditText eAccount,ePassword;
	public ProgressBar progressBar;
	Contador counter;
	/**
	 * True while a register or demo request is in flight; set by the touch and key handlers before
	 * calling register() or registerDemo(), and cleared only in the matching Handler.
	 */
	boolean sending=false;
	/**
	 * Base address; register_device.php, register_device_demo.php and
	 * update_device_registration.php are appended to it.
	 */
	String urlCentralServer="https://www.central.example/admin";
	
	@SuppressLint("NewApi") @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_form);

		mContext=this;				
		// Runs for 180000 ms with a 60000 ms interval, so refreshLocation() fires about once a
		// minute for three minutes, and onFinish does nothing afterwards.
		counter=new Contador(180000,60000);
		
		progressBar=(ProgressBar)this.findViewById(R.id.progressBar);
		eAccount=(EditText)this.findViewById(R.id.et_account);		
		ePassword=(EditText)this.findViewById(R.id.et_password);				
		// Enter hides the soft keyboard and starts a password registration; only ACTION_DOWN is
		// acted on, so one key press sends at most one request.
		ePassword.setOnKeyListener(new View.OnKeyListener() {
	        public boolean onKey(View view, int keyCode, KeyEvent event) {
	           boolean handled=false;
	           if(event.getAction() == KeyEvent.ACTION_DOWN){
	        	   if(keyCode == KeyEvent.KEYCODE_ENTER){
	        		  InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
	        	      imm.hideSoftInputFromWindow(ePassword.getWindowToken(), 0);
	        	      // Skips the call while a request is pending, so repeated Enter presses do
	        	      // not start parallel threads writing to result.
	        	      if(sending==false){
		    	          sending=true;	    	          
		    	          register();
	        	      }
	        	      handled=true;
	        	   }
	        	}
	        	return handled;
	        }		
		});		
		
		bt_close=(ImageView)this.findViewById(R.id.bt_close);
		bt_close.setOnClickListener(this);
		// Swaps to the pressed bitmap on touch down and restores it on up or cancel; releasing the
		// button closes the screen.
		bt_close.setOnTouchListener(new ImageView.OnTouchListener() {
	        @Override
	        public boolean onTouch(View v, MotionEvent e)	        {
	                switch(e.getAction())
	                {       
	                        case MotionEvent.ACTION_DOWN:	                                
	                                bt_close.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.bt_close1));  
	                                break;
	                        case MotionEvent.ACTION_UP:
	                        	bt_close.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.bt_close0));  
	                        	finish();
	                                break;
	                        case MotionEvent.ACTION_CANCEL:	                                
	                        	bt_close.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.bt_close0));  
	                                break;
	                }
	                // Returning true consumes every touch event, so the view's onClick listener is
	                // not reached.
	                return true;
	        }
	    });		
		tv_demo=(TextView)findViewById(R.id.tv_demo2);
		// Before Jelly Bean the pressed background cannot be swapped with setBackground, so only
		// the text colour gives feedback on those devices.
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN)
			tv_demo.setTextColor(Color.rgb(255,255,53));
		l_demo=(LinearLayout)this.findViewById(R.id.l_demo);
		l_demo.setOnClickListener(this);
		// Demo button: pressed look on down, normal look plus a demo request on up, and normal
		// look only on cancel, so a drag off the button sends nothing.
		l_demo.setOnTouchListener(new LinearLayout.OnTouchListener() {
	        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			@Override
	        public boolean onTouch(View v, MotionEvent e) {
	                switch(e.getAction()){
	                	case MotionEvent.ACTION_DOWN:
	                		// setBackground needs API 16; older devices fall back to changing just
	                		// the text colour.
	                		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN){
		                		tv_demo.setTextColor(Color.rgb(235,235,235));
		                		l_demo.setBackground(getResources().getDrawable(R.drawable.custom_button1));
	                		}else{
		                		tv_demo.setTextColor(Color.rgb(63,108,157));	                			
	                		}
	                		break;
	                	case MotionEvent.ACTION_UP:	  
	                		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN){
		                		tv_demo.setTextColor(Color.rgb(235,235,235));
		                		l_demo.setBackground(getResources().getDrawable(R.drawable.custom_button0));
	                		}else{
		                		tv_demo.setTextColor(Color.rgb(255,255,53));	                			
	                		}    
	                		if(sending==false){
		    	                 sending=true;		    	                 
		    	                 registerDemo();	    	 	                     
	                		}			    	   
	                		break;
	                	case MotionEvent.ACTION_CANCEL:	   
	                		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN){
	                			tv_demo.setTextColor(Color.rgb(235,235,235));
	                			l_demo.setBackground(getResources().getDrawable(R.drawable.custom_button0));
	                		}else{
		                		tv_demo.setTextColor(Color.rgb(255,255,53));	                			
	                		}    
	                        break;
	                }
	                return true;
	        }
	    });
		tv_registrar=(TextView)findViewById(R.id.tv_registrar);
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN)			
			tv_registrar.setTextColor(Color.rgb(255,255,53));
		l_registro=(LinearLayout)this.findViewById(R.id.l_registro);
		l_registro.setOnClickListener(this);
		// Registration button: on release it starts register(), guarded by the same sending flag
		// as the Enter key.
		l_registro.setOnTouchListener(new LinearLayout.OnTouchListener() {
	        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			@Override
	        public boolean onTouch(View v, MotionEvent e) {
	                switch(e.getAction()){
	                	case MotionEvent.ACTION_DOWN:
	                		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN){
		                		tv_demo.setTextColor(Color.rgb(235,235,235));
		                		l_registro.setBackground(getResources().getDrawable(R.drawable.custom_button1));
	                		}else{
		                		tv_demo.setTextColor(Color.rgb(63,108,157));	                			
	                		}
	                		break;
	                	case MotionEvent.ACTION_UP:	 
	                		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN){
		                		tv_demo.setTextColor(Color.rgb(235,235,235));
		                		l_registro.setBackground(getResources().getDrawable(R.drawable.custom_button0));
	                		}else{
		                		tv_demo.setTextColor(Color.rgb(255,255,53));	                			
	                		}                		
	                		if(sending==false){
		    	                 sending=true;		    	                 
		    	                 register();	    	 	                     
	                		}			    	   
	                		break;
	                	case MotionEvent.ACTION_CANCEL:	   
	                		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN){
	                			tv_demo.setTextColor(Color.rgb(235,235,235));
	                			l_registro.setBackground(getResources().getDrawable(R.drawable.custom_button0));
	                		}else{
		                		tv_demo.setTextColor(Color.rgb(255,255,53));	                			
	                		}    
	                        break;
	                }
	               	return true;
	        }
	    });
		tv_contact=(TextView)findViewById(R.id.tv_contact);
		tv_contact.setOnClickListener(this);
		// The contact link opens commentForm on release with a slide-in animation and leaves this
		// screen running underneath.
		tv_contact.setOnTouchListener(new TextView.OnTouchListener() {
	        @Override
	        public boolean onTouch(View v, MotionEvent e) {
	                switch(e.getAction()){
	                	case MotionEvent.ACTION_DOWN:	  
	                		tv_contact.setTextColor(Color.rgb(63,108,157));	    
	                		break;
	                	case MotionEvent.ACTION_UP:	  
	                		tv_contact.setTextColor(Color.rgb(255,255,53));	             			    	                		     			              
	     			                Intent i=new Intent(registerForm.this,commentForm.class);
	     			                startActivity(i);
	     			                overridePendingTransition(R.anim.left_in,R.anim.left_out);		
	                		break;
	                	case MotionEvent.ACTION_CANCEL:	   
	                		tv_contact.setTextColor(Color.rgb(255,255,53));	    
	                        break;
	                }
	                return true;
	        }
	    });		
		// The timer is started once here, after all views are set up, because refreshLocation()
		// reads mContext.
		counter.start();
	}	
	
	/**
	 * Sends the typed password plus device identifiers and email to register_device.php; the reply
	 * is handled in myHandle.
	 */
	public void register(){
		// Cleared first so that a failed post leaves null, which the handler reports as a
		// connection error, instead of a previous reply.
		result=null;	
		// 0 is View.VISIBLE; the handler sets it back to 4, View.INVISIBLE.
		progressBar.setVisibility(0);
		Runnable runnable=new Runnable(){
			public void run() {				
				utilidades oUtilidades=new utilidades();
				// The list alternates names and values: even positions hold the field name and the
				// following odd position holds its value.
				ArrayList<String> parametros=new ArrayList<String>();
				parametros.add("imei");
				parametros.add(""+oUtilidades.getPhoneImei(mContext));
				parametros.add("auth");
				// The password is trimmed, so leading or trailing spaces typed by the user are not
				// sent.
				parametros.add(""+ePassword.getText().toString().trim());
				parametros.add("key");
				parametros.add("98");
				parametros.add("model");
				parametros.add(Build.MANUFACTURER+" "+Build.MODEL);
				parametros.add("email");
				parametros.add(oUtilidades.getEmailAccount(mContext));
				try{
					Post post=new Post();				
					result=post.getServerData(parametros, urlCentralServer+"/register_device.php");
				}catch(Exception exception){
					Toast.makeText(getBaseContext(),""+getResources().getString(R.string.error_de_conexion) ,Toast.LENGTH_SHORT).show();
				}
				System.out.println("G:"+result);
				// The empty message makes myHandle run handleMessage on the thread that created
				// the activity, where views may be touched; it is sent whether or not the post
				// succeeded.
				myHandle.sendEmptyMessage(0);
			}			
		};
		
		Thread thread=new Thread(runnable);
		thread.start();	
	}
	
	/**
	 * Written by the worker threads of register() and registerDemo(), then read by their Handlers;
	 * the sending flag keeps the two from overlapping.
	 */
	String result=null;
    /**
     * Interprets the password registration reply: null or "Fail" means a connection error, an
     * empty string shows nothing, and any other reply that matches none of the cases below is also
     * ignored silently.
     */
    Handler myHandle = new Handler() {
        @Override
        public void handleMessage(Message msg) {   
        	// Cleared before any branch so the user can retry after every outcome, success
        	// included.
        	sending=false;
        	if(null==result || result.equalsIgnoreCase("Fail")){
        		progressBar.setVisibility(4); 
        		Toast.makeText(mContext,""+getResources().getString(R.string.error_de_conexion),Toast.LENGTH_SHORT).show();
        	}else{
        		progressBar.setVisibility(4);       	
        		if(!result.equalsIgnoreCase("")){
        			// A reply beginning with "<!" is taken as an HTML page instead of a status
        			// word and is reported as Error 404.
        			if(result.startsWith("<!")){                		
                		Toast.makeText(mContext,"Error 404",Toast.LENGTH_SHORT).show();            			
                	}else if(result.equalsIgnoreCase("notValid")){
        	   			Toast.makeText(mContext,""+getResources().getString(R.string.password_incorrecto),Toast.LENGTH_SHORT).show();
        	   		}else if(result.equalsIgnoreCase("devicesToped")){
        	   			Toast.makeText(mContext,""+getResources().getString(R.string.maximo_de_equipos),Toast.LENGTH_SHORT).show();
        	   		}else if(result.equalsIgnoreCase("clientDisabled")){
        	   			Toast.makeText(mContext,""+getResources().getString(R.string.cuenta_deshabilitada),Toast.LENGTH_SHORT).show();
        	   		}else if(result.startsWith("registeredOK")){
        	   			Intent i=new Intent(registerForm.this,splash.class);
        	           	startActivity(i);        	           	
        	           	finish();        	           	
        	           	bdFunctions oBdFunctions=new bdFunctions();
        	           	oBdFunctions.updateParam("deviceMode", "ACTIVE", mContext);  
        	   			Toast.makeText(mContext,""+getResources().getString(R.string.felicidades_equipo_registrado),Toast.LENGTH_SHORT).show();                			
        	   		}
        		}
        	}
        }
    };    
    
    /**
     * Demo registration sends device identifiers, push key, email and app version, with no
     * password; both text fields stay disabled until myHandleDemo re-enables them.
     */
    public void registerDemo(){
    	result=null;		
    	eAccount.setEnabled(false);
    	ePassword.setEnabled(false);
    	progressBar.setVisibility(0);    	
		Runnable runnable=new Runnable(){
			public void run() {							
				utilidades oUtilidades=new utilidades();
				ArrayList<String> parametros=new ArrayList<String>();
				parametros.add("imei");
				parametros.add(""+oUtilidades.getPhoneImei(mContext));
				parametros.add("pushKey");
				parametros.add(""+oUtilidades.getPushKey(mContext));
				parametros.add("model");
				parametros.add(Build.MANUFACTURER+" "+Build.MODEL);
				parametros.add("email");
				parametros.add(oUtilidades.getEmailAccount(mContext));
				parametros.add("appVersion");
				parametros.add(oUtilidades.getVersionApp(mContext));
				try{
					Post post=new Post();
					result=post.getServerData(parametros, urlCentralServer+"/register_device_demo.php");
				}catch(Exception exception){
					Toast.makeText(getBaseContext(),""+getResources().getString(R.string.error_de_conexion) ,Toast.LENGTH_SHORT).show();
				}
				System.out.println("G:"+result);
				myHandleDemo.sendEmptyMessage(0);
			}
		};
		
		Thread thread=new Thread(runnable);
		thread.start();	
	}

    Handler myHandleDemo = new Handler() {
        @Override
        public void handleMessage(Message msg) {   
        	// Fields are re-enabled and sending cleared first, so every reply, including failures,
        	// returns the form to an editable state.
        	eAccount.setEnabled(true);
        	ePassword.setEnabled(true);
        	sending=false;
        	if(null==result || result.equalsIgnoreCase("Fail")){
        		progressBar.setVisibility(4); 
        		Toast.makeText(mContext,""+getResources().getString(R.string.error_de_conexion),Toast.LENGTH_SHORT).show();
        	}else{
        		progressBar.setVisibility(4);       	
        		if(!result.equalsIgnoreCase("")){
        			if(result.startsWith("<!")){                		
                		Toast.makeText(mContext,"Error 404",Toast.LENGTH_SHORT).show();            			
                	}else if(result.equalsIgnoreCase("notValid")){
        	   			Toast.makeText(mContext,""+getResources().getString(R.string.password_incorrecto),Toast.LENGTH_SHORT).show();
        	   		}else if(result.equalsIgnoreCase("devicesToped")){
        	   			Toast.makeText(mContext,""+getResources().getString(R.string.maximo_de_equipos),Toast.LENGTH_SHORT).show();
        	   		}else if(result.equalsIgnoreCase("disabled")){
        	   			Toast.makeText(mContext,""+getResources().getString(R.string.tiempo_expirado),Toast.LENGTH_LONG).show();
        	   		}else if(result.startsWith("demoOK")){
        	   			// Response fields are separated by '|'
        	   			utilidades oUtilidades=new utilidades();
        	   			// The reply is split on '|' with one extra '|' appended so the last field
        	   			// is terminated like the others; segment 1 is stored as urlAsigned and
        	   			// segment 3 is passed as enterprise. Because segment 3 is read without a
        	   			// length check, a demoOK reply needs at least four segments.
        	   			String[] response=oUtilidades.segmentarBy(result+"|", '|');
        	           	bdFunctions oBdFunctions=new bdFunctions();
        	           	oBdFunctions.updateParam("urlAsigned", response[1], mContext);
        	           	// The database server is optional: it is stored only when a fifth segment
        	           	// exists, otherwise the stored value is left unchanged.
        	           	if(response.length>4)
        	           		oBdFunctions.updateParam("databaseServer", response[4], mContext);
        	           	// The mode is saved before loginForm starts, and the "operation" extra set
        	           	// to "demo" tells that screen which path it was opened from.
        	           	oBdFunctions.updateParam("deviceMode", "DEMO", mContext);
        	   			Intent i=new Intent(registerForm.this,loginForm.class);
        	   			i.putExtra("operation", "demo");
        	   			i.putExtra("enterprise", response[3]);
        	           	startActivity(i);
        	           	overridePendingTransition(R.anim.left_in,R.anim.left_out);
        	           	finish();
        	   			Toast.makeText(mContext,""+getResources().getString(R.string.felicidades_demo_aprobado),Toast.LENGTH_LONG).show();                			
        	   		}
        		}
        	}
        }
    };
    
    /**
     * Reports device identifiers and the last latitude and longitude stored locally to
     * update_device_registration.php; it is called on each timer tick and needs no user action.
     */
    public void refreshLocation(){
    	result2=null;
		Runnable runnable=new Runnable(){
			public void run() {				
				bdFunctions oBdFunctions=new bdFunctions();
				// Coordinates come from local storage rather than a live fix; the ""+ below turns
				// a null into the text "null" instead of failing.
				String latitude=oBdFunctions.getParams(mContext, "latitude");
				String longitude=oBdFunctions.getParams(mContext, "longitude");
				utilidades oUtilidades=new utilidades();
				ArrayList<String> parametros=new ArrayList<String>();
				parametros.add("imei");
				parametros.add(""+oUtilidades.getPhoneImei(mContext));
				parametros.add("pushKey");
				parametros.add(""+oUtilidades.getPushKey(mContext));
				parametros.add("model");
				parametros.add(Build.MANUFACTURER+" "+Build.MODEL);
				parametros.add("email");
				parametros.add(oUtilidades.getEmailAccount(mContext));
				parametros.add("appVersion");
				parametros.add(oUtilidades.getVersionApp(mContext));
				parametros.add("latitude");
				parametros.add(""+latitude);
				parametros.add("longitude");
				parametros.add(""+longitude);
				try{
					Post post=new Post();				
					result2=post.getServerData(parametros, urlCentralServer+"/update_device_registration.php");
				}catch(Exception exception){}
				myHandle2.sendEmptyMessage(0);
			}			
		};
		
		Thread thread=new Thread(runnable);
		thread.start();	
	}
	
	String result2=null;
    /**
     * Receives the refresh signal but takes no action, so the reply in result2 is never read.
     */
    Handler myHandle2 = new Handler() {
        @Override
        public void handleMessage(Message msg) {   
        	
        }
    };
	// Sends the device registration data again on every tick
	public class Contador extends CountDownTimer{
		/**
		 * Both values are in milliseconds and are passed straight to CountDownTimer.
		 */
		public Contador(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}
		@Override
		public void onFinish() {	}
		@Override
		public void onTick(long millisUntilFinished) {
			// Each tick starts a new background thread; the calls are not guarded by the sending
			// flag, so they can run alongside a registration request.
			refreshLocation();
		}		
	}
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {}
	@Override
	public void onClick(View v) {}
	/**
	 * Left empty so the back key does nothing; the screen closes only through the close button or
	 * a successful registration.
	 */
	@Override
	public void onBackPressed() {}
}
