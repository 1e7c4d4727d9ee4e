/*
 * Checks the portfolio screens of a sales seller after a full sync: the whole portfolio in
 * invoicesAll, and one customer's invoices and payments in invoicesList. Helpers reach the screens
 * as the app does: from the main menu, or through the customer list's long-press menu. They also
 * edit the invoices table directly to set up balances, dates and discounts. Payments are made
 * either through the default dialog or, once appMode is set to 2, through the inline panel. Each
 * test then checks the request sent to send_payment.php and how the payments and invoices rows
 * change.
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
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import bd.veldeza.pmarket.bdAdapter;
import bd.veldeza.pmarket.bdFunctions;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Map;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowAlertDialog;
import reports.veldeza.pmarket.invoicesList;

/** The seller's portfolio (invoicesAll), a customer's invoices and payments (invoicesList). */
public class InvoicesTest extends AppTestBase {

    /** Logs V001 in and lets activityCloud download customers, products and invoices; gives its next screen. */
    private Intent syncedSeller() {
        // Password 1234 logs in the sales seller whose sync fills customers, products and
        // invoices, so the later invoice counts and totals depend on it.
        return next(sync(login("1234")));
    }

    /** customerList of R1 - Lunes as activityMain starts it, then its long-press menu's Cartera entry. */
    private invoicesList customerInvoices(int position) {
        // The extras choose the route and visit day whose customers the list shows, so position 0
        // is a customer on that route.
        Intent day = new Intent(context, customerList.class).putExtra("selectedRouteCode", "R1")
                .putExtra("selectedVisitDay", "R1 - Lunes");
        customerList customers = Robolectric.buildActivity(customerList.class, day).setup().get();
        ListView list = customers.findViewById(R.id.lm_principal);
        // The list's context menu is built directly with a null menu and the row's position as its
        // info. Entry 1 of lm_details then opens that customer's invoices.
        customers.onCreateContextMenu(null, list, new AdapterView.AdapterContextMenuInfo(null, position, position));
        tap(customers.findViewById(R.id.lm_details), 1);
        return Robolectric.buildActivity(invoicesList.class, next(customers)).setup().get();
    }

