/*
 * Shows today's sales summary: sales, changes or discounts, the change percentage and compliance
 * against a fixed target. onCreate puts today's date in the header and hides the budget line. It
 * also hides the percentage line when the appMode parameter is "2", wires the close button and
 * then calls calculate. calculate sums today's order-detail totals from the database and writes
 * every line of text, so it needs the views found in onCreate first.
 */
package reports.veldeza.pmarket;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import bd.veldeza.pmarket.bdAdapter;
import bd.veldeza.pmarket.bdFunctions;

import com.veldeza.pmarket3.R;

import java.math.BigDecimal;

import utils.veldeza.pmarket.utilidades;

public class billingDay extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener 
{
	
	ImageView bt_close;
	Context mContext;
	String[] currentCustomer;
	TextView t_route,t_venta,t_cambios,t_porcentaje,t_presupuesto,t_cumplimiento;
		
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.billing_day);
		t_route = (TextView) findViewById(R.id.t_route);
		this.mContext = this;
		Bundle extras = getIntent().getExtras();
    	
	    // The customer name set here is replaced by the date a few lines below.
	    if (extras != null) 
	    {
	       currentCustomer = (String[])extras.get("customer");
	       t_route.setText(""+currentCustomer[1]);
	    }
	    
	    utilidades oUtilidades = new utilidades();
	    t_route.setText(""+oUtilidades.getDate());
	    
	    t_venta        =   (TextView)findViewById(R.id.t_venta);
        t_cambios      =   (TextView)findViewById(R.id.t_cambios);
        t_porcentaje   =   (TextView)findViewById(R.id.t_porcentaje);
        t_presupuesto  =   (TextView)findViewById(R.id.t_presupuesto);
        t_cumplimiento =   (TextView)findViewById(R.id.t_cumplimiento);
        
        bdFunctions oBdFunctions = new bdFunctions();
        // appMode "2" hides the change percentage here, and calculate shows discounts instead of
        // changes in that mode.
        if(oBdFunctions.getParams(mContext, "appMode").equals("2"))
           t_porcentaje.setVisibility(View.INVISIBLE);
	    
	    // The budget line is always hidden, though calculate still fills its text.
	    t_presupuesto.setVisibility(View.INVISIBLE);
	    
	    bt_close = (ImageView) findViewById(R.id.bt_close);
		bt_close.setOnClickListener(this);
		bt_close.setOnTouchListener(new View.OnTouchListener() 
    	{
  	    public boolean onTouch(View v, MotionEvent event)
  	      {
  	    	  switch(event.getAction())
  	    	  {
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
  	    	  	     
  	    	  	 case MotionEvent.ACTION_OUTSIDE:
	    	  	    bt_close.setImageBitmap(BitmapFactory.decodeResource(
	    	      	getResources(), R.drawable.bt_close0));
	    	  	    break;
  	    		    
  	    	  }
	        return true;
  	      }
      	});
		
		calculate();
		
	}
	
	public void calculate()
	{
		Double venta,cambios,descuentos;
		venta  = cambios = descuentos = 0.0;
		// Fixed target for the compliance percentage: sales of 300,000 give 300,000*100/1,500,000
		// = 20.0.
		int cumplimiento = 1500000;
		 
		
		  	    bdAdapter odbAdapter = bdAdapter.getDBAdapterInstance(this);
			   
			try
			{ 
			    odbAdapter.openDataBase();
			    utilidades oUtilidades = new utilidades();
			    // The date is compared with date(orders.dateOrder) in YYYY-MM-DD form, so only
			    // orders dated today by getDate() are summed.
			    String currentQuery ="SELECT sum(orderDetails.totalOrdered),sum(orderDetails.totalChanged),sum(orderDetails.totalNeto) FROM orders INNER JOIN orderDetails ON orders.idorders=orderDetails.idorders "+
			    "WHERE date(orders.dateOrder)='"+oUtilidades.getDate()+"';";
			    Cursor cursor = odbAdapter.selectRecordsFromDB(currentQuery, null);
			    // An aggregate query returns exactly one row. With no orders SUM gives NULL,
			    // which getDouble reads as 0.0, so every total stays 0.0.
			    if (cursor.moveToFirst())
			    {
				   do 
                   {
					  venta        += cursor.getDouble(0);
					  cambios      += cursor.getDouble(1);
					  descuentos   += cursor.getDouble(2);
                   }while (cursor.moveToNext());
			    }
			    if(cursor != null && !cursor.isClosed()) 
			    { 
                   cursor.close(); 
                }
		        // If a database call throws, the error is swallowed and the totals stay at 0.0.
		        odbAdapter.close();
			}catch (Exception ex)
		     {
                
             }
	   
	    // new BigDecimal(double) keeps the exact binary value. Whole amounts print plainly, but a
	    // total such as 10.1 prints with many digits.
	    BigDecimal  bd_venta  = new BigDecimal(venta);
		BigDecimal  bd_cambios = new BigDecimal(cambios);
		// With sales of 200,000 and changes of 5,000 this is 2.5; with no sales it is 0.
		Double bd_porcentaje = venta==0?0.0:(cambios*100)/venta;
		// No zero check is needed here because the divisor is the fixed target, never the sales
		// total.
		Double bd_cumplimiento = (venta*100)/cumplimiento;
		// The cast truncates, so changes of 1234.9 show as 1234.
		int dcto = (int)(1.0*cambios);
		
		t_venta.setText(""+getResources().getString(R.string.venta)+": $ "+bd_venta);
		
		
		 bdFunctions oBdFunctions = new bdFunctions();
	       // In mode "2" the changes total is shown as a discount, using a fixed label and the
	       // truncated whole number.
	       if(oBdFunctions.getParams(mContext, "appMode").equals("2"))
	          t_cambios.setText("Descuentos: $ "+dcto);
	       else
		      t_cambios.setText(""+getResources().getString(R.string.cambios)+": $ "+bd_cambios);
        // floatValue shortens the percentage for display, for example 2.5 stays 2.5.
        t_porcentaje.setText("% "+getResources().getString(R.string.cambios)+": "+bd_porcentaje.floatValue());
	    t_presupuesto.setText(""+getResources().getString(R.string.presupuesto)+": $ "+cumplimiento);
	    t_cumplimiento.setText("% "+getResources().getString(R.string.cumplimiento)+": "+bd_cumplimiento.floatValue());
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		
	}

	/**
	 * Leaves with the same slide animation as the close button.
	 */
	@Override
	public void onBackPressed()
	{
	  finish();
	  overridePendingTransition(R.anim.right_in, R.anim.right_out);
	}
	 
	/**
	 * Empty; the close button's touch listener consumes every event, so this is not triggered by
	 * that button.
	 */
	@Override
	public void onClick(View view)
    {
       
    }
	
}
