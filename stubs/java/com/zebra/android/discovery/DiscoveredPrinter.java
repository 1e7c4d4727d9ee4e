/* Stand-in for the Zebra printer SDK (the printer cannot be had here): a printer found by discovery. */
package com.zebra.android.discovery;

public abstract class DiscoveredPrinter {
    public final String address;

    protected DiscoveredPrinter(String address) {
        this.address = address;
    }
}
