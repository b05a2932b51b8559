/*
 * Stand-in for the POSIN device SDK's built-in printer (com.posin.device.Printer), which ships
 * with the device and no registry serves. Only the members the project calls. It prints to a
 * file: what is written to its output stream is appended to printer_posin.bin in the app's files
 * folder, so a run can read what was printed.
 */
package com.posin.device;

import com.bravivex.lib.BravivexApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Printer {
    private OutputStream out;

    public static Printer newInstance() {
        return new Printer();
    }

    public OutputStream getOutputStream() throws IOException {
        if (out == null)
            out = new FileOutputStream(new File(BravivexApplication.get_external_path(), "printer_posin.bin"), true);
        return out;
    }

    public void close() {
        try {
            if (out != null) out.close();
        } catch (IOException e) {
        }
        out = null;
    }
}
