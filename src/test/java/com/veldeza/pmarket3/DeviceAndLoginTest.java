/*
 * Covers what happens before a seller reaches the app: the start screen, device registration, the
 * contact form and the login form. Each test builds an activity in Robolectric, waits for its
 * request to the test server, and checks the request's fields, the toast, the enabled state of the
 * fields, and any next intent. The login tests also check the rows that a successful login stores
 * and the extras handed to activityCloud for the first sync. Registration and demo access are
 * checked only for how they are refused.
 */
package com.veldeza.pmarket3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import java.time.Duration;
import java.util.Map;
import org.junit.Test;
import org.robolectric.Robolectric;
import android.os.Looper;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import services.veldeza.pmarket.SenderService;

/** The device start behind the refusing licence check, the contact form, and the seller's login. */
public class DeviceAndLoginTest extends AppTestBase {

    @Test
    public void startAsksTheCentralServerAndOpensRegistration() {
        splash activity = Robolectric.buildActivity(splash.class).setup().get();
        // Moves the main looper's clock forward 1.6 seconds so the splash screen's delayed work
        // runs before the wait for it to finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        waitFor(() -> activity.isFinishing());
        assertEquals(registerForm.class.getName(), next(activity).getComponent().getClassName());
        // Exactly one licence request is made, and registration opens after it.
        assertEquals(1, server.requests("auth_mobile5.php").size());
    }

