/*
 * Stand-in for the iMin printer SDK's USB printer (com.imin.printerlib.port.UsbPrinter), which
 * ships with the device and no registry serves. Only the members the project calls. It prints to
 * a file: the bytes it is given are appended to printer_usb.bin in the app's files folder, so a
 * run can read what was printed.
 */
package com.imin.printerlib.port;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class UsbPrinter {
    private final File file;

    public UsbPrinter(Context context) {
        file = new File(context.getFilesDir(), "printer_usb.bin");
    }

    public void initPrinter() {
    }

    /** 0: ready (the file printer is always there); the app falls back to another printer below 0 */
    public int getPrinterStatus() {
        return 0;
    }

    /** appends the first size bytes of data */
    public void writePort(byte[] data, int size) throws IOException {
        FileOutputStream out = new FileOutputStream(file, true);
        try {
            out.write(data, 0, size);
        } finally {
            out.close();
        }
    }
}
