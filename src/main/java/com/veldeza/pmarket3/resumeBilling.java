/*
 * Shows a sales summary for one customer, given as a string array extra named "customer" whose
 * element 0 is the customer code used in the query and element 1 is the label shown at the top.
 * onCreate wires the views and then calls calculate(), which sums the order, change and net
 * columns of that customer's car rows, derives profit as order minus change and tax as order minus
 * net, and writes each amount as whole numbers with grouping. The close button and the back key
 * both finish the screen with the same slide-right animation.
 */
package com.veldeza.pmarket3;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import bd.veldeza.pmarket.bdAdapter;
import bd.veldeza.pmarket.bdFunctions;

import java.math.BigDecimal;
import java.text.DecimalFormat;

public class resumeBilling extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener  {
	String[] currentCustomer;
	TextView t_route,t_venta,t_cambios,t_neto,t_utilidad,t_iva;
	ImageView bt_close;	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.resume_billing);		
	    t_route=(TextView)this.findViewById(R.id.t_route);	    
	    Bundle extras=getIntent().getExtras();
	    // Without extras currentCustomer stays null; the query in calculate() then throws inside
	    // its try, and every amount shows as 0.
	    if(extras!=null){
	    	currentCustomer=(String[])extras.get("customer");
	    	t_route.setText(""+currentCustomer[1]);
	    }
	    t_venta=(TextView)this.findViewById(R.id.t_venta);
	    t_cambios=(TextView)this.findViewById(R.id.t_cambios);
	    t_neto=(TextView)this.findViewById(R.id.t_neto);
	    t_iva=(TextView)this.findViewById(R.id.t_iva);
	    t_utilidad=(TextView)this.findViewById(R.id.t_utilidad);
	    bt_close=(ImageView)this.findViewById(R.id.bt_close);
	    bt_close.setOnClickListener(this);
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
	     			            // finish() comes before overridePendingTransition so the exit uses
	     			            // the right-slide animation instead of the default.
	     			            finish();
	        	   			    overridePendingTransition(R.anim.right_in,R.anim.right_out);	
	                                break;
	                        case MotionEvent.ACTION_CANCEL:	                                
	                        	bt_close.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.bt_close0));  
	                                break;
	                }
	                return true;
	        }
	    });
	    calculate();
	}
	
	/**
	 * Each column is kept as text and parsed with Double.parseDouble; a value that does not parse
	 * stops the loop, and the catch below keeps the sums reached so far.
	 */
	public void calculate(){
   		Double totalCar=0.0;
    	Double cambiosCar=0.0;
    	Double netoCar=0.0;
    	
		bdAdapter odbAdapter=bdAdapter.getDBAdapterInstance(this);
		try{
			odbAdapter.openDataBase();
			String currentQuery="select totalOrdered,totalChanged,totalNeto from car" +
								" Where (customerCode=?);";
		   	Log.d("currentQuery",currentQuery);
		   	// The customer code is bound as a query argument rather than concatenated into the SQL
		   	// text.
		   	Cursor cursor=odbAdapter.selectRecordsFromDB(currentQuery, new String[]{currentCustomer[0]});
			if (cursor.moveToFirst()) {
				do {										
					totalCar+=Double.parseDouble(cursor.getString(0));
					cambiosCar+=Double.parseDouble(cursor.getString(1));
					netoCar+=Double.parseDouble(cursor.getString(2));
				} while (cursor.moveToNext());			
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}		    			      
			odbAdapter.close();
		}catch(Exception exception){}
		
		BigDecimal bd_venta=new BigDecimal(totalCar);
		BigDecimal bd_cambios=new BigDecimal(cambiosCar);
		BigDecimal bd_neto=new BigDecimal(netoCar);
		// Profit is order minus change, and tax is order minus net; for example order 1000, change
		// 100 and net 840 give profit 900 and tax 160.
		BigDecimal bd_utilidad=new BigDecimal(totalCar-cambiosCar);
		BigDecimal bd_iva=new BigDecimal(totalCar-netoCar);
		
		// The pattern has no fraction digits, so amounts are rounded to whole units with half-even
		// rounding and grouped in threes using the device locale's separator; for example 12345.6
		// is shown as 12,346.
		DecimalFormat formateador2=new DecimalFormat("##,###");	
		t_venta.setText(""+getResources().getString(R.string.venta)+": $ "+formateador2.format(bd_venta));
		bdFunctions oBdFunctions=new bdFunctions();
		// When the appMode parameter is "2", the change amount is labelled as a discount instead
		// of using the cambios string.
		if(oBdFunctions.getParams(getApplicationContext(),"appMode").equals("2"))
			t_cambios.setText("Descuento: $ "+formateador2.format(bd_cambios));
		else			
			t_cambios.setText(""+getResources().getString(R.string.cambios)+": $ "+formateador2.format(bd_cambios));
		t_iva.setText("Iva: $ "+formateador2.format(bd_iva));
		t_neto.setText(""+getResources().getString(R.string.neto)+": $ "+formateador2.format(bd_neto));					
		t_utilidad.setText(""+getResources().getString(R.string.utilidad)+": $ "+formateador2.format(bd_utilidad));
	}
	
	@Override
    public void onItemClick(AdapterView <?>arg0, View arg1, int arg2, long arg3) {}
	@Override
	public void onClick(View v) {}
	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.right_in,R.anim.right_out);	
	}
}
