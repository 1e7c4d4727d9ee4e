/*
 * Shows one page of the catalog slider with a product's text, formatted price and image. create()
 * puts the page number, the price formatted with a currency sign, the text and the bitmap into the
 * fragment's arguments. onCreate reads them into fields, and onCreateView binds them to the page
 * layout. Releasing a touch on the image calls catalog.oCatalog.mostrarLector(0), passing 0
 * whatever the page.
 */
package config.veldeza.pmarket;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldeza.pmarket3.R;
import com.veldeza.pmarket3.catalog;

import java.math.BigDecimal;
import java.text.DecimalFormat;

/**
 * android.app.Fragment needs API 11, which this annotation declares for lint.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class screenCatalogSliderFragment extends Fragment implements View.OnClickListener
{
	/**
	 * Argument key for the page number, read back in onCreate and returned by getPageNumber.
	 */
	public static final String ARG_PAGE = "page";
	public String texto = "";
	public String my_price = "";
	public Bitmap my_image = null;
 
    private int mPageNumber;
    
    @SuppressLint("NewApi")
	
	public static screenCatalogSliderFragment create(int pageNumber, String txt, String price, Bitmap image)
    {
    	
    	// The pattern groups thousands and keeps at most two decimals, dropping trailing zeros, so
    	// "1500" becomes "1,500" and "1234.5" becomes "1,234.5". Grouping and decimal symbols
    	// follow the default locale.
    	DecimalFormat formateador2 = new DecimalFormat("##,###.##");
    	// A price that is not numeric makes parseDouble throw, so create fails. DecimalFormat
    	// rounds half-even to two places, so "19.999" formats as "20".
    	BigDecimal  bd_price = new BigDecimal(Double.parseDouble(price));
		
        screenCatalogSliderFragment fragment = new screenCatalogSliderFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, pageNumber);
        // Text, price and image go into the arguments with the page number, so each page keeps
        // its own and gets them back when it is recreated.
        args.putString("price", "$"+formateador2.format(bd_price));
        args.putString("text", txt);
        args.putParcelable("image", image);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework recreates fragments through this no-argument constructor and then restores the
     * saved arguments.
     */
    public screenCatalogSliderFragment()
    {
    	
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Arguments are expected to come from create(). A fragment built any other way has no
        // arguments, and these reads would fail.
        mPageNumber = getArguments().getInt(ARG_PAGE);
        texto = getArguments().getString("text");
        my_price = getArguments().getString("price");
        my_image = getArguments().getParcelable("image");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
    	
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_catalog_page, container, false);
        ((TextView) rootView.findViewById(R.id.text1)).setText(""+texto);
        ((TextView) rootView.findViewById(R.id.price)).setText(""+my_price);
        ImageView imagen = (ImageView) rootView.findViewById(R.id.image_product);
        imagen.setImageBitmap(my_image);
        imagen.setOnClickListener(this);
        // Returning true consumes every event, so the click listener set above never fires.
        // ACTION_UP runs on every lift of the finger, including the end of a drag across the
        // image.
        imagen.setOnTouchListener(new View.OnTouchListener()
        {
        	@Override
        	public boolean onTouch(View v, MotionEvent event)
        	{
        		switch (event.getAction())
        		{
        			case MotionEvent.ACTION_UP:
        				Log.d("SI","SI");	
        				catalog.oCatalog.mostrarLector(0);
        				break;
        		}
        	return true;
        	}
        	});
 
        return rootView;
    }

    public int getPageNumber()
    {
        return mPageNumber;
    }
	
    @Override
    public void onClick(View view)
    {
    }
   
}