    @Test
    public void aWifiOnlyDeviceAlsoAsksTheCentralServer() {
        // Reads Robolectric's internal table of network types by its field name. Taking out the
        // mobile entry and adding a connected Wi-Fi one makes the device look Wi-Fi only for this
        // test.
        Map<Integer, NetworkInfo> networks = ReflectionHelpers.getStaticField(ShadowConnectivityManager.class, "networkTypeToNetworkInfo");
        networks.remove(ConnectivityManager.TYPE_MOBILE);
        networks.put(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        splash activity = Robolectric.buildActivity(splash.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        waitFor(() -> activity.isFinishing());
        // The licence request is still made with no mobile network present.
        assertEquals(1, server.requests("auth_mobile5.php").size());
    }

    @Test
    public void registrationAndDemoAreRefused() {
        registerForm activity = Robolectric.buildActivity(registerForm.class).setup().get();
        ((EditText) activity.findViewById(R.id.et_password)).setText("empresa123");
        touch(activity, R.id.l_registro);
        waitForToast(string(R.string.password_incorrecto));
        // The typed password is sent to register_device.php as the auth field. A refusal hides the
        // progress bar and keeps the form open.
        assertEquals("empresa123", server.requests("register_device.php").get(0).get("auth"));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        assertFalse(activity.isFinishing());

        touch(activity, R.id.l_demo);
        waitForToast(string(R.string.tiempo_expirado));
        // After the demo is refused both fields are enabled again and no other screen is started.
        assertTrue(activity.findViewById(R.id.et_password).isEnabled());
        assertTrue(activity.findViewById(R.id.et_account).isEnabled());
        assertNull(next(activity));
    }

    @Test
    public void contactCommentIsSentOnlyWhenComplete() {
        registerForm register = Robolectric.buildActivity(registerForm.class).setup().get();
        touch(register, R.id.tv_contact);
        Intent intent = next(register);
        assertEquals(commentForm.class.getName(), intent.getComponent().getClassName());
        commentForm activity = Robolectric.buildActivity(commentForm.class, intent).setup().get();

        ((EditText) activity.findViewById(R.id.et_name)).setText("Ana");
        ((EditText) activity.findViewById(R.id.et_message)).setText("Hola");
        // The email field is still empty, so the send is refused locally and nothing reaches
        // register_comment2.php.
        touch(activity, R.id.l_send);
        assertEquals("Debes completar todos los campos", latestToast());
        assertTrue(server.requests("register_comment2.php").isEmpty());

        ((EditText) activity.findViewById(R.id.et_email)).setText("ana@mail.example");
        touch(activity, R.id.l_send);
        // With all three fields filled the form sends, then finishes once the reply arrives.
        waitFor(activity::isFinishing);
        Map<String, String> comment = server.requests("register_comment2.php").get(0);
        assertEquals("Ana", comment.get("name"));
        assertEquals("ana@mail.example", comment.get("email_account"));
        assertEquals("Hola", comment.get("message"));
        assertTrue(latestToast().startsWith("Mensaje enviado"));
    }

    @Test
    public void salesSellerLogsInAndGoesToTheFirstSync() {
        loginForm activity = openLogin("normal");
        assertEquals("Distribuidora Ejemplo", text(activity, R.id.t_enterprise));
        enterPassword(activity, "1234");
        // The second tap while the first request is running must not send again. This is checked
        // by the single login350 request asserted at the end.
        touch(activity, R.id.l_login); // a second tap while the request runs sends nothing
        waitFor(activity::isFinishing);

        // A successful login stores the seller's code, name and role in myInfo, along with the
        // routes, providers and mobile options from the reply.
        assertEquals("V001", rows("select sellerCode, sellerName, captureMethod, sellerType, sellerPhone from myInfo").get(0)[0]);
        assertEquals("Carlos Andres Rojas", rows("select sellerName from myInfo").get(0)[0]);
        assertEquals(2, rows("select * from route").size());
        assertEquals(3, rows("select * from providers").size());
        assertEquals(4, rows("select * from mobileOptions").size());
        assertTrue(startedServices(activity).contains(SenderService.class.getName()));
        Intent intent = next(activity);
        assertEquals(activityCloud.class.getName(), intent.getComponent().getClassName());
        // only=all asks activityCloud to download everything, and rol tells it which menu to open
        // afterwards.
        assertEquals("all", intent.getStringExtra("only"));
        assertEquals("sales", intent.getStringExtra("rol"));
        // The database name comes from the stored licence data and is sent with the login.
        assertEquals("db_empresa1", server.requests("login350.php").get(0).get("database"));
        assertEquals(1, server.requests("login350.php").size());
    }

    @Test
    public void deliverySellerGoesToTheSyncWithEverythingToDownload() {
        loginForm activity = openLogin("normal");
        enterPassword(activity, "4444");
        waitFor(activity::isFinishing);
        Intent intent = next(activity);
        assertEquals(activityCloud.class.getName(), intent.getComponent().getClassName());
        // The seller's type from the login reply becomes the rol extra.
        assertEquals("delivery", intent.getStringExtra("rol"));
        assertEquals("all", intent.getStringExtra("only"));
    }

    @Test
    public void wrongOrEmptyPasswordIsRefused() throws Exception {
        loginForm activity = openLogin("normal");
        // A password of blanks is refused before any request is made.
        enterPassword(activity, "   ");
        assertEquals(string(R.string.ingresa_password), latestToast());
        assertTrue(server.requests("login350.php").isEmpty());

        enterPassword(activity, "9999");
        waitForToast(string(R.string.password_incorrecto));
        // A wrong password clears the field and enables it again so the seller can retry.
        assertEquals("", text(activity, R.id.et_password));
        assertTrue(activity.findViewById(R.id.et_password).isEnabled());
        assertFalse(activity.isFinishing());

        // An empty reply makes the form usable again, as a refusal does, but shows no toast, so
        // the test waits on the field's enabled state instead.
        replyWith(""); // an empty reply gives the form back as well
        enterPassword(activity, "1234");
        waitFor(() -> activity.findViewById(R.id.et_password).isEnabled());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar_login).getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void demoOperationLogsInWithTheDemoPassword() {
        // In demo mode the form logs in with no typing and stores the demo seller.
        loginForm activity = openLogin("demo");
        waitFor(activity::isFinishing);
        assertEquals("demo911", server.requests("login350.php").get(0).get("password"));
        assertEquals("V005", rows("select sellerCode from myInfo").get(0)[0]);
    }
}
