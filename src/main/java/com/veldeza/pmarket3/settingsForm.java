/*
 * Builds a two-entry settings menu and routes taps on it: the first row opens devicesForm, and the
 * second opens the system location settings. onCreate pairs each label with its icon by index
 * before handing both to ad_menu, so a row's position in the list is the case number in
 * onItemClick. The close image swaps between a pressed and a released picture as it is touched.
 * Releasing it finishes the activity with the right-slide animation, the same exit that
 * onBackPressed uses.
 */
package com.veldeza.pmarket3;

import adapter.veldeza.pmarket.ad_menu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.Settings;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;

public class settingsForm extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
	
	/**
	 * The settings list (R.id.lm_principal), fed by adapterMenu and registered for long presses.
	 */
	ListView listViewM_Principal;
    ad_menu adapterMenu;
	Context mContext;
  	/**
  	 * Close button, driven entirely by the touch listener set in onCreate.
  	 */
  	private ImageView bt_close;

//----------------------------------------------------------------------------------------------------------------------------
    //ON CREATE
    //-----------------------------------------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
     	super.onCreate(savedInstanceState);
     	setContentView(R.layout.settings_form);
     	mContext = getApplicationContext();
     		
                
        bt_close = (ImageView)findViewById(R.id.bt_close);
        bt_close.setOnClickListener(this);
        // Returning true consumes every touch event, so the button's own click handling (onClick
        // below) never runs for it, and closing happens only on ACTION_UP here.
        bt_close.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) 
                {
                	case MotionEvent.ACTION_DOWN:
                		bt_close.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.bt_close1));
                        break;       
                    case MotionEvent.ACTION_UP:
                    	bt_close.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.bt_close0));                                              
                        // Finishing before overridePendingTransition lets the right-slide
                        // animation apply to this exit.
                        finish();
                        overridePendingTransition(R.anim.right_in, R.anim.right_out);                        	
                        break;               
                    // A cancelled gesture restores the released image but keeps the screen open.
                    case MotionEvent.ACTION_CANCEL:
                    	bt_close.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.bt_close0));
                        break;
                }
                return true;
            }
        });      
        

		//SETTINGS_FORM MENU

		int numMenuItems = 2;
		// datoMenu and iconosMenu must stay the same length and order: entry i gets icon i and is
		// handled by case i in onItemClick.
		ArrayList<String> datoMenu = new ArrayList<String>(numMenuItems);
		Bitmap[] iconosMenu = new Bitmap[numMenuItems];
		datoMenu.add(""+getResources().getString(R.string.config_impresora));
	 	datoMenu.add(""+getResources().getString(R.string.config_gps));
		iconosMenu[0]= BitmapFactory.decodeResource(getResources(), R.drawable.img_printer);
		iconosMenu[1]= BitmapFactory.decodeResource(getResources(), R.drawable.ico_settings);
		
		//*************** Adapter******************	
		adapterMenu = new ad_menu(this, android.R.layout.simple_list_item_1, datoMenu, iconosMenu);		
   
	    listViewM_Principal = (ListView) findViewById(R.id.lm_principal);
	    listViewM_Principal.setAdapter(adapterMenu);
		listViewM_Principal.setOnItemClickListener(this);
		// Registered so that long presses reach onCreateContextMenu below.
		registerForContextMenu(listViewM_Principal);
        
    }

    public void onItemClick(AdapterView<?> parent, View view, int posicion, long id) { 
 
    	// posicion is the row index in datoMenu; any other position does nothing.
    	switch (posicion) //SETTINGS_FORM MENU
    	{     
    	    case 0: //printer settings
				Intent openMenu = new Intent(this, devicesForm.class); 
				startActivity(openMenu);
				overridePendingTransition(R.anim.left_in, R.anim.left_out);
        		break;
    	    case 1: //GPS settings, the system location settings as notifyGPS opens them
				// An external system screen, opened without a custom transition.
				startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        		break;
    	} 
    } 

//---------------------------------------------------------------------------------------------------------------------------
	// CONTEXT MENU
	//---------------------------------------------------------------------------------------------------------------------------      

	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo)
	{		
		// Only the settings list is handled, and the long-pressed row's position is read from the
		// adapter info.
		if(v.getId() == R.id.lm_principal) 
		{
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			int posicion = info.position;
		}
	}
	
	public boolean onContextItemSelected(MenuItem item)
	{
		// Reports every context item as handled.
		return true;
	}	
  
//--------------------------------------------------------------------------------------------------------------------------
// Back pressed
//--------------------------------------------------------------------------------------------------------------------------
	public void onBackPressed()
	{
		// Mirrors the close button's release path, with the same right-slide animation.
		finish();
        overridePendingTransition(R.anim.right_in, R.anim.right_out);
	    return;
	} 
   
     
//--------------------------------------------------------------------------------------------------------------------------
// On Click
//--------------------------------------------------------------------------------------------------------------------------
    
	public void onClick(View v)
	{
	}  
      
   


}//END
