/*
 * Shows a screen that sends the user to the device's location settings. onCreate inflates the
 * layout and attaches touch listeners to two views. The close button shows a pressed image while
 * held and, on release, finishes the activity with a slide animation. The settings row changes its
 * look while pressed and, on release, opens the system location-source settings screen. Back
 * presses are swallowed, so the close button is the in-screen way out.
 */
package config.veldeza.pmarket;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldeza.pmarket3.R;

public class notifyGPS extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener 
{
	
	/**
	 * Row that opens the location settings when a touch on it is released.
	 */
	LinearLayout l_config;
	TextView tv_config;
	ImageView bt_close;
	Context mContext;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notify_gps);
		
		// Held so the touch listeners, which are anonymous classes, can start the settings
		// activity from this activity.
		this.mContext = this;
		
		bt_close = (ImageView) findViewById(R.id.bt_close);
		bt_close.setOnClickListener(this);
		// Every branch returns true, so this listener consumes each event. The view's own click
		// handling never runs, and onClick is never reached from this button.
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
	    	  	     // overridePendingTransition has to come right after finish() for the exit to
	    	  	     // use the slide-right animation instead of the default one.
	    	  	     finish();
					 overridePendingTransition(R.anim.right_in, R.anim.right_out);
  	    	  	     break;
  	    	  	     
  	    	  	 // Puts back the idle image so the button does not stay drawn as pressed.
  	    	  	 case MotionEvent.ACTION_OUTSIDE:
	    	  	    bt_close.setImageBitmap(BitmapFactory.decodeResource(
	    	      	getResources(), R.drawable.bt_close0));
	    	  	    break;
  	    	  		    
  	    	  }
	        return true;
  	      }
      	});
		
		tv_config = (TextView) findViewById(R.id.tv_config);
		// Below API 16 setBackground is not available, so press feedback on the row uses the text
		// colour instead. The text starts yellow and turns white after the first release.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
		  tv_config.setTextColor(Color.rgb(255, 255, 53));
		
		l_config = (LinearLayout) findViewById(R.id.l_config);
		l_config.setOnClickListener(this);
		l_config.setOnTouchListener(new View.OnTouchListener() 
    	{
		  // Only silences the API-level check. The calls to setBackground stay guarded by the
		  // runtime SDK checks below.
		  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  	      public boolean onTouch(View v, MotionEvent event)
  	      {
  	    	  switch(event.getAction())
  	    	  {
  	    	  	 case MotionEvent.ACTION_DOWN:
  	    	  		// Nothing changes on press below API 16; only the release branch gives
  	    	  		// feedback there, through the text colour.
  	    	  		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN)
  	    	  		{
  	    	  		  if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN)
  	    	  		    l_config.setBackground(getResources().getDrawable(R.drawable.custom_button0));
  	    	  		}
   	    		   break;
 	    		    
	    	  	 case MotionEvent.ACTION_UP:
	    	  		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN)
  	    	  		{
  	    	  		  if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN)
  	    	  		    l_config.setBackground(getResources().getDrawable(R.drawable.custom_button1));
  	    	  		}
	    	  		else
	    	  		  tv_config.setTextColor(Color.WHITE);
	    	  		
	    	  		// ACTION_LOCATION_SOURCE_SETTINGS opens the system location screen in its own
	    	  		// task because of FLAG_ACTIVITY_NEW_TASK. This activity is not finished, so it
	    	  		// is still there when the user comes back.
	    	  		Intent settingsIntent= new Intent();
		            settingsIntent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		            settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		            mContext.startActivity(settingsIntent);
		            
	    	  	     break;
	    		    
	    	  	 case MotionEvent.ACTION_OUTSIDE:
	    	  		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN)
				    {
				      if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN)
			              l_config.setBackground(getResources().getDrawable(R.drawable.custom_button1));
				    }
				    break;
  	    			    
  	      }
	       return true;
  	      }
		});
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
	 
	}
	
	/**
	 * Registered on both views but empty. Their touch listeners consume every event, so it is not
	 * triggered by them.
	 */
	@Override
    public void onClick(View v)
    {

    }
	
	@Override
	public void onBackPressed() //Anula el boton de retorno
	{
	 
	}

}
