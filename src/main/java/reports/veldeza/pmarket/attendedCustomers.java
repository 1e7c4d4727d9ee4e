/*
 * Lists the customers whose orders were recorded today, newest first, with a count in the header.
 * onCreate wires the close button and the list, then calls loadOrders. loadOrders calls getOrders,
 * which reads today's orders joined with customer names into the shared orders array of
 * five-column rows. It then turns those rows into three parallel lists (name, time, operation
 * label) plus one icon per row and hands them to the ad_menu3 adapter. When there are no rows, the
 * existing adapter is cleared instead.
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

import java.util.ArrayList;

import utils.veldeza.pmarket.utilidades;

public class attendedCustomers extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener 
{
	
	ListView op_orders;
	ImageView bcar,bt_close,bt_sincro;
	ad_menu3 adapterMenu;
	
	/**
	 * Each row holds, in order: order id, time, customer code, store name and operation code, as
	 * filled by getOrders.
	 */
	String[][] orders = null;
	AlertDialog bulds;
	ArrayList<String> elements,elements2,elements3;
	String[] currentCustomer = null;
	Context mContext;
	TextView t_route = null,t_prod = null;
	String result = null;
	int itemIndicador = 0;
	/**
	 * Keeps the SQL text of the last getOrders call.
	 */
	String currentQuery = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.attended_customer);
		t_route = (TextView) findViewById(R.id.t_route);
		mContext = this;
		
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
		
		op_orders = (ListView) findViewById(R.id.lm_principal); 
		op_orders.setOnItemClickListener(this);
		
		loadOrders();
		
	}

	public void loadOrders() //Carga los clientes atendidos en el dia
    {    
		// Stays 0 when getOrders returns null, so the header then reads "0" followed by the
		// customers label.
		int size = 0;
	    orders = getOrders();
	    Bitmap[] images;
	    if(orders!=null)
	    {
	       size = orders.length; 
	       Log.d("Size", size+"");
	       elements = new ArrayList<String>(size);
	       elements2 = new ArrayList<String>(size);
		   elements3 = new ArrayList<String>(size);
		   images    = new Bitmap[size];
		
		   for(int j=0;j<size;j++)
		   {
			  // Keeps the first character and lowercases the rest, so "TIENDA SOL" becomes "Tienda
			  // sol". An empty name is skipped because substring(0,1) would throw on it.
			  if(orders[j][3].length()>0)
			    orders[j][3] = orders[j][3].substring(0,1)+orders[j][3].substring(1,orders[j][3].length()).toLowerCase();
			  elements.add(""+orders[j][3]);
			  // This runs after the name was added to elements, so only the orders array gets the
			  // placeholder; the list row keeps the empty text.
			  if(orders[j][3].equals(""))
			    orders[j][3] = ""+getResources().getString(R.string.sin_descripcion);
		     elements2.add(""+orders[j][1]);
		     // Operation "1" gets the effective label and "3" the non-effective label. Any other
		     // code leaves the third column blank, which keeps the three lists the same length.
		     if(orders[j][4].equalsIgnoreCase("1"))
		        elements3.add(""+getResources().getString(R.string.efectiva));
		     else
		     if(orders[j][4].equalsIgnoreCase("3"))
			    elements3.add(""+getResources().getString(R.string.no_efectiva));
		     else
		    	elements3.add("");
		    	
		     // Decodes the same icon resource again for every row.
		     images[j] = BitmapFactory.decodeResource(getResources(), R.drawable.ico_customer);
		   }
	   
	     adapterMenu = new ad_menu3(this, android.R.layout.simple_list_item_1, elements, elements2, elements3,images);
	     op_orders.setAdapter(adapterMenu);
	  }
	  else
	  {
		 // Guards the first load, when no adapter has been created yet.
		 if(adapterMenu!=null)
			 adapterMenu.clearAdapter();
	  }
	  t_route.setText(size+" "+getResources().getString(R.string.clientes));
    } 
	    
	public String[][] getOrders()
    {
		String[][] retorno = null;
		int contador = 0;
		
  	    bdAdapter odbAdapter = bdAdapter.getDBAdapterInstance(this);
		   
		try
		{ 
		    odbAdapter.openDataBase();
		    utilidades oUtilidades = new utilidades();
		    // DATE(orders.dateOrder) yields YYYY-MM-DD, so getDate() must return that format for
		    // any row to match. Grouping by dateOrder merges orders with identical timestamps into
		    // one row, and ordering by hora DESC puts the latest time first.
		    currentQuery ="SELECT orders.idorders,TIME(orders.dateOrder) AS hora,orders.customerCode,customers.storeName,orders.operation FROM orders INNER JOIN customers ON orders.customerCode= customers.customerCode "+
			"WHERE DATE(orders.dateOrder)='"+oUtilidades.getDate()+"' group by orders.dateOrder order by hora DESC;";
		   Cursor cursor = odbAdapter.selectRecordsFromDB(currentQuery, null);
		   // With no matching rows the result stays null, which loadOrders treats as an empty day.
		   if (cursor.moveToFirst())
		   {
			   retorno = new String[cursor.getCount()][5];
			   do 
               {
				  // Concatenating with "" turns a NULL column into the text "null" rather than an
				  // empty string.
				  retorno[contador][0] = ""+cursor.getString(0);//id del pedido
				  retorno[contador][1] = ""+cursor.getString(1);//hora
				  retorno[contador][2] = ""+cursor.getString(2);//id del cliente
				  retorno[contador][3] = ""+cursor.getString(3);//nombre del cliente
				  retorno[contador][4] = ""+cursor.getString(4);//tipo de operacion
				  contador++;
               }while (cursor.moveToNext());
		   }
		  if(cursor != null && !cursor.isClosed()) 
		   { 
              cursor.close(); 
           }
		   // Any exception is swallowed. The method then returns null, or the rows filled so far
		   // if the failure came after the array was allocated.
		   odbAdapter.close();
		}catch (Exception ex) 
		{
            
        }
		return retorno;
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
	 
	@Override
	public void onClick(View view)
    {
       
    }
	
}
