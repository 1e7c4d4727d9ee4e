/*
 * Shows one delivery customer's details and a seven-row menu of delivery outcomes, then records
 * the chosen outcome. The customer's code, store, manager, address and phone come from the
 * "customerInfo" extra. The first two rows open deliveryCharolas with an operation code. The other
 * five rows call saveOrder, which inserts an "orders" row. sendOrder then reads that row back
 * through getOrder and posts it from a worker thread. A handler on the UI thread reads the reply,
 * marks the row sent through verifySend, refreshes deliveryList and closes the screen. The sending
 * flag links these steps: it blocks a second save and closing by the button until the reply
 * arrives.
 */
package com.veldeza.pmarket3;

import adapter.veldeza.pmarket.ad_main;
import adapter.veldeza.pmarket.ad_menu2;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import bd.veldeza.pmarket.bdAdapter;
import bd.veldeza.pmarket.bdFunctions;

import java.util.ArrayList;

import utils.veldeza.pmarket.Post;
import utils.veldeza.pmarket.utilidades;

public class deliveryCustomer extends Activity implements View.OnClickListener
        , AdapterView.OnItemClickListener {
    ImageView bt_close;
    LinearLayout panel_traslucido, panel_road;
    ad_menu2 adapterRoad;
    Context mContext;
    String[][] roads;
    boolean routeOn = false;
    ad_main adapterMenu;
    ListView op_main, op_roads;
    TextView tv_customerCode, tv_customerStore, tv_customerManager, tv_address, tv_call;

    ArrayList<String> elements, elements2;
    public ProgressBar progressBar;
    /**
     * result is written by the worker thread in sendOrder and read by its handler. It is reset to
     * null before each send, so null there means no reply was received.
     */
    String result = "", selectedVisitDay = "";
    /**
     * order holds the 13 columns of the saved row as returned by getOrder, and the worker thread
     * reads fixed indexes from it. customerInfo holds the values read from the intent extra at
     * indexes 0 to 4.
     */
    String[] order, customerInfo = null;
    /**
     * Static handle to the most recently created instance, assigned in onCreate.
     */
    public static deliveryCustomer oDeliveryCustomer;
    /**
     * sending is set true after an outcome row is chosen and cleared in the send handler. While it
     * is true, the failure rows and the close button are ignored.
     */
    boolean sending = false;
    String concept = "";

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.delivery_customer);

        mContext = this;
        // Publishes this instance through the static field so that other code can reach it.
        oDeliveryCustomer = this;
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        tv_customerCode = (TextView) findViewById(R.id.t_customerCode);
        tv_customerStore = (TextView) findViewById(R.id.t_customerStore);
        tv_customerManager = (TextView) findViewById(R.id.t_customerManager);
        tv_address = (TextView) findViewById(R.id.t_address);

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            customerInfo = (String[]) extras.get("customerInfo");
            // customerInfo indexes are 0 code, 1 store, 2 manager, 3 address and 4 phone. Index 4
            // also supplies the number dialed by the call link.
            if (customerInfo != null) {
                tv_customerCode.setText("" + customerInfo[0]);
                tv_customerStore.setText("" + customerInfo[1]);
                tv_customerManager.setText("" + customerInfo[2]);
                tv_address.setText("" + customerInfo[3]);
                // A phone value of "0" or "" hides the call link, so a customer without a number
                // cannot be dialed.
                if (customerInfo[4].equalsIgnoreCase("0") || customerInfo[4].equalsIgnoreCase("")) {
                    findViewById(R.id.tv_call).setVisibility(View.INVISIBLE);
                }
            }
        }
        panel_traslucido = (LinearLayout) findViewById(R.id.panel_traslucido);
        panel_road = (LinearLayout) findViewById(R.id.panel_road);
        bt_close = (ImageView) findViewById(R.id.bt_close);
        bt_close.setOnClickListener(this);
        // The touch listener returns true for every event, so the click listener set on the line
        // above never fires and onClick stays empty. Closing happens here on ACTION_UP, not
        // through a click.
        bt_close.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent me) {
                switch (me.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        bt_close.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_close1));
                        break;
                    case MotionEvent.ACTION_UP:
                        bt_close.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_close0));
                        // Closing is refused while an outcome is being sent, so the reply handler
                        // still has this activity to report to.
                        if (!sending) {
                            finish();
                            overridePendingTransition(R.anim.right_in, R.anim.right_out);
                        }
                        break;
                    case MotionEvent.ACTION_OUTSIDE:
                        bt_close.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bt_close0));
                        break;
                }
                return true;
            }
        });

        tv_call = (TextView) findViewById(R.id.tv_call);
        tv_call.setOnClickListener(this);
        // The call is placed on ACTION_UP after two toasts. It dials whatever is stored in
        // customerInfo[4] with an ACTION_CALL intent.
        tv_call.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent me) {
                switch (me.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        tv_call.setTextColor(Color.rgb(255, 255, 53));
                        break;
                    case MotionEvent.ACTION_UP:
                        tv_call.setTextColor(Color.WHITE);
                        Toast.makeText(deliveryCustomer.this, "" + getResources().getString(R.string.costo_de_llamada), Toast.LENGTH_SHORT).show();
                        Toast.makeText(deliveryCustomer.this, getResources().getString(R.string.llamando) + " " + customerInfo[1], Toast.LENGTH_SHORT).show();
                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                        callIntent.setData(Uri.parse("tel:" + customerInfo[4]));
                        startActivity(callIntent);

                        break;
                    case MotionEvent.ACTION_OUTSIDE:
                        tv_call.setTextColor(Color.WHITE);
                        break;
                }
                return true;
            }
        });


        panel_traslucido.setOnClickListener(this);
        // Any touch-down on the translucent overlay hides both the overlay and the road panel and
        // clears routeOn.
        panel_traslucido.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent me) {
                switch (me.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        panel_road.setVisibility(View.INVISIBLE);
                        panel_traslucido.setVisibility(View.INVISIBLE);
                        routeOn = false;
                        break;
                }
                return true;
            }
        });

        op_main = (ListView) findViewById(R.id.lm_principal);
        op_main.setOnItemClickListener(this);
        // The three parallel collections share one index per menu row: a title in elements, a
        // subtitle in elements2 and an icon in images. Those indexes are the positions handled in
        // onItemClick, so the order of the adds must match that switch.
        int size = 7;
        elements = new ArrayList<String>(size);
        elements2 = new ArrayList<String>(size);
        Bitmap[] images = new Bitmap[size];

        elements.add("" + getResources().getString(R.string.delivery_menu_exitosa));
        elements2.add("" + getResources().getString(R.string.delivery_submenu_efectiva));
        images[0] = BitmapFactory.decodeResource(getResources(), R.drawable.icol_ok);

        elements.add("" + getResources().getString(R.string.delivery_menu_parcial));
        elements2.add("" + getResources().getString(R.string.delivery_submenu_efectiva));
        images[1] = BitmapFactory.decodeResource(getResources(), R.drawable.icol_ok);

        elements.add("" + getResources().getString(R.string.delivery_menu_cerrado));
        elements2.add("" + getResources().getString(R.string.emenu_noefectiva));
        images[2] = BitmapFactory.decodeResource(getResources(), R.drawable.icol_fail);

        elements.add("" + getResources().getString(R.string.delivery_menu_sin_dinero));
        elements2.add("" + getResources().getString(R.string.emenu_noefectiva));
        images[3] = BitmapFactory.decodeResource(getResources(), R.drawable.icol_fail);

        elements.add("" + getResources().getString(R.string.delivery_menu_pedido_equivocado));
        elements2.add("" + getResources().getString(R.string.emenu_noefectiva));
        images[4] = BitmapFactory.decodeResource(getResources(), R.drawable.icol_fail);

        elements.add("" + getResources().getString(R.string.delivery_menu_no_pedido));
        elements2.add("" + getResources().getString(R.string.emenu_noefectiva));
        images[5] = BitmapFactory.decodeResource(getResources(), R.drawable.icol_fail);

        elements.add("" + getResources().getString(R.string.delivery_menu_direccion_errada));
        elements2.add("" + getResources().getString(R.string.emenu_noefectiva));
        images[6] = BitmapFactory.decodeResource(getResources(), R.drawable.icol_fail);

        // The adapter receives the titles, subtitles and icons together. Adding a row means
        // growing size and adding one entry to each collection.
        adapterMenu = new ad_main(this, android.R.layout.simple_list_item_1, elements, elements2, images);
        op_main.setAdapter(adapterMenu);

    }

    public void onItemClick(AdapterView<?> parent, View v, int position,
                            long id) {
        // Positions 0 and 1 open deliveryCharolas. Positions 2 to 6 save operation "8", using the
        // same string resource as the row's title as the observation.
        if (parent.getId() == op_main.getId()) {
            if (position == 0) {// entregas exitosas
                Intent intent = new Intent(this, deliveryCharolas.class);
                // The operation extra differs between the two rows: "4" for position 0 and "9" for
                // position 1.
                intent.putExtra("operation", "4");
                startActivity(intent);
                overridePendingTransition(R.anim.left_in, R.anim.left_out);
            } else if (position == 1) {// entregas parciales
                Intent intent = new Intent(this, deliveryCharolas.class);
                intent.putExtra("operation", "9");
                startActivity(intent);
                overridePendingTransition(R.anim.left_in, R.anim.left_out);
            } else if (position == 2) {
                // The flag is set only after saveOrder returns, so a tap during an ongoing send
                // starts no second insert.
                if (!sending) {
                    saveOrder("8", "" + getResources().getString(R.string.delivery_menu_cerrado));
                    sending = true;
                }
            } else if (position == 3) {
                if (!sending) {
                    saveOrder("8", "" + getResources().getString(R.string.delivery_menu_sin_dinero));
                    sending = true;
                }
            } else if (position == 4) {
                if (!sending) {
                    saveOrder("8", "" + getResources().getString(R.string.delivery_menu_pedido_equivocado));
                    sending = true;
                }
            } else if (position == 5) {
                if (!sending) {
                    saveOrder("8", "" + getResources().getString(R.string.delivery_menu_no_pedido));
                    sending = true;
                }
            } else if (position == 6) {
                if (!sending) {
                    saveOrder("8", "" + getResources().getString(R.string.delivery_menu_direccion_errada));
                    sending = true;
                }
            }
        }
    }

    public void onClick(View v) {


    }

    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.right_in, R.anim.right_out);
    }

    /**
     * Builds one "orders" row from the customer code, the concept text, the seller code
     * (getMyInfoParam index 0), and the stored "latitude" and "longitude" params. The row also
     * gets the current date time, priority "0", sent "0" and idOrderServer "0". The concept
     * parameter hides the field of the same name.
     */
    public void saveOrder(String operacion, String concept) {
        long id_Order = 0;

        try {
            bdFunctions oBdFunctions = new bdFunctions();
            String sellerCode = oBdFunctions.getMyInfoParam(mContext, 0);
            String latitud = oBdFunctions.getParams(mContext, "latitude");
            String longitud = oBdFunctions.getParams(mContext, "longitude");

            // The database is opened here and closed after the insert. If an exception is thrown
            // first, the error toast is shown and id_Order stays 0.
            bdAdapter odbAdapter = bdAdapter.getDBAdapterInstance(getApplicationContext());
            odbAdapter.openDataBase();

            utilidades oUtilidades = new utilidades();
            ContentValues cv = new ContentValues();
            cv.put("dateOrder", oUtilidades.getDateTime());
            cv.put("customerCode", customerInfo[0]);
            cv.put("observation", concept);
            cv.put("latitude", latitud);
            cv.put("longitude", longitud);
            cv.put("sellerCode", "" + sellerCode);
            cv.put("operation", "" + operacion);
            cv.put("priority", "0");
            cv.put("sent", "0");
            cv.put("idOrderServer", "0");

            // The insert returns the new row id. Only an id above 0 leads on to sendOrder, so a
            // failed insert sends nothing.
            id_Order = odbAdapter.insertarRegistrosEnDB("orders", null, cv);


            Toast.makeText(this, "" + getResources().getString(R.string.pedido_guardado), Toast.LENGTH_SHORT).show();
            odbAdapter.close();
        } catch (Exception ex) {
            Toast.makeText(this, " Error " + ex, Toast.LENGTH_SHORT).show();
        }

        if (id_Order > 0) {
            sendOrder(id_Order);
        }
    }

    /**
     * Loads the saved row on the UI thread, shows the progress bar and starts a worker thread only
     * when the row has columns. The worker posts the row and then signals the handler with an
     * empty message.
     */
    public void sendOrder(long id_order) {

        Runnable runnable = new Runnable() {
            // A Handler created without a looper binds to the thread that builds this Runnable,
            // which is the UI thread. As a result, handleMessage can touch views and show toasts.
            Handler myHandle = new Handler() {
                public void handleMessage(Message msg) {
                    sending = false;
                    // The reply is handled by cases. A null reply or "Fail" gives a
                    // connection-error toast. An empty reply or "notValid" shows nothing. A reply
                    // starting with "<!" gives an "Error 404" toast. A reply starting with "OK"
                    // marks the row as sent. In every case sending is cleared and the activity
                    // finishes.
                    if (result != null && !result.equalsIgnoreCase("Fail")) {
                        progressBar.setVisibility(View.INVISIBLE);
                        if (!result.equalsIgnoreCase("")) {
                            if (result.startsWith("<!")) {
                                Toast.makeText(mContext, "Error 404",
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                if (!result.equalsIgnoreCase("notValid")) {
                                    if (result.startsWith("OK")) {
                                        utilidades oUtilidades = new utilidades();
                                        // reply fields: status|local order id|server order id
                                        String[] params = oUtilidades.segmentarBy(result + '|', '|');
                                        verifySend(params[1], params[2]);
                                        Toast.makeText(mContext, "" + getResources().getString(R.string.pedido_enviado), Toast.LENGTH_SHORT).show();
                                        // The delivery list is reloaded only when its static
                                        // instance is set.
                                        if (deliveryList.oDeliveryList != null) {
                                            deliveryList.oDeliveryList.loadCustomers(0);
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        progressBar.setVisibility(View.INVISIBLE);
                        Toast.makeText(mContext, "" + getResources().getString(R.string.error_de_conexion), Toast.LENGTH_SHORT).show();
                    }
                    // The activity finishes whatever the reply was, so a failed send also leaves
                    // this screen.
                    finish();
                }
            };

            public void run() {
                bdFunctions oBdFunctions = new bdFunctions();

                // The POST fields are added as alternating name and value entries. Each value
                // comes from a fixed column of the saved row: 1 date, 4 and 5 coordinates, 11
                // seller, 2 customer, 3 observation, 6 operation, 7 priority and 0 local id.
                ArrayList<String> parametros = new ArrayList<String>();

                parametros.add("mobileDate");
                parametros.add("" + order[1]);
                parametros.add("latitude");
                parametros.add("" + order[4]);
                parametros.add("longitude");
                parametros.add("" + order[5]);
                parametros.add("sellerCode");
                parametros.add("" + order[11]);
                parametros.add("customerCode");
                parametros.add("" + order[2]);
                parametros.add("comments");
                parametros.add("" + order[3]);
                parametros.add("operation");
                parametros.add("" + order[6]);
                parametros.add("priority");
                parametros.add("" + order[7]);
                parametros.add("mobileOrder");
                parametros.add("" + order[0]);
                parametros.add("database");
                parametros.add("" + oBdFunctions.getParams(mContext, "databaseServer"));

                try {
                    Post post = new Post();
                    // The endpoint is the stored "urlAsigned" param followed by the send_order.php
                    // path.
                    result = post.getServerData(
                            parametros,
                            oBdFunctions.getParams(mContext, "urlAsigned")
                                    + "/mobile_sp/send_order.php");
                } catch (Exception ex1) {
                }
                myHandle.sendEmptyMessage(0);
            }
        };
        // Cleared before the thread starts, so a reply from an earlier send cannot be mistaken for
        // this one.
        result = null;
        progressBar.setVisibility(View.VISIBLE);
        order = getOrder(id_order);
        if (order.length > 0) {
            new Thread(runnable).start();
        }
    }

    /**
     * Sets sent to "1" and stores the server id on the "orders" row whose idorders equals ind. Any
     * database error is ignored, so the row then stays unsent.
     */
    public void verifySend(String ind, String id_server) {
        try {

            bdAdapter odbAdapter = bdAdapter.getDBAdapterInstance(this);
            odbAdapter.openDataBase();
            ContentValues cv = new ContentValues();
            cv.put("sent", "1");
            cv.put("idOrderServer", id_server);
            String[] args = {"" + ind};
            odbAdapter.updateRecordsInDB("orders", cv,
                    "idorders=?", args);
            odbAdapter.close();
        } catch (Exception e) {
        }
    }

    /**
     * Returns the row's first 13 columns, in table-definition order, as strings. It returns null
     * when no row matches or when an exception is thrown, and the column indexes used in sendOrder
     * depend on that order.
     */
    public String[] getOrder(long id_order) {
        String[] response = null;

        bdAdapter odbAdapter = bdAdapter.getDBAdapterInstance(this);
        try {
            odbAdapter.openDataBase();

            // The numeric id is placed in the SQL text as a quoted literal rather than a bound
            // argument.
            String query = "select * from orders Where " + "(idorders='"
                    + id_order + "');";

            Cursor cursor = odbAdapter.selectRecordsFromDB(query, null);
            if (cursor.moveToFirst()) {
                response = new String[13];
                // The id identifies a single row. If several rows matched, each later row would
                // overwrite the array, leaving the last one.
                do {
                    for (int f = 0; f < 13; f++) {

                        response[f] = cursor.getString(f);
                    }
                } while (cursor.moveToNext());
            }
            // The cursor and database are closed only on the normal path. The catch block just
            // returns whatever response holds.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            odbAdapter.close();
        } catch (Exception e) {
        }
        return response;
    }


}
