/*
 * Drives the customer screens under Robolectric against the local test server that AppTestBase
 * starts before each test. Most tests log in, sync and open route R1's customer list, then act
 * through touches, taps and long presses. They check both the form fields the server recorded and
 * the rows left in the app's database. The helpers chain: salesDay reaches the list, detailMenu
 * and next yield the intent of the screen a step opens, and start builds it after checking its
 * class. serverDown makes later requests fail, so the connection-error paths run.
 */
package com.veldeza.pmarket3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import pmarket.standin.StandInServer;
import reports.veldeza.pmarket.postOrderList;

/** New and edited customers, visit days, no-sale visits, customer history and products by provider. */
public class CustomersTest extends AppTestBase {

    /**
     * The newCustomer text fields in on-screen order: index 0 is the identification, which
     * identification() types on its own, so fill writes only indices 1 to 6, and the
     * required-field loop walks indices 0 to 5, one per toast.
     */
    private static final int[] FIELDS = {R.id.et_identification, R.id.et_customer, R.id.et_manager, R.id.et_address,
            R.id.et_barrio, R.id.et_phone, R.id.et_email};

    /** Logs V001 in; with day, syncs and opens the customer list of R1 - Lunes from the main menu's routes. */
    private customerList salesDay(boolean day) {
        // The intent loginForm starts; without a day the caller only needs the logged-in params
        // and the migrated database, so the sync is skipped.
        Intent toCloud = login("1234");
        if (!day) {
            return null;
        }
        // sync runs activityCloud to its end, and the screen it opens next must be the main menu.
        activityMain main = start(activityMain.class, next(sync(toCloud)));
        // Row 0 of the main menu shows the routes list in lm_roads, and row 0 there is route R1's
        // Monday, which starts customerList.
        tap(main.findViewById(R.id.lm_principal), 0);
        tap(main.findViewById(R.id.lm_roads), 0);
        return start(customerList.class, next(main));
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // Checking the class first makes a wrong next screen fail with both class names, instead
        // of failing later at the cast or a missing view.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** A long press on a list row, which opens the row's context menu as on a device. */
    private static void longPress(ListView list, int i) {
        // Lays out the list's rows; without it the list has no child views to press, and i is a
        // child index, not an adapter position.
        shadowOf(list).populateItems();
        list.getChildAt(i).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens an entry of customerList's detail menu for a customer row. */
    private static Intent detailMenu(customerList list, int row, int entry) {
        // A long press shows the details panel, whose entries the tests use as 0 for a no-sale
        // visit and 3 for editing the customer.
        longPress(list.findViewById(R.id.lm_principal), row);
        assertEquals(View.VISIBLE, list.findViewById(R.id.panel_details).getVisibility());
        tap(list.findViewById(R.id.lm_details), entry);
        return next(list);
    }

    private static void type(Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    /** Types an identification and moves on to the next field, so the typed one loses focus. */
    private static void identification(newCustomer form, String nit) {
        // Moving focus to the name field makes the identification lose focus; that is when the
        // form sends its verify request, as the first test's recorded request shows.
        form.findViewById(R.id.et_identification).requestFocus();
        type(form, R.id.et_identification, nit);
        form.findViewById(R.id.et_customer).requestFocus();
    }

    private static void fill(newCustomer form, String... values) {
        // values are shifted by one because FIELDS[0] is skipped: values[0], the store name, goes
        // to et_customer, and values[5] goes to the email field.
        for (int i = 1; i < FIELDS.length; i++) {
            type(form, FIELDS[i], values[i - 1]);
        }
    }

    /** Releases the list's cloud button and waits until the downloaded customers are stored. */
    private void download(customerList list) {
        // Counting first keeps an earlier download from satisfying the wait; the progress bar must
        // also be hidden, because the request is recorded before the reply is stored.
        int before = server.requests("down_customers.php").size();
        touch(list, R.id.bt_cloud);
        waitFor(() -> server.requests("down_customers.php").size() > before
                && list.findViewById(R.id.progressBar).getVisibility() == View.INVISIBLE);
    }

    private void serverDown() {
        server.stop();
        // Post sends every request to the address in this property, now a stopped server, so each
        // request fails and Post returns Fail instead of a reply.
        System.setProperty(StandInServer.SERVER_PROPERTY, server.url());
    }

    @Test
    public void newCustomerIsCheckedThenRegisteredWithItsVisitDays() {
        customerList list = salesDay(true);
        touch(list, R.id.bt_add);
        newCustomer form = start(newCustomer.class, next(list));
        // 900100002 already belongs to a customer, so the check answers with the cliente_existe
        // toast and the form stays locked.
        identification(form, "900100002");
        waitForToast(string(R.string.cliente_existe));
        Map<String, String> verify = server.requests("register_customer.php").get(0);
        assertEquals("verify", verify.get("operation"));
        assertEquals("900100002", verify.get("identification"));

        identification(form, "900200300");
        // A new identification unlocks the form only when the server's verify reply arrives on a
        // worker thread, so the test waits for the flag.
        waitFor(() -> form.customerEnabled);
        fill(form, "Tienda Nueva", "Ana Gomez", "Cra 7 1-2", "Norte", "3109998888", "");
        ((Spinner) form.findViewById(R.id.spinnerCustomers)).setSelection(1); // after the last stop (30)
        // Continue opens the visit-day form.
        touch(form, R.id.l_continuar);
        visitDayForm days = start(visitDayForm.class, next(form));
        // Monday is ticked at the start, the day of the route the list was opened for; Thursday is
        // added, so two days are sent.
        assertTrue(((CheckBox) days.findViewById(R.id.cb_lunes)).isChecked());
        ((CheckBox) days.findViewById(R.id.cb_jueves)).setChecked(true);
        touch(days, R.id.l_continuar);
        waitFor(days::isFinishing);

        List<Map<String, String>> requests = server.requests("register_customer.php");
        // The last request is the save; the earlier ones are the two verify requests.
        Map<String, String> save = requests.get(requests.size() - 1);
        assertEquals("save", save.get("operation"));
        // Each day is sent as route and day followed by a comma, the last one included.
        assertEquals("R1 - Lunes,R1 - Jueves,", save.get("days"));
        // With the stop after position 30 selected, the new customer gets position 40.
        assertEquals("40", save.get("orderPosition"));
        assertTrue(form.isFinishing());
        Intent order = next(days);
        assertEquals(productList.class.getName(), order.getComponent().getClassName());
        String code = order.getStringArrayExtra("customer")[0];
        // The customer extra carries the code from the server's save reply, 1012, as its first
        // element.
        assertEquals("1012", code);
        assertEquals("Tienda Nueva", rows("select storeName from customers where customerCode=?", code).get(0)[0]);
        // One route row per ticked day, both at position 40.
        assertEquals(2, rows("select * from customersRoute where customerCode=? and orderPosition=40", code).size());
        // The route held three pending customers, as the no-sale test shows, so the new Monday
        // customer makes it 4.
        assertEquals("R1 - Lunes (4)", text(list, R.id.t_route));

        download(list); // the stand-in lists it, with the barrio that only it keeps
        assertEquals("Norte", rows("select barrio from customers where customerCode=?", code).get(0)[0]);
        // The download keeps the two route rows instead of adding copies.
        assertEquals(2, rows("select * from customersRoute where customerCode=?", code).size());
    }

    @Test
    public void newCustomerGoesNoFurtherWithoutCheckOrRequiredFields() {
        customerList list = salesDay(true);
        touch(list, R.id.bt_add);
        newCustomer form = start(newCustomer.class, next(list));
        fill(form, "Tienda Nueva", "Ana Gomez", "Cra 7 1-2", "Norte", "3109998888", "");
        touch(form, R.id.l_continuar); // the identification was never checked
        // Without a check, Continue gives the same toast as an identification that already exists.
        assertEquals(string(R.string.cliente_existe), latestToast());

        identification(form, "900200300");
        waitFor(() -> form.customerEnabled);
        int[] toasts = {R.string.necesita_identificacion, R.string.necesita_nombre, R.string.necesita_representante,
                R.string.necesita_direccion, R.string.necesita_barrio, R.string.necesita_telefono};
        for (int i = 0; i < toasts.length; i++) {
            EditText field = form.findViewById(FIELDS[i]);
            String value = field.getText().toString();
            // Two spaces count as empty, so the form refuses the field, shows its toast and
            // focuses it; the value comes back before the next round, so one field is empty at a
            // time.
            field.setText("  ");
            touch(form, R.id.l_continuar);
            assertEquals(string(toasts[i]), latestToast());
            assertTrue(field.hasFocus());
            field.setText(value);
        }
        identification(form, "900100002"); // changed to an existing one after the check
        waitForToast(string(R.string.cliente_existe));
        // After the changed identification is refused, Continue opens nothing.
        touch(form, R.id.l_continuar);
        assertNull(next(form));
        // Every recorded request is a verify, so no save was sent.
        for (Map<String, String> request : server.requests("register_customer.php")) {
            assertEquals("verify", request.get("operation"));
        }
    }

    @Test
    public void visitDaysAreSentOnceAfterARefusal() {
        salesDay(false);
        // visitDayForm labels days with this route, giving R1 - Martes below.
        new bd.veldeza.pmarket.bdFunctions().updateParam("selectedRouteCode", "R1", context);
        // The seven form values in FIELDS order plus the position; 900100001 already belongs to
        // customer 1001, so the server refuses the save.
        String[] info = {"900100001", "Tienda Repetida", "Ana Gomez", "Cra 7 1-2", "Norte", "3109998888", "", "10"};
        visitDayForm days = Robolectric.buildActivity(visitDayForm.class,
                new Intent(context, visitDayForm.class).putExtra("info", info).putExtra("operation", "new")).setup().get();
        touch(days, R.id.l_continuar); // no day ticked: nothing is sent
        assertTrue(server.requests("register_customer.php").isEmpty());

        ((CheckBox) days.findViewById(R.id.cb_martes)).setChecked(true);
        touch(days, R.id.l_continuar);
        // The first send is refused with the nombre_existe toast.
        waitForToast(string(R.string.nombre_existe));
        // A second tap sends the request again, now the second one recorded.
        touch(days, R.id.l_continuar);
        waitFor(() -> server.requests("register_customer.php").size() == 2);
        assertEquals("R1 - Martes,", server.requests("register_customer.php").get(1).get("days"));
        // The refused save leaves the form open and stores no customer.
        assertFalse(days.isFinishing());
        assertTrue(rows("select * from customers where storeName='Tienda Repetida'").isEmpty());
    }

    @Test
    public void editedCustomerIsStoredAtTheStandInAndLocally() {
        customerList list = salesDay(true);
        // Entry 3 opens newCustomer in modify mode for row 0, customer 1001, with its
        // identification filled in.
        newCustomer form = start(newCustomer.class, detailMenu(list, 0, 3));
        assertEquals("modify", form.getIntent().getStringExtra("operation"));
        assertEquals("900100001", ((EditText) form.findViewById(R.id.et_identification)).getText().toString());
        // The position spinner is disabled while editing.
        assertFalse(form.findViewById(R.id.spinnerCustomers).isEnabled());
        type(form, R.id.et_customer, "Tienda La Esquina Dos");
        type(form, R.id.et_barrio, "Chapinero");
        touch(form, R.id.l_continuar);
        waitFor(form::isFinishing);

        // The first request is already the modify, so the unchanged identification sent no verify.
        Map<String, String> modify = server.requests("register_customer.php").get(0);
        assertEquals("modify", modify.get("operation"));
        assertEquals("1001", modify.get("customerCode"));
        assertEquals("Chapinero", modify.get("barrio"));
        assertArrayEquals(new String[] {"Tienda La Esquina Dos", "Chapinero", "1", "5", ""}, // the prices and QR stay
                rows("select storeName, barrio, priceList, discount, qrcode from customers where customerCode='1001'").get(0));

        download(list); // the next download brings the stand-in's copy
        assertArrayEquals(new String[] {"Tienda La Esquina Dos", "Chapinero"},
                rows("select storeName, barrio from customers where customerCode='1001'").get(0));
    }

    @Test
    public void editRefusedForAnotherCustomersIdentification() {
        customerList list = salesDay(true);
        newCustomer form = start(newCustomer.class, detailMenu(list, 0, 3));
        // 900100002 belongs to another customer, so the modify is refused.
        type(form, R.id.et_identification, "900100002");
        touch(form, R.id.l_continuar);
        waitForToast(string(R.string.nombre_existe));
        assertFalse(form.isFinishing());
        // The refused edit leaves the local identification unchanged.
        assertEquals("900100001", rows("select nit from customers where customerCode='1001'").get(0)[0]);

        serverDown();
        touch(form, R.id.l_continuar);
        // With the server stopped the form shows the connection error and stays open.
        waitForToast(string(R.string.error_de_conexion));
        assertFalse(form.isFinishing());
    }

    @Test
    public void noSaleVisitIsStoredSentAndLeavesThePendingList() {
        customerList list = salesDay(true);
        // Entry 0 opens the no-sale screen for row 0, customer 1001.
        notBilling visit = start(notBilling.class, detailMenu(list, 0, 0));
        assertEquals("Tienda la esquina", text(visit, R.id.t_customer));
        // Reason 2 sends the cerrado text as the comment.
        tap(visit.findViewById(R.id.lm_principal), 2);
        waitFor(visit::isFinishing);

        Map<String, String> sent = server.requests("send_order.php").get(0);
        // A no-sale visit is sent as operation 3.
        assertEquals("3", sent.get("operation"));
        assertEquals(string(R.string.cerrado), sent.get("comments"));
        assertEquals("1001", sent.get("customerCode"));
        List<String[]> orders = rows("select idorders, operation, sent, idOrderServer from orders where customerCode='1001'");
        // mobileOrder is the local order id; sent becomes 1 and idOrderServer takes the server's
        // 5001 from its reply.
        assertArrayEquals(new String[] {sent.get("mobileOrder"), "3", "1", "5001"}, orders.get(0));
        assertEquals(string(R.string.pedido_enviado), latestToast());
        assertEquals("R1 - Lunes (2)", text(list, R.id.t_route));
        // The visited customer leaves the pending list, from three to two.
        assertEquals(2, list.customers.length);

        for (int left = 2; left > 0; left--) { // the last visit empties the list and offers a download
            visit = start(notBilling.class, detailMenu(list, 0, 0));
            tap(visit.findViewById(R.id.lm_principal), 2);
            waitFor(visit::isFinishing);
        }
        assertEquals(string(R.string.desea_sincronizar_clientes),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // After the third visit the list is empty.
        assertEquals(0, ((ListView) list.findViewById(R.id.lm_principal)).getAdapter().getCount());
    }

    @Test
    public void noSaleReasonWithCommentAndUnsentVisit() {
        customerList list = salesDay(true);
        notBilling visit = start(notBilling.class, detailMenu(list, 1, 0));
        // Reason 8 opens a dialog asking for a comment instead of sending at once.
        tap(visit.findViewById(R.id.lm_principal), 8);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.et_comment)).setText("Vuelve el lunes");
        View ok = dialog.findViewById(R.id.bt_ok);
        // Only a finger-up event is sent, which is what the OK button acts on.
        ok.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0, 0, 0));
        waitFor(visit::isFinishing);
        // The comment is the otro reason's text, a colon, and the typed text.
        assertEquals(string(R.string.otro) + ": Vuelve el lunes", server.requests("send_order.php").get(0).get("comments"));
        assertEquals(string(R.string.otro) + ": Vuelve el lunes",
                rows("select observation from orders where customerCode='1002'").get(0)[0]);

        // The next visit is stored even though its send fails: sent and idOrderServer stay 0.
        serverDown();
        visit = start(notBilling.class, detailMenu(list, 0, 0));
        tap(visit.findViewById(R.id.lm_principal), 0);
        waitFor(visit::isFinishing);
        assertEquals(string(R.string.error_de_conexion), latestToast());
        assertArrayEquals(new String[] {"3", "0", "0"},
                rows("select operation, sent, idOrderServer from orders where customerCode='1001'").get(0));
    }

