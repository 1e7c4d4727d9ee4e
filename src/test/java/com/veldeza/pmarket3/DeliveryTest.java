/*
 * Drives the delivery seller's screens in Robolectric against the local test server and checks
 * both the UI and the stored rows. The helpers chain the real navigation: login and first sync
 * open the delivery menu, menu entry 0 opens the visit list, and a code lookup there opens a
 * customer. A tray entry or a failure reason then sends an order. The tests check what reached
 * send_order.php, what the orders table holds afterwards, and how the visit list shows the result.
 */
package com.veldeza.pmarket3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The delivery seller's day: menu, today's visits, recording deliveries with trays, calling. */
public class DeliveryTest extends AppTestBase {

    /** Logs V004 in and runs the first sync as the app does; returns the intent for the delivery menu. */
    private Intent loginAndSync() {
        // The login with this password lands on the delivery menu only after sync has run, so
        // every test that starts here has customers and routes already downloaded.
        Intent menu = next(sync(login("4444")));
        assertEquals(activityMainDelivery.class.getName(), menu.getComponent().getClassName());
        return menu;
    }

    /** The delivery list as the menu's "Registro de visitas" opens it. */
    private deliveryList visits() {
        // A fresh menu is built for each call because picking entry 0 finishes the menu that
        // opened the list.
        activityMainDelivery menu = Robolectric.buildActivity(activityMainDelivery.class, loginAndSync()).setup().get();
        return Robolectric.buildActivity(deliveryList.class, itemClick(menu, R.id.lm_principal, 0)).setup().get();
    }

    /**
     * Taps one row of the list with this id and returns the intent the activity started, so
     * callers can check the target class or build that activity from it.
     */
    private static Intent itemClick(android.app.Activity activity, int listId, int position) {
        tap(activity.findViewById(listId), position);
        return next(activity);
    }