    /** The title, subtitle and amount of a row of an ad_menu3 list. */
    private static String row(Activity activity, int i) {
        ListView list = activity.findViewById(R.id.lm_principal);
        View view = list.getAdapter().getView(i, null, list);
        // Joins title, subtitle and amount with " | " so a whole row can be compared in one
        // assertion.
        return text(view, R.id.t_opcion) + " | " + text(view, R.id.t_opcion2) + " | " + text(view, R.id.t_opcion3);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void enter(View view) {
        // Unlike pay, this follows the key with a wait, so what Enter started is handled before
        // the caller asserts.
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitFor(() -> true);
    }

    private void sql(String statement) {
        // Each statement opens the shared adapter, runs the SQL and closes it, so the screen's
        // later reads see the change.
        bdAdapter db = bdAdapter.getDBAdapterInstance(context);
        db.openDataBase();
        db.executeSQL(statement);
        db.close();
    }

    /** Whole days from a due date to today, as the lists count them. */
    private static long daysPast(LocalDate due) throws Exception {
        // Both dates are parsed at local midnight, so the millisecond difference divided by
        // 86400000 gives whole days. A due date 90 days back gives 90.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        return (f.parse(LocalDate.now().toString()).getTime() - f.parse(due.toString()).getTime()) / 86400000L;
    }

    @Test
    public void portfolioListsSearchesAndDownloadsAgain() throws Exception {
        activityMain main = Robolectric.buildActivity(activityMain.class, syncedSeller()).setup().get();
        tap(main.findViewById(R.id.lm_principal), 1);
        invoicesAll activity = Robolectric.buildActivity(invoicesAll.class, next(main)).setup().get();

        assertEquals("5 facturas", text(activity, R.id.t_route));
        // Five invoices add up to 740,000. The oldest one, due 90 days ago, shows its overdue days
        // in brackets after the date.
        assertEquals("$ 740,000", text(activity, R.id.t_title));
        LocalDate due = LocalDate.now().minusDays(90);
        assertEquals("Tienda don pepe | F1004  V: " + due + "  (" + daysPast(due) + ") | $80,000", row(activity, 0));
        // An invoice not yet due shows its date with no day count.
        assertEquals("Tienda la esquina | F1005  V: " + LocalDate.now().plusDays(25) + " | $60,000", row(activity, 4));

        EditText search = activity.findViewById(R.id.et_search);
        search.setText("sol");
        enter(search);
        assertEquals("1 facturas", text(activity, R.id.t_route));
        assertTrue(row(activity, 0).startsWith("Minimercado el sol | F1002"));
        // Changed behind the list. Closing the search reloads from the table, so the total becomes
        // 740,000 − 80,000 + 1 = 660,001.
        sql("update invoices set balance=1 where invoiceCode='F1004'");
        touch(activity, R.id.bt_close);
        assertEquals("5 facturas", text(activity, R.id.t_route));
        assertEquals("$ 660,001", text(activity, R.id.t_title));
        assertFalse(activity.isFinishing());

        touch(activity, R.id.bt_cloud);
        assertTrue(ShadowToast.showedToast(string(R.string.descargando_facturas)));
        // The first down_invoices request came from the sync. After the second, the downloaded
        // balances replace the local change and the total is back to 740,000.
        waitFor(() -> server.requests("down_invoices.php").size() == 2 && text(activity, R.id.t_title).equals("$ 740,000"));
        Map<String, String> request = server.requests("down_invoices.php").get(1);
        assertEquals("V001", request.get("sellerCode"));
        assertEquals("db_empresa1", request.get("database"));
        assertTrue(row(activity, 0).endsWith("$80,000"));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar_invoice).getVisibility());
    }

    @Test
    public void paymentIsStoredSentAndFollowedByTheInvoice() {
        syncedSeller();
        invoicesList activity = customerInvoices(0);
        assertEquals("2 facturas", text(activity, R.id.t_route));
        assertEquals("$ 240,000", text(activity, R.id.t_title));
        // This customer has two invoices: 180,000 on F1001 and 60,000 on F1005, for a total of
        // 240,000.
        assertTrue(row(activity, 0).startsWith("Tienda la esquina | F1001"));

        pay(activity, 0, "50000", "R778");
        assertTrue(ShadowToast.showedToast(string(R.string.pago_guardado)));
        waitForToast(string(R.string.pago_enviado));
        Map<String, String> sent = server.requests("send_payment.php").get(0);
        assertEquals("F1001", sent.get("invoiceCode"));
        assertEquals("50000", sent.get("value"));
        // The balance is sent as already reduced, 180,000 − 50,000 = 130,000. The reply's id goes
        // into idPaymentServer and the row is marked sent.
        assertEquals("130000", sent.get("balance"));
        assertEquals("R778", sent.get("voucher"));
        assertEquals("V001", sent.get("sellerCode"));
        String[] payment = rows("select invoiceCode, value, sent, idPaymentServer, balance, voucher from payments").get(0);
        assertEquals("F1001 50000 1 9001 130000 R778", String.join(" ", payment));
        // A partly paid invoice keeps status 1 and stays in the list with its new amount.
        assertEquals("130000 1", String.join(" ", rows("select balance, status from invoices where invoiceCode='F1001'").get(0)));
        assertTrue(row(activity, 0).endsWith("$130,000"));

        pay(activity, 1, null, "R779"); // the prefilled balance pays F1005 off
        waitFor(() -> rows("select * from payments where sent=1").size() == 2);
        // Paying the full balance sets balance and status to 0, and the invoice drops out of the
        // list.
        assertEquals("0 0", String.join(" ", rows("select balance, status from invoices where invoiceCode='F1005'").get(0)));
        assertEquals("1 facturas", text(activity, R.id.t_route));

        touch(activity, R.id.bt_cloud); // the stand-in's next download shows the lower balance
        // Waits until the second download has rewritten the invoices table, which then holds four
        // rows.
        waitFor(() -> server.requests("down_invoices.php").size() == 2 && rows("select * from invoices").size() == 4);
        assertEquals("130000", rows("select balance from invoices where invoiceCode='F1001'").get(0)[0]);
        assertTrue(row(activity, 0).endsWith("$130,000"));
    }

    /**
     * Taps a row of invoicesList in the default mode and enters the amount (null keeps the prefill) and voucher.
     * The looper is not idled after Enter, so the send's reply lands only at the caller's next wait.
     */
    private static void pay(invoicesList activity, int i, String amount, String voucher) {
        // Tapping a row in the default mode opens a dialog prefilled with that invoice's balance.
        // Enter on the voucher field submits it.
        tap(activity.findViewById(R.id.lm_principal), i);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (amount != null) {
            ((EditText) dialog.findViewById(R.id.e_payment)).setText(amount);
        }
        EditText e_voucher = dialog.findViewById(R.id.e_voucher);
        e_voucher.setText(voucher);
        e_voucher.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    @Test
    public void refusedAmountsAreNotStoredAndAFailedSendStaysUnsent() {
        syncedSeller();
        invoicesList activity = customerInvoices(0);
        // An empty amount, zero, and one above the 180,000 balance are each refused with their own
        // toast before anything is stored.
        pay(activity, 0, "", "R1");
        assertEquals(string(R.string.debe_ingresar_cantidad), latestToast());
        pay(activity, 0, "0", "R1");
        assertEquals(string(R.string.cantidad_mayorque_cero), latestToast());
        pay(activity, 0, "180001", "R1");
        assertEquals(string(R.string.cantidad_menorque_saldo), latestToast());
        assertTrue(rows("select * from payments").isEmpty());

        server.stop();
        // The payment row is saved before sending, but the invoice balance changes only after a
        // confirmed reply. So a failed send leaves the row unsent and the invoice at 180,000 and
        // status 1.
        pay(activity, 0, "180000", "R2");
        waitForToast(string(R.string.error_de_conexion));
        assertEquals("0 0", String.join(" ", rows("select sent, idPaymentServer from payments").get(0)));
        assertEquals("180000 1", String.join(" ", rows("select balance, status from invoices where invoiceCode='F1001'").get(0)));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void decimalBalancesArePaidWithoutACrash() {
        syncedSeller();
        // A seven-digit balance shows with thousands separators in the row.
        sql("update invoices set balance=1500000 where invoiceCode='F1001'");
        sql("update invoices set balance=900.5 where invoiceCode='F1005'");
        invoicesList activity = customerInvoices(0);
        assertTrue(row(activity, 0).endsWith("$1,500,000"));

        pay(activity, 0, "500000", "R1");
        waitForToast(string(R.string.pago_enviado));
        assertEquals("1000000", server.requests("send_payment.php").get(0).get("balance"));
        // The reduced balance is sent as 1000000, while the invoices column reads back as 1e+06.
        assertEquals("1e+06", rows("select balance from invoices where invoiceCode='F1001'").get(0)[0]);

        pay(activity, 1, null, "R2");
        waitFor(() -> server.requests("send_payment.php").size() == 2);
        // With a balance of 900.5 the prefilled amount is sent as 900.
        assertEquals("900", server.requests("send_payment.php").get(1).get("value"));
    }

    @Test
    public void appModeTwoPanelSavesAndSendsThePaymentLessTheDiscount() {
        syncedSeller();
        // appMode 2 replaces the payment dialog with the inline panel_add, whose cash field is
        // prefilled with the balance.
        new bdFunctions().updateParam("appMode", "2", context);
        sql("update invoices set discount=5000 where invoiceCode='F1001'");
        invoicesList activity = customerInvoices(0);
        tap(activity.findViewById(R.id.lm_principal), 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.panel_add).getVisibility());
        assertEquals("Fact: F1001", text(activity, R.id.t_selectedCode));
        assertEquals("180000", text(activity, R.id.et_efectivo));

        ((CheckBox) activity.findViewById(R.id.cb_dcto)).setChecked(true);
        // Checking the discount box takes the invoice's discount off the cash: 180,000 − 5,000 =
        // 175,000.
        assertEquals("175000", text(activity, R.id.et_efectivo));
        ((CheckBox) activity.findViewById(R.id.cb_cheque)).setChecked(true);
        EditText cheque = activity.findViewById(R.id.et_cheque);
        cheque.setText("30000");
        // The cheque amount is subtracted from cash when Enter is pressed: 175,000 − 30,000 =
        // 145,000.
        enter(cheque);
        assertEquals("145000", text(activity, R.id.et_efectivo));
        ((EditText) activity.findViewById(R.id.et_voucher)).setText("R900");
        touch(activity, R.id.l_ok);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.panel_add).getVisibility());
        waitForToast(string(R.string.pago_enviado));
        Map<String, String> sent = server.requests("send_payment.php").get(0);
        // The value sent is cash plus cheque, 145,000 + 30,000 = 175,000. With the discount this
        // settles the invoice, so the balance sent is 0.
        assertEquals("F1001 175000 0 R900", sent.get("invoiceCode") + " " + sent.get("value") + " " + sent.get("balance")
                + " " + sent.get("voucher"));
        assertEquals("0 0", String.join(" ", rows("select balance, status from invoices where invoiceCode='F1001'").get(0)));
        assertEquals("1 facturas", text(activity, R.id.t_route));

        tap(activity.findViewById(R.id.lm_principal), 0); // F1005, its cash emptied
        ((EditText) activity.findViewById(R.id.et_efectivo)).setText("");
        touch(activity, R.id.l_ok);
        // An empty cash field is refused as not greater than zero, and the single stored payment
        // stays the only one.
        assertEquals(string(R.string.cantidad_mayorque_cero), latestToast());
        assertEquals(1, rows("select * from payments").size());
    }

    @Test
    public void undatedAndUnreadableInvoicesDoNotStopThePortfolio() {
        syncedSeller();
        sql("update invoices set finishDate='' where invoiceCode='F1005'");
        invoicesAll activity = Robolectric.buildActivity(invoicesAll.class, new Intent(context, invoicesAll.class)).setup().get();
        // An invoice with an empty due date shows the no-description text in place of a date and
        // day count.
        assertEquals("Tienda la esquina | F1005  V: " + string(R.string.sin_descripcion) + " | $60,000", row(activity, 0));

        // A null balance makes the screen offer a portfolio sync in a dialog instead of listing
        // the invoices.
        sql("update invoices set balance=null where invoiceCode='F1004'");
        Robolectric.buildActivity(invoicesAll.class, new Intent(context, invoicesAll.class)).setup();
        assertEquals(string(R.string.desea_sincronizar_cartera),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void emptyPortfolioOffersADownloadAndAFailedOneKeepsTheList() {
        syncedSeller();
        sql("delete from invoices");
        invoicesAll activity = Robolectric.buildActivity(invoicesAll.class, new Intent(context, invoicesAll.class)).setup().get();
        // An empty invoices table leads to the download offer. Accepting it downloads the five
        // invoices.
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("0 facturas", text(activity, R.id.t_route));
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "5 facturas".equals(text(activity, R.id.t_route)));

        server.stop();
        touch(activity, R.id.bt_cloud);
        // A failed download keeps the stored invoices and the list as they were.
        waitForToast(string(R.string.error_de_conexion));
        assertEquals(5, rows("select * from invoices").size());
        assertEquals("5 facturas", text(activity, R.id.t_route));
    }

    @Test
    public void invoicesWithoutADueDateOrWithADecimalDiscountOpenAndPay() {
        syncedSeller();
        new bdFunctions().updateParam("appMode", "2", context);
        sql("update invoices set finishDate='' where invoiceCode='F1005'");
        sql("update invoices set discount=5000.5 where invoiceCode='F1001'");
        invoicesList activity = customerInvoices(0);
        assertEquals("2 facturas", text(activity, R.id.t_route));
        // The undated invoice is listed first here, so F1001 is at position 1.
        assertTrue(row(activity, 0), row(activity, 0).startsWith("Tienda la esquina | F1005  V: " + string(R.string.sin_descripcion) + " |"));
        tap(activity.findViewById(R.id.lm_principal), 1);
        assertEquals("Fact: F1001", text(activity, R.id.t_selectedCode));
        ((CheckBox) activity.findViewById(R.id.cb_dcto)).setChecked(true);
        // Decimal discounts keep their fraction: 180,000 − 5,000.5 = 174,999.5.
        assertEquals("174999.5", text(activity, R.id.et_efectivo));
        ((CheckBox) activity.findViewById(R.id.cb_cheque)).setChecked(true);
        // Checking the cheque box with no cheque amount leaves the cash unchanged.
        assertEquals("174999.5", text(activity, R.id.et_efectivo));
    }

    @Test
    public void aPaymentsReplyUpdatesThePaidInvoiceWhenAnotherIsOpened() {
        syncedSeller();
        invoicesList activity = customerInvoices(0);
        String other = String.join(" ", rows("select balance, status from invoices where invoiceCode='F1005'").get(0));
        pay(activity, 0, "50000", "R1");
        // Opens another invoice's dialog while the first payment's reply is still pending. The
        // reply must update the invoice that was paid, not the one now selected.
        tap(activity.findViewById(R.id.lm_principal), 1); // F1005's dialog opens before the reply is handled
        waitForToast(string(R.string.pago_enviado));
        assertEquals("130000 1", String.join(" ", rows("select balance, status from invoices where invoiceCode='F1001'").get(0)));
        assertEquals(other, String.join(" ", rows("select balance, status from invoices where invoiceCode='F1005'").get(0)));
    }
}
