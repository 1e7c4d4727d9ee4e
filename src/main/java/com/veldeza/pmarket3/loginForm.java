/*
 * Shows a password-only login screen, sends the password with device identifiers to a server on a
 * background thread, and routes the user onward from the reply. login() disables the password
 * field and starts a worker that stores the reply in the shared result field. The worker then
 * posts to a Handler on the main thread, which reads that field. An OK reply is split into fields
 * that are written to the local database (user info, routes, providers, mobile options). The next
 * activity is then chosen from role fields and local customer and product counts. Each save method
 * clears its table before inserting, once its input is longer than three characters, and the count
 * methods return 0 both for an empty table and for any database error.
 */
package com.veldeza.pmarket3;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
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

import bd.veldeza.pmarket.bdAdapter;
import bd.veldeza.pmarket.bdFunctions;

import java.util.ArrayList;

import services.veldeza.pmarket.SenderService;

import utils.veldeza.pmarket.Post;
import utils.veldeza.pmarket.utilidades;

public class loginForm extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener{
	
	private ProgressBar progressLogin;
	EditText ePassword;	
	Context mContext;
	TextView t_version,t_enterprise;
	LinearLayout l_login;
	ImageView bt_close;
    /**
     * result is written by the worker thread in login() and read by the Handler after
     * sendEmptyMessage; null means no reply or an exception. operation holds the intent's
     * "operation" extra.
     */
    String result=null,operation="";
    

    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
    	 super.onCreate(savedInstanceState);		        
         setContentView(R.layout.login_form2);       
         mContext=this;		     
         progressLogin=(ProgressBar)findViewById(R.id.progressBar_login);        
        
         bt_close=(ImageView)findViewById(R.id.bt_close);	     
 	  	 bt_close.setOnClickListener(this);
 	  	 // onTouch returns true for every event, so the view's own click handling never gets the
 	  	 // touch and the onClick registered just above is not reached from this image; the pressed
 	  	 // and released bitmaps are swapped here instead.
 	  	 bt_close.setOnTouchListener(new View.OnTouchListener(){
				@SuppressWarnings("deprecation")
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
				    case MotionEvent.ACTION_DOWN:	
				    	bt_close.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_close1));					
				   
