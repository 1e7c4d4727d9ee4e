/*
 * Shows the open invoices (status 1) from the local database, joined to their customers, ordered
 * by due date, capped at 500, with the balance total and count in the header. loadinvoices drives
 * the list: getinvoicesInfo runs the full query or a search on eSearch text, and loadinvoices
 * turns rows into labels, formatted balances and overdue icons. The cloud button calls
 * downloadInvoices, which fetches on a worker thread and hands the reply to a UI-thread Handler;
 * saveInvoices empties the table, inserts the received rows and reloads. currentOperation records
 * full list (0) or search results (1).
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
import android.text.InputType;
import android.util.Log;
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

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import utils.veldeza.pmarket.Post;
import utils.veldeza.pmarket.utilidades;

public class invoicesAll extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener{
	
	ImageView bt_close;
	ImageView bt_sincro;
	ImageView bt_keyboard;
	String[][] invoices=null;
	ListView op_invoices;
	Bitmap[] images;
	ArrayList<String> elements;
	ArrayList<String> elements2;
	ArrayList<String> elements3;
	ad_menu3 adapterMenu;
	String[] currentCustomer=null;
	TextView t_route=null;
	TextView t_prod=null;
	TextView t_title=null;

	String result=null;
	ProgressBar progressBarInvoices;
	int itemIndicador=0;
	AlertDialog bulds;
	String currentQuery="";
	String searchParam="";
	int typed=0;

	EditText eSearch;
	EditText e_venta;
	EditText e_devol;

	Bitmap[] imagesCar=new Bitmap[11];
    Bitmap currentImage=null;
	Context mContext;
	String method=null;
	int currentOperation=0;

	DecimalFormat formateador2 = new DecimalFormat("##,###.##");

	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
    	setContentView(R.layout.invoices_all);
		progressBarInvoices=(ProgressBar)findViewById(R.id.progressBar_invoice);

		t_route=(TextView)findViewById(R.id.t_route);
		t_title=(TextView)findViewById(R.id.t_title);
	    mContext = this;
		eSearch=(EditText)findViewById(R.id.et_search);
		eSearch.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean retorno=false;
                // Only an Enter key-down starts a search: the text goes into searchParam, the list
                // reloads in search mode, and the field and keyboard are cleared. Returning true
                // consumes that key; other keys return false and type normally.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					searchParam=eSearch.getText().toString();
					currentOperation=1;
					loadinvoices(currentOperation);
					eSearch.setText("");
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(eSearch.getWindowToken(), 0);
                    retorno=true;
                }
                return retorno;
            }
        });

		bt_close=(ImageView)findViewById(R.id.bt_close);
		bt_close.setOnClickListener(this);
		bt_close.setOnTouchListener(new View.OnTouchListener() {							
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				switch(e.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						bt_close.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_close1));
			            break;
			        }	
			        case MotionEvent.ACTION_UP: {							
						bt_close.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_close0));
						// A release in search mode returns to the full list instead of closing;
						// only from the full list does this button finish the activity.
						if(currentOperation!=0){
							currentOperation=0;
							loadinvoices(currentOperation);
						}else{
							finish();
							overridePendingTransition(R.anim.right_in, R.anim.right_out);
						}
			            break;				
			        }
			        case MotionEvent.ACTION_CANCEL: {							
						bt_close.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_close0));	  
			            break;				
			        }
			    }
				return true;
			}	
		});

        bt_sincro=(ImageView)findViewById(R.id.bt_cloud);
        bt_sincro.setOnClickListener(this);
        bt_sincro.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                switch(e.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                    	bt_sincro.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_cloud1));
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                    	bt_sincro.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_cloud0));
						// A release on the cloud button starts a download; the consumed touch
						// keeps the empty onClick from running.
						downloadInvoices();
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL: {
                    	bt_sincro.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_cloud0));
                        break;
                    }
                }
                return true;
            }
        });

        bt_keyboard=(ImageView)findViewById(R.id.bt_keyboard);
        bt_keyboard.setOnClickListener(this);
        bt_keyboard.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                switch(e.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        bt_keyboard.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_keyboard1));
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        bt_keyboard.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_keyboard0));
						setTyped();
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL: {
                        bt_keyboard.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_keyboard0));
                        break;
                    }
                }
                return true;
            }
        });


	    op_invoices = (ListView)findViewById(R.id.lm_principal);
		op_invoices.setOnItemClickListener(this);
    	// Loads the full list at startup; if the table holds no open invoices, loadinvoices offers
    	// to download them.
    	loadinvoices(0);

    	//escondo el teclado virtual
	    InputMethodManager inputManager = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
 		inputManager.hideSoftInputFromWindow(eSearch.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);

	}

	/**
	 * Builds three parallel text lists and an icon array, one entry per row from getinvoicesInfo,
	 * and binds them through a new ad_menu3 adapter.
	 */
	public void loadinvoices(int operation){
		invoices=getinvoicesInfo(operation);        
        utilidades oUtilidades=new utilidades();
		if(invoices!=null){
			int size=invoices.length;
			elements=new ArrayList<String>(size);
			elements2=new ArrayList<String>(size);
			elements3=new ArrayList<String>(size);
			images=new Bitmap[size];

			Bitmap ico_invoice=BitmapFactory.decodeResource(getResources(), R.drawable.img_invoice);
			Bitmap ico_invoice_80=BitmapFactory.decodeResource(getResources(), R.drawable.ico_invoice80);
			Bitmap ico_invoice_alert=BitmapFactory.decodeResource(getResources(), R.drawable.ico_invoice60);

			for(int j=0;j<size;j++){
				if(invoices[j][1].length()>1){
					// Keeps the first letter and lowercases the rest, so TIENDA SOL becomes Tienda
					// sol; one-character names are left as they are.
					invoices[j][1]=invoices[j][1].substring(0,1)+invoices[j][1].substring(1,invoices[j][1].length()).toLowerCase();
				}
				elements.add(""+invoices[j][1]);
                // A missing due date is replaced by the sin_descripcion text for display. That
                // text fails to parse, so d1 stays null and the row counts as not overdue; a null
                // column arrives as the text null and ends the same way.
                if(invoices[j][2].equals("")){
                    invoices[j][2]=""+getResources().getString(R.string.sin_descripcion);
                }

                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                Date d1 = null;
                Date d2 = null;
                try {
                    d1 = dateFormat.parse(invoices[j][2]);
                    d2 = dateFormat.parse(oUtilidades.getDate());
                } catch (ParseException e1) {
                    e1.printStackTrace();
                }

                // Whole days past the due date, truncated. For example, 277,200,000 ms (3 days 5
                // hours) gives 3. The value is zero or negative while not yet due, and the count
                // is shown only when positive. An invoice without a due date counts 0.
                long diff = d1 == null ? 0 : d2.getTime() - d1.getTime();
                long diffDias = diff / (24 * 60 * 60 * 1000);

                if(diffDias>0) {
                    elements2.add("" + invoices[j][0] + "  V: " + invoices[j][2] + "  (" + diffDias + ")");
                }else{
                    elements2.add("" + invoices[j][0] + "  V: " + invoices[j][2]);
                }

				// The balance is parsed as a double and formatted with grouping and up to two
				// decimals, so 1234567.5 becomes $1,234,567.5.
				BigDecimal price = new BigDecimal(Double.parseDouble(invoices[j][3]));

				elements3.add("$"+formateador2.format(price));
                // Icon by days overdue: 80 or more uses ico_invoice80, 60 to 79 uses
                // ico_invoice60, anything less the plain invoice icon; 65 days gives
                // ico_invoice60.
                if(diffDias>=80) {
                    images[j] = ico_invoice_80;
                }else if(diffDias>59){
                    images[j] = ico_invoice_alert;
                }else{
                    images[j] = ico_invoice;
                }
			}

			adapterMenu = new ad_menu3(this, android.R.layout.simple_list_item_1, elements, elements2, elements3, images);
            op_invoices.setAdapter(adapterMenu);
		}else{
			// With no rows or a failed query in full-list mode, the adapter is cleared and the
			// user is asked whether to download; in search mode nothing changes, so the previous
			// rows stay on screen.
			if(currentOperation==0){
				if(adapterMenu!=null){
					adapterMenu.clearAdapter();
				}
                new AlertDialog.Builder(mContext)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle(""+getResources().getString(R.string.sincronizacion))
                        .setMessage(""+getResources().getString(R.string.desea_sincronizar_cartera))
                        .setPositiveButton(""+getResources().getString(R.string.si), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                downloadInvoices();
                            }
                        })
                        .setNegativeButton(""+getResources().getString(R.string.no), null).show();
            }
		}
	}

	/**
	 * Removes position ind from the three text lists and rebinds a new adapter with the same
	 * images array.
	 */
	public void removeProduct(int ind){
		elements.remove(ind);
		elements2.remove(ind);
		elements3.remove(ind);
		adapterMenu = new ad_menu3(this, android.R.layout.simple_list_item_1, elements,elements2,elements3,images);
		op_invoices.setAdapter(adapterMenu);
	}

	/**
	 * Returns one row per invoice holding code, store name, due date and balance as strings, or
	 * null when the query yields no rows or anything throws. It also writes the summed balance to
	 * t_title and the row count to t_route, so it must run on the UI thread; after an exception
	 * these show the rows read before the failure.
	 */
	public String[][] getinvoicesInfo(int operation){
		String[][] retorno=null;
		int contador=0;
        Double total=0.0;
		String[] queryArgs=null;
		bdAdapter odbAdapter = bdAdapter.getDBAdapterInstance(invoicesAll.this);
		try{
			odbAdapter.openDataBase();
			// Operation 0 lists all open invoices; 1 adds a LIKE filter on store name, manager,
			// customer code or invoice code. Any other value reruns the currentQuery left by the
			// previous call, with no arguments.
			if(operation==0){

				currentQuery="select invoices.invoiceCode,customers.storeName,invoices.finishDate,invoices.balance " +
                        "from invoices inner join customers on invoices.customerCode=customers.customerCode " +
                        "where invoices.status=1 " +
                        "order by invoices.finishDate ASC limit 500;";

			}else if(operation==1){

				currentQuery="select invoices.invoiceCode,customers.storeName,invoices.finishDate,invoices.balance " +
						"from invoices inner join customers on invoices.customerCode=customers.customerCode " +
						"where invoices.status=1 " +
						"and (customers.storeName like ? or customers.manager like ? or customers.customerCode like ? or invoices.invoiceCode like ?)  " +
                        "order by invoices.finishDate ASC limit 500;";
				// el texto buscado va como parametro, no dentro de la consulta
				String likeParam="%"+searchParam+"%";
				// The same pattern fills all four placeholders, so searching 45 matches a row
				// where any of the four fields contains 45.
				queryArgs=new String[]{likeParam,likeParam,likeParam,likeParam};
			}

			Cursor cursor = odbAdapter.selectRecordsFromDB(currentQuery,queryArgs);
		
			if (cursor.moveToFirst()){
				retorno=new String[cursor.getCount()][4];
				do{
					// Appending an empty string turns a null column into the text null; a null
					// balance then makes parseDouble throw, which sends the whole call to the
					// catch and returns null.
					retorno[contador][0]=cursor.getString(0)+"";
					retorno[contador][1]=cursor.getString(1)+"";
					retorno[contador][2]=cursor.getString(2)+"";
					retorno[contador][3]=cursor.getString(3)+"";
                    total=total+Double.parseDouble(retorno[contador][3]);
					contador++;    			
				}while (cursor.moveToNext());
			}
			if(cursor != null && !cursor.isClosed()){
					cursor.close();
			}
			odbAdapter.close();
		}catch(Exception e){
			retorno=null;
		}

		BigDecimal price = new BigDecimal(total);
		t_title.setText("$ "+formateador2.format(price));
        t_route.setText(contador+" "+getResources().getString(R.string.facturas));
		return retorno;
	}
	
	/**
	 * Counts invoices whose code is not '0' from the single count row; returns 0 when the query
	 * fails.
	 */
	public int getCount(){
		int retorno=0;
		bdAdapter odbAdapter = bdAdapter.getDBAdapterInstance(invoicesAll.this);
		try{
			odbAdapter.openDataBase();
			String query="select count(*) from invoices where invoiceCode<>'0';";
			Cursor cursor = odbAdapter.selectRecordsFromDB(query,null);
		
			if (cursor.moveToFirst()){
				do{
					retorno=cursor.getInt(0);
				}while (cursor.moveToNext());
			}
			if(cursor != null && !cursor.isClosed()){
					cursor.close();
			}
			odbAdapter.close();
		}catch(Exception e){
		}
		return retorno;
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.right_in, R.anim.right_out);
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int posicion, long arg3) {
											
	}
	
	/**
	 * Alternates the search field between a text keyboard and a numeric one on each press; typed
	 * records which comes next, starting with text.
	 */
	public void setTyped(){
		if(typed==0){eSearch.setInputType(InputType.TYPE_CLASS_TEXT);typed=1;}
		else if(typed==1){eSearch.setInputType(InputType.TYPE_CLASS_NUMBER);typed=0;}
	}
	
	@Override
	public void onClick(View arg0) {
		
	}

