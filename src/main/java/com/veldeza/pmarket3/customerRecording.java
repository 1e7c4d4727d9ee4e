/*
 * Shows one customer's past orders and copies a tapped order back into the cart. onCreate reads
 * the customer array from the intent, then loadOrders fills the list from getOrders, which totals
 * each order's detail lines. A tap runs traslateToCar: getDetailsInfo reads the lines of the order
 * at itemIndicador, getProductsValues fetches each product's current price, tax, discount and
 * points, and toCar writes the line into car, updating the row existe finds or inserting one. A
 * long press opens postOrderList for that order and sets pressed, so the next item click is
 * skipped.
 */
package com.veldeza.pmarket3;

import adapter.veldeza.pmarket.ad_menu3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import bd.veldeza.pmarket.bdAdapter;

import java.math.BigDecimal;
import java.util.ArrayList;

import reports.veldeza.pmarket.postOrderList;

public class customerRecording extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener
{
	ImageView bt_close;
	ImageView bt_sincro;
	ImageView bcar;
	TextView t_route=null;
	String result=null;
	ListView op_orders;	
	ad_menu3 adapterMenu;
	AlertDialog bulds;
	Context mContext;
	ArrayList<String> elements;
	ArrayList<String> elements2;
	ArrayList<String> elements3;
	/**
	 * Rows from getOrders, in list order: order id, date, summed total, line count; null when
	 * there are none.
	 */
	String[][] orders=null;
	String[] currentCustomer=null;
	/**
	 * Position of the last tapped row; getDetailsInfo reads the order id from this row of orders.
	 */
	int itemIndicador=0;
	String currentQuery="";
	String[] customer=null;
	/**
	 * Set when the context menu opens; onItemClick then skips one copy to the cart and clears it.
	 */
	boolean pressed=false;
	@Override
	public void  onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.customer_recording);
		t_route=(TextView)findViewById(R.id.t_route);
		mContext=this;
		Bundle datos=getIntent().getExtras();
		
		if(datos!=null)
		{
			// Indices read later are 0 (customer code), 1 (name), 11 (the customer's discount
			// percent) and 12 (the suffix of the price column). Without extras customer stays
			// null, getOrders throws inside its try, and the list shows zero orders.
			customer=(String[]) datos.get("customer");			
		}
		
		bt_close=(ImageView)findViewById(R.id.bt_close);
		bt_close.setOnClickListener(this);
		// Returning true consumes every touch, so the close button acts on finger up here and the
		// empty onClick is never reached from it.
		bt_close.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent e)
			{
				switch (e.getAction()) 
				{
					case MotionEvent.ACTION_DOWN:
					{
						bt_close.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_close1));
						break;
					}				
					case MotionEvent.ACTION_UP:
					{				
						bt_close.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_close0));
						finish();
						overridePendingTransition(R.anim.right_in, R.anim.right_out);
						break;
					}
					case MotionEvent.ACTION_OUTSIDE:
					{
						bt_close.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_close0));
						break;
					}
					default:
						break;
				}
				return true;
			}
		});		
		op_orders=(ListView) findViewById(R.id.lm_principal);
		op_orders.setOnItemClickListener(this);
		registerForContextMenu(op_orders);
		loadOrders();
	}
	public void loadOrders()
	{
		int size=0;
		orders=getOrders();
		if(orders!=null)
		{
			size=orders.length;
			// Three parallel text lists plus one image per row, all indexed like orders, feed
			// ad_menu3.
			elements = new ArrayList<String>(size);
			elements2 = new ArrayList<String>(size);
			elements3 = new ArrayList<String>(size);
			Bitmap ico_products=BitmapFactory.decodeResource(getResources(), R.drawable.img_calendar);
			Bitmap[] images=new Bitmap[size];
			for(int j=0;j<size;j++)
			{
				elements.add(""+orders[j][1]);				
				// A summed total of 150.5 shows as the price label followed by ": $150.5".
				elements2.add(getResources().getString(R.string.precio)+": $"+orders[j][2]);
				elements3.add("("+orders[j][3]+")");
				images[j]=ico_products;	
			}
			adapterMenu=new ad_menu3(customerRecording.this,android.R.layout.simple_list_item_1,elements,elements2,elements3,images);
			op_orders.setAdapter(adapterMenu);
		}
		else
		{
			// With no orders the old rows are cleared, and the label below reads 0.
			if(adapterMenu!=null)
				adapterMenu.clearAdapter();
		}
		t_route.setText(""+size+" "+getResources().getString(R.string.pedidos));
	}
	/**
	 * One row per order, newest first, so orders on the same date stay apart. Returns null when
	 * there are no rows or anything throws. Values pass through ""+, so an SQL NULL becomes the
	 * text "null".
	 */
	public String[][] getOrders()
	{
		String[][] retorno=null;
		Cursor cursor=null;
		int contador=0;
		bdAdapter odbAdapter=bdAdapter.getDBAdapterInstance(this);
		try
		{
			odbAdapter.openDataBase();			

			// The INNER JOIN drops orders that have no detail rows, and count(*) is the number of
			// lines in each order.
			currentQuery= "SELECT orders.idorders,orders.dateOrder AS fecha,SUM(totalOrdered),count(*) FROM orders INNER JOIN orderDetails ON orders.idorders= orderDetails.idorders "+
			"WHERE orders.customerCode=? group by orders.idorders order by fecha DESC;";
			cursor= odbAdapter.selectRecordsFromDB(currentQuery,new String[]{customer[0]});			
						
			if (cursor.moveToFirst() )
			{				
				retorno=new String[cursor.getCount()][4];
				do
				{
					retorno[contador][0]=""+cursor.getString(0);
					retorno[contador][1]=""+cursor.getString(1);
					retorno[contador][2]=""+cursor.getString(2);
					retorno[contador][3]=""+cursor.getString(3);					
					contador++;
				}while (cursor.moveToNext());				
			}
			if (cursor!=null&& !cursor.isClosed())
			{
				cursor.close();				
			}	
			odbAdapter.close();
		}
		catch(Exception e)
		{
			
		}
		return retorno;
	}	
	@Override
	public void onClick(View v)
	{
	}
	public void onItemClick(AdapterView<?> parent, View view, int position, long idLong)
	{		
		itemIndicador=position;
		if(!pressed)
			traslateToCar();
		pressed=false;
	}
	@Override
	public void onCreateContextMenu(ContextMenu menu,View v,ContextMenu.ContextMenuInfo menuInfo)
    {
		if(v.getId()==op_orders.getId())
		{
			// info.position matches the orders index because the adapter rows were built from
			// orders in the same order.
			AdapterView.AdapterContextMenuInfo info=(AdapterView.AdapterContextMenuInfo)menuInfo;
			Intent intent1=new Intent(this,postOrderList.class);
			intent1.putExtra("customerCode", customer[0]);	
			intent1.putExtra("nameCustomer", customer[1]);	
			intent1.putExtra("idOrder", orders[info.position][0]);	
			intent1.putExtra("isCustomerRecorging", "yes");	
			startActivity(intent1);
			pressed=true;
		}					
    }
	public void traslateToCar()
	{
		String [][]OrderDetails= getDetailsInfo();
		int size=OrderDetails.length;
		String[] detailsValue=null;
		for(int j=0;j<size;j++)
		{
			detailsValue=getProductsValues(OrderDetails[j][0]);
			// detailsValue holds price, tax, discount and points, in that order. A product since
			// removed from products has none, and its line is left out.
			if(detailsValue!=null)
				toCar(OrderDetails[j][0], OrderDetails[j][1], OrderDetails[j][2], OrderDetails[j][3], detailsValue[0], detailsValue[1],detailsValue[2],detailsValue[3]);
		}
		// The toast, product list reload and finish happen when the order had any lines, even if
		// every line was skipped for a missing product.
		if(size>0)
		{
			Toast.makeText(customerRecording.this, ""+getResources().getString(R.string.trasladado_al_carrito), Toast.LENGTH_SHORT).show();
			// Reloads the product list through its static instance so the cart change is visible
			// there.
			productList.oProductList.loadProducts(0);
			finish();
		}
	}
	public String[][] getDetailsInfo()
	{
		String[][] retorno=null;
		Cursor cursor=null;
		int contador=0;
		bdAdapter odbAdapter=bdAdapter.getDBAdapterInstance(this);
		try
		{
			odbAdapter.openDataBase();			

			currentQuery= "select productCode,ordered,changed,changeType from orderDetails Where (idorders=?);";
			cursor= odbAdapter.selectRecordsFromDB(currentQuery,new String[]{orders[itemIndicador][0]});			
						
			if (cursor.moveToFirst() )
			{				
				retorno=new String[cursor.getCount()][4];
				do
				{
					retorno[contador][0]=""+cursor.getString(0);
					retorno[contador][1]=""+cursor.getString(1);
					retorno[contador][2]=""+cursor.getString(2);
					retorno[contador][3]=""+cursor.getString(3);					
					contador++;
				}while (cursor.moveToNext());				
			}
			if (cursor!=null&& !cursor.isClosed())
			{
				cursor.close();				
			}	
			odbAdapter.close();
		}
		catch(Exception e)
		{
			
		}
		return retorno;
	}
	public String[] getProductsValues(String productCode)
	{
		String []retorno =null;
		Cursor cursor=null;
		bdAdapter odbAdapter=bdAdapter.getDBAdapterInstance(this);
		try
		{
			odbAdapter.openDataBase();
			// The price column is chosen per customer: with customer[12] equal to 2 the query
			// reads price2.
			String currentQuery= "select price"+customer[12]+",tax,discount,points from products where productCode = ? limit 1;";
			cursor= odbAdapter.selectRecordsFromDB(currentQuery,new String[]{productCode});
			if (cursor.moveToFirst() )
			{
				retorno=new String[4];
				retorno[0]=""+cursor.getString(0);
				retorno[1]=""+cursor.getString(1);
				retorno[2]=""+cursor.getString(2);
				retorno[3]=""+cursor.getString(3);
			}
			if (cursor!=null&& !cursor.isClosed())
			{
				cursor.close();				
			}	
			odbAdapter.close();
		}
		catch(Exception e)
		{
			
		}
		return retorno;		
	}
	/**
	 * Builds one car row from an order line and current product values. Example: valor 100, desc 5
	 * and customer[11] 10 take the larger 10 percent, so dDescuento is 10 and the unit price 90;
	 * Ordered 3 gives venta 270; iva 8 gives ventaNeta 270*100/108 = 250 and totalTax 20; Changed
	 * 1 is priced undiscounted at 100; points 2 give totalPoints 6. Returns true once the insert
	 * or update is issued; a number that fails to parse returns false and writes nothing.
	 */
	public boolean toCar(String productCode,String Ordered,String Changed,String changeType,String valor,String iva,String desc,String puntos)
	{
		boolean retorno=false;
		ContentValues cv=new ContentValues();		
		try
		{
			// idcar of this customer's existing cart row for the product, or -1.
			int esta=existe(productCode,customer[0]);
			bdAdapter odbAdapter=bdAdapter.getDBAdapterInstance(getApplicationContext());
			odbAdapter.openDataBase();
			double dValor=Double.parseDouble(valor);
			Double dIVA=0.0;
			Double dDescuento=0.0;
			Double venta=0.0;
			Double ventaNeta=0.0;
			double devolucion=0.0;
			if(Double.parseDouble(desc)>Double.parseDouble(customer[11]))
				dDescuento=Double.parseDouble(desc);
			else
				dDescuento=Double.parseDouble(customer[11]);
			dDescuento=(dValor*dDescuento)/100;
			dValor=dValor-dDescuento;
			
			venta=Double.parseDouble(Ordered)*dValor;	
		
			dIVA=Double.parseDouble(iva);
			ventaNeta=(venta*100)/(100+dIVA);
			dIVA=venta-ventaNeta;
			if(ventaNeta==0)
			{
				ventaNeta=venta;				
			}				
			devolucion=Double.parseDouble(Changed)*Double.parseDouble(valor);
				
			// new BigDecimal from a double keeps its exact binary value, so the stored text can
			// carry many digits.
			BigDecimal bd_venta=new BigDecimal(venta);
			BigDecimal bd_neta=new BigDecimal(ventaNeta);
			BigDecimal bd_cambios=new BigDecimal(devolucion);
			BigDecimal bd_descuento=new BigDecimal(dDescuento);
			BigDecimal bd_tax=new BigDecimal(dIVA);
			
			cv.put("customerCode", customer[0]);
			cv.put("productCode", productCode);
			cv.put("ordered", Ordered);
			cv.put("changed", Changed);
			cv.put("changeType", changeType);
			cv.put("totalOrdered",""+bd_venta);
			cv.put("totalChanged",""+bd_cambios);
			cv.put("totalNeto",""+bd_neta);
			// totalDiscount holds the amount taken off one unit, not multiplied by the quantity.
			cv.put("totalDiscount",""+bd_descuento);
			cv.put("totalTax",""+bd_tax);
			cv.put("totalPoints",(Double.parseDouble(Ordered)*Double.parseDouble(puntos)));
			
			if(esta==-1)
			{
				odbAdapter.insertarRegistrosEnDB("car", null, cv);
				retorno=true;
			}
			else
			{
				// An existing row is overwritten with the order's quantities rather than added to.
				odbAdapter.updateRecordsInDB("car", cv, "idcar=?", new String[]{""+esta});
				retorno=true;				
			}
			odbAdapter.close();		
		}
		catch (Exception e)
		{
			
		}
		return retorno;
	}
	/**
	 * Returns the first matching idcar, or -1 when there is no match or the query throws.
	 */
	public int existe(String id_product,String id_customer)
	{
		int retorno=-1;
		String query="";
		try
		{
			bdAdapter odbAdapter=bdAdapter.getDBAdapterInstance(getApplicationContext());
			odbAdapter.openDataBase();
			query="select idcar from car Where (customerCode=? AND productCode=?);";
			Cursor cursor= odbAdapter.selectRecordsFromDB(query,new String[]{id_customer,id_product});
			if (cursor.moveToFirst() )
			{
				retorno=cursor.getInt(0);				
			}
            if (cursor!=null&& !cursor.isClosed())
            {
                cursor.close();
            }
			odbAdapter.close();
		}
		catch(Exception e)
		{
			
		}
		return retorno;
	}	
	
	@Override
	public void onBackPressed()
	{
		finish();
		// Leaves with the same slide animation as the close button.
		overridePendingTransition(R.anim.right_in, R.anim.right_out);
	}
}
