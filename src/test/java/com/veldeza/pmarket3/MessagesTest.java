/*
 * Drives the app's messaging under Robolectric by handing push intents straight to the push
 * service, then reading the messages table and the shadow notification manager. The inbox is
 * reached the way a delivery seller reaches it: log in, then tap the menu. Its list, the read
 * screen and the compose panel are then checked row by row. Sending posts to the test server's
 * send_message.php. The last test points the server property at a closed port to force a
 * connection error, then has the server reply with an empty body.
 */
package com.veldeza.pmarket3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

/** Push messages through the GCM service, the inbox, reading one, and sending one to the office. */
public class MessagesTest extends AppTestBase {

    /** The delivery seller V004 logs in; returns the inbox intent the delivery menu's "Mensajes" starts. */
    private Intent loginAndOpenInbox() {
        // The method's doc says "4444" logs in delivery seller V004, and the send test later
        // expects V004 as sellerCode.
        login("4444");
        activityMainDelivery menu = Robolectric.buildActivity(activityMainDelivery.class).setup().get();
        // Position 1 of the menu list is the "Mensajes" entry; next(menu) returns the intent that
        // the tap started, without launching it.
        tap(menu.findViewById(R.id.lm_principal), 1);
        Intent inbox = next(menu);
        assertEquals(messageInbox.class.getName(), inbox.getComponent().getClassName());
        return inbox;
    }

