/*
 * Drives a printer over a stream pair from Setup: most public methods refresh the streams, check
 * activation, write framed command bytes and busy-wait for a reply. Text and binary rows queued in
 * the static elements list by iAddData are written by iStartPrinting in frames of one or four
 * rows, chosen by font orientation; iFlushBuf empties the queue. BMP images 384 pixels wide become
 * one-bit rows by threshold or 3x3 dithering, then are run-length encoded with repeat counting
 * into packets of at most 240 data bytes. A one-shot Timer sets the shared timedOut flag each
 * reply loop polls.
 */
package com.valleria.api;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Per-instance state holds the streams, timers and BMP header values. The element queue, timedOut,
 * printTimer, currentFontCode and smallFont are static, so every instance shares them, and
 * constructing a new instance resets the queue and timedOut for all of them.
 */
public class Printer_GEN {

	private static final String LOG_TAG = "Prowess SDK Printer-GEN ";
	/**
	 * Last byte of every image packet and of each frameRow frame, and also folded into the XOR
	 * check byte; it has the same value as FRAME_END.
	 */
	private static final byte PACKET_END = 0x04;

	/**
	 * Device font byte last chosen by the byte[] variant of iAddData; the String variant declares
	 * a local with the same name and leaves this field alone.
	 */
	private static byte currentFontCode;

	/**
	 * True when the byte[] variant of iAddData last chose a small font, which gives 42 columns
	 * instead of 24.
	 */
	private static boolean smallFont;

	/**
	 * Print queue shared by all instances. The constructor replaces it with an empty Vector,
	 * iAddData appends, and printNTimes reads it without removing anything, so repeated
	 * iStartPrinting calls print the same content again until iFlushBuf clears it.
	 */
	private static Vector<PrintElement> elements;

	byte[] cachedPackets;

	byte spareFlag = 0;
	byte[] spareBuffer;

	/**
	 * Last status recorded by methods that return a String or a packet array, by the timeout task
	 * and by the timer helpers when they throw; iGetReturnCode returns it. Methods that return int
	 * mostly hand their code back directly instead of setting this.
	 */
	private int returnCode = SUCCESS;

	/**
	 * Packets built by getPrintCommands for the element that loopToPrint is currently sending.
	 */
	private byte[][] currentPackets;

	/**
	 * Starts at 1; printCopies resets it to 0 before each copy, and loopToPrint sets it to the
	 * element count once every element was sent.
	 */
	private int lastPrintIndex;
	{
		lastPrintIndex = 1;
	}

	private boolean sendPending = false;

	/**
	 * When true, sendBlankLines sends nothing. It starts false.
	 */
	private static boolean commandDisabled = false;

	/* Values read from the BMP headers */
	private int bmpSignature;
	/**
	 * These header values are filled by readBmpHeader and stay set until the next header is read;
	 * the conversion code reads dataOffset, imageWidth and imageHeight.
	 */
	private int fileSize;
	private int dataOffset;
	private int infoHeaderSize;
	private int imageWidth;
	private int imageHeight;
	private int bitsPerPixel;
	private int imageSize;

	/**
	 * Logging switch copied from Setup.help once, when this class is initialised, so later changes
	 * to Setup.help are not seen here.
	 */
	private static volatile boolean help = Setup.help;

	/**
	 * Streams passed to the constructor. reinitStreams swaps in Setup's streams and printCopies
	 * swaps in its arguments. The reply loops read this.inputStream and lock on it.
	 */
	private OutputStream outputStream;
	private InputStream inputStream;

	/**
	 * Results are 0 for success and negative otherwise. PAPER_OUT, PLATEN_OPEN, HIGH_HEADTEMP,
	 * LOW_HEADTEMP and IMPROPER_VOLTAGE come from the printer's status byte through
	 * verifyReturnCode, while the codes from -50 down come from the license and activation checks.
	 */
	public static final int SUCCESS = 0;
	public static final int PAPER_OUT = -2;
	public static final int PLATEN_OPEN = -3;
	public static final int FAILURE = -1;
	public static final int HIGH_HEADTEMP = -4;
	public static final int BMP_FILE_ERROR = -9;
	public static final int LOW_HEADTEMP = -5;
	public static final int IMPROPER_VOLTAGE = -7;
	public static final int NO_DATA = -8;
	public static final int PARAM_ERROR = -10;
	public static final int NO_RESPONSE = -11;
	public static final int FONT_ORIENTATION_MISMATCH = -12;
	public static final int LIMIT_EXCEEDED = -13;
	public static final int NOT_ACTIVATED = -50;
	public static final int DEMO_VERSION = -51;
	public static final int NOT_SUPPORTED = -52;
	public static final int INVALID_DEVICE_ID = -53;

	/**
	 * Public font selectors 1 to 16. iAddData maps 1 to 8 onto device bytes 0x90 to 0x97 and 9 to
	 * 16 onto 0xD0 to 0xD7. Odd selectors are normal weight and even ones bold, and 3, 4, 7, 8,
	 * 11, 12, 15 and 16 are the 42-column small fonts. getFontOrientation reports the 0xD0 group
	 * as reversed.
	 */
	public static final byte FONT_LARGE_NORMAL = 1;
	public static final byte FONT_LARGE_BOLD = 2;
	public static final byte FONT_SMALL_NORMAL = 3;
	public static final byte FONT_SMALL_BOLD= 4;
	public static final byte FONT_UL_LARGE_NORMAL= 5;
	public static final byte FONT_UL_LARGE_BOLD=6;
	public static final byte FONT_UL_SMALL_NORMAL = 7;
	public static final byte FONT_UL_SMALL_BOLD = 8;
	public static final byte FONT_180_LARGE_NORMAL = 9;
	public static final byte FONT_180_LARGE_BOLD= 10;
	public static final byte FONT_180_SMALL_NORMAL= 11;
	public static final byte FONT_180_SMALL_BOLD= 12;
	public static final byte FONT_180_UL_LARGE_NORMAL= 13;
	public static final byte FONT_180_UL_LARGE_BOLD= 14;
	public static final byte FONT_180_UL_SMALL_NORMAL= 15;
	public static final byte FONT_180_UL_SMALL_BOLD= 16;

	/**
	 * Second byte of the frames built by frameCommand and frameRow, directly after FRAME_START.
	 */
	private static final byte FRAME_SECOND_BYTE = (byte) 0xc3;

	/**
	 * Barcode selectors accepted by printBarcode; any value outside 1 to 5 gives PARAM_ERROR. Each
	 * selector picks the third command byte and the length and character rules for the data.
	 */
	public static final byte BARCODE_2OF5_COMPRESSED = 1;
	public static final byte BARCODE_2OF5_UNCOMPRESSED = 2;
	public static final byte BARCODE_3OF9_COMPRESSED = 3;
	public static final byte BARCODE_3OF9_UNCOMPRESSED = 4;
	public static final byte BARCODE_EAN_13_STANDARD = 5;

	/**
	 * FRAME_START opens every command written here, and FRAME_END closes the fixed short commands
	 * and the frameCommand frames.
	 */
	private static final byte FRAME_START = (byte) 0x8a;
	private static final byte FRAME_END = 0x04;

	Setup setup;

	/**
	 * Drain machinery for flushJunkData: a JunkFlushThread reads and discards input, and junkTimer
	 * stops it after junkTimeout.
	 */
	private Timer junkTimer;
	private TimerTask junkTimerTask;
	/**
	 * Milliseconds the drain thread runs before the timer task ends it.
	 */
	private long junkTimeout = 200;
	/**
	 * Written by the timer thread and the drain thread and read by flushJunkData's wait loop,
	 * hence volatile; true ends both loops.
	 */
	private volatile boolean junkDone;
	{
		junkDone = false;
	}
	private JunkFlushThread junkThread;

	/**
	 * Static, so only the latest timer started by any instance can be cancelled through it;
	 * startTimeoutTimer overwrites it on each call.
	 */
	private static Timer printTimer;
	private TimerTask printTimerTask;
	/**
	 * Milliseconds a command may wait for its first reply byte before timedOut is raised.
	 */
	private long printTimeout = 8000;
	/**
	 * Shared flag set by the timeout task and polled by each reply loop. Each exchange clears it
	 * before its timer starts, and every construction clears it as well.
	 */
	private static volatile boolean timedOut;
	{
		timedOut = false;
	}

	/**
	 * True for 24-bit BMP data with three bytes per pixel, false for 32-bit data with four;
	 * readBmpHeader sets it and rejects any other depth.
	 */
	private boolean isColor24;
	{
		isColor24 = false;
	}

	/**
	 * Upper bound for the data bytes of one image packet. Keeping packetData at or below it also
	 * keeps the length within the single header length byte.
	 */
	private static final int MAX_PACKET_SIZE = 240;

	/**
	 * Requires a non-null setup and non-null streams and throws otherwise. It replaces the shared
	 * queue, so elements queued through any earlier instance are dropped.
	 */
	public Printer_GEN(Setup setup, OutputStream os, InputStream is)
	throws Exception {

		if (setup == null || os == null || is == null) {
			throw new Exception("Null Parameters");
		}
		this.inputStream = is;
		this.outputStream = os;

		elements = new Vector<PrintElement>();

		this.setup = setup;
		// reinitStreams runs only when Setup reports both ready and done. Clearing done here keeps
		// the streams passed to this constructor in use until Setup marks the printer done again.
		this.setup.setPrinterDone(false);
	}

	/**
	 * Takes the current streams from Setup and clears the done flag again, so the swap happens
	 * once per done signal rather than on every call.
	 */
	private void reinitStreams() {
		this.inputStream = this.setup.getInputStream();
		this.outputStream = this.setup.getOutputStream();
		this.setup.setPrinterDone(false);
		if (help) {
			Log.d(LOG_TAG, "IO streams " + "Printer re initialized");
		}
	}

	/* ----------------------------------------------------------------------------------------- */
	private TimerTask createJunkTask() {
		// Builds the one-shot task that stops the drain thread. SystemClock.sleep does not throw
		// on interrupt, so setting junkDone is what actually ends the drain loop and
		// flushJunkData's wait. The handler is removed before the thread is interrupted.
		TimerTask junkTask = new TimerTask() {

			@Override
			public void run() {
				if (help) {
					Log.d(LOG_TAG, "Timer Task to interrupt thread.........");
				}

				junkThread.setUncaughtExceptionHandler(null);
				junkThread.interrupt();

				// Clearing the reference makes cancelJunkTimer skip its own interrupt.
				junkThread = null;
				junkDone = true;
			}

		};
		return junkTask;
	}

	/**
	 * Starts the drain thread first and then the 200 ms timer that ends it; if either step throws,
	 * returnCode becomes FAILURE.
	 */
	private void startJunkTimer() {
		try {
			if (help) {
				Log.i(LOG_TAG, "Start Junk Timer.........");
			}

			junkThread = new JunkFlushThread();
			junkThread.start();

			junkTimer = new Timer();
			junkTimerTask = createJunkTask();

			junkTimer.schedule(junkTimerTask, junkTimeout);

		} catch (Exception e) {
			returnCode = FAILURE;
		}
	}

	/**
	 * Stops the drain thread and the timer and raises junkDone. Its null checks let it run again
	 * after the timer task or an earlier call has already cleared the fields.
	 */
	private void cancelJunkTimer() {
		try {
			if (help) {
				Log.i(LOG_TAG, "Cancel Junk Timer.........");
			}

			if (junkThread != null) {
				junkThread.interrupt();
			}
			junkThread = null;

			if (junkTimer != null) {
				junkTimer.cancel();
			}
			junkTimerTask = null;
			junkTimer = null;
			junkThread = null;
			junkDone = true;
		} catch (Exception e) {
			returnCode = FAILURE;
		}
	}

