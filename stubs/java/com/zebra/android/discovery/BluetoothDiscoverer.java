/*
 * Stand-in for the Zebra printer SDK's Bluetooth discovery (the printer cannot be had here). It
 * reports each device bonded to the Bluetooth adapter as a printer, then finishes.
 */
package com.zebra.android.discovery;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.zebra.android.comm.ZebraPrinterConnectionException;

public class BluetoothDiscoverer {

    public static void findPrinters(Context context, DiscoveryHandler handler)
            throws ZebraPrinterConnectionException, InterruptedException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            throw new ZebraPrinterConnectionException("Bluetooth is not enabled");
        }
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            handler.foundPrinter(new DiscoveredPrinterBluetooth(device.getAddress(), device.getName()));
        }
        handler.discoveryFinished();
    }
}
