/*
 * Shows a swipeable catalog of nine products held in hard-coded arrays, where each page is a
 * fragment built from one product's name, price and bitmap. mostrarLector opens a dialog with two
 * number boxes for the product on the current page. Pressing Enter in the second box sends the
 * values to toCar, which works out the discounted, tax-split totals and inserts or updates that
 * product's row in the "car" table for the customer passed in the intent. existe finds an existing
 * row id, and getCarElements counts the customer's rows for the "(n)" badge. The static oCatalog
 * holds the running instance until the screen closes.
 */
package com.veldeza.pmarket3;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import bd.veldeza.pmarket.bdAdapter;
import bd.veldeza.pmarket.bdFunctions;

import config.veldeza.pmarket.screenCatalogSliderFragment;

import java.math.BigDecimal;

/**
 * The catalog is nine fixed product pages; tapping a page opens an order dialog that writes the
 * item into the "car" table for the current customer.
 */
@SuppressWarnings("deprecation")
public class catalog extends FragmentActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	
	/**
	 * The pager asks for this many pages, and getItem indexes products and images by position, so
	 * this count must not exceed the rows filled in either array.
	 */
	private static final int NUM_PAGES = 9;
	
	private ViewPager mPager;
    private PagerAdapter mPagerAdapter;

	Context mContext;
	AlertDialog bulds;
	/**
	 * Set in onCreate and cleared on close or back, so outside code can reach the live activity
	 * only while it is on screen.
	 */
	public static catalog oCatalog = null;
	/**
	 * images is sized from this, but only indices 0 to 8 are filled, so index 9 stays null.
	 */
	int size=10;
	String[] titles={"Fresa", "Mora", "Piña","Coco","Uva"};
	/**
	 * Each row holds [0] product code, [1] display name and [2] unit price as text that toCar
	 * parses as a double.
	 */
	String[][] products = new String[9][3];
	ImageView bt_close, bt_car;
	TextView t_elements;
	
	Bitmap[] images= new Bitmap[size];
	EditText e_venta, e_devol;
	/**
	 * Comes from the intent extra "customer". Index 0 is the customer code used in every car
	 * query, and toCar reads index 11 as the customer's own discount percent.
	 */
	String[] customer;
	
	/**
	 * currentPosition follows the selected page; itemIndicador copies it when the dialog opens, so
	 * the product being ordered stays fixed while the dialog is up.
	 */
	int itemIndicador=0, currentPosition=0;
	
	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.catalog);
		
		
		//Context
		mContext = this.getApplicationContext ();
				
		oCatalog = catalog.this;
		
		// t_elements
		t_elements = (TextView) findViewById(R.id.t_elements);
	
		//cerrar
		bt_close=(ImageView) findViewById(R.id.bt_close);
		bt_close.setOnClickListener(this);
		// Returning true consumes every touch event, so the OnClickListener set above never gets
		// the tap; closing happens here on ACTION_UP, and CANCEL only restores the released image.
		bt_close.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {						
					case MotionEvent.ACTION_DOWN:  /*Mientras el objeto está siendo pulsado*/
						bt_close.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_close1));
						break;
					case MotionEvent.ACTION_UP:  /*Cuando se ha dejado de pulsar el objeto*/
						bt_close.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_close0));
						// Cleared before finishing so no caller reaches an activity that is going
						// away.
						oCatalog = null;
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

		// carrito
				bt_car=(ImageView) findViewById(R.id.bt_carshop);
				bt_car.setOnClickListener(this);
				// On release, opens the cart list for this customer with idOrder "0" and
				// operationMode "normal"; press and cancel only swap the button bitmap.
				bt_car.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {						
							case MotionEvent.ACTION_DOWN:  /*Mientras el objeto está siendo pulsado*/
								bt_car.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_car1));
								break;
							case MotionEvent.ACTION_UP:  /*Cuando se ha dejado de pulsar el objeto*/
								bt_car.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_car0));
								Intent intent = new Intent(catalog.this, carList.class);
								intent.putExtra("customer", customer);
								intent.putExtra("idOrder", "0");
								intent.putExtra("operationMode", "normal");
								startActivity(intent);
								overridePendingTransition(R.anim.left_in, R.anim.left_out);
								
								break;
							
							case MotionEvent.ACTION_CANCEL:
								bt_car.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_car0));
								break;
						}
						return true;
					}
				});
				
				// Decoded once here and handed to each page fragment by getItem, so pages do not
				// decode their own images.
				images[0]=BitmapFactory.decodeResource(getResources(), R.drawable.c61000);
				images[1]=BitmapFactory.decodeResource(getResources(), R.drawable.c61001);
				images[2]=BitmapFactory.decodeResource(getResources(), R.drawable.c61002);
				images[3]=BitmapFactory.decodeResource(getResources(), R.drawable.c61003);
				images[4]=BitmapFactory.decodeResource(getResources(), R.drawable.c61004);
				images[5]=BitmapFactory.decodeResource(getResources(), R.drawable.c61005);
				images[6]=BitmapFactory.decodeResource(getResources(), R.drawable.c61006);
				images[7]=BitmapFactory.decodeResource(getResources(), R.drawable.c61007);
				images[8]=BitmapFactory.decodeResource(getResources(), R.drawable.c61008);
				
				products[0][0] = "61000";
				products[0][1] = "Chupetas x 25";
				products[0][2] = "2350";
				
				products[1][0] = "61001";
				products[1][1] = "Choco Break x30";
				products[1][2] = "3420";
				
				products[2][0] = "61002";
				products[2][1] = "Bon Bon Bum x 30";
				products[2][2] = "3400";
				
				products[3][0] = "61003";
				products[3][1] = "Tipitín x25";
				products[3][2] = "1504";
				
				products[4][0] = "61004";
				products[4][1] = "Fusione Frutos Rojos";
				products[4][2] = "5640";
				
				products[5][0] = "61005";
				products[5][1] = "Snacky x 150gr";
				products[5][2] = "2300";
				
				products[6][0] = "61006";
				products[6][1] = "Galletas Muuu x 18";
				products[6][2] = "2120";
				
				products[7][0] = "61007";
				products[7][1] = "Waffer Bridge Fresa";
				products[7][2] = "3400";
				
				products[8][0] = "61008";
				products[8][1] = "Waffer Bridge Quimbayas";
				products[8][2] = "3425";
				
				
				// recibir los parametros enviados en el intent
				Bundle bundle = getIntent().getExtras();
		        // Without extras customer stays null; getCarElements then fails on customer[0],
		        // and its catch leaves the badge at 0.
		        if(bundle != null)
		        {
		            customer = (String[]) bundle.get("customer");
		        }
				
		        Toast.makeText(mContext, "Desliza a la derecha o izquierda para navegar por el catálogo", Toast.LENGTH_LONG).show();
		        Toast.makeText(mContext, "Pulsa sobre la imagen para agregarlo al pedido", Toast.LENGTH_LONG).show();
		        t_elements.setText("("+getCarElements()+")");
		        
				// Instantiate a ViewPager and a PagerAdapter.
								
		        mPager = (ViewPager) findViewById(R.id.pager);
		        // The v13 FragmentStatePagerAdapter takes the platform FragmentManager, hence
		        // getFragmentManager rather than the support one.
		        mPagerAdapter = new ScreenSlidePagerAdapter(getFragmentManager());
		        mPager.setAdapter(mPagerAdapter);
		        
		        mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
		            public void onPageScrollStateChanged(int state) {
		                   Log.d("State", "State"+state);
		            }

		            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		                    Log.d("Scroll", "Scroll"+position);
		            }

		            public void onPageSelected(int position) {
		                // mostrarLector reads this position to pick the product, so it must be
		                // kept current on every page change.
		                currentPosition = position;
		                t_elements.setText("("+getCarElements()+")");
		            }
		        });
		        
	}
	
	/**
	 * Public so other code can refresh the "(n)" badge after changing the cart.
	 */
	public void updateIndicator () {
		t_elements.setText("("+getCarElements()+")");
	}
	

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id)  
	{		
		
	}
	@Override
	public void onClick(View arg0) {
						
	}
	
	/**
	 * The product is taken from currentPosition rather than from ind.
	 */
	public void mostrarLector(final int ind)
	{		
		itemIndicador=currentPosition;
								
		View addView = getLayoutInflater().inflate(R.layout.l_pedido, null);
		
		// inicio data  pick
				
		e_venta = (EditText) addView.findViewById(R.id.title);
		e_devol = (EditText) addView.findViewById(R.id.title2);	
		
		
		TextView t_sub=(TextView) addView.findViewById(R.id.textName2);	
		
		
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(e_venta, InputMethodManager.SHOW_IMPLICIT);
		
		
		bdFunctions oBdFunctions = new bdFunctions();
		// In appMode "2" the second box is relabelled as a discount percent; the key listener
		// checks the same parameter to route that value.
		if(oBdFunctions.getParams(mContext, "appMode").equals("2"))
		{
			t_sub.setText("% Dcto:");
		}
		
		e_devol.setOnKeyListener(new View.OnKeyListener() 
	{
	        @Override
	        public boolean onKey(View v, int keyCode, KeyEvent event) 
	        {  
	            // Only an Enter key-down submits; other keys return false so the EditText still
	            // handles normal typing.
	            if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) 
	            {   
	            	bulds.hide();
	            	
	            	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	            	imm.hideSoftInputFromWindow(e_devol.getWindowToken(), 0);
					
	        		// With both boxes empty nothing is saved. If only one is empty it is set to
	        		// "0" so Double.parseDouble in toCar does not throw.
	        		if(e_venta.getText().toString().equals("") && e_devol.getText().toString().equals("") )
	        		{
	        			Toast.makeText(mContext, ""+getResources().getString(R.string.no_agregado), Toast.LENGTH_SHORT).show();		
	        		}
	        		else
	        		{
	        			if(e_venta.getText().toString().equals(""))
	        			{
	        				e_venta.setText("0");
	        			}
	        			
	        			if(e_devol.getText().toString().equals(""))
	        			{
	        				e_devol.setText("0");
	        			}
					
						// meter al car. In appMode 2 the second box holds the discount percent, not
						// returns.
						boolean dcto=oBdFunctions.getParams(mContext, "appMode").equals("2");
	        			// Tax is fixed at "16" percent and points at "0". In appMode 2 the second
	        			// box goes in as desc with Changed "0"; otherwise it goes in as Changed
	        			// with desc "0".
	        			toCar
	        			(
	        				products[itemIndicador][0], // código 
	        				e_venta.getText().toString(), // orederd
	        				dcto?"0":e_devol.getText().toString(), // changed
	        				"0",  // tipo cambio
	        				products[itemIndicador][2],   // valor al publico
	        				"16",
	        				dcto?e_devol.getText().toString():"0",
	        				"0"
	        			);	        			
	        		}
	            return true;
	            }
	            return false;
	        }
	});

		
		String titulo=products[itemIndicador][1];
		
		
		// bulds is assigned only here, after the key listener is attached; the listener's hide()
		// relies on this having run before Enter is pressed.
		bulds=	new AlertDialog.Builder(this)
								.setIcon(R.drawable.logo_pmarket3min)
								.setTitle(""+titulo)
								.setView(addView)
								.show();

		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
				InputMethodManager.HIDE_IMPLICIT_ONLY);
		
		
	}
		
	
	// metodo que agrega al carrito un item y verifica si ya está antes de meterlo
		public boolean toCar
		(
			String productCode, 
			String Ordered, 
			String Changed, 
			String changeType, 
			String valor, 
			String iva, 
			String desc, 
			String puntos
		)
		{
			boolean retorno = false;
			
			// Any failure, such as non-numeric text or a null customer, lands in the empty catch:
			// nothing is shown and false is returned.
			try
			{
				
				// Returns the existing idcar for this customer and product, or -1, which picks
				// insert or update below.
				int esta = existe(productCode, customer[0]);
				
				bdAdapter odbAdapter = bdAdapter.getDBAdapterInstance(getApplicationContext());
				odbAdapter.openDataBase();
				
				Double ventaNeta, dValor, devolucion, venta, valorIva, discount;
				dValor = Double.parseDouble(valor);
				devolucion=0.0;
				
				// The larger of the entered discount and the customer's own discount applies; they
				// are not added.
				if(Double.parseDouble(desc) > Double.parseDouble(customer[11]))
				{
					discount = Double.parseDouble(desc);
				}
				else
				{
					discount = Double.parseDouble(customer[11]);
				}
				
				
				// Example: valor 2350 at 10% gives discount 235 and dValor 2115; Ordered 2 gives
				// venta 4230. With iva 16, ventaNeta = 4230*100/116 ≈ 3646.55 and valorIva ≈
				// 583.45. totalDiscount stores the per-unit 235, not the total for both units.
				discount = dValor*discount/100;	
				
				dValor = dValor - discount;
				venta = Double.parseDouble(Ordered) * dValor;
				Double viva = Double.parseDouble(iva);
				
				ventaNeta = (venta * 100)/(100+viva);
				valorIva = venta - ventaNeta;
				
				if(ventaNeta==0)
				{
					ventaNeta=venta;
				}
				
				// Returns are valued at the undiscounted unit price, so Changed 1 on the example
				// above gives 2350.
				devolucion =  Double.parseDouble(Changed)*Double.parseDouble(valor);

				// new BigDecimal(double) keeps the exact binary value, so the stored text can have
				// many decimal places rather than a rounded amount.
				BigDecimal bd_venta = new BigDecimal(venta);
				BigDecimal bd_neta = new BigDecimal(ventaNeta);
				BigDecimal bd_cambios = new BigDecimal(devolucion);
				BigDecimal bd_descuento =  new BigDecimal(discount);
				BigDecimal bd_tax = new BigDecimal(valorIva);
				
				ContentValues cv=new ContentValues();
				
				cv.put("customerCode",customer[0]);
				cv.put("productCode",productCode);
				cv.put("ordered", Ordered);
				cv.put("changed", Changed);
				cv.put("changeType", changeType);
				cv.put("totalOrdered", ""+bd_venta);
				cv.put("totalChanged", ""+bd_cambios);
				cv.put("totalNeto", ""+ bd_neta);
				cv.put("totalDiscount", ""+ bd_descuento);
				cv.put("totalTax", "" + bd_tax);
				cv.put("totalPoints", Double.parseDouble(Ordered) * Double.parseDouble(puntos));
				
				// Only one row per customer and product: a repeat order overwrites ordered,
				// changed and every total, and does not add to them.
				if(esta==-1)//no existe
				{
					odbAdapter.insertarRegistrosEnDB("car", null ,cv);
					Toast.makeText(catalog.this, ""+getResources().getString(R.string.agregado), Toast.LENGTH_SHORT).show();		
					retorno = true;
				} 
				else
				{
					String[] whereArgs={esta+""};
					odbAdapter.updateRecordsInDB("car",cv, "idcar=?", whereArgs);	
					Toast.makeText(catalog.this, ""+getResources().getString(R.string.modificado), Toast.LENGTH_SHORT).show();
					retorno = true;
				}
								
				odbAdapter.close();
				
				// Runs after the row is written; if this throws, the catch swallows it and retorno
				// is already true.
				productList.oProductList.loadProducts(0);
				t_elements.setText("("+getCarElements()+")");
				
			}
			catch(Exception e)
			{
				 
			}
			
			return retorno;
		}
		//-saber si existe
		public int existe(String id_product, String id_customer)// si el producto ya está en el carrito del cliente, devuelve el idcar.. si no existe, devuelve -1
		{
			int retorno = -1;
			
			try
			{
				bdAdapter odbAdapter = bdAdapter.getDBAdapterInstance(getApplicationContext());
				odbAdapter.openDataBase();
							
				// Values are bound through the ? placeholders, so product and customer codes are
				// never spliced into the SQL.
				String query="select idcar" +
						" from car " +
						"Where (customerCode=? AND productCode=?);";
								
				Cursor cursor = odbAdapter.selectRecordsFromDB(query, new String[]{id_customer, id_product});
											
				// Only the first match is used; with no row the result stays -1, which toCar
				// treats as a new product.
				if (cursor.moveToFirst())
				{
					retorno = cursor.getInt(0);// Obtengo el id
				}
								
				if (cursor != null && !cursor.isClosed())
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
		
		public int getCarElements() //saber cuantos elementos tiene el carrito por cliente
		{
			int response = 0;
			
			try
			{
				
				bdAdapter odbAdapter = bdAdapter.getDBAdapterInstance(getApplicationContext());
				odbAdapter.openDataBase();
											
				// Counts rows, that is distinct products in the cart, not the quantities ordered.
				String query="select count(*)" +
						" from car  " +
						"Where (customerCode=?);";
								
				Cursor cursor = odbAdapter.selectRecordsFromDB(query, new String[]{customer[0]});
											
				if (cursor.moveToFirst())
				{
					response = cursor.getInt(0);
				}
								
				if (cursor != null && !cursor.isClosed())
				{
					cursor.close();
				}
				
				odbAdapter.close();
			}
			catch(Exception e)
			{
				
			}
			
			return response;
		}
		
		@Override
		public void onBackPressed() {
			
			// Same teardown as the close button: clear the static reference, finish, and play the
			// right-side exit animation.
			oCatalog = null;
			this.finish();
			overridePendingTransition(R.anim.right_in, R.anim.right_out);
			
		}
		
		/**
		 * Builds each page's fragment on demand; the state adapter may destroy off-screen
		 * fragments and recreate them through getItem.
		 */
		private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
	        public ScreenSlidePagerAdapter(FragmentManager fm) {
	            super(fm);
	        }

	        @Override
	        public Fragment getItem(int position) {
	            return screenCatalogSliderFragment.create(position, products[position][1], products[position][2], images[position]);
	        }

	        @Override
	        public int getCount() {
	        	return NUM_PAGES;
	        }
	    }
}
