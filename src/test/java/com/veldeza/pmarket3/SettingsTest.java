/*
 * Checks the settings screens and the Bluetooth printer flow under Robolectric. bluetooth() seeds
 * the shadow adapter with bonded devices, devices() walks from the sales main menu through
 * settings to the device list, and picking a device stores its address in the macPrinter param.
 * The printing tests queue orders straight into the database and create SenderService, which sends
 * them. For the seller logged in with 3333, the service also writes a ticket to the Bluetooth
 * socket, and the test reads it back from the shadow's pipe. Discovery and sending run in the
 * background, so the tests poll the adapter, the database or the pipe.
 */
package com.veldeza.pmarket3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import bd.veldeza.pmarket.bdAdapter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import services.veldeza.pmarket.SenderService;
import utils.veldeza.pmarket.utilidades;

/** Settings, the printer choice over the Zebra discovery stand-in, and the ticket sent to that printer. */
public class SettingsTest extends AppTestBase {

    private static final String PRINTER = "00:11:22:AA:BB:CC";

    /** The Bluetooth adapter switched on or off, knowing the given printers (address, name pairs). */
    private static void bluetooth(boolean enabled, String... printers) {
        // Arguments come as address then name, so an even count is expected; LinkedHashSet keeps
        // the given order, and the device list shows that order.
        Set<BluetoothDevice> bonded = new LinkedHashSet<>();
        for (int i = 0; i < printers.length; i += 2) {
            BluetoothDevice device = ShadowBluetoothDevice.newInstance(printers[i]);
            shadowOf(device).setName(printers[i + 1]);
            bonded.add(device);
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(enabled);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);
    }

