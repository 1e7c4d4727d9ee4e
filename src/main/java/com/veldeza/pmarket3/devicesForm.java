/*
 * Lets the user pick a Bluetooth printer. onCreate starts a background discovery, and its handler
 * appends each printer's address to discoveredPrinters and a label to elements2 on the UI thread.
 * listar then rebuilds the list adapter from those two lists. Tapping a row passes its position to
 * setPrinter, which stores the address at that index in the params row named macPrinter and closes
 * the screen. Because both lists are filled in step, one position selects matching entries in
 * each.
 */
package com.veldeza.pmarket3;

import adapter.veldeza.pmarket.ad_menu2;

import android.app.Activity;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import bd.veldeza.pmarket.bdAdapter;

import com.zebra.android.comm.ZebraPrinterConnectionException;
import com.zebra.android.discovery.BluetoothDiscoverer;
import com.zebra.android.discovery.DiscoveredPrinter;
import com.zebra.android.discovery.DiscoveredPrinterBluetooth;
import com.zebra.android.discovery.DiscoveryHandler;

import java.util.ArrayList;

import utils.veldeza.pmarket.UIHelper;

public class devicesForm extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener{
	
	ImageView bt_close;
	private ProgressBar progressBar;
	Bitmap[] images;
	ArrayList<String> elements;
	ArrayList<String> elements2;
	ad_menu2 adapterList;

	private static DiscoveryHandler btDiscoveryHandler = null;
	private ArrayList<String> discoveredPrinters;
	private ListView devicesList;
	int counter=0;

//--------------------------------- RUN PRINCIPAL --------------------------
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.devices_form);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		progressBar.setVisibility(View.VISIBLE);

		bt_close=(ImageView)findViewById(R.id.bt_close);
		bt_close.setOnClickListener(this);
		// Swaps the close icon while pressed and closes with the slide animation on release.
		// Returning true consumes every touch, so the empty onClick is not reached from this
		// button.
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
						finish();
						overridePendingTransition(R.anim.right_in, R.anim.right_out);	  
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

		devicesList = (ListView)findViewById(R.id.lm_principal);
		devicesList.setOnItemClickListener(this);
		images=new Bitmap[50];

        // Callbacks come from the discovery thread, so list changes and progress updates are
        // posted to the UI thread; discoveryError hands the message to UIHelper's GUI-thread
        // dialog.
        btDiscoveryHandler=new DiscoveryHandler() {
            public void foundPrinter(final DiscoveredPrinter printer) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        DiscoveredPrinterBluetooth p=(DiscoveredPrinterBluetooth)printer;
                        // Address and label are appended together, so index i in
                        // discoveredPrinters matches index i in elements2 and row i of the list.
                        discoveredPrinters.add(p.address+"");
                        elements2.add(getResources().getString(R.string.serial)+": "+p.friendlyName);
                        listar();
                    }
                });
            }

            public void discoveryFinished() {
                runOnUiThread(new Runnable(){
                    public void run() {
                        if(devicesForm.this!=null){
                            devicesForm.this.progressBar.setVisibility(View.INVISIBLE);
                        }
                    }
                });
            }

            public void discoveryError(String message) {
                new UIHelper(devicesForm.this).showErrorDialogOnGuiThread(message);
            }
        };

        // Both lists are created before the discovery thread starts below, because foundPrinter
        // appends to them.
        discoveredPrinters = new ArrayList<String>();
        elements2 = new ArrayList<String>();

        // Discovery runs off the UI thread. This thread prepares its own Looper before
        // findPrinters, and the finally block quits that Looper whether the search returns or
        // throws.
        new Thread(new Runnable() {
            public void run() {
                Looper.prepare();
                try {
                    BluetoothDiscoverer.findPrinters(devicesForm.this, btDiscoveryHandler);
                } catch (ZebraPrinterConnectionException e) {
                    new UIHelper(devicesForm.this).showErrorDialogOnGuiThread(e.getMessage());
                } catch (InterruptedException e) {
                    new UIHelper(devicesForm.this).showErrorDialogOnGuiThread(e.getMessage());
                }
                finally {
                    Looper.myLooper().quit();
                }
            }
        }).start();

	}

	public void listar(){

        // Rebuilds the icon array at the current printer count, one Bluetooth icon per row, and
        // sets a fresh adapter, so each found printer redraws the whole list; with three printers
        // found, images holds three copies.
        images=new Bitmap[discoveredPrinters.size()];
        for(int j=0;j<discoveredPrinters.size();j++){
            images[j]=BitmapFactory.decodeResource(getResources(), R.drawable.img_bluetooth);
        }
        adapterList = new ad_menu2(devicesForm.this, android.R.layout.simple_list_item_1, discoveredPrinters,elements2,images);
        devicesList.setAdapter(adapterList);
    }

    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
        setPrinter(position);
    }

    public void onClick(View v){}
	
	/**
	 * Stores the address at position ind as the value of the params row whose name is macPrinter,
	 * shows the chosen label and closes. Any failure, such as a database error or an index outside
	 * the lists, is caught and shown as a toast, and the screen stays open.
	 */
	public void setPrinter(int ind){
		try{
			bdAdapter odbAdapter = bdAdapter.getDBAdapterInstance(devicesForm.this);
			odbAdapter.openDataBase();
			ContentValues cv=new ContentValues();
			cv.put("value",""+discoveredPrinters.get(ind));
			String[] strArray={"macPrinter"};
			odbAdapter.updateRecordsInDB("params",cv,"name=?",strArray);
			odbAdapter.close();
			Toast.makeText(devicesForm.this,""+getResources().getString(R.string.seleccionada)+": "+elements2.get(ind),Toast.LENGTH_SHORT).show();
			finish();
		}catch(Exception e){
			Toast.makeText(devicesForm.this," Error "+e ,Toast.LENGTH_SHORT).show();
		 }		
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.right_in, R.anim.right_out);
	}
}
