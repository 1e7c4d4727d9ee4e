/*
 * Binds each row of the fila_menu3 layout to three strings from elements, elements2 and elements3
 * and the bitmap in draw, all at the same position. Two sources can colour the title. A mark of 1
 * in pos_marc, set through changeColor, gives the first colour and the img_ok drawable. Otherwise
 * a colors entry that parses to 1 gives a second colour over the row's own bitmap. clearAdapter
 * empties the three text lists and refreshes the list.
 */
package adapter.veldeza.pmarket;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldeza.pmarket3.R;

import java.util.ArrayList;

public class ad_menu3c extends ArrayAdapter<String>
{
	Context context;
	ArrayList<String> elements;
	ArrayList<String> elements2;
	ArrayList<String> elements3;
	ArrayList<String> colors;
	Bitmap []draw;
	int []pos_marc;
	TextView []opcion1;
	TextView []opcion2;
	TextView []opcion3;
	int sizeElements=0;
	/**
	 * Every list passed in, colors included, is read at each position of elements, so none may be
	 * shorter.
	 */
	public ad_menu3c(Context context, int resource, ArrayList<String> elements,ArrayList<String> elements2,ArrayList<String> elements3,ArrayList<String> colors,Bitmap draw[])
	{
		super(context,resource,elements);
		this.context = context;
		this.elements = elements;
		this.elements2 = elements2;
		this.elements3 = elements3;
		this.colors = colors;
		this.sizeElements = elements.size();
		this.draw = draw;
		pos_marc = new int[sizeElements];
		opcion1 = new TextView[sizeElements];
		opcion2 = new TextView[sizeElements];
		opcion3 = new TextView[sizeElements];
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
	
		View view = View.inflate(context, R.layout.fila_menu3,null);
		String dato= elements.get(position);
		String dato2= elements2.get(position);
		String dato3= elements3.get(position);
		opcion1[position]=(TextView)view.findViewById(R.id.t_opcion);
		opcion2[position]=(TextView)view.findViewById(R.id.t_opcion2);
		opcion3[position]=(TextView)view.findViewById(R.id.t_opcion3);
		
		ImageView imagen = (ImageView)view.findViewById(R.id.im_opcion); 
		opcion1[position].setText(dato);
		opcion2[position].setText(dato2);
		opcion3[position].setText(dato3);
		
		// A mark of 1 takes precedence: the title gets the marked colour, img_ok replaces the
		// bitmap, and colors is not read for that row.
		if(pos_marc[position]==1)			
		{
			opcion1[position].setTextColor(Color.rgb(255, 102, 51));
			imagen.setImageBitmap(BitmapFactory.decodeResource(context.getApplicationContext().getResources(), R.drawable.img_ok));
		}
		else
		{
			imagen.setImageBitmap(draw[position]);
			// A marked row keeps its highlight. A null entry becomes "null" and, like any
			// non-numeric entry, makes parseInt throw NumberFormatException.
			int color= Integer.parseInt(""+colors.get(position));
			// Only a parsed value of 1 applies the second colour. "1" and "01" both parse to 1,
			// while "0" or "2" leave the layout's default colour.
			if(color==1)
				opcion1[position].setTextColor(Color.rgb(255, 92, 38));
		}
		
		return view;
	}
	/**
	 * Any int may be stored, but only 1 marks the row. The refresh makes the list rebind its rows
	 * so the change shows at once.
	 */
	public void changeColor(int pos,int value)
	{
		pos_marc[pos]=value;
		notifyDataSetChanged();
	}
	public void clearAdapter()
	{
		this.elements.clear();
		this.elements2.clear();
		this.elements3.clear();
		notifyDataSetChanged();
	}
	
}
