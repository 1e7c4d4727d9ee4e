/*
 * Drives the sales side of the app end to end under Robolectric, against the test server held by
 * AppTestBase. A login and a sync fill the local tables, and each later screen (main menu, route
 * panel, customer list, QR reader, GPS notice) is built from the intent the screen before it
 * started. The helpers chain login, sync and next to reach a screen, and they read list rows back
 * through the adapter's own getView, so the assertions see the texts the user would see. State
 * carried between steps lives in the database, the params table, the server's request log and two
 * static activity references. Background work is awaited with waitFor or by idling the main looper
 * before anything is read.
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
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import bd.veldeza.pmarket.bdFunctions;
import config.veldeza.pmarket.notifyGPS;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import pmarket.standin.StandInServer;
import reports.veldeza.pmarket.invoicesList;
import reports.veldeza.pmarket.reportList;
import services.veldeza.pmarket.LocationSender;

/** The sales day: first sync, main menu, route choice, customer list, QR visit, location and GPS notice. */
public class SalesDayTest extends AppTestBase {

    /**
     * Runs before every test, so each test starts from null references rather than from activities
     * an earlier test left in these static fields.
     */
    @Before
    public void forgetOpenScreens() {
        customerList.oCustomerList = null; // statics outlive the activities of earlier tests
        qrReader.oQrReader = null;
    }

    private activityMain mainMenu(String password) {
        // Logs in with the given password, syncs, and builds whatever the sync started; the
        // assertion fails at once if that was not the sales menu, as happens for a delivery
        // seller.
        Intent intent = next(sync(login(password)));
        assertEquals(activityMain.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(activityMain.class, intent).setup().get();
    }

    /** Stops the stand-in but keeps the app pointed at its closed port, so requests fail here. */
    private void serverDown() {
        // The url is read before stopping and written back afterwards, so the app keeps addressing
        // this server's port where nothing listens any more, and every request fails with a
        // connection error.
        String url = server.url();
        server.stop();
        System.setProperty(StandInServer.SERVER_PROPERTY, url);
    }

    /** Each row's two text lines (t_opcion, t_opcion2) as the list's adapter draws them. */
    private static List<String> rowTexts(ListView list) {
        List<String> out = new ArrayList<>();
        // The null check turns a list that has no adapter yet into an empty result instead of an
        // exception.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // Passing null as the convert view makes the adapter inflate a fresh row for each
            // position, so no recycled view carries over text from another row.
            View row = list.getAdapter().getView(i, null, list);
            out.add(((TextView) row.findViewById(R.id.t_opcion)).getText() + " / "
                    + ((TextView) row.findViewById(R.id.t_opcion2)).getText());
        }
        return out;
    }

    /** Opens the routes panel of the main menu and picks the visit day at that row. */
    private Intent pickDay(activityMain main, int row) {
        // Row 0 of the main menu opens the routes panel; the row index then picks a day in panel
        // order, so for password 1234 row 1 is "R2 - Martes".
        tap(main.findViewById(R.id.lm_principal), 0);
        tap(main.findViewById(R.id.lm_roads), row);
        return next(main);
    }

    /** V001's customer list for "R1 - Lunes", started as the route choice starts it. */
    private customerList mondayList() {
        // Password 1234 is seller V001, and row 0 of its panel is "R1 - Lunes".
        return Robolectric.buildActivity(customerList.class, pickDay(mainMenu("1234"), 0)).setup().get();
    }

