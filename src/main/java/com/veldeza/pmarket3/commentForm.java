/*
 * Collects a name, email, message and country and posts them, with device and location data, to a
 * central server on a background thread. A touch release on l_send checks that the first three
 * fields are filled, sets sending, and calls sendComment, which locks the fields and shows the
 * progress bar. The worker builds the request, calls Post.getServerData, and then messages a
 * Handler on the UI thread that unlocks the form, clears sending and acts on the reply; an "OK"
 * reply closes the screen.
 */
package com.veldeza.pmarket3;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import bd.veldeza.pmarket.bdFunctions;

import java.util.ArrayList;
import java.util.Locale;

import utils.veldeza.pmarket.Post;
import utils.veldeza.pmarket.utilidades;

public class commentForm extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener{
	
	/*************************** Variables globales ******************************/
	
	Context mContext;
	// progress bar
	public ProgressBar progressBar;
		
	/**
	 * Written by the worker thread and read in handleMessage only after the worker has sent its
	 * message.
	 */
	String result = null;	
	
	private ImageView bt_close;
	TextView tv_send;
	LinearLayout l_send;
	EditText eName, eEmail, eMessage, eCountry;
	
	/**
	 * Stops a second send while one is running: set on the UI thread before sendComment, cleared
	 * in handleMessage.
	 */
	boolean sending=false;
	
	/**
	 * The default locale's language name, sent as-is in the "language" field.
	 */
	String language = "";

