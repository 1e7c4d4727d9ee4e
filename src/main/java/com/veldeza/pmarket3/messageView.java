/*
 * Shows one message handed over by messageInbox through the senderName, message and date extras,
 * each prefixed by a label from string resources; the recipient line shows only its label. It
 * closes through the close button or the back key with the same transition.
 */
package com.veldeza.pmarket3;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class messageView  extends Activity implements View.OnClickListener {
	private ImageView bt_close;
	private TextView t_sender,t_receiver,t_date,t_message;
	String senderName,sdate,message;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_view);
		
		t_sender   =(TextView)findViewById(R.id.t_sender);
		t_receiver =(TextView)findViewById(R.id.t_receiver);
		t_date     =(TextView)findViewById(R.id.t_date);
		t_message  =(TextView)findViewById(R.id.t_message);

		Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	// get with a cast yields null for a missing key, and concatenation then shows the word
        	// null.
        	senderName=(String)extras.get("senderName");
          	t_sender.setText(getResources().getString(R.string.de)+" "+senderName);
          	
          	message=(String)extras.get("message");
          	t_message.setText(""+message);
          			
            sdate=(String)extras.get("date");
            t_receiver.setText(""+getResources().getString(R.string.para));
            
            
            t_date.setText(getResources().getString(R.string.fecha)+" "+sdate);
	    } 	
		
		bt_close=(ImageView)findViewById(R.id.bt_close);
		bt_close.setOnClickListener(this);
		// Closes on ACTION_UP; returning true consumes the touch, so onClick stays empty and
		// ACTION_CANCEL only restores the image.
		bt_close.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent ev) {
				final int action = ev.getAction();
				switch (action) {
				   case MotionEvent.ACTION_DOWN: 
					   bt_close.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_close1));
					break;
				   case MotionEvent.ACTION_UP:
					   bt_close.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_close0));
					   finish();
					   overridePendingTransition(R.anim.right_in, R.anim.right_out);  //Cuando cierre esta pantalla
					break;
				   case MotionEvent.ACTION_CANCEL:
					   bt_close.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_close0));
					break;
				}
				return true;
			}
		});
	}
	
	
	@Override
	public void onClick(View v) {
		
		
	}

	/**
	 * Repeats the close button's finish and transition without calling super.
	 */
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.right_in, R.anim.right_out);
		
	}

	
}
