/*
 * Binds each row of a one-line list, built from the fila_menu layout, to the text in elements and
 * the bitmap in draw at the same position. It keeps no per-row state.
 */
package adapter.veldeza.pmarket;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldeza.pmarket3.R;

import java.util.ArrayList;

public class ad_menu extends ArrayAdapter<String>
{
	Context context;
	ArrayList<String> elements;
	Bitmap []draw;

	public ad_menu(Context context, int resource, ArrayList<String> elements,Bitmap draw[])
	{
		super(context,resource,elements);
		this.context = context;
		this.elements = elements;
		this.draw = draw;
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
		// Returns the first match for a repeated string and -1 for one that is not in the list.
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
		// draw must hold at least as many bitmaps as elements has strings.
		imagen.setImageBitmap(draw[position]);
		return view;
	}
}