	/**
	 * Discards any bytes waiting on the input before a command is written, so the next available()
	 * and read() see only that command's reply. The caller blocks about 200 ms while the drain
	 * thread reads, then another 500 ms. It is called by readFirmwareVersion, printNTimes,
	 * printFromStream and printBarcode.
	 */
	private void flushJunkData() {
		try {
			if (help) {
				Log.i(LOG_TAG, "FlushJunkData");
			}

			// Cleared before the thread starts, so the drain loop and the wait below both run
			// until the timer task sets it.
			junkDone = false;

			startJunkTimer();

			do {
				if (help) {
					Log.e(LOG_TAG, "Waiting for Junk......!");
				}
				SystemClock.sleep(50);
			} while (!junkDone);

			cancelJunkTimer();

			cancelJunkTimer();

			if (help) {
				Log.i(LOG_TAG, "Just a sleep......!");
			}

			// Fixed pause after draining, before the caller writes its command.
			SystemClock.sleep(500);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Background reader that polls available() every 50 ms and reads and drops whatever has
	 * arrived, until junkDone is set or the stream throws.
	 */
	private class JunkFlushThread extends Thread {

		@Override
		public void run() {
			try {
				if (help) {
					Log.e(LOG_TAG, "Checking the JUNK availability.......!");
				}

				while (true) {
					int available = 0;

					do {
						if (help) {
							Log.i(LOG_TAG, "Check availability : " + available);
						}

						// Uses the same lock as the reply loops, so a drain read and a reply read
						// never interleave on the stream.
						synchronized (inputStream) {
							available = inputStream.available();
						}

						if (help) {
							Log.i(LOG_TAG, "Current JUNK availabile : "
									+ available);
						}

						SystemClock.sleep(50);
					} while (available == 0 && !junkDone);

					SystemClock.sleep(25);

					if (help) {
						Log.i(LOG_TAG, "toWaitForJunkAvailability: " + junkDone);
					}

					if (junkDone) {
						if (help) {
							Log.i(LOG_TAG, "Just another try to kill the thread..!");
						}
						break;
					}

					// The buffer is sized to available() and its contents are dropped; only the
					// count is logged.
					if (available > 0 && !junkDone) {
						byte junkBuf[] = new byte[available];
						int read = 0;

						synchronized (inputStream) {
							read = inputStream.read(junkBuf);
						}
						if (help) {
							Log.i(LOG_TAG,
									"Something Junk is Available.......: "
									+ available + ", and read: " + read);
						}
					}

					SystemClock.sleep(50);
				}
			} catch (Exception e) {
				// Any exception from the stream or the sleep ends the loop and raises junkDone,
				// which also lets flushJunkData stop waiting.
				if (help) {
					Log.e(LOG_TAG,
							"SUCCESSFULLY FLUSHED JUNK DATA AND INTRODUCED ARTIFICIAL INTRUPT EXCEPTION");
				}
				junkDone = true;
				e.printStackTrace();
			}
			// This Thread was created without a Runnable, so super.run() does nothing.
			super.run();
		}
	}

	/* ----------------------------------------------------------------------------------------- */

	private TimerTask createTimeoutTask() {
		// Task run on the Timer thread after printTimeout. It raises timedOut for the polling
		// loop, stops this timer and records FAILURE. The polling loop then calls
		// cancelTimeoutTimer again while printTimer is already null; that exception is caught and
		// only sets FAILURE, which callers such as readSerialNumber then overwrite with
		// NO_RESPONSE.
		TimerTask timerTask = new TimerTask() {

			@Override
			public void run() {
				if (help) {
					Log.d(LOG_TAG, "<<<<<<<<<<<<<<<<Timeout Happened>>>>>>>>>>>>>>>");
				}

				timedOut = true;
				cancelTimeoutTimer();
				returnCode = FAILURE;
			}
		};
		return timerTask;
	}

	/**
	 * Each call creates a new Timer with its own thread and stores it in the static printTimer, so
	 * each start must be matched by cancelTimeoutTimer, either from the reply loop or from the
	 * task itself.
	 */
	private void startTimeoutTimer() {
		try {
			printTimer = new Timer();

			printTimerTask = createTimeoutTask();
			if (help) {
				Log.d(LOG_TAG, "<<<<<<<<<<<<<<<<Timer Started>>>>>>>>>>>>>>>");
			}
			printTimer.schedule(printTimerTask, printTimeout);
		} catch (Exception e) {
			returnCode = FAILURE;
		}
	}

	/**
	 * Stops the timer thread and clears both references. When printTimer is null, the
	 * NullPointerException is caught and returnCode is set to FAILURE.
	 */
	private void cancelTimeoutTimer() {
		try {
			printTimer.cancel();
			printTimerTask = null;
			printTimer = null;
			if (help) {
				Log.d(LOG_TAG, "<<<<<<<<<<<<<<<<Timer canceled>>>>>>>>>>>>>>>");
			}
		} catch (Exception e) {
			returnCode = FAILURE;
		}
	}

	/* ----------------------------------------------------------------------------------------- */

	private synchronized int verifyPrinterState() {
		// Check run before device I/O: first the demo flag, then the activation mode, then a
		// device reset through Setup, then the license mode. The reset happens on each call once
		// the first two checks pass, including for DEMO_MODE and FULL_VERSION.
		if (!setup.getDemoFlag()) {
			return NOT_ACTIVATED;
		}

		Setup.ActivationMode activatedMode = setup.getActivationMode();
		if (activatedMode != Setup.ActivationMode.PRIDE_GEN
				&& activatedMode != Setup.ActivationMode.LEGEND_GEN
				&& activatedMode != Setup.ActivationMode.BOTH_GEN_ESC) {
			return NOT_SUPPORTED;
		}

		setup.doDeviceReset(outputStream, inputStream);

		// With a device list license the device is verified once through Setup, and later calls
		// rely on the stored verified flag; a license mode not listed here gives NOT_ACTIVATED.
		if (setup.getLicenseMode() == Setup.LicenseMode.DEVICE_LIST) {
			/* Check if we have done verify device at least once, if not,
			 * verify it in device
			 */
			if (setup.getVerified()) {
				return SUCCESS;
			} else {
				if (setup.verifyDevice(null, outputStream, inputStream) == SUCCESS) {
					return SUCCESS;
				} else {
					return INVALID_DEVICE_ID;
				}
			}
		} else if (setup.getLicenseMode() == Setup.LicenseMode.FULL_VERSION) {
			return SUCCESS;
		} else if (setup.getLicenseMode() == Setup.LicenseMode.DEMO_MODE) {
			return SUCCESS;
		} else {
			return NOT_ACTIVATED;
		}
	}

	/* ----------------------------------------------------------------------------------------- */
	public String sGetSerialNumber() {
		if (help) {
			Log.e(LOG_TAG, "In the API");
		}

		// Swaps in Setup's streams when Setup marks them ready and done; the same guard opens most
		// public methods below.
		if (setup.getPrinterReady() && setup.getPrinterDone()) {
			reinitStreams();
		}

		// On failure the code goes to returnCode because this method returns a String.
		int code = verifyPrinterState();
		if (code != SUCCESS) {
			returnCode = code;
			return null;
		} else {
			if (inputStream == null || outputStream == null) {
				returnCode = FAILURE;
				return null;
			}
		}

		return readSerialNumber(outputStream, inputStream);
	}

	/**
	 * Sends the serial number request and parses the reply: the first three reply bytes are
	 * skipped and the text after the first ':' is trimmed. It returns null with returnCode
	 * NO_RESPONSE on a timeout, or FAILURE on a reply shorter than three bytes or an I/O error.
	 */
	private String readSerialNumber(OutputStream outputStream2,
			InputStream inputStream2) {
		String serialNoStr = "";
		byte bytes[] = new byte[30];

		// FRAME_START, two command bytes and FRAME_END; unlike the print commands, the reply is
		// parsed as text instead of a status byte.
		byte getSerialNumCommand[] = { FRAME_START, (byte) 0xcd, (byte) 0x99,
				FRAME_END };
		if (inputStream2 == null || outputStream2 == null) {
			returnCode = FAILURE;
			return null;
		}
		try {
			timedOut = false;
			outputStream2.flush();
			// The timer runs from before the 200 ms pause ahead of the write, so that pause counts
			// against the 8 second limit.
			startTimeoutTimer();
			SystemClock.sleep(200);
			outputStream2.write(getSerialNumCommand);
			SystemClock.sleep(50);
			synchronized (inputStream2) {
				do {
					if (timedOut) {// If the timeout has occured
						cancelTimeoutTimer();
						returnCode = NO_RESPONSE;
						return null;
					}
					// Polls every 200 ms while holding the stream lock, so a drain thread cannot
					// read the reply away in the meantime.
					SystemClock.sleep(200);
				} while (inputStream2.available() <= 0);
				cancelTimeoutTimer();
				// Gives the rest of the reply time to arrive before a single read of up to 30
				// bytes.
				SystemClock.sleep(100);
				int noOfBytesRcvd = inputStream2.read(bytes);

				// Example: a 12-byte reply copies bytes 3 to 11 into a 12-byte buffer, leaving
				// three zero bytes at the end; trim() strips them because it removes every
				// trailing character at or below U+0020.
				if (noOfBytesRcvd >= 3) {
					byte[] tempBuff = new byte[noOfBytesRcvd];
					System.arraycopy(bytes, 3, tempBuff, 0, noOfBytesRcvd - 3);
					String responsePacket = new String(tempBuff);
					// Without a ':', indexOf gives -1, so substring(0) keeps the whole reply text.
					int startIndex = responsePacket.indexOf(":");
					String serialNoPrepad = responsePacket
					.substring(startIndex + 1);
					serialNoStr = serialNoPrepad.trim();
					if (help) {
						Log.d(LOG_TAG, "Serial No : " + serialNoStr);
					}
				} else {
					returnCode = FAILURE;
					return null;
				}

			}// end of sync block
		} catch (IOException e) {
			if (help) {
				Log.d(LOG_TAG, "Exception Generated...!");
			}
			e.printStackTrace();
			returnCode = FAILURE;
			return null;
		}
		return serialNoStr;
	}

	/* ----------------------------------------------------------------------------------------- */
	public String sGetFirmwareVersion() {
		if (help) {
			Log.e(LOG_TAG, "sGetFirmwareVersion");
		}

		if (setup.getPrinterReady() && setup.getPrinterDone()) {
			reinitStreams();
		}

		int code = verifyPrinterState();
		if (code != SUCCESS) {
			returnCode = code;
			return null;
		} else {
			if (inputStream == null || outputStream == null) {
				returnCode = FAILURE;
				return null;
			}
		}

		return readFirmwareVersion(outputStream, inputStream);
	}

	/**
	 * Unlike the other queries it drains stale input first and starts the timer only after
	 * writing. The reply is read once, up to 6 bytes, and the whole buffer becomes text; unfilled
	 * zero bytes are removed by trim().
	 */
	private String readFirmwareVersion(OutputStream outputStream2,
			InputStream inputStream2) {
		String response = "";
		byte bytes[] = new byte[6];

		byte getFirmwareNumCommand[] = { FRAME_START, (byte) 0xca, FRAME_END };
		try {
			flushJunkData();

			timedOut = false;
			outputStream2.flush();
			SystemClock.sleep(100);
			if (help) {
				Log.d(LOG_TAG, "Get Firmware Number Command : "
						+ HexString.bufferToHex(getFirmwareNumCommand));
			}
			outputStream2.write(getFirmwareNumCommand);
			startTimeoutTimer();
			SystemClock.sleep(300);
			synchronized (inputStream2) {
				// Spins without sleeping until a byte is available or the timer fires.
				do {
					if (timedOut) { // If the timeout has occured
						cancelTimeoutTimer();
						returnCode = NO_RESPONSE;
						return null;
					}
				} while (inputStream2.available() <= 0);
				cancelTimeoutTimer();
				int noOfBytesRcvd = inputStream2.read(bytes);
				if (help && noOfBytesRcvd > 0) {
					Log.e(LOG_TAG, "Get Firmware Number status: "
							+ HexString.bufferToHex(bytes, 0, noOfBytesRcvd));
				}
				if (noOfBytesRcvd > 0) {
					response = new String(bytes).trim();
					// Setting SUCCESS here clears a stale code left by an earlier call once a good
					// reply arrives.
					returnCode = SUCCESS;
				} else {
					returnCode = FAILURE;
					return null;
				}
			}// end of sync block
		} catch (Exception e) {
			if (help) {
				Log.d(LOG_TAG, "Exception Generated...!");
				e.printStackTrace();
			}
			returnCode = FAILURE;
			return null;
		}
		return response;
	}

	/* ----------------------------------------------------------------------------------------- */

	public int iTestPrint() {
		if (help) {
			Log.e(LOG_TAG, "In the API");
		}

		if (setup.getPrinterReady() && setup.getPrinterDone()) {
			reinitStreams();
		}


		int code = verifyPrinterState();
		if (code != SUCCESS) {
			return code;
		} else {
			if (inputStream == null || outputStream == null) {
				return FAILURE;
			}
		}

		return runTestPrint(outputStream, inputStream);
	}

	/**
	 * Sends the self-test command and reads one reply of up to 10 bytes. On 0x80 it waits 4.5
	 * seconds before returning SUCCESS; otherwise verifyReturnCode maps the first byte and pauses
	 * another 3 seconds for a known fault letter.
	 */
	private int runTestPrint(OutputStream outputStream2,
			InputStream inputStream2) {

		byte[] printTestCommand = { FRAME_START, (byte) 0xc1, FRAME_END };
		byte[] testResultBuffer = new byte[10];
		if (inputStream2 == null || outputStream2 == null) {
			return FAILURE;
		}
		try {
			timedOut = false;
			outputStream2.flush();
			startTimeoutTimer();
			SystemClock.sleep(200);
			outputStream2.write(printTestCommand);
			SystemClock.sleep(50);
			synchronized (inputStream2) {
				do {
					if (timedOut) {// If the timeout has occured
						returnCode = NO_RESPONSE;
						cancelTimeoutTimer();
						return NO_RESPONSE;
					}
					SystemClock.sleep(200);
				} while (inputStream2.available() <= 0);
				cancelTimeoutTimer();
				SystemClock.sleep(100);
				inputStream2.read(testResultBuffer);
			}

			// Only the first reply byte decides the result.
			if (testResultBuffer[0] != (byte) 0x80) {// For only on failure we
				// need the result. else
				// its not needed at all.
				return verifyReturnCode(testResultBuffer[0]);
			} else {
				if ((help)){
					Log.e(LOG_TAG, "Just Waiting........");
				}
				SystemClock.sleep(4500);
				if ((help)){
					Log.e(LOG_TAG, "Waiting OVER");
				}
				
				if (help) {
					Log.d(LOG_TAG, "Test print success" +testResultBuffer[0] +"\n"+ HexString.bufferToHex(testResultBuffer));
				}
			}
		} catch (IOException ex) {
			if (help) {
				Log.d(LOG_TAG, "Exception Generated...!");
			}
			ex.printStackTrace();
			return FAILURE;
		}
		if (help) {
			Log.e(LOG_TAG, "Out of API");
		}

		return verifyReturnCode(testResultBuffer[0]);
	}

	/* ----------------------------------------------------------------------------------------- */

	public byte[][] bGenerateBmpPackets(File fBmpFile) {

		// Opens the file, reads its header and builds image packets without sending them;
		// iBmpPrint(byte[][]) can send the returned rows as they are. It returns null with
		// returnCode set to the verifyPrinterState code, BMP_FILE_ERROR for an unreadable or
		// unsupported file, or FAILURE. Unlike the print methods it does not check getFullFlag.
		if (help) {
			Log.e(LOG_TAG, "bGenerateBmpPackets");
		}

		if (setup.getPrinterReady() && setup.getPrinterDone()) {
			reinitStreams();
		}

		/* First verify the printer state */
		int code = verifyPrinterState();
		if (code != SUCCESS) {
			returnCode = code;
			return null;
		}

		byte packets[][] = new byte[50][];
		FileInputStream fis;
		try {
			fis = new FileInputStream(fBmpFile);
		} catch (Exception ex) {
			ex.printStackTrace();
			returnCode = BMP_FILE_ERROR;
			return null;
		}

		// readBmpHeader consumes the 14 + 40 header bytes, leaving the stream at the first byte
		// after them.
		if ((readBmpHeader(null, fis)) == false) {
			try {
				fis.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			returnCode = BMP_FILE_ERROR;
			return null;
		}
		try {
			// convertBmpToPackets closes the stream itself and a null result is returned as is;
			// the catch only covers a NullPointerException, such as one from logging
			// packets.length.
			packets = convertBmpToPackets(null, fis);
			if (help) {
				Log.d(LOG_TAG, "bGetBmpSavedPackets....1:\n"
						+ packets.length);
			}
			return packets;
		} catch (NullPointerException ex) {
			returnCode = FAILURE;
			return null;
		}
	}

	/**
	 * Turns the pixels into one bit each with the same threshold as the black and white path of
	 * convertBmpStream, then hands the bit rows to buildPacketsFromPixels. It returns null with
	 * BMP_FILE_ERROR when the width is not 384, or with FAILURE on any exception, and sets SUCCESS
	 * otherwise.
	 */
	private byte[][] convertBmpToPackets(File bmpFileName, InputStream isBmpData) {
		if (help) {
			Log.d(LOG_TAG,"convertAndPrintNew...");
		}

		int mask = 0x80;
		int setBit = 0;

		int extractFourByte[] = new int[4];

		byte[][] finalPacketStore = null;

		try {
			InputStream inStream = isBmpData;

			// 48 ints per 384-pixel row, each holding eight pixels in its low byte.
			int imageData[] = new int[imageWidth * imageHeight / 8];
			int index_imageData = 0;

			int bitPcount;
			if (isColor24) {// Are we dealing with a color image
				bitPcount = 3;
			} else {
				bitPcount = 4;
			}

			// Only 384-pixel rows are accepted. At that width a 24-bit row is 1152 bytes and a
			// 32-bit row 1536, both multiples of four, so the BMP rows carry no padding and the
			// pixels can be read as one continuous run.
			if (imageWidth != 384) {
				if (help) {
					Log.e(LOG_TAG, "File size not supported");
				}
				inStream.close();
				returnCode = BMP_FILE_ERROR;
				return null;
			}

			if (help) {
				Log.d(LOG_TAG, ">>>>>>>> AFTER new size.....< 2 >....!");
			}

			byte buffer[] = new byte[8 * 1024];

			if (help) {
				Log.d(LOG_TAG, ">>>>>>>> AFTER new size.....< 2a >....!");
			}

			int readLen = 0;
			ByteBuffer bb = new ByteBuffer();
			// The whole rest of the file is read into memory first. The loop below indexes it
			// directly from the declared data offset and assumes at least
			// imageWidth * imageHeight * bitPcount bytes follow it.
			while ((readLen = inStream.read(buffer)) >= 0) {
				bb.appendBytes(buffer, readLen);
			}
			// dataOffset counts from the start of the file, but the 54 header bytes were already
			// read, so the pixels start dataOffset - 54 bytes into the buffer; for a dataOffset of
			// 54 that is 0.
			int index_singleImage = dataOffset - 54;

			byte data[] = bb.getBuffer();

			if (help) {
				Log.d(LOG_TAG, ">>>>>>>> AFTER new size.....< 2b >....!");
			}

			// Only the first three bytes of each pixel are read; bitPcount steps over the fourth
			// byte of a 32-bit pixel.
			for (int i_dataOffset = 0; i_dataOffset < imageWidth * imageHeight; i_dataOffset++) {

				extractFourByte[0] = data[index_singleImage];
				extractFourByte[1] = data[index_singleImage + 1];
				extractFourByte[2] = data[index_singleImage + 2];

				index_singleImage += bitPcount;

				// A pixel becomes a set bit when all three components are dark. The bytes are
				// sign-extended, so the test holds exactly for values 0 to 127: 0x40 gives 0x40 ^
				// 0xFF = 191 > 100, while 0xC8 becomes -56 and the XOR stays negative.
				if ((extractFourByte[0] ^ 0xFF) > 100
						&& (extractFourByte[1] ^ 0xFF) > 100
						&& (extractFourByte[2] ^ 0xFF) > 100) {
					setBit = setBit | mask;
				}

				// Bits fill from 0x80 downwards, so the leftmost of each eight pixels lands in the
				// top bit; after the eighth pixel the byte is stored and the mask restarts.
				mask >>= 1;

				if (mask == 0) {
					imageData[index_imageData++] = setBit;
					setBit = 0;
					mask = 0x80;
				}
			} // End of for loop
			try {
				if (inStream != null)
					inStream.close();
			} catch (Exception ex) {
				if (help) {
					Log.d(LOG_TAG,
							"Image Pack Exception in packet formation\n");
				}
			}

			finalPacketStore = buildPacketsFromPixels(imageData);
		} catch (Exception ex) {
			ex.printStackTrace();
			returnCode = FAILURE;
			return null;
		}
		returnCode = SUCCESS;
		return finalPacketStore;
	}

	/**
	 * Encodes each bit row into printer image packets. Each line is run-length encoded into
	 * last_dataBuf and compared with the line held in pendingLine, so repeats only raise a count,
	 * and finished lines gather in packetData until the next one would pass MAX_PACKET_SIZE.
	 * Returns the packets as exactly sized rows, or whatever was built if copying them throws.
	 */
	private byte[][] buildPacketsFromPixels(int bitImgData[]) {

		if (help) {
			Log.d(LOG_TAG, "finalPacketFnNew...");
		}
		int packetNumber = 1;
		// Room for up to 2000 packets; at most one packet comes from each image line, plus up to
		// two at the end.
		byte[][] finalPacketStore = new byte[2000][];
		int addIndex = 0;

		// Packet header: start, command, sub command and data length
		int[] hdrData = new int[4];
		// The fourth header byte is written just before each packet is assembled, holding that
		// packet's data length.
		hdrData[0] = 0x8a;
		hdrData[1] = 0xc6;
		hdrData[2] = 0x94;
		// Folded into every check byte together with the data, the length and PACKET_END.
		int end = 0x0d;
		int[] endContainer = new int[2];

		// lineBuf holds the 48 bytes of one row, last_dataBuf the encoding of the current row and
		// pendingLine that of the previous one, both with slot 0 kept for the repeat count, and
		// packetData the lines collected for the next packet.
		int[] lineBuf = new int[48];
		int[] literalBuf = new int[48];
		int[] pendingLine = new int[290];
		int[] last_dataBuf = new int[290];
		int lastStart = 0; // length of the previous encoded line
		int currLen = 0;
		int[] packetData = new int[440];
		byte[] b1 = null;
		byte[] b2 = null;
		byte[] b3 = null;

		// Walks from the last stored row to the first; for a bottom-up BMP, the layout with
		// positive height, this sends the top of the picture first.
		for (int h = imageHeight - 1; h >= 0; h--) {
			byte[] packet = null;
			byte[] packet2 = null;
			byte[] xorByte1 = null;
			byte[] packet4 = null;
			byte[] packet5 = null;
			byte[] xorByte2 = null;

			for (int k = 0; k < imageWidth / 8; k++) {
				lineBuf[k] = bitImgData[h * (imageWidth / 8) + k];
			}

			int zeroRun = 0; // run length of 0x00 bytes
			int ffRun = 0; // run length of 0xff bytes
			int literalCount = 0; // number of pending literal bytes
			// status tracks what the previous byte was: 0 nothing yet, 1 a 0x00 run, 2 a 0xFF run,
			// 3 other literal bytes.
			int status = 0;
			// Encoding starts at slot 1 because slot 0 will hold the repeat count.
			int dataInx = 1;

			// Run length encoding of one image line:
			// 0x24 n <bytes> = literal bytes, 0x40 n = n times 0xff, 0x5e n = n times 0x00
			for (int i = 0; i < imageWidth / 8; i++) {
				int pc = lineBuf[i];
				// A 0x00 byte. When it arrives after a literal group or a 0xFF run, this decides
				// whether the earlier bytes become a run token or join the literal group.
				if (pc == 0) {
					if (status == 0) {
						literalCount = 0;
						zeroRun = 1;
						ffRun = 0;
					} else if (status == 1) {
						// The third zero after pending literals flushes them as a 0x24 group, and
						// from here on the zeros count as a run. Example: 12 34 00 00 00 emits 24
						// 02 12 34 and continues with zeroRun 3.
						if (literalCount != 0 && zeroRun == 2) {
							zeroRun++;
							last_dataBuf[dataInx++] = 0x24;
							last_dataBuf[dataInx++] = literalCount;
							for (int k = 0; k < literalCount; k++) {
								last_dataBuf[dataInx++] = literalBuf[k];
							}
							literalCount = 0;
							ffRun = 0;
						} else {
							zeroRun++;
						}
					} else if (status == 2) {
						// Leaving a 0xFF run with literals pending, more than three 0xFF bytes
						// become a 0x40 token after the literals, while fewer are appended to the
						// literal group. Without literals, three or more become a 0x40 token and
						// fewer start a literal group.
						if (literalCount != 0) {
							if (ffRun > 3) {
								last_dataBuf[dataInx++] = 0x24;
								last_dataBuf[dataInx++] = literalCount;
								for (int k = 0; k < literalCount; k++) {
									last_dataBuf[dataInx++] = literalBuf[k];
								}
								literalCount = 0;
								last_dataBuf[dataInx++] = 0x40;
								last_dataBuf[dataInx++] = ffRun;
								ffRun = 0;
								zeroRun = 1;
							} else {
								for (int k = 0; k < ffRun; k++) {
									literalBuf[literalCount + k] = 0xFF;
								}
								literalCount += ffRun;
								ffRun = 0;
								zeroRun = 1;
							}
						} else if (ffRun < 3) {
							zeroRun = 1;
							literalBuf[0] = 0xFF;
							literalBuf[1] = 0xFF;
							literalCount = ffRun;
							ffRun = 0;
						} else {
							last_dataBuf[dataInx++] = 0x40;
							last_dataBuf[dataInx++] = ffRun;
							zeroRun = 1;
							ffRun = 0;
						}
					} else {
						zeroRun = 1;
					}
					status = 1;
				} else if (pc == 0xff) {
					// A 0xFF byte mirrors the zero case with the two runs swapped: the third 0xFF
					// flushes pending literals, and a zero run being left becomes a 0x5e token
					// when it is long enough, otherwise its zeros join the literal group.
					if (status == 0) {
						literalCount = 0;
						ffRun = 1;
						zeroRun = 0;
					} else if (status == 2) {
						if (literalCount != 0 && ffRun == 2) {
							ffRun++;
							last_dataBuf[dataInx++] = 0x24;
							last_dataBuf[dataInx++] = literalCount;
							for (int k = 0; k < literalCount; k++) {
								last_dataBuf[dataInx++] = literalBuf[k];
							}
							literalCount = 0;
							zeroRun = 0;
						} else {
							ffRun++;
						}
					} else if (status == 1) {
						if (literalCount != 0) {
							if (zeroRun > 3) {
								last_dataBuf[dataInx++] = 0x24;
								last_dataBuf[dataInx++] = literalCount;
								for (int k = 0; k < literalCount; k++) {
									last_dataBuf[dataInx++] = literalBuf[k];
								}
								literalCount = 0;
								last_dataBuf[dataInx++] = 0x5e;
								last_dataBuf[dataInx++] = zeroRun;
								zeroRun = 0;
								ffRun = 1;
							} else {
								for (int k = 0; k < zeroRun; k++) {
									literalBuf[literalCount + k] = 0x00;
								}
								literalCount += zeroRun;
								zeroRun = 0;
								ffRun = 1;
							}
						} else if (zeroRun < 3) {
							ffRun = 1;
							literalBuf[0] = 0;
							literalBuf[1] = 0;
							literalCount = zeroRun;
							zeroRun = 0;
						} else {
							last_dataBuf[dataInx++] = 0x5e;
							last_dataBuf[dataInx++] = zeroRun;
							ffRun = 1;
							zeroRun = 0;
						}
					} else {
						ffRun = 1;
					}
					status = 2;
				} else {
					// Any other byte starts or extends a literal group. One or two bytes of a
					// preceding run are merged into it, while a longer run is first written as its
					// own run token.
					if (status == 0) {
						literalCount = 1;
						ffRun = 0;
						zeroRun = 0;
						literalBuf[0] = pc;
					} else if (status == 1) {
						if (literalCount == 0) {
							// One or two zeros before a literal byte are merged into a single
							// literal group. For example, 00 00 37 becomes literalCount = 3 with
							// literalBuf = 00 00 37.
							if (zeroRun < 3) {
								literalBuf[0] = 0x00;
								if (zeroRun == 2) {
									literalBuf[1] = 0x00;
									literalBuf[2] = pc;
									literalCount = 3;
								} else {
									literalBuf[1] = pc;
									literalCount = 2;
								}
								zeroRun = 0;
								ffRun = 0;
							} else {
								last_dataBuf[dataInx++] = 0x5e;
								last_dataBuf[dataInx++] = zeroRun;
								literalBuf[0] = pc;
								zeroRun = 0;
								ffRun = 0;
								literalCount = 1;
							}
						} else if (zeroRun > 3) {
							last_dataBuf[dataInx++] = 0x24;
							last_dataBuf[dataInx++] = literalCount;
							for (int k = 0; k < literalCount; k++) {
								last_dataBuf[dataInx++] = literalBuf[k];
							}
							last_dataBuf[dataInx++] = 0x5e;
							last_dataBuf[dataInx++] = zeroRun;
							literalBuf[0] = pc;
							zeroRun = 0;
							ffRun = 0;
							literalCount = 1;
						} else {
							literalBuf[literalCount++] = 0x00;
							if (zeroRun == 2) {
								literalBuf[literalCount++] = 0x00;
							}
							literalBuf[literalCount++] = pc;
							zeroRun = 0;
							ffRun = 0;
						}
					} else if (status == 2) {
						if (literalCount == 0) {
							if (ffRun < 3) {
								literalBuf[0] = 0xff;
								if (ffRun == 2) {
									literalBuf[1] = 0xff;
									literalBuf[2] = pc;
									literalCount = 3;
								} else {
									literalBuf[1] = pc;
									literalCount = 2;
								}
								zeroRun = 0;
								ffRun = 0;
							} else {
								last_dataBuf[dataInx++] = 0x40;
								last_dataBuf[dataInx++] = ffRun;
								literalBuf[0] = pc;
								zeroRun = 0;
								ffRun = 0;
								literalCount = 1;
							}
						} else if (ffRun > 3) {
							last_dataBuf[dataInx++] = 0x24;
							last_dataBuf[dataInx++] = literalCount;
							for (int k = 0; k < literalCount; k++) {
								last_dataBuf[dataInx++] = literalBuf[k];
							}
							last_dataBuf[dataInx++] = 0x40;
							last_dataBuf[dataInx++] = ffRun;
							literalBuf[0] = pc;
							zeroRun = 0;
							ffRun = 0;
							literalCount = 1;
						} else {
							literalBuf[literalCount++] = 0xff;
							if (ffRun == 2) {
								literalBuf[literalCount++] = 0xff;
							}
							literalBuf[literalCount++] = pc;
							zeroRun = 0;
							ffRun = 0;
						}
					} else if (status == 3) {
						// In status 3 the byte is simply appended to the group.
						literalBuf[literalCount++] = pc;
						ffRun = 0;
						zeroRun = 0;
					}
					status = 3;
				}
			} // for ends

			// End of line: whatever is pending gets written. A trailing run of one or two 0x00 or
			// 0xFF bytes is folded into the literal group, with the count raised to match, and a
			// longer trailing run gets its own token.
			if (status == 1) {
				if (literalCount != 0) {
					if (zeroRun > 2) {
						last_dataBuf[dataInx++] = 0x24;
						last_dataBuf[dataInx++] = literalCount;
						for (int x = 0; x < literalCount; x++) {
							last_dataBuf[dataInx++] = literalBuf[x];
						}
						last_dataBuf[dataInx++] = 0x5e;
						last_dataBuf[dataInx++] = zeroRun;
					} else {
						last_dataBuf[dataInx++] = 0x24;
						// Example: literals 12 34 followed by one zero emit 24 03 12 34 00.
						last_dataBuf[dataInx++] = literalCount + zeroRun;
						for (int x = 0; x < literalCount; x++) {
							last_dataBuf[dataInx++] = literalBuf[x];
						}
						last_dataBuf[dataInx++] = 0x00;
						if (zeroRun == 2)
							last_dataBuf[dataInx++] = 0x00;
					}
				} else if (zeroRun > 2) {
					last_dataBuf[dataInx++] = 0x5e;
					last_dataBuf[dataInx++] = zeroRun;
				} else {
					last_dataBuf[dataInx++] = 0x24;
					last_dataBuf[dataInx++] = zeroRun;
					last_dataBuf[dataInx++] = 0x00;
					if (zeroRun == 2)
						last_dataBuf[dataInx++] = 0x00;
				}
			} else if (status != 2) {
				// Reached when the line ended on a literal byte; the pending group is written as
				// it stands.
				last_dataBuf[dataInx++] = 0x24;
				last_dataBuf[dataInx++] = literalCount;
				for (int x = 0; x < literalCount; x++) {
					last_dataBuf[dataInx++] = literalBuf[x];
				}
			} else if (literalCount != 0) {
				if (ffRun > 2) {
					last_dataBuf[dataInx++] = 0x24;
					last_dataBuf[dataInx++] = literalCount;
					for (int x = 0; x < literalCount; x++) {
						last_dataBuf[dataInx++] = literalBuf[x];
					}
					last_dataBuf[dataInx++] = 0x40;
					last_dataBuf[dataInx++] = ffRun;
				} else {
					last_dataBuf[dataInx++] = 0x24;
					last_dataBuf[dataInx++] = literalCount + ffRun;
					for (int x = 0; x < literalCount; x++) {
						last_dataBuf[dataInx++] = literalBuf[x];
					}
					last_dataBuf[dataInx++] = 0xff;
					if (ffRun == 2)
						last_dataBuf[dataInx++] = 0xff;
				}
			} else if (ffRun > 2) {
				last_dataBuf[dataInx++] = 0x40;
				last_dataBuf[dataInx++] = ffRun;
			} else {
				last_dataBuf[dataInx++] = 0x24;
				last_dataBuf[dataInx++] = ffRun;
				last_dataBuf[dataInx++] = 0xff;
				if (ffRun == 2)
					last_dataBuf[dataInx++] = 0xff;
			}
			// 0x25 closes every encoded line. Example: 12 34 followed by 46 zero bytes encodes as
			// 24 02 12 34 5e 2e 25, so with slot 0 the line length is 8.
			last_dataBuf[dataInx++] = 0x25;

			// lineLength counts slot 0 as well, so it is the encoded length including the
			// repeat-count slot. A line that is entirely 0x00 encodes as [count, 0x5e, 48, 0x25],
			// so lineLength = 4.
			int lineLength = dataInx;

			// Is this line identical to the previous one?
			boolean mark = false;
			// Identical consecutive lines are not re-encoded. Only the repeat count in
			// pendingLine[0] grows. Slot 0 is skipped in the compare because it holds that count,
			// not line data.
			if (lastStart == lineLength) {
				mark = true;
				for (int j = 1; j < lineLength; j++) {
					if (pendingLine[j] != last_dataBuf[j]) {
						mark = false;
						break;
					}
				}
			}

			// A new, different line: the pending line moves into packetData, after a packet is
			// emitted first if it would not fit, and the new line becomes pending with count 1.
			if (!mark) {
				if (lastStart != 0) {
					// Emitting before the add keeps currLen at or below 240. Example: with 236
					// bytes collected and an 8-byte line pending, 244 > 240, so the 236 bytes go
					// out and the line starts the next packet.
					if ((currLen + lastStart) > MAX_PACKET_SIZE) {
						hdrData[3] = currLen;
						try {
							packet4 = new byte[hdrData.length];
							for (int i = 0; i < hdrData.length; i++) {
								packet4[i] = (byte) hdrData[i];
							}
							// The check byte is the XOR of the data bytes, 0x0d, the length and
							// PACKET_END. Example: data 01 5e 30 25 with length 4 gives 0x4a ^
							// 0x0d ^ 0x04 ^ 0x04 = 0x47.
							int checkByte = xorChecksum(packetData, currLen)
									^ end ^ currLen ^ PACKET_END;
							packet5 = new byte[currLen];
							for (int i = 0; i < currLen; i++) {
								packet5[i] = (byte) packetData[i];
							}
							endContainer[0] = PACKET_END;
							endContainer[1] = checkByte;
							xorByte2 = new byte[2];
							for (int i = 0; i < 2; i++) {
								xorByte2[i] = (byte) endContainer[i];
							}
						} catch (Exception ex) {
						}
						currLen = 0;
					}

					// A line only enters packetData once the next line is known to differ, or once
					// its repeat count is full. Until then it waits in pendingLine so repeats can
					// still be counted.
					System.arraycopy(pendingLine, 0, packetData, currLen, lastStart);
					currLen = currLen + lastStart;
				}

				// lastStart now holds the new line's length, which the next comparison and the
				// next flush use.
				lastStart = lineLength;

				// copy the new value to old array
				for (int i = 0; i < lineLength; i++) {
					pendingLine[i] = last_dataBuf[i];
				}
				// slot 0 holds the repeat count of the line
				pendingLine[0] = 1;

			} else {
				lastStart = lineLength;
				// A repeat count never passes 60: when a 61st identical line arrives, the pending
				// copy with count 60 moves into packetData, and the count restarts at 1 for the
				// new one.
				if (pendingLine[0] >= 60) {
					if ((currLen + lastStart) > MAX_PACKET_SIZE) {
						hdrData[3] = currLen;
						try {
							packet = new byte[hdrData.length];
							for (int i = 0; i < hdrData.length; i++) {
								packet[i] = (byte) hdrData[i];
							}
							int checkByte = xorChecksum(packetData, currLen)
									^ end ^ currLen ^ PACKET_END;
							packet2 = new byte[currLen];
							for (int i = 0; i < currLen; i++) {
								packet2[i] = (byte) packetData[i];
							}
							endContainer[0] = PACKET_END;
							endContainer[1] = checkByte;
							xorByte1 = new byte[2];
							for (int i = 0; i < 2; i++) {
								xorByte1[i] = (byte) endContainer[i];
							}
						} catch (Exception ex) {
						}
						currLen = 0;
					}
					System.arraycopy(pendingLine, 0, packetData, currLen, lastStart);
					currLen = currLen + lastStart;
					pendingLine[0] = 0;
				}
				pendingLine[0]++;
			}

			// Joins whatever this line produced, which is either the header, data and trailer of
			// one emitted packet or nothing at all.
			int lenghtLog = 0;
			if (packet != null && packet.length > 0)
				lenghtLog += packet.length;
			if (packet2 != null && packet2.length > 0)
				lenghtLog += packet2.length;
			if (xorByte1 != null && xorByte1.length > 0)
				lenghtLog += xorByte1.length;
			if (packet4 != null && packet4.length > 0)
				lenghtLog += packet4.length;
			if (packet5 != null && packet5.length > 0)
				lenghtLog += packet5.length;
			if (xorByte2 != null && xorByte2.length > 0)
				lenghtLog += xorByte2.length;

			byte[] finalPacket = new byte[lenghtLog];
			lenghtLog = 0;
			if (packet != null && packet.length > 0) {
				System.arraycopy(packet, 0, finalPacket, lenghtLog, packet.length);
				lenghtLog += packet.length;
			}
			if (packet2 != null && packet2.length > 0) {
				System.arraycopy(packet2, 0, finalPacket, lenghtLog, packet2.length);
				lenghtLog += packet2.length;
			}
			if (xorByte1 != null && xorByte1.length > 0) {
				System.arraycopy(xorByte1, 0, finalPacket, lenghtLog, xorByte1.length);
				lenghtLog += xorByte1.length;
			}
			if (packet4 != null && packet4.length > 0) {
				System.arraycopy(packet4, 0, finalPacket, lenghtLog, packet4.length);
				lenghtLog += packet4.length;
			}
			if (packet5 != null && packet5.length > 0) {
				System.arraycopy(packet5, 0, finalPacket, lenghtLog, packet5.length);
				lenghtLog += packet5.length;
			}
			if (xorByte2 != null && xorByte2.length > 0) {
				System.arraycopy(xorByte2, 0, finalPacket, lenghtLog, xorByte2.length);
				lenghtLog += xorByte2.length;
			}
			if (finalPacket != null && finalPacket.length > 0) {
				if (help) {
					Log.d(LOG_TAG,
							"==================================================");
				}
				if (help) {
					Log.d(LOG_TAG, "Packet :" + packetNumber++ + " Length : "
							+ finalPacket.length);
				}
				if (help) {
					Log.d(LOG_TAG,
							"Packet Data :\n"
							+ HexString.bufferToHex(finalPacket, 0,
									finalPacket.length));
				}
				// Only the first length - 1 bytes are stored, so each stored packet is header,
				// data and PACKET_END, without the computed check byte.
				finalPacketStore[addIndex] = new byte[finalPacket.length - 1];
				System.arraycopy(finalPacket, 0,
						finalPacketStore[addIndex], 0,
						finalPacket.length - 1);
				addIndex++;
			}

		} // End of for .... h


		// ******************************* Last Dump Part ******************* //

		boolean mark = false;
		// After the last image line, the still-pending line in pendingLine has to be sent. If it
		// fits beside the buffered bytes it is appended and sent in one packet. Otherwise the
		// buffered bytes go out first and the line follows in a packet of its own.
		if ((currLen + lastStart) > MAX_PACKET_SIZE) {
			mark = true;
		}

		if (!mark) {
			if (help) {
				Log.e(LOG_TAG, ">>>>>>>>>>>>>> Old Way......");
			}
			// Fits: the pending line is appended and everything goes out in one packet whose
			// length byte is currLen + lastStart.
			System.arraycopy(pendingLine, 0, packetData, currLen, lastStart);
			int dataLen = currLen + lastStart;

			hdrData[3] = dataLen;

			try {
				b1 = new byte[hdrData.length];
				for (int i = 0; i < hdrData.length; i++) {
					b1[i] = (byte) hdrData[i];
				}

				if (help) {
					String debugData = String.format("LastOne "
							+ "old_Ln: %d, dataInx: %d %X, "
							+ "hdrData[3]: %d %X ", lastStart, dataLen, dataLen,
							hdrData[3], hdrData[3]);
					String packetInfo = "\n>> packet4: " + HexString.bufferToHex(b1);
					Log.e(LOG_TAG, ">> Packet Info : " + debugData + packetInfo);
				}

				int checkByte = xorChecksum(packetData, dataLen) ^ end
						^ dataLen ^ PACKET_END;
				b2 = new byte[dataLen];
				for (int i = 0; i < dataLen; i++) {
					b2[i] = (byte) packetData[i];
				}
				endContainer[0] = PACKET_END;
				endContainer[1] = checkByte;
				b3 = new byte[2];
				for (int i = 0; i < 2; i++) {
					b3[i] = (byte) endContainer[i];
				}
			} catch (Exception ex) {
			}

			int lenghtLog = 0;
			if (b1 != null && b1.length > 0) {
				lenghtLog += b1.length;
			}
			if (b2 != null && b2.length > 0) {
				lenghtLog += b2.length;
			}
			if (b3 != null && b3.length > 0) {
				lenghtLog += b3.length;
			}

			byte[] finalPacket2 = new byte[lenghtLog];

			lenghtLog = 0;
			if (b1 != null && b1.length > 0) {
				System.arraycopy(b1, 0, finalPacket2, lenghtLog, b1.length);
				lenghtLog += b1.length;
			}
			if (b2 != null && b2.length > 0) {
				System.arraycopy(b2, 0, finalPacket2, lenghtLog, b2.length);
				lenghtLog += b2.length;
			}
			if (b3 != null && b3.length > 0) {
				System.arraycopy(b3, 0, finalPacket2, lenghtLog, b3.length);
				lenghtLog += b3.length;
			}

			if (finalPacket2 != null && finalPacket2.length > 0) {
				if (help) {
					Log.d(LOG_TAG,
					"==================================================1");
				}
				if (help) {
					Log.d(LOG_TAG, "Packet :" + packetNumber++ + " Length : "
							+ finalPacket2.length);
				}
				if (help) {
					Log.d(LOG_TAG, "Packet Data :\n"
							+ HexString.bufferToHex(finalPacket2, 0,
									finalPacket2.length));
				}
				finalPacketStore[addIndex] = new byte[finalPacket2.length - 1];
				System.arraycopy(finalPacket2, 0,
						finalPacketStore[addIndex], 0,
						finalPacket2.length - 1);
				addIndex++;
			}

		} else {
			// Does not fit: the bytes already collected go out first, with length currLen.
			hdrData[3] = currLen;
			try {
				b1 = new byte[hdrData.length];
				for (int i = 0; i < hdrData.length; i++) {
					b1[i] = (byte) hdrData[i];
				}
				if (help) {
					String debugData = String.format("LastOne "
							+ "old_Ln: %d, dataInx: %d %X, "
							+ "hdrData[3]: %d %X ", lastStart, currLen, currLen,
							hdrData[3], hdrData[3]);
					String packetInfo = "\n>> packet4: " + HexString.bufferToHex(b1);
					Log.e(LOG_TAG, ">> Packet Info : " + debugData + packetInfo);
				}
				int checkByte = xorChecksum(packetData, currLen) ^ end
						^ currLen ^ PACKET_END;
				b2 = new byte[currLen];
				for (int i = 0; i < currLen; i++) {
					b2[i] = (byte) packetData[i];
				}
				endContainer[0] = PACKET_END;
				endContainer[1] = checkByte;
				b3 = new byte[2];
				for (int i = 0; i < 2; i++) {
					b3[i] = (byte) endContainer[i];
				}
			} catch (Exception ex) {
			}
			int lenghtLog = 0;
			if (b1 != null && b1.length > 0) {
				lenghtLog += b1.length;
			}
			if (b2 != null && b2.length > 0) {
				lenghtLog += b2.length;
			}
			if (b3 != null && b3.length > 0) {
				lenghtLog += b3.length;
			}

			byte[] finalPacket2 = new byte[lenghtLog];

			lenghtLog = 0;
			if (b1 != null && b1.length > 0) {
				System.arraycopy(b1, 0, finalPacket2, lenghtLog, b1.length);
				lenghtLog += b1.length;
			}
			if (b2 != null && b2.length > 0) {
				System.arraycopy(b2, 0, finalPacket2, lenghtLog, b2.length);
				lenghtLog += b2.length;
			}
			if (b3 != null && b3.length > 0) {
				System.arraycopy(b3, 0, finalPacket2, lenghtLog, b3.length);
				lenghtLog += b3.length;
			}

			if (finalPacket2 != null && finalPacket2.length > 0) {
				if (help) {
					Log.d(LOG_TAG,
					"==================================================1");
				}
				if (help) {
					Log.d(LOG_TAG, "Packet :" + packetNumber++ + " Length : "
							+ finalPacket2.length);
				}
				if (help) {
					Log.d(LOG_TAG, "Packet Data :\n"
							+ HexString.bufferToHex(finalPacket2, 0,
									finalPacket2.length));
				}
				finalPacketStore[addIndex] = new byte[finalPacket2.length - 1];
				System.arraycopy(finalPacket2, 0,
						finalPacketStore[addIndex], 0,
						finalPacket2.length - 1);
				addIndex++;
			}

			if (help) {
				Log.e(LOG_TAG, ">>>>>>>>>>>>>> NEW Way 2......");
			}

			// Then the pending line alone is copied to the start of packetData and forms a final
			// packet of lastStart bytes.
			System.arraycopy(pendingLine, 0, packetData, 0, lastStart);
			int dataLen = lastStart;

			hdrData[3] = dataLen;

			try {
				b1 = new byte[hdrData.length];
				for (int i = 0; i < hdrData.length; i++) {
					b1[i] = (byte) hdrData[i];
				}
				if (help) {
					String debugData = String.format("LastOne "
							+ "old_Ln: %d, dataInx: %d %X, "
							+ "hdrData[3]: %d %X ", lastStart, dataLen, dataLen,
							hdrData[3], hdrData[3]);
					String packetInfo = "\n>> packet4: " + HexString.bufferToHex(b1);
					Log.e(LOG_TAG, ">> Packet Info : " + debugData + packetInfo);
				}
				int checkByte = xorChecksum(packetData, dataLen) ^ end
						^ dataLen ^ PACKET_END;
				b2 = new byte[dataLen];
				for (int i = 0; i < dataLen; i++) {
					b2[i] = (byte) packetData[i];
				}
				endContainer[0] = PACKET_END;
				endContainer[1] = checkByte;
				b3 = new byte[2];
				for (int i = 0; i < 2; i++) {
					b3[i] = (byte) endContainer[i];
				}
			} catch (Exception ex) {
			}

			lenghtLog = 0;
			if (b1 != null && b1.length > 0) {
				lenghtLog += b1.length;
			}
			if (b2 != null && b2.length > 0) {
				lenghtLog += b2.length;
			}
			if (b3 != null && b3.length > 0) {
				lenghtLog += b3.length;
			}

			byte[] finalPacket3 = new byte[lenghtLog];

			lenghtLog = 0;
			if (b1 != null && b1.length > 0) {
				System.arraycopy(b1, 0, finalPacket3, lenghtLog, b1.length);
				lenghtLog += b1.length;
			}
			if (b2 != null && b2.length > 0) {
				System.arraycopy(b2, 0, finalPacket3, lenghtLog, b2.length);
				lenghtLog += b2.length;
			}
			if (b3 != null && b3.length > 0) {
				System.arraycopy(b3, 0, finalPacket3, lenghtLog, b3.length);
				lenghtLog += b3.length;
			}

			if (finalPacket3 != null && finalPacket3.length > 0) {
				if (help) {
					Log.d(LOG_TAG,
					"==================================================1");
				}
				if (help) {
					Log.d(LOG_TAG, "Packet :" + packetNumber++ + " Length : "
							+ finalPacket3.length);
				}
				if (help) {
					Log.d(LOG_TAG, "Packet Data :\n"
							+ HexString.bufferToHex(finalPacket3, 0,
									finalPacket3.length));
				}
				finalPacketStore[addIndex] = new byte[finalPacket3.length - 1];
				System.arraycopy(finalPacket3, 0,
						finalPacketStore[addIndex], 0,
						finalPacket3.length - 1);
				addIndex++;
			}
		}
		if (help) {
			Log.e(LOG_TAG, "I Am Here Occoured...");
		}

		if (help){
			Log.d(LOG_TAG, "Total packets : " + addIndex);
		}
		int newPacketNo = 0;
		for (int x = 0; x < addIndex; x++) {
			if (help) {
				Log.e(LOG_TAG,
				"<><><><><><><><><><><><><><><><><><><><><><><><>");
			}
			if (help) {
				Log.d(LOG_TAG, "NewPacket :" + newPacketNo++ + " Length : "
						+ finalPacketStore[x].length);
			}
			if (help) {
				Log.d(LOG_TAG,"Packet Data :\n"
						+ HexString.bufferToHex(finalPacketStore[x], 0,
								finalPacketStore[x].length));
			}
		}

		byte[][] finalPacketInWordFmt = null;
		try {
			// Copies each stored packet into a new array of exactly addIndex rows, leaving out the
			// unused slots of the 2000-row store.
			finalPacketInWordFmt = new byte[addIndex][];
			if (help) {
				Log.d(LOG_TAG,"#########################################");
			}
			if (help) {
				Log.e(LOG_TAG,"#########################################");
			}
			if (help){
				Log.d(LOG_TAG, "Total packets : "
						+ finalPacketInWordFmt.length);
			}
			for (int x = 0; x < addIndex; x++) {

				int currentRowLen = finalPacketStore[x].length;
				finalPacketInWordFmt[x] = new byte[currentRowLen];
				if (help) {
					Log.d(LOG_TAG, "Row : " + x + " Curr Len : "
							+ currentRowLen);
				}
				System.arraycopy(finalPacketStore[x], 0,
						finalPacketInWordFmt[x], 0, currentRowLen);
				if (help) {
					Log.d(LOG_TAG, "Content : "
							+ HexString.bufferToHex(finalPacketInWordFmt[x]));
				}
			}

			int dataInx2 = 1;
			if (help){
				Log.e(LOG_TAG, "Total packets : "
						+ finalPacketInWordFmt.length);
			}
			for (int x = 0; x < addIndex; x++) {
				if (help) {
					Log.e(LOG_TAG,
				"************************************************");
				}
				if (help) {
					Log.d(LOG_TAG, "NewPacket :" + dataInx2++ + " Length : "
							+ finalPacketInWordFmt[x].length);
				}
				if (help) {
					Log.d(LOG_TAG, "Packet Data :\n"
							+ HexString.bufferToHex(
									finalPacketInWordFmt[x], 0,
									finalPacketInWordFmt[x].length));
				}
			}

			return finalPacketInWordFmt;
		} catch (Exception ex) {
			if (help) {
				Log.e(LOG_TAG, "Exception Occoured...");
			}
			ex.printStackTrace();
		}
		return finalPacketInWordFmt;
	}

	/* ----------------------------------------------------------------------------------------- */
	public int iBmpPrint(byte[][] bSavedBmpPackets) {

		/* First verify the permission */
		if (!setup.getFullFlag()) {
			return DEMO_VERSION;
		}

		// Sends packets built earlier by bGenerateBmpPackets. Requires the full license flag and
		// non-null streams and packets, then a good printer state; each row is written as one
		// command.
		if (setup.getPrinterReady() && setup.getPrinterDone()) {
			reinitStreams();
		}

		if (inputStream == null || outputStream == null
				|| bSavedBmpPackets == null) {
			return PARAM_ERROR;
		}

		/* Check printer state */
		int code = verifyPrinterState();
		if (code != SUCCESS) {
			return code;
		}

		return sendSavedBmpPackets(outputStream, inputStream, bSavedBmpPackets);
	}

	/**
	 * Writes each row, waits for a reply of up to 10 bytes and stops at the first reply whose
	 * first byte is not 0x80; no drain runs first. With an empty array, or an IOException before
	 * the first reply, response[0] is still 0 and the result is FAILURE.
	 */
	private int sendSavedBmpPackets(OutputStream outputStream2,
			InputStream inputStream2, byte[][] packets) {
		byte[] response = new byte[10];
		if (inputStream2 == null || outputStream2 == null || packets == null) {
			return PARAM_ERROR;
		}
		try {
			for (int x = 0; x < packets.length; x++) {
				timedOut = false;
				outputStream2.flush();
				startTimeoutTimer();
				outputStream2.write(packets[x]);
				if (help) {
					Log.d(LOG_TAG, "Packet Command " + x + " : "
							+ HexString.bufferToHex(packets[x]));
				}
				int noOfBytesRcvd;
				synchronized (inputStream2) {
					do {
						if (timedOut) { // If the timeout has occured
							returnCode = NO_RESPONSE;
							cancelTimeoutTimer();
							return NO_RESPONSE;
						}
					} while (inputStream2.available() <= 0);
					cancelTimeoutTimer();
					SystemClock.sleep(100);
					noOfBytesRcvd = inputStream2.read(response);
				}
				if (help) {
					Log.d(LOG_TAG, "Packet Resp " + x + " : "
							+ HexString.bufferToHex(response, 0, noOfBytesRcvd));
				}
				// Later rows are not sent once the printer reports a status other than 0x80.
				if (response[0] != (byte) 0x80) {
					break;
				}
			}
			if (help) {
				Log.d(LOG_TAG, "Logo Print Last" + HexString.bufferToHex(response));
			}
		} catch (IOException ex) {
			if (help) {
				Log.d(LOG_TAG, "Exception Generated...!");
			}
			ex.printStackTrace();
		}
		return verifyReturnCode(response[0]);
	}

	/* ----------------------------------------------------------------------------------------- */

	/**
	 * A common function to verify the return code received
	 */
	private int verifyReturnCode(byte rcvdVal) {
		if (help) {
			Log.d("RETURNCODE", "INSIDE VERIFY" + rcvdVal);
		}

		// Only the first reply byte is checked. Each letter code costs a 3 second pause before
		// returning, and any unlisted byte, including 0 from an empty or failed read, gives
		// FAILURE.
		int retCodeFromPrinter = rcvdVal;
		if (retCodeFromPrinter == (byte) 0x80) {
			return SUCCESS;
		} else if (retCodeFromPrinter == (byte) 'A') {// paperout
			insertDelay();
			return PAPER_OUT;
		} else if (retCodeFromPrinter == (byte) 'B') {// platen open
			insertDelay();
			return PLATEN_OPEN;
		} else if (retCodeFromPrinter == (byte) 'H') {// high head
			// temperature
			insertDelay();
			return HIGH_HEADTEMP;
		} else if (retCodeFromPrinter == (byte) 'D') {// low head
			// temperature
			insertDelay();
			return LOW_HEADTEMP;
		} else if (retCodeFromPrinter == (byte) 'P') {// voltage is not proper
			insertDelay();
			return IMPROPER_VOLTAGE;
		} else {
			return FAILURE;
		}
	}

	/**
	 * Blocks the calling thread for 3 seconds after the printer reports a fault.
	 */
	private void insertDelay() {
		if (help) {
			Log.d(LOG_TAG, "<<<<<<<<< Doing Delay >>>>>>>>>>");
		}
		try {
			SystemClock.sleep(3000);
		} catch (Exception e) {
			return;
		}
		if (help) {
			Log.d(LOG_TAG, "<<<<<<<<< Done Delay >>>>>>>>>>>>");
		}
	}

	/* ----------------------------------------------------------------------------------------- */

	public int iAddData(byte bFont, byte[] bBinaryData) {

		// Queues a raw row in the chosen font without talking to the printer; no license flag or
		// printer state check runs here. Selectors outside 1 to 16 give FAILURE, too much data
		// gives LIMIT_EXCEEDED, and a font whose orientation differs from the last queued element
		// gives FONT_ORIENTATION_MISMATCH.
		if (setup.getPrinterReady() && setup.getPrinterDone()) {
			reinitStreams();
		}

		if (bBinaryData == null || bBinaryData.length == 0) {
			return PARAM_ERROR;
		}

		if (help) {
			Log.d(LOG_TAG, "printer mode add text");
		}
		// Stores the device code and the column width in the static fields currentFontCode and
		// smallFont, which keep their values after this call.
		if (bFont >= FONT_LARGE_NORMAL && bFont <= FONT_180_UL_SMALL_BOLD) {
			if (bFont == FONT_LARGE_NORMAL) {
				currentFontCode = (byte) 0x90;
				smallFont = false;
			} else if (bFont == FONT_LARGE_BOLD) {
				currentFontCode = (byte) 0x91;
				smallFont = false;
			} else if (bFont == FONT_SMALL_NORMAL) {
				currentFontCode = (byte) 0x92;
				smallFont = true;
			} else if (bFont == FONT_SMALL_BOLD) {
				currentFontCode = (byte) 0x93;
				smallFont = true;
			} else if (bFont == FONT_UL_LARGE_NORMAL) {
				currentFontCode = (byte) 0x94;
				smallFont = false;
			} else if (bFont == FONT_UL_LARGE_BOLD) {
				currentFontCode = (byte) 0x95;
				smallFont = false;
			} else if (bFont == FONT_UL_SMALL_NORMAL) {
				currentFontCode = (byte) 0x96;
				smallFont = true;
			} else if (bFont == FONT_UL_SMALL_BOLD) {
				currentFontCode = (byte) 0x97;
				smallFont = true;
			} else if (bFont == FONT_180_LARGE_NORMAL) {
				currentFontCode = (byte) 0xd0;
				smallFont = false;
			} else if (bFont == FONT_180_LARGE_BOLD) {
				currentFontCode = (byte) 0xd1;
				smallFont = false;
			} else if (bFont == FONT_180_SMALL_NORMAL) {
				currentFontCode = (byte) 0xd2;
				smallFont = true;
			} else if (bFont == FONT_180_SMALL_BOLD) {
				currentFontCode = (byte) 0xd3;
				smallFont = true;
			} else if (bFont == FONT_180_UL_LARGE_NORMAL) {
				currentFontCode = (byte) 0xd4;
				smallFont = false;
			} else if (bFont == FONT_180_UL_LARGE_BOLD) {
				currentFontCode = (byte) 0xd5;
				smallFont = false;
			} else if (bFont == FONT_180_UL_SMALL_NORMAL) {
				currentFontCode = (byte) 0xd6;
				smallFont = true;
			} else if (bFont == FONT_180_UL_SMALL_BOLD) {
				currentFontCode = (byte) 0xd7;
				smallFont = true;
			}
			// The limits match the row width: 42 bytes for small fonts and 24 for large ones.
			if (smallFont && bBinaryData.length > 42) {
				return LIMIT_EXCEEDED;
			} else if (!smallFont && bBinaryData.length > 24) {
				return LIMIT_EXCEEDED;
			}

			PrintElement block = new PrintElement();
			block.font = currentFontCode;
			// Blank rows used to pad the binary data to the full line width
			byte[] marginForSmallFont = "                                          "
					.getBytes();
			byte[] marginForLargeFont = "                        ".getBytes();
			int lineWidth = 0;

			if (smallFont) {
				if (help) {
					Log.d(LOG_TAG, "Binary Small Font 42");
				}
				lineWidth = 42;

				// The row is first filled from the space string and then overwritten from the
				// start with the data, so a 10-byte input in a large font gives 10 data bytes
				// followed by 14 spaces.
				block.binaryData = new byte[lineWidth];
				System.arraycopy(marginForSmallFont, 0, block.binaryData, 0, lineWidth);

			} else {
				if (help) {
					Log.d(LOG_TAG, "Binary Small Font 24");
				}
				lineWidth = 24;
				block.binaryData = new byte[lineWidth];

				System.arraycopy(marginForLargeFont, 0, block.binaryData, 0, lineWidth);

			}

			System.arraycopy(bBinaryData, 0, block.binaryData, 0,
					bBinaryData.length);

			// rotated carries the small-font flag, which selects 42 or 24 columns at print time;
			// the 180 degree choice comes from the font byte.
			block.rotated = smallFont;
			block.isText = false;

			if (help) {
				Log.d(LOG_TAG, "Added BIN data : \n"
						+ HexString.bufferToHex(bBinaryData));
			}

			// Only the last queued element is compared, which is enough because every earlier
			// element passed the same check, so the queue keeps one orientation; a mismatching
			// element is not added.
			if (!elements.isEmpty()) {
				PrintElement temp = elements.get(elements.size() - 1);
				if (getFontOrientation(temp.font) != getFontOrientation(block.font)) {
					if (help) {
						Log.d(LOG_TAG, "ORIENTATION MISMATCH");
					}
					return FONT_ORIENTATION_MISMATCH;
				} else if (help) {
					Log.d(LOG_TAG, "-------- SAME ORIENTATION ---------");
				}
			}

			elements.addElement(block);
		} else {
			return FAILURE;
		}

		return SUCCESS;
	}

	/* ----------------------------------------------------------------------------------------- */
	public int iAddData(byte bFont, String stTextData) {

		if (help) {
			Log.d(LOG_TAG, "iPrinterAddData");
		}

		// Queues text after the license, stream refresh and printer state checks. The text is
		// stored whole; splitting on newlines and into 42- or 24-column rows happens at print
		// time. Returns PARAM_ERROR for empty text or a selector outside 1 to 16.
		if (!setup.getFullFlag()) {
			return DEMO_VERSION;
		}

		if (setup.getPrinterReady() && setup.getPrinterDone()) {
			reinitStreams();
		}

		if (stTextData == null || stTextData.length() == 0) {
			return PARAM_ERROR;
		}

		/* Check printer state */
		int code = verifyPrinterState();
		if (code != SUCCESS) {
			return code;
		}

		// These locals shadow the static fields, so this variant leaves currentFontCode and
		// smallFont unchanged.
		byte currentFontCode = FONT_LARGE_NORMAL;
		boolean smallFont = false;
		if (bFont >= FONT_LARGE_NORMAL && bFont <= FONT_180_UL_SMALL_BOLD) {

			if (bFont == FONT_LARGE_NORMAL) {
				currentFontCode = (byte) 0x90;
				smallFont = false;
			} else if (bFont == FONT_LARGE_BOLD) {
				currentFontCode = (byte) 0x91;
				smallFont = false;
			} else if (bFont == FONT_SMALL_NORMAL) {
				currentFontCode = (byte) 0x92;
				smallFont = true;
			} else if (bFont == FONT_SMALL_BOLD) {
				currentFontCode = (byte) 0x93;
				smallFont = true;
			} else if (bFont == FONT_UL_LARGE_NORMAL) {
				currentFontCode = (byte) 0x94;
				smallFont = false;
			} else if (bFont == FONT_UL_LARGE_BOLD) {
				currentFontCode = (byte) 0x95;
				smallFont = false;
			} else if (bFont == FONT_UL_SMALL_NORMAL) {
				currentFontCode = (byte) 0x96;
				smallFont = true;
			} else if (bFont == FONT_UL_SMALL_BOLD) {
				currentFontCode = (byte) 0x97;
				smallFont = true;
			} else if (bFont == FONT_180_LARGE_NORMAL) {
				currentFontCode = (byte) 0xd0;
				smallFont = false;
			} else if (bFont == FONT_180_LARGE_BOLD) {
				currentFontCode = (byte) 0xd1;
				smallFont = false;
			} else if (bFont == FONT_180_SMALL_NORMAL) {
				currentFontCode = (byte) 0xd2;
				smallFont = true;
			} else if (bFont == FONT_180_SMALL_BOLD) {
				currentFontCode = (byte) 0xd3;
				smallFont = true;
			} else if (bFont == FONT_180_UL_LARGE_NORMAL) {
				currentFontCode = (byte) 0xd4;
				smallFont = false;
			} else if (bFont == FONT_180_UL_LARGE_BOLD) {
				currentFontCode = (byte) 0xd5;
				smallFont = false;
			} else if (bFont == FONT_180_UL_SMALL_NORMAL) {
				currentFontCode = (byte) 0xd6;
				smallFont = true;
			} else if (bFont == FONT_180_UL_SMALL_BOLD) {
				currentFontCode = (byte) 0xd7;
				smallFont = true;
			} else {
				return PARAM_ERROR;
			}

			PrintElement element = new PrintElement();

			element.font = currentFontCode;
			element.text = stTextData;
			element.rotated = smallFont;
			element.isText = true;

			if (help) {
				Log.d(LOG_TAG, "Added data : \n" + stTextData);
			}
			if (!elements.isEmpty()) {
				PrintElement temp = elements.get(elements.size() - 1);
				if (getFontOrientation(temp.font) != getFontOrientation(element.font)) {
					if (help) {
						Log.d(LOG_TAG, "ORIENTATION MISMATCH");
					}
					return FONT_ORIENTATION_MISMATCH;
				} else if (help) {
					Log.d(LOG_TAG, "-------- SAME ORIENTATION ---------");
				}
			}

			elements.addElement(element);

		} else {
			return PARAM_ERROR;
		}

		return SUCCESS;
	}

	/**
	 * Splits on any of the delimiter characters and drops empty tokens, as StringTokenizer does;
	 * the list's initial capacity is the input length.
	 */
	private static String[] tokenize(String str, String delims) {
		StringTokenizer st = new StringTokenizer(str, delims);
		ArrayList<String> list = new ArrayList<String>(str.length());
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			list.add(token);
		}
		return list.toArray(new String[0]);
	}

	/* ----------------------------------------------------------------------------------------- */
	public int iStartPrinting(int iNoofPrints) {

		if (help) {
			Log.d(LOG_TAG, "iStartPrinting");
		}

		if (!setup.getFullFlag()) {
			return DEMO_VERSION;
		}

		if (setup.getPrinterReady() && setup.getPrinterDone()) {
			reinitStreams();
		}

		if (inputStream == null || outputStream == null) {
			return FAILURE;
		}

		// Counts below one are rejected before the printer is touched.
		if (iNoofPrints < 1) {
			return PARAM_ERROR;
		}

		/* Check printer state */
		int code = verifyPrinterState();
		if (code != SUCCESS) {
			return code;
		}

		return printNTimes(iNoofPrints);
	}

	/**
	 * Prints the whole queue iNoofPrints times without removing it and stops at the first copy
	 * that fails. The batch size comes from the first element's font, which stands for all of them
	 * because the queue keeps one orientation.
	 */
	private int printNTimes(int iNoofPrints) {

		int returnCode = SUCCESS;
		if (elements.isEmpty()) {
			return NO_DATA;
		}
		// The drain runs once per iStartPrinting call, not before each copy.
		flushJunkData();

		for (int i = 0; i < iNoofPrints; i++) {
			if (getFontOrientation(elements.get(0).font)) {// reverse
				returnCode = printElementsBatchOf1();
			} else {
				returnCode = printElementsBatchOf4(); // For portriat
			}
			if (returnCode != SUCCESS) {
				break;
			}
		}
		return returnCode;
	}

	/**
	 * Wraps data as FRAME_START, FRAME_SECOND_BYTE, the data and FRAME_END, so 24 row bytes give a
	 * 27-byte frame; returns null if building the buffer throws.
	 */
	private byte[] frameCommand(byte[] data) {
		byte[] a = null;
		try {
			ByteBuffer byteBuf = new ByteBuffer();
			byteBuf.appendByte(FRAME_START);
			byteBuf.appendByte(FRAME_SECOND_BYTE);
			byteBuf.appendBytes(data);
			byteBuf.appendByte(FRAME_END);
			a = byteBuf.getBuffer();
			return a;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return a;
	}

	/**
	 * Used for the 0xD0 font group: builds one prefixed row per printed line and sends each row in
	 * a frame of its own, so the printer answers every row before the next one is written.
	 */
	private int printElementsBatchOf1() {

		if (help) {
			Log.e(LOG_TAG, ">>>>>>>>>>>>>>>>>>> loopToPrintRev ");
		}
		final int length = elements.size();
		if (elements.isEmpty()) {
			return NO_DATA;
		}
		int returnCode = SUCCESS;
		if (help) {
			Log.d(LOG_TAG, ">>Total Elements: " + length);
		}

		try {
			ArrayList<byte[]> list = new ArrayList<byte[]>();
			for (int x = 0; x < elements.size(); x++) {
				if (help) {
					Log.d(LOG_TAG, ">>> ");
				}
				PrintElement element = elements.get(x);
				byte currentFont = element.font;
				if (element.isText) {
					// The -1 limit keeps empty lines, including one after a trailing newline, so
					// "A\n" prints a text row and a blank row.
					String[] textToPrint = element.text.split("\n", -1);
					boolean fontOrientation = element.rotated;
					boolean fontOrientationRev = getFontOrientation(element.font);

					if (help) {
						Log.d(LOG_TAG, "     >>> Current Font <"
								+ HexString.bufferToHex(new byte[] { currentFont })
								+ ">, Orientation rev: " + fontOrientationRev);
					}

					if (!fontOrientationRev) {// Normal
						for (int i = 0; i < textToPrint.length; i++) {
							String[] temp = null;
							if (fontOrientation) {
								temp = splitText(textToPrint[i], 42);
							} else {
								temp = splitText(textToPrint[i], 24);
							}
							for (int j = 0; j < temp.length; j++) {
								byte[] newBuf = prependByte(currentFont, temp[j]
								                                              .getBytes());
								if (help) {
									Log.d(LOG_TAG, ">>> >> > " + temp[j]);
								}
								list.add(newBuf);
								if (help) {
									Log.d(LOG_TAG, ">>> "
											+ HexString.bufferToHex(newBuf));
								}
							}
						}
					} else {
						// Reversed fonts emit lines last to first and, within a line, chunks last
						// to first, so the printed order is the reverse of the text order.
						for (int i = textToPrint.length - 1; i >= 0; i--) {
							String[] temp = null;
							if (fontOrientation) {
								temp = splitText(textToPrint[i], 42);
							} else {
								temp = splitText(textToPrint[i], 24);
							}
							for (int j = temp.length - 1; j >= 0; j--) {
								byte[] newBuf = prependByte(currentFont, temp[j]
								                                              .getBytes());
								if (help) {
									Log.d(LOG_TAG, "<<< << < " + temp[j]);
								}
								list.add(newBuf);
								if (help) {
									Log.d(LOG_TAG, "<<< "
											+ HexString.bufferToHex(newBuf));
								}
							}
						}
					}
				} else {
					// Binary elements were already padded to 42 or 24 bytes by iAddData and become
					// a single row.
					byte[] newBuf = prependByte(currentFont, element.binaryData);
					list.add(newBuf);
					if (help) {
						Log.d(LOG_TAG, ">>> >> > CONTINUING DUE TO BINARY DATA ");
					}
				}

			}

			if (help) {
				Log.d(LOG_TAG, "");
			}
			if (help) {
				Log.d(LOG_TAG,"<><><><><><><><><><><><><><><><><><><><><><><><><><><><>");
			}
			if (help) {
				Log.d(LOG_TAG, "");
			}

			byte[][] newPacketStore = new byte[list.size()][];
			for (int x = 0; x < list.size(); x++) {
				newPacketStore[x] = list.get(x);
				if (help) {
					Log.d(LOG_TAG, "===>>> <" + x + ">: "
							+ new String(newPacketStore[x], 1,
									newPacketStore[x].length - 1));
				}
			}

			if (help) {
				Log.e(LOG_TAG,"--------------------------------------------------------------------");
			}

			int totalLen = 0;
			for (int x = 0; x < newPacketStore.length; x++) {
				if (help) {
					Log.d(LOG_TAG, "===>>> <" + x + ">: "
							+ new String(newPacketStore[x], 1,
									newPacketStore[x].length - 1));
				}
				if (help) {
					Log.d(LOG_TAG,":::>>> Len: " + newPacketStore[x].length
							+ " " + HexString.bufferToHex(newPacketStore[x])
							+ ", " + (x + 1));
				}
				totalLen += newPacketStore[x].length;
			}

			if (help) {
				Log.d(LOG_TAG, "Total Len: " + totalLen);
			}

			if (help) {
				Log.d(LOG_TAG, "");
			}
			if (help) {
				Log.d(LOG_TAG,"<><><><><><><><><><><><><><><><><><><><><><><><><><><><>");
			}
			if (help) {
				Log.d(LOG_TAG, "");
			}

			// With one row per frame, the loop below closes a frame before appending each row
			// after the first, so n rows give n frames; a single row goes out as one frame from
			// the branch here.
			final int BATCH_SIZE = 1;
			if (newPacketStore.length <= BATCH_SIZE) {
				{ // the entire Data
					// could be sent in
					// one go...!
					ByteBuffer byteBuf = new ByteBuffer();
					for (byte[] it : newPacketStore) {
						byteBuf.appendBytes(it);
					}
					byte[] packet = frameCommand(byteBuf.getBuffer());
					if (help) {
						Log.d(LOG_TAG, ">>>>>>>>>> " + HexString.bufferToHex(packet));
					}
					return sendAllPackets(new byte[][] { packet });
				}
			} else {
				if (help) {
					Log.d(LOG_TAG, ":::>>> Multiple Packets: "
							+ newPacketStore.length + " Total Length: "
							+ totalLen);
				}
				int q = newPacketStore.length / BATCH_SIZE;
				int r = newPacketStore.length % BATCH_SIZE;
				int lim = q;
				if (r > 0) {
					lim++;
				}
				if (help) {
					Log.d(LOG_TAG, ":::>>> q:" + q + ", r:" + r + ", lim:"
							+ lim);
				}
				byte[][] frames = new byte[lim][];
				int elementCount = 0;
				int x = 0;
				int frameDataLength = 0;
				String frameLog = "";
				String frameText = "";
				ByteBuffer byteBuf = new ByteBuffer();
				byteBuf.appendBytes(newPacketStore[x]);
				// Row 0 is already in the buffer, so the pass for x = 0 only advances. A frame is
				// closed before each multiple of BATCH_SIZE and after the last row.
				do {
					if (x == 0) { // Handled the first element separately
						x++;
						continue;
					}
					frameLog = frameLog.concat(String.format(" i:%3d", x));
					if (x % BATCH_SIZE == 0) {
						int i = elementCount++;
						frames[i] = byteBuf.getBuffer();
						frameLog = frameLog.concat(String.format(" >r:%2d Len: %d\n", r,frames[i].length));
						frameText += "<" + new String(frames[i]) + ">";
						frameDataLength += frames[i].length;
						frames[i] = frameCommand(frames[i]);
						if (help) {
							Log.d(LOG_TAG,">> " + frameLog + ", cmdLen: " + frames[i].length);
						}
						if (help) {
							Log.i(LOG_TAG,">> " + frameText);
						}
						frameLog = "";
						frameText = "";
						byteBuf = new ByteBuffer();
					}
					byteBuf.appendBytes(newPacketStore[x]);
					if (x == newPacketStore.length - 1) {
						int i = elementCount++;
						frames[i] = byteBuf.getBuffer();
						frameLog = frameLog.concat(String.format(" >r:%2d Len: %d\n", r,frames[i].length));
						frameText += "<" + new String(frames[i]) + ">";
						frameDataLength += frames[i].length;
						frames[i] = frameCommand(frames[i]);
						if (help) {
							Log.d(LOG_TAG, ">> " + frameLog + ", cmdLen: " + frames[i].length);
						}
						if (help) {
							Log.i(LOG_TAG, ">> " + frameText);
						}
						frameLog = "";
						frameText = "";
						byteBuf = new ByteBuffer();
					}
					x++;
				} while (x < newPacketStore.length);
				if (elementCount == frames.length) {
					if (help) {
						Log.d(LOG_TAG, ":::>>> Total Now: " + frameDataLength);
					}
					if (help) {
						Log.d(LOG_TAG, ":::>>> Everthing looks ok....! "
								+ elementCount);
					}
				} else {
					if (help) {
						Log.d(LOG_TAG, ":::>>> Everthing NOT ok....! "
								+ elementCount);
					}
				}

				return sendAllPackets(frames);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return returnCode;
	}

	/**
	 * Used for the 0x90 font group: builds rows the same way as printElementsBatchOf1, but up to
	 * four rows share a frame.
	 */
	private int printElementsBatchOf4() {

		if (help) {
			Log.e(LOG_TAG, ">>>>>>>>>>>>>>>>>>> loopToPrintRev ");
		}
		final int length = elements.size();
		if (elements.isEmpty()) {
			return NO_DATA;
		}
		int returnCode = SUCCESS;
		if (help) {
			Log.d(LOG_TAG, ">>Total Elements: " + length);
		}

		try {
			ArrayList<byte[]> list = new ArrayList<byte[]>();
			for (int x = 0; x < elements.size(); x++) {
				if (help) {
					Log.d(LOG_TAG, ">>> ");
				}
				PrintElement element = elements.get(x);
				byte currentFont = element.font;
				if (element.isText) {

					String[] textToPrint = element.text.split("\n", -1);
					boolean fontOrientation = element.rotated;
					boolean fontOrientationRev = getFontOrientation(element.font);

					if (help) {
						Log.d(LOG_TAG,"     >>> Current Font <"
								+ HexString.bufferToHex(new byte[] { currentFont })
								+ ">, Orientation rev: " + fontOrientationRev);
					}

					if (!fontOrientationRev) {// Normal

						for (int i = 0; i < textToPrint.length; i++) {

							String[] temp = null;

							if (fontOrientation) {
								temp = splitText(textToPrint[i], 42);
							} else {
								temp = splitText(textToPrint[i], 24);
							}

							for (int j = 0; j < temp.length; j++) {

								byte[] newBuf = prependByte(currentFont, temp[j].getBytes());
								if (help) {
									Log.d(LOG_TAG, ">>> >> > " + temp[j]);
								}
								list.add(newBuf);
								if (help) {
									Log.d(LOG_TAG, ">>> "+ HexString.bufferToHex(newBuf));
								}
							}
						}
					} else {

						for (int i = textToPrint.length - 1; i >= 0; i--) {

							String[] temp = null;
							if (fontOrientation) {
								temp = splitText(textToPrint[i], 42);
							} else {
								temp = splitText(textToPrint[i], 24);
							}

							for (int j = temp.length - 1; j >= 0; j--) {

								byte[] newBuf = prependByte(currentFont, temp[j].getBytes());
								if (help) {
									Log.d(LOG_TAG, "<<< << < " + temp[j]);
								}
								list.add(newBuf);
								if (help) {
									Log.d(LOG_TAG, "<<< "+ HexString.bufferToHex(newBuf));
								}
							}
						}
					}

				} else {

					byte[] newBuf = prependByte(currentFont, element.binaryData);
					list.add(newBuf);
					if (help) {
						Log.d(LOG_TAG,">>> >> > CONTINUING DUE TO BINARY DATA ");
					}
				}

			}

			if (help) {
				Log.d(LOG_TAG, "");
			}
			if (help) {
				Log.d(LOG_TAG,"<><><><><><><><><><><><><><><><><><><><><><><><><><><><>");
			}
			if (help) {
				Log.d(LOG_TAG, "");
			}

			byte[][] newPacketStore = new byte[list.size()][];
			for (int x = 0; x < list.size(); x++) {
				newPacketStore[x] = list.get(x);
				if (help) {
					Log.d(LOG_TAG, "===>>> <" + x + ">: "+ new String(newPacketStore[x], 1,
							newPacketStore[x].length - 1));
				}
			}
			if (help) {
				Log.e(LOG_TAG,"--------------------------------------------------------------------");
			}

			int totalLen = 0;
			for (int x = 0; x < newPacketStore.length; x++) {

				if (help) {
					Log.d(LOG_TAG, "===>>> <" + x + ">: "
							+ new String(newPacketStore[x], 1,
									newPacketStore[x].length - 1));
				}
				if (help) {
					Log.d(LOG_TAG, ":::>>> Len: " + newPacketStore[x].length
							+ " "+ HexString.bufferToHex(newPacketStore[x])
							+ ", " + (x + 1));
				}
				totalLen += newPacketStore[x].length;
			}

			if (help) {
				Log.d(LOG_TAG, "Total Len: " + totalLen);
			}

			if (help) {
				Log.d(LOG_TAG, "");
			}
			if (help) {
				Log.d(LOG_TAG,"<><><><><><><><><><><><><><><><><><><><><><><><><><><><>");
			}
			if (help) {
				Log.d(LOG_TAG, "");
			}

			final int BATCH_SIZE = 4;
			if (newPacketStore.length <= BATCH_SIZE) {
				{ // the entire Data
					// could be sent in
					// one go...!
					ByteBuffer byteBuf = new ByteBuffer();
					for (byte[] it : newPacketStore) {
						byteBuf.appendBytes(it);
					}
					byte[] packet = frameCommand(byteBuf.getBuffer());
					if (help) {
						Log.d(LOG_TAG,">>>>>>>>>> "+ HexString.bufferToHex(packet));
					}
					return sendAllPackets(new byte[][] { packet });
				}
			} else {
				if (help) {
					Log.d(LOG_TAG, ":::>>> Multiple Packets: "
							+ newPacketStore.length + " Total Length: "
							+ totalLen);
				}
				// Example: 6 rows give q = 1, r = 2 and lim = 2. Rows 0 to 3 are closed into frame
				// 0 when x reaches 4, and rows 4 and 5 form frame 1 at the last row, so
				// elementCount ends equal to lim.
				int q = newPacketStore.length / BATCH_SIZE;
				int r = newPacketStore.length % BATCH_SIZE;
				int lim = q;
				if (r > 0) {
					lim++;
				}
				if (help) {
					Log.d(LOG_TAG, ":::>>> q:" + q + ", r:" + r + ", lim:"
							+ lim);
				}
				byte[][] frames = new byte[lim][];
				int elementCount = 0;
				int x = 0;
				int frameDataLength = 0;
				String frameLog = "";
				String frameText = "";
				ByteBuffer byteBuf = new ByteBuffer();
				byteBuf.appendBytes(newPacketStore[x]);
				do {
					if (x == 0) { // Handled the first element separately
						x++;
						continue;
					}
					frameLog = frameLog.concat(String.format(" i:%3d", x));
					if (x % BATCH_SIZE == 0) {
						int i = elementCount++;
						frames[i] = byteBuf.getBuffer();
						frameLog = frameLog.concat(String.format(
								" >r:%2d Len: %d\n", r, frames[i].length));
						frameText += "<" + new String(frames[i]) + ">";
						frameDataLength += frames[i].length;
						frames[i] = frameCommand(frames[i]);
						if (help) {
							Log.d(LOG_TAG, ">> " + frameLog + ", cmdLen: "
									+ frames[i].length);
						}
						if (help) {
							Log.i(LOG_TAG, ">> " + frameText);
						}
						frameLog = "";
						frameText = "";
						byteBuf = new ByteBuffer();
					}
					byteBuf.appendBytes(newPacketStore[x]);
					if (x == newPacketStore.length - 1) {
						int i = elementCount++;
						frames[i] = byteBuf.getBuffer();
						frameLog = frameLog.concat(String.format(
								" >r:%2d Len: %d\n", r, frames[i].length));
						frameText += "<" + new String(frames[i]) + ">";
						frameDataLength += frames[i].length;
						frames[i] = frameCommand(frames[i]);
						if (help) {
							Log.d(LOG_TAG, ">> " + frameLog + ", cmdLen: "
									+ frames[i].length);
						}
						if (help) {
							Log.i(LOG_TAG, ">> " + frameText);
						}
						frameLog = "";
						frameText = "";
						byteBuf = new ByteBuffer();
					}
					x++;
				} while (x < newPacketStore.length);
				if (elementCount == frames.length) {
					if (help) {
						Log.d(LOG_TAG, ":::>>> Total Now: " + frameDataLength);
					}
					if (help) {
						Log.d(LOG_TAG, ":::>>> Everthing looks ok....! "+ elementCount);
					}
				} else {
					if (help) {
						Log.d(LOG_TAG, ":::>>> Everthing NOT ok....! "+ elementCount);
					}
				}

				return sendAllPackets(frames);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return returnCode;
	}

	/**
	 * Cuts one line into chunks of chunkSize characters and pads the last one with spaces to full
	 * width. Example: 50 characters at 24 give chunks of 24, 24 and 2 characters, the last padded
	 * with 22 spaces. An empty line becomes one all-space chunk, which prints as a blank row.
	 */
	private static String[] splitText(String toSplit, int chunkSize) {
		if (toSplit.length() == 0) {
			String[] sOut = new String[1];
			sOut[0] = "";
			for (int i = 0; i < chunkSize; i++) {
				sOut[0] = sOut[0].concat(" ");
			}
			return sOut;
		}
		final int length = toSplit.length();
		int numOfChunks = (int) Math.ceil((double) length / chunkSize);
		String[] splitString = new String[numOfChunks];
		int offset = 0;
		int y = 0;
		for (int x = 0; x < numOfChunks - 1; x++) {
			splitString[y++] = toSplit.substring(offset, offset + chunkSize);
			offset += chunkSize;
		}
		splitString[y] = toSplit.substring(offset);
		if (splitString[y].length() != chunkSize) {
			byte[] buff = new byte[chunkSize];
			byte[] rewriteBuff = splitString[y].getBytes();
			int copyLength = rewriteBuff.length;
			// The padding works on the default-charset bytes; capping the copy keeps a last chunk
			// whose byte form is longer than chunkSize inside buff.
			if (copyLength > chunkSize) {
				copyLength = chunkSize;
			}
			System.arraycopy(rewriteBuff, 0, buff, 0, copyLength);
			for (int x = (chunkSize - 1); x >= copyLength; x--) {
				buff[x] = (byte) 0x20; // ASCII for Space
			}
			splitString[y] = new String(buff);
		}
		return splitString;
	}

	/**
	 * Makes the given streams the instance streams, then sends the queue noofPrints times through
	 * handlePrinting, which packs up to four rows per frame via getPrintCommands. It stops at the
	 * first failing copy, with 100 ms between copies.
	 */
	private int printCopies(OutputStream osData, InputStream isData,
			int noofPrints) {
		sendPending = true;
		lastPrintIndex = 0;
		cachedPackets = null;

		outputStream = osData;
		inputStream = isData;

		int code = 0x0;
		if (noofPrints > 1) {
			if (help){
				Log.d(LOG_TAG, "no of prints first " + noofPrints);
			}
			for (int i = 0; i < noofPrints; i++) {
				sendPending = true;
				lastPrintIndex = 0;
				SystemClock.sleep(100);
				code = handlePrinting();
				if (code != SUCCESS) {
					break;
				}
			}
		} else {
			code = handlePrinting();
		}

		if (help){
			Log.d(LOG_TAG, "Loop continious : " + code);
		}
		return code;
	}

	/* ----------------------------------------------------------------------------------------- */

	public int iFlushBuf() {

		/* First verify the permission */
		if (!setup.getFullFlag()) {
			return DEMO_VERSION;
		}

		if (setup.getPrinterReady() && setup.getPrinterDone()) {
			reinitStreams();
		}

		/* Check printer state */
		int code = verifyPrinterState();
		if (code != SUCCESS) {
			return code;
		}

		// Clears the queue shared by all instances after the license and printer state checks;
		// printing alone never removes elements.
		sendPending = true;
		elements.removeAllElements();

		if (help) {
			Log.d(LOG_TAG, "REMOVE ALL ELEMENTS CLEAR ");
		}

		return SUCCESS;
	}

	/* ----------------------------------------------------------------------------------------- */

	public int iDiagnose() {
		if (setup.getPrinterReady() && setup.getPrinterDone()) {
			reinitStreams();
		}

		/* Check printer state */
		int code = verifyPrinterState();
		if (code != SUCCESS) {
			return code;
		}

		if (inputStream == null || outputStream == null) {
			return FAILURE;
		}

		return runDiagnose(outputStream, inputStream);
	}

	/**
	 * Sends the diagnose command and maps the first byte of the reply, read once within the 8
	 * second limit. On a timeout returnCode becomes FAILURE while NO_RESPONSE is returned. An
	 * IOException leaves the buffer zero, so verifyReturnCode gives FAILURE.
	 */
	private int runDiagnose(OutputStream outputStream2,
			InputStream inputStream2) {

		byte testResultBuffer[] = new byte[10];
		byte diagnoseCommand[] = { FRAME_START, (byte) 0xc0, FRAME_END };

		if (inputStream2 == null || outputStream2 == null) {
			return FAILURE;
		}
		timedOut = false;
		try {
			outputStream2.flush();

			startTimeoutTimer();
			SystemClock.sleep(200);

			outputStream2.write(diagnoseCommand);
			SystemClock.sleep(500);
			synchronized (inputStream2) {
				do {
					if (timedOut) { // If the timeout has occured
						returnCode = FAILURE;
						cancelTimeoutTimer();
						return NO_RESPONSE;
					}
				} while (inputStream2.available() <= 0);
				cancelTimeoutTimer();
				inputStream2.read(testResultBuffer);
				// The 1 second pause happens while the stream lock is still held.
				SystemClock.sleep(1000);
			}

			if (help) {
				Log.d(LOG_TAG, "Printer diagnose success"+ HexString.bufferToHex(testResultBuffer));
			}
		} catch (IOException ex) {
			if (help){
				Log.d(LOG_TAG, "printer diagnose exception");
			}
			ex.printStackTrace();
		}

		return verifyReturnCode(testResultBuffer[0]);
	}

	/* ----------------------------------------------------------------------------------------- */

	public int iPaperFeed() {

		/* First verify the permission */
		if (!setup.getFullFlag()) {
			return DEMO_VERSION;
		}

		if (setup.getPrinterReady() && setup.getPrinterDone()) {
			reinitStreams();
		}

		/* Check printer state */
		int code = verifyPrinterState();
		if (code != SUCCESS) {
			return code;
		}

		if (inputStream == null || outputStream == null) {
			return FAILURE;
		}

		return runPaperFeed(outputStream, inputStream);
	}

	/**
	 * Sends the paper feed command and reads a single status byte. Here the wait for data runs
	 * outside the stream lock, which is taken only for the read, and the method then blocks
	 * another 1.8 seconds before mapping the byte.
	 */
	private int runPaperFeed(OutputStream outputStream2,
			InputStream inputStream2) {

		byte testResultBuffer[] = new byte[1];
		byte paperFeedCommand[] = { FRAME_START, (byte) 0xc2, FRAME_END };

		if (inputStream2 == null || outputStream2 == null) {
			return FAILURE;
		}

		timedOut = false;
		try {
			outputStream2.flush();
			outputStream2.write(paperFeedCommand);
			startTimeoutTimer();
			do {
				if (timedOut) { // If the timeout has occured
					cancelTimeoutTimer();
					return NO_RESPONSE;
				}
				SystemClock.sleep(100);
			} while (inputStream2.available() <= 0);

			cancelTimeoutTimer();
			SystemClock.sleep(500);

			synchronized (inputStream2) {
				inputStream2.read(testResultBuffer);
			}
			SystemClock.sleep(1800);
			if (help) {
				Log.d(LOG_TAG, "PaperFeed"+ HexString.bufferToHex(testResultBuffer));
			}
		} catch (Exception ex) {
			if (help) {
				Log.d(LOG_TAG, "Exception Generated...!");
			}
			ex.printStackTrace();
		}

		return verifyReturnCode(testResultBuffer[0]);
	}

	/* ----------------------------------------------------------------------------------------- */
	public int iGrayscalePrint(Context contextOfApp, int iResId) {

		/* First verify the permission */
		if (!setup.getFullFlag()) {
			return DEMO_VERSION;
		}

		if (setup.getPrinterReady() && setup.getPrinterDone()) {
			reinitStreams();
		}

		/* Check printer state */
		int code = verifyPrinterState();
		if (code != SUCCESS) {
			return code;
		}

		if (inputStream == null || outputStream == null) {
			return FAILURE;
		}

		InputStream isBmpData;
		try {
			if (help) {
				Log.d(LOG_TAG, "Extracting the resourse");
			}
			// openRawResource throws for an unknown id, and the catch turns that into
			// BMP_FILE_ERROR.
			isBmpData = contextOfApp.getResources().openRawResource(iResId);
			if (help) {
				Log.d(LOG_TAG, "Resourse extracted");
			}
		} catch (Exception ex) {
			if (help) {
				Log.d(LOG_TAG, "Resource not found");
			}
			return BMP_FILE_ERROR;
		}

		// true selects the dithered grayscale path of convertBmpStream.
		return printFromStream(outputStream, isBmpData, true);
	}

	/* --------------------------------------------------------------------------- */
	public int iGrayscalePrint(InputStream isBmpDataInpStream) {

		/* First verify the permission */
		if (!setup.getFullFlag()) {
			return DEMO_VERSION;
		}

		if (setup.getPrinterReady() && setup.getPrinterDone()) {
			reinitStreams();
		}

		/* Check printer state */
		int code = verifyPrinterState();
		if (code != SUCCESS) {
			return code;
		}

		if (inputStream == null || outputStream == null) {
			return FAILURE;
		}

		// The conversion reads the caller's stream to its end and closes it.
		return printFromStream(outputStream, isBmpDataInpStream, true);
	}

	/* ----------------------------------------------------------------------------------------- */

	public int iGrayscalePrint(File fBmpFile) {
		/* First verify the permission */
		if (!setup.getFullFlag()) {
			return DEMO_VERSION;
		}

		if (setup.getPrinterReady() && setup.getPrinterDone()) {
			reinitStreams();
		}

		/* Check printer state */
		int code = verifyPrinterState();
		if (code != SUCCESS) {
			return code;
		}

		if (inputStream == null || outputStream == null) {
			return FAILURE;
		}
		FileInputStream fis;
		try {
			// A missing or unreadable file gives BMP_FILE_ERROR before any header parsing.
			fis = new FileInputStream(fBmpFile);
		} catch (Exception ex) {
			ex.printStackTrace();
			return BMP_FILE_ERROR;
		}
		return printFromStream(outputStream, fis, true);
	}

	/* ----------------------------------------------------------------------------------------- */

	public int iBmpPrint(Context contextOfApp, int iResId) {

		/* First verify the permission */
		if (!setup.getFullFlag()) {
			return DEMO_VERSION;
		}

		if (setup.getPrinterReady() && setup.getPrinterDone()) {
			reinitStreams();
		}

		/* Check printer state */
		int code = verifyPrinterState();
		if (code != SUCCESS) {
			return code;
		}

		if (inputStream == null || outputStream == null) {
			return FAILURE;
		}

		InputStream isBmpData;
		try {
			if (help) {
				Log.d(LOG_TAG, "Extracting the resourse");
			}
			isBmpData = contextOfApp.getResources().openRawResource(iResId);
			if (help) {
				Log.d(LOG_TAG, "Resourse extracted");
			}
		} catch (Exception ex) {
			if (help) {
				Log.d(LOG_TAG, "Resource not found");
			}
			return BMP_FILE_ERROR;
		}

		// false selects the black and white threshold path.
		return printFromStream(outputStream, isBmpData, false);
	}

	public int iBmpPrint(InputStream isBmpDataInpStream) {

		/* First verify the permission */
		if (!setup.getFullFlag()) {
			return DEMO_VERSION;
		}

		if (setup.getPrinterReady() && setup.getPrinterDone()) {
			reinitStreams();
		}

		/* Check printer state */
		int code = verifyPrinterState();
		if (code != SUCCESS) {
			return code;
		}

		if (inputStream == null || outputStream == null) {
			return FAILURE;
		}

		return printFromStream(outputStream, isBmpDataInpStream, false);
	}

	/* ----------------------------------------------------------------------------------------- */
	public int iBmpPrint(File fBmpFile) {
		/* First verify the permission */
		if (!setup.getFullFlag()) {
			return DEMO_VERSION;
		}

		if (setup.getPrinterReady() && setup.getPrinterDone()) {
			reinitStreams();
		}

		/* Check printer state */
		int code = verifyPrinterState();
		if (code != SUCCESS) {
			return code;
		}

		if (inputStream == null || outputStream == null) {
			return FAILURE;
		}

		FileInputStream fis;
		try {
			fis = new FileInputStream(fBmpFile);
		} catch (Exception ex) {
			ex.printStackTrace();
			return BMP_FILE_ERROR;
		}
		return printFromStream(outputStream, fis, false);

	}

	/**
	 * Same steps as iBmpPrint(File), but takes a path string.
	 */
	private int printFromFile(String fileName) {

		/* First verify the permission */
		if (!setup.getFullFlag()) {
			return DEMO_VERSION;
		}

		if (setup.getPrinterReady() && setup.getPrinterDone()) {
			reinitStreams();
		}

		/* Check printer state */
		int code = verifyPrinterState();
		if (code != SUCCESS) {
			return code;
		}

		if (inputStream == null || outputStream == null) {
			return FAILURE;
		}
		FileInputStream fis;
		try {
			File fileDescriptor = new File(fileName);
			fis = new FileInputStream(fileDescriptor);
		} catch (Exception ex) {
			ex.printStackTrace();
			return BMP_FILE_ERROR;
		}
		return printFromStream(outputStream, fis, false);
	}

	/**
	 * Parses the header, drains stale input, then converts and sends the image. Only a header
	 * failure closes the stream here; otherwise convertBmpStream closes it. osData receives the
	 * image packets, while the replies are read from this.inputStream.
	 */
	private int printFromStream(OutputStream osData, InputStream isData,
			boolean toPrintInColor) {

		// The header read leaves the stream positioned after the 54 header bytes. convertBmpStream
		// then reads the pixels from the declared data offset.
		if (!readBmpHeader(null, isData)) {
			try {
				isData.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			return BMP_FILE_ERROR;
		}

		flushJunkData();

		int result = convertBmpStream(null, osData, isData, toPrintInColor);

		if (help) {
			Log.d(LOG_TAG, "value reg" + result);
		}

		return result;
	}

	/* ----------------------------------------------------------------------------------------- */
	public int iBarcodePrint(byte bBarcodeType, String stData) {
		// Checks the license and printer state, then builds and sends one barcode command;
		// printBarcode holds the per-type rules.
		if (!setup.getFullFlag()) {
			return DEMO_VERSION;
		}

		if (setup.getPrinterReady() && setup.getPrinterDone()) {
			reinitStreams();
		}

		/* Check printer state */
		int code = verifyPrinterState();
		if (code != SUCCESS) {
			return code;
		}

		if (inputStream == null || outputStream == null) {
			return FAILURE;
		}

		return printBarcode(outputStream, inputStream, bBarcodeType, stData);
	}

	/**
	 * False for null or for more than length characters, true for an empty string because no byte
	 * is checked. The digit test runs on the default-charset bytes.
	 */
	private boolean isNumericWithin(String data, int length) {
		if (data == null || data.length() > length) {
			return false;
		}
		byte[] byteData = data.getBytes();
		for (int x = 0; x < byteData.length; x++) {
			if (byteData[x] < '0' || byteData[x] > '9') {
				return false;
			}
		}
		return true;
	}

	/**
	 * False for null or empty input; otherwise each byte must pass isPrintableChar.
	 */
	private boolean isPrintableBytes(byte[] data) {
		if (data == null || data.length == 0) {
			return false;
		}
		for (int x = 0; x < data.length; x++) {
			if (!isPrintableChar(data[x])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Accepts upper-case letters, digits and seven symbols; lower-case letters are rejected, so
	 * "abc" fails for both 3of9 types.
	 */
	private boolean isPrintableChar(byte b) {
		if (b >= 'A' && b <= 'Z') {
			return true;
		}
		if (b >= '0' && b <= '9') {
			return true;
		}
		switch (b) {
		case '-':
		case '.':
		case ' ':
		case '$':
		case '/':
		case '+':
		case '%':
			return true;
		default:
			return false;
		}
	}

	/**
	 * Checks the data for the chosen type, drains stale input, then writes bytes 8A C4, a type
	 * byte, the data as encoded by HexString.stringToHex and 04, and maps the one-byte reply. An
	 * IOException leaves that byte 0, which maps to FAILURE.
	 */
	private int printBarcode(OutputStream outputStream2,
			InputStream inputStream2, byte bBarcodeType, String stData) {

		byte testResultBuffer[] = new byte[1];

		if (inputStream2 == null || outputStream2 == null || stData == null) {
			return PARAM_ERROR;
		}

		if (stData.length() < 1) {
			return PARAM_ERROR;
		}

		// Types outside 1 to 5 are rejected here, so one of the branches below always builds
		// printBarcodeCommand.
		if (bBarcodeType <= 0 || bBarcodeType > BARCODE_EAN_13_STANDARD) {
			return PARAM_ERROR;

		}
		// The drain runs only after validation, so rejected input costs no delay.
		flushJunkData();
		timedOut = false;
		byte printBarcodeCommand[] = {};
		if (bBarcodeType == BARCODE_2OF5_COMPRESSED) {
			if (!isNumericWithin(stData, 25)) {
				return PARAM_ERROR;
			}
			// The type byte after 8A C4 is 0x92, 0x93, 0x90, 0x91 and 0x94 for types 1 to 5. Types
			// 1, 2 and 5 take digits only, at most 25, 12 and 12; types 3 and 4 take
			// isPrintableChar characters, at most 25 and 12.
			String printCommandStr = "8AC492" + HexString.stringToHex(stData)
			+ "04";
			printBarcodeCommand = HexString.hexToBuffer(printCommandStr);
			if (help) {
				Log.d(LOG_TAG,"Barcode print 1 command :\n"+ HexString.bufferToHex(printBarcodeCommand));
			}
		} else if (bBarcodeType == BARCODE_2OF5_UNCOMPRESSED) {
			if (!isNumericWithin(stData, 12)) {
				return PARAM_ERROR;
			}
			String printCommandStr = "8AC493" + HexString.stringToHex(stData)
			+ "04";
			printBarcodeCommand = HexString.hexToBuffer(printCommandStr);
			if (help) {
				Log.d(LOG_TAG,"Barcode print 2 command :\n"+ HexString.bufferToHex(printBarcodeCommand));
			}
		} else if (bBarcodeType == BARCODE_3OF9_COMPRESSED) {
			if (stData == null || stData.length() > 25) {
				return PARAM_ERROR;
			}
			if (!isPrintableBytes(stData.getBytes())) {
				return PARAM_ERROR;
			}
			String printCommandStr = "8AC490" + HexString.stringToHex(stData)
			+ "04";
			printBarcodeCommand = HexString.hexToBuffer(printCommandStr);
			if (help) {
				Log.d(LOG_TAG,"Barcode print 3 command :\n"+ HexString.bufferToHex(printBarcodeCommand));
			}
		} else if (bBarcodeType == BARCODE_3OF9_UNCOMPRESSED) {
			if (stData == null || stData.length() > 12) {
				return PARAM_ERROR;
			}
			if (!isPrintableBytes(stData.getBytes())) {
				return PARAM_ERROR;
			}
			String printCommandStr = "8AC491" + HexString.stringToHex(stData) + "04";
			printBarcodeCommand = HexString.hexToBuffer(printCommandStr);
			if (help) {
				Log
				.d(LOG_TAG,
						"Barcode print 4 command :\n"
						+ HexString.bufferToHex(printBarcodeCommand));
			}
		} else if (bBarcodeType == BARCODE_EAN_13_STANDARD) {
			if (!isNumericWithin(stData, 12)) {
				return PARAM_ERROR;
			}

			String printCommandStr = "8AC494" + HexString.stringToHex(stData)
			+ "04";
			printBarcodeCommand = HexString.hexToBuffer(printCommandStr);
			if (help) {
				Log.d(LOG_TAG,"Barcode print 5 command :\n"+ HexString.bufferToHex(printBarcodeCommand));
			}
		}

		try {
			// Here the timer starts before the flush and the write, and the 500 ms pause counts
			// against it.
			startTimeoutTimer();
			outputStream2.flush();
			outputStream2.write(printBarcodeCommand);
			SystemClock.sleep(500);
			synchronized (inputStream2) {
				do {
					if (timedOut) {// If the timeout has occured
						returnCode = NO_RESPONSE;
						cancelTimeoutTimer();
						return NO_RESPONSE;
					}
				} while (inputStream2.available() <= 0);
				cancelTimeoutTimer();
				inputStream2.read(testResultBuffer);
			}
			if (help) {
				Log.d(LOG_TAG, "barcode print success"+ HexString.bufferToHex(testResultBuffer));
			}
		} catch (IOException ex) {
			if (help) {
				Log.d(LOG_TAG, "Exception Generated...!");
			}
			ex.printStackTrace();
		}

		return verifyReturnCode(testResultBuffer[0]);
	}

	/* ----------------------------------------------------------------------------------------- */

	public int iGetReturnCode() {
		// Returns the code stored by the last call that recorded one; a successful int-returning
		// call does not necessarily reset it.
		return returnCode;
	}

	/* ----------------------------------------------------------------------------------------------- */

	private static byte[][] drainPacketVector(String tag) {
		byte[][] rowsOfPacket = null;

		System.gc();

		Vector<byte[]> temp = null;

		if (temp == null) {
			return null;
		}

		rowsOfPacket = new byte[temp.size()][];

		for (int x = 0; x < temp.size(); x++) {
			rowsOfPacket[x] = temp.elementAt(x);
			temp.setElementAt(null, x);
		}
		temp.removeAllElements();
		return rowsOfPacket;
	}

	/* ----------------------------------------------------------------------------------------- */

	private int sendAllPackets(byte[][] packets) {
		// Writes each frame, waits for a reply of up to 10 bytes and stops at the first reply that
		// does not start with 0x80. Returns SUCCESS if the last reply read starts with 0x80,
		// NO_RESPONSE on a timeout, FAILURE on an IOException, and the mapped status otherwise. An
		// empty array leaves response[0] at 0, which maps to FAILURE.
		byte response[] = new byte[10];
		sendPending = true;
		for (int i = 0; i < packets.length; i++) {
			timedOut = false;
			try {
				outputStream.flush();

				SystemClock.sleep(50);
				startTimeoutTimer();

				outputStream.write(packets[i]);
				if (help) {
					Log.e(LOG_TAG, ">>>>>>>> Command Sent : " + HexString.bufferToHex(packets[i]) );
				}
				SystemClock.sleep(5);

				synchronized (inputStream) {
					do {

						if (timedOut) { // If the timeout has occured
							cancelTimeoutTimer();
							return NO_RESPONSE;
						}

					} while (inputStream.available() <= 0);
					cancelTimeoutTimer();
					inputStream.read(response);
				}

				if (help) {
					Log.e(LOG_TAG, "<<<<<<<< Response Recd : " + HexString.bufferToHex(response) );
				}

				// Later frames are not written after a reply other than 0x80.
				if (response[0] != (byte) 0x80) {
					break;
				}
			} catch (IOException ex) {
				if (help) {
					Log.d(LOG_TAG, "exception in send data");
				}
				ex.printStackTrace();
				cancelTimeoutTimer();
				return FAILURE;
			}

		}

		if (response[0] == (byte) 0x80) {
			if (help) {
				Log.d(LOG_TAG, "Packet Print Success");
			}
			sendPending = true;
			return SUCCESS;
		} else {
			return verifyReturnCode(response[0]);
		}
	}

	/* ----------------------------------------------------------------------------------------- */

	private void sendBlankLines(short iNumberOfLines) {
		// Sends iNumberOfLines copies of a blank large-font row unless commandDisabled is set; the
		// result of the send is discarded.
		if (!commandDisabled) {
			sendAllPackets(buildBlankLines(iNumberOfLines));
		}
	}

	/* ----------------------------------------------------------------------------------------- */

	private int loopToPrint() {
		// Sends the queue element by element, each as packets of up to four framed rows from
		// getPrintCommands. Returns NO_DATA when the queue is empty, the first non-SUCCESS result,
		// or FAILURE on any exception, such as the one a binary element without text raises.
		final int length = elements.size();
		if (elements.isEmpty()) {
			if (help) {
				Log.e(LOG_TAG, " NO DATA IN VECTOR");
			}
			return NO_DATA;
		}

		if (help) {
			Log.e(LOG_TAG, " loop to print Total size : " + length);
		}
		int x;
		for (x = 0; x < length; x++) {
			try {
				if (help) {
					Log.d(LOG_TAG, "Going to getPrintCommands");
				}
				if (help) {
					Log.e(LOG_TAG, "Packet Index Value: " + x);
				}
				PrintElement element = elements.elementAt(x);
				currentPackets = getPrintCommands(element.text, element.font, (byte) 4, element.rotated);
				int result = sendAllPackets(currentPackets);

				if (help) {
					Log.d(LOG_TAG,"Packet loop to print : " + result);
				}

				if (result != SUCCESS) {
					return result;
				}
			} catch (Exception ex) {
				if (help) {
					Log.d(LOG_TAG, "Exception is in loopToPrint " + ex);
				}
				if (help) {
					ex.printStackTrace();
				}
				return FAILURE;
			}
		}
		lastPrintIndex = x;
		return SUCCESS;
	}

	private int handlePrinting() {
		if (help) {
			Log.d(LOG_TAG, "Inside handle Printing");
		}
		int result = loopToPrint();
		if (help) {
			Log.d(LOG_TAG, "loop inside" + result);
		}
		return result;
	}

	/* ----------------------------------------------------------------------------------------- */

	private int sendPacket(OutputStream outputStreamIn, byte[] packet) {
		// Writes one packet to the given stream but reads the reply from this.inputStream with the
		// same 8 second limit, then maps the first reply byte. An IOException leaves the reply
		// zero, which gives FAILURE.
		byte response[] = new byte[10];
		timedOut = false;
		try {
			outputStreamIn.flush();

			startTimeoutTimer();
			outputStreamIn.write(packet);
			if (help){
				Log.d(LOG_TAG, " sendPrinterPackets success option"+ HexString.bufferToHex(packet) );
			}
			SystemClock.sleep(5);

			synchronized (inputStream) {
				do {

					if (timedOut) { // If the timeout has occured
						cancelTimeoutTimer();
						return NO_RESPONSE;
					}

				} while (inputStream.available() <= 0);
				cancelTimeoutTimer();
				inputStream.read(response);
			}
			if (help){
				Log.d(LOG_TAG, "SendPrinterPackets Success" + HexString.bufferToHex(response));
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}

		return verifyReturnCode(response[0]);
	}

	/**
	 * XOR of the first byteCount values; with a count of zero the result is 0. Example: 01, 5e, 30
	 * and 25 give 0x4a.
	 */
	private int xorChecksum(final int[] vals, int byteCount) {
		int checksum = 0;
		for (int i = 0; i < byteCount; i++) {
			checksum = checksum ^ vals[i];
		}
		return checksum;
	}

	/**
	 * Builds a 16-bit value by putting the bytes most significant first and parsing them as hex
	 * through HexString.bufferToHex. Example, little-endian: bytes 18 00 are reordered to 00 18
	 * and read as 0x0018, which is 24.
	 */
	private int readUnsignedShort(byte[] data, int bytePosition, boolean bigEndian) {
		byte[] bs = new byte[2];
		if (bigEndian) {
			bs[0] = data[bytePosition];
			bs[1] = data[bytePosition + 1];
		} else {
			bs[0] = data[bytePosition + 1];
			bs[1] = data[bytePosition];
		}

		String hex = HexString.bufferToHex(bs);
		int value = Integer.parseInt(hex, 16);
		return value;
	}

	/**
	 * Same scheme for four bytes. A value of 0x80000000 or more exceeds the int range, so
	 * Integer.parseInt throws NumberFormatException, which the IOException catch in readBmpHeader
	 * does not cover.
	 */
	private int readUnsignedInt(byte[] data, int bytePosition, boolean bigEndian) {
		byte[] bs = new byte[4];
		if (bigEndian) {
			bs[0] = data[bytePosition];
			bs[1] = data[bytePosition + 1];
			bs[2] = data[bytePosition + 2];
			bs[3] = data[bytePosition + 3];
		} else {
			bs[0] = data[bytePosition + 3];
			bs[1] = data[bytePosition + 2];
			bs[2] = data[bytePosition + 1];
			bs[3] = data[bytePosition];
		}

		String hex = HexString.bufferToHex(bs);
		int value = Integer.parseInt(hex, 16);
		return value;
	}

	/**
	 * Reads the 14-byte file header and the 40-byte info header and stores their fields. Returns
	 * false when a read yields no bytes, when the signature is not "BM", or when the depth is
	 * neither 24 nor 32 bits; the converters check the width later.
	 */
	private boolean readBmpHeader(File bmpFileName, InputStream isBmpData) {
		byte fileHeader[] = new byte[14];
		byte infoHeader[] = new byte[40];
		byte[] smallerBuffer = null;

		try {
			InputStream inStream = isBmpData;
			int bytesRead = inStream.read(fileHeader, 0, 14);
			// This test fails only when read returns 0 or -1; a partial read passes it.
			if (bytesRead <= 0 && bytesRead != 14) {
				return false;
			}

			smallerBuffer = new byte[2];
			System.arraycopy(fileHeader, 0, smallerBuffer, 0, 2);
			// Signature, file size and data offset sit at offsets 0, 2 and 10 of the file header,
			// all little-endian.
			bmpSignature = readUnsignedShort(smallerBuffer, 0, false);

			smallerBuffer = new byte[4];
			System.arraycopy(fileHeader, 2, smallerBuffer, 0, 4);
			fileSize = readUnsignedInt(smallerBuffer, 0, false);

			smallerBuffer = new byte[4];
			System.arraycopy(fileHeader, 10, smallerBuffer, 0, 4);
			dataOffset = readUnsignedInt(smallerBuffer, 0, false);

			// "BM"
			if (19778 != bmpSignature) {
				return false;
			}

			bytesRead = inStream.read(infoHeader, 0, 40);
			if (bytesRead <= 0 && bytesRead != 40) {
				return false;
			}

			smallerBuffer = new byte[4];
			System.arraycopy(infoHeader, 0, smallerBuffer, 0, 4);
			infoHeaderSize = readUnsignedInt(smallerBuffer, 0, false);

			smallerBuffer = new byte[4];
			System.arraycopy(infoHeader, 4, smallerBuffer, 0, 4);
			imageWidth = readUnsignedInt(smallerBuffer, 0, false);

			smallerBuffer = new byte[4];
			System.arraycopy(infoHeader, 8, smallerBuffer, 0, 4);
			imageHeight = readUnsignedInt(smallerBuffer, 0, false);

			smallerBuffer = new byte[2];
			System.arraycopy(infoHeader, 14, smallerBuffer, 0, 2);
			isColor24 = false;
			// Bits per pixel sit at offset 14 of the info header: 0x18 0x00 is 24 and 0x20 0x00 is
			// 32, and any other value rejects the file.
			if (smallerBuffer[0] == 0x18 && smallerBuffer[1] == 0x00) {
				isColor24 = true;
			} else {
				if (smallerBuffer[0] != 0x20 || smallerBuffer[1] != 0x00) {
					return false;
				}
				isColor24 = false;
			}

			bitsPerPixel = readUnsignedShort(smallerBuffer, 0, false);

			smallerBuffer = new byte[4];
			System.arraycopy(infoHeader, 20, smallerBuffer, 0, 4);
			imageSize = readUnsignedInt(smallerBuffer, 0, false);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/* ----------------------------------------------------------------------------------------- */
	private int classifyPixelValue(int value) {

		// Maps a gray value to a level in bands of 24: 0 to 24 is level 0, 25 to 48 level 1, and
		// so on up to 145 to 168 as level 6. Level 7 spans two bands, 169 to 216, then 217 to 240
		// is 8 and 241 to 255 is 9. Example: 100 gives 4 and 200 gives 7.
		int bandWidth = 24;

		int lengthType = -1;

		if (value <= bandWidth) {
			lengthType = 0;
		} else if (value > bandWidth
				&& value <= bandWidth * 2) {
			lengthType = 1;
		} else if (value > bandWidth * 2
				&& value <= bandWidth * 3) {
			lengthType = 2;
		} else if (value > bandWidth * 3
				&& value <= bandWidth * 4) {
			lengthType = 3;
		} else if (value > bandWidth * 4
				&& value <= bandWidth * 5) {
			lengthType = 4;
		} else if (value > bandWidth * 5
				&& value <= bandWidth * 6) {
			lengthType = 5;
		} else if (value > bandWidth * 6
				&& value <= bandWidth * 7) {
			lengthType = 6;
		} else if (value > bandWidth * 7
				&& value <= bandWidth * 9) {
			lengthType = 7;
		} else if (value > bandWidth * 9
				&& value <= bandWidth * 10) {
			lengthType = 8;
		} else {
			lengthType = 9;
		}
		return lengthType;
	}

	/* ----------------------------------------------------------------------------------------- */
	private int[] encodePixelGroup(int e0, int e1, int e2, int e3, int e4,
			int e5, int e6, int e7, int e8) {
		// Ordered dither thresholds of the 3x3 cell
		int[] pattern = { 1, 8, 4, 7, 6, 3, 5, 2, 9 };
		// Each level is compared with its threshold from pattern, and a level at or below it sets
		// the bit. The result holds three ints, one per cell row, with the left, middle and right
		// pixel in bits 23, 22 and 21. Example: levels 0, 9 and 4 for e0, e1 and e2 give 0x800000
		// | 0x200000 = 0xA00000 for the first row.
		int temp[] = new int[3];
		int b23_22_21 = 0x0;
		int b20_19_18 = 0x0;
		int b17_16_15 = 0x0;

		if (e0 <= pattern[0]) {
			b23_22_21 = 1;
		}
		if (e1 <= pattern[1]) {
			b20_19_18 = 1;
		}
		if (e2 <= pattern[2]) {
			b17_16_15 = 1;
		}
		int tempByte = 0;
		if (b23_22_21 == 1) {
			tempByte |= 0x800000;
		}
		if (b20_19_18 == 1) {
			tempByte |= 0x400000;
		}
		if (b17_16_15 == 1) {
			tempByte |= 0x200000;
		}
		temp[0] = tempByte;

		int b14_13_12 = 0x0;
		int b11_10_9 = 0x0;
		int b8_7_6 = 0x0;
		tempByte = 0;
		if (e3 <= pattern[3]) {
			b14_13_12 = 1;
		}
		if (e4 <= pattern[4]) {
			b11_10_9 = 1;
		}
		if (e5 <= pattern[5]) {
			b8_7_6 = 1;
		}
		if (b14_13_12 == 1) {
			tempByte |= 0x800000;
		}
		if (b11_10_9 == 1) {
			tempByte |= 0x400000;
		}
		if (b8_7_6 == 1) {
			tempByte |= 0x200000;
		}
		temp[1] = tempByte;

		int b5_4_3 = 0x0;
		int b2_1_0 = 0x0;
		int b_last = 0x0;
		tempByte = 0;
		if (e6 <= pattern[6]) {
			b5_4_3 = 1;
		}
		if (e7 <= pattern[7]) {
			b2_1_0 = 1;
		}
		// The threshold here is 9, the highest level classifyPixelValue returns, so this pixel is
		// set in every cell.
		if (e8 <= pattern[8]) {
			b_last = 1;
		}
		if (b5_4_3 == 1) {
			tempByte |= 0x800000;
		}
		if (b2_1_0 == 1) {
			tempByte |= 0x400000;
		}
		if (b_last == 1) {
			tempByte |= 0x200000;
		}
		temp[2] = tempByte;

		return temp;
	}

	/* ----------------------------------------------------------------------------------------- */

	int maxOfThree(int a, int b, int c) {
		// On ties the later argument is returned, which holds the same value.
		if (a > b) {
			if (a > c) {
				return a;
			} else {
				return c;
			}
		} else {
			if (b > c) {
				return b;
			} else {
				return c;
			}
		}
	}

	int minOfThree(int a, int b, int c) {
		if (a < b) {
			if (a < c) {
				return a;
			} else {
				return c;
			}
		} else {
			if (b < c) {
				return b;
			} else {
				return c;
			}
		}
	}

	/**
	 * Midpoint of the largest and smallest component, using integer division. Example: 200, 100
	 * and 50 give (200 + 50) / 2 = 125.
	 */
	int midpointOfThree(int a, int b, int c) {
		return (maxOfThree(a, b, c) + minOfThree(a, b, c)) / 2;
	}

	/* ----------------------------------------------------------------------------------------- */
	private int convertBmpStream(File bmpFileName, OutputStream bOutStream, InputStream isBmpData,boolean toPrintInColor) {
		// Reads the pixel data left after the header and sends it. In black and white mode each
		// pixel gets the same threshold as in convertBmpToPackets; in color mode each pixel's gray
		// midpoint is kept and then dithered in 3x3 cells into the same 48-byte row layout. A
		// pixel buffer shorter than the loop expects throws an exception that this method does not
		// catch.
		int mask = 0x80;
		int setBit = 0x0;

		int extractFourByte[] = new int[4];

		try {
			InputStream inStream = isBmpData;

			int imageData[] = new int[imageWidth * imageHeight / 8];
			int index_imageData = 0;

			int bitPcount;
			if (isColor24) {// Are we dealing with a color image
				bitPcount = 3;
			} else {
				bitPcount = 4;
			}

			if (imageWidth != 384) {
				if (help) {
					Log.e(LOG_TAG, "File size not supported");
				}
				inStream.close();
				return BMP_FILE_ERROR;
			}

			if (help) {
				Log.d(LOG_TAG, ">>>>>>>> AFTER new size.....< 2 >....!");
			}

			byte buffer[] = new byte[8 * 1024];

			if (help) {
				Log.d(LOG_TAG, ">>>>>>>> AFTER new size.....< 2a >....!");
			}

			int readLen = 0;
			ByteBuffer bb = new ByteBuffer();
			while ((readLen = inStream.read(buffer)) >= 0) {
				bb.appendBytes(buffer, readLen);
			}
			int index_singleImage = dataOffset - 54;

			byte data[] = bb.getBuffer();

			if (help) {
				Log.d(LOG_TAG, ">>>>>>>> AFTER new size.....< 2b >....!");
			}

			int singleImageData[] = new int[imageWidth * imageHeight];

			for (int i_dataOffset = 0; i_dataOffset < imageWidth * imageHeight; i_dataOffset++) {

				extractFourByte[0] = data[index_singleImage];
				extractFourByte[1] = data[index_singleImage + 1];
				extractFourByte[2] = data[index_singleImage + 2];

				index_singleImage += bitPcount;

				// Color mode keeps the 0 to 255 gray value of each pixel for dithering and leaves
				// mask and setBit untouched.
				if(toPrintInColor) {
					int r = (extractFourByte[0] & 0xFF);
					int g = (extractFourByte[1] & 0xFF);
					int b = (extractFourByte[2] & 0xFF);
					int p = midpointOfThree(r,g,b);
					if(p < 0) {
						p = 0;
					}
					if(p > 255) {
						p = 255;
					}
					singleImageData[i_dataOffset] = p;
				} else {
					if ((extractFourByte[0] ^ 0xFF) > 100
							&& (extractFourByte[1] ^ 0xFF) > 100
							&& (extractFourByte[2] ^ 0xFF) > (100)) {
						setBit = setBit | mask;
					}

					mask >>= 1;

					if (mask == 0) {
						imageData[index_imageData++] = setBit;
						setBit = 0;
						mask = 0x80;
					}
				}
			} // End of for loop

			if (toPrintInColor) {
				// Dither the grayscale image in blocks of 3x3 pixels
				try {
					// Rounds the row count up to a multiple of 3 so the buffers cover whole cells.
					// Example: 100 rows become 102.
					int lineCount = imageHeight;
					if (imageHeight % 3 != 0) {
						lineCount += 3 - imageHeight % 3;
					}
					// bits is zero beyond the real image, and imageData is replaced by a buffer of
					// 48 bytes per rounded row.
					int bits[] = new int[lineCount * 384];
					imageData = new int[lineCount * 48];
					System.arraycopy(singleImageData, 0, bits, 0,
							singleImageData.length);

					ByteBuffer fullDitherStore = new ByteBuffer();
					int currentByteGet = 0;
					// imageHeight / 3 rounds down, so for 100 rows only 33 bands, 99 rows, are
					// dithered and row 99 of imageData stays zero.
					for (int band = 0; band < imageHeight / 3; band++) {
						ByteBuffer first3lineStore = new ByteBuffer();
						ByteBuffer second3lineStore = new ByteBuffer();
						ByteBuffer third3lineStore = new ByteBuffer();
						int byteNoPacked = 0;
						int encPart2 = 0x0;
						int encPart3 = 0x0;
						int encPart4 = 0x0;
						// Each pass handles one 3x3 cell, so a band holds 128 cells; bits[] has a
						// row stride of 384, so the offsets +384 and +768 reach the pixels below.
						for (int col = 0; col < imageWidth; col += 3) {
							// classifyPixelValue turns a 0 to 255 gray value into a level from 0 to 9.
							// Low values mean dark.
							int e0 = classifyPixelValue(bits[currentByteGet]);
							int e1 = classifyPixelValue(bits[currentByteGet + 1]);
							int e2 = classifyPixelValue(bits[currentByteGet + 2]);
							int e3 = classifyPixelValue(bits[currentByteGet + 384]);
							int e4 = classifyPixelValue(bits[currentByteGet + 385]);
							int e5 = classifyPixelValue(bits[currentByteGet + 386]);
							int e6 = classifyPixelValue(bits[currentByteGet + 768]);
							int e7 = classifyPixelValue(bits[currentByteGet + 769]);
							int e8 = classifyPixelValue(bits[currentByteGet + 770]);
							currentByteGet += 3;
							int[] encoded = encodePixelGroup(e0, e1, e2, e3, e4, e5, e6, e7, e8);
							int enc0 = encoded[0];
							int enc1 = encoded[1];
							int enc2 = encoded[2];
							// Eight cells fill 24 bits per cell row: cell k lands at shift 3k, so
							// cell 0 takes bits 23 to 21 and cell 7 bits 2 to 0. Every case does
							// the same thing, and the shift is always a multiple of 3 below 24.
							int shift = byteNoPacked % 24;
							switch (shift) {
							case 0:
								encPart2 |= enc0 >> shift;
								encPart3 |= enc1 >> shift;
								encPart4 |= enc2 >> shift;
								break;
							case 3:
								encPart2 |= enc0 >> shift;
								encPart3 |= enc1 >> shift;
								encPart4 |= enc2 >> shift;
								break;
							case 6:
								encPart2 |= enc0 >> shift;
								encPart3 |= enc1 >> shift;
								encPart4 |= enc2 >> shift;
								break;
							case 9:
								encPart2 |= enc0 >> shift;
								encPart3 |= enc1 >> shift;
								encPart4 |= enc2 >> shift;
								break;
							case 12:
								encPart2 |= enc0 >> shift;
								encPart3 |= enc1 >> shift;
								encPart4 |= enc2 >> shift;
								break;
							case 15:
								encPart2 |= enc0 >> shift;
								encPart3 |= enc1 >> shift;
								encPart4 |= enc2 >> shift;
								break;
							case 18:
								encPart2 |= enc0 >> shift;
								encPart3 |= enc1 >> shift;
								encPart4 |= enc2 >> shift;
								break;
							case 21:
								encPart2 |= enc0 >> shift;
								encPart3 |= enc1 >> shift;
								encPart4 |= enc2 >> shift;
								break;
							default:
								break;
							}
							byteNoPacked += 3;
							// After eight cells, or 24 pixels, each row's three bytes are written
							// most significant first and the accumulators restart; 128 cells give
							// 16 groups, or 48 bytes per row.
							if (byteNoPacked == 24) {
								first3lineStore.appendByte((byte) (0xff & encPart2 >> 16));
								second3lineStore.appendByte((byte) (0xff & encPart3 >> 16));
								third3lineStore.appendByte((byte) (0xff & encPart4 >> 16));
								first3lineStore.appendByte((byte) (0xff & encPart2 >> 8));
								second3lineStore.appendByte((byte) (0xff & encPart3 >> 8));
								third3lineStore.appendByte((byte) (0xff & encPart4 >> 8));
								first3lineStore.appendByte((byte) (0xff & encPart2));
								second3lineStore.appendByte((byte) (0xff & encPart3));
								third3lineStore.appendByte((byte) (0xff & encPart4));
								byteNoPacked = 0;
								encPart2 = 0;
								encPart3 = 0;
								encPart4 = 0;
							}
						}
						// skip the two other rows of this 3 row block
						currentByteGet += 768;
						// currentByteGet now points at the first pixel of the next band's top row.
						byte[] bLine1 = first3lineStore.getBuffer();
						byte[] bLine2 = second3lineStore.getBuffer();
						byte[] bLine3 = third3lineStore.getBuffer();
						if (help) {
							Log.d(LOG_TAG, "DITHER bLine1 = :" + bLine1.length);
							Log.d(LOG_TAG, "DITHER bLine2 = :" + bLine2.length);
							Log.d(LOG_TAG, "DITHER bLine3 = :" + bLine3.length);
						}
						// Rows are appended in cell-row order, so band b fills rows 3b, 3b + 1 and
						// 3b + 2 of imageData.
						fullDitherStore.appendBytes(bLine1);
						fullDitherStore.appendBytes(bLine2);
						fullDitherStore.appendBytes(bLine3);
					}
					byte[] ditherData = fullDitherStore.getBuffer();
					if (help) {
						Log.d(LOG_TAG, "DITHER Ends.... : " + ditherData.length
								+ ", LenExp: " + imageData.length);
					}
					// Turns the signed bytes back into ints from 0 to 255, the form
					// sendImagePackets reads.
					for (int i = 0; i < ditherData.length; i++) {
						imageData[i] = 0xff & ditherData[i];
					}
				} catch (Exception e) {
					if (help) {
						Log.e(LOG_TAG, "DIETHER RELATIVE IDEA FAILED....!");
						e.printStackTrace();
					}
					return FAILURE;
				}
			}
			try {
				if (inStream != null)
					inStream.close();
			} catch (Exception ex) {
			}
			// The stream is closed before sending because all pixel data is already in memory.
			int result = sendImagePackets(imageData, bOutStream);
			if (help) {
				Log.d("retvalue ", "" + result);
			}
			return result;
		} catch (IOException ex) {
			ex.printStackTrace();
			return FAILURE;
		}
	}

	/**
	 * Same line encoding, repeat counting and packet splitting as buildPacketsFromPixels, but each
	 * packet goes out through sendPacket as soon as it is complete, and the first non-SUCCESS
	 * result ends the image and is returned. Returns FAILURE if building a packet throws.
	 */
	private int sendImagePackets(int bitImgData[], OutputStream outStream) {
		int result = 0;

		// Packet header: start, command, sub command and data length
		int[] hdrData = new int[4];
		hdrData[0] = 0x8a;
		hdrData[1] = 0xc6;
		hdrData[2] = 0x94;
		int end = 0x0d;
		int[] endContainer = new int[2];

		int[] lineBuf = new int[48];
		int[] literalBuf = new int[48];
		int[] pendingLine = new int[290];
		int[] last_dataBuf = new int[290];
		int lastStart = 0; // length of the previous encoded line
		int currLen = 0;
		int[] packetData = new int[440];

		// Rows are walked from the last stored row, so the sending order matches
		// buildPacketsFromPixels.
		for (int h = imageHeight - 1; h >= 0; h--) {
			byte[] packet = null;
			byte[] packet2 = null;
			byte[] xorByte1 = null;
			byte[] packet4 = null;
			byte[] packet5 = null;
			byte[] xorByte2 = null;

			for (int k = 0; k < imageWidth / 8; k++) {
				lineBuf[k] = bitImgData[h * (imageWidth / 8) + k];
			}

			int zeroRun = 0; // run length of 0x00 bytes
			int ffRun = 0; // run length of 0xff bytes
			int literalCount = 0; // number of pending literal bytes
			int status = 0;
			int dataInx = 1;

			// Run length encoding of one image line:
			// 0x24 n <bytes> = literal bytes, 0x40 n = n times 0xff, 0x5e n = n times 0x00
			for (int i = 0; i < imageWidth / 8; i++) {
				int pc = lineBuf[i];
				if (pc == 0) {
					if (status == 0) {
						literalCount = 0;
						zeroRun = 1;
						ffRun = 0;
					} else if (status == 1) {
						if (literalCount != 0 && zeroRun == 2) {
							zeroRun++;
							last_dataBuf[dataInx++] = 0x24;
							last_dataBuf[dataInx++] = literalCount;
							for (int k = 0; k < literalCount; k++) {
								last_dataBuf[dataInx++] = literalBuf[k];
							}
							literalCount = 0;
							ffRun = 0;
						} else {
							zeroRun++;
						}
					} else if (status == 2) {
						if (literalCount != 0) {
							if (ffRun > 3) {
								last_dataBuf[dataInx++] = 0x24;
								last_dataBuf[dataInx++] = literalCount;
								for (int k = 0; k < literalCount; k++) {
									last_dataBuf[dataInx++] = literalBuf[k];
								}
								literalCount = 0;
								last_dataBuf[dataInx++] = 0x40;
								last_dataBuf[dataInx++] = ffRun;
								ffRun = 0;
								zeroRun = 1;
							} else {
								for (int k = 0; k < ffRun; k++) {
									literalBuf[literalCount + k] = 0xFF;
								}
								literalCount += ffRun;
								ffRun = 0;
								zeroRun = 1;
							}
						} else if (ffRun < 3) {
							zeroRun = 1;
							literalBuf[0] = 0xFF;
							literalBuf[1] = 0xFF;
							literalCount = ffRun;
							ffRun = 0;
						} else {
							last_dataBuf[dataInx++] = 0x40;
							last_dataBuf[dataInx++] = ffRun;
							zeroRun = 1;
							ffRun = 0;
						}
					} else {
						zeroRun = 1;
					}
					status = 1;
				} else if (pc == 0xff) {
					if (status == 0) {
						literalCount = 0;
						ffRun = 1;
						zeroRun = 0;
					} else if (status == 2) {
						if (literalCount != 0 && ffRun == 2) {
							ffRun++;
							last_dataBuf[dataInx++] = 0x24;
							last_dataBuf[dataInx++] = literalCount;
							for (int k = 0; k < literalCount; k++) {
								last_dataBuf[dataInx++] = literalBuf[k];
							}
							literalCount = 0;
							zeroRun = 0;
						} else {
							ffRun++;
						}
					} else if (status == 1) {
						if (literalCount != 0) {
							if (zeroRun > 3) {
								last_dataBuf[dataInx++] = 0x24;
								last_dataBuf[dataInx++] = literalCount;
								for (int k = 0; k < literalCount; k++) {
									last_dataBuf[dataInx++] = literalBuf[k];
								}
								literalCount = 0;
								last_dataBuf[dataInx++] = 0x5e;
								last_dataBuf[dataInx++] = zeroRun;
								zeroRun = 0;
								ffRun = 1;
							} else {
								for (int k = 0; k < zeroRun; k++) {
									literalBuf[literalCount + k] = 0x00;
								}
								literalCount += zeroRun;
								zeroRun = 0;
								ffRun = 1;
							}
						} else if (zeroRun < 3) {
							ffRun = 1;
							literalBuf[0] = 0;
							literalBuf[1] = 0;
							literalCount = zeroRun;
							zeroRun = 0;
						} else {
							last_dataBuf[dataInx++] = 0x5e;
							last_dataBuf[dataInx++] = zeroRun;
							ffRun = 1;
							zeroRun = 0;
						}
					} else {
						ffRun = 1;
					}
					status = 2;
				} else {
					if (status == 0) {
						literalCount = 1;
						ffRun = 0;
						zeroRun = 0;
						literalBuf[0] = pc;
					} else if (status == 1) {
						if (literalCount == 0) {
							if (zeroRun < 3) {
								literalBuf[0] = 0x00;
								if (zeroRun == 2) {
									literalBuf[1] = 0x00;
									literalBuf[2] = pc;
									literalCount = 3;
								} else {
									literalBuf[1] = pc;
									literalCount = 2;
								}
								zeroRun = 0;
								ffRun = 0;
							} else {
								last_dataBuf[dataInx++] = 0x5e;
								last_dataBuf[dataInx++] = zeroRun;
								literalBuf[0] = pc;
								zeroRun = 0;
								ffRun = 0;
								literalCount = 1;
							}
						} else if (zeroRun > 3) {
							last_dataBuf[dataInx++] = 0x24;
							last_dataBuf[dataInx++] = literalCount;
							for (int k = 0; k < literalCount; k++) {
								last_dataBuf[dataInx++] = literalBuf[k];
							}
							last_dataBuf[dataInx++] = 0x5e;
							last_dataBuf[dataInx++] = zeroRun;
							literalBuf[0] = pc;
							zeroRun = 0;
							ffRun = 0;
							literalCount = 1;
						} else {
							literalBuf[literalCount++] = 0x00;
							if (zeroRun == 2) {
								literalBuf[literalCount++] = 0x00;
							}
							literalBuf[literalCount++] = pc;
							zeroRun = 0;
							ffRun = 0;
						}
					} else if (status == 2) {
						if (literalCount == 0) {
							if (ffRun < 3) {
								literalBuf[0] = 0xff;
								if (ffRun == 2) {
									literalBuf[1] = 0xff;
									literalBuf[2] = pc;
									literalCount = 3;
								} else {
									literalBuf[1] = pc;
									literalCount = 2;
								}
								zeroRun = 0;
								ffRun = 0;
							} else {
								last_dataBuf[dataInx++] = 0x40;
								last_dataBuf[dataInx++] = ffRun;
								literalBuf[0] = pc;
								zeroRun = 0;
								ffRun = 0;
								literalCount = 1;
							}
						} else if (ffRun > 3) {
							last_dataBuf[dataInx++] = 0x24;
							last_dataBuf[dataInx++] = literalCount;
							for (int k = 0; k < literalCount; k++) {
								last_dataBuf[dataInx++] = literalBuf[k];
							}
							last_dataBuf[dataInx++] = 0x40;
							last_dataBuf[dataInx++] = ffRun;
							literalBuf[0] = pc;
							zeroRun = 0;
							ffRun = 0;
							literalCount = 1;
						} else {
							literalBuf[literalCount++] = 0xff;
							if (ffRun == 2) {
								literalBuf[literalCount++] = 0xff;
							}
							literalBuf[literalCount++] = pc;
							zeroRun = 0;
							ffRun = 0;
						}
					} else if (status == 3) {
						literalBuf[literalCount++] = pc;
						ffRun = 0;
						zeroRun = 0;
					}
					status = 3;
				}
			} // for ends

			if (status == 1) {
				if (literalCount != 0) {
					if (zeroRun > 2) {
						last_dataBuf[dataInx++] = 0x24;
						last_dataBuf[dataInx++] = literalCount;
						for (int x = 0; x < literalCount; x++) {
							last_dataBuf[dataInx++] = literalBuf[x];
						}
						last_dataBuf[dataInx++] = 0x5e;
						last_dataBuf[dataInx++] = zeroRun;
					} else {
						last_dataBuf[dataInx++] = 0x24;
						last_dataBuf[dataInx++] = literalCount + zeroRun;
						for (int x = 0; x < literalCount; x++) {
							last_dataBuf[dataInx++] = literalBuf[x];
						}
						last_dataBuf[dataInx++] = 0x00;
						if (zeroRun == 2)
							last_dataBuf[dataInx++] = 0x00;
					}
				} else if (zeroRun > 2) {
					last_dataBuf[dataInx++] = 0x5e;
					last_dataBuf[dataInx++] = zeroRun;
				} else {
					last_dataBuf[dataInx++] = 0x24;
					last_dataBuf[dataInx++] = zeroRun;
					last_dataBuf[dataInx++] = 0x00;
					if (zeroRun == 2)
						last_dataBuf[dataInx++] = 0x00;
				}
			} else if (status != 2) {
				last_dataBuf[dataInx++] = 0x24;
				last_dataBuf[dataInx++] = literalCount;
				for (int x = 0; x < literalCount; x++) {
					last_dataBuf[dataInx++] = literalBuf[x];
				}
			} else if (literalCount != 0) {
				if (ffRun > 2) {
					last_dataBuf[dataInx++] = 0x24;
					last_dataBuf[dataInx++] = literalCount;
					for (int x = 0; x < literalCount; x++) {
						last_dataBuf[dataInx++] = literalBuf[x];
					}
					last_dataBuf[dataInx++] = 0x40;
					last_dataBuf[dataInx++] = ffRun;
				} else {
					last_dataBuf[dataInx++] = 0x24;
					last_dataBuf[dataInx++] = literalCount + ffRun;
					for (int x = 0; x < literalCount; x++) {
						last_dataBuf[dataInx++] = literalBuf[x];
					}
					last_dataBuf[dataInx++] = 0xff;
					if (ffRun == 2)
						last_dataBuf[dataInx++] = 0xff;
				}
			} else if (ffRun > 2) {
				last_dataBuf[dataInx++] = 0x40;
				last_dataBuf[dataInx++] = ffRun;
			} else {
				last_dataBuf[dataInx++] = 0x24;
				last_dataBuf[dataInx++] = ffRun;
				last_dataBuf[dataInx++] = 0xff;
				if (ffRun == 2)
					last_dataBuf[dataInx++] = 0xff;
			}
			last_dataBuf[dataInx++] = 0x25;

			int lineLength = dataInx;

			// Is this line identical to the previous one?
			boolean mark = false;
			if (lastStart == lineLength) {
				mark = true;
				for (int j = 1; j < lineLength; j++) {
					if (pendingLine[j] != last_dataBuf[j]) {
						mark = false;
						break;
					}
				}
			}

			if (!mark) {
				if (lastStart != 0) {
					// Packet boundaries follow the same 240-byte rule, so for the same bit rows
					// the printer gets the same packets whether an image is printed directly or
					// through bGenerateBmpPackets and iBmpPrint.
					if ((currLen + lastStart) > MAX_PACKET_SIZE) {
						hdrData[3] = currLen;
						try {
							packet4 = new byte[hdrData.length];
							for (int i = 0; i < hdrData.length; i++) {
								packet4[i] = (byte) hdrData[i];
							}
							if (help) {
								String debugData = String.format(" dataInx: %d %X, hdrData[3]: %d %X ",
										currLen, currLen, hdrData[3], hdrData[3]);
								String packetInfo = "\n>> packet4: " + HexString.bufferToHex(packet4);
								Log.e(LOG_TAG, ">> Packet Info : " + debugData + packetInfo);
							}
							int checkByte = xorChecksum(packetData, currLen)
									^ end ^ currLen ^ PACKET_END;
							packet5 = new byte[currLen];
							for (int i = 0; i < currLen; i++) {
								packet5[i] = (byte) packetData[i];
							}
							endContainer[0] = PACKET_END;
							endContainer[1] = checkByte;
							xorByte2 = new byte[2];
							for (int i = 0; i < 2; i++) {
								xorByte2[i] = (byte) endContainer[i];
							}
						} catch (Exception ex) {
							return FAILURE;
						}
						currLen = 0;
					}

					System.arraycopy(pendingLine, 0, packetData, currLen, lastStart);
					currLen = currLen + lastStart;
				}

				lastStart = lineLength;

				// copy the new value to old array
				for (int i = 0; i < lineLength; i++) {
					pendingLine[i] = last_dataBuf[i];
				}
				// slot 0 holds the repeat count of the line
				pendingLine[0] = 1;

			} else {
				lastStart = lineLength;
				// Same cap of 60 repeats per line entry as in buildPacketsFromPixels.
				if (pendingLine[0] >= 60) {
					if ((currLen + lastStart) > MAX_PACKET_SIZE) {
						hdrData[3] = currLen;
						try {
							packet = new byte[hdrData.length];
							for (int i = 0; i < hdrData.length; i++) {
								packet[i] = (byte) hdrData[i];
							}
							if (help) {
								Log.e(LOG_TAG, ">> iBmpPacketMaxSize : 240");
								String debugData = String.format(" dataInx: %d %X, hdrData[3]: %d %X ",
										currLen, currLen, hdrData[3], hdrData[3]);
								String packetInfo = "\n>> packet: " + HexString.bufferToHex(packet);
								Log.e(LOG_TAG, ">> Packet Info : " + debugData + packetInfo);
							}
							int checkByte = xorChecksum(packetData, currLen)
									^ end ^ currLen ^ PACKET_END;
							packet2 = new byte[currLen];
							for (int i = 0; i < currLen; i++) {
								packet2[i] = (byte) packetData[i];
							}
							endContainer[0] = PACKET_END;
							endContainer[1] = checkByte;
							xorByte1 = new byte[2];
							for (int i = 0; i < 2; i++) {
								xorByte1[i] = (byte) endContainer[i];
							}
						} catch (Exception ex) {
							return FAILURE;
						}
						currLen = 0;
					}
					System.arraycopy(pendingLine, 0, packetData, currLen, lastStart);
					currLen = currLen + lastStart;
					pendingLine[0] = 0;
				}
				pendingLine[0]++;
			}

			if (help) {
				byte[] currLine = new byte[lineLength];
				for (int i = 0; i < lineLength; i++) {
					currLine[i] = (byte) last_dataBuf[i];
				}
				String lineNo = String.format("<%4d>", h + 1);
				Log.d(LOG_TAG, "CurrLine " + lineNo + " : " + HexString.bufferToHex(currLine));
			}

			int lenghtLog = 0;
			if (packet != null && packet.length > 0)
				lenghtLog += packet.length;
			if (packet2 != null && packet2.length > 0)
				lenghtLog += packet2.length;
			if (xorByte1 != null && xorByte1.length > 0)
				lenghtLog += xorByte1.length;
			if (packet4 != null && packet4.length > 0)
				lenghtLog += packet4.length;
			if (packet5 != null && packet5.length > 0)
				lenghtLog += packet5.length;
			if (xorByte2 != null && xorByte2.length > 0)
				lenghtLog += xorByte2.length;

			byte[] finalPacket = new byte[lenghtLog];
			lenghtLog = 0;
			if (packet != null && packet.length > 0) {
				System.arraycopy(packet, 0, finalPacket, lenghtLog, packet.length);
				lenghtLog += packet.length;
			}
			if (packet2 != null && packet2.length > 0) {
				System.arraycopy(packet2, 0, finalPacket, lenghtLog, packet2.length);
				lenghtLog += packet2.length;
			}
			if (xorByte1 != null && xorByte1.length > 0) {
				System.arraycopy(xorByte1, 0, finalPacket, lenghtLog, xorByte1.length);
				lenghtLog += xorByte1.length;
			}
			if (packet4 != null && packet4.length > 0) {
				System.arraycopy(packet4, 0, finalPacket, lenghtLog, packet4.length);
				lenghtLog += packet4.length;
			}
			if (packet5 != null && packet5.length > 0) {
				System.arraycopy(packet5, 0, finalPacket, lenghtLog, packet5.length);
				lenghtLog += packet5.length;
			}
			if (xorByte2 != null && xorByte2.length > 0) {
				System.arraycopy(xorByte2, 0, finalPacket, lenghtLog, xorByte2.length);
				lenghtLog += xorByte2.length;
			}
			// As in buildPacketsFromPixels, the trailing check byte is left off before sending.
			if (finalPacket != null && finalPacket.length > 0) {
				byte[] toSend = new byte[finalPacket.length - 1];
				System.arraycopy(finalPacket, 0, toSend, 0, finalPacket.length - 1);
				int sent = sendPacket(outStream, toSend);
				if (sent != SUCCESS) {
					return sent;
				}
			}
		} // End of for .... h

		// ******************************* Last Dump Part ******************* //

		boolean mark = false;
		// Final flush of the line still held in pendingLine. Sizes are handled the same way as at
		// the end of buildPacketsFromPixels.
		if ((currLen + lastStart) > MAX_PACKET_SIZE) {
			mark = true;
		}

		// Fits: one final packet carries the collected bytes and the pending line.
		if (!mark) {
			if (help) {
				Log.e(LOG_TAG, ">>>>>>>>>>>>>> Old Way......");
			}
			System.arraycopy(pendingLine, 0, packetData, currLen, lastStart);
			int dataLen = currLen + lastStart;
			hdrData[3] = dataLen;
			byte[] b1;
			byte[] b2;
			byte[] b3;
			try {
				b1 = new byte[hdrData.length];
				for (int i = 0; i < hdrData.length; i++) {
					b1[i] = (byte) hdrData[i];
				}
				if (help) {
					String debugData = String.format("LastOne "
							+ "old_Ln: %d, dataInx: %d %X, "
							+ "hdrData[3]: %d %X ", lastStart, dataLen, dataLen,
							hdrData[3], hdrData[3]);
					String packetInfo = "\n>> packet4: " + HexString.bufferToHex(b1);
					Log.e(LOG_TAG, ">> Packet Info : " + debugData + packetInfo);
				}
				int checkByte = xorChecksum(packetData, dataLen) ^ end
						^ dataLen ^ PACKET_END;
				b2 = new byte[dataLen];
				for (int i = 0; i < dataLen; i++) {
					b2[i] = (byte) packetData[i];
				}
				endContainer[0] = PACKET_END;
				endContainer[1] = checkByte;
				b3 = new byte[2];
				for (int i = 0; i < 2; i++) {
					b3[i] = (byte) endContainer[i];
				}
			} catch (Exception ex) {
				return FAILURE;
			}
			int lenghtLog = 0;
			if (b1 != null && b1.length > 0) {
				lenghtLog += b1.length;
			}
			if (b2 != null && b2.length > 0) {
				lenghtLog += b2.length;
			}
			if (b3 != null && b3.length > 0) {
				lenghtLog += b3.length;
			}
			byte[] finalPacket2 = new byte[lenghtLog];
			lenghtLog = 0;
			if (b1 != null && b1.length > 0) {
				System.arraycopy(b1, 0, finalPacket2, lenghtLog, b1.length);
				lenghtLog += b1.length;
			}
			if (b2 != null && b2.length > 0) {
				System.arraycopy(b2, 0, finalPacket2, lenghtLog, b2.length);
				lenghtLog += b2.length;
			}
			if (b3 != null && b3.length > 0) {
				System.arraycopy(b3, 0, finalPacket2, lenghtLog, b3.length);
				lenghtLog += b3.length;
			}
			if (finalPacket2 != null && finalPacket2.length > 0) {
				byte[] toSend = new byte[finalPacket2.length - 1];
				System.arraycopy(finalPacket2, 0, toSend, 0, finalPacket2.length - 1);
				result = sendPacket(outStream, toSend);
				if (help) {
					Log.d(LOG_TAG, "ret : " + result);
				}
			}
			return result;
		}

		// Does not fit: the collected bytes are sent first, and the pending line follows only if
		// that send succeeded.
		hdrData[3] = currLen;
		byte[] b1;
		byte[] b2;
		byte[] b3;
		try {
			b1 = new byte[hdrData.length];
			for (int i = 0; i < hdrData.length; i++) {
				b1[i] = (byte) hdrData[i];
			}
			if (help) {
				String debugData = String.format("LastOne "
						+ "old_Ln: %d, dataInx: %d %X, "
						+ "hdrData[3]: %d %X ", lastStart, currLen, currLen,
						hdrData[3], hdrData[3]);
				String packetInfo = "\n>> packet4: " + HexString.bufferToHex(b1);
				Log.e(LOG_TAG, ">> Packet Info : " + debugData + packetInfo);
			}
			int checkByte = xorChecksum(packetData, currLen) ^ end
					^ currLen ^ PACKET_END;
			b2 = new byte[currLen];
			for (int i = 0; i < currLen; i++) {
				b2[i] = (byte) packetData[i];
			}
			endContainer[0] = PACKET_END;
			endContainer[1] = checkByte;
			b3 = new byte[2];
			for (int i = 0; i < 2; i++) {
				b3[i] = (byte) endContainer[i];
			}
		} catch (Exception ex) {
			return FAILURE;
		}
		int lenghtLog = 0;
		if (b1 != null && b1.length > 0) {
			lenghtLog += b1.length;
		}
		if (b2 != null && b2.length > 0) {
			lenghtLog += b2.length;
		}
		if (b3 != null && b3.length > 0) {
			lenghtLog += b3.length;
		}
		byte[] finalPacket2 = new byte[lenghtLog];
		lenghtLog = 0;
		if (b1 != null && b1.length > 0) {
			System.arraycopy(b1, 0, finalPacket2, lenghtLog, b1.length);
			lenghtLog += b1.length;
		}
		if (b2 != null && b2.length > 0) {
			System.arraycopy(b2, 0, finalPacket2, lenghtLog, b2.length);
			lenghtLog += b2.length;
		}
		if (b3 != null && b3.length > 0) {
			System.arraycopy(b3, 0, finalPacket2, lenghtLog, b3.length);
			lenghtLog += b3.length;
		}
		if (finalPacket2 != null && finalPacket2.length > 0) {
			byte[] toSend = new byte[finalPacket2.length - 1];
			System.arraycopy(finalPacket2, 0, toSend, 0, finalPacket2.length - 1);
			result = sendPacket(outStream, toSend);
			if (help) {
				Log.d(LOG_TAG, "ret : " + result);
			}
		}
		if (result != SUCCESS) {
			return result;
		}

		if (help) {
			Log.e(LOG_TAG, ">>>>>>>>>>>>>> NEW Way 2......");
		}

		// The pending line alone forms the last packet, copied to the start of packetData.
		System.arraycopy(pendingLine, 0, packetData, 0, lastStart);
		int dataLen = lastStart;
		hdrData[3] = dataLen;
		byte[] b4;
		byte[] b5;
		byte[] b6;
		try {
			b4 = new byte[hdrData.length];
			for (int i = 0; i < hdrData.length; i++) {
				b4[i] = (byte) hdrData[i];
			}
			if (help) {
				String debugData = String.format("LastOne "
						+ "old_Ln: %d, dataInx: %d %X, "
						+ "hdrData[3]: %d %X ", lastStart, dataLen, dataLen,
						hdrData[3], hdrData[3]);
				String packetInfo = "\n>> packet4: " + HexString.bufferToHex(b4);
				Log.e(LOG_TAG, ">> Packet Info : " + debugData + packetInfo);
			}
			int checkByte = xorChecksum(packetData, dataLen) ^ end
					^ dataLen ^ PACKET_END;
			b5 = new byte[dataLen];
			for (int i = 0; i < dataLen; i++) {
				b5[i] = (byte) packetData[i];
			}
			endContainer[0] = PACKET_END;
			endContainer[1] = checkByte;
			b6 = new byte[2];
			for (int i = 0; i < 2; i++) {
				b6[i] = (byte) endContainer[i];
			}
		} catch (Exception ex) {
			return FAILURE;
		}
		lenghtLog = 0;
		if (b4 != null && b4.length > 0) {
			lenghtLog += b4.length;
		}
		if (b5 != null && b5.length > 0) {
			lenghtLog += b5.length;
		}
		if (b6 != null && b6.length > 0) {
			lenghtLog += b6.length;
		}
		byte[] finalPacket3 = new byte[lenghtLog];
		lenghtLog = 0;
		if (b4 != null && b4.length > 0) {
			System.arraycopy(b4, 0, finalPacket3, lenghtLog, b4.length);
			lenghtLog += b4.length;
		}
		if (b5 != null && b5.length > 0) {
			System.arraycopy(b5, 0, finalPacket3, lenghtLog, b5.length);
			lenghtLog += b5.length;
		}
		if (b6 != null && b6.length > 0) {
			System.arraycopy(b6, 0, finalPacket3, lenghtLog, b6.length);
			lenghtLog += b6.length;
		}
		if (finalPacket3 != null && finalPacket3.length > 0) {
			byte[] toSend = new byte[finalPacket3.length - 1];
			System.arraycopy(finalPacket3, 0, toSend, 0, finalPacket3.length - 1);
			result = sendPacket(outStream, toSend);
			if (help) {
				Log.d(LOG_TAG, "ret : " + result);
			}
		}
		return result;
	}

	/**
	 * Splits on '\n' by hand, keeping empty segments, and turns each segment into a fixed row of
	 * 42 or 24 bytes. Example: "AB\n" gives "AB" and an empty segment, so two rows, the second all
	 * spaces.
	 */
	private static byte[][] splitLinesToRows(String textToPrint, boolean fontOrientation) {

		int fromIndex = 0;
		int newlineIndex = 0;
		Vector<String> blocks = new Vector<String>();
		for (;;) {
			newlineIndex = textToPrint.indexOf('\n', fromIndex);
			if (newlineIndex == -1) {
				newlineIndex = textToPrint.length();
			}
			blocks.addElement(textToPrint.substring(fromIndex, newlineIndex));
			if (newlineIndex == textToPrint.length()) {
				break;
			}
			fromIndex = newlineIndex + 1;
		}
		if (fontOrientation) {
			return vectorToByteRows(blocks, (byte) 42);
		}
		else {
			return vectorToByteRows(blocks, (byte) 24);
		}

	}

	/**
	 * Rows are cropped or padded with spaces to rowLen. Example: "HELLO" at 24 gives 5 text bytes
	 * and 19 spaces.
	 */
	private static byte[][] vectorToByteRows(Vector<String> blocks, byte rowLen) {
		byte rows[][] = new byte[blocks.size()][rowLen];
		for (int x = 0; x < rows.length; x++) {
			byte buf[] = blocks.elementAt(x).getBytes();
			int copyLength = buf.length;
			if (copyLength > rowLen) {
				copyLength = rowLen;
			}// Crop it
			System.arraycopy(buf, 0, rows[x], 0, copyLength);
			for (int y = (rowLen - 1); y >= copyLength; y--) {
				rows[x][y] = (byte) 0x20;
			}
		}
		return rows;
	}

	/**
	 * Unlike splitText it neither pads nor handles empty input: an empty string gives zero chunks,
	 * so the last assignment uses index -1 and throws ArrayIndexOutOfBoundsException.
	 */
	private static String[] chunkString(String toSplit, int chunkSize) {
		final int length = toSplit.length();
		int numOfChunks = (int) Math.ceil((double) length / chunkSize);
		String[] splitString = new String[numOfChunks];
		int offset = 0;
		for (int x = 0; x < numOfChunks - 1; x++) {
			splitString[x] = toSplit.substring(offset, offset + chunkSize);
			offset += chunkSize;
		}
		splitString[numOfChunks - 1] = toSplit.substring(offset);
		return splitString;
	}

	/**
	 * Builds the frames loopToPrint sends for one text element. The text is cut into rows of 42
	 * characters when stTextData is true and 24 otherwise, with no newline handling, each row gets
	 * the font byte in front, and groups of noOfRowsInPacket rows are framed by frameRow. For
	 * reversed fonts the frame order is turned around while the rows inside each frame keep their
	 * order.
	 */
	private byte[][] getPrintCommands(String stData, byte bData,
			byte noOfRowsInPacket, boolean stTextData) {
		if (help) {
			Log.e(LOG_TAG, ">>>getPrintCommands : \n"+ HexString.bufferToHex(stData.getBytes()));
		}
		String temp = "";
		String[] textToPrint = null;
		if (stTextData) {
			textToPrint = chunkString(stData, 42);
		} else {
			textToPrint = chunkString(stData, 24);
		}

		byte[][] rowList = new byte[textToPrint.length][];
		if (help) {
			Log.e(LOG_TAG, "No of Lines :" + rowList.length);
		}
		for (int u = 0; u < rowList.length; u++) {
			rowList[u] = textToPrint[u].getBytes();
			if (help) {
				Log.e(LOG_TAG, "<" + u + "> Line data :"
						+ new String(rowList[u]));
			}
		}

		byte[] temp2 = filledArray(rowList.length, bData);

		for (int u = 0; u < rowList.length; u++) {
			rowList[u] = prependByte(temp2[u], rowList[u]);
		}

		final int numRows = rowList.length;
		int rowCount = 0;
		byte[][] packets = null;

		// Example: 10 rows at 4 per packet give 3 packets holding 4, 4 and 2 rows; the last packet
		// takes whatever is left.
		int TOTAL_PACKETS = numRows / noOfRowsInPacket;
		if (numRows % noOfRowsInPacket != 0) {
			TOTAL_PACKETS++;
		}

		packets = new byte[TOTAL_PACKETS][];
		rowCount = 0;
		for (int i = 0; i < TOTAL_PACKETS; i++) {
			byte numRowsInPacket;
			if (i == TOTAL_PACKETS - 1) {
				numRowsInPacket = (byte) (numRows - rowCount);
			} else {
				numRowsInPacket = noOfRowsInPacket;
			}

			ByteBuffer b = new ByteBuffer();
			for (int j = 0; j < numRowsInPacket; j++) {
				b.appendBytes(rowList[rowCount]);

				rowCount++;
			}

			packets[i] = frameRow(b.getBuffer());
			if (help) {
				Log.d(LOG_TAG, "Packet : " + "<" + i + "> : "+ HexString.bufferToHex(packets[i]));
			}
		}

		if (getFontOrientation(bData)) { // reverse it for reverse
			// orientation
			byte tmp1[][] = new byte[TOTAL_PACKETS][];
			for (int pg1 = 0, pg2 = TOTAL_PACKETS - 1; pg1 < TOTAL_PACKETS; pg1++, pg2--) {
				tmp1[pg2] = packets[pg1];
			}
			packets = tmp1;
		}

		return packets;
	}

	private static boolean getFontOrientation(byte font) {// Using bit mask to
		// determine if font
		// is rotated (1) or
		// not (0)

		if (help) {
			Log.d(LOG_TAG, "getFontOrientation Font : " + font);
		}
		// Clearing bits 0 to 3 and bit 5 leaves 0xD0 for bytes 0xD0 to 0xDF and 0xF0 to 0xFF.
		// Example: 0xD3 gives 0xD0 and true, while 0x93 gives 0x90 and false.
		int temp = (font & 0xFF);

		if ((temp & ~(0x2F)) == 0xD0) {
			if (help) {
				Log.d(LOG_TAG, "getFontOrientation True: " + temp);
			}
			return true;
		}

		if (help) {
			Log.d(LOG_TAG, "getFontOrientation False : " + temp);
		}

		return false;
	}

	/**
	 * The frame is FRAME_START, FRAME_SECOND_BYTE, the data and PACKET_END, so it is three bytes
	 * longer than buf; no length byte is included.
	 */
	private byte[] frameRow(byte[] buf) {// Similar to prependByte
		byte[] finalBuf = new byte[buf.length + 3];// Start Stop
		// Code(1)+length+End
		// Code(1)
		finalBuf[0] = FRAME_START;
		finalBuf[1] = FRAME_SECOND_BYTE;
		System.arraycopy(buf, 0, finalBuf, 2, buf.length);
		finalBuf[finalBuf.length - 1] = PACKET_END;
		return finalBuf;
	}

	/**
	 * Returns a new array one byte longer, with prefix first; used to put the font byte in front
	 * of each row.
	 */
	private static byte[] prependByte(byte prefix, byte[] orig) {
		byte[] result = new byte[orig.length + 1];
		result[0] = prefix;
		System.arraycopy(orig, 0, result, 1, orig.length);
		return result;
	}

	/**
	 * Array of len copies of b; getPrintCommands uses it to give every row the same font byte.
	 */
	private static byte[] filledArray(int len, byte b) {
		byte buff[] = new byte[len];
		for (int x = 0; x < buff.length; x++) {
			buff[x] = b;
		}
		return buff;
	}

	/**
	 * Every slot refers to the same framed array: the large normal font byte 0x90 followed by
	 * spaces.
	 */
	private byte[][] buildBlankLines(short iNumberOfLines) {
		byte[][] result = new byte[iNumberOfLines][];
		byte[] buf = frameRow(new byte[] { (byte) 0x90, 0x20, 0x20, 0x20,
				0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20,
				0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20,
				0x20 });
		for (int x = 0; x < result.length; x++) {
			result[x] = buf;
		}
		return result;
	}

	/**
	 * One queued print request: a device font byte plus either text or a padded binary row.
	 */
	private class PrintElement {
		public byte font;

		public String text;

		/**
		 * Set from the small-font flag, so true means 42 columns rather than a rotated font;
		 * reversal comes from font through getFontOrientation.
		 */
		public boolean rotated;

		// Raw data for binary (non text) elements
		public byte[] binaryData;
		{
			binaryData = null;
		}

		public boolean isText;
		{
			isText = true;
		}
	}
}
