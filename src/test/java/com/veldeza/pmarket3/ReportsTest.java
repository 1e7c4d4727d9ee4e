package com.veldeza.pmarket3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import bd.veldeza.pmarket.bdAdapter;
import bd.veldeza.pmarket.bdFunctions;
import java.io.File;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowEnvironment;
import pmarket.standin.StandInServer;
import reports.veldeza.pmarket.attendedCustomers;
import reports.veldeza.pmarket.billingDay;
import reports.veldeza.pmarket.ordersList;
import reports.veldeza.pmarket.postOrderList;
import reports.veldeza.pmarket.reportList;
import reports.veldeza.pmarket.resumeDay;
import reports.veldeza.pmarket.statsProducts;
import reports.veldeza.pmarket.statsProductsCustomers;
import reports.veldeza.pmarket.statsProviders;
import utils.veldeza.pmarket.utilidades;

/** The reports over a day of orders made through the app, and the tickets they print. */
public class ReportsTest extends AppTestBase {

    /**
     * One address serves both the macPrinter parameter and the shadow device in printer(). The
     * captured stream belongs to the socket created for this address.
     */
    private static final String MAC = "00:11:22:AA:BB:CC";
    /** customerList's row for a customer, as it hands it to productList and notBilling. */
    private static final String CUSTOMER = "select customers.customerCode,storeName,manager,captureMethod,customers.customerCode,nit,"
            + "address,phoneNumber,customers.latitude,customers.longitude,customers.barrio,customers.discount,customers.priceList,"
            + "customersRoute.orderPosition,customers.email from customers inner join customersRoute on "
            + "customers.customerCode=customersRoute.customerCode where customersRoute.visitDay=? order by customersRoute.orderPosition";

    /**
     * The intent that the synced screen starts next. Tests open activityMain from it.
     */
    private Intent main;
    /**
     * Rows of CUSTOMER come sorted by orderPosition, so the index that order() and notBilled()
     * take is the route position. On R1 - Lunes, day() uses 0 for 1001, 1 for 1002 and 2 for 1003.
     */
    private List<String[]> customers;

    /** Logs the seller in and syncs through the app, then picks the visit day as activityMain does. */
    private void seller(String password, String visitDay) {
        // Login, then sync, then the screen that sync leads to. Only its intent is kept.
        main = next(sync(login(password)));
        // Stored under the same parameter name that activityMain uses, so screens reading
        // selectedVisitDay see this day.
        new bdFunctions().updateParam("selectedVisitDay", visitDay, context);
        // The visit day binds to the query's single placeholder.
        customers = rows(CUSTOMER, visitDay);
    }

    /**
     * V001's Monday (customers 1001 1002 1003), each visit in its own second: 1002 orders 3 x 61002
     * (10050); 1001 orders 61002 with 1 change and 70001 (3230 + 17100); 1003 is not billed; 1002
     * orders 2 x 61001 (6460) while the server is unreachable, so that order is queued.
     */
    private void day() throws IOException {
        seller("1234", "R1 - Lunes");
        order(1, "61002:3:0");
        order(0, "61002:1:1", "70001:1:0");
        notBilled(2);
        // Sent while the port is closed, so the fourth visit stays queued. This gives resumeDay
        // its "Pedidos en cola: 1" and ordersList its upload-fail icon.
        offline(() -> order(1, "61001:2:0"));
    }

    /** Runs the action while the server cannot be reached (a local port nothing listens on). */
    private void offline(Runnable action) throws IOException {
        // Port 0 binds a free local port. Closing the socket at the end of the try leaves that
        // port with no listener while the action runs. The regex swaps the trailing digits of the
        // url, so a url ending in ":8080" would become ":" plus the free port.
        try (ServerSocket free = new ServerSocket(0)) {
            System.setProperty(StandInServer.SERVER_PROPERTY, server.url().replaceAll("\\d+$", "" + free.getLocalPort()));
        }
        try {
            action.run();
        } finally {
            System.setProperty(StandInServer.SERVER_PROPERTY, server.url());
        }
    }