				        break;
				    case MotionEvent.ACTION_OUTSIDE:
				    	bt_close.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_close0));				   
					     break;
				    case MotionEvent.ACTION_UP:
				    	bt_close.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_close0));					     				     				    	
				    	// Any ACTION_UP after a press closes the screen; overridePendingTransition
				    	// is called right after finish so the right-side slide replaces the
				    	// default exit animation.
				    	finish();				    	
				    	loginForm.this.overridePendingTransition(R.anim.right_in,R.anim.right_out );
					     break;				   
					}
					return true;
				}
		    });
 	  	 
        
         Log.d("Hola", "Holas");
         ePassword=(EditText)findViewById(R.id.et_password);
         t_version= (TextView)findViewById(R.id.t_version);
         t_enterprise= (TextView)findViewById(R.id.t_enterprise);         
         utilidades oUtilidades = new utilidades();
         t_version.setText(getResources().getString(R.string.version_text)+" "+oUtilidades.getVersionApp(mContext));
         ePassword.setOnKeyListener(new View.OnKeyListener() {
			// Only an Enter key-down hides the keyboard and starts login; returning false for
			// every other event, including Enter's key-up, lets the EditText handle those keys
			// normally.
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean enter=false;
				// If the event is a key-down event on the "enter" button
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
			          // Perform action on key press
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(ePassword.getWindowToken(), 0);
			        login();
			        enter=true;
			      }	
				return enter;
			}
		});
         
        l_login=(LinearLayout)findViewById(R.id.l_login);         
        l_login.setOnClickListener(this);
        // As with the close image, returning true consumes the touch, so login is started from
        // ACTION_UP here rather than through onClick.
        l_login.setOnTouchListener(new View.OnTouchListener(){				
				@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
				    case MotionEvent.ACTION_DOWN:	
				        // View.setBackground exists from API 16 on; @TargetApi only silences the
				        // lint check, so on older devices the pressed colour is skipped while the
				        // login on release still runs.
				        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
	    			    	l_login.setBackground(getResources().getDrawable(R.drawable.button_blue1));
				 
				        break;
				    case MotionEvent.ACTION_OUTSIDE:
				        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
	    			    	l_login.setBackground(getResources().getDrawable(R.drawable.button_blue0));
					     break;
				    case MotionEvent.ACTION_UP:
				        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
	    			    	l_login.setBackground(getResources().getDrawable(R.drawable.button_blue0));
				        login();
					     break;				   
					}
					return true;
				}
		    });
        
        Bundle extras = getIntent().getExtras();                
        if(extras !=null){        		          	  
        	  String enterprise = (String) extras.get("enterprise");        	  
        	  t_enterprise.setText(enterprise+"");
        	  // When extras are present, an "operation" string must be among them, since it is
        	  // dereferenced directly on the next line.
        	  operation = (String) extras.get("operation");        	  
        	  // A "demo" operation fills a fixed password and logs in at once, so the user sees
        	  // the progress bar without typing anything.
        	  if(operation.equalsIgnoreCase("demo"))
        	  {
        		  ePassword.setText("demo911");
        		  login();
        	  }
        }
   
	}
    
   public void login(){
	   // The password field is disabled while a request runs, so a second tap sends nothing.
	   if(!ePassword.isEnabled())
		   return;
	   // Reset before each attempt; the worker overwrites it with the server reply or with null.
	   result=null;
	   // A whitespace-only password counts as empty, so only the prompt toast is shown and no
	   // request is sent.
	   if(ePassword.getText().toString().trim().length()>0)       
       {		      			
			progressLogin.setVisibility(View.VISIBLE);
			ePassword.setEnabled(false);
		    // Handler() with no Looper binds to the calling thread's Looper, here the main thread,
		    // so handleMessage may touch views; it runs once per attempt, after the worker's
		    // sendEmptyMessage(0).
		    final Handler myHandle = new Handler() {
				public void handleMessage(Message msg) {
					// Replies are sorted in this order: null or "Fail" (any case) go to the
					// connection-error branch; "" quietly restores the form; a "<!" prefix, e.g.
					// an HTML error page starting "<!DOCTYPE", shows Error 404; "notValid" clears
					// the password; an "OK" prefix saves data and navigates.
					if(result !=null&& !result.equalsIgnoreCase("Fail")){						
						Log.d("Resultado Login:","Resultado Login:"+result);
						if(result.equalsIgnoreCase("")){
							progressLogin.setVisibility(View.INVISIBLE);
							ePassword.setEnabled(true);
							return;
						}
						
						if(result.startsWith("<!")){
							//error 404
							Toast.makeText(mContext,"Error 404", Toast.LENGTH_SHORT).show();							
							ePassword.setEnabled(true);
							progressLogin.setVisibility(View.INVISIBLE);
						}
						else if(result.equalsIgnoreCase("notValid")){							
							ePassword.setEnabled(true);
							ePassword.setText("");
							progressLogin.setVisibility(View.INVISIBLE);
							Toast.makeText(mContext,""+getResources().getString(R.string.password_incorrecto),Toast.LENGTH_SHORT).show();		
						}
						else if(result.startsWith("OK")){					       
							// The sender service is started on every OK reply, before the reply is
							// parsed.
							Intent intentSender=new Intent(mContext,SenderService.class);
							startService(intentSender);
							utilidades oUtilidades= new utilidades();
							progressLogin.setVisibility(View.INVISIBLE);
							char caracter='|'; 
							// A trailing '|' is appended before splitting, and fields are then
							// read by index up to 8, so the reply must yield at least nine fields.
							// userInfo[1] is passed as both the first and third argument of
							// UpdateMyInfo; [5], [6] and [8] feed the route, provider and option
							// tables.
							String[] userInfo= oUtilidades.segmentarBy(result+'|',caracter);
							//Almacenar info en bd.
							
							bdFunctions oBdFunctions= new bdFunctions();
							oBdFunctions.UpdateMyInfo(userInfo[1],userInfo[2],userInfo[1],userInfo[3],userInfo[4]
									,userInfo[7]+"",mContext);							
							// All four saves run here on the main thread and finish before the
							// count checks below read the same database.
							guardarRutas(userInfo[5]);
							guardarProviders(userInfo[6]);
							saveMobileOptions(userInfo[8]);
							
							// userInfo[4] equal to "4" is tested before any userInfo[3] value, so
							// it takes precedence and leads to the delivery screens with rol
							// "delivery".
							if(userInfo[4].equals("4")){
								// verifyCustomersNotEmpty returns a count, so 0 means no customers
								// or a database error; either one sends the user to activityCloud
								// with only "all".
								if(verifyCustomersNotEmpty()==0){									
									//No hay clientes, llevar a cloud.
									Intent intent = new Intent(loginForm.this, activityCloud.class);
									intent.putExtra("shortName",userInfo[2]+"");
									intent.putExtra("rol","delivery");
									intent.putExtra("only","all");
									startActivity(intent);
									loginForm.this.finish();
									loginForm.this.overridePendingTransition(R.anim.left_in,R.anim.left_out );																	
								}
								else
								{	
									Intent intent = new Intent(loginForm.this, activityMainDelivery.class);					    	            	        
					    	        startActivity(intent);
					    	        loginForm.this.finish();
					    	        loginForm.this.overridePendingTransition(R.anim.left_in,R.anim.left_out );				    	        					                  							
								}								
							}
							else if(userInfo[3].equals("1") || userInfo[3].equals("FREE")) {
								if(verifyCustomersNotEmpty()==0){
									//No hay clientes, descargar todo
									Intent intent = new Intent(loginForm.this, activityCloud.class);
									intent.putExtra("shortName",userInfo[2]+"");
									intent.putExtra("rol","sales");
									intent.putExtra("only","all");
									startActivity(intent);
									loginForm.this.finish();
									loginForm.this.overridePendingTransition(R.anim.left_in,R.anim.left_out );
								}
								else if(verifyProductsNotEmpty()==0){
									//No hay productos, descargar solo productos
									Intent intent = new Intent(loginForm.this, activityCloud.class);
									intent.putExtra("shortName",userInfo[2]+"");
									intent.putExtra("rol","sales");
									intent.putExtra("only","products");
									startActivity(intent);
									loginForm.this.finish();
									loginForm.this.overridePendingTransition(R.anim.left_in,R.anim.left_out );
								}	
								else{
									// Both branches open activityMain with operation "isLogin";
									// only when the stored selectedVisitDay equals "none" (any
									// case) is the user field added as an extra.
									String selectedVisitDay= oBdFunctions.getParams(mContext, "selectedVisitDay");																		
									if(!selectedVisitDay.equalsIgnoreCase("none")){										
										Intent intent = new Intent(loginForm.this, activityMain.class);											
										intent.putExtra("selectedVisitDay",selectedVisitDay);
										intent.putExtra("operation","isLogin");
										startActivity(intent);
										loginForm.this.finish();
										loginForm.this.overridePendingTransition(R.anim.left_in,R.anim.left_out );	
									}
									else{
										//No hay ruta seleccionada
										Intent intent = new Intent(loginForm.this, activityMain.class);											
										intent.putExtra("selectedVisitDay",selectedVisitDay);
										intent.putExtra("operation","isLogin");
										intent.putExtra("user",userInfo[1]);
										startActivity(intent);
										loginForm.this.finish();
										loginForm.this.overridePendingTransition(R.anim.left_in,R.anim.left_out );
										
									}
								}									
							}
							else if(userInfo[3].equals("2")) {
								if(verifyCustomersNotEmpty()==0){
									//No hay clientes, descargar todo
									Intent intent = new Intent(loginForm.this, activityCloud.class);
									intent.putExtra("shortName",userInfo[2]+"");
									intent.putExtra("rol","sales");
									intent.putExtra("only","all");
									startActivity(intent);
									loginForm.this.finish();
									loginForm.this.overridePendingTransition(R.anim.left_in,R.anim.left_out );																	
								}										
								else{
									Intent intent = new Intent(loginForm.this, activityMain.class);					    	            	        
					    	        startActivity(intent);
					    	        loginForm.this.finish();
					    	        loginForm.this.overridePendingTransition(R.anim.left_in,R.anim.left_out );			
								}
								
							}
							else if(userInfo[3].equals("3")) {
								// Sin accion para este tipo de usuario
								
							}
							
							
						}									
					 }
					 else
					 {
						// Reached for a null result (worker exception) and for "Fail": the form is
						// re-enabled so the user can retry.
						progressLogin.setVisibility(View.INVISIBLE);
						ePassword.setEnabled(true);
						Toast.makeText(mContext,""+getResources().getString(R.string.error_de_conexion),Toast.LENGTH_SHORT).show();
						
					 }
					
					
				}// handle message fin				
			};
		    
		   Runnable execute = new Runnable(){
				@Override
				public void run() {
					//Enviar info de Login y validar
					utilidades oUtilidades= new utilidades();
					bdFunctions oBdFunctions= new bdFunctions();	
					// A flat list alternating name and value: imei, password, key, push_id,
					// database. The password is trimmed the same way as in the emptiness check
					// above.
					ArrayList<String> parametros= new ArrayList<String>();
					parametros.add("imei");
					parametros.add(oUtilidades.getPhoneImei(mContext));
					parametros.add("password");
					parametros.add(ePassword.getText().toString().trim()+"");																					
					parametros.add("key");
					parametros.add("98");					
					parametros.add("push_id");
					parametros.add(oUtilidades.getPushKey(mContext)+"");				
					parametros.add("database");
					parametros.add(oBdFunctions.getParams(mContext,"databaseServer")+"");		
					Log.d("Envia PsuhKey",oUtilidades.getPushKey(mContext)+"");				
					try {
						Post post= new Post();
						
						// The URL is the stored "urlAsigned" parameter plus a fixed path; the call
						// sits inside the try, so any exception leaves result null.
						result =post.getServerData(parametros, oBdFunctions.getParams(mContext,"urlAsigned")+"/mobile_sp/login350.php");
					} catch (Exception e) {							
						// Sin respuesta: el handler restaura el formulario y muestra el error de conexion
						result=null;
					}
					// Sent on every path, including after an exception, so the handler always gets
					// to restore the form or navigate.
					myHandle.sendEmptyMessage(0);					
				}			   
		   };   	 
		   	// A new thread is started for each attempt; the disabled password field keeps a second
		   	// attempt from starting while one runs.
		   	Thread t = new Thread(execute);
		   	t.start();
       	}
		else
		{
			Toast.makeText(mContext,""+getResources().getString(R.string.ingresa_password),Toast.LENGTH_SHORT).show();			
		}
   }
    
    
    /**
     * Input of three characters or fewer, e.g. "" or "0,A", returns false and leaves the table
     * untouched. Otherwise the string is split at '*' and each entry, with ',' appended, is split
     * at ','; field 0 becomes routeCode and field 1 routeName. The table is cleared only when the
     * split gives at least one entry.
     */
    public boolean guardarRutas(String strRutas)
    {
    	boolean efectivo=false;
		if(strRutas.length()>3)			
			{
			utilidades oUtilidades= new utilidades();
			char caracter='*'; 			
			String[] rutas = oUtilidades.segmentarBy(strRutas,caracter);			
				if(rutas.length>0)
					{
					LimpiarRutas();
					for(int j=0;j<rutas.length;j++){
						
						caracter=',';
						String[] ruta= oUtilidades.segmentarBy(rutas[j]+",",caracter);
						Log.d("Save Routa",ruta[0]);
						try{	
							// Each row opens and closes the adapter itself; a row that throws is
							// logged and skipped while later rows are still inserted.
							bdAdapter odbAdapter = bdAdapter.getDBAdapterInstance(getApplicationContext());
							odbAdapter.openDataBase();
							ContentValues cv_route;	
							cv_route=new ContentValues();								
							cv_route.put("routeCode",ruta[0]);
							cv_route.put("routeName",ruta[1]);		
							cv_route.put("status","1");						
																																																																																																																																											
							long n=odbAdapter.insertarRegistrosEnDB("route", null, cv_route);															
							Log.i(getApplicationContext().getPackageName()," Ruta nueva "+n);		
							// Set after any insert call that returns without an exception,
							// whatever row id n it returned.
							efectivo=true;							
							odbAdapter.close();
							
						}catch(Exception e){
							Log.i(getApplicationContext().getPackageName(),"error insertando rutas "+e);
							
						}												
						
					}									
				}
				Log.i(getApplicationContext().getPackageName(),"descarga finalizada ");
			}
			else
				efectivo=false;
		
		return efectivo;
		
    }
    
    /**
     * Deletes only rows whose routeCode is not 0, so a route with code 0 survives the refresh and
     * the new rows are added beside it. Errors are logged and swallowed, so guardarRutas goes on
     * inserting either way.
     */
    public void LimpiarRutas()
    {
    	bdAdapter odbAdapter = bdAdapter.getDBAdapterInstance(this);
    	try{
    	odbAdapter.openDataBase();
    	String query="DELETE from route where routeCode!=0;";

    	Cursor cursor=odbAdapter.selectRecordsFromDB(query,null);
    	if (cursor.moveToFirst()) {                  
	        do{          
	          System.out.println("eliminado Rutas : "+cursor.getString(0));
	        } while (cursor.moveToNext());
    	}
	    if (cursor != null && !cursor.isClosed()) {
	    	cursor.close();
	    }
	    odbAdapter.close();
    	}catch(Exception e){
    		Log.i("EliminandoClientes", "error :"+e.getMessage());
    	}
    }
    
    //Proveedores
    
    public boolean guardarProviders(String strProvider)
    {
    	// Same shape as guardarRutas, but for the providers table, with providerCode and name
    	// columns and status "1"; returns false for input of three characters or fewer.
    	boolean efectivo=false;
		if(strProvider.length()>3)			
			{
			utilidades oUtilidades= new utilidades();
			char caracter='*'; 			
			String[] providers = oUtilidades.segmentarBy(strProvider,caracter);			
				if(providers.length>0)
					{
					LimpiarProviders();
					for(int j=0;j<providers.length;j++){
						
						caracter=',';
						String[] provider= oUtilidades.segmentarBy(providers[j]+",",caracter);
						try{	
							bdAdapter odbAdapter = bdAdapter.getDBAdapterInstance(getApplicationContext());
							odbAdapter.openDataBase();
							ContentValues cv_provider;	
							cv_provider=new ContentValues();								
							cv_provider.put("providerCode",provider[0]);
							cv_provider.put("name",provider[1]);		
							cv_provider.put("status","1");						
																																																																																																																																											
							long n=odbAdapter.insertarRegistrosEnDB("providers", null, cv_provider);															
							Log.i(getApplicationContext().getPackageName()," Provider nueva "+n);		
							efectivo=true;							
							odbAdapter.close();
							
						}catch(Exception e){
							Log.i(getApplicationContext().getPackageName(),"error insertando rutas "+e);
							
						}												
						
					}									
				}
				Log.i(getApplicationContext().getPackageName(),"descarga finalizada ");
			}
			else
				efectivo=false;
		
		return efectivo;
		
    }
    
    /**
     * Unlike LimpiarRutas, the DELETE has no condition, so every provider row is removed before
     * the new list is inserted.
     */
    public void LimpiarProviders()
    {
    	bdAdapter odbAdapter = bdAdapter.getDBAdapterInstance(this);
    	try{
    	odbAdapter.openDataBase();
    	String query="DELETE from providers;";

    	Cursor cursor=odbAdapter.selectRecordsFromDB(query,null);
    	if (cursor.moveToFirst()) {                  
	        do{          
	          System.out.println("eliminado Rutas : "+cursor.getString(0));
	        } while (cursor.moveToNext());
    	}
	    if (cursor != null && !cursor.isClosed()) {
	    	cursor.close();
	    }
	    odbAdapter.close();
    	}catch(Exception e){
    		Log.i("EliminandoClientes", "error :"+e.getMessage());
    	}
    }
    
    //Opciones del Celular.
    
    public boolean saveMobileOptions(String strOptions)
    {
    	// Each '*'-separated entry must give at least four ','-separated fields: id, name, legend
    	// and orderPosition. No status column is written here, and the table is cleared first by
    	// clearMobileOptions.
    	boolean efectivo=false;
		if(strOptions.length()>3)			
			{
			utilidades oUtilidades= new utilidades();
			char caracter='*'; 			
			String[] mobileOptions = oUtilidades.segmentarBy(strOptions,caracter);			
				if(mobileOptions.length>0)
					{
					clearMobileOptions();
					for(int j=0;j<mobileOptions.length;j++){
						
						caracter=',';
						String[] mobileOption= oUtilidades.segmentarBy(mobileOptions[j]+",",caracter);
						try{	
							bdAdapter odbAdapter = bdAdapter.getDBAdapterInstance(getApplicationContext());
							odbAdapter.openDataBase();
							ContentValues cv_option;	
							cv_option=new ContentValues();								
							cv_option.put("idmobileOptions",mobileOption[0]);
							cv_option.put("name",mobileOption[1]);	
							cv_option.put("legend",mobileOption[2]);	
							cv_option.put("orderPosition",mobileOption[3]);		
																																																																																																																																											
							long n=odbAdapter.insertarRegistrosEnDB("mobileOptions", null, cv_option);															
							Log.i(getApplicationContext().getPackageName()," mobileOptions nueva "+n+" "+mobileOption[1]);		
							efectivo=true;							
							odbAdapter.close();
							
						}catch(Exception e){
							Log.i(getApplicationContext().getPackageName(),"error insertando rutas "+e);
							
						}												
						
					}									
				}
			}
			else
				efectivo=false;
		
		return efectivo;
		
    }
    
    /**
     * Removes every mobileOptions row; any exception is logged under the "mobileOptions" tag and
     * not rethrown.
     */
    public void clearMobileOptions()
    {
    	bdAdapter odbAdapter = bdAdapter.getDBAdapterInstance(this);
    	try{
    	odbAdapter.openDataBase();
    	String query="DELETE from mobileOptions;";

    	Cursor cursor=odbAdapter.selectRecordsFromDB(query,null);
    	if (cursor.moveToFirst()) {                  
	        do{          
	          System.out.println("eliminado mobileOptions : "+cursor.getString(0));
	        } while (cursor.moveToNext());
    	}
	    if (cursor != null && !cursor.isClosed()) {
	    	cursor.close();
	    }
	    odbAdapter.close();
    	}catch(Exception e){
    		Log.i("mobileOptions", "error :"+e.getMessage());
    	}
    }
    
    /**
     * Returns the row count, not a flag. It gives 0 when the table is empty, when the query
     * returns no row, or when any exception is swallowed by the empty catch; callers treat 0 as
     * the cue to download everything.
     */
    public int verifyCustomersNotEmpty()
    {
    	int retorno=0;
        	try{
        		bdAdapter odbAdapter = bdAdapter.getDBAdapterInstance(getApplicationContext());	        	
        		odbAdapter.openDataBase();
        		String query="select count(*) from customers;";
        		Cursor cursor=odbAdapter.selectRecordsFromDB(query,null);
        		if (cursor.moveToFirst()) 
        			retorno =cursor.getInt(0);
        		if (cursor != null && !cursor.isClosed()) {
        		    cursor.close();
        		}	
        		odbAdapter.close();
         	}catch(Exception e){
        		
         	}								                    
    	return retorno;    	
    }
    
    /**
     * Same counting rule for the products table; a database error also returns 0, which leads
     * login to request a products-only download.
     */
    public int verifyProductsNotEmpty()
    {
    	int retorno=0;
        	try{
        		bdAdapter odbAdapter = bdAdapter.getDBAdapterInstance(getApplicationContext());	        	
        		odbAdapter.openDataBase();
        		String query="select count(*) from products;";
        		Cursor cursor=odbAdapter.selectRecordsFromDB(query,null);
        		if (cursor.moveToFirst()) 
        			retorno =cursor.getInt(0);
        		if (cursor != null && !cursor.isClosed()) {
        		    cursor.close();
        		}	
        		odbAdapter.close();
         	}catch(Exception e){
        		
         	}								                    
    	return retorno;    	
    }

	/**
	 * Required by the implemented interface; no list in this screen is wired to it.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		
	}

	/**
	 * Empty because the close image and login row consume their touches in onTouch, so clicks on
	 * them do not reach this method.
	 */
	@Override
	public void onClick(View v) {
	}
 
}
