/*
 * For one product, given as the "productCode" and "productName" extras, lists how much each
 * customer ordered in orders dated on the day from utilidades.getDate(). onCreate sets the title
 * from the name, wires the close button and calls loadOrders once. loadOrders takes getOrders'
 * rows and turns them into the three parallel lists shown by ad_menu3. getOrders also fills the
 * header with the summed order total and the customer count.
 */
package reports.veldeza.pmarket;

import adapter.veldeza.pmarket.ad_menu3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import bd.veldeza.pmarket.bdAdapter;

import com.veldeza.pmarket3.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;

import utils.veldeza.pmarket.utilidades;

public class statsProductsCustomers extends Activity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	Context mContext;
	ListView op_orders;
	ImageView bcar, bt_close,bt_sincro;
	
	ad_menu3 adapterMenu;
	
	/**
	 * Rows from getOrders; list positions index into it in the same order.
	 */
	String[][] orders = null;
	int total = 0;
	double iva=0;
	double neto=0;
	String[] provider=null;
	AlertDialog bulds;
	TextView t_title = null;
	/**
	 * Stays empty only when the activity has no extras at all; a bundle without the key sets it to
	 * null.
	 */
	String productCode="";
	String productName="";
	TextView t_prod = null;
	TextView t_productos = null;
	
	ArrayList<String> elements,elements2,elements3;
	String result = null;
	int itemIndicador=0;
	
	
	String currentQuery="";
	
	
    /**
     * Both are accumulated by getOrders, from query columns 0 and 2, and are never reset.
     */
    Double sumOrdered=0.0;
	Double sumTotalOrdered=0.0;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stats_productscustomers);

		t_title = (TextView) findViewById(R.id.t_title);
		t_productos = (TextView) findViewById(R.id.t_productos);
		
		mContext = this;
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			productCode = (String) extras.get("productCode");
			productName = (String) extras.get("productName");
			// The title lowercases the whole name, unlike the list rows, which keep the first
			// character as given.
			if(productName!=null)t_title.setText(""+productName.toLowerCase());
		}
		
		
		bt_close = (ImageView) findViewById(R.id.bt_close);
		bt_close.setOnClickListener(this);
		bt_close.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Same pressed and released image swap as the other report screens. Returning true
				// consumes the touch, so the close happens here on ACTION_UP and onClick is not
				// reached.
				switch (event.getAction()) {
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
		
		op_orders = (ListView) findViewById(R.id.lm_principal);
		op_orders.setOnItemClickListener(this);
		
		
		loadOrders();
		
		
	

	}

	public void loadOrders(){

		orders=getOrders();
		if(orders!=null){
			
			int tamano = orders.length;
			Log.d("Size", ""+tamano);
			elements = new ArrayList<String>(tamano);
			elements2 = new ArrayList<String>(tamano);
			elements3 = new ArrayList<String>(tamano);
			Bitmap image[] = new Bitmap[tamano];
			for (int i=0; i<tamano; i++){  
				if(orders[i][4]==null){
					orders[i][4]=""+getResources().getString(R.string.sin_descripcion);	
				}
				// The store name keeps its first character and lowercases the rest, e.g. "MINI
				// MARKET" becomes "Mini market"; names of up to two characters stay unchanged.
				if(orders[i][4].length()>2){
					orders[i][4]=orders[i][4].substring(0, 1)+orders[i][4].substring(1,orders[i][4].length()).toLowerCase();
				}
				elements.add(""+orders[i][4]);
				
				if(orders[i][3].equals("")){
					orders[i][3]=""+getResources().getString(R.string.sin_descripcion);	
				}
				// Subtitle is customer code, changed count and order total; the third list shows
				// the summed ordered quantity.
				elements2.add(orders[i][3]+"  "+getResources().getString(R.string.cambios)+": "+orders[i][1]+"  $"+orders[i][2]);
				elements3.add(""+orders[i][0]);
				image[i]=BitmapFactory.decodeResource(getResources(), R.drawable.img_product);
				
			}  

			adapterMenu = new ad_menu3(this, android.R.layout.simple_list_item_1, elements,elements2,elements3,image);
			op_orders.setAdapter(adapterMenu);
		 
		 
		}else{
			// With no rows, any earlier adapter is emptied instead of a new one being built.
			if(adapterMenu!=null)adapterMenu.clearAdapter();
		}
	
	}
	
	@Override
	public void onClick(View v) {
		
	}

	/**
	 * Returns one row per customer who ordered the product on that date, highest ordered quantity
	 * first. Returns null when there are none or when the query fails before any row is read.
	 */
	public String[][] getOrders(){

		int contador=0;
		String[][] retorno=null;

		bdAdapter odbAdapter=bdAdapter.getDBAdapterInstance(this);
		try{
			odbAdapter.openDataBase();
			String query="";
			utilidades oUtilidades=new utilidades();
			
			// The date is placed in the SQL text, while the product code is the single bound ?
			// argument.
			query="select sum(orderDetails.ordered) AS suma,sum(orderDetails.changed),sum(orderDetails.totalOrdered),customers.customerCode,customers.storeName " +
					"FROM orderDetails " +
					"INNER JOIN orders ON orderDetails.idorders=orders.idorders " +
					"INNER JOIN customers ON orders.customerCode=customers.customerCode  " +
					"WHERE (date(orders.dateOrder)='"+oUtilidades.getDate()+"' AND orderDetails.productCode=?) " +
					"GROUP BY customers.customerCode order by suma DESC;";
			
			currentQuery=query;
			// product code is bound as a query argument
			Cursor cursor2=odbAdapter.selectRecordsFromDB(query, new String[]{String.valueOf(productCode)});
			
			
			if(cursor2.moveToFirst()){

				int longitud_columna=5;
				int longitud=cursor2.getCount();
				retorno = new String[longitud][longitud_columna];
				do{
					retorno[contador][0]=""+cursor2.getString(0);//ordered
					retorno[contador][1]=""+cursor2.getString(1);//changed
					retorno[contador][2]=""+cursor2.getString(2);//totalOrdered
					retorno[contador][3]=""+cursor2.getString(3);//customerCode
					retorno[contador][4]=""+cursor2.getString(4);//storeName
					
					sumTotalOrdered=sumTotalOrdered+Double.parseDouble(cursor2.getString(2));
					sumOrdered=sumOrdered+Double.parseDouble(cursor2.getString(0));
					
					contador++;
				}while(cursor2.moveToNext());
				// The "#.#" pattern drops a zero fraction and keeps at most one decimal, so 1520.0
				// shows "$1520" and 12.34 shows "$12.3"; the number in brackets counts customers.
				DecimalFormat df = new DecimalFormat("#.#");
				t_productos.setText("$"+df.format(sumTotalOrdered)+" ("+contador+")");

			}
			if (cursor2 != null && !cursor2.isClosed()) {
				cursor2.close();
			}
			odbAdapter.close();
		}catch(Exception e){
			// Only the rows read before the error are returned.
			if(retorno!=null) retorno=Arrays.copyOf(retorno, contador);
		}

		return retorno;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		
	}
	
	@Override
	public void onBackPressed() {
		// Back closes with the right-side slide animation, as the close button does.
		finish();
		overridePendingTransition(R.anim.right_in, R.anim.right_out);
	}  
	
	
}