    @Test
    public void customerHistoryListsPastOrdersCopiesThemAndOpensTheirDetail() {
        customerList list = salesDay(true);
        tap(list.findViewById(R.id.lm_principal), 0);
        productList products = start(productList.class, next(list));
        ListView items = products.findViewById(R.id.lm_principal);
        // Row 0 asks for a quantity; 2 is typed and Enter on the second field confirms it.
        tap(items, 0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.title)).setText("2");
        dialog.findViewById(R.id.title2).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        touch(products, R.id.bt_carshop);
        carList car = start(carList.class, next(products));
        // The cart's own button sends the order, marks it sent and empties the cart.
        touch(car, R.id.bt_carshop);
        waitFor(car::isFinishing);
        String[] order = rows("select idorders, sent from orders where customerCode='1001'").get(0);
        assertEquals("1", order[1]);
        assertTrue(rows("select * from car").isEmpty());

        // The switch shows the attended customers, where 1001 is now row 0.
        touch(list, R.id.bt_switch); // the attended customers
        tap(list.findViewById(R.id.lm_principal), 0);
        products = start(productList.class, next(list));
        // The timer button opens the customer's order history.
        touch(products, R.id.bt_timer);
        Intent history = next(products);
        customerRecording recording = start(customerRecording.class, history);
        assertEquals("1 " + string(R.string.pedidos), text(recording, R.id.t_route));
        // A long press opens the order's detail screen; the extra's name is used as it stands.
        longPress(recording.findViewById(R.id.lm_principal), 0);
        Intent detail = next(recording);
        assertEquals(postOrderList.class.getName(), detail.getComponent().getClassName());
        assertEquals(order[0], detail.getStringExtra("idOrder"));
        assertEquals("1001", detail.getStringExtra("customerCode"));
        assertEquals("yes", detail.getStringExtra("isCustomerRecorging"));

