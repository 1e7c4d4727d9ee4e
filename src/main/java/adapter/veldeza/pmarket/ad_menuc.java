/*
 * Binds each row of the fila_menu layout to the text in elements and the bitmap in draw at the
 * same position. Rows whose colors entry parses to 1 get a fixed grey text colour.
 */
package adapter.veldeza.pmarket;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldeza.pmarket3.R;

import java.util.ArrayList;

public class ad_menuc extends ArrayAdapter<String>
{
	Context context;
	ArrayList<String> elements;
	ArrayList<String> colors;
	Bitmap []draw;

	/**
	 * colors and draw are both read at each position of elements, so neither may be shorter.
	 */
	public ad_menuc(Context context, int resource, ArrayList<String> elements,ArrayList<String> colors,Bitmap draw[])
	{
		super(context,resource,elements);
		this.context = context;
		this.elements = elements;
		this.draw = draw;
		this.colors= colors;
	}
	@Override
	public int getCount() 
	{	
		return elements.size();
	}
	@Override
	public String getItem(int position) 
	{
		return elements.get(position);
	}
	@Override
	public int getPosition(String item) 
	{
		return elements.indexOf(item);
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
	
		View view = View.inflate(context, R.layout.fila_menu,null);
		String dato= elements.get(position);
		TextView opcion = (TextView)view.findViewById(R.id.t_opcion);
		ImageView imagen = (ImageView)view.findViewById(R.id.im_opcion); 
		opcion.setText(dato);	
		imagen.setImageBitmap(draw[position]);
		// Parsed on every bind, so each colors entry must be text that parseInt accepts. "1" or
		// "01" apply the grey, and any other number leaves the freshly inflated row's default
		// colour.
		int color= Integer.parseInt(""+colors.get(position));
		if(color==1)
			opcion.setTextColor(Color.rgb(119, 119, 119));
		return view;
	}
}
