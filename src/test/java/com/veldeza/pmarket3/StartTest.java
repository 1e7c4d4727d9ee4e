package com.veldeza.pmarket3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import bd.veldeza.pmarket.bdFunctions;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import services.veldeza.pmarket.LocationSender;

/** The launcher starts: database, migrations, location service. */
public class StartTest extends AppTestBase {

    @Test
    public void splashBuildsTheDatabaseAndStartsLocation() {
        splash activity = Robolectric.buildActivity(splash.class).setup().get();

        List<String> tables = rows("select name from sqlite_master where type='table'").stream().map(r -> r[0]).toList();
        assertTrue(tables.containsAll(List.of("myInfo", "customers", "route", "customersRoute", "providers", "products",
                "orders", "orderDetails", "car", "invoices", "payments", "requestStock", "messages", "mobileOptions",
                "params", "productCategory", "productGroup")));
        String messages = rows("select sql from sqlite_master where name='messages'").get(0)[0];
        assertTrue(messages.contains("senderName") && messages.contains("operation"));
        assertTrue(rows("select sql from sqlite_master where name='invoices'").get(0)[0].contains("discount"));
        assertEquals("3", new bdFunctions().getParams(context, "updateDatabase"));

        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(LocationSender.class.getName(), service.getComponent().getClassName());
    }
}
