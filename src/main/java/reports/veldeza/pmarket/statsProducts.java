/*
 * Lists, for each product, the ordered quantity and money totals from the orders dated on the day
 * returned by utilidades.getDate(). The list can be limited to one provider passed in as the
 * "provider" extra. onCreate wires the close and print buttons and calls loadOrders once.
 * loadOrders takes the rows from getOrders, formats them into three parallel string lists for
 * ad_menu3 and keeps the raw rows in orders. getOrders also fills the header and the running
 * totals that the print button later reads. Tapping a row opens statsProductsCustomers for that
 * product.
 */
package reports.veldeza.pmarket;

import adapter.veldeza.pmarket.ad_menu3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import bd.veldeza.pmarket.bdAdapter;

import com.veldeza.pmarket3.R;

import java.util.ArrayList;
import java.util.Arrays;

import utils.veldeza.pmarket.imprimirResume;
import utils.veldeza.pmarket.utilidades;

public class statsProducts extends Activity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	Context mContext;
	ListView op_orders;
	ImageView bt_close,bt_print,bt_sincro;
	
	ad_menu3 adapterMenu;
	
	/**
	 * Raw rows from getOrders, eight columns each: 0 and 3 product code, 1 summed ordered, 2
	 * summed changed, 4 product name, 5 provider code, 6 summed totalOrdered, 7 summed totalNeto.
	 * List positions index straight into it.
	 */
	String[][] orders = null;
	int total = 0;
	double iva=0;
	double neto=0;
	/**
	 * Row handed over by statsProviders; only element 0, the provider code, is read here, and null
	 * selects the query over all providers.
	 */
	String[] provider=null;
	AlertDialog bulds;
	TextView t_route = null;
	TextView t_prod = null;
	TextView t_productos = null;
	
	ArrayList<String> elements,elements2,elements3;
	String result = null;
	int itemIndicador=0;
	
	
	String currentQuery="";
	
	
    /**
     * These totals start at zero and only getOrders adds to them, from query columns 6, 7 and 9.
     * Nothing resets them, so a second call to getOrders would add onto the first sums.
     */
    Double sumOrdered=0.0;
	Double sumTotalOrdered=0.0;
	Double sumTotalNeto=0.0;
	Double sumTotalDiscount=0.0;
	Double sumTotalTax=0.0;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stats_products);

		t_route = (TextView) findViewById(R.id.t_route);
		t_productos = (TextView) findViewById(R.id.t_productos);
		
		mContext = this;
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// A missing extra leaves provider null, which makes getOrders run the unfiltered
			// query.
			provider = (String[]) extras.get("provider");
		}
	
		bt_close = (ImageView) findViewById(R.id.bt_close);
		bt_close.setOnClickListener(this);
		bt_close.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Swaps the pressed and released images by hand; the screen closes only on
				// ACTION_UP, while ACTION_CANCEL just restores the image.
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
				// Returning true consumes every touch, so the view's own click handling, and with
				// it onClick, is not reached; this listener alone acts on the button.
				return true;
			}
		});

		bt_print = (ImageView) findViewById(R.id.b_print);
		bt_print.setOnClickListener(this);
		bt_print.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
	    		case MotionEvent.ACTION_DOWN:
	    			bt_print.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_printer1));
	    			break;
	    		case MotionEvent.ACTION_UP:
	    			bt_print.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_printer0));
	    			
	    			// Prints the current rows with the totals left by getOrders, turned to text by
	    			// concatenation, so a total of 1520.0 is passed as "1520.0".
	    			new imprimirResume(orders,""+sumTotalOrdered,""+sumTotalNeto,""+sumTotalTax,mContext);
	    			
	            	break;
	    		case MotionEvent.ACTION_CANCEL:
	    			bt_print.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_printer0));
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

		// Besides returning rows, getOrders sets the header text and adds to the running totals.
		orders=getOrders();
		if(orders!=null){
			
			int tamano = orders.length;
			elements = new ArrayList<String>(tamano);
			elements2 = new ArrayList<String>(tamano);
			elements3 = new ArrayList<String>(tamano);
			Bitmap image[] = new Bitmap[tamano]; 
			for (int i=0; i<tamano; i++){  
				
				if(orders[i][4]==null){
					orders[i][4]=""+getResources().getString(R.string.sin_descripcion);	
				}
				// Keeps the first character and lowercases the rest, so "COCA COLA" becomes "Coca
				// cola"; names of two characters or fewer stay as they are. The result is written
				// back into orders, so onItemClick passes on the recased name.
				if(orders[i][4].length()>2){
					orders[i][4]=orders[i][4].substring(0, 1)+orders[i][4].substring(1,orders[i][4].length()).toLowerCase();
				}
				elements.add(""+orders[i][4]);
				
				if(orders[i][3].equals("")){
					orders[i][3]=""+getResources().getString(R.string.sin_descripcion);	
				}
				// Subtitle is product code, changed count, totalOrdered sum and totalNeto sum; the
				// third list holds the summed ordered quantity.
				elements2.add(orders[i][3]+"  "+getResources().getString(R.string.cambios)+": "+orders[i][2]+"  $"+orders[i][6]+"  $"+orders[i][7]);
				elements3.add(""+orders[i][1]);
				// Every row gets the same placeholder product image.
				image[i]=BitmapFactory.decodeResource(getResources(), R.drawable.img_product);
				
			}  

			adapterMenu = new ad_menu3(this, android.R.layout.simple_list_item_1, elements, elements2,elements3, image);
			op_orders.setAdapter(adapterMenu);
		
		
			
		}else{
			// With no rows, any earlier adapter is emptied instead of replaced.
			if(adapterMenu!=null)adapterMenu.clearAdapter();
		}
	
	}
	
	@Override
	public void onClick(View v) {
		
	}

	/**
	 * Runs one grouped query, copies each row into an eight-column string array and adds to the
	 * totals. Returns null when the query yields no rows or fails before the array is made.
	 */
	public String[][] getOrders(){

		int contador=0;
		String[][] retorno=null;

		bdAdapter odbAdapter=bdAdapter.getDBAdapterInstance(this);
		try{
			odbAdapter.openDataBase();
			String query="";
			String[] args=null;
			utilidades oUtilidades=new utilidades();
			// The two branches differ only in the provider filter: the date is pasted into the SQL
			// text, while the provider code goes in as the bound ? argument. Rows are grouped per
			// product and sorted by summed ordered quantity, largest first.
			if(provider==null){
				query="select orderDetails.productCode,sum(orderDetails.ordered) AS suma,sum(orderDetails.changed),products.productCode,products.name,products.providerCode," +
						"sum(orderDetails.totalOrdered),sum(orderDetails.totalNeto),sum(orderDetails.totalDiscount),sum(orderDetails.totalTax) FROM orderDetails " +
						"INNER JOIN products ON orderDetails.productCode= products.productCode " +
						"inner join orders on orderDetails.idorders=orders.idorders WHERE date(orders.dateOrder)='"+oUtilidades.getDate()+"'" +
						" group by orderDetails.productCode order by suma DESC;";
				
			}else{
				query="select orderDetails.productCode,sum(orderDetails.ordered) AS suma,sum(orderDetails.changed),products.productCode,products.name,products.providerCode," +
				"sum(orderDetails.totalOrdered),sum(orderDetails.totalNeto),sum(orderDetails.totalDiscount),sum(orderDetails.totalTax) FROM orderDetails " +
				"INNER JOIN products ON orderDetails.productCode= products.productCode " +
				"inner join orders on orderDetails.idorders=orders.idorders WHERE (date(orders.dateOrder)='"+oUtilidades.getDate()+"' AND products.providerCode=?)" +
				" group by orderDetails.productCode order by suma DESC;";
				// provider code is bound as a query argument
				args=new String[]{String.valueOf(provider[0])};
				
			}
			currentQuery=query;
			Cursor cursor2=odbAdapter.selectRecordsFromDB(query, args);
			
			
			if(cursor2.moveToFirst()){

				int longitud_columna=8;
				int longitud=cursor2.getCount();
				retorno = new String[longitud][longitud_columna];
				do{
					// Concatenating with "" turns a NULL column into the text "null" rather than a
					// Java null.
					retorno[contador][0]=""+cursor2.getString(0);
					retorno[contador][1]=""+cursor2.getString(1);
					retorno[contador][2]=""+cursor2.getString(2);
					retorno[contador][3]=""+cursor2.getString(3);
					retorno[contador][4]=""+cursor2.getString(4);
					retorno[contador][5]=""+cursor2.getString(5);
					retorno[contador][6]=""+cursor2.getString(6);
					retorno[contador][7]=""+cursor2.getString(7);
					sumTotalOrdered=sumTotalOrdered+Double.parseDouble(cursor2.getString(6));
					sumTotalNeto=sumTotalNeto+Double.parseDouble(cursor2.getString(7));
					// Column 9, the tax sum, is read only for this total; it is not kept in the
					// row, which stops at column 7.
					sumTotalTax=sumTotalTax+Double.parseDouble(cursor2.getString(9));
					contador++;
				}while(cursor2.moveToNext());
				
				// Header shows the raw double sum and the row count, e.g. "$1520.0 (3)".
				t_productos.setText("$"+sumTotalOrdered+" ("+contador+")");

			}
			if (cursor2 != null && !cursor2.isClosed()) {
				cursor2.close();
			}
			odbAdapter.close();
		}catch(Exception e){
			// The toast shows the exception text. Worked: if the third row fails to parse,
			// contador is still 2, so the copy below keeps rows 0 and 1 and drops the partly
			// filled one.
			Toast.makeText(this, "Error "+e , Toast.LENGTH_SHORT).show();
			// Only the rows read before the error are returned.
			if(retorno!=null) retorno=Arrays.copyOf(retorno, contador);
		}

		return retorno;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		
		// The position matches the orders row because the lists were built in the same order.
		// Column 3 is the product code that statsProductsCustomers binds into its query, and
		// column 4 is the recased name it shows as its title.
		Intent i = new Intent(this,statsProductsCustomers.class);
		i.putExtra("productCode", orders[position][3]);
		i.putExtra("productName", orders[position][4]);
		startActivity(i);
		overridePendingTransition(R.anim.left_in, R.anim.left_out);
		
	}
    
	@Override
	public void onBackPressed() {
		// Back closes with the same slide-out animation as the close button.
		finish();
		overridePendingTransition(R.anim.right_in, R.anim.right_out);
	}  
	
	
}
