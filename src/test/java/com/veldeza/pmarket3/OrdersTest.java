/*
 * Walks an order from the product list to the server under Robolectric. Most tests log a seller
 * in, sync, open a customer's product list and add car lines through the same quantity dialog.
 * They then open the car screen to send, edit, empty or print. Helpers find rows by product code
 * rather than position, because adding a line removes that product from the list. Results are read
 * from the app's SQLite tables and the requests the test server recorded; the server property is
 * pointed at a closed port when a send must fail. Worked totals take 19 % tax out of the gross
 * line total.
 */
package com.veldeza.pmarket3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import bd.veldeza.pmarket.bdAdapter;
import bd.veldeza.pmarket.bdFunctions;
import config.veldeza.pmarket.screenCatalogSliderFragment;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import pmarket.standin.StandInServer;
import reports.veldeza.pmarket.postOrderList;
import services.veldeza.pmarket.SenderService;

/** Taking and sending an order: product list, catalogue, car, summary, background sender, ticket. */
public class OrdersTest extends AppTestBase {

    /** Logs the seller in, syncs through the app, and opens productList from customerList's row. */
    private productList openProducts(String password, String visitDay, String customerCode) {
        // The sync after login loads products, customers and prices; one test below also counts
        // its down_productsy.php request.
        sync(login(password));
        // The route code is the first two characters of the visit day, "R1" in "R1 - Lunes".
        Intent day = new Intent(context, customerList.class).putExtra("selectedRouteCode", visitDay.substring(0, 2))
                .putExtra("selectedVisitDay", visitDay);
        customerList customers = Robolectric.buildActivity(customerList.class, day).setup().get();
        ListView list = customers.findViewById(R.id.lm_principal);
        // Taps each row whose first column equals the wanted customer code.
        for (int i = 0; i < customers.customers.length; i++) {
            if (customers.customers[i][0].equals(customerCode)) {
                tap(list, i);
            }
        }
        // The intent customerList started carries the chosen customer into productList.
        return Robolectric.buildActivity(productList.class, next(customers)).setup().get();
    }