	/**
	 * Base address; the worker appends the endpoint path to it.
	 */
	String urlCentralServer="https://www.central-server.example/admin_app";
	
	
	/****************************************************************************/
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comment_form);
		
		
		//Context
		mContext = this;
		
		// lenguaje
		language = Locale.getDefault().getDisplayLanguage();
		
		
		// progressBar
	     progressBar = (ProgressBar) findViewById(R.id.progressBar);
		
		 eName =  (EditText) findViewById(R.id.et_name);
		 eEmail =  (EditText) findViewById(R.id.et_email);
		 eMessage =  (EditText) findViewById(R.id.et_message);
		 // Country is optional: it is not checked before sending and is not disabled while
		 // sending.
		 eCountry =  (EditText) findViewById(R.id.et_country);
		 
		//cerrar
		bt_close=(ImageView) findViewById(R.id.bt_close);
		bt_close.setOnClickListener(this);
		bt_close.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {						
					case MotionEvent.ACTION_DOWN:  /*Mientras el objeto está siendo pulsado*/
						bt_close.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_close1));
						break;
					case MotionEvent.ACTION_UP:  /*Cuando se ha dejado de pulsar el objeto*/
						bt_close.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_close0));
						
						finish();
						overridePendingTransition(R.anim.right_in, R.anim.right_out);
						
						break;
					
					case MotionEvent.ACTION_CANCEL:
						bt_close.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_close0));
						break;
				}
				return true;
			}
		});
		
		tv_send= (TextView) findViewById(R.id.tv_send);
		// setBackground needs API 16, so older devices show the send state only through the text
		// color.
		if(android.os.Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN)
		{
			tv_send.setTextColor(Color.rgb(255, 255, 53));
		}
		
		l_send= (LinearLayout) findViewById(R.id.l_send);
		l_send.setOnClickListener(this);
		l_send.setOnTouchListener(new View.OnTouchListener() {
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {						
					case MotionEvent.ACTION_DOWN:  /*Mientras el objeto está siendo pulsado*/
						// On API 16 and newer, pressing swaps in the pressed background; older
						// devices only change the text color.
						if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN)
						{
							if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN)
							{
								tv_send.setTextColor((Color.rgb(235, 235, 235)));
								l_send.setBackground (getResources().getDrawable(R.drawable.custom_button1));
							}
							else
							{
								tv_send.setTextColor((Color.rgb(63, 108, 157)));
							}
						}
						else
						{
							tv_send.setTextColor((Color.rgb(63, 108, 157)));
						}

						break;
					case MotionEvent.ACTION_UP:  /*Cuando se ha dejado de pulsar el objeto*/
						if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN)
						{
							tv_send.setTextColor((Color.rgb(235, 235, 235)));
							l_send.setBackground(getResources().getDrawable(R.drawable.custom_button0));
						}
						else
						{
							tv_send.setTextColor((Color.rgb(255, 255, 53)));
						}
						
							// The send fires on release, not on press, and blank-after-trim fields
							// count as empty.
							if(eName.getText().toString().trim().length()>0 && 
							eEmail.getText().toString().trim().length()>0 &&
							eMessage.getText().toString().trim().length()>0)
							{
								if(sending==false)
								{
									sending=true;
									sendComment();
								}
							}
							else
							{
								Toast.makeText(getBaseContext(),"Debes completar todos los campos",Toast.LENGTH_SHORT).show();
							}
				      break;
					
					case MotionEvent.ACTION_CANCEL:
						if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN)
						{
							tv_send.setTextColor((Color.rgb(235, 235, 235)));
							l_send.setBackground(getResources().getDrawable(R.drawable.custom_button0));
						}
						else
						{
							tv_send.setTextColor((Color.rgb(255, 255, 53)));
						}
						break;
				}
				return true;
			}
		});
	}

	
			
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
	{		
		
	}
	@Override
	public void onClick(View arg0) {
			
	}
	
	
	@Override
	public void onBackPressed() {
		
		finish();
		overridePendingTransition(R.anim.right_in, R.anim.right_out);
				
	}
	
	public void sendComment()
	{					
		// Reset so a reply from an earlier send is never read for this one.
		result=null;
		
		eName.setEnabled(false);
		eEmail.setEnabled(false);
		eMessage.setEnabled(false);
		
        progressBar.setVisibility(View.VISIBLE);
        		
		// The network call runs in this Runnable on a new thread, keeping it off the UI thread.
		Runnable background = new Runnable()
		{
			public void run(){
				
				// The string concatenation turns a null parameter into the text "null" rather than
				// failing.
				bdFunctions oBdFunctions = new bdFunctions();
				String latitude = "" + oBdFunctions.getParams(mContext, "latitude");
				String longitude = "" + oBdFunctions.getParams(mContext, "longitude");
				
				utilidades oUtilidades = new utilidades ();
				
				// Lista de parámetros
				ArrayList<String> parametros= new ArrayList<String>();
				
				parametros.add("imei");
				parametros.add(""+oUtilidades.getPhoneImei(mContext));
				
				parametros.add("name");
				parametros.add(""+eName.getText().toString());
				
				parametros.add("email_account");
				parametros.add(""+eEmail.getText().toString());
										
				parametros.add("message");
				parametros.add(""+eMessage.getText().toString().trim());
				
				parametros.add("country");
				parametros.add(""+eCountry.getText().toString().trim());
				
				parametros.add("language");
				parametros.add(""+language);
				
				parametros.add("latitude");
				parametros.add(""+latitude);
				
				parametros.add("longitude");
				parametros.add(""+longitude);
				
				parametros.add("email_device");
				parametros.add(oUtilidades.getEmailAccount(mContext));
				
																						
				try {
					
					Post post = new Post();
					
					result = post.getServerData(parametros, urlCentralServer+"/register_comment2.php");
					
				} 
				catch (Exception e) 
				{
					// el Toast debe mostrarse desde el hilo de la interfaz
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(getBaseContext(),"Error al conectar con el servidor. ", Toast.LENGTH_SHORT).show();
						}
					});
				}
				
	            System.out.println("G:"+result);
	            myHandle.sendEmptyMessage(0);  
			} 
	
			
			// Created as a field of the Runnable, which is constructed in sendComment on the UI
			// thread, so the Handler binds to the main looper and handleMessage can touch views.
			Handler myHandle=new Handler()
			{  				
				@Override  
				public void handleMessage(Message msg) 
				{  					   
					eName.setEnabled(true);
					eEmail.setEnabled(true);
					eMessage.setEnabled(true);
					sending=false;
					
					// A null or "Fail" reply shows the no-connection toast. Text starting with
					// "<!" is taken as an HTML error page. "OK" closes the form. An empty or any
					// other reply only hides the progress bar and leaves the form open.
					if (result != null && !result.equalsIgnoreCase("Fail"))
					{
						progressBar.setVisibility(View.INVISIBLE);
						
						if(!result.equalsIgnoreCase(""))
						{
							if(result.startsWith("<!"))
							{
								Toast.makeText(mContext, "Error 404", Toast.LENGTH_SHORT).show();
							}
							else if(result.equalsIgnoreCase("OK"))
							{
		
								// The toast uses mContext, the activity itself, and is still shown
								// after finish.
								finish();
								overridePendingTransition(R.anim.right_in, R.anim.right_out);
								Toast.makeText(mContext, "Mensaje enviado... Gracias por escribirnos!", Toast.LENGTH_SHORT).show();
								
							}
						}
						
					}
					else
					{
						progressBar.setVisibility(View.INVISIBLE);
						Toast.makeText(mContext, "No pudimos establecer conexión", Toast.LENGTH_SHORT).show();
					}
				}  
			};
		};
		
		// Ejecuta el run ;)
		
		new Thread(background).start();
		
	}

}