    /** bt_add, the code typed in the lookup dialog, its OK; returns what the list started, or null. */
    private static Intent lookUp(deliveryList list, String code) {
        // bt_add opens the lookup dialog, and the code is read from its et_search field. An
        // unknown or empty code leaves no started intent, so this returns null and the caller
        // checks for the toast instead.
        touch(list, R.id.bt_add);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.et_search)).setText(code);
        touch(dialog.findViewById(R.id.bt_ok));
        return next(list);
    }

    /**
     * Fails the test unless the lookup opened deliveryCustomer, then builds that screen from the
     * same intent so it carries the looked-up customer.
     */
    private deliveryCustomer customer(deliveryList list, String code) {
        Intent intent = lookUp(list, code);
        assertEquals(deliveryCustomer.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(deliveryCustomer.class, intent).setup().get();
    }

    /** Exitosa (0) or Parcial (1), the four tray counts in deliveryCharolas, and its send. */
    private deliveryCharolas trays(deliveryCustomer customer, int position, String... counts) {
        // Position 0 sends operation 4 and position 1 sends operation 9, as traysOfADelivery...
        // checks. counts must hold four entries, in the order large in, large out, small in, small
        // out.
        Intent intent = itemClick(customer, R.id.lm_principal, position);
        assertEquals(deliveryCharolas.class.getName(), intent.getComponent().getClassName());
        deliveryCharolas trays = Robolectric.buildActivity(deliveryCharolas.class, intent).setup().get();
        // The array order decides where each count lands in the pipe-joined comments. For example
        // "3","2","","1" is sent as 3|2|0|1, with the empty field sent as 0.
        int[] ids = {R.id.et_charolasLargeIn, R.id.et_charolasLargeOut, R.id.et_charolasSmallIn, R.id.et_charolasSmallOut};
        for (int i = 0; i < ids.length; i++) {
            ((EditText) trays.findViewById(ids[i])).setText(counts[i]);
        }
        // Returns the screen after the send so the caller can check that it finished.
        touch(trays, R.id.tv_send);
        return trays;
    }

    @Test
    public void deliveryMenuShowsTheSellerAndOpensItsScreens() {
        Intent intent = loginAndSync();
        activityMainDelivery menu = Robolectric.buildActivity(activityMainDelivery.class, intent).setup().get();
        assertEquals("Andres Felipe Mora", text(menu, R.id.t_sellername));
        assertEquals("3004445566", text(menu, R.id.t_phone));
        // Entries 1 and 3 open the inbox and the settings without closing the menu. Entry 0,
        // below, closes it.
        assertEquals(messageInbox.class.getName(), itemClick(menu, R.id.lm_principal, 1).getComponent().getClassName());
        assertEquals(settingsForm.class.getName(), itemClick(menu, R.id.lm_principal, 3).getComponent().getClassName());
        assertFalse(menu.isFinishing());

        Intent list = itemClick(menu, R.id.lm_principal, 0);
        assertEquals(deliveryList.class.getName(), list.getComponent().getClassName());
        assertTrue(menu.isFinishing());

        deliveryList visits = Robolectric.buildActivity(deliveryList.class, list).setup().get();
        // A second menu is built from the first intent because the first one is already finishing.
        // Entry 4 of this one asks before it exits.
        activityMainDelivery again = Robolectric.buildActivity(activityMainDelivery.class, intent).setup().get();
        itemClick(again, R.id.lm_principal, 4);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("¿Deseas salir de pMarket?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the confirmed exit run. It closes both the menu and the
        // visit list that is still open, and it clears the static list reference.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(again.isFinishing());
        assertTrue(visits.isFinishing());
        assertNull(deliveryList.oDeliveryList);
    }

    @Test
    public void lookupOpensAKnownCustomerAndRefusesOthers() {
        deliveryList list = visits();
        // Both an unknown code and an empty one give the not-found toast. The toast is reset in
        // between so the second check can't pass on the first toast.
        assertNull(lookUp(list, "9999"));
        assertEquals(string(R.string.codigo_no_encontrado), latestToast());
        ShadowToast.reset();
        assertNull(lookUp(list, ""));
        assertEquals(string(R.string.codigo_no_encontrado), latestToast());

        deliveryCustomer customer = customer(list, "1005");
        assertEquals("1005", text(customer, R.id.t_customerCode));
        assertEquals("Supermercado Santa Fe", text(customer, R.id.t_customerStore));
        assertEquals("Elena Pardo Ruiz", text(customer, R.id.t_customerManager));
        assertEquals("Calle 1 Sur No 4-15", text(customer, R.id.t_address));
    }

    @Test
    public void failureReasonIsStoredAndSentWithOperation8() {
        deliveryList list = visits();
        deliveryCustomer customer = customer(list, "1001");
        // Position 2 is a failure reason. It sends operation 8 with the reason's text as comments
        // and no tray counts.
        itemClick(customer, R.id.lm_principal, 2);
        waitFor(customer::isFinishing);

        Map<String, String> sent = server.requests("send_order.php").get(0);
        assertEquals("8", sent.get("operation"));
        assertEquals(string(R.string.delivery_menu_cerrado), sent.get("comments"));
        assertEquals("1001", sent.get("customerCode"));
        assertEquals("V004", sent.get("sellerCode"));
        // The mobileOrder sent is the local idorders value. A successful reply marks the row
        // sent=1 and stores the server's id in idOrderServer.
        List<String[]> orders = rows("select idorders, operation, observation, sent, idOrderServer from orders");
        assertEquals(1, orders.size());
        assertEquals(orders.get(0)[0], sent.get("mobileOrder"));
        assertEquals("8", orders.get(0)[1]);
        assertEquals("1", orders.get(0)[3]);
        assertEquals("5001", orders.get(0)[4]);
        assertEquals(string(R.string.pedido_enviado), latestToast());
    }

    @Test
    public void traysOfADeliveryReachTheOrderAndTheVisitShows() {
        deliveryList list = visits();
        deliveryCustomer customer = customer(list, "1001");
        // The trays screen finishes on its own after sending, and the customer screen follows once
        // the reply has been handled.
        assertTrue(trays(customer, 0, "3", "2", "", "1").isFinishing());
        waitFor(customer::isFinishing);
        deliveryCustomer partial = customer(list, "1005");
        trays(partial, 1, "1", "0", "4", "0");
        waitFor(partial::isFinishing);

        List<Map<String, String>> sent = server.requests("send_order.php");
        assertEquals("4", sent.get(0).get("operation"));
        // The third count was left empty and is sent as 0.
        assertEquals("3|2|0|1", sent.get(0).get("comments"));
        assertEquals("9", sent.get(1).get("operation"));
        assertEquals("1|0|4|0", sent.get(1).get("comments"));
        List<String[]> orders = rows("select customerCode, operation, observation, sent, idOrderServer from orders order by idorders");
        assertEquals("1001", orders.get(0)[0]);
        assertEquals("3|2|0|1", orders.get(0)[2]);
        assertEquals("1", orders.get(0)[3]);
        assertEquals("5001", orders.get(0)[4]);
        assertEquals("9", orders.get(1)[1]);
        assertEquals("5002", orders.get(1)[4]);

        // Each successful delivery adds a row to today's visits, and the t_route header shows the
        // count in brackets.
        ListView visits = list.findViewById(R.id.lm_principal);
        assertEquals(2, visits.getAdapter().getCount());
        assertEquals(string(R.string.visitas_realizadas) + " (2)", text(list, R.id.t_route));
    }

    @Test
    public void todaysVisitsMarkFailuresAndFilterBySearch() {
        deliveryList list = visits();
        deliveryCustomer failed = customer(list, "1002");
        // Position 5 is another failure reason, so this visit counts as failed.
        itemClick(failed, R.id.lm_principal, 5);
        waitFor(failed::isFinishing);
        deliveryCustomer delivered = customer(list, "1006");
        trays(delivered, 0, "1", "1", "1", "1");
        waitFor(delivered::isFinishing);

        ListView visits = list.findViewById(R.id.lm_principal);
        assertEquals(2, visits.getAdapter().getCount());
        View first = visits.getAdapter().getView(0, null, visits);
        View second = visits.getAdapter().getView(1, null, visits);
        String[] names = {text(first, R.id.t_opcion), text(second, R.id.t_opcion)};
        // The adapter's order is not fixed by this test, so the failed row is found by its name
        // rather than assumed to be first.
        int failedRow = names[0].equals("Minimercado el sol") ? 0 : 1;
        assertEquals("Minimercado el sol", names[failedRow]);
        assertEquals("Tienda don pepe", names[1 - failedRow]);
        View failedView = failedRow == 0 ? first : second;
        View deliveredView = failedRow == 0 ? second : first;
        // A failed visit's title is drawn in this orange, and a delivered visit's title is not.
        assertEquals(Color.rgb(255, 92, 38), ((TextView) failedView.findViewById(R.id.t_opcion)).getCurrentTextColor());
        assertFalse(Color.rgb(255, 92, 38) == ((TextView) deliveredView.findViewById(R.id.t_opcion)).getCurrentTextColor());

        EditText search = list.findViewById(R.id.et_search);
        search.setText("pepe");
        // The filter is applied on Enter, not while typing. It matches the name here and leaves
        // only the visit whose t_opcion3 holds its code.
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(1, visits.getAdapter().getCount());
        assertEquals("1006", text(visits.getAdapter().getView(0, null, visits), R.id.t_opcion3));
        // With a filter set, Back clears it and shows the full list again instead of closing the
        // screen.
        list.onBackPressed();
        assertEquals(2, visits.getAdapter().getCount());
        assertFalse(list.isFinishing());
    }

    /**
     * Binding port 0 lets the system choose an unused port. The socket is closed when the method
     * returns, so nothing listens on the returned number.
     */
    private static int freePort() {
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (java.io.IOException e) {
            // An IOException here fails the test at once instead of leaving a checked exception to
            // callers.
            throw new AssertionError(e);
        }
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void cloudButtonDownloadsTheCustomersAgain() {
        deliveryList list = visits();
        // rows is used here to run a delete. The size it returns is ignored.
        rows("delete from customers where customerCode='1003'").size();
        assertTrue(rows("select * from customers where customerCode='1003'").isEmpty());
        touch(list, R.id.bt_cloud);
        assertTrue(ShadowToast.showedToast(string(R.string.descargando_clientes)));
        // The first down_customers request came from the initial sync, so the second one is the
        // cloud button's. The hidden progress bar shows that its reply has been stored.
        waitFor(() -> server.requests("down_customers.php").size() == 2
                && list.findViewById(R.id.progressBar).getVisibility() == View.INVISIBLE);
        assertEquals("V004", server.requests("down_customers.php").get(1).get("sellerCode"));
        assertEquals(1, rows("select * from customers where customerCode='1003'").size());
        // The re-download restores the deleted customer, giving 8 customers other than code '0'
        // and 10 route links.
        assertEquals(8, rows("select * from customers where customerCode<>'0'").size());
        assertEquals(10, rows("select * from customersRoute").size());
    }

    @Test
    public void callStartsTheDialerOnlyForACustomerWithAPhone() {
        deliveryList list = visits();
        deliveryCustomer noPhone = customer(list, "1002");
        // A customer with no phone gets no call button at all.
        assertEquals(View.INVISIBLE, noPhone.findViewById(R.id.tv_call).getVisibility());

        deliveryCustomer customer = customer(list, "1001");
        assertEquals(View.VISIBLE, customer.findViewById(R.id.tv_call).getVisibility());
        touch(customer, R.id.tv_call);
        // A tap shows two toasts in turn, first the call-cost notice and then llamando followed by
        // the store name, which latestToast returns.
        assertTrue(ShadowToast.showedToast(string(R.string.costo_de_llamada)));
        assertEquals(string(R.string.llamando) + " Tienda La Esquina", latestToast());
        Intent call = next(customer);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:3101000001", call.getData().toString());
    }

    @Test
    public void failedSendLeavesTheOrderUnsentAndClosesTheScreen() {
        deliveryList list = visits();
        deliveryCustomer customer = customer(list, "1001");
        // The existing server stops, and pmarket.server is pointed at a port nothing listens on,
        // so the send fails to connect.
        server.stop(); // and nothing listens where the app's Post is pointed
        System.setProperty("pmarket.server", "http://127.0.0.1:" + freePort());
        // Position 3 is a failure reason, so the screen still records an order before it tries to
        // send.
        itemClick(customer, R.id.lm_principal, 3);
        waitFor(customer::isFinishing);
        assertEquals(string(R.string.error_de_conexion), latestToast());
        List<String[]> orders = rows("select operation, sent, idOrderServer from orders");
        assertEquals(1, orders.size());
        // After a failed send the order keeps sent=0 and idOrderServer=0, yet the customer screen
        // still closes with the connection-error toast.
        assertEquals("0", orders.get(0)[1]);
        assertEquals("0", orders.get(0)[2]);
    }
}
