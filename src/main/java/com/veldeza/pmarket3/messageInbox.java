/*
 * Shows messages stored in the local messages table and lets the user compose and send a new one
 * to a server. It switches between received rows (operation 0) and sent rows (operation 1).
 * loadMessage fetches rows through getMessages into the messages array and three parallel lists
 * for ad_menu4, so a tapped list position indexes straight into messages when messageView opens.
 * Sending posts on a worker thread, leaves the reply in result and signals myHandle, which reads
 * result on the UI thread; a reply starting with OK is stored as a sent row by saveMessage.
 * writeOn marks compose mode and gates the back key and the overlay.
 */
package com.veldeza.pmarket3;

import adapter.veldeza.pmarket.ad_menu4;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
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

import utils.veldeza.pmarket.Post;
import utils.veldeza.pmarket.utilidades;

public class messageInbox extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Holds the most recently created instance; being public and static, it is reachable from any
	 * class.
	 */
	public static messageInbox oMessageInbox;
	/**
	 * Parallel lists for ad_menu4 (sender names, shortened bodies, dates), one entry per row of
	 * messages, rebuilt on each loadMessage.
	 */
	ArrayList<String> elements,elements2,elements3;
	ad_menu4 adapterMenu;
	TextView t_title=null;
	LinearLayout l_write,l_send,panel_traslucido,panel_write,l_cancel;
	LinearLayout l_inbox,l_sent;
	EditText et_message;
	ImageView bt_close,ind_display;
	ImageView bt_car,bt_sincro;
	ListView op_messages;
	/**
	 * Written by the send worker thread and read by myHandle; reset to null at the start of each
	 * send, so it stays null when the post throws.
	 */
	String result=null;
	Bitmap bind_sending,bind_download;
	public ProgressBar progressBar;
	int itemIndicador=0;
	String currentQuery="";
	/**
	 * True while composing; set by the write button, cleared by cancel or an OK reply. It keeps
	 * the overlay from hiding itself and makes the back key do nothing.
	 */
	boolean writeOn=false;
	/**
	 * The list on screen: 0 for received, 1 for sent. It is matched against the operation column,
	 * and saveMessage uses it to decide on a refresh.
	 */
	int currentOperation=0;
	Context mContext;
	/**
	 * Rows from getMessages, each [dateSend, senderName, body]; null when the last query found
	 * nothing or failed. List positions index into it directly.
	 */
	String messages[][]=null;
	AlertDialog bulds;
	String currentCustomer[]=null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_inbox);
		oMessageInbox=this;
		bind_sending  = BitmapFactory.decodeResource(this.getResources(), R.drawable.ind_sending);
		bind_download = BitmapFactory.decodeResource(this.getResources(), R.drawable.ind_sync);
		ind_display	= (ImageView)findViewById(R.id.ind_display);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		t_title=(TextView)findViewById(R.id.t_title);
		et_message=(EditText)findViewById(R.id.et_message);
        mContext=this;
		panel_traslucido=(LinearLayout)findViewById(R.id.panel_traslucido);
		panel_write=(LinearLayout)findViewById(R.id.panel_write);
		
		bt_close=(ImageView)findViewById(R.id.bt_close);
		bt_close.setOnClickListener(this);
		// Every button here works through its touch listener: returning true consumes the touch,
		// so the registered OnClickListener never fires and onClick stays empty. The action runs
		// on ACTION_UP; ACTION_CANCEL only restores the image, so sliding off the button closes
		// nothing.
		bt_close.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent ev) {
				final int action = ev.getAction();
				switch (action) {
				   case MotionEvent.ACTION_DOWN: 
					   bt_close.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_close1));
					break;
				   case MotionEvent.ACTION_UP:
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
		
		l_inbox=(LinearLayout)findViewById(R.id.l_inbox);
		l_inbox.setOnClickListener(this);
		l_inbox.setOnTouchListener(new View.OnTouchListener() {
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			public boolean onTouch(View v, MotionEvent ev) {
				final int action = ev.getAction();
				switch (action) {
				   case MotionEvent.ACTION_DOWN:
					   // setBackground(Drawable) exists only from API 16, hence the check; older
					   // devices get no highlight. The press marks this tab and resets the other.
					   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						   l_inbox.setBackground(getResources().getDrawable(R.drawable.button_blue1));
						   l_sent.setBackground(getResources().getDrawable(R.drawable.button_blue0));
						}
					break;
				   case MotionEvent.ACTION_UP:
					   // The tab keeps its pressed background after release, marking the list on
					   // screen; only pressing the other tab swaps the highlights.
					   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						}
					   // Reloads from the database on every release, so rows stored since the last
					   // load appear.
					   loadMessage(0);
					   t_title.setText("Bandeja de entrada");
					   break;
				   case MotionEvent.ACTION_CANCEL:
					   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						}
					   break;
				}
				return true;
			}
		});
		
		l_sent=(LinearLayout)findViewById(R.id.l_sent);
		l_sent.setOnClickListener(this);
		l_sent.setOnTouchListener(new View.OnTouchListener() {
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			public boolean onTouch(View v, MotionEvent ev) {
				final int action = ev.getAction();
				switch (action) {
				   case MotionEvent.ACTION_DOWN:
					   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						   l_sent.setBackground(getResources().getDrawable(R.drawable.button_blue1));
						   l_inbox.setBackground(getResources().getDrawable(R.drawable.button_blue0));
						}
					break;
				   case MotionEvent.ACTION_UP:
					   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						}
					   loadMessage(1);
					   t_title.setText("Mensajes enviados");
					   break;
				   case MotionEvent.ACTION_CANCEL:
					   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						}
					   break;
				}
				return true;
			}
		});
				
		l_write=(LinearLayout)findViewById(R.id.l_write);
		l_write.setOnClickListener(this);
		l_write.setOnTouchListener(new View.OnTouchListener() {
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			public boolean onTouch(View v, MotionEvent ev) {
				final int action = ev.getAction();
				switch (action) {
				   case MotionEvent.ACTION_DOWN:
					   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						   l_write.setBackground(getResources().getDrawable(R.drawable.button_blue1));
						}
					break;
				   case MotionEvent.ACTION_UP:
					   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							 l_write.setBackground(getResources().getDrawable(R.drawable.button_blue0));
						}
					    // Set before the panel shows, so the overlay listener and onBackPressed
					    // treat the screen as composing.
					    writeOn=true;
					    panel_traslucido.setVisibility(View.VISIBLE);
					    panel_write.setVisibility(View.VISIBLE);
					   break;
				   case MotionEvent.ACTION_CANCEL:
					   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							 l_write.setBackground(getResources().getDrawable(R.drawable.button_blue0));
						}
					   break;
				}
				return true;
			}
		});
		
		l_cancel=(LinearLayout)findViewById(R.id.l_cancel);
		l_cancel.setOnClickListener(this);
		l_cancel.setOnTouchListener(new View.OnTouchListener() {
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			public boolean onTouch(View v, MotionEvent ev) {
				final int action = ev.getAction();
				switch (action) {
				   case MotionEvent.ACTION_DOWN:
					   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						   l_cancel.setBackground(getResources().getDrawable(R.drawable.button_blue1));
						}
					break;
				   case MotionEvent.ACTION_UP:
					   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						   l_cancel.setBackground(getResources().getDrawable(R.drawable.button_blue0));
						}
					   // Hides the panel but keeps the typed text in et_message, so reopening
					   // shows it again.
					   panel_traslucido.setVisibility(View.INVISIBLE);
					   panel_write.setVisibility(View.INVISIBLE);
					   writeOn=false;
					  break;
				   case MotionEvent.ACTION_CANCEL:
					   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							 l_cancel.setBackground(getResources().getDrawable(R.drawable.button_blue0));
						}
					   break;
				}
				return true;
			}
		});	
		
		l_send=(LinearLayout)findViewById(R.id.l_send);
		l_send.setOnClickListener(this);
		l_send.setOnTouchListener(new View.OnTouchListener() {
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			public boolean onTouch(View v, MotionEvent ev) {
				final int action = ev.getAction();
				switch (action) {
				   case MotionEvent.ACTION_DOWN:
					   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						   l_send.setBackground(getResources().getDrawable(R.drawable.button_blue1));
						}
					break;
				   case MotionEvent.ACTION_UP:
					   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						   l_send.setBackground(getResources().getDrawable(R.drawable.button_blue0));
						}
					   // writeOn is not changed here; only an OK reply or cancel clears it.
					   sendMessage();
					  break;
				   case MotionEvent.ACTION_CANCEL:
					   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							 l_send.setBackground(getResources().getDrawable(R.drawable.button_blue0));
						}
					   break;
				}
				return true;
			}
		});
		
		panel_traslucido.setOnClickListener(this);
		panel_traslucido.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent ev) {
				final int action = ev.getAction();
				switch (action) {
				   case MotionEvent.ACTION_DOWN:
					   // While composing, touches on the overlay are swallowed without hiding it;
					   // otherwise the first touch hides it. Returning true consumes every touch
					   // on the overlay.
					   if (!writeOn) {
						   panel_traslucido.setVisibility(View.INVISIBLE);
					   }
					break;
				}
				return true;
			}
		});
		
		op_messages=(ListView)findViewById(R.id.lm_principal);
		op_messages.setOnItemClickListener(this);
		// The screen opens on received messages.
		loadMessage(0);
		
		// Keeps the soft keyboard closed when the screen opens, even though the layout holds
		// et_message.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
	}

	public void loadMessage(int operation) {
		currentOperation=operation;
		messages=getMessages(operation); //Obtener el encabezado de los mensajes 
		if (messages!=null) {
			//Contruir la interface segun el tama;o y tipo de mensaje
			int opCount;  
			opCount=messages.length;
			elements=new ArrayList<String>(opCount);
			elements2=new ArrayList<String>(opCount);
			elements3=new ArrayList<String>(opCount);
			Bitmap[] images =new Bitmap[opCount];
			String msg="";
			for (int j=0; j<opCount;j++) {
				msg=messages[j][2];
				// Bodies longer than 30 characters are cut to 27 plus "...", so a preview never
				// exceeds 30. A 45-character body shows its first 27 characters and the dots; a
				// 30-character body stays whole.
				if (msg.length()>30) {
					msg=msg.substring(0, 27)+"...";
				}
				elements.add(""+messages[j][1]);
				elements2.add(""+msg);
				elements3.add(""+messages[j][0]); //fecha
				// Every row gets the same unread icon, since getMessages does not copy the status
				// column.
				images[j] = BitmapFactory.decodeResource(this.getResources(), R.drawable.img_msgunread);
			}
			// A new adapter is built on each load rather than updating the old one.
			adapterMenu=new ad_menu4(this, android.R.layout.simple_list_item_1, elements,elements2,elements3, images);
			op_messages.setAdapter(adapterMenu);
		    
		} else {
			// With no rows the previous list is emptied through clearAdapter; on a first load with
			// no adapter yet, nothing is done.
			if (adapterMenu!=null) { adapterMenu.clearAdapter(); }
		}
	}
		
	/**
	 * Returns rows whose operation equals the argument, newest dateSend first, as [dateSend,
	 * senderName, body]; status is selected but not copied. Returns null when no row matches or
	 * any exception is raised, since the catch is empty.
	 */
	public  String[][] getMessages(int operation) {
		String[][] retorno=null;
		int j=0;
		bdAdapter odbAdapter=bdAdapter.getDBAdapterInstance(this);
	  try {
			odbAdapter.openDataBase();
			
			// operation is an int, so the quoted value holds only digits, for example '1' for
			// sent.
			currentQuery="select dateSend,senderName,body,status from messages where operation='"+operation+"' order by dateSend DESC;";
			Cursor cursor=odbAdapter.selectRecordsFromDB(currentQuery,null);
			
			if ( cursor.moveToFirst() ) {
				// Sized from getCount once the cursor has a first row, so j stays within the
				// array.
				retorno=new String[cursor.getCount()][3];
				do {
					// Prefixing "" turns a null column into the text "null" instead of a null
					// element.
					retorno[j][0]=""+cursor.getString(0);
					retorno[j][1]=""+cursor.getString(1);
					retorno[j][2]=""+cursor.getString(2);
					j++;
				} while ( cursor.moveToNext() );
			}
			if ( cursor != null && !cursor.isClosed() ) {
				cursor.close();
			}
			odbAdapter.close();

	   } catch (Exception e) {}
	  
		return retorno;
	}
	
	@Override
	public void onClick(View arg0) {

	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position maps to the same row of messages because loadMessage filled the adapter lists
		// in that order. The full body is passed, not the preview, under the keys messageView
		// reads.
		Intent intent = new Intent(this, messageView.class);
		intent.putExtra("senderName",messages[position][1]);
		intent.putExtra("date",messages[position][0]);
		intent.putExtra("message",messages[position][2]);
		startActivity(intent);
		overridePendingTransition(R.anim.left_in, R.anim.left_out);
	}
	
	
	public void sendMessage() {
		result=null;  //Inicializar resultado de envío
		// Only whitespace counts as empty; the text itself is sent untrimmed.
		if ( et_message.getText().toString().trim().length() > 0 ) {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			panel_traslucido.setVisibility(View.INVISIBLE);
			panel_write.setVisibility(View.INVISIBLE);
			progressBar.setVisibility(View.VISIBLE);  
			ind_display.setImageBitmap(bind_sending);
			ind_display.setVisibility(View.VISIBLE);
			// Disabling the field keeps its text fixed while the worker reads it and until a reply
			// re-enables it.
			et_message.setEnabled(false);
//			Cerrar el teclado virtual y salir del modo de operacion
				Runnable progressRunnable = new Runnable() {
					@Override
					public void run() {
						utilidades oUtilidades = new utilidades();
						bdFunctions oBdFunctions=new bdFunctions();
						ArrayList<String> parametros = new ArrayList<String>(); 
						// Parameters are a flat list of alternating names and values: imei,
						// sellerCode from getMyInfoParam index 0, a fixed receiverCode of 98, the
						// message and the databaseServer setting.
						parametros.add("imei"); parametros.add(oUtilidades.getPhoneImei(mContext));
						parametros.add("sellerCode"); parametros.add(""+oBdFunctions.getMyInfoParam(mContext,0));
						parametros.add("receiverCode"); parametros.add("98");
						parametros.add("message"); parametros.add(""+et_message.getText());
						parametros.add("database"); parametros.add(""+oBdFunctions.getParams(mContext,"databaseServer"));	//Base de datos
						
						try {
							
							Post post = new Post();
							// The endpoint is the stored urlAsigned setting plus
							// /mobile_sp/send_message.php; the reply text becomes result.
							result=post.getServerData(parametros, oBdFunctions.getParams(mContext,"urlAsigned")+"/mobile_sp/send_message.php");
							} catch (Exception e) {
								// Views may only be changed on the UI thread, so the reset after
								// an exception is posted there.
								runOnUiThread(new Runnable() {
									public void run() {
										et_message.setEnabled(true);
										progressBar.setVisibility(View.INVISIBLE);
										ind_display.setVisibility(View.INVISIBLE);
										Toast toast = Toast.makeText(mContext,""+getResources().getString(R.string.error_de_conexion), Toast.LENGTH_SHORT);
										toast.show();	
									}
								});
							}
						  // Sent whether or not the post succeeded; after an exception result is
						  // still null, so myHandle also takes its connection-error branch.
						  myHandle.sendEmptyMessage(0); 
					}
				} ;
			  new Thread(progressRunnable).start();
			} else {
				  Toast toast = Toast.makeText(mContext,""+getResources().getString(R.string.ingresa_password), Toast.LENGTH_SHORT);  //Ingresar password
				  toast.show();
			}
	}
	
	/**
	 * Created on the main thread when the activity is constructed, so handleMessage runs there and
	 * may update views. It sorts result into connection error, "<!" page, OK, or any other reply.
	 */
	Handler myHandle = new Handler()	// Handlers para segmentos interfaces de usuarios
		    {
		        @Override
		        public void handleMessage(Message message) 
		        {
		        	// equalsIgnoreCase, so "fail" or "FAIL" also counts as a failure.
		        	if (result!=null && !result.equalsIgnoreCase("Fail")) {
		        		Log.d("Resultado Message:","Resultado Message:"+result);
			        	if (!result.equalsIgnoreCase("")) {	        		
			        		// A reply starting with "<!" gets the Error 404 toast; the compose
			        		// panel stays hidden.
			        		if (result.startsWith("<!")) {
			        			Toast toast = Toast.makeText(mContext,"Error 404", Toast.LENGTH_SHORT);
				          		toast.show();	
				          	    et_message.setEnabled(true);
								progressBar.setVisibility(View.INVISIBLE);
								ind_display.setVisibility(View.INVISIBLE);
			        		} else if (result.startsWith("OK")) {//Mensajes enviados
			        			// Success path: saveMessage reads et_message before setText clears
			        			// it, so swapping them would store an empty body. The row is
			        			// stored with sender Sistemas and the time from getDateTime.
			        			writeOn=false;
			        			et_message.setEnabled(true);
								progressBar.setVisibility(View.INVISIBLE);
								ind_display.setVisibility(View.INVISIBLE);
								Toast toast = Toast.makeText(mContext,"Mensaje enviado", Toast.LENGTH_SHORT);
								toast.show();
								utilidades oUtilidades = new utilidades();
								saveMessage("Sistemas",""+et_message.getText(),""+oUtilidades.getDateTime());	
					      		et_message.setText("");
			        		} else {
			        			// Any other non-empty reply reopens the compose panel with the
			        			// text still there; writeOn was never cleared, so compose mode
			        			// continues.
			        			panel_traslucido.setVisibility(View.VISIBLE);
			        			panel_write.setVisibility(View.VISIBLE);
			        			et_message.setEnabled(true);
			        			ind_display.setVisibility(View.INVISIBLE);
			        			progressBar.setVisibility(View.INVISIBLE);
			        		}
				    	} else {
				    		// An empty reply opens the compose panel again, as a refusal does.
				    		panel_traslucido.setVisibility(View.VISIBLE);
				    		panel_write.setVisibility(View.VISIBLE);
				    		et_message.setEnabled(true);
				    		ind_display.setVisibility(View.INVISIBLE);
				    		progressBar.setVisibility(View.INVISIBLE);
				    	}
		        	} else {
						// The compose panel stays hidden and the text stays in the field.
						progressBar.setVisibility(View.INVISIBLE);
						et_message.setEnabled(true);
						Toast toast = Toast.makeText(mContext,""+getResources().getString(R.string.error_de_conexion), Toast.LENGTH_SHORT);
						toast.show();		        		
					}
	     }
	 };
	 
	 /**
	  * Inserts a row with operation 1 and status 1, the value loadMessage(1) reads, so the message
	  * appears under sent.
	  */
	 public void saveMessage(String senderName,String message,String dateSend) {
		 try {
			bdAdapter odbAdapter=bdAdapter.getDBAdapterInstance(this.getApplicationContext());
			odbAdapter.openDataBase();
			// b holds the value returned by the insert and is only logged.
			long b;
			ContentValues cv=new ContentValues();
			cv.put("dateSend",""+dateSend);
			cv.put("body",""+message);
			cv.put("senderName",senderName);
			cv.put("operation","1");
			cv.put("status","1");
			//ejecutando el insert a traves del metodo
			b= odbAdapter.insertarRegistrosEnDB("messages", null, cv);
			if (currentOperation==1) {  //Solo actualizar lista de mensajes si esta en la pantalla de mensajes enviados
				loadMessage(currentOperation);
			}
			Log.i("Mensaje","Mensaje nuevo "+b);
			// Cerramos la conexion para evitar tener abierto
			//la base de datos
			odbAdapter.close();
		} catch (Exception e) {
			// Failures are only logged; by then the caller has already shown the sent toast.
			Log.i("Un mensaje","error  "+e.getMessage());
		}
		Log.d("Inserción","Finalizada");
	  }
	 
	/**
	 * super is not called, so the back key does nothing while writeOn is true; the panel must be
	 * closed by cancel or an OK reply.
	 */
	public void onBackPressed() {
		if (!writeOn) {
			finish();
			overridePendingTransition(R.anim.right_in, R.anim.right_out);
		} 
	}
	
	 //Fin de messageInbox
	
}
