/*
 * Shows a menu of six report entries, all with the same icon, and opens a separate report screen
 * when one is tapped. onCreate builds the label list and the bitmap array in matching order and
 * hands both to ad_menu, so a row's position is the index that onItemClick switches on. The close
 * image and the back key both finish the activity with the same right-slide animation, and the
 * close image swaps its bitmap while it is pressed.
 */
package reports.veldeza.pmarket;

import adapter.veldeza.pmarket.ad_menu;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.veldeza.pmarket3.R;

import java.util.ArrayList;

public class reportList extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private ImageView bt_close;
	ListView listViewM_Principal;
	ad_menu adapterMenu;

	/* Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report_list);

		// Imagen
		bt_close = (ImageView) findViewById(R.id.bt_close);
		bt_close.setOnClickListener(this);
		// The touch listener returns true for every event, so it consumes the whole gesture and
		// closing happens here on ACTION_UP rather than through onClick; ACTION_DOWN shows the
		// pressed bitmap and UP or OUTSIDE restore the normal one.
		bt_close.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					bt_close.setImageBitmap(BitmapFactory.decodeResource(
							getResources(), R.drawable.bt_close1));
					break;
				case MotionEvent.ACTION_OUTSIDE:
					bt_close.setImageBitmap(BitmapFactory.decodeResource(
							getResources(), R.drawable.bt_close0));
					break;
				case MotionEvent.ACTION_UP:
					bt_close.setImageBitmap(BitmapFactory.decodeResource(
							getResources(), R.drawable.bt_close0));
					finish();
					// overridePendingTransition takes effect only when called right after finish
					// or startActivity, so it must stay directly after that call.
					overridePendingTransition(R.anim.right_in, R.anim.right_out);
					break;
				}
				return true;
			}
		});

		// Cargando lista de menu
		ArrayList<String> elements = new ArrayList<String>(7);
		Bitmap[] images = new Bitmap[6];
		// The order of these six adds fixes the positions that onItemClick maps to report screens,
		// so inserting or reordering an entry requires changing that switch to match.
		elements.add(getResources().getString(R.string.resumen_dia) + "");
		elements.add(getResources().getString(R.string.pedidos_realizados) + "");
		elements.add(getResources().getString(R.string.clientes_atendidos) + "");
		elements.add(getResources().getString(R.string.cumplimiento_dia) + "");
		elements.add(getResources().getString(R.string.ventas_por_proveedor) + "");
		elements.add(getResources().getString(R.string.ventas_por_producto) + "");
		// Each index matches the label at the same position in elements; all six decode the same
		// drawable.
		images[0] = BitmapFactory.decodeResource(getResources(), R.drawable.ico_reports);
		images[1] = BitmapFactory.decodeResource(getResources(), R.drawable.ico_reports);
		images[2] = BitmapFactory.decodeResource(getResources(), R.drawable.ico_reports);
		images[3] = BitmapFactory.decodeResource(getResources(), R.drawable.ico_reports);
		images[4] = BitmapFactory.decodeResource(getResources(), R.drawable.ico_reports);
		images[5] = BitmapFactory.decodeResource(getResources(), R.drawable.ico_reports);
		// The labels and icons are passed as parallel collections indexed by row position.
		adapterMenu = new ad_menu(this, android.R.layout.simple_list_item_1, elements, images);
		listViewM_Principal = (ListView) findViewById(R.id.lm_principal);

		listViewM_Principal.setAdapter(adapterMenu);
		listViewM_Principal.setOnItemClickListener(this);
		// Registering the list makes a long press on a row call onCreateContextMenu.
		registerForContextMenu(listViewM_Principal);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int posicion, long id) {
		// Positions 0 to 5 follow the order of the labels added in onCreate, and any other
		// position does nothing. Each case starts its report activity and then applies the
		// left-slide animation, the opposite direction of the one used when closing.
		switch (posicion) {
		case 0:// Resumen del dia
			Intent intent = new Intent(this, resumeDay.class);
			startActivity(intent);
			overridePendingTransition(R.anim.left_in, R.anim.left_out);
			break;
		case 1:// Pedidos realizados
			Intent intent1 = new Intent(this, ordersList.class);
			startActivity(intent1);
			overridePendingTransition(R.anim.left_in, R.anim.left_out);
			break;
		case 2:// Clientes atendidos
			Intent intent2 = new Intent(this, attendedCustomers.class);
			startActivity(intent2);
			overridePendingTransition(R.anim.left_in, R.anim.left_out);
			break;
		case 3:// Cumplimiento del dia
			Intent intent3 = new Intent(this, billingDay.class);
			startActivity(intent3);
			overridePendingTransition(R.anim.left_in, R.anim.left_out);
			break;
		case 4:
			// Ventas por proveedor
			Intent intent4 = new Intent(this, statsProviders.class);
			startActivity(intent4);
			overridePendingTransition(R.anim.left_in, R.anim.left_out);
			break;
		case 5:
			// Ventas por producto
			Intent intent5 = new Intent(this, statsProducts.class);
			startActivity(intent5);
			overridePendingTransition(R.anim.left_in, R.anim.left_out);
			break;

		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Every context item is reported as handled without any action being taken.
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		int index = 0;
		// AdapterContextMenuInfo is supplied for rows of an AdapterView, so the cast is done only
		// when the long press came from the report list.
		if (v.getId() == R.id.lm_principal) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			index = info.position;
		}

	}

	@Override
	public void onClick(View v) {

	}

	/**
	 * This is the callback method used when the user hits the BACK key.
	 */
	@Override
	public void onBackPressed() {
		// Same finish and right-slide animation as the close image, so both ways out look alike;
		// super.onBackPressed is not called.
		finish();
		overridePendingTransition(R.anim.right_in, R.anim.right_out);
		return;
	}
}
