/*
 * Scans a QR code through an external scanner app and opens productList for the customer whose
 * stored qrcode matches the scanned text. The scanner button's touch listener launches the scan
 * with startActivityForResult when loadInstalledApps reports a match, or opens the scanner's store
 * page otherwise. onActivityResult takes the decoded text, looks up the customer and starts
 * productList. The list button only swaps its image.
 */
package com.veldeza.pmarket3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import bd.veldeza.pmarket.bdAdapter;
import utils.veldeza.pmarket.utilidades;

public class qrReader extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Request code that ties the scan launch to its result in onActivityResult.
	 */
	final int INICIO_SCAN=1;
	Context mContext;
	ImageView bt_main, bt_qrreader;
	/**
	 * Set in onCreate; nothing in this class reads it.
	 */
	public static qrReader oQrReader;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qr_reader);
        mContext=this;
		oQrReader=this;
		
        bt_main = (ImageView) findViewById(R.id.bt_main);
        bt_main.setOnClickListener(this);
        bt_main.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent e) {
		    	switch (e.getAction()) {
					case MotionEvent.ACTION_DOWN:
				        bt_main.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_list1)); 
		        	break;
		            case MotionEvent.ACTION_UP:
		            	bt_main.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_list0)); 
		            	break;
		            case MotionEvent.ACTION_OUTSIDE:
		            	bt_main.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_list0)); 
		            break;
		        }
			    return true; 					
			}   
        });
        
        bt_qrreader = (ImageView) findViewById(R.id.bt_qrreader);
        bt_qrreader.setOnClickListener(this);
        bt_qrreader.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent e) {
		    	switch (e.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// Feedback comes on press; the launch waits for release.
						Toast.makeText(mContext, "Lanzando lector", Toast.LENGTH_SHORT).show();
						bt_qrreader.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_qrreader1)); 
		        	break;
		            case MotionEvent.ACTION_UP:
		            	bt_qrreader.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_qrreader0)); 
						utilidades oUtilidades = new utilidades();
						// Called with false; any count above zero is taken to mean the scanner is
						// present.
						boolean flagFound = oUtilidades.loadInstalledApps(false, mContext) > 0;
						if (flagFound){
							Intent intentScan = new Intent("com.google.zxing.client.android.SCAN");
							intentScan.putExtra("SCAN_MODE", "QR_CODE_MODE");
							startActivityForResult(intentScan, INICIO_SCAN);
						}else{
							Toast.makeText(mContext, "Debes instalar el siguiente componente para utilizar el lector QR", Toast.LENGTH_LONG).show();
							Intent intentapp = new Intent(Intent.ACTION_VIEW);
							// The market: URI opens the scanner's page in the store app.
							intentapp.setData(Uri.parse("market://details?id=com.google.zxing.client.android"));
							startActivity(intentapp);
						}
		            	break;
		            case MotionEvent.ACTION_OUTSIDE:
		            	bt_qrreader.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_qrreader0)); 
		            break;
		        }
			    return true; 					
			}   
        });
        
    }
  	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == INICIO_SCAN) {
			if (resultCode == RESULT_OK) {
				// SCAN_RESULT carries the decoded text when the scan succeeds. It names a customer by
				// customers.qrcode, whose order opens as customerList's tap opens it.
				String contenido = data.getStringExtra("SCAN_RESULT");
				bdAdapter odbAdapter=bdAdapter.getDBAdapterInstance(this);
				odbAdapter.openDataBase();
				// The inner join means a customer with no customersRoute row is not found;
				// customerCode is selected twice, as columns 0 and 4, to fill a 15-column row.
				Cursor cursor=odbAdapter.selectRecordsFromDB("select customers.customerCode,storeName,manager,captureMethod,customers.customerCode,nit,address,phoneNumber,customers.latitude,customers.longitude,customers.barrio,customers.discount,customers.priceList,customersRoute.orderPosition,customers.email from customers inner join customersRoute on customers.customerCode=customersRoute.customerCode where customers.qrcode=?;", new String[]{contenido});
				if(cursor.moveToFirst()){
					String[] customer=new String[15];
					// Each column is concatenated into a string, so a SQL NULL becomes the text
					// "null". Only the first matching row is used; with no match nothing opens and
					// no message is shown.
					for(int j=0;j<15;j++){customer[j]=""+cursor.getString(j);}
					startActivity(new Intent(this,productList.class).putExtra("customer",customer));
				}
				cursor.close();
				odbAdapter.close();
			} else if (resultCode == RESULT_CANCELED) {
				Toast.makeText(mContext, "Escaneo cancelado", 2000).show();
			}
		}
	}

	@Override
	public void onClick(View v) {
		// No view id is handled; the touch listeners consume every event and hold all the actions.
		switch (v.getId()) {
 		default:
			break;
 		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
	}
	
}