    /** An order taken in productList's quantity dialog (product:ordered:changed) and sent from carList. */
    private void order(int customer, String... lines) {
        // Waits for a fresh second before the order is built, so this order's dateOrder is
        // strictly later than every earlier one.
        nextSecond();
        // Passes the row as customerList would, as a String[] extra under "customer".
        Intent intent = new Intent(context, productList.class).putExtra("customer", customers.get(customer));
        productList products = Robolectric.buildActivity(productList.class, intent).setup().get();
        ListView list = products.findViewById(R.id.lm_principal);
        for (String line : lines) {
            // f[0] is the product code, f[1] the ordered quantity and f[2] the changed quantity.
            // For example, "61002:1:1" orders one unit with one unit as change.
            String[] f = line.split(":");
            int row = 0;
            // row() joins texts with " | ", so the code matches in the second or third text of a
            // product row and never at the start of the name.
            while (!row(list, row).contains(" | " + f[0])) {
                row++;
            }
            // Clicking the row opens productList's quantity dialog, which the next line takes as
            // the latest dialog shown.
            list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) dialog.findViewById(R.id.title)).setText(f[1]);
            EditText changed = dialog.findViewById(R.id.title2);
            changed.setText(f[2]);
            // Enter in the second field completes the line; no dialog button is pressed.
            changed.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        }
        // bt_carshop in productList starts carList. The same id in carList sends the order.
        touch(products, R.id.bt_carshop);
        carList car = Robolectric.buildActivity(carList.class, next(products)).setup().get();
        touch(car, R.id.bt_carshop);
        // Holding here until carList finishes keeps the next visit from starting while this one is
        // still sending.
        waitFor(car::isFinishing);
    }

    /** A visit without a sale: notBilling's first reason. */
    private void notBilled(int customer) {
        nextSecond();
        Intent intent = new Intent(context, notBilling.class).putExtra("customer", customers.get(customer));
        notBilling visit = Robolectric.buildActivity(notBilling.class, intent).setup().get();
        // Row 0 of notBilling's list is its first reason. Tapping it records the visit and closes
        // the screen.
        tap(list(visit), 0);
        waitFor(visit::isFinishing);
    }

    /** Each visit in a later second than the orders before it, as a seller's visits are. */
    private void nextSecond() {
        waitFor(() -> {
            // With no orders yet, max() is null and the wait ends at once. Otherwise the last
            // dateOrder is compared as text with utilidades' current date-time until the clock
            // string has moved past it.
            String last = rows("select max(dateOrder) from orders").get(0)[0];
            return last == null || last.compareTo(new utilidades().getDateTime()) < 0;
        });
    }


    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // Checks the intent names the expected screen before building it, so a wrong navigation
        // fails here instead of opening the screen anyway.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * lm_principal is the list id that every screen here uses for its main list.
     */
    private static ListView list(Activity activity) {
        return activity.findViewById(R.id.lm_principal);
    }

    /** The texts of a list row (t_opcion, t_opcion2, t_opcion3 where the row has them) joined by " | ". */
    private static String row(ListView list, int i) {
        // Builds a fresh row view with no recycled view. Ids missing from a layout are skipped, so
        // a two-text row gives "A | B", as in "Bon bon bum x 30 | Ped:1 Cmb:1 | $3230".
        View view = list.getAdapter().getView(i, null, list);
        List<String> texts = new ArrayList<>();
        for (int id : new int[] {R.id.t_opcion, R.id.t_opcion2, R.id.t_opcion3}) {
            if (view.findViewById(id) != null) {
                texts.add(((TextView) view.findViewById(id)).getText().toString());
            }
        }
        return String.join(" | ", texts);
    }

    private static List<String> titles(Activity activity) {
        ListView list = list(activity);
        List<String> out = new ArrayList<>();
        // A list with no adapter yields an empty list instead of failing.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            out.add(row(list, i));
        }
        return out;
    }

    private static void longPress(Activity activity, int i) {
        ListView list = list(activity);
        // Long clicks need a laid-out child, unlike getView. populateItems creates the children,
        // and idling the main looper then runs whatever the long click posted.
        shadowOf(list).populateItems();
        list.getChildAt(i).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean icon(Activity activity, int i, int drawable) {
        ListView list = list(activity);
        ImageView image = list.getAdapter().getView(i, null, list).findViewById(R.id.im_opcion);
        // The row image must hold a BitmapDrawable. sameAs compares its pixels with the decoded
        // resource, not the object identity.
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        return shown.sameAs(BitmapFactory.decodeResource(context.getResources(), drawable));
    }

    /** The order of the row whose third text (customer code) and second (time and total) match. */
    private static int rowOf(Activity activity, String customer, String total) {
        List<String> rows = titles(activity);
        for (int i = 0; i < rows.size(); i++) {
            // Row texts end in "$<total> | <code>", such as "$6460 | 1002". The first match wins,
            // so two orders of one customer with equal totals cannot be told apart.
            if (rows.get(i).endsWith("$" + total + " | " + customer)) {
                return i;
            }
        }
        // Lists every row in the failure, so a wrong total or customer shows what the screen held.
        throw new AssertionError("no row for " + customer + " $" + total + " in " + rows);
    }

    /** Points the app at the Bluetooth printer and returns what reaches its socket. */
    private StringBuffer printer() throws IOException {
        // Starts from fresh shadow Bluetooth state, since one test may call printer() twice.
        ShadowBluetoothDevice.reset();
        new bdFunctions().updateParam("macPrinter", MAC, context);
        // The output stream is set on this socket. The app's writes reach the pipe only if it is
        // handed the shadow socket for this same address and UUID.
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        // A 65536-byte pipe buffer lets the app write a whole ticket while the reader drains it.
        PipedInputStream in = new PipedInputStream(1 << 16);
        shadowOf(socket).setOutputStream(new PipedOutputStream(in));
        StringBuffer ticket = new StringBuffer();
        Thread reader = new Thread(() -> {
            try {
                // Each byte read becomes one char. The loop ends when the writer closes the pipe
                // (-1) or on an IOException. StringBuffer is synchronized, so the test thread can
                // poll it while this thread appends.
                for (int c; (c = in.read()) >= 0;) {
                    ticket.append((char) c);
                }
            } catch (IOException e) {
                // the printer went away; the test sees what arrived
            }
        });
        // Daemon, so a reader still blocked on an open pipe never keeps the test JVM alive.
        reader.setDaemon(true);
        reader.start();
        return ticket;
    }

    /** A report as reportList starts it: no extras. */
    private static <T extends Activity> T report(Class<T> type) {
        // Built with no intent, so the report works out its own day and data.
        return Robolectric.buildActivity(type).setup().get();
    }

    private String today() {
        // Today in utilidades' format, the same text the reports and tickets print.
        return new utilidades().getDate();
    }

    /** Waits until no worker thread of the screen is running, then runs what they posted to the main looper. */
    private static void settle(Class<?> screen) {
        // Polls every live thread's stack for a frame of one of the screen's nested or anonymous
        // classes (names starting with "<class>$"). Once none is left, idling the main looper runs
        // what those threads posted.
        waitFor(() -> Thread.getAllStackTraces().values().stream().noneMatch(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().startsWith(screen.getName() + "$"))));
        shadowOf(Looper.getMainLooper()).idle();
    }


    @Test
    public void informesRowOpensTheReportsAndEachRowItsReport() {
        seller("1234", "R1 - Lunes");
        activityMain home = open(activityMain.class, main);
        tap(list(home), 4);
        reportList menu = open(reportList.class, next(home));
        Class<?>[] reports = {resumeDay.class, ordersList.class, attendedCustomers.class, billingDay.class,
            statsProviders.class, statsProducts.class};
        for (int i = 0; i < reports.length; i++) {
            tap(list(menu), i);
            assertEquals(reports[i].getName(), next(menu).getComponent().getClassName());
        }
    }

    @Test
    public void daySummaryCountsTheDaysSalesAndVisits() throws IOException {
        day();
        // Percentages are truncated, not rounded: 2 effective visits of 3 scheduled shows 66.0%,
        // and 1 of 3 shows 33.0%. Realized visits count customers, so 1002's two visits count
        // once, giving 3 of 3.
        assertEquals(List.of("Venta neta: $32873.94", "Cambios: $3400.0", "Visitas programadas: 3", "Visitas realizadas: 3 (100.0%)",
                "Visitas efectivas: 2 (66.0%)", "Visitas no efectivas: 1 (33.0%)", "Visitas pendientes: 0 (0.0%)",
                "Pedidos enviados: 3", "Pedidos en cola: 1"), titles(report(resumeDay.class)));
    }

    @Test
    public void ordersOfTheDayShowTheirTotalsAndSendState() throws IOException {
        day();
        ordersList orders = report(ordersList.class);
        // Three orders, the sales only: 10050, 20330 and 6460. The non-billed visit of 1003 has no
        // row here.
        assertEquals("3 pedidos", text(orders, R.id.t_route));
        List<String> rows = titles(orders);
        String time = rows("select time(dateOrder) from orders where customerCode='1001'").get(0)[0];
        // 1001's total is 3230 + 17100 = 20330. The time sits in the second text, followed by five
        // spaces and the total.
        assertTrue(rows.toString(), rows.contains("Tienda la esquina | " + time + "     $20330 | 1001"));
        // The two orders sent while the server listened show upload-ok. The one queued in
        // offline() shows upload-fail.
        assertTrue(icon(orders, rowOf(orders, "1002", "10050"), R.drawable.img_uploadok));
        assertTrue(icon(orders, rowOf(orders, "1001", "20330"), R.drawable.img_uploadok));
        assertTrue(icon(orders, rowOf(orders, "1002", "6460"), R.drawable.img_uploadfail));
    }

    @Test
    public void failedFilterListsTheQueuedOrders() throws IOException {
        seller("1234", "R1 - Lunes");
        order(1, "61002:3:0");
        offline(() -> order(0, "61001:2:0"));
        ordersList orders = report(ordersList.class);
        assertEquals(2, titles(orders).size());
        // b_upfail shows only the queued order, with a toast. b_list then brings back all orders.
        touch(orders, R.id.b_upfail);
        assertEquals(string(R.string.pedidos_en_cola), latestToast());
        assertEquals("1 pedidos", text(orders, R.id.t_route));
        assertTrue(titles(orders).toString(), titles(orders).get(0).endsWith("$6498 | 1001"));
        touch(orders, R.id.b_list);
        assertEquals("2 pedidos", text(orders, R.id.t_route));
    }

    @Test
    public void longPressResendsAnOrderAndMarksItSent() throws IOException {
        seller("1234", "R1 - Lunes");
        offline(() -> order(1, "61001:2:0"));
        String id = rows("select idorders from orders").get(0)[0];
        ordersList orders = report(ordersList.class);
        // A long press on the queued order resends it. The request's fields are checked below
        // against the local row.
        longPress(orders, 0);
        assertTrue(ShadowToast.showedToast(string(R.string.reenviando)));
        waitForToast(string(R.string.pedido_enviado));
        Map<String, String> sent = server.requests("send_order.php").get(0);
        // mobileOrder carries the local idorders, followed by the customer, the seller code and
        // operation 1.
        assertEquals(id + " 1002 V001 1", String.join(" ", sent.get("mobileOrder"), sent.get("customerCode"),
                sent.get("sellerCode"), sent.get("operation")));
        assertTrue(sent.get("content"), sent.get("content").matches("2\\|0\\|0\\|6460\\|0\\|5428.57\\|.*\\|61001;"));
        assertEquals("1 5001 1001", String.join(" ", rows("select sent, idOrderServer, idPrintOrder from orders").get(0)));
    }

    @Test
    public void txtExportWritesTheDaysOrdersAndLines() throws IOException {
        day();
        bdAdapter db = bdAdapter.getDBAdapterInstance(context); // the queued order loses its lines
        db.openDataBase();
        // Removes the lines of the highest operation-1 order, which is the queued one from day(),
        // so DETALLE has nothing for order 3.
        db.executeSQL("delete from orderDetails where idorders=(select max(idorders) from orders where operation='1')");
        db.close();
        // Marks external storage as mounted, so the export writes to it and answers with
        // archivo_almacenado.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        touch(report(ordersList.class), R.id.b_txt);
        assertEquals(string(R.string.archivo_almacenado), latestToast());
        File folder = new File(Environment.getExternalStorageDirectory(), "pMarket");
        List<String[]> dates = rows("select dateOrder from orders where operation='1' order by idorders");
        // PEDIDOS has one CRLF-ended row per operation-1 order, numbered from 1 in idorders order.
        // The non-billed visit is not among them, as the dates query shows.
        assertEquals("NUMERO,CLIENTE,INICIO,ATENDIDO,RAZONNO,VENTA,CAMBIOS,RAZONNO\r\n"
                + "\"1\",\"1002\"," + dates.get(0)[0] + ",1,\"0\",\"253330\",\"0\",\"\"\r\n"
                + "\"2\",\"1001\"," + dates.get(1)[0] + ",1,\"0\",\"253330\",\"0\",\"\"\r\n"
                + "\"3\",\"1002\"," + dates.get(2)[0] + ",1,\"0\",\"253330\",\"0\",\"\"\r\n",
                Files.readString(new File(folder, "PEDIDOS.TXT").toPath()));
        // DETALLE numbers each line by its order's position in PEDIDOS, so 1001's two lines both
        // carry "2".
        assertEquals("NUMERO,PROD,INVENT,CANTI,CAMB,CALID,SUGER,RUTERO\r\n"
                + "\"1\",\"61002\",\"0\",\"3\",\"0\",\"0\",\"3\",\"205\"\r\n"
                + "\"2\",\"61002\",\"0\",\"1\",\"1\",\"0\",\"3\",\"205\"\r\n"
                + "\"2\",\"70001\",\"0\",\"1\",\"0\",\"0\",\"3\",\"205\"\r\n",
                Files.readString(new File(folder, "DETALLE.TXT").toPath()));
    }

    /** postOrderList as ordersList opens it for the order of that customer and total. */
    private postOrderList detail(String customer, String total) {
        // Finds the row by customer and total, taps it and checks the tap really opens
        // postOrderList.
        ordersList orders = report(ordersList.class);
        tap(list(orders), rowOf(orders, customer, total));
        return open(postOrderList.class, next(orders));
    }

    @Test
    public void orderDetailShowsItsLinesAndTheVerifiedEditBar() {
        seller("1234", "R1 - Lunes");
        order(0, "61002:1:1", "70001:1:0");
        postOrderList detail = detail("1001", "20330");
        assertEquals("Tienda la esquina", text(detail, R.id.t_customer));
        assertEquals("$ 20330", text(detail, R.id.t_route));
        assertEquals(List.of("Bon bon bum x 30 | Ped:1 Cmb:1 | $3230", "Jugo mango 250 ml | Ped:1 Cmb:0 | $17100"),
                titles(detail));
        // The edit bar appears only after the verify call returns. Request 0 is the order's own
        // send, so the verify is request 1, made with the server id 5001.
        waitFor(() -> detail.findViewById(R.id.bar_edit_block).getVisibility() == View.VISIBLE);
        Map<String, String> verify = server.requests("send_order.php").get(1);
        assertEquals("{idOrder=5001, database=db_empresa1, operationMode=verify}", verify.toString());
        // For this seller, print stays hidden while edit is offered.
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.b_print).getVisibility());
    }

    @Test
    public void editReopensTheOrderInProductListToModify() {
        seller("1234", "R1 - Lunes");
        order(1, "61002:3:0");
        postOrderList detail = detail("1002", "10050");
        waitFor(() -> detail.findViewById(R.id.bar_edit_block).getVisibility() == View.VISIBLE);
        // Edit closes the detail and starts productList in modify mode for the same local order.
        touch(detail, R.id.bt_edit);
        assertTrue(detail.isFinishing());
        Intent edit = next(detail);
        assertEquals("modify", edit.getStringExtra("operationMode"));
        assertEquals(rows("select idorders from orders").get(0)[0], edit.getStringExtra("idOrder"));
        String[] customer = edit.getStringArrayExtra("customer");
        // Index 12 is priceList in CUSTOMER's column order, so "2" is 1002's price list.
        assertEquals("1002 Minimercado El Sol 2", customer[0] + " " + customer[1] + " " + customer[12]);
        open(productList.class, edit);
        // Opening productList in modify mode loads the order's lines back into car.
        assertEquals("1002 61002 3", String.join(" ", rows("select customerCode, productCode, ordered from car").get(0)));
    }

    @Test
    public void deleteAfterConfirmingRemovesTheOrderAtTheServerAndHere() {
        seller("1234", "R1 - Lunes");
        order(1, "61002:3:0");
        order(0, "70001:1:0");
        postOrderList detail = detail("1002", "10050");
        waitFor(() -> detail.findViewById(R.id.bar_edit_block).getVisibility() == View.VISIBLE);
        touch(detail, R.id.bt_delete);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Nothing reaches delete_order.php until the confirm dialog's positive button is pressed.
        assertTrue(server.requests("delete_order.php").isEmpty());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("Eliminado");
        assertEquals("5001", server.requests("delete_order.php").get(0).get("idOrder"));
        assertTrue(detail.isFinishing());
        // Only 1002's order and its line go. 1001's order, with one line, remains.
        assertEquals("1001", rows("select customerCode from orders").get(0)[0]);
        assertEquals(1, rows("select * from orders").size());
        assertEquals(1, rows("select * from orderDetails").size());
        // oOrderList is a static field on ordersList, kept referring to an ordersList screen; its
        // counter drops to 1.
        assertEquals("1 pedidos", text(ordersList.oOrderList, R.id.t_route));
    }

    @Test
    public void typeThreeSellerPrintsACopyTicket() throws IOException {
        // Seller 3333 on R2 - Martes, where route index 1 is customer 1006. For this seller the
        // detail hides edit and shows print.
        seller("3333", "R2 - Martes");
        order(1, "61002:2:0");
        postOrderList detail = detail("1006", "6800");
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.bt_edit).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.b_print).getVisibility());
        StringBuffer ticket = printer();
        touch(detail, R.id.b_print);
        waitFor(() -> ticket.toString().endsWith("\r\r\r\r"));
        String text = ticket.toString();
        // The reprinted order carries the COPIA banner and today's date.
        assertTrue(text, text.contains("-------------------= COPIA =-------------------\rFactura No. 1001    Fecha: " + today()));
        assertTrue(text.contains("Asesor: Pedro Luis Castro   Tel. 3003334455\r\rRazon social: Tienda Don Pepe\r"));
        assertTrue(text.contains("2   Bon Bon Bum x 30               $6800\r"));
        assertTrue(text.contains("1 items    2 unidades\r"));
        assertTrue(text.contains("Total: $6800\r"));
        // Printing a copy adds no request: the single send_order.php call is the original send,
        // with no verify.
        assertEquals(1, server.requests("send_order.php").size());
    }

    @Test
    public void attendedCustomersListsTheVisitsWithTimeAndResult() throws IOException {
        day();
        attendedCustomers attended = report(attendedCustomers.class);
        // Counts visits, not customers: both of 1002's visits and the non-billed one. Rows run
        // newest first, matching idorders desc.
        assertEquals("4 clientes", text(attended, R.id.t_route));
        List<String[]> times = rows("select time(dateOrder) from orders order by idorders desc");
        assertEquals(List.of("Minimercado el sol | " + times.get(0)[0] + " | Efectiva",
                "Autoservicio la luna | " + times.get(1)[0] + " | No efectiva", "Tienda la esquina | " + times.get(2)[0] + " | Efectiva",
                "Minimercado el sol | " + times.get(3)[0] + " | Efectiva"), titles(attended));
    }

    @Test
    public void fulfilmentComparesTheDaysSalesWithTheTarget() throws IOException {
        day();
        billingDay fulfilment = report(billingDay.class);
        assertEquals(today(), text(fulfilment, R.id.t_route));
        // Sales are 10050 + 20330 + 6460 = 36840.
        assertEquals("Venta: $ 36840", text(fulfilment, R.id.t_venta));
        assertEquals("Cambios: $ 3400", text(fulfilment, R.id.t_cambios));
        // Change share is 3400 / 36840 × 100 ≈ 9.2291, printed as 9.229099.
        assertEquals("% Cambios: 9.229099", text(fulfilment, R.id.t_porcentaje));
        assertEquals("% Cumplimiento: 2.456", text(fulfilment, R.id.t_cumplimiento));
        assertEquals(View.INVISIBLE, fulfilment.findViewById(R.id.t_presupuesto).getVisibility());
    }

    @Test
    public void salesByProviderOpenItsProductsAndAProductItsBuyers() throws IOException {
        day();
        statsProviders providers = report(statsProviders.class);
        // P1 sums 3 + 1 units of 61002 and 2 units of 61001, so 6 units and 10050 + 3230 + 6460 =
        // 19740. P3 is the one juice at 17100.
        assertEquals(List.of("P1 Dulces del Valle | 6 unidades | $19740", "P3 Bebidas Andinas | 1 unidades | $17100"),
                titles(providers));
        tap(list(providers), 0);
        statsProducts products = open(statsProducts.class, next(providers));
        // 61002 sums 10050 + 3230 = 13280 over 4 units. The count after the last " | " is its
        // units.
        assertEquals(List.of("Bon bon bum x 30 | 61002  Cambios: 1  $13280  $11159.7 | 4",
                "Choco break x30 | 61001  Cambios: 0  $6460  $5428.57 | 2"), titles(products));
        // The header shows the provider's sum and its product count.
        assertEquals("$19740.0 (2)", text(products, R.id.t_productos));
        tap(list(products), 0);
        statsProductsCustomers buyers = open(statsProductsCustomers.class, next(products));
        assertEquals("bon bon bum x 30", text(buyers, R.id.t_title));
        // Buyers of 61002, with each one's units and changes. 13280 is its total over the 2
        // buyers.
        assertEquals(List.of("Minimercado el sol | 1002  Cambios: 0  $10050 | 3", "Tienda la esquina | 1001  Cambios: 1  $3230 | 1"),
                titles(buyers));
        assertEquals("$13280 (2)", text(buyers, R.id.t_productos));
    }

    @Test
    public void consolidatedTicketGoesToTheBluetoothPrinter() throws IOException {
        day();
        statsProducts products = report(statsProducts.class);
        // A report opened without extras covers all three products of the day: 36840 in total.
        assertEquals("$36840.0 (3)", text(products, R.id.t_productos));
        StringBuffer ticket = printer();
        touch(products, R.id.b_print);
        waitFor(() -> ticket.toString().endsWith("\r\r\r\r"));
        String text = ticket.toString();
        assertTrue(text, text.startsWith("Distribuidora Ejemplo Ltda.\r"));
        assertTrue(text.contains("Asesor: Carlos Andres Rojas   Tel. 3001112233\r\rCONSOLIDADO DIARIO\r\r"));
        assertTrue(text.contains("Productos\r4   Bon bon bum x 30               $13280\r2   Choco break x30                $6460\r"
                + "1   Jugo mango 250 ml              $17100\r"));
        // Three items, 4 + 2 + 1 = 7 units.
        assertTrue(text.contains("3 items    7 unidades\r"));
        assertTrue(text.endsWith("Total: $36840\r\r\r\r"));
    }


    @Test
    public void consolidatedTicketWithoutSalesWithoutPrinterAndWithFractionalQuantities() throws IOException {
        seller("1234", "R1 - Lunes");
        statsProducts empty = report(statsProducts.class);
        touch(empty, R.id.b_print);
        // With no printer stored, printing only shows the toast. After printer() stores one, the
        // same button prints an empty ticket.
        waitForToast("Oh no!, debes seleccionar una impresora");
        StringBuffer ticket = printer();
        touch(empty, R.id.b_print);
        waitFor(() -> ticket.toString().endsWith("\r\r\r\r"));
        assertTrue(ticket.toString(), ticket.toString().contains("Productos\r-----"));
        assertTrue(ticket.toString().contains("0 items    0 unidades\r"));
        assertTrue(ticket.toString().endsWith("Total: $0\r\r\r\r"));

        order(1, "61002:1.5:0");
        StringBuffer fractional = printer();
        touch(report(statsProducts.class), R.id.b_print);
        waitFor(() -> fractional.toString().endsWith("\r\r\r\r"));
        // Fractional quantities print as typed: 1.5 units at 10050 / 3 = 3350 each give 5025.
        assertTrue(fractional.toString(), fractional.toString().contains("1.5 Bon bon bum x 30               $5025\r"));
        assertTrue(fractional.toString().contains("1 items    1.5 unidades\r"));
    }

    @Test
    public void ordersTheServerDoesNotHoldOrCannotBeReached() throws IOException {
        seller("1234", "R1 - Lunes");
        offline(() -> order(1, "61002:3:0"));
        // detail of a queued order: the server answers the verify with notValid, so no edit bar
        postOrderList detail = detail("1002", "10050");
        settle(postOrderList.class);
        assertEquals("0", server.requests("send_order.php").get(0).get("idOrder"));
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.bar_edit_block).getVisibility());
        // opened from customerRecording's long-press: no verify, and neither edit nor print
        Intent intent = new Intent(context, customerRecording.class).putExtra("customer", customers.get(1));
        customerRecording recording = open(customerRecording.class, intent);
        longPress(recording, 0);
        postOrderList recorded = open(postOrderList.class, next(recording));
        // The extra's name is spelled as the app reads it. This path skips verify, so the request
        // count stays 1.
        assertEquals("yes", recorded.getIntent().getStringExtra("isCustomerRecorging"));
        assertEquals(List.of("Bon bon bum x 30 | Ped:3 Cmb:0 | $10050"), titles(recorded));
        assertEquals(View.INVISIBLE, recorded.findViewById(R.id.bt_edit).getVisibility());
        assertEquals(View.INVISIBLE, recorded.findViewById(R.id.b_print).getVisibility());
        assertEquals(1, server.requests("send_order.php").size());
        // a resend while the server cannot be reached keeps the order queued
        offline(() -> {
            longPress(report(ordersList.class), 0);
            waitForToast(string(R.string.error_de_conexion));
        });
        // The failed resend leaves sent at 2, the queued state.
        assertEquals("2", rows("select sent from orders").get(0)[0]);
    }

    @Test
    public void twoResendsInARowSendEachItsOwnOrder() throws IOException {
        seller("1234", "R1 - Lunes");
        offline(() -> {
            order(1, "61002:3:0");
            order(0, "61001:2:0");
        });
        ordersList orders = report(ordersList.class);
        // The second long press comes before the first resend is done. Each request must still
        // carry its own customer.
        longPress(orders, 0);
        longPress(orders, 1);
        waitFor(() -> server.requests("send_order.php").size() == 2);
        List<String> customers = new ArrayList<>();
        for (Map<String, String> sent : server.requests("send_order.php")) {
            customers.add(sent.get("customerCode"));
        }
        // Sorted, since the two requests may arrive in either order.
        Collections.sort(customers);
        assertEquals(List.of("1001", "1002"), customers);
        waitFor(() -> rows("select * from orders where sent='1'").size() == 2);
    }

    private void sql(String statement) {
        // Opens the shared adapter, runs the statement and closes it again, as the app's own calls
        // do.
        bdAdapter db = bdAdapter.getDBAdapterInstance(context);
        db.openDataBase();
        db.executeSQL(statement);
        db.close();
    }

    @Test
    public void reportsListTheRowsBeforeOneWhoseAmountIsNotANumber() {
        seller("1234", "R1 - Lunes");
        order(1, "61002:3:0");
        order(0, "61001:3:0", "61002:2:1", "70001:1:0");
        String id = rows("select idorders from orders where customerCode='1001'").get(0)[0];
        // The nulls hit later rows of each list: 61002 in 1001's order, 61001 everywhere, and
        // 1002's three-unit 61002 line. By the test's name, each list ends at the first such row.
        sql("update orderDetails set totalNeto=null where productCode='61002' and idorders=" + id);
        sql("update orderDetails set totalTax=null where productCode='61001'");
        sql("update orderDetails set totalOrdered=null where productCode='61002' and ordered=3");
        Intent intent = new Intent(context, postOrderList.class).putExtra("idOrder", id).putExtra("customerCode", "1001")
                .putExtra("nameCustomer", "Tienda la esquina");
        List<String> lines = titles(open(postOrderList.class, intent));
        assertEquals(lines.toString(), 1, lines.size());
        assertTrue(lines.get(0), lines.get(0).startsWith("Choco break x30 | Ped:3 Cmb:0 | $"));
        statsProducts products = report(statsProducts.class);
        assertEquals(1, titles(products).size());
        assertTrue(titles(products).get(0), titles(products).get(0).startsWith("Bon bon bum x 30 | 61002 "));
        tap(list(products), 0);
        assertEquals(List.of(), titles(open(statsProductsCustomers.class, next(products))));
    }

    @Test
    public void reportTotalsOfADayWithoutSalesAndWithCentsAndMillions() {
        seller("1234", "R1 - Lunes");
        // A day without sales shows 0.0% changes, and calculate() gives four zeros.
        assertEquals("% Cambios: 0.0", text(report(billingDay.class), R.id.t_porcentaje));
        assertEquals("0 0 0 0", String.join(" ", report(ordersList.class).calculate()));
        order(1, "61002:3:0");
        // Overwrites the line's amounts: the summary must show 12345678.91 in full, and the
        // provider total must keep its cents as 10050.3.
        sql("update orderDetails set totalOrdered=10050.3, totalNeto=12345678.91");
        assertEquals("Venta neta: $12345678.91", titles(report(resumeDay.class)).get(0));
        assertEquals(List.of("P1 Dulces del Valle | 3 unidades | $10050.3"), titles(report(statsProviders.class)));
    }
}
