package com.valleria.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.valleria.printer.PrinterStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PrinterEscTest {

	private final PrinterStandIn printer = new PrinterStandIn("SN-4711", "V2.05");
	private Printer_ESC esc;

	@Before
	public void activate() throws Exception {
		// DemoActivity.start builds the activity under Robolectric and hands back the Setup that
		// its onCreate activated with no licence.
		esc = new Printer_ESC(DemoActivity.start(), printer.output, printer.input);
	}

	@Test
	public void printsTheTestPage() {
		assertEquals(Printer_ESC.SUCCESS, esc.iTestPrint());
		// sent() holds every byte written, so this also shows that nothing else went out before or
		// after the command.
		assertArrayEquals(new byte[] { 0x12, 0x54 }, printer.sent());
	}

	@Test
	public void runsTheDiagnosis() {
		assertEquals(Printer_ESC.SUCCESS, esc.iDiagnose());
		assertArrayEquals(new byte[] { 0x10, 0x04, 0x01 }, printer.sent());
	}

	@Test
	public void fullVersionCallsAnswerDemoVersionAndSendNothing() {
		Context context = RuntimeEnvironment.getApplication();
		File file = new File("image.bmp");
		int demo = Printer_ESC.DEMO_VERSION;
		assertEquals(demo, esc.iReset());
		assertEquals(demo, esc.iGrayscalePrint(new ByteArrayInputStream(new byte[0])));
		assertEquals(demo, esc.iGrayscalePrint(context, android.R.raw.loaderror));
		assertEquals(demo, esc.iGrayscalePrint(file));
		assertEquals(demo, esc.iBmpPrint(new ByteArrayInputStream(new byte[0])));
		assertEquals(demo, esc.iBmpPrint(context, android.R.raw.loaderror));
		assertEquals(demo, esc.iBmpPrint(file));
		// vHorizontalTab returns nothing, so its DEMO_VERSION is read through iGetReturnCode.
		esc.vHorizontalTab();
		assertEquals(demo, esc.iGetReturnCode());
		assertNull(esc.sGetDeviceInfo(Printer_ESC.DEVICE_SERIAL_NUMBER));
		assertEquals(demo, esc.iPaperFeed(Printer_ESC.FEED_IN_LINES, 2));
		assertEquals(demo, esc.iBarcodePrint(Printer_ESC.BARCODE_EAN13_STANDARD, "123456789012".getBytes()));
		assertEquals(demo, esc.iSetBarcodeHeight(150));
		assertEquals(demo, esc.iTextPrint("Hello"));
		assertEquals(demo, esc.iTextPrint("Hello".getBytes()));
		assertEquals(demo, esc.iSetFontProperties(Printer_ESC.FONT_DEFAULT_8X16));
		assertEquals(demo, esc.iChangeFontStyle(Printer_ESC.STYLE_UNDERLINE, true));
		assertEquals(0, printer.sent().length);
	}

	@Test
	public void returnCodeIsThatOfTheLastCall() {
		esc.vHorizontalTab();
		assertEquals(Printer_ESC.DEMO_VERSION, esc.iGetReturnCode());
		// A successful call replaces the earlier DEMO_VERSION code.
		esc.iTestPrint();
		assertEquals(Printer_ESC.SUCCESS, esc.iGetReturnCode());
	}

	@Test
	public void printerOutOfPaperGivesPaperOut() {
		printer.setStatus(PrinterStandIn.PAPER_OUT);
		assertEquals(Printer_ESC.PAPER_OUT, esc.iTestPrint());
	}

	@Test
	public void silentPrinterGivesNoResponse() {
		printer.setStatus(PrinterStandIn.SILENT);
		assertEquals(Printer_ESC.NO_RESPONSE, esc.iDiagnose());
	}
}
