/*
 * Drives the van stock screen (productAll) and the restock cart (carRequest) through Robolectric
 * against the test server and the app's SQLite database. Each test logs a seller in, optionally
 * syncs, and opens the main menu's third entry. List rows are read by asking the adapter for each
 * row view, and a product is located by the code that opens its detail line. A request is made by
 * tapping a row, typing a quantity in the dialog and pressing Enter. The cart opens from the stock
 * screen's cart button. Assertions compare screen texts, toasts, database rows and the form fields
 * the server recorded.
 */
package com.veldeza.pmarket3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import pmarket.standin.StandInServer;

/** Van stock (productAll) and the re-stock request cart (carRequest). */
public class StockTest extends AppTestBase {

    /** Logs the seller in through loginForm, syncs through activityCloud if asked, and opens Productos. */
    private productAll vanStock(String password, boolean sync) {
        // The login intent is used only when syncing. Without a sync, the main screen is opened
        // directly with selectedVisitDay "none", so the stock screen shows only what the database
        // already holds.
        Intent toCloud = login(password);
        Intent toMain = new Intent(context, activityMain.class).putExtra("selectedVisitDay", "none");
        if (sync) {
            // sync runs the cloud screen, and the intent that screen starts becomes the main
            // screen's intent.
            toMain = next(sync(toCloud));
        }
        activityMain main = Robolectric.buildActivity(activityMain.class, toMain).setup().get();
        // Position 2 is the main menu's third entry; next(main) takes the intent that tapping it
        // started.
        tap(main.findViewById(R.id.lm_principal), 2);
        return Robolectric.buildActivity(productAll.class, next(main)).setup().get();
    }