    /** A long press on a row: the list shows the context menu that its screen registered. */
    private static void longPress(ListView list, int i) {
        // Robolectric does not lay out list children on its own; populateItems creates them so
        // getChildAt can find the row.
        shadowOf(list).populateItems();
        // getChildAt counts from the first visible row, hence the offset.
        list.showContextMenuForChild(list.getChildAt(i - list.getFirstVisiblePosition()));
        // Runs queued main-thread work so the long press and whatever screen change it causes have
        // taken effect before asserting.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void enter(EditText box) {
        // Only a key-down is sent, which is enough for the screens here to act on Enter.
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /** Fills the quantity dialog that is showing and submits it with Enter in the returns box. */
    private static void order(String quantity, String returns) {
        // The dialog's first box takes the ordered quantity and the second takes returns, or a
        // discount in the catalogue under appMode 2.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        type(dialog.getWindow().getDecorView(), R.id.title, quantity);
        EditText box = dialog.findViewById(R.id.title2);
        box.setText(returns);
        enter(box);
    }

    /**
     * Returns -1 when the code is not listed, which tests use to show that an added product has
     * left the list.
     */
    private static int row(productList activity, String code) {
        for (int i = 0; i < activity.products.length; i++) {
            if (activity.products[i][0].equals(code)) {
                return i;
            }
        }
        return -1;
    }

    private static void addLine(productList activity, String code, String quantity, String returns) {
        tap(activity.findViewById(R.id.lm_principal), row(activity, code));
        order(quantity, returns);
    }

    private static String[] codes(productList activity) {
        String[] out = new String[activity.products.length];
        for (int i = 0; i < out.length; i++) {
            out[i] = activity.products[i][0];
        }
        // Sorting makes the filter assertions independent of list order.
        Arrays.sort(out);
        return out;
    }

    private carList openCar(productList products) {
        // next(products) returns the intent bt_carshop started, which is then built into a
        // carList.
        touch(products, R.id.bt_carshop);
        return Robolectric.buildActivity(carList.class, next(products)).setup().get();
    }

    private double number(String sql, String... args) {
        // Reads the first column of the first row, parsed as a double because totals come back
        // with decimals.
        return Double.parseDouble(rows(sql, args).get(0)[0]);
    }

    @Test
    public void productListShowsPricesSearchAndFilters() {
        productList activity = openProducts("1234", "R1 - Lunes", "1002");
        assertEquals("Minimercado el sol", text(activity, R.id.t_membrete)); // as customerList shows it
        assertEquals(11, activity.products.length);
        ListView list = activity.findViewById(R.id.lm_principal);
        // Gets the row view from the adapter, so the price check does not need the row on screen.
        View line = list.getAdapter().getView(row(activity, "61000"), null, list);
        assertEquals("$2,300", ((TextView) line.findViewById(R.id.t_opcion3)).getText().toString()); // price2

        type(activity.getWindow().getDecorView(), R.id.et_search, "jugo");
        // Search is applied on Enter, and "jugo" matches two of the eleven products.
        enter(activity.findViewById(R.id.et_search));
        assertArrayEquals(new String[] {"70001", "70002"}, codes(activity));

        // Each entry holds a filter position, an optional code to pick in a second-level list
        // (null when the first tap applies the filter directly), and the sorted codes expected
        // afterwards.
        String[][] filters = {{"0", null, "61000", "61004", "61008", "70002"}, {"1", null, "61002", "61007", "70002"},
                {"2", null, "61001", "61004", "61006", "70001"}, {"3", "P3", "70001", "70002"}, {"4", "11", "61001"},
                {"5", "2", "61005", "61006", "61007", "61008"}};
        ListView filter = activity.findViewById(R.id.lm_filter);
        for (String[] f : filters) {
            touch(activity, R.id.bt_filter);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.panel_filter).getVisibility());
            // The first tap chooses the filter; for filters with a second level, lm_filter is
            // refilled from activity.filters, and the row whose column 0 matches is tapped.
            tap(filter, Integer.parseInt(f[0]));
            // The null check ends the loop at once for the first three filters, which apply on the
            // first tap.
            for (int i = 0; f[1] != null && i < activity.filters.length; i++) {
                if (activity.filters[i][0].equals(f[1])) {
                    tap(filter, i);
                }
            }
            assertArrayEquals(f[0], Arrays.copyOfRange(f, 2, f.length), codes(activity));
            // Applying a filter hides the panel again.
            assertEquals(View.INVISIBLE, activity.findViewById(R.id.panel_filter).getVisibility());
        }
        rows("delete from productCategory");
        touch(activity, R.id.bt_filter);
        // With productCategory emptied, filter 4 has no choices to show, so nothing is applied and
        // the panel stays open.
        tap(filter, 4); // no categories to list
        assertEquals(View.VISIBLE, activity.findViewById(R.id.panel_filter).getVisibility());
    }

    @Test
    public void tapAddsAPricedCarLineAndAnEmptyEntryIsRefused() {
        productList activity = openProducts("1234", "R1 - Lunes", "1001"); // price list 1, discount 5 %
        addLine(activity, "61004", "2", "1"); // 5640, its own discount 10 % wins, tax 19, 3 points
        assertEquals(string(R.string.agregado), latestToast());
        String[] car = rows("select ordered, changed, totalOrdered, totalChanged, totalDiscount, totalPoints, totalNeto,"
                + " totalTax from car where customerCode='1001' and productCode='61004'").get(0);
        // Ordered 2 and changed 1; totalOrdered is 2 x 5640 less 10 % = 10152; totalChanged is 1 x
        // 5640; totalDiscount is 564; points are 2 x 3 = 6.
        assertEquals("2 1 10152 5640 564 6", String.join(" ", Arrays.copyOf(car, 6)));
        // Neto is the gross with 19 % tax taken out: 10152 / 1.19 ≈ 8531.09, which leaves tax ≈
        // 1620.91.
        assertEquals(10152 * 100 / 119.0, Double.parseDouble(car[6]), 0.01);
        assertEquals(10152 - 10152 * 100 / 119.0, Double.parseDouble(car[7]), 0.01);
        // Once the line is in the car, the product drops out of the list.
        assertEquals(-1, row(activity, "61004"));
        // t_elements shows the number of car lines in brackets.
        assertEquals("(1)", text(activity, R.id.t_elements));

        // An empty quantity is refused with no_agregado, and the car keeps its single line.
        addLine(activity, "61000", "", "");
        assertEquals(string(R.string.no_agregado), latestToast());
        assertEquals(1, rows("select * from car").size());
    }

    @Test
    public void multiSelectAddsSeveralLinesAtOnce() {
        productList activity = openProducts("1234", "R1 - Lunes", "1002");
        // bt_switch turns on multiple selection, so taps mark rows instead of opening the dialog.
        touch(activity, R.id.bt_switch);
        assertEquals(string(R.string.seleccion_multiple), latestToast());
        ListView list = activity.findViewById(R.id.lm_principal);
        tap(list, row(activity, "61000"));
        tap(list, row(activity, "61005"));
        // The long press opens one dialog titled with the multiple string, and the single quantity
        // typed into it is applied to every marked row.
        longPress(list, row(activity, "70001"));
        assertEquals(string(R.string.multiple), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        order("3", "");
        assertEquals(3, rows("select * from car where customerCode='1002' and ordered=3 and changed=0").size());
        // The 11 products less the 3 now in the car leaves 8.
        assertEquals(8, activity.products.length);
    }

    @Test
    public void cloudButtonDownloadsTheProductsAgain() {
        productList activity = openProducts("1234", "R1 - Lunes", "1002");
        // Emptying the table first means the count of 11 can only come from the new download.
        rows("delete from products");
        touch(activity, R.id.bt_cloud);
        assertTrue(ShadowToast.showedToast(string(R.string.descargando_productos)));
        waitFor(() -> rows("select * from products").size() == 11
                && activity.findViewById(R.id.progressBar).getVisibility() == View.INVISIBLE);
        // Index 1 is read because the login sync made the first request to the same endpoint.
        Map<String, String> request = server.requests("down_productsy.php").get(1);
        assertEquals("V001", request.get("sellerCode"));
        assertEquals("db_empresa1", request.get("database"));
        assertEquals(11, activity.products.length);
    }

    @Test
    public void discountPanelInAppMode2AddsADiscountedLine() {
        productList activity = openProducts("1234", "R1 - Lunes", "1002");
        // appMode 2 makes a long press open the inline discount panel instead of the quantity
        // dialog.
        new bdFunctions().updateParam("appMode", "2", context);
        longPress(activity.findViewById(R.id.lm_principal), row(activity, "61000"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.panel_add).getVisibility());
        assertEquals("Código:61000", text(activity, R.id.t_selectedCode));
        View screen = activity.getWindow().getDecorView();
        type(screen, R.id.et_dcto, "10");
        // The total is worked out on Enter; an empty quantity counts as 0, so the total is 0.
        enter(activity.findViewById(R.id.et_dcto)); // the quantity still empty, as its hint 0
        assertEquals("0", text(activity, R.id.et_total));
        type(screen, R.id.et_venta, "2");
        enter(activity.findViewById(R.id.et_dcto));
        assertEquals("4140", text(activity, R.id.et_total)); // 2 x 2300, less 10 % before tax 19 %
        touch(activity, R.id.l_ok);
        String[] car = rows("select ordered, changed, totalOrdered, totalDiscount, totalPoints, totalChanged, totalNeto"
                + " from car where productCode='61000'").get(0);
        // In this mode the discount percent, 10, is stored in changed, totalDiscount stays 0, and
        // points are 2.
        assertEquals("2 10 4140 0 2", String.join(" ", Arrays.copyOf(car, 5)));
        // totalChanged holds the discount before tax: 4600 / 1.19 ≈ 3865.55 less 4140 / 1.19 ≈
        // 3478.99 gives 386.55.
        assertEquals(386.55, Double.parseDouble(car[5]), 0.01);
        assertEquals(3478.99, Double.parseDouble(car[6]), 0.01);
        // l_ok adds the line and hides the panel.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.panel_add).getVisibility());
    }

    @Test
    public void cataloguePagesShowAndOrderTheirOwnProduct() {
        productList products = openProducts("1234", "R1 - Lunes", "1002");
        touch(products, R.id.bt_catalog);
        catalog activity = Robolectric.buildActivity(catalog.class, next(products)).setup().get();
        ViewPager pager = activity.findViewById(R.id.pager);
        // Each page entry holds the title, the price shown, the product code, the quantity ordered
        // and the expected total: 2 x 2350 = 4700 and 1 x 3420 = 3420; the catalogue price of
        // 61000 differs from the 2300 the product list shows.
        String[][] pages = {{"Chupetas x 25", "$2,350", "61000", "2", "4700"}, {"Choco Break x30", "$3,420", "61001", "1", "3420"}};
        for (int page = 0; page < 2; page++) {
            // The pager keeps several fragments, and their order is not page order, so the loop
            // below picks the one whose page number matches.
            pager.setCurrentItem(page);
            shadowOf(Looper.getMainLooper()).idle();
            View view = null;
            for (Fragment f : activity.getFragmentManager().getFragments()) {
                if (((screenCatalogSliderFragment) f).getPageNumber() == page) {
                    view = f.getView();
                }
            }
            assertEquals(pages[page][0], ((TextView) view.findViewById(R.id.text1)).getText().toString());
            assertEquals(pages[page][1], ((TextView) view.findViewById(R.id.price)).getText().toString());
            View image = view.findViewById(R.id.image_product);
            // An ACTION_UP on the product image alone opens the quantity dialog, titled with that
            // product's name.
            image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
            assertEquals(pages[page][0], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
            order(pages[page][3], "");
            assertEquals(Double.parseDouble(pages[page][4]),
                    number("select totalOrdered from car where customerCode='1002' and productCode=?", pages[page][2]), 0.01);
        }
        // The catalogue shows its own count of car lines.
        assertEquals("(2)", text(activity, R.id.t_elements));
        touch(activity, R.id.bt_carshop);
        Intent car = next(activity);
        assertEquals(carList.class.getName(), car.getComponent().getClassName());
        // Opening the car from the catalogue passes normal mode, order id "0" and the customer
        // row.
        assertEquals("normal", car.getStringExtra("operationMode"));
        assertEquals("0", car.getStringExtra("idOrder"));
        assertEquals("1002", car.getStringArrayExtra("customer")[0]);
    }

    @Test
    public void carLinesShowWithTheTotalAndCanBeEditedDeletedOrEmptied() {
        productList products = openProducts("1234", "R1 - Lunes", "1002");
        addLine(products, "61000", "2", "");
        addLine(products, "61001", "1", ""); // 3400 less its 5 %
        carList activity = openCar(products);
        assertEquals("(2)", text(activity, R.id.t_elements));
        // 4600 for 61000 plus 3230 for 61001 (3400 less 5 %) = 7830.
        assertEquals("$ 7,830", text(activity, R.id.t_route));

        ListView list = activity.findViewById(R.id.lm_principal);
        // The car's product array keeps the code in column 1; whichever row holds 61000 is edited,
        // and the other row is deleted.
        int first = activity.products[0][1].equals("61000") ? 0 : 1;
        tap(list, first);
        // Tapping a car line reopens the quantity dialog, and the new values replace the old ones.
        order("3", "1");
        assertEquals(string(R.string.modificado), latestToast());
        assertEquals("3 1 6900 2300", String.join(" ", rows("select ordered, changed, totalOrdered, totalChanged from car"
                + " where productCode='61000'").get(0)));
        // Returns do not lower the shown total: 6900 + 3230 = 10130, with the 2300 in totalChanged
        // left out.
        assertEquals("$ 10,130", text(activity, R.id.t_route));

        // In the car, a long press deletes the line straight away, with no dialog.
        longPress(list, 1 - first);
        assertEquals(1, rows("select * from car where customerCode='1002'").size());
        assertEquals("(1)", text(activity, R.id.t_elements));

        touch(activity, R.id.b_delete);
        // b_delete asks first, and the positive button empties the car.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(rows("select * from car").isEmpty());
        assertEquals("(0)", text(activity, R.id.t_elements));
    }

    @Test
    public void sendingStoresTheOrderMarksItSentAndEmptiesTheCar() {
        productList products = openProducts("1234", "R1 - Lunes", "1002");
        addLine(products, "61000", "2", "");
        carList activity = openCar(products);
        touch(activity, R.id.bt_carshop);
        // A successful send finishes the car screen, and the product list behind it, as checked at
        // the end.
        waitFor(activity::isFinishing);
        assertEquals(string(R.string.pedido_enviado), latestToast());

        String[] o = rows("select idorders, customerCode, sellerCode, operation, sent, idOrderServer, idPrintOrder, term"
                + " from orders").get(0);
        // Columns 1 to 7 are customer, seller, operation 1, sent 1, server order id 5001, print
        // number 1001 and term 0.
        assertEquals("1002 V001 1 1 5001 1001 0", String.join(" ", Arrays.copyOfRange(o, 1, 8)));
        assertEquals("2 4600 61000", String.join(" ", rows("select ordered, totalOrdered, productCode from orderDetails"
                + " where idorders=?", o[0]).get(0)));
        Map<String, String> sent = server.requests("send_order.php").get(0);
        assertEquals(o[0], sent.get("mobileOrder"));
        assertEquals("1002", sent.get("customerCode"));
        assertEquals("1", sent.get("sellerType"));
        // Content is one pipe-separated record per line ending in ";". Here that is ordered 2,
        // gross 4600, neto 3865.55 and tax 734.454 (4600 less 4600 / 1.19), points 2, then the
        // product code.
        assertTrue(sent.get("content"), sent.get("content").matches("2\\|0\\|0\\|4600\\|0\\|3865.55\\|0\\|734.454\\|2\\|61000;"));
        assertEquals("0", sent.get("term"));
        assertTrue(rows("select * from car").isEmpty());
        assertTrue(products.isFinishing());
    }

    @Test
    public void commentPriorityTermAndDeliveryDateGoWithTheOrder() {
        productList products = openProducts("1234", "R1 - Lunes", "1002");
        new bdFunctions().updateParam("appMode", "0", context); // the term button shows unless appMode is 1
        addLine(products, "61000", "1", "");
        carList activity = openCar(products);

        touch(activity, R.id.bt_comment);
        EditText comment = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.et_comment);
        comment.setText("Entregar temprano");
        // The comment dialog saves its text on Enter.
        enter(comment);
        touch(activity, R.id.bt_priority);
        // bt_priority sets high priority, and the term button is visible here because appMode is
        // 0.
        assertEquals(string(R.string.prioridad_alta), latestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lbt_portfolio).getVisibility());
        touch(activity, R.id.bt_portfolio);
        tap(activity.findViewById(R.id.lm_portfolio), 1); // 45 days
        touch(activity, R.id.b_calendar);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month index is zero-based, so 2 is the third month, as the prefix check below
        // expects; confirming the date sends the order.
        date.updateDate(2030, 2, 5);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(activity::isFinishing);

        String[] o = rows("select dateOrder, observation, priority, term, sent from orders").get(0);
        // The picked date becomes dateOrder, with a time after the space.
        assertTrue(o[0], o[0].startsWith("2030-03-05 "));
        // observation, priority 1, term 45 and sent 1.
        assertEquals("Entregar temprano 1 45 1", String.join(" ", Arrays.copyOfRange(o, 1, 5)));
        Map<String, String> sent = server.requests("send_order.php").get(0);
        assertEquals(o[0], sent.get("mobileDate"));
        assertEquals("Entregar temprano", sent.get("comments"));
        assertEquals("1", sent.get("priority"));
        assertEquals("45", sent.get("term"));
    }

    @Test
    public void unreachableServerQueuesTheOrderAndTheSenderSendsItLater() {
        productList products = openProducts("1234", "R1 - Lunes", "1002");
        addLine(products, "61000", "2", "");
        carList activity = openCar(products);
        // With the server stopped and the app pointed at port 1, the send fails with a connection
        // error.
        server.stop();
        System.setProperty(StandInServer.SERVER_PROPERTY, "http://127.0.0.1:1"); // nothing listens there
        touch(activity, R.id.bt_carshop);
        waitFor(activity::isFinishing);
        assertEquals(string(R.string.error_de_conexion), latestToast());
        // The failed order is kept with sent=2 while the car is still emptied, so the order waits
        // in the table to be sent again.
        String id = rows("select idorders from orders where sent=2").get(0)[0];
        assertTrue(rows("select * from car").isEmpty());

        server = StandInServer.start();
        // Creating the sender service alone makes it retry the waiting order against the restarted
        // server.
        Robolectric.buildService(SenderService.class).create();
        // After a successful retry the row is marked sent and given the ids from the server's
        // reply.
        waitFor(() -> rows("select * from orders where sent=1 and idOrderServer=5001 and idPrintOrder=1001").size() == 1);
        Map<String, String> sent = server.requests("send_order.php").get(0);
        assertEquals(id, sent.get("mobileOrder"));
        assertTrue(sent.get("content").endsWith("|61000;"));
    }

    @Test
    public void emptyCarShowsItsMessageOnEveryButton() {
        carList activity = openCar(openProducts("1234", "R1 - Lunes", "1002"));
        touch(activity, R.id.bt_carshop);
        assertEquals(string(R.string.error_carrito_vacio), latestToast());
        // With an empty car, b_print and the date picker both refuse with espera_carrito_vacio.
        touch(activity, R.id.b_print);
        assertEquals(string(R.string.espera_carrito_vacio), latestToast());
        touch(activity, R.id.b_calendar);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(string(R.string.espera_carrito_vacio), latestToast());
        // None of the three buttons saves an order or contacts the server.
        assertTrue(rows("select * from orders").isEmpty());
        assertTrue(server.requests("send_order.php").isEmpty());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void detailsOpenTheSummaryOfTheCar() {
        productList products = openProducts("1234", "R1 - Lunes", "1002");
        addLine(products, "61000", "2", "1");
        carList car = openCar(products);
        touch(car, R.id.bt_details);
        resumeBilling activity = Robolectric.buildActivity(resumeBilling.class, next(car)).setup().get();
        // The summary for 2 of 61000 at 2300 with 1 returned is: sale 4600, changes 2300, neto
        // 4600 / 1.19 ≈ 3866, tax ≈ 734, and utilidad 4600 less 2300.
        assertEquals(string(R.string.venta) + ": $ 4,600", text(activity, R.id.t_venta));
        assertEquals(string(R.string.cambios) + ": $ 2,300", text(activity, R.id.t_cambios));
        assertEquals(string(R.string.neto) + ": $ 3,866", text(activity, R.id.t_neto));
        assertEquals("Iva: $ 734", text(activity, R.id.t_iva));
        assertEquals(string(R.string.utilidad) + ": $ 2,300", text(activity, R.id.t_utilidad));
    }

    @Test
    public void modifyModeSendsTheNewLinesOfTheOrder() {
        productList products = openProducts("1234", "R1 - Lunes", "1002");
        addLine(products, "61000", "2", "");
        carList first = openCar(products);
        touch(first, R.id.bt_carshop);
        waitFor(first::isFinishing);
        String id = rows("select idorders from orders").get(0)[0];

        Intent intent = new Intent(context, postOrderList.class).putExtra("customerCode", "1002")
                .putExtra("nameCustomer", "Minimercado El Sol").putExtra("idOrder", id);
        postOrderList orders = Robolectric.buildActivity(postOrderList.class, intent).setup().get();
        // bt_edit loads the saved order's lines into the car and opens productList for it.
        touch(orders, R.id.bt_edit);
        productList edit = Robolectric.buildActivity(productList.class, next(orders)).setup().get();
        assertEquals(string(R.string.trasladado_al_carrito), latestToast());
        addLine(edit, "61001", "1", "");
        carList activity = openCar(edit);
        // The car holds the old 61000 line and the new 61001 line.
        assertEquals(2, activity.products.length);
        System.setProperty(StandInServer.SERVER_PROPERTY, "http://127.0.0.1:1"); // nothing listens there
        touch(activity, R.id.bt_carshop);
        waitForToast(string(R.string.error_de_conexion));
        assertFalse(activity.isFinishing()); // kept to be sent again
        // After the failure, orderDetails still has only its original line and the car keeps both
        // lines.
        assertEquals(1, rows("select * from orderDetails where idorders=?", id).size());
        assertEquals(2, rows("select * from car").size());
        System.setProperty(StandInServer.SERVER_PROPERTY, server.url());
        touch(activity, R.id.bt_carshop);
        waitFor(activity::isFinishing);

        assertEquals(string(R.string.modificacion_realizada), latestToast());
        // The last send_order.php request is the modify one; the first came from the original
        // send.
        Map<String, String> modify = server.requests("send_order.php").get(server.requests("send_order.php").size() - 1);
        assertEquals("modify", modify.get("operationMode"));
        // The modify request refers to the order by the server's id, 5001.
        assertEquals("5001", modify.get("idOrder"));
        // Both lines are sent again, with 61001 at 3400 less 5 % = 3230.
        assertTrue(modify.get("content"), modify.get("content").matches("2\\|0\\|0\\|4600\\|.*\\|61000;1\\|0\\|0\\|3230\\|.*\\|61001;"));
        assertEquals(2, rows("select * from orderDetails where idorders=?", id).size());
        assertTrue(rows("select * from car").isEmpty());
    }

    @Test
    public void typeThreeSellerGetsATicketOnTheBluetoothPrinter() throws IOException {
        String mac = "00:11:22:AA:BB:CC";
        productList products = openProducts("3333", "R2 - Martes", "1005"); // price list 4, discount 3 %
        // macPrinter names the device that the shadow socket below is created for.
        new bdFunctions().updateParam("macPrinter", mac, context);
        // The shadow socket for that address and UUID gets a pipe, so whatever the app writes to
        // it can be read back here.
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        // The 64 KiB buffer lets the app's writes proceed before the test reads them.
        PipedInputStream printer = new PipedInputStream(1 << 16);
        shadowOf(socket).setOutputStream(new PipedOutputStream(printer));
        addLine(products, "61000", "2", "");
        carList activity = openCar(products);
        touch(activity, R.id.bt_carshop);

        ByteArrayOutputStream ticket = new ByteArrayOutputStream();
        // Each poll drains whatever is in the pipe, until the closing "se asimila" text has
        // arrived.
        waitFor(() -> {
            try {
                while (printer.available() > 0) {
                    ticket.write(printer.read());
                }
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            return ticket.toString(StandardCharsets.UTF_8).contains("se asimila");
        });
        String text = ticket.toString(StandardCharsets.UTF_8);
        assertTrue(text, text.contains("Factura No. 1001 "));
        // Ticket lines end in a bare carriage return.
        assertTrue(text, text.contains("Asesor: Pedro Luis Castro   Tel. 3003334455\r"));
        assertTrue(text, text.contains("Razon social: Supermercado Santa Fe\rCliente: Elena Pardo Ruiz\rNit: 900100005\r"));
        assertTrue(text, text.contains("\r2   Chupetas x 25" + " ".repeat(17) + " $4268\r")); // 2 x (2200 less 3 %)
        assertTrue(text, text.contains("1 items    2 unidades\r"));
        assertTrue(text, text.contains("Total: $4268\r"));
    }

    @Test
    public void termColumnReachesAnExistingDatabase() {
        bdAdapter db = bdAdapter.getDBAdapterInstance(context); // the schema bdManager gives, as older installs have it
        db.openDataBase();
        db.close();
        // Setting updateDatabase to 2 marks the database as due for the step that adds term.
        new bdFunctions().insertParam("updateDatabase", "2", context);
        assertFalse(rows("select sql from sqlite_master where name='orders'").get(0)[0].contains("term"));
        behindGate();
        // The upgrade runs behind the gate, adds the column and raises updateDatabase to 3.
        assertTrue(rows("select sql from sqlite_master where name='orders'").get(0)[0].contains("term"));
        assertEquals("3", new bdFunctions().getParams(context, "updateDatabase"));
    }

    @Test
    public void aDatePickedWhileTheCarIsBeingSentSavesNoSecondOrder() {
        productList products = openProducts("1234", "R1 - Lunes", "1002");
        addLine(products, "61000", "2", "");
        carList activity = openCar(products);
        touch(activity, R.id.b_calendar);
        View send = activity.findViewById(R.id.bt_carshop); // pressed, and its reply not let in yet
        send.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        send.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(activity::isFinishing);
        // Only one order row is saved and one request is made.
        assertEquals(1, rows("select * from orders").size());
        assertEquals(1, server.requests("send_order.php").size());
    }

    @Test
    public void anEmptiedQuantityInTheCarsDiscountPanelCountsAsZero() {
        productList products = openProducts("1234", "R1 - Lunes", "1002");
        addLine(products, "61000", "2", "");
        carList activity = openCar(products);
        // appMode 2 makes tapping a car line open the discount panel.
        new bdFunctions().updateParam("appMode", "2", context);
        tap(activity.findViewById(R.id.lm_principal), 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.panel_add).getVisibility());
        type(activity.getWindow().getDecorView(), R.id.et_venta, "");
        enter(activity.findViewById(R.id.et_venta));
        // An emptied quantity counts as 0, so the total is 0.
        assertEquals("0", text(activity, R.id.et_total));
        type(activity.getWindow().getDecorView(), R.id.et_dcto, "10");
        enter(activity.findViewById(R.id.et_dcto));
        // A discount on a zero quantity still gives 0.
        assertEquals("0", text(activity, R.id.et_total));
    }

    @Test
    public void catalogueInAppMode2TakesTheSecondBoxAsTheDiscount() {
        productList products = openProducts("1234", "R1 - Lunes", "1002");
        new bdFunctions().updateParam("appMode", "2", context);
        touch(products, R.id.bt_catalog);
        catalog activity = Robolectric.buildActivity(catalog.class, next(products)).setup().get();
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            if (((screenCatalogSliderFragment) f).getPageNumber() == 0) {
                f.getView().findViewById(R.id.image_product).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
            }
        }
        order("2", "10"); // Chupetas x 25 at 2350, less 10 %
        // The second box is read as a discount, so changed stays 0 and totalOrdered is 2 x 2350 =
        // 4700 less 10 % = 4230.
        assertEquals(0, number("select changed from car where productCode='61000'"), 0);
        assertEquals(4230, number("select totalOrdered from car where productCode='61000'"), 0.01);
    }

    @Test
    public void modifyModeLeavesOutALineWhoseProductIsGone() {
        sync(login("1234"));
        // Seeds a two-line order that is already sent and has server id 5001.
        rows("insert into orders (idorders, dateOrder, customerCode, sent, idOrderServer) values"
                + " (7, '2026-03-02 10:00:00', '1002', 1, 5001)");
        rows("insert into orderDetails (idorders, productCode, ordered, changed, changeType, totalOrdered, totalNeto)"
                + " values (7, '61000', 2, 0, 0, 4600, 3866), (7, '61001', 1, 0, 0, 3230, 2714)");
        Intent intent = new Intent(context, postOrderList.class).putExtra("customerCode", "1002")
                .putExtra("nameCustomer", "Minimercado El Sol").putExtra("idOrder", "7");
        postOrderList orders = Robolectric.buildActivity(postOrderList.class, intent).setup().get();
        // 61001 is deleted after postOrderList has opened but before edit is pressed.
        rows("delete from products where productCode='61001'");
        touch(orders, R.id.bt_edit);
        Robolectric.buildActivity(productList.class, next(orders)).setup();
        assertEquals(string(R.string.trasladado_al_carrito), latestToast());
        // Only the line whose product still exists is moved into the car.
        assertEquals(1, rows("select * from car where customerCode='1002' and productCode='61000'").size());
        assertEquals(1, rows("select * from car").size());
    }
}
