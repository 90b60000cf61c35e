/*
 * Checks Setup under Robolectric. Activation from DemoActivity without a licence returns false,
 * leaves demo mode on for both printer types and shows a demo notice that OK dismisses.
 * sGetDevSerNo reads the serial number with the same request as Printer_GEN. Activation from a
 * plain Activity is refused without a notice, after which printer calls report NOT_ACTIVATED and
 * send nothing.
 */
package com.valleria.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.valleria.printer.PrinterStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final PrinterStandIn printer = new PrinterStandIn("SN-4711", "V2.05");

	@Test
	public void activationWithoutLicenceShowsTheDemoNoticeAndLeavesDemoMode() {
		DemoActivity activity = Robolectric.buildActivity(DemoActivity.class).setup().get();

		assertFalse(activity.activated);
		Setup setup = activity.setup;
		assertTrue(setup.getDemoFlag());
		assertFalse(setup.getFullFlag());
		assertEquals(Setup.LicenseMode.DEMO_MODE, setup.getLicenseMode());
		assertEquals(Setup.ActivationMode.BOTH_GEN_ESC, setup.getActivationMode());

		// Robolectric records the latest dialog shown, which here is the notice that activation
		// put up.
		AlertDialog notice = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(notice.isShowing());
		assertTrue(shadowOf(notice).getMessage().toString().contains("demo version"));
		ImageView icon = notice.findViewById(android.R.id.icon);
		// The notice carries an icon with a real bitmap, not an empty drawable.
		assertTrue(((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() > 0);
		Button ok = notice.getButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("OK", ok.getText().toString());
		assertEquals(View.VISIBLE, ok.getVisibility());
		ok.performClick();
		// The click's dismissal runs as a task on the main looper; idling the looper closes the
		// dialog before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(notice.isShowing());
	}

	@Test
	public void readsTheDeviceSerialNumber() {
		assertEquals("SN-4711", DemoActivity.start().sGetDevSerNo(printer.output, printer.input));
		// Setup.sGetDevSerNo sends the same four request bytes as Printer_GEN.sGetSerialNumber and
		// returns only the serial text.
		assertArrayEquals(new byte[] { (byte) 0x8A, (byte) 0xCD, (byte) 0x99, 0x04 }, printer.sent());
	}

	@Test
	public void silentPrinterHasNoSerialNumber() {
		printer.setStatus(PrinterStandIn.SILENT);
		assertNull(DemoActivity.start().sGetDevSerNo(printer.output, printer.input));
	}

	@Test
	public void activationElsewhereIsRefusedAndPrinterCallsAreNotActivated() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Setup setup = new Setup();
		// Unlike DemoActivity, a plain Activity with an empty licence stream gets false and no
		// demo notice.
		assertFalse(setup.blActivateLibrary(activity, new ByteArrayInputStream(new byte[0])));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		Printer_ESC esc = new Printer_ESC(setup, printer.output, printer.input);
		assertEquals(Printer_ESC.NOT_ACTIVATED, esc.iTestPrint());
		assertEquals(Printer_ESC.NOT_ACTIVATED, esc.iDiagnose());

		Printer_GEN gen = new Printer_GEN(setup, printer.output, printer.input);
		// Printer_GEN's string getters give null and leave NOT_ACTIVATED as the return code.
		assertNull(gen.sGetSerialNumber());
		assertEquals(Printer_GEN.NOT_ACTIVATED, gen.iGetReturnCode());
		assertNull(gen.sGetFirmwareVersion());
		assertEquals(Printer_GEN.NOT_ACTIVATED, gen.iTestPrint());
		assertEquals(Printer_GEN.NOT_ACTIVATED, gen.iDiagnose());
		assertNull(gen.bGenerateBmpPackets(folder.newFile("image.bmp")));
		// When the library is not activated, not even the calls that demo mode allows reach the
		// printer.
		assertEquals(0, printer.sent().length);
	}
}
