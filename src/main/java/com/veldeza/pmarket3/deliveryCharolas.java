/*
 * Collects four tray counts, large in and out and small in and out, and hands them to the open
 * deliveryCustomer screen as one pipe-separated string. Sending starts from a finger lift on
 * tv_send or from Enter in the last field; the sending flag blocks a second submit. The operation
 * string comes unchanged from the intent extras and goes back with the counts.
 */
package com.veldeza.pmarket3;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

public class deliveryCharolas extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener
{
	Context mContext;
	ImageView bt_close;
	TextView tv_send;
	EditText eCharolaLargeIn,eCharolaLargeOut,eCharolaSmallIn,eCharolaSmallOut;
	String sCharolaLargeIn,sCharolaLargeOut,sCharolaSmallIn,sCharolaSmallOut;
	/**
	 * Stays true after a successful send because the activity finishes; it is cleared only when no
	 * deliveryCustomer instance exists, so the user can try again.
	 */
	boolean sending=false;
	String operation="";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.delivery_charolas);
		mContext=this;

		bt_close=(ImageView)findViewById(R.id.bt_close);
		bt_close.setOnClickListener(this);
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

		tv_send=(TextView)findViewById(R.id.tv_send);
		tv_send.setOnClickListener(this);
		// Text turns yellow while pressed and white on release; the send is triggered on release,
		// not on down.
		tv_send.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent e)
			{
				switch (e.getAction()) 
				{
					case MotionEvent.ACTION_DOWN:
					{
						tv_send.setTextColor(Color.rgb(255, 255, 53));
						break;
					}
					case MotionEvent.ACTION_UP:
					{
						tv_send.setTextColor(Color.WHITE);
						if(!sending)
						{
							sending=true;
							sendInfo();
						}
						break;
					}
					case MotionEvent.ACTION_OUTSIDE:
					{
						tv_send.setTextColor(Color.WHITE);
						break;
					}
					default:
						break;
				}
				return true;
			}
		});

		eCharolaLargeIn=(EditText)findViewById(R.id.et_charolasLargeIn);
		eCharolaLargeOut=(EditText)findViewById(R.id.et_charolasLargeOut);
		eCharolaSmallIn=(EditText)findViewById(R.id.et_charolasSmallIn);
		eCharolaSmallOut=(EditText)findViewById(R.id.et_charolasSmallOut);
		
		// Only the last field listens for Enter, as the end of the form; the keyboard is hidden
		// before sending.
		eCharolaSmallOut.setOnKeyListener(new View.OnKeyListener()
		{	
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				if((event.getAction()==KeyEvent.ACTION_DOWN)&&(keyCode==KeyEvent.KEYCODE_ENTER))
				{
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		            imm.hideSoftInputFromWindow(eCharolaSmallOut.getWindowToken(), 0);
					if(!sending)
					{
						sending=true;
						sendInfo();
					}
					return true;
				}
				else
					return false;
			}
		});
		
		Bundle datos=getIntent().getExtras();	
		if(datos!=null)
		{
			// Stays the empty string when the intent has no extras.
			operation=(String)datos.get("operation");
		}
		
	}
	public void sendInfo()
	{
		// A blank or whitespace-only field counts as 0; any other input is passed untrimmed and
		// unchecked.
		if(eCharolaLargeIn.getText().toString().trim().length()==0)
			sCharolaLargeIn="0";
		else
			sCharolaLargeIn=""+eCharolaLargeIn.getText().toString();
		
		if(eCharolaLargeOut.getText().toString().trim().length()==0)
			sCharolaLargeOut="0";
		else
			sCharolaLargeOut=""+eCharolaLargeOut.getText().toString();		
		
		if(eCharolaSmallIn.getText().toString().trim().length()==0)
			sCharolaSmallIn="0";
		else
			sCharolaSmallIn=""+eCharolaSmallIn.getText().toString();		
		
		if(eCharolaSmallOut.getText().toString().trim().length()==0)
			sCharolaSmallOut="0";
		else
			sCharolaSmallOut=""+eCharolaSmallOut.getText().toString();
		
		if(deliveryCustomer.oDeliveryCustomer!=null)
		{
			// With large in 3, large out blank, small in 2 and small out 1, the text sent is
			// "3|0|2|1".
			deliveryCustomer.oDeliveryCustomer.saveOrder(""+operation,""+sCharolaLargeIn+"|"+sCharolaLargeOut+"|"+sCharolaSmallIn+"|"+sCharolaSmallOut);
			finish();
			overridePendingTransition(R.anim.right_in, R.anim.right_out);
		}
		else
		{
			sending=false;
		}
	}	
	@Override
	public void onClick(View v)
	{
	}
	public void onItemClick(AdapterView<?> parent, View view, int position, long idLong)
	{
		
	}
	@Override
	public void onBackPressed()
	{
		finish();
		overridePendingTransition(R.anim.right_in, R.anim.right_out);
	}
}