    /** A long press on the list's row, as the framework turns it into the context-menu call. */
    private static void longPress(ListView list, int i) {
        // populateItems lays out the ListView's children, so getChildAt has a real row to pass to
        // the context-menu call.
        shadowOf(list).populateItems();
        list.showContextMenuForChild(list.getChildAt(i));
        // Idling the main looper runs the work the menu call posted, so the details panel is
        // already shown when the caller checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int nameColor(ListView list, int i) {
        // Draws a fresh row and reads the color of its name line, which is how the list marks a
        // customer's invoice state.
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.t_opcion)).getCurrentTextColor();
    }

    private static void search(customerList list, String text) {
        EditText field = list.findViewById(R.id.et_search);
        // The text is set before the key is sent because the search reads the field when Enter
        // arrives; only the key-down event is dispatched.
        field.setText(text);
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /** The route choice of V002, a captureMethod-2 seller, opens the QR reader for "R3 - Miercoles". */
    private qrReader qrReaderOfTheDay() {
        // Password 2222 is seller V002, whose route choice opens the QR reader rather than the
        // customer list; the intent carries both the visit day and its route code.
        Intent intent = pickDay(mainMenu("2222"), 0);
        assertEquals(qrReader.class.getName(), intent.getComponent().getClassName());
        assertEquals("R3 - Miercoles", intent.getStringExtra("selectedVisitDay"));
        assertEquals("R3", intent.getStringExtra("selectedRouteCode"));
        return Robolectric.buildActivity(qrReader.class, intent).setup().get();
    }

    private void installScanner() {
        // Registers a package under the scanner's package name with the shadow package manager, so
        // the app's check finds the scanner and launches the scan intent instead of the store
        // page.
        PackageInfo scanner = new PackageInfo();
        scanner.packageName = "com.google.zxing.client.android";
        scanner.versionCode = 108;
        scanner.applicationInfo = new ApplicationInfo();
        scanner.applicationInfo.packageName = scanner.packageName;
        shadowOf(context.getPackageManager()).installPackage(scanner);
    }

    /**
     * Every activity started since the last look, by class name or action. The splash that
     * behindGate builds also starts one once the clock passes its timer.
     */
    private static List<String> allStarted(Activity activity) {
        List<String> out = new ArrayList<>();
        // next returns null once no started intent is left, which ends the loop and drains
        // everything in one call.
        for (Intent i; (i = next(activity)) != null;) {
            // An implicit intent, such as a settings screen, has no component, so its action
            // string is recorded instead of a class name.
            out.add(i.getComponent() != null ? i.getComponent().getClassName() : i.getAction());
        }
        return out;
    }

    private static String started(Activity activity) {
        Intent intent = next(activity);
        // Null when nothing was started, so callers can assert on a missing screen with assertNull
        // or a plain comparison.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void firstSyncFillsTheTablesAndOpensTheMainMenu() {
        // For V001 the route table gets 10 rows, which matches the panel's later total of 3 + 3 +
        // 2 + 2 visits over four days.
        activityCloud cloud = sync(login("1234"));
        assertEquals("¡" + string(R.string.hola) + " Rojas!", text(cloud, R.id.t_seller));
        assertEquals(8, rows("select * from customers").size());
        assertEquals(10, rows("select * from customersRoute").size());
        assertArrayEquals(new String[] {"R1", "R1 - Lunes", "30"},
                rows("select routeCode, visitDay, orderPosition from customersRoute where customerCode='1003'").get(0));
        assertArrayEquals(new String[] {"Tienda La Esquina", "5", "Centro"},
                rows("select storeName, discount, barrio from customers where customerCode='1001'").get(0));
        assertEquals(3, rows("select * from providers").size());
        assertEquals(3, rows("select * from productGroup").size());
        assertEquals(5, rows("select * from productCategory").size());
        assertEquals(11, rows("select * from products").size());
        assertEquals("3", rows("select idproductGroup from products where productCode='70001'").get(0)[0]);
        assertEquals(5, rows("select * from invoices").size());
        // After the first sync the main menu opens with no day chosen, shown by the extra's value
        // "none".
        Intent intent = next(cloud);
        assertEquals(activityMain.class.getName(), intent.getComponent().getClassName());
        assertEquals("none", intent.getStringExtra("selectedVisitDay"));
        // The invoice download is requested with the code of the seller who logged in.
        assertEquals("V001", server.requests("down_invoices.php").get(0).get("sellerCode"));
    }

    @Test
    public void deliverySellerSyncsCustomersAndOpensTheDeliveryMenu() {
        // Password 4444 is a delivery seller: its sync stores the route rows but asks for no
        // products, and it then opens the delivery menu instead of the sales menu.
        activityCloud cloud = sync(login("4444"));
        assertEquals(10, rows("select * from customersRoute").size());
        assertTrue(server.requests("down_productsy.php").isEmpty());
        assertEquals(activityMainDelivery.class.getName(), started(cloud));
    }

    @Test
    public void sellerWithoutCustomersIsToldAndTheSyncGoesOn() {
        // A seller with no customers still downloads products and asks once for invoices; the sync
        // carries on to the main menu and a toast tells the seller.
        activityCloud cloud = sync(login("6666"));
        assertTrue(rows("select * from customers where customerCode<>'0'").isEmpty());
        assertEquals(4, rows("select * from products").size());
        assertEquals(1, server.requests("down_invoices.php").size());
        assertEquals(activityMain.class.getName(), started(cloud));
        assertEquals(string(R.string.clientes_no_asignados), latestToast());
    }

    @Test
    public void mainMenuShowsTheSellerAndOpensEachScreen() {
        activityMain main = mainMenu("1234");
        assertEquals("Carlos Andres Rojas", text(main, R.id.t_sellername));
        assertEquals("3001112233", text(main, R.id.t_phone));
        ListView menu = main.findViewById(R.id.lm_principal);
        // Menu rows 1 to 5 open these screens in order; row 0 is the routes panel and row 6 is
        // logout, each tested on its own.
        Class<?>[] screens = {invoicesAll.class, productAll.class, messageInbox.class, reportList.class, settingsForm.class};
        for (int i = 0; i < screens.length; i++) {
            tap(menu, i + 1);
            assertEquals(screens[i].getName(), started(main));
        }
        // Opening a sub-screen leaves the main menu running underneath it.
        assertFalse(main.isFinishing());
    }

    @Test
    public void logoutAsksAndOpensTheCommentFormInDemoMode() {
        activityMain main = mainMenu("1234");
        ListView menu = main.findViewById(R.id.lm_principal);
        tap(menu, 6);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The logout row only asks first; the negative button closes the dialog and the menu stays
        // open.
        assertEquals(string(R.string.desea_salir), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(main.isFinishing());

        // With deviceMode set to DEMO, confirming logout finishes the menu and opens the comment
        // form.
        new bdFunctions().updateParam("deviceMode", "DEMO", context);
        tap(menu, 6);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(commentForm.class.getName(), started(main));
        assertTrue(main.isFinishing());
    }

    @Test
    public void routesPanelListsTheDaysAndOpensTheChosenCustomerList() {
        activityMain main = mainMenu("1234");
        tap(main.findViewById(R.id.lm_principal), 0);
        assertEquals(View.VISIBLE, main.findViewById(R.id.panel_road).getVisibility());
        // Each row reads as "day / N visitas", with N formatted into the resource text, for
        // example "R1 - Lunes / 3 ...".
        String visits = " / %d " + string(R.string.visitas);
        assertEquals(List.of("R1 - Lunes" + String.format(visits, 3), "R2 - Martes" + String.format(visits, 3),
                "R1 - Jueves" + String.format(visits, 2), "R2 - Viernes" + String.format(visits, 2)),
                rowTexts(main.findViewById(R.id.lm_roads)));
        rows("alter table customersRoute rename to routesAside"); // reopened, the routes cannot be read
        tap(main.findViewById(R.id.lm_principal), 0);
        rows("alter table routesAside rename to customersRoute");

        tap(main.findViewById(R.id.lm_roads), 1);
        Intent intent = next(main);
        assertEquals(customerList.class.getName(), intent.getComponent().getClassName());
        assertEquals("R2 - Martes", intent.getStringExtra("selectedVisitDay"));
        assertEquals("R2", intent.getStringExtra("selectedRouteCode"));
        // The choice is also written to params, so it can be read later without the intent.
        assertEquals("R2 - Martes", new bdFunctions().getParams(context, "selectedVisitDay"));
        assertEquals("R2", new bdFunctions().getParams(context, "selectedRouteCode"));
        // The route report to the server runs in the background, so the test waits for the request
        // before it reads its fields.
        waitFor(() -> server.requests("current_route.php").size() == 1);
        assertEquals("R2 - Martes", server.requests("current_route.php").get(0).get("visitDay"));
        assertEquals("V001", server.requests("current_route.php").get(0).get("sellerCode"));
        // Choosing a day finishes the main menu.
        assertTrue(main.isFinishing());
    }

    @Test
    public void customerListShowsPendingAttendedAndSearchedCustomers() {
        customerList list = mondayList();
        ListView customers = list.findViewById(R.id.lm_principal);
        assertEquals("R1 - Lunes (3)", text(list, R.id.t_route));
        // Names stored as "Tienda La Esquina" are drawn with only their first letter capitalised,
        // and the rows keep route order.
        assertEquals(List.of("Tienda la esquina / Ana ruiz mora", "Minimercado el sol / Luis gomez paz",
                "Autoservicio la luna / Marta diaz rey"), rowTexts(customers));
        assertEquals(Color.rgb(255, 92, 38), nameColor(customers, 1)); // 1002's F1002 is overdue
        assertTrue(nameColor(customers, 0) != nameColor(customers, 1)); // 1001's invoices fall due later

        longPress(customers, 1); // a no-sale visit to 1002 attends it today
        // Detail row 0 is the no-sale visit; row 2 of that screen records the visit and finishes
        // it, after which 1002 drops out of the pending list.
        tap(list.findViewById(R.id.lm_details), 0);
        notBilling visit = Robolectric.buildActivity(notBilling.class, next(list)).setup().get();
        tap(visit.findViewById(R.id.lm_principal), 2);
        waitFor(visit::isFinishing);
        assertEquals(List.of("Tienda la esquina / Ana ruiz mora", "Autoservicio la luna / Marta diaz rey"), rowTexts(customers));

        // The switch button toggles between attended and pending customers and shows a toast
        // naming the set now on screen.
        touch(list, R.id.bt_switch);
        assertEquals(string(R.string.clientes_atendidos), latestToast());
        assertEquals(List.of("Minimercado el sol / Luis gomez paz"), rowTexts(customers));
        touch(list, R.id.bt_switch);
        assertEquals(string(R.string.clientes_pendientes), latestToast());
        assertEquals(2, customers.getAdapter().getCount());

        // The search ignores case, so "LUNA" matches "Autoservicio la luna".
        search(list, "LUNA");
        assertEquals(List.of("Autoservicio la luna / Marta diaz rey"), rowTexts(customers));
        // "100" matches all three of the day's codes, 1001 to 1003, whether attended or not.
        search(list, "100");
        assertEquals(3, customers.getAdapter().getCount()); // the search also finds attended customers
        // Back clears the search field and returns the list to its two pending customers.
        list.onBackPressed();
        assertEquals(2, customers.getAdapter().getCount());
        assertEquals("", text(list, R.id.et_search));
    }

    @Test
    public void customerTapAndButtonsOpenTheirScreens() {
        customerList list = mondayList();
        ListView customers = list.findViewById(R.id.lm_principal);
        // Tapping a customer opens its order screen with the customer's fields as a string array;
        // index 0 is the code, and index 13 holds 30, the orderPosition stored for 1003.
        tap(customers, 2);
        Intent order = next(list);
        assertEquals(productList.class.getName(), order.getComponent().getClassName());
        String[] customer = order.getStringArrayExtra("customer");
        assertEquals("1003", customer[0]);
        assertEquals("3", customer[12]);
        assertEquals("30", customer[13]);

        // The add button opens newCustomer in "new" mode for the day being shown.
        touch(list, R.id.bt_add);
        Intent add = next(list);
        assertEquals(newCustomer.class.getName(), add.getComponent().getClassName());
        assertEquals("new", add.getStringExtra("operation"));
        assertEquals("R1 - Lunes", add.getStringExtra("selectedVisitDay"));

        touch(list, R.id.bt_main);
        // The main button's intent carries the operation "main".
        assertEquals("main", next(list).getStringExtra("operation"));
    }

    @Test
    public void longPressMenuOpensTheCustomerScreens() {
        customerList list = mondayList();
        ListView customers = list.findViewById(R.id.lm_principal);
        ListView menu = list.findViewById(R.id.lm_details);
        // The four long-press rows in order; null marks the info row, which shows a dialog instead
        // of starting a screen.
        Class<?>[] screens = {notBilling.class, invoicesList.class, null, newCustomer.class};
        for (int i = 0; i < screens.length; i++) {
            // The menu is opened again on each pass because every choice hides the details panel.
            longPress(customers, 0);
            assertEquals(View.VISIBLE, list.findViewById(R.id.panel_details).getVisibility());
            assertEquals("Tienda la esquina", text(list, R.id.t_detcustomer));
            tap(menu, i);
            assertEquals(View.INVISIBLE, list.findViewById(R.id.panel_details).getVisibility());
            if (screens[i] == null) {
                AlertDialog info = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
                assertEquals(string(R.string.info_cliente), shadowOf(info).getTitle().toString());
                assertEquals(string(R.string.numero_registro) + " 900100001",
                        ((TextView) info.findViewById(R.id.t_nit)).getText().toString());
                assertNull(next(list));
                continue;
            }
            Intent intent = next(list);
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            assertEquals("1001", intent.getStringArrayExtra("customer")[0]);
            // Only the edit row, index 3, passes the operation "modify".
            assertEquals(i == 3 ? "modify" : null, intent.getStringExtra("operation"));
        }
    }

    @Test
    public void cloudButtonDownloadsTheCustomersAgain() {
        customerList list = mondayList();
        rows("delete from customersRoute where customerCode='1003'").size(); // runs on the cursor's first step
        touch(list, R.id.bt_cloud);
        // The download runs in the background; it is done once the save toast appears and the
        // progress bar is hidden again.
        waitFor(() -> string(R.string.guardando_clientes).equals(latestToast())
                && list.findViewById(R.id.progressBar).getVisibility() == View.INVISIBLE);
        // There are two requests, one from the first sync and one from the button, and the row
        // deleted for 1003 comes back, restoring the count of 10.
        assertEquals(2, server.requests("down_customers.php").size());
        assertEquals(10, rows("select * from customersRoute").size());
        assertEquals(1, rows("select * from customersRoute where customerCode='1003'").size());

        // With the server down, the button shows the connection error and leaves the stored routes
        // as they were.
        serverDown();
        touch(list, R.id.bt_cloud);
        waitForToast(string(R.string.error_de_conexion));
        assertEquals(View.INVISIBLE, list.findViewById(R.id.progressBar).getVisibility());
        assertEquals(10, rows("select * from customersRoute").size());
    }

    @Test
    public void qrButtonLaunchesTheScannerOrItsStorePage() {
        qrReader reader = qrReaderOfTheDay();
        touch(reader, R.id.bt_qrreader);
        // Without the scanner installed, the button shows a toast and opens the scanner's store
        // page instead.
        assertEquals("Debes instalar el siguiente componente para utilizar el lector QR", latestToast());
        Intent store = next(reader);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.google.zxing.client.android", store.getDataString());

        installScanner();
        touch(reader, R.id.bt_qrreader);
        Intent scan = next(reader);
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        assertEquals("QR_CODE_MODE", scan.getStringExtra("SCAN_MODE"));
        // A cancelled scan only shows a toast and starts nothing.
        shadowOf(reader).receiveResult(scan, Activity.RESULT_CANCELED, null);
        assertEquals("Escaneo cancelado", latestToast());
        assertNull(next(reader));
    }

    @Test
    public void scannedQrOpensThatCustomersOrder() {
        qrReader reader = qrReaderOfTheDay();
        installScanner();
        touch(reader, R.id.bt_qrreader);
        Intent scan = next(reader);
        // QR9999 matches no customer, while QR1010 resolves to customer 1010 and opens its order
        // with a 15-field array.
        shadowOf(reader).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "QR9999"));
        assertNull(next(reader)); // a code that names no customer opens nothing
        shadowOf(reader).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "QR1010"));
        Intent order = next(reader);
        assertEquals(productList.class.getName(), order.getComponent().getClassName());
        String[] customer = order.getStringArrayExtra("customer");
        assertEquals(15, customer.length);
        assertEquals("1010", customer[0]);
        assertEquals("Fruteria La Cosecha", customer[1]);
        assertEquals("3", customer[12]);
        assertEquals("20", customer[13]);
    }

    @Test
    public void locationFixLandsInTheParamsAndTheNextCommentSendsIt() {
        behindGate();
        LocationManager manager = context.getSystemService(LocationManager.class);
        ShadowLocationManager location = shadowOf(manager);
        // With GPS enabled, the service started below receives the simulated fix, and the fix ends
        // up in params as text.
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Robolectric.buildService(LocationSender.class).create().startCommand(0, 1);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(4.6097);
        fix.setLongitude(-74.0817);
        fix.setTime(System.currentTimeMillis());
        location.simulateLocation(fix);
        // The fix is delivered on the main looper, so the looper is idled before params is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("4.6097", new bdFunctions().getParams(context, "latitude"));
        assertEquals("-74.0817", new bdFunctions().getParams(context, "longitude"));

        // The comment form, reached from the register screen's contact link, sends the stored
        // coordinates along with the message.
        registerForm register = Robolectric.buildActivity(registerForm.class).setup().get();
        touch(register, R.id.tv_contact);
        commentForm comment = Robolectric.buildActivity(commentForm.class, next(register)).setup().get();
        ((EditText) comment.findViewById(R.id.et_name)).setText("Ana");
        ((EditText) comment.findViewById(R.id.et_email)).setText("ana@mail.example");
        ((EditText) comment.findViewById(R.id.et_message)).setText("Hola");
        touch(comment, R.id.l_send);
        // The send is asynchronous, and the form finishes once it is done.
        waitFor(comment::isFinishing);
        Map<String, String> sent = server.requests("register_comment2.php").get(0);
        assertEquals("4.6097", sent.get("latitude"));
        assertEquals("-74.0817", sent.get("longitude"));
    }

    @Test
    public void loginWithLocationOffOpensTheGpsNoticeAndItsSettings() {
        // A first login and sync, then a second login, which hands over to the menu with the
        // operation "isLogin".
        next(sync(login("1234")));
        Intent afterLogin = login("1234");
        assertEquals("isLogin", afterLogin.getStringExtra("operation"));
        ShadowLocationManager location = shadowOf(context.getSystemService(LocationManager.class));
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        activityMain main = Robolectric.buildActivity(activityMain.class, afterLogin).setup().get();
        // With both providers on, no GPS notice has started even after 3.1 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertFalse(allStarted(main).contains(notifyGPS.class.getName()));

        // With both providers off, the notice is delayed: it has not started at 2.9 seconds but
        // has by 3.1 seconds.
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        main = Robolectric.buildActivity(activityMain.class, afterLogin).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertFalse(allStarted(main).contains(notifyGPS.class.getName()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(allStarted(main).contains(notifyGPS.class.getName()));
        notifyGPS gps = Robolectric.buildActivity(notifyGPS.class).setup().get();
        // The notice's settings button opens the system location settings.
        touch(gps, R.id.l_config);
        assertTrue(allStarted(gps).contains("android.settings.LOCATION_SOURCE_SETTINGS"));
    }

    @Test
    public void syncGoesOnWhenTheDownloadsAreRefusedOrEmpty() throws Exception {
        Intent intent = login("1234");
        rows("update myInfo set sellerCode='V999'"); // a seller the stand-in does not know: notValid
        activityCloud cloud = sync(intent);
        // Even with the seller refused, the sync asks once for invoices and still opens the main
        // menu.
        assertEquals(1, server.requests("down_invoices.php").size());
        assertEquals(activityMain.class.getName(), started(cloud));

        // With the server made to answer an empty string, the same sync still ends in the main
        // menu.
        replyWith("");
        assertEquals(activityMain.class.getName(), started(sync(intent)));
    }

    @Test
    public void syncWithTheServerDownStillOpensTheMainMenu() {
        Intent intent = login("1234");
        serverDown();
        // The server is down: the sync shows the connection error, stores no customers and still
        // opens the main menu.
        activityCloud cloud = sync(intent);
        assertEquals(string(R.string.error_de_conexion), latestToast());
        assertTrue(rows("select * from customers where customerCode<>'0'").isEmpty());
        assertEquals(activityMain.class.getName(), started(cloud));
    }
}