    /** A push as the push service delivers it: the RECEIVE intent handed to the service. */
    private GCMIntentService push(String operation, String content, String sender, String dateSend) {
        // The RECEIVE action and explicit class mirror a real delivery, and the four extras are
        // the fields checked below; dateSend comes back from the table exactly as given.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setClass(context, GCMIntentService.class)
                .putExtra("operation", operation).putExtra("content", content).putExtra("sender", sender)
                .putExtra("dateSend", dateSend);
        GCMIntentService service = Robolectric.buildService(GCMIntentService.class, intent).create().get();
        // onStart is called by hand because buildService(...).create() alone does not deliver the
        // intent.
        service.onStart(intent, 1);
        // Handling may finish later, so the helper waits until the service stops itself; only then
        // are the table and notifications ready to read.
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        return service;
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Builds a fresh row view from the adapter rather than reading on-screen children, so any
     * position works without layout.
     */
    private static String rowText(ListView list, int position, int id) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void pushWithOperation7IsStoredAndNotified() {
        behindGate();
        // An inbox already open when the push arrives lets the test check that it gets finished
        // and that its static reference is cleared.
        messageInbox open = Robolectric.buildActivity(messageInbox.class).setup().get();
        push("7", "Recuerde visitar la tienda 1001", "Supervisor", "2024-05-12 09:00:00");

        List<String[]> stored = rows("select dateSend, body, senderName, operation, status from messages");
        assertEquals(1, stored.size());
        assertEquals("2024-05-12 09:00:00", stored.get(0)[0]);
        assertEquals("Recuerde visitar la tienda 1001", stored.get(0)[1]);
        assertEquals("Supervisor", stored.get(0)[2]);
        // A received message is stored with operation "0" even though the push carried "7"; sent
        // messages get "1", as the send test shows.
        assertEquals("0", stored.get(0)[3]);
        Notification notification = notifications().getNotification(0);
        assertEquals("Hola! tienes un nuevo mensaje", notification.tickerText.toString());
        // The notification's pending intent reopens the inbox.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(messageInbox.class.getName(), opens.getComponent().getClassName());
        assertTrue(open.isFinishing());
        assertNull(messageInbox.oMessageInbox);
    }

    @Test
    public void pushWithAnotherOperationIsIgnored() {
        behindGate();
        // Only operation "7" is handled: "3" leaves the table empty and posts no notification.
        push("3", "Otro aviso", "Supervisor", "2024-05-12 09:00:00");
        assertTrue(rows("select * from messages").isEmpty());
        assertEquals(0, notifications().size());
    }

    @Test
    public void inboxShowsReceivedMessagesWithAPreviewAndOpensOne() {
        Intent intent = loginAndOpenInbox();
        push("7", "Hola", "Bodega", "2024-05-11 08:00:00");
        String body = "Manana se entrega el pedido de la tienda 1001 antes de las diez";
        push("7", body, "Supervisor", "2024-05-12 09:00:00");

        messageInbox inbox = Robolectric.buildActivity(messageInbox.class, intent).setup().get();
        ListView list = inbox.findViewById(R.id.lm_principal);
        assertEquals(2, list.getAdapter().getCount());
        // Row 0 holds the later message, so the list runs newest first by dateSend.
        assertEquals("Supervisor", rowText(list, 0, R.id.t_opcion));
        // Long bodies are cut to their first 27 characters with "..." added, while "Hola" in row 1
        // is short and shows whole.
        assertEquals(body.substring(0, 27) + "...", rowText(list, 0, R.id.t_opcion2));
        assertEquals("2024-05-12 09:00:00", rowText(list, 0, R.id.t_opcion3));
        assertEquals("Hola", rowText(list, 1, R.id.t_opcion2));

        tap(list, 0);
        Intent read = next(inbox);
        assertEquals(messageView.class.getName(), read.getComponent().getClassName());
        messageView view = Robolectric.buildActivity(messageView.class, read).setup().get();
        // The read screen shows the full body and puts the "de" and "fecha" strings plus a space
        // before the sender and the date.
        assertEquals(body, text(view, R.id.t_message));
        assertEquals(string(R.string.de) + " Supervisor", text(view, R.id.t_sender));
        assertEquals(string(R.string.fecha) + " 2024-05-12 09:00:00", text(view, R.id.t_date));
    }

    private void compose(messageInbox inbox, String message) {
        // l_write opens the compose panel and l_send submits whatever is in et_message.
        touch(inbox, R.id.l_write);
        assertEquals(View.VISIBLE, inbox.findViewById(R.id.panel_write).getVisibility());
        ((EditText) inbox.findViewById(R.id.et_message)).setText(message);
        touch(inbox, R.id.l_send);
    }

    @Test
    public void sentMessageReachesTheServerIsStoredAndBackLeaves() {
        messageInbox inbox = Robolectric.buildActivity(messageInbox.class, loginAndOpenInbox()).setup().get();
        compose(inbox, "Cliente 1003 cerrado");
        // The send completes in the background, so the toast is awaited before the requests and
        // rows are read.
        waitForToast("Mensaje enviado");

        Map<String, String> sent = server.requests("send_message.php").get(0);
        assertEquals("Cliente 1003 cerrado", sent.get("message"));
        assertEquals("V004", sent.get("sellerCode"));
        // The request carries receiverCode "98", whatever the user typed.
        assertEquals("98", sent.get("receiverCode"));
        List<String[]> stored = rows("select body, senderName, operation from messages");
        assertEquals(1, stored.size());
        assertEquals("Cliente 1003 cerrado", stored.get(0)[0]);
        assertEquals("1", stored.get(0)[2]);
        // A successful send clears the text box.
        assertEquals("", text(inbox, R.id.et_message));

        // l_sent switches the list to sent messages, where the recipient column shows "Sistemas".
        touch(inbox, R.id.l_sent);
        assertEquals("Mensajes enviados", text(inbox, R.id.t_title));
        ListView list = inbox.findViewById(R.id.lm_principal);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Sistemas", rowText(list, 0, R.id.t_opcion));
        assertEquals("Cliente 1003 cerrado", rowText(list, 0, R.id.t_opcion2));

        // Once the panel has closed after sending, back finishes the inbox; compare the blank-text
        // case below, where it does not.
        inbox.onBackPressed();
        assertTrue(inbox.isFinishing());
    }

    @Test
    public void emptyTextOrNoConnectionStoresNothing() throws Exception {
        messageInbox inbox = Robolectric.buildActivity(messageInbox.class, loginAndOpenInbox()).setup().get();
        compose(inbox, "   ");
        // A blank or whitespace-only body is refused with this toast and the panel stays open.
        assertEquals(string(R.string.ingresa_password), latestToast());
        assertEquals(View.VISIBLE, inbox.findViewById(R.id.panel_write).getVisibility());
        inbox.onBackPressed();
        // Back while the compose panel is open does not finish the activity.
        assertFalse(inbox.isFinishing());

        server.stop(); // and nothing listens where the app's Post is pointed
        // Binding port 0 takes a free port, and try-with-resources closes it at once, so the
        // property points where connections are refused.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            System.setProperty("pmarket.server", "http://127.0.0.1:" + socket.getLocalPort());
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        ((EditText) inbox.findViewById(R.id.et_message)).setText("Hola");
        touch(inbox, R.id.l_send);
        waitForToast(string(R.string.error_de_conexion));
        // After the connection error the box is enabled again so the user can retry, and no
        // message row is written.
        assertTrue(inbox.findViewById(R.id.et_message).isEnabled());
        assertTrue(rows("select * from messages").isEmpty());

        replyWith(""); // an empty reply gives the compose panel back
        touch(inbox, R.id.l_send);
        // The box is disabled while the request runs, so seeing it enabled again means the reply
        // has been handled.
        waitFor(() -> inbox.findViewById(R.id.et_message).isEnabled());
        assertEquals(View.VISIBLE, inbox.findViewById(R.id.panel_write).getVisibility());
        // The progress bar is hidden again and nothing is stored for an empty reply.
        assertEquals(View.INVISIBLE, inbox.findViewById(R.id.progressBar).getVisibility());
        assertTrue(rows("select * from messages").isEmpty());
    }
}