//--------------------------------------------- SINCRONIZACION DE FACTURAS ---------------------------------
	public void downloadInvoices(){ 
		 // result is reset so that a request that throws leaves it null and the handler reports a
		 // connection error.
		 result=null;  
		 progressBarInvoices.setVisibility(View.VISIBLE); 
		 Toast.makeText(mContext,""+getResources().getString(R.string.descargando_facturas), Toast.LENGTH_SHORT).show();
		 Runnable runnable = new Runnable() { 
	        	        public void run(){ 	
							bdFunctions oBdFunctions=new bdFunctions();
							// Parameters are name/value pairs in sequence: sellerCode from
							// getMyInfoParam index 0 and database from the databaseServer param.
							// The target is the urlAsigned param with the download script path
							// appended.
							String sellerCode=oBdFunctions.getMyInfoParam(invoicesAll.this,0);
			            	ArrayList<String> parametros=new ArrayList<String>();
			            	parametros.add("sellerCode");parametros.add(sellerCode+"");
                            parametros.add("database");parametros.add(oBdFunctions.getParams(invoicesAll.this,"databaseServer")+"");
			            	try{ 		
			            		Post post = new Post();
			        			result=post.getServerData(parametros,oBdFunctions.getParams(invoicesAll.this,"urlAsigned")+"/mobile_sp/syncro/down_invoices.php");
			        		}catch(Exception e){
								runOnUiThread(new Runnable() {
									public void run() {
										 Toast.makeText(mContext,""+getResources().getString(R.string.error_de_conexion), Toast.LENGTH_SHORT).show();
									}
								});
							}
	        	           // Signals the handler once after the request, whether it succeeded or
	        	           // threw; the handler reads the shared result field.
	        	           myHandle.sendEmptyMessage(0); 
	        	}     
	             // procesa la respuesta en el hilo de la interfaz
	             Handler myHandle = new Handler() { 
		                 public void handleMessage(Message msg) { 	                	                	                 	                	                                
						  // Null or Fail shows a connection error. A reply starting with <! is
						  // taken as an HTML page and reported as Error 404. notValid and an empty
						  // reply only hide the progress bar, a reply starting with OK is stored,
						  // and any other text is ignored.
						  if(result != null && !result.equalsIgnoreCase("Fail")){	
			  				progressBarInvoices.setVisibility(View.INVISIBLE);
			  				Log.d("Result:","Result:"+result);
			  				if(!result.equalsIgnoreCase("")){
			  					if(result.startsWith("<!")){
								  Toast.makeText(mContext,"Error 404",Toast.LENGTH_SHORT).show();
							  }else if(result.equalsIgnoreCase("notValid")){
									
							  }else if(result.startsWith("OK")){							  															  
	            				saveInvoices(result);
		                   }	                        	                  
		                 }	
		               }else{
				  			progressBarInvoices.setVisibility(View.INVISIBLE);
				  			 Toast.makeText(mContext,""+getResources().getString(R.string.error_de_conexion), Toast.LENGTH_SHORT).show();
						  }
		               } 
	         }; 
	    };
	    Thread mythread = new Thread(runnable); 
	    mythread.start();
	} 
	
	/**
	 * Replies of 20 characters or fewer are ignored and the table is left as is. Otherwise the
	 * table is emptied before any row is parsed, so the download replaces the stored invoices.
	 */
	public void saveInvoices(String content){
		if(content.length()>20){
			utilidades oUtilidades=new utilidades();
			String[] vect=oUtilidades.segmentarBy(content,'*');
			clearInvoices();
			// Segment 0, the text before the first '*' that starts with OK, is skipped. Each later
			// segment must give seven '|' fields in the order invoiceCode, customerCode,
			// startDate, finishDate, value, balance, discount.
			for(int j=1;j<vect.length;j++) {
				String[] vect2 = oUtilidades.segmentarBy(vect[j], '|');
				try {
					bdAdapter odbAdapter = bdAdapter.getDBAdapterInstance(getApplicationContext());
					odbAdapter.openDataBase();
					ContentValues cv = new ContentValues();
					cv.put("invoiceCode", vect2[0]);
					cv.put("customerCode", vect2[1]);
					cv.put("startDate", vect2[2]);
					cv.put("finishDate", vect2[3]);
					cv.put("value", vect2[4]);
					cv.put("balance", vect2[5]);
					cv.put("discount", vect2[6]);
					// status is set to 1 so every stored row matches the list query's status
					// filter.
					cv.put("status", "1");
					long n = odbAdapter.insertarRegistrosEnDB("invoices", null, cv);
					Log.i("sincronizarProducto", "factura nueva " + n);
					odbAdapter.close();
				} catch (Exception e) {
					Log.i("sincronizarProducto", "error  " + "" + e.getMessage());
				}
			}
			// Reloads the full list; if no row was inserted, this brings the download prompt back.
			loadinvoices(0);
		}
	}

    /**
     * Deletes every invoice row. Errors are logged and swallowed, so saveInvoices goes on to
     * insert the new rows.
     */
    public void clearInvoices(){
        bdAdapter odbAdapter = bdAdapter.getDBAdapterInstance(invoicesAll.this);
        try{
            odbAdapter.openDataBase();
            String query="DELETE from invoices;";
            Cursor cursor = odbAdapter.selectRecordsFromDB(query,null);

            if (cursor.moveToFirst()){
                do{
                }while (cursor.moveToNext());
            }
            if(cursor != null && !cursor.isClosed()){
                cursor.close();
            }
            odbAdapter.close();
        }catch(Exception e){
            Log.i("EliminandoClientes","error :"+e.getMessage());
        }
    }
}
