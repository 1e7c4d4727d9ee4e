/* Stand-in for the Zebra printer SDK (the printer cannot be had here): the error that discovery throws. */
package com.zebra.android.comm;

public class ZebraPrinterConnectionException extends Exception {
    public ZebraPrinterConnectionException(String message) {
        super(message);
    }
}
