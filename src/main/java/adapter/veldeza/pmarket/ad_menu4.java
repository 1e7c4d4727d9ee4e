/*
 * Binds each row of the fila_menu4 layout to three strings from elements, elements2 and elements3
 * and the bitmap in draw, all at the same position. A row whose pos_marc entry is 1 shows its
 * third text in a fixed RGB colour and the ico_customer drawable in place of its bitmap. pos_marc
 * is package-visible and has no setter in this class, and its entries start at 0. clearAdapter
 * empties the three lists and refreshes, leaving zero rows.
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

public class ad_menu4 extends ArrayAdapter<String>
{
	Context context;
	ArrayList<String> elements;
	ArrayList<String> elements2;
	ArrayList<String> elements3;
	Bitmap []draw;
	int []pos_marc;
	TextView []opcion1;
	TextView []opcion2;
	TextView []opcion3;
	int sizeElements=0;
	/**
	 * The three string lists and draw are all read at each position of elements, so none may be
	 * shorter than elements.
	 */
	public ad_menu4(Context context, int resource, ArrayList<String> elements,ArrayList<String> elements2,ArrayList<String> elements3,Bitmap draw[])
	{
		super(context,resource,elements);
		this.context = context;
		this.elements = elements;
		this.elements2 = elements2;
		this.elements3 = elements3;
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
	
		View view = View.inflate(context, R.layout.fila_menu4,null);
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
		
		// Unlike the other marked layouts, the mark recolours the third text, not the first. An
		// unmarked row is freshly inflated and keeps the layout's colours.
		if(pos_marc[position]==1)
		{
			opcion3[position].setTextColor(Color.rgb(79, 168, 210));
			imagen.setImageBitmap(BitmapFactory.decodeResource(context.getApplicationContext().getResources(), R.drawable.ico_customer));
		}
		else
			imagen.setImageBitmap(draw[position]);
			
		return view;
	}
	
	public void clearAdapter()
	{
		// getCount reads elements, so the list reports zero rows after this.
		this.elements.clear();
		this.elements2.clear();
		this.elements3.clear();
		notifyDataSetChanged();
	}
	
}
