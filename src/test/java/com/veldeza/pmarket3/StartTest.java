/*
 * Checks what the launcher splash leaves behind. On a fresh install it must create every expected
 * table, carry the listed columns and set the updateDatabase parameter to "3", and it must start
 * the location service. A database made at schema version 1 with a stored seller code must come
 * out with the same parameter value. The seller code must still be there afterwards.
 */
package com.veldeza.pmarket3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import bd.veldeza.pmarket.bdFunctions;
import bd.veldeza.pmarket.bdManager;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import services.veldeza.pmarket.LocationSender;

/** The launcher starts: database, migrations, location service. */
public class StartTest extends AppTestBase {

    @Test
    public void splashBuildsTheDatabaseAndStartsLocation() {
        splash activity = Robolectric.buildActivity(splash.class).setup().get();

        // sqlite_master holds one row per table, and column 0 of each row is the table's name.
        List<String> tables = rows("select name from sqlite_master where type='table'").stream().map(r -> r[0]).toList();
        assertTrue(tables.containsAll(List.of("myInfo", "customers", "route", "customersRoute", "providers", "products",
                "orders", "orderDetails", "car", "invoices", "payments", "requestStock", "messages", "mobileOptions",
                "params", "productCategory", "productGroup")));
        // The stored CREATE statement text shows which columns the table ended up with.
        String messages = rows("select sql from sqlite_master where name='messages'").get(0)[0];
        assertTrue(messages.contains("senderName") && messages.contains("operation"));
        assertTrue(rows("select sql from sqlite_master where name='invoices'").get(0)[0].contains("discount"));
        // After the splash, the updateDatabase parameter must read "3"; the second test expects
        // the same value after starting from version 1.
        assertEquals("3", new bdFunctions().getParams(context, "updateDatabase"));

        // This is the first service intent the splash started.
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(LocationSender.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void aVersionOneDatabaseIsUpgradedAndKeepsTheSeller() {
        // Opens the app's database file at version 1, building its tables through
        // bdManager.onCreate. onUpgrade does nothing, so the file is stamped version 1.
        SQLiteOpenHelper versionOne = new SQLiteOpenHelper(context, bdManager.DATABASE_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                new bdManager(context).onCreate(db);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        // getWritableDatabase runs onCreate first. The later get(0) assertion relies on myInfo
        // holding a row for this update to change.
        versionOne.getWritableDatabase().execSQL("update myInfo set sellerCode='V001'");
        // Closing releases the file before the splash opens it through its own helper.
        versionOne.close();

        // If the splash's helper opens this file at a version above 1, SQLiteOpenHelper runs its
        // onUpgrade on the version-1 data.
        Robolectric.buildActivity(splash.class).setup();
        assertEquals("V001", rows("select sellerCode from myInfo").get(0)[0]);
        assertEquals("3", new bdFunctions().getParams(context, "updateDatabase"));
    }
}
