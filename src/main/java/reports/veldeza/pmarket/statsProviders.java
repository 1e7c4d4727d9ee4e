/*
 * Lists providers with the summed order total and quantity of their products, in orders dated on
 * the day from utilidades.getDate(). onCreate wires the close button and calls loadProviders once.
 * loadProviders takes the rows from getProviders and turns each into a title, a units line and a
 * money line for ad_menu3. Tapping a row passes that provider's whole row to statsProducts, which
 * reads element 0 as the provider code to filter by.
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

import bd.veldeza.pmarket.bdAdapter;

import com.veldeza.pmarket3.R;

import java.math.BigDecimal;
import java.util.ArrayList;

import utils.veldeza.pmarket.utilidades;

public class statsProviders extends Activity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	Context mContext;
	ListView op_orders;
	ImageView bt_car, bt_close,bt_sincro;
	
	ad_menu3 adapterMenu;
	
	/**
	 * Rows from getProviders, four columns: 0 provider code, 1 summed totalOrdered, 2 summed
	 * ordered, 3 provider name. List positions index into it.
	 */
	String[][] providers = null;
	AlertDialog bulds;
	String[] currentCustomer=null;
	TextView t_route = null;
	TextView t_prod = null;
	
	ArrayList<String> elements,elements2,elements3;
	String result = null;
	int itemIndicador=0;
	
	
	String currentQuery="";
	
	
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stats_providers);

		t_route = (TextView) findViewById(R.id.t_route);
	
		mContext = this;

		bt_close = (ImageView) findViewById(R.id.bt_close);
		bt_close.setOnClickListener(this);
		bt_close.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Swaps the pressed and released images; returning true consumes the touch, so the
				// close happens here on ACTION_UP and onClick is not reached.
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
		
		
		loadProviders();
		
		
	

	}

	public void loadProviders(){

		providers=getProviders();
		if(providers!=null){
			
			int tamano = providers.length;
			elements = new ArrayList<String>(tamano);
			elements2 = new ArrayList<String>(tamano);
			elements3 = new ArrayList<String>(tamano);
			Bitmap image[] = new Bitmap[tamano]; 
			for (int i=0; i<tamano; i++){  
				// The title is the provider code and name, joined by a space.
				elements.add(providers[i][0]+" "+providers[i][3]);
				if(providers[i][3].equals("")){
					providers[i][3]=""+getResources().getString(R.string.sin_descripcion);	
				}
				// The middle line is the summed quantity followed by the localized units word.
				elements2.add(providers[i][2]+" "+getResources().getString(R.string.unidades));
				// The sum is printed as the database gives it, less trailing zeros, so 1520.0
				// shows "$1520" and 12.3 shows "$12.3".
				BigDecimal bd_venta = new BigDecimal(providers[i][1]).stripTrailingZeros();
				elements3.add("$"+bd_venta.toPlainString());
				image[i]=BitmapFactory.decodeResource(getResources(), R.drawable.img_product);
				
			}  
			adapterMenu = new ad_menu3(this, android.R.layout.simple_list_item_1, elements, elements2,elements3, image);
			op_orders.setAdapter(adapterMenu);
		 
		 
		}else{
			if(adapterMenu!=null)adapterMenu.clearAdapter();
		}
	
	}
	
	@Override
	public void onClick(View v) {
		
	}

	/**
	 * Runs one query grouped by provider code and sorted by summed ordered quantity, largest
	 * first, with no bound arguments. Returns null when no row matches.
	 */
	public String[][] getProviders(){

		int contador=0;
		String[][] retorno=null;

		bdAdapter odbAdapter=bdAdapter.getDBAdapterInstance(this);
		try{
			odbAdapter.openDataBase();
			String query="";
			utilidades oUtilidades=new utilidades();
			query="select products.providerCode,sum(orderDetails.totalOrdered),sum(orderDetails.ordered),providers.name from orderDetails" +
					" INNER JOIN products ON orderDetails.productCode=products.productCode " +
					"INNER JOIN providers on products.providerCode= providers.providerCode " +
					"INNER JOIN orders ON orderDetails.idorders=orders.idorders where date(orders.dateOrder)='"+oUtilidades.getDate()+"' group by providers.providerCode order by sum(orderDetails.ordered) DESC;";
			
			currentQuery=query;
			// The date is already in the SQL text, so no arguments are passed.
			Cursor cursor2=odbAdapter.selectRecordsFromDB(query, null);
			
			if(cursor2.moveToFirst()){

				int longitud_columna=4;
				int longitud=cursor2.getCount();
				retorno = new String[longitud][longitud_columna];
				do{
					retorno[contador][0]=""+cursor2.getString(0);
					retorno[contador][1]=""+cursor2.getString(1);
					retorno[contador][2]=""+cursor2.getString(2);
					retorno[contador][3]=""+cursor2.getString(3);
					contador++;
				}while(cursor2.moveToNext());

			}
			if (cursor2 != null && !cursor2.isClosed()) {
				cursor2.close();
			}
			odbAdapter.close();
		}catch(Exception e){
		}

		// On an exception nothing is shown and retorno is returned as it stood, which is null if
		// the failure came before the array was made.
		return retorno;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		
		Intent i = new Intent(this,statsProducts.class);
		// The full four-element row goes out as the "provider" extra; statsProducts reads only
		// element 0.
		i.putExtra("provider", providers[position]);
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