    /** Each list row's three texts: name, detail line, right column. */
    private static List<String[]> shown(Activity activity) {
        ListView list = activity.findViewById(R.id.lm_principal);
        List<String[]> rows = new ArrayList<>();
        // Without an adapter the result is empty. getView with a null convertView inflates a fresh
        // row, so rows are read without laying out the list.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(new String[] {((TextView) row.findViewById(R.id.t_opcion)).getText().toString(),
                    ((TextView) row.findViewById(R.id.t_opcion2)).getText().toString(),
                    ((TextView) row.findViewById(R.id.t_opcion3)).getText().toString()});
        }
        return rows;
    }

    private static int rowOf(Activity activity, String code) {
        List<String[]> rows = shown(activity);
        for (int i = 0; i < rows.size(); i++) {
            // Matching the code plus a space keeps 6100 from matching 61000. A code that is not
            // listed, such as one already requested, gives -1.
            if (rows.get(i)[1].startsWith(code + " ")) {
                return i;
            }
        }
        return -1;
    }

    private static void enter(View view) {
        // Only the key-down is sent. Idling then runs whatever the key handler posted to the main
        // looper.
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the product's row and types the quantity into the l_request dialog, then Enter. */
    private static EditText request(Activity activity, String code, String quantity) {
        // The row is found by code each time, because positions shift as requested products leave
        // the list.
        tap(activity.findViewById(R.id.lm_principal), rowOf(activity, code));
        // The latest dialog is the one the tap opened.
        EditText cargue = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.e_cargue);
        cargue.setText(quantity);
        enter(cargue);
        return cargue;
    }

    private carRequest cart(productAll stock) {
        // Asserting the target before building makes a wrong destination fail here rather than
        // inside carRequest.
        touch(stock, R.id.bt_carshop);
        Intent intent = next(stock);
        assertEquals(carRequest.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(carRequest.class, intent).setup().get();
    }

    @Test
    public void vanStockShowsAvailableInitialAndDifference() {
        productAll activity = vanStock("1234", true);
        // t_elements counts request lines, so it reads (0) before any request.
        assertEquals("11 productos", text(activity, R.id.t_route));
        assertEquals("(0)", text(activity, R.id.t_elements));
        List<String[]> rows = shown(activity);
        assertEquals(11, rows.size());
        assertEquals("Bon bon bum x 30", rows.get(0)[0]);
        // The bracketed figure is available minus initial: 100 - 120 gives -20 for 61000, and 80 -
        // 80 gives 0 for 61002.
        assertEquals(Arrays.asList("Chupetas x 25", "61000  Disp: 100  Ini: 120  ( -20 )", "$2350"),
                Arrays.asList(rows.get(rowOf(activity, "61000"))));
        assertEquals("61002  Disp: 80  Ini: 80  ( 0 )", rows.get(rowOf(activity, "61002"))[1]);
    }

    @Test
    public void searchNarrowsTheListAndCloseGoesBack() {
        productAll activity = vanStock("1234", true);
        EditText search = activity.findViewById(R.id.et_search);
        search.setText("waffer");
        enter(search);
        assertEquals(2, shown(activity).size());
        // Pressing Enter both filters the list and clears the search field.
        assertEquals("", search.getText().toString());
        // The search also matches product codes: 7000 leaves the two juices.
        search.setText("7000");
        enter(search);
        assertEquals(Arrays.asList("Jugo mango 250 ml", "Jugo mora 250 ml"),
                Arrays.asList(shown(activity).get(0)[0], shown(activity).get(1)[0]));
        // With a filter active, close restores the full list; only a second close finishes the
        // screen.
        touch(activity, R.id.bt_close);
        assertFalse(activity.isFinishing());
        assertEquals(11, shown(activity).size());
        touch(activity, R.id.bt_close);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptyStockOffersTheSyncAndTheCloudDownloadsAgain() {
        // Seller 3333 is not synced first, so the list starts empty and the screen offers a
        // product sync.
        productAll activity = vanStock("3333", false);
        assertEquals(0, shown(activity).size());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.desea_sincronizar_productos), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The download runs asynchronously, so waitFor polls until its 9 rows appear.
        waitFor(() -> shown(activity).size() == 9);
        Map<String, String> sent = server.requests("down_productsx.php").get(0);
        assertEquals("V003", sent.get("sellerCode"));
        assertEquals("db_empresa1", sent.get("database"));
        // 25 available minus 40 initial gives -15.
        assertEquals("61007  Disp: 25  Ini: 40  ( -15 )", shown(activity).get(rowOf(activity, "61007"))[1]);

        // A second download through the cloud button must replace rows rather than add to them.
        // The server sees 2 requests, yet 9 rows remain.
        touch(activity, R.id.bt_cloud);
        waitFor(() -> activity.findViewById(R.id.progressBar).getVisibility() == View.INVISIBLE);
        assertEquals(2, server.requests("down_productsx.php").size());
        assertEquals(9, shown(activity).size());
        assertEquals(9, rows("select * from products where initialStock is not null").size());
    }

    @Test
    public void aQuantityBecomesARequestAndLeavesTheList() {
        productAll activity = vanStock("1234", true);
        tap(activity.findViewById(R.id.lm_principal), rowOf(activity, "61000"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog is prefilled with the available stock (100), the amount needed to return to
        // the initial stock (120 - 100 = 20), and their total.
        assertEquals("100", ((EditText) dialog.findViewById(R.id.e_current)).getText().toString());
        assertEquals("20", ((EditText) dialog.findViewById(R.id.e_cargue)).getText().toString());
        assertEquals("Total: 120", ((TextView) dialog.findViewById(R.id.t_cargue)).getText().toString());
        EditText cargue = dialog.findViewById(R.id.e_cargue);
        cargue.setText("15");
        enter(cargue);
        assertEquals(string(R.string.agregado), latestToast());
        // The stored line keeps initial 120, current 100 and the typed 15. The product then leaves
        // the list (11 to 10), and the counter reads (1).
        assertEquals(Arrays.asList("61000", "120", "100", "15"),
                Arrays.asList(rows("select productCode, initial, current, request from requestStock").get(0)));
        assertEquals(-1, rowOf(activity, "61000"));
        assertEquals(10, shown(activity).size());
        assertEquals("(1)", text(activity, R.id.t_elements));
    }

    @Test
    public void anEmptyOrZeroQuantityIsNotAdded() {
        productAll activity = vanStock("1234", true);
        // An empty quantity and a quantity of 0 are both refused, nothing is stored, and all 11
        // products stay listed.
        request(activity, "61001", "");
        assertEquals(string(R.string.no_agregado), latestToast());
        request(activity, "61001", "0");
        assertEquals(string(R.string.no_agregado), latestToast());
        assertTrue(rows("select * from requestStock").isEmpty());
        assertEquals(11, shown(activity).size());
    }

    @Test
    public void cartLinesCanBeChangedDeletedAndEmptied() {
        productAll stock = vanStock("1234", true);
        request(stock, "61000", "20");
        request(stock, "61001", "10");
        request(stock, "70001", "8");
        carRequest activity = cart(stock);
        assertEquals("(3)", text(activity, R.id.t_elements));
        // A cart line's right column is the product's initial stock, 120 for 61000.
        assertEquals(Arrays.asList("Chupetas x 25", "61000   Disponible: 100  pedidos: 20", "120"),
                Arrays.asList(shown(activity).get(0)));

        ListView list = activity.findViewById(R.id.lm_principal);
        tap(list, 1);
        EditText cargue = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.e_cargue);
        // Tapping a cart line prefills its current request, 10, and Enter saves the new value to
        // the screen and to requestStock.
        assertEquals("10", cargue.getText().toString());
        cargue.setText("12");
        enter(cargue);
        assertEquals("Modificado", latestToast());
        assertEquals("61001   Disponible: 50  pedidos: 12", shown(activity).get(1)[1]);
        assertEquals("12", rows("select request from requestStock where productCode=?", "61001").get(0)[0]);

        // Long-pressing removes 70001, and the stock list regains it: 11 - 3 requested + 1
        // returned = 9.
        longPress(list, 2);
        assertEquals(string(R.string.elemento_eliminado), latestToast());
        assertEquals(2, shown(activity).size());
        assertEquals("(2)", text(activity, R.id.t_elements));
        assertTrue(rows("select * from requestStock where productCode=?", "70001").isEmpty());
        assertEquals(9, shown(stock).size());

        touch(activity, R.id.bt_delete);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.eliminar_elementos_carrito), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The confirmation's effect is posted, so the looper is idled before checking that the
        // cart and requestStock are empty and all 11 products are back.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shown(activity).size());
        assertTrue(rows("select * from requestStock").isEmpty());
        assertEquals(11, shown(stock).size());
    }

    private static void longPress(ListView list, int position) {
        // A ListView has no child views until measured and laid out. The 480×800 layout creates
        // the visible rows that showContextMenuForChild needs.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // Subtracting the first visible position turns the adapter position into a child index.
        list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sendingDeliversTheLinesAndEmptiesTheRequests() {
        productAll stock = vanStock("1234", true);
        request(stock, "61000", "20");
        request(stock, "61001", "10");
        carRequest activity = cart(stock);
        touch(activity, R.id.bt_carshop);
        waitFor(activity::isFinishing);
        assertEquals(string(R.string.pedido_enviado), latestToast());
        Map<String, String> sent = server.requests("send_request.php").get(0);
        assertEquals("V001", sent.get("sellerCode"));
        // Each line is sent as code|initial|current|request followed by a semicolon; the second
        // line is 61001 with 60, 50 and 10.
        assertEquals("61000|120|100|20;61001|60|50|10;", sent.get("content"));
        assertEquals("db_empresa1", sent.get("database"));
        // Request lines are deleted only after a successful send.
        assertTrue(rows("select * from requestStock").isEmpty());
    }

    @Test
    public void anEmptyCartIsNotSent() {
        productAll stock = vanStock("1234", true);
        carRequest activity = cart(stock);
        assertEquals("(0)", text(activity, R.id.t_elements));
        touch(activity, R.id.bt_carshop);
        // An empty cart shows an error, sends nothing and keeps the screen open.
        assertEquals(string(R.string.error_carrito_vacio), latestToast());
        assertTrue(server.requests("send_request.php").isEmpty());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aSellerWithoutProductsIsToldSo() throws Exception {
        Path data = Files.createTempFile("standin", ".txt");
        // The default data plus one provider and one seller with no products is written to a
        // temporary file, and the server is restarted on it.
        List<String> lines = new ArrayList<>(Files.readAllLines(Paths.get(StandInServer.DEFAULT_DATA)));
        lines.add("provider|P8|Proveedor Sin Productos");
        lines.add("seller|V008|8888|Nadia Sin Productos|1|1|3008889900|R1|P8");
        Files.write(data, lines);
        server.stop();
        server = StandInServer.start(data.toString());
        Files.delete(data);
        productAll activity = vanStock("8888", false);
        // Accepting the sync offer makes the server report no assigned products. The progress bar
        // is hidden again and the list stays empty.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast(string(R.string.productos_no_asignados));
        assertEquals("V008", server.requests("down_productsx.php").get(0).get("sellerCode"));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        assertEquals(0, shown(activity).size());
    }

    @Test
    public void withTheServerDownStockAndRequestsAreKept() {
        productAll stock = vanStock("1234", true);
        request(stock, "61000", "20");
        server.stop();
        // The property now names the stopped server's address, so a request sent there gets no
        // answer.
        System.setProperty(StandInServer.SERVER_PROPERTY, server.url());
        touch(stock, R.id.bt_cloud);
        waitForToast(string(R.string.error_de_conexion));
        assertEquals(View.INVISIBLE, stock.findViewById(R.id.progressBar).getVisibility());
        // The failed download leaves the stored stock untouched: 10 rows, because 61000 is still
        // requested.
        assertEquals(10, shown(stock).size());

        carRequest activity = cart(stock);
        touch(activity, R.id.bt_carshop);
        // Even when sending fails, the cart screen finishes with a connection error, and its line
        // stays in requestStock.
        waitFor(activity::isFinishing);
        assertEquals(string(R.string.error_de_conexion), latestToast());
        assertEquals(1, rows("select * from requestStock").size());
        System.clearProperty(StandInServer.SERVER_PROPERTY);
    }

    @Test
    public void closingDuringTheCloudDownloadLetsTheSaveFinish() {
        productAll activity = vanStock("1234", true);
        View cloud = activity.findViewById(R.id.bt_cloud); // pressed, and closed before the reply is let in
        // The press and release are dispatched by hand, so the download starts and the back press
        // lands before its reply is handled.
        cloud.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        cloud.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        activity.onBackPressed();
        // Waits until the request has reached the server and the progress bar is hidden; all 11
        // products must still be saved, even though the screen closed first.
        waitFor(() -> server.requests("down_productsx.php").size() == 1
                && activity.findViewById(R.id.progressBar).getVisibility() == View.INVISIBLE);
        assertEquals(11, rows("select * from products").size());
    }
}
