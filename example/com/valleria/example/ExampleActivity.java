package com.valleria.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.valleria.api.Printer_ESC;
import com.valleria.api.Printer_GEN;
import com.valleria.api.Setup;
import com.valleria.printer.PrinterStandIn;

import java.io.ByteArrayInputStream;

/**
 * An app's Activity that activates the library and prints on the printer stand-in.
 */
public class ExampleActivity extends Activity {

	private static final String TAG = "Example";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activateAndPrint();
	}

	private void activateAndPrint() {
		try {
			// Setup's constructor may throw, and so may the printer calls; the single catch logs
			// any failure instead of letting it escape onCreate.
			Setup setup = new Setup();
			// No licence ships with the library: an empty licence stream leaves it in demo mode,
			// and it shows its demo notice.
			boolean activated = setup.blActivateLibrary(this, new ByteArrayInputStream(new byte[0]));
			Log.i(TAG, "Library activated: " + activated);

			PrinterStandIn printer = new PrinterStandIn("SN20261212", "V1.2");
			// Both printer objects share one Setup and one pair of streams.
			Printer_GEN gen = new Printer_GEN(setup, printer.output, printer.input);
			Printer_ESC esc = new Printer_ESC(setup, printer.output, printer.input);

			Log.i(TAG, "GEN serial number: " + gen.sGetSerialNumber());
			Log.i(TAG, "GEN firmware version: " + gen.sGetFirmwareVersion());
			Log.i(TAG, "GEN test print: " + gen.iTestPrint());
			Log.i(TAG, "Device serial number: " + setup.sGetDevSerNo(printer.output, printer.input));
			Log.i(TAG, "ESC test print: " + esc.iTestPrint());
			byte[] line = { 0x48, 0x65, 0x6C, 0x6C, 0x6F };
			Log.i(TAG, "GEN binary line queued: " + gen.iAddData(Printer_GEN.FONT_LARGE_NORMAL, line));
			// Text printing is a full-version call; in demo mode it answers DEMO_VERSION and sends
			// nothing.
			Log.i(TAG, "ESC text print (full version only): " + esc.iTextPrint("Hello"));
		} catch (Exception e) {
			Log.e(TAG, "Printing failed", e);
		}
	}
}
