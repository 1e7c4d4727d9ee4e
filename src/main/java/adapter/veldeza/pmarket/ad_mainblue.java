/*
 * Binds each row, built from the fila_mainblue layout, to a title from elements, a subtitle from
 * elements2 and a bitmap from draw, all taken at the same position. A position flagged through
 * changeColor is stored in pos_marc. getView reads that flag when it binds the row and draws the
 * title in a fixed RGB colour. The TextViews it creates are kept in opcion1 and opcion2 under
 * their position.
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

public class ad_mainblue extends ArrayAdapter<String>
{
	Context context;
	ArrayList<String> elements;
	ArrayList<String> elements2;
	Bitmap []draw;
	int []pos_marc;
	TextView []opcion1;
	TextView []opcion2;
	int sizeElements=0;
	/**
	 * pos_marc, opcion1 and opcion2 are sized from elements only here, so a position passed to
	 * changeColor must be below that count.
	 */
	public ad_mainblue(Context context, int resource, ArrayList<String> elements,ArrayList<String> elements2,Bitmap draw[])
	{
		super(context,resource,elements);
		this.context = context;
		this.elements = elements;
		this.elements2 = elements2;
		this.sizeElements = elements.size();
		this.draw = draw;
		pos_marc = new int[sizeElements];
		opcion1 = new TextView[sizeElements];
		opcion2 = new TextView[sizeElements];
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
	
		// A new row is inflated on every call and convertView is not used, so an unflagged row
		// always shows the layout's own title colour.
		View view = View.inflate(context, R.layout.fila_mainblue,null);
		String dato= elements.get(position);
		String dato2= elements2.get(position);
		opcion1[position]=(TextView)view.findViewById(R.id.t_opcion);
		opcion2[position]=(TextView)view.findViewById(R.id.t_opcion2);
		ImageView imagen = (ImageView)view.findViewById(R.id.im_opcion); 
		opcion1[position].setText(dato);
		opcion2[position].setText(dato2);	
		imagen.setImageBitmap(draw[position]);
		if(pos_marc[position]==1)
		{
			opcion1[position].setTextColor(Color.rgb(79, 168, 210));
		}
		return view;
	}
	/**
	 * Only records the flag; the row shows the colour once the list rebinds it.
	 */
	public void changeColor(int pos)
	{
		pos_marc[pos]=1;
	}
}
