/* Stand-in for the Zebra printer SDK (the printer cannot be had here): the discovery callbacks devicesForm implements. */
package com.zebra.android.discovery;

public interface DiscoveryHandler {
    void foundPrinter(DiscoveredPrinter printer);

    void discoveryFinished();

    void discoveryError(String message);
}