        // A fresh history screen, since the long press left the first one on the detail.
        recording = start(customerRecording.class, history);
        // A tap copies the order back into the cart and closes the history.
        tap(recording.findViewById(R.id.lm_principal), 0);
        assertTrue(recording.isFinishing());
        assertEquals(string(R.string.trasladado_al_carrito), latestToast());
        String[] line = rows("select c.ordered, c.totalOrdered, p.price1 from car c, orderDetails d, products p"
                + " where c.productCode=d.productCode and p.productCode=d.productCode and c.customerCode='1001'").get(0);
        assertEquals(2.0, Double.parseDouble(line[0]), 0);
        // Quantity 2 times price1, less the customer's discount.
        assertEquals(2 * Double.parseDouble(line[2]) * 0.95, Double.parseDouble(line[1]), 0.001); // customer 1001's 5 %
    }

    @Test
    public void productsOfTheTickedProvidersAreDownloaded() {
        salesDay(false);
        providersList providers = Robolectric.buildActivity(providersList.class).setup().get();
        LinearLayout boxes = providers.findViewById(R.id.lineal_middle);
        // The providers are loaded on a worker thread, so the test waits for the three boxes.
        waitFor(() -> boxes.getChildCount() == 3);
        CheckBox second = (CheckBox) boxes.getChildAt(1);
        // Each label shows the provider's name and its product count.
        assertEquals("  Galletas La Sabana (4)", second.getText().toString());
        second.setChecked(true);
        touch(providers, R.id.bt_download);
        // A finished download replaces the count with Ok and unticks the box.
        waitFor(() -> second.getText().toString().equals("  Galletas La Sabana  Ok"));
        assertFalse(second.isChecked());
        assertEquals("P2", server.requests("down_products.php").get(0).get("providerCode"));
        // Only the ticked provider's products are stored.
        assertEquals(4, rows("select * from products where providerCode='P2'").size());
        assertTrue(rows("select * from products where providerCode<>'P2'").isEmpty());

        CheckBox first = (CheckBox) boxes.getChildAt(0);
        first.setChecked(true);
        serverDown();
        touch(providers, R.id.bt_download);
        waitForToast(string(R.string.error_de_conexion));
        // A failed download keeps the box ticked, the label unchanged and no products.
        assertTrue(first.isChecked());
        assertEquals("  Dulces del Valle (5)", first.getText().toString());
        assertTrue(rows("select * from products where providerCode='P1'").isEmpty());
    }

    @Test
    public void historyKeepsOrdersOfOneDateApartAndLeavesOutRemovedProducts() {
        customerList list = salesDay(true);
        tap(list.findViewById(R.id.lm_principal), 0);
        productList products = start(productList.class, next(list));
        // The query helper runs the insert, since rawQuery runs it when the cursor is stepped;
        // both orders share one timestamp.
        rows("insert into orders (idorders, dateOrder, customerCode, sent) values (1, '2026-03-02 10:00:00', '1001', 1),"
                + " (2, '2026-03-02 10:00:00', '1001', 1)");
        // Order 2 holds 61001, priced 3420, and 99999, priced 100.
        rows("insert into orderDetails (idorders, productCode, ordered, changed, changeType, totalOrdered) values"
                + " (1, '61000', 2, 0, 0, 4700), (2, '61001', 1, 0, 0, 3420), (2, '99999', 1, 0, 0, 100)"); // 99999 is gone
        touch(products, R.id.bt_timer);
        customerRecording recording = start(customerRecording.class, next(products));
        // Two orders at the same time are listed apart, not merged.
        assertEquals("2 " + string(R.string.pedidos), text(recording, R.id.t_route));
        // The list's order is not fixed, so the test finds which row is order 2.
        int second = recording.orders[0][0].equals("2") ? 0 : 1;
        // The total counts the removed product too: 3420 + 100 = 3520.
        assertEquals("3520", recording.orders[second][2]);
        tap(recording.findViewById(R.id.lm_principal), second);
        assertTrue(recording.isFinishing());
        // Copying order 2 puts only 61001 in the cart; 99999 is left out.
        assertEquals(1, rows("select * from car where customerCode='1001'").size());
        assertEquals(1, rows("select * from car where productCode='61001'").size());
    }

    @Test
    public void aSecondTapWhileProductsDownloadStartsNoSecondRound() {
        salesDay(false);
        providersList providers = Robolectric.buildActivity(providersList.class).setup().get();
        LinearLayout boxes = providers.findViewById(R.id.lineal_middle);
        waitFor(() -> boxes.getChildCount() == 3);
        ((CheckBox) boxes.getChildAt(0)).setChecked(true);
        CheckBox second = (CheckBox) boxes.getChildAt(1);
        second.setChecked(true);
        touch(providers, R.id.bt_download);
        // The second tap comes while the first round runs.
        touch(providers, R.id.bt_download);
        waitFor(() -> second.getText().toString().equals("  Galletas La Sabana  Ok"));
        // One request per ticked provider, so no second round started.
        assertEquals(2, server.requests("down_products.php").size());
        assertEquals(5, rows("select * from products where providerCode='P1'").size());
        assertEquals(4, rows("select * from products where providerCode='P2'").size());
    }

    @Test
    public void anErrorTextInsteadOfProductsKeepsTheProvidersProducts() throws IOException {
        // A full sync first, so P2's four products are already stored.
        sync(login("1234"));
        providersList providers = Robolectric.buildActivity(providersList.class).setup().get();
        LinearLayout boxes = providers.findViewById(R.id.lineal_middle);
        waitFor(() -> boxes.getChildCount() == 3);
        ((CheckBox) boxes.getChildAt(1)).setChecked(true);
        // From here every request gets this error text as its body.
        replyWith("Error: Table 'db_empresa1.products' doesn't exist");
        touch(providers, R.id.bt_download);
        waitFor(() -> providers.progressBar.getVisibility() == View.INVISIBLE);
        // The error reply leaves P2's four products in place.
        assertEquals(4, rows("select * from products where providerCode='P2'").size());
    }
}
