/*
 * Checks Printer_GEN in demo mode against a PrinterStandIn. It covers exact request bytes and
 * parsed replies, BMP files turned into packets or refused, and the length and font rules for
 * queued binary lines. It also covers DEMO_VERSION for full-version calls and the return codes for
 * paper out, silence and replies of bare status bytes. Helpers write small 24-bit BMP files to a
 * temporary folder and count live timer threads.
 */
package com.valleria.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.valleria.printer.PrinterStandIn;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PrinterGenTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final PrinterStandIn printer = new PrinterStandIn("SN-4711", "V2.05");
	private Printer_GEN gen;

	@Before
	public void activate() throws Exception {
		gen = new Printer_GEN(DemoActivity.start(), printer.output, printer.input);
	}

	/**
	 * A 24-bit BMP two lines high: a black line at the bottom and a white one above it. Its pixels
	 * start after the headers and a gap of zero bytes.
	 */
	private File bmp(int width, int gap) throws IOException {
		// Three bytes per 24-bit pixel with no row padding: width 384 gives 1152-byte rows, a
		// multiple of four as BMP rows require.
		int row = width * 3;
		// The 14-byte file header and 40-byte info header take 54 bytes, and gap zero bytes follow
		// before the pixels.
		int offset = 54 + gap;
		java.nio.ByteBuffer data = java.nio.ByteBuffer.allocate(offset + 2 * row).order(ByteOrder.LITTLE_ENDIAN);
		// Little-endian file header: the BM signature, the total size (2358 for width 384 and gap
		// 0), a reserved zero and the pixel offset.
		data.put((byte) 'B').put((byte) 'M').putInt(offset + 2 * row).putInt(0).putInt(offset);
		// Info header: its size 40, the width, height 2, one plane, 24 bits per pixel, no
		// compression and the pixel data size.
		data.putInt(40).putInt(width).putInt(2).putShort((short) 1).putShort((short) 24).putInt(0).putInt(2 * row);
		// BMP rows run bottom-up, so the second stored row is the top line; it turns white while
		// the zero-filled first row stays black.
		for (int i = offset + row; i < offset + 2 * row; i++) {
			data.put(i, (byte) 0xFF);
		}
		File file = folder.newFile();
		Files.write(file.toPath(), data.array());
		return file;
	}

	@Test
	public void readsTheSerialNumber() {
		assertEquals("SN-4711", gen.sGetSerialNumber());
		assertArrayEquals(new byte[] { (byte) 0x8A, (byte) 0xCD, (byte) 0x99, 0x04 }, printer.sent());
	}

	private static long timerThreads() {
		long count = 0;
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Counts the worker threads of java.util.Timer by class name, since that class is not
			// public.
			if (thread.getClass().getName().equals("java.util.TimerThread")) {
				count++;
			}
		}
		return count;
	}

	@Test
	public void readsTheFirmwareVersion() throws InterruptedException {
		long timers = timerThreads();
		assertEquals("V2.05", gen.sGetFirmwareVersion());
		assertArrayEquals(new byte[] { (byte) 0x8A, (byte) 0xCA, 0x04 }, printer.sent());
		// The timer that ends the flush of stale replies stops with it
		for (int wait = 0; wait < 20 && timerThreads() > timers; wait++) {
			// Up to 20 waits of 50 ms give the timer about one second to end.
			Thread.sleep(50);
		}
		assertEquals(timers, timerThreads());
	}

	@Test
	public void printsTheTestPage() {
		assertEquals(Printer_GEN.SUCCESS, gen.iTestPrint());
		assertArrayEquals(new byte[] { (byte) 0x8A, (byte) 0xC1, 0x04 }, printer.sent());
	}

	@Test
	public void runsTheDiagnosis() {
		assertEquals(Printer_GEN.SUCCESS, gen.iDiagnose());
		assertArrayEquals(new byte[] { (byte) 0x8A, (byte) 0xC0, 0x04 }, printer.sent());
	}

	@Test
	public void encodesTheLinesOfABmpIntoPackets() throws IOException {
		byte[][] packets = gen.bGenerateBmpPackets(bmp(384, 0));
		// The top (white) line first: 48 zero bytes as 5E 30, then the black line: 48 x FF as 40 30
		byte[] packet = { (byte) 0x8A, (byte) 0xC6, (byte) 0x94, 0x08,
				0x01, 0x5E, 0x30, 0x25, 0x01, 0x40, 0x30, 0x25, 0x04 };
		assertArrayEquals(new byte[][] { packet }, packets);
		assertEquals(Printer_GEN.SUCCESS, gen.iGetReturnCode());
		// The pixels are read from the offset that the file header gives
		assertArrayEquals(new byte[][] { packet }, gen.bGenerateBmpPackets(bmp(384, 68)));
	}

	@Test
	public void refusesFilesThatAreNoUsableBmp() throws IOException {
		// A 200-pixel-wide bitmap, otherwise built like the accepted one, is refused with null and
		// BMP_FILE_ERROR.
		assertNull(gen.bGenerateBmpPackets(bmp(200, 0)));
		assertEquals(Printer_GEN.BMP_FILE_ERROR, gen.iGetReturnCode());

		// A successful call in between resets the return code, so the next BMP_FILE_ERROR must
		// come from the call after it.
		gen.sGetFirmwareVersion();
		File text = folder.newFile();
		Files.write(text.toPath(), "This is a text file, not a bitmap".getBytes());
		assertNull(gen.bGenerateBmpPackets(text));
		assertEquals(Printer_GEN.BMP_FILE_ERROR, gen.iGetReturnCode());

		gen.sGetFirmwareVersion();
		assertNull(gen.bGenerateBmpPackets(new File(folder.getRoot(), "missing.bmp")));
		assertEquals(Printer_GEN.BMP_FILE_ERROR, gen.iGetReturnCode());
	}

	@Test
	public void queuesABinaryLine() {
		// Five bytes fit the large normal font, and byte[] lines may be queued in demo mode,
		// unlike the String overload below.
		assertEquals(Printer_GEN.SUCCESS, gen.iAddData(Printer_GEN.FONT_LARGE_NORMAL, "Hello".getBytes()));
	}

	@Test
	public void binaryLinesKeepToTheFontsRules() {
		assertEquals(Printer_GEN.PARAM_ERROR, gen.iAddData(Printer_GEN.FONT_LARGE_NORMAL, new byte[0]));
		assertEquals(Printer_GEN.LIMIT_EXCEEDED, gen.iAddData(Printer_GEN.FONT_LARGE_BOLD, new byte[25]));
		// The small normal font allows 42 bytes: 43 fails and 42 passes.
		assertEquals(Printer_GEN.LIMIT_EXCEEDED, gen.iAddData(Printer_GEN.FONT_SMALL_NORMAL, new byte[43]));
		assertEquals(Printer_GEN.SUCCESS, gen.iAddData(Printer_GEN.FONT_SMALL_NORMAL, new byte[42]));
		// With the small normal line queued above, a line in FONT_180_LARGE_NORMAL is refused.
		assertEquals(Printer_GEN.FONT_ORIENTATION_MISMATCH,
				gen.iAddData(Printer_GEN.FONT_180_LARGE_NORMAL, new byte[24]));
		assertEquals(Printer_GEN.FAILURE, gen.iAddData((byte) 17, new byte[1]));
	}

	@Test
	public void fullVersionCallsAnswerDemoVersionAndSendNothing() {
		Context context = RuntimeEnvironment.getApplication();
		File file = new File("image.bmp");
		int demo = Printer_GEN.DEMO_VERSION;
		// The String overload of iAddData is full-version only, unlike the byte[] one.
		assertEquals(demo, gen.iAddData(Printer_GEN.FONT_LARGE_NORMAL, "Hello"));
		assertEquals(demo, gen.iStartPrinting(1));
		assertEquals(demo, gen.iFlushBuf());
		assertEquals(demo, gen.iPaperFeed());
		assertEquals(demo, gen.iBmpPrint(new byte[][] { { 0x01 } }));
		assertEquals(demo, gen.iBmpPrint(context, android.R.raw.loaderror));
		assertEquals(demo, gen.iBmpPrint(new ByteArrayInputStream(new byte[0])));
		assertEquals(demo, gen.iBmpPrint(file));
		assertEquals(demo, gen.iGrayscalePrint(context, android.R.raw.loaderror));
		assertEquals(demo, gen.iGrayscalePrint(new ByteArrayInputStream(new byte[0])));
		assertEquals(demo, gen.iGrayscalePrint(file));
		assertEquals(demo, gen.iBarcodePrint(Printer_GEN.BARCODE_EAN_13_STANDARD, "123456789012"));
		assertEquals(0, printer.sent().length);
	}

	@Test
	public void printerOutOfPaperGivesPaperOut() {
		printer.setStatus(PrinterStandIn.PAPER_OUT);
		assertEquals(Printer_GEN.PAPER_OUT, gen.iTestPrint());
	}

	@Test
	public void silentPrinterHasNoSerialNumber() {
		printer.setStatus(PrinterStandIn.SILENT);
		assertNull(gen.sGetSerialNumber());
		// The null comes with NO_RESPONSE, which tells silence apart from a bad reply.
		assertEquals(Printer_GEN.NO_RESPONSE, gen.iGetReturnCode());
	}

	@Test
	public void aStatusByteIsNoSerialNumber() throws Exception {
		InputStream statusOnly = new InputStream() {
			@Override
			public int available() {
				return 1;
			}

			@Override
			public int read() {
				return PrinterStandIn.READY;
			}

			@Override
			public int read(byte[] b, int off, int len) {
				b[off] = (byte) read();
				return 1;
			}
		};
		gen = new Printer_GEN(DemoActivity.start(), printer.output, statusOnly);
		assertNull(gen.sGetSerialNumber());
		// A reply of bare status bytes gives FAILURE, not NO_RESPONSE: the printer answered, but
		// not with a serial number.
		assertEquals(Printer_GEN.FAILURE, gen.iGetReturnCode());
	}
}