    private static String rowText(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /** devicesForm as settingsForm starts it, from the sales main menu's Ajustes row. */
    private devicesForm devices() {
        // A main menu opened with the day "none", as after the first sync; its row 5 is settings,
        // and row 0 of settings is the printer row.
        activityMain main = Robolectric.buildActivity(activityMain.class,
                new Intent(context, activityMain.class).putExtra("selectedVisitDay", "none")).setup().get();
        tap(main.findViewById(R.id.lm_principal), 5);
        settingsForm settings = Robolectric.buildActivity(settingsForm.class, next(main)).setup().get();
        tap(settings.findViewById(R.id.lm_principal), 0);
        return Robolectric.buildActivity(devicesForm.class, next(settings)).setup().get();
    }

    @Test
    public void eitherMainMenuOpensSettingsWhosePrinterRowOpensDevices() {
        login("1234");
        activityMainDelivery delivery = Robolectric.buildActivity(activityMainDelivery.class).setup().get();
        // In the delivery menu, settings is row 3.
        tap(delivery.findViewById(R.id.lm_principal), 3);
        Intent intent = next(delivery);
        assertEquals(settingsForm.class.getName(), intent.getComponent().getClassName());
        settingsForm settings = Robolectric.buildActivity(settingsForm.class, intent).setup().get();
        ListView list = settings.findViewById(R.id.lm_principal);
        assertEquals(string(R.string.config_impresora), rowText(list, 0, R.id.t_opcion));
        // Settings row 1 opens the system location settings, and row 0 opens the device list.
        tap(list, 1);
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", next(settings).getAction());
        tap(list, 0);
        assertEquals(devicesForm.class.getName(), next(settings).getComponent().getClassName());
    }

    @Test
    public void discoveryListsTheBondedPrinters() {
        bluetooth(true, PRINTER, "Zebra RW420", "00:11:22:AA:BB:DD", "Zebra MZ320");
        login("1234");
        devicesForm activity = devices();
        ListView list = activity.findViewById(R.id.lm_principal);
        // The list is filled in the background; after that, the progress bar hiding marks the end
        // of discovery.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        waitFor(() -> activity.findViewById(R.id.progressBar).getVisibility() == View.INVISIBLE);
        assertEquals(PRINTER, rowText(list, 0, R.id.t_opcion));
        // The second line puts "Serial: " in front of the device name.
        assertEquals("Serial: Zebra RW420", rowText(list, 0, R.id.t_opcion2));
        assertEquals("00:11:22:AA:BB:DD", rowText(list, 1, R.id.t_opcion));
        assertEquals("Serial: Zebra MZ320", rowText(list, 1, R.id.t_opcion2));
    }

    @Test
    public void pickingAPrinterStoresItsAddress() {
        bluetooth(true, "00:11:22:AA:BB:DD", "Zebra MZ320", PRINTER, "Zebra RW420");
        login("1234");
        devicesForm activity = devices();
        ListView list = activity.findViewById(R.id.lm_principal);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // The bonded order is reversed here, so row 1 is PRINTER; tapping it saves the address,
        // shows a toast with the name and finishes the form.
        tap(list, 1);
        assertEquals(PRINTER, rows("select value from params where name='macPrinter'").get(0)[0]);
        assertEquals("Impresora seleccionada: Serial: Zebra RW420", latestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void discoveryWithBluetoothOffShowsTheError() {
        bluetooth(false, PRINTER, "Zebra RW420");
        login("1234");
        devicesForm activity = devices();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // With the adapter off, an error dialog is shown, no list adapter is set and macPrinter
        // keeps "none".
        assertEquals("Bluetooth is not enabled", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(((ListView) activity.findViewById(R.id.lm_principal)).getAdapter());
        assertEquals("none", rows("select value from params where name='macPrinter'").get(0)[0]);
    }

    /**
     * Each line holds product code, quantity, total ordered, net, discount and tax; the ticket
     * sums them as Total 4700+2300=7000, Subtotal 3950+1933=5883, Iva 750+367=1117, and 2+1=3
     * units.
     */
    private static final String[][] LINES = {{"61000", "2", "4700", "3950", "344", "750"}, {"61005", "1", "2300", "1933", "390", "367"}};

    /** An order for customer 1005 left queued (sent 2) as carList leaves it when its own send fails. */
    private long queueOrder(String dateOrder, String[][] lines) {
        bdAdapter db = bdAdapter.getDBAdapterInstance(context);
        db.openDataBase();
        ContentValues order = new ContentValues();
        order.put("dateOrder", dateOrder);
        order.put("customerCode", "1005");
        order.put("observation", "");
        order.put("latitude", "0");
        order.put("longitude", "0");
        order.put("sellerCode", "V003");
        order.put("operation", "1");
        order.put("priority", "0");
        order.put("sent", "2");
        order.put("idOrderServer", "0");
        order.put("idPrintOrder", "0");
        order.put("status", "1");
        // The order is inserted first so its row id can key each orderDetails line; sent "2" is
        // the queued state the sender picks up.
        long id = db.insertarRegistrosEnDB("orders", null, order);
        for (String[] line : lines) {
            ContentValues cv = new ContentValues();
            cv.put("idorders", id);
            cv.put("productCode", line[0]);
            cv.put("ordered", line[1]);
            cv.put("changed", "0");
            cv.put("changeType", "0");
            cv.put("totalOrdered", line[2]);
            cv.put("totalChanged", "0");
            cv.put("totalNeto", line[3]);
            cv.put("totalDiscount", line[4]);
            cv.put("totalTax", line[5]);
            cv.put("totalPoints", "0");
            db.insertarRegistrosEnDB("orderDetails", null, cv);
        }
        db.close();
        return id;
    }

    /** Starts the sender service, which sends the queued order and, for a type-3 seller, prints it. */
    private void sendQueued() {
        // Creating the service starts its work; the wait ends once any order is marked sent "1".
        Robolectric.buildService(SenderService.class).create();
        waitFor(() -> !rows("select * from orders where sent='1'").isEmpty());
    }

    @Test
    public void theChosenPrinterGetsTheTypeThreeTicket() throws Exception {
        bluetooth(true, PRINTER, "Zebra RW420");
        // Seller 3333 is the type-three seller whose sent orders are printed.
        sync(login("3333"));
        devicesForm activity = devices();
        ListView list = activity.findViewById(R.id.lm_principal);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        tap(list, 0);
        assertEquals(PRINTER, rows("select value from params where name='macPrinter'").get(0)[0]);
        // Robolectric hands every device the same socket, so any device gives the printer's.
        PipedInputStream sink = shadowOf(ShadowBluetoothDevice.newInstance(PRINTER)
                .createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink();
        queueOrder(new utilidades().getDateTime(), LINES);
        sendQueued();

        ByteArrayOutputStream got = new ByteArrayOutputStream();
        // The ticket arrives in pieces, so the pipe is drained on every poll until the text ends
        // with "efectos" and four carriage returns.
        waitFor(() -> {
            try {
                while (sink.available() > 0) {
                    got.write(sink.read());
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return got.toString(StandardCharsets.UTF_8).endsWith("efectos\r\r\r\r");
        });
        String ticket = got.toString(StandardCharsets.UTF_8);
        // Ticket lines end with bare carriage returns; invoice number 1001 is also written back
        // into the order's idPrintOrder.
        assertTrue(ticket, ticket.contains("Factura No. 1001    Fecha: "));
        assertTrue(ticket, ticket.contains("Asesor: Pedro Luis Castro   Tel. 3003334455\r"));
        assertTrue(ticket, ticket.contains("Razon social: Supermercado Santa Fe\rCliente: Elena Pardo Ruiz\rNit: 900100005\r"));
        assertTrue(ticket, ticket.contains("2   Chupetas x 25                  $4700\r1   Snacky x 150gr                 $2300\r"));
        assertTrue(ticket, ticket.contains("2 items    3 unidades\rDescuento: $1078\rSubtotal: $5883\rIva: $1117\rTotal: $7000\r"));
        assertEquals("1001", rows("select idPrintOrder from orders").get(0)[0]);
    }

    @Test
    public void withoutAChosenPrinterNothingIsPrinted() {
        // Two orders with no printer chosen: both are still sent, and a toast asks the user to
        // pick a printer.
        sync(login("3333"));
        queueOrder(new utilidades().getDateTime(), LINES);
        queueOrder(new utilidades().getDateTime(), LINES);
        Robolectric.buildService(SenderService.class).create();
        waitFor(() -> rows("select * from orders where sent='1'").size() == 2);
        waitForToast("Oh no!, debes seleccionar una impresora");
        assertFalse(ShadowToast.showedToast("Opps!, Número de factura invalido")); // each sent order is the one printed
    }

    @Test
    public void theSenderPassesARefusedOrderAndKeepsUpWithTheDate() {
        sync(login("3333"));
        // The refused order has no lines and a midnight date, while the second order is a normal
        // one.
        long refused = queueOrder(new utilidades().getDate() + " 00:00:00", new String[0][]);
        long accepted = queueOrder(new utilidades().getDateTime(), LINES);
        SenderService sender = Robolectric.buildService(SenderService.class).create().get();
        ReflectionHelpers.setField(sender, "today", "2000-01-01"); // as if started on an earlier day
        waitFor(() -> rows("select sent from orders where idorders=?", "" + accepted).get(0)[0].equals("1"));
        // The refused order stays at sent "0" while the later one goes through, so a refusal does
        // not stop the rest of the queue.
        assertEquals("0", rows("select sent from orders where idorders=?", "" + refused).get(0)[0]);
    }
}
