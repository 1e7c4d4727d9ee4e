package com.veldeza.pmarket3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import bd.veldeza.pmarket.bdAdapter;
import bd.veldeza.pmarket.bdFunctions;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import pmarket.standin.StandInServer;

/** Starts the stand-in server for each test and offers the waits and look-ups the tests share. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected StandInServer server;
    protected Context context;
    private HttpServer replyServer;

    @Before
    public void startServer() {
        server = StandInServer.start();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.stop();
        if (replyServer != null) {
            replyServer.stop(0);
            System.clearProperty(StandInServer.SERVER_PROPERTY);
        }
    }

    /** Stops the stand-in and points the app at a server that answers every request with the given body. */
    protected void replyWith(String body) throws IOException {
        server.stop();
        byte[] reply = body.getBytes(StandardCharsets.UTF_8);
        replyServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        replyServer.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        replyServer.start();
        System.setProperty(StandInServer.SERVER_PROPERTY, "http://127.0.0.1:" + replyServer.getAddress().getPort());
    }

    /**
     * Lets splash build and migrate the database (its timer, and so the licence check, never
     * fires), then sets the params that the licence gate sets after an accepted device.
     */
    protected void behindGate() {
        Robolectric.buildActivity(splash.class).create();
        bdFunctions params = new bdFunctions();
        params.updateParam("urlAsigned", "https://company.example/empresa1", context);
        params.updateParam("databaseServer", "db_empresa1", context);
    }

    /** loginForm as splash opens it, behind the gate, with the given operation ("normal" or "demo"). */
    protected loginForm openLogin(String operation) {
        behindGate();
        Intent intent = new Intent(context, loginForm.class).putExtra("enterprise", "Distribuidora Ejemplo")
                .putExtra("operation", operation);
        return Robolectric.buildActivity(loginForm.class, intent).setup().get();
    }

    protected static void enterPassword(loginForm login, String password) {
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        touch(login, R.id.l_login);
    }

    /** Logs the seller in through loginForm, waits until it finishes, and returns the intent of the screen it opens. */
    protected Intent login(String password) {
        loginForm login = openLogin("normal");
        enterPassword(login, password);
        waitFor(login::isFinishing);
        return next(login);
    }

    /**
     * Runs activityCloud as loginForm starts it, to its end; next(cloud) is the screen it opens. One wait per
     * step (the products' download, then the rest), so each has its own timeout under load.
     */
    protected activityCloud sync(Intent intent) {
        assertEquals(activityCloud.class.getName(), intent.getComponent().getClassName());
        activityCloud cloud = Robolectric.buildActivity(activityCloud.class, intent).setup().get();
        waitFor(() -> !server.requests("down_productsy.php").isEmpty() || cloud.isFinishing());
        waitFor(cloud::isFinishing);
        return cloud;
    }

    /** Idles the main looper until the condition holds, while worker threads do their work. */
    protected static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not reached in time");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static void waitForToast(String text) {
        waitFor(() -> text.equals(latestToast()));
    }

    protected static String latestToast() {
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        return toast == null ? null : toast.toString();
    }

    protected String string(int id) {
        return context.getString(id);
    }

    /** The next activity the given one started, or null. */
    protected static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The class names of the services started so far, in the order they were started. */
    protected static List<String> startedServices(Activity activity) {
        List<String> names = new ArrayList<>();
        for (Intent i; (i = shadowOf(activity).getNextStartedService()) != null;) {
            names.add(i.getComponent().getClassName());
        }
        return names;
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger down and up on the view, for the screens that act on touch events. */
    protected static void touch(Activity activity, int id) {
        touch(activity.findViewById(id));
    }

    protected static void touch(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap on a list row, as the framework calls the list's OnItemClickListener. */
    protected static void tap(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The rows of a query on the app's database, each as its columns' text. */
    protected List<String[]> rows(String sql, String... args) {
        bdAdapter db = bdAdapter.getDBAdapterInstance(context);
        db.openDataBase();
        List<String[]> rows = new ArrayList<>();
        try (Cursor cursor = db.selectRecordsFromDB(sql, args)) {
            while (cursor.moveToNext()) {
                String[] row = new String[cursor.getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = cursor.getString(i);
                }
                rows.add(row);
            }
        } finally {
            db.close();
        }
        return rows;
    }
}
