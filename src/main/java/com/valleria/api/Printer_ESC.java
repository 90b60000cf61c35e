package com.valleria.api;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

public class Printer_ESC {
	private static final String logTag = "Sample SDK Printer-ESC";
	private int lastReturnCode = 0;
	/**
	 * Read once when the class loads, so later changes to Setup.help have no effect here.
	 */
	private static volatile boolean help = Setup.help;/** < Used as On/Off flag for the In APK debugging and log generator */
	private OutputStream out;
	private InputStream in;
	int bmpSignature = 0;
	int bmpFileSize = 0;
	int bmpDataOffset = 0;
	int bmpHeaderSize = 0;
	int bmpWidth = 0;
	int bmpHeight = 0;
	int bmpBitsPerPixel = 0;
	int bmpImageSize = 0;
	boolean bmpIsColor24 = false;
	
	int fileSignature = 0;
	int fileDeclaredSize = 0;
	int fileDataOffset = 0;
	int fileHeaderSize = 0;
	int fileWidth = 0;
	int fileHeight = 0;
	int fileBitsPerPixel = 0;
	int fileImageSize = 0;
	boolean fileIsColor24 = false;
	
	/**
	 * @name RETURN MESSAGES
	 * @brief The messages, which may come as <br> 
	 * 1.) Return value <br>
	 * 2.) Error code from a call back function
	 */
	public static final int SUCCESS = 0; /**< Success */
	/**
	 * Status codes are negative. SUCCESS is 0, and each error code is returned by parseStatusByte
	 * for a matching printer status byte.
	 */
	public static final int PAPER_OUT = -2; /**< Paper out */
	public static final int PLATEN_OPEN = -3; /**< Printer lid is opened */
	public static final int FAILURE = -1; /**< Unknown error occurred, Please try again after sometime */
	public static final int HIGH_HEADTEMP = -4; /**< Head of the printer is too hot, please wait for sometime */
	public static final int BMP_FILE_ERROR = -9; /**< Provided file does not exist or is not in a bmp format */ 
	public static final int LOW_HEADTEMP = -5; /**< Head of the printer is too cool please wait for a while */
	public static final int IMPROPER_VOLTAGE = -7; /**< Unstaiblized or improper supply voltage */
	public static final int NO_DATA = -8; /**< Data is not sufficient */
	public static final int PACKET_ERROR = -6; /**< Corrupted command */
	
	public static final int PARAM_ERROR = -10; /**< Invalid parameters or parameter value specified */
	public static final int NO_RESPONSE = -11; /**< Not able to get response from printer */
	public static final int NOT_ACTIVATED = -50; /**< Application is not activated, Please check it and try again */
	public static final int DEMO_VERSION = -51; /**< Function call not allowed, This version (activated) is Demo version */
	public static final int NOT_SUPPORTED = -52; /**< Requested function is not supported on this device */
	public static final int INVALID_DEVICE_ID = -53; /**< Device ID is different from one which is provided by the vendor */
	
	/**
	 * Shares the value -11 with NO_RESPONSE.
	 */
	public static final int DEVICE_SERIAL_NUMBER = -11; /**< To get device serial number */
	public static final int DEVICE_FIRMWARE_VERSION = -12; /**< To get device firmware version */
	
	public static final int BARCODE_POSITION_TOP = -13; /**< To position the barcode on the top of the print area */
	public static final int BARCODE_POSITION_BOTTOM = -14; /**< To position the barcode on the bottom of the print area */
	public static final int BARCODE_POSITION_DEFAULT = -15; /**< To position the barcode with default print area */

	private static final int PAGE_MODE_OFF = -16; /**< To turn page mode off */
	private static final int PAGE_MODE_ON = -17; /**< To turn page mode on */
	
	private static final int JUSTIFY_LEFT = -18; /**< To justify the data to the left side of the paper */
	private static final int JUSTIFY_RIGHT = -19; /**< To justify the data to the right side of the paper */
	private static final int JUSTIFY_CENTER = -20; /**< To justify the data in the center of the paper */
	
	public static final int BARCODE_2OF5_COMPRESSED = -21; /**< To print compressed 2of5 barcode */
	public static final int BARCODE_2OF5_UNCOMPRESSED = -22; /**< To print uncompressed 2of5 barcode */
	
	public static final int BARCODE_3OF9_COMPRESSED = -24; /**< To print compressed 3of9 barcode */
	public static final int BARCODE_3OF9_UNCOMPRESSED = -25; /**< To print uncompressed 3of9 barcode */
	public static final int BARCODE_EAN13_STANDARD = -26; /**< To print EAN-13 standard barcode */
	
	public static final int FONT_DEFAULT_16X16 = -27; /**< To set default font of size 16x16 */
	public static final int FONT_DEFAULT_8X16 = -28; /**< To set default font of size 8x16 */
	public static final int FONT_SET_INVERSE_PRINT = -29; /**< To set inverse printing */
	public static final int FONT_SET_REVERSE_PRINT = -30; /**< To set reverse printing */
	public static final int FONT_SET_DOUBLE_HEIGHT = -31; /**< To print double height characters */
	public static final int FONT_SET_UNDERLINE = -32; /**< To underline all the characters */
	
	public static final int STYLE_UNDERLINE = -33; /**< To underline the text */
	public static final int STYLE_INVERSE = -34; /**< To print text in inverse */
	public static final int STYLE_REVERSE_180 = -35; /**< To print text in reverse 180 degree */
	
	public static final int FEED_IN_MILLIMETER = -36; /**< To specify feed range in dots */
	public static final int FEED_IN_LINES = -37; /**< To specify feed range in number of lines */
	
	Setup setup;
	private Timer junkTimer;
	private TimerTask junkTimerTask;
	private long junkTimeout = 200;
	private volatile boolean junkFlushed = false;
	private JunkFlushThread junkThread;
	
	private static Timer responseTimer;
	private TimerTask responseTimerTask;
	private long responseTimeout = 6000;
	private static volatile boolean responseTimedOut = false;
	
	private static final byte[] horizontalTabCommand = { (byte) 0x09 };
	private static final byte[] lineFeedCommand = { (byte) 0x0A };
	private static final byte[] formFeedCommand = { (byte) 0x0C };
	private static final byte[] carriageReturnCommand = { (byte) 0x0D };
	private static final byte[] clearBufferCommand = { (byte) 0x18 };
	private static final byte[] diagnosisCommand = { (byte) 0x10, (byte) 0x04, (byte) 0x01 };
	private static final byte[] pageModeFormFeedCommand = { (byte) 0x1B, (byte) 0x0C };
	private static final byte[] fontPropertiesCommand = { (byte) 0x1B, (byte) 0x21 };
	private static final byte[] bmpPrintCommand = { (byte) 0x12, (byte) 0x56 };
	private static final byte[] underlineCommand = { (byte) 0x1B, (byte) 0x2D };
	private static final byte[] defaultLineSpacingCommand = { (byte) 0x1B, (byte) 0x32 };
	private static final byte[] lineSpacingCommand = { (byte) 0x1B, (byte) 0x33 };
	/**
	 * This command is two commands in one write: the printer reset, followed by a 1D 61 01
	 * sequence.
	 */
	private static final byte[] resetCommand = { (byte) 0x1B, (byte) 0x40, (byte) 0x1D, (byte) 0x61, (byte) 0x01 };
	private static final byte[] feedDotsCommand = { (byte) 0x1B, (byte) 0x4A };
	private static final byte[] pageModeOnCommand = { (byte) 0x1B, (byte) 0x4C };
	private static final byte[] pageModeOffCommand = { (byte) 0x1B, (byte) 0x53 };
	private static final byte[] printDirectionCommand = { (byte) 0x1B, (byte) 0x54 };
	private static final byte[] paperStatusCommand = { (byte) 0x1B, (byte) 0x76 };
	private static final byte[] justifyCommand = { (byte) 0x1B, (byte) 0x61 };
	private static final byte[] panelButtonCommand = { (byte) 0x1B, (byte) 0x63, (byte) 0x35 };
	private static final byte[] feedLinesCommand = { (byte) 0x1B, (byte) 0x64 };
	private static final byte[] printTestCommand = { (byte) 0x12, (byte) 0x54 };
	
	private static final byte[] reverseTextCommand = { (byte) 0x1B, (byte) 0x7B };
	private static final byte[] invertCommand = { (byte) 0x1D, (byte) 0x42 };

	private static final byte[] barcodeTextPositionCommand = { (byte) 0x1D, (byte) 0x48 };
	private static final byte[] deviceInfoCommand = { (byte) 0x1D, (byte) 0x49 };
	private static final byte[] autoStatusCommand = { (byte) 0x1D, (byte) 0x61 };
	private static final byte[] barcodeHeightCommand = { (byte) 0x1D, (byte) 0x68 };
	private static final byte[] barcodePrintCommand = { (byte) 0x1D, (byte) 0x6B };

	/**
	 * @param Setup
	 *            setup - Setup class provided by the APP, which has data
	 *            connection to the device
	 * @param OutputStream
	 *            os - Output stream where the data should be written
	 * @param InputStream
	 *            is - Input stream from where the response should be read
	 * @throws Exception
	 */
	public Printer_ESC(Setup setup, OutputStream os, InputStream is) throws Exception {
		if (setup == null || os == null || is == null) {
			throw new Exception("Null Parameters");
		}
		in = is;
		out = os;
		this.setup = setup;
		this.setup.setPrinterDone(false);
	}
	
	/**
	 * Takes fresh streams from Setup and clears its done flag. Public entry points call this only
	 * when Setup reports the printer as ready and done.
	 */
	private void reconnectStreams() {
		in = setup.getInputStream();
		out = setup.getOutputStream();
		setup.setPrinterDone(false);
		if(help) Log.d(logTag, "IO streams Printer re initialized");
	}

	/**
	 * Creates the task which stops the junk flushing thread
	 * @return
	 */
	private TimerTask createJunkTask() {
		// Runs after junkTimeout (200 ms). It interrupts the reader thread and sets the flag that
		// ends both the thread's loop and the waiting loop in flushJunkData.
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				if(help) Log.d(logTag, "Timer Task to interrupt thread.........");
				junkThread.setUncaughtExceptionHandler(null);
				junkThread.interrupt();
				junkThread = null;
				junkFlushed = true;
			}
		};
		return task;
	}

	
	/**
	 * Starts the junk flushing thread and the timer which stops it
	 */
	private void startJunkTimer() {
		try {
			if(help) Log.i(logTag, "Start Junk Timer.........");
			junkThread = new JunkFlushThread();
			junkThread.start();
			junkTimer = new Timer();
			junkTimerTask = createJunkTask();
			junkTimer.schedule(junkTimerTask, junkTimeout);
		} catch (Exception e) {
			lastReturnCode = FAILURE;
		}
	}

	/**
	 * After the timer task has already cleared junkThread, the interrupt throws
	 * NullPointerException. That lands in the catch and sets lastReturnCode to FAILURE, leaving
	 * the timer itself uncancelled.
	 */
	private void cancelJunkTimer() {
		try {
			if(help) Log.i(logTag, "Cancel Junk Timer.........");
			junkThread.interrupt();
			junkThread = null;
			junkTimer.cancel();
				
			junkTimerTask = null;
			junkTimer = null;
			junkThread = null;
			junkFlushed = true;
		} catch (Exception e) {
			lastReturnCode = FAILURE;
		}
	}
	
	private void flushJunkData() {
		try {
			if(help) Log.i(logTag, "FlushJunkData");
			junkFlushed = false;
			startJunkTimer();
			// Polls every 50 ms until the timer task or the reader thread sets junkFlushed. If the
			// thread fails to start, this waits on the timer alone.
			do{
				if(help) Log.e(logTag, "Waiting for Junk......!");
				SystemClock.sleep(50);
			}while(!junkFlushed);
			cancelJunkTimer();
			cancelJunkTimer();
			if(help) Log.i(logTag, "Just a sleep......!");
			// A fixed 500 ms settling pause after flushing, before the caller goes on.
			SystemClock.sleep(500);
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}
	
	/**
	 * Returns the complete command by appending the given input command with
	 * given input parameters as per ESC requirement.
	 * 
	 * @param command
	 *            - Command according to ESC protocol
	 * @param parameters
	 *            - Parameters for the given command according to ESC protocol
	 * @return - Complete command according to ESC protocol
	 */
	private byte[] buildCommand(byte[] command, byte[] parameters) {
		try {
			ByteBuffer buffer = new ByteBuffer();
			buffer.appendBytes(command);
			buffer.appendBytes(parameters);
			return buffer.getBuffer();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sends the command to the device and according to return code from the
	 * device, return meaningful code
	 * 
	 * @param command
	 *            - Command according to ESC guidelines
	 * @param responseTimeout
	 *            - Response Time out
	 * @return - Meaningful return value ( where negetive indicates Error and
	 *         positives no error)
	 */
	private int sendCommandAndParseStatus(byte[] command, long responseTimeout) {
		// Shared send and wait routine. Buffered input is discarded before writing, so a late
		// reply to an earlier command is not taken as this one's status. The fixed 700 ms sleep
		// happens before the timeout clock starts, so the real wait is about timeout + 700 ms.
		byte[] readBuffer = new byte[15];
		int iResLen = 0;
		int iRet = 0;
		responseTimedOut = false;
		try {
			out.flush();
			in.skip(in.available()); // Flush the junk data
			out.write(command);
			if(help) Log.d(logTag, "Command Sent: "+HexString.bufferToHex(command));
			SystemClock.sleep(700);
			startResponseTimer(responseTimeout);
			if(help) Log.d(logTag, "Response Length : " + in.available());
			do {
				// responseTimedOut is set by the timer thread and is static, so all instances
				// share the timeout flag.
				if (responseTimedOut) { // Checks for the time out
					cancelResponseTimer();
					iRet = NO_RESPONSE;
					lastReturnCode = iRet;
					return NO_RESPONSE;
				}
				SystemClock.sleep(100);
			} while (in.available() <= 0); // Checks to get something from the
											// device
			cancelResponseTimer();
			iResLen = in.available();
			if (iResLen > 0) {
				readBuffer = new byte[iResLen];
			}
			iResLen = in.read(readBuffer);
			if (iResLen > 0) {
				if(help) Log.d(logTag, "Response Received: " + HexString.bufferToHex(readBuffer,0,iResLen));
			}
			// Only the first response byte is used for the status. Later bytes are ignored.
			iRet = parseStatusByte(readBuffer[0]);
			lastReturnCode = iRet;
			return iRet;
		} catch (Exception e) {
			e.printStackTrace();
			iRet = FAILURE;
			lastReturnCode = iRet;
			return FAILURE;
		}
	}

	/**
	 * Sends the command to the device and returns a meaningful code. The
	 * device may send more than one response; the success one is taken.
	 * 
	 * @param command
	 *            - Command according to ESC guidelines
	 * @param ignore
	 *            - unused
	 * @return - Meaningful return value ( where 0 is success and other than 0
	 *         indicates failure)
	 */
	private int sendCommandAndScanStatus(byte[] command, int ignore) {
		// Like sendCommandAndParseStatus, but it scans every response byte and stops at the first
		// success byte. If none is found, the status of the last byte is returned. Each error byte
		// found causes a 3 s pause in parseStatusByte.
		byte[] readBuffer = new byte[15];
		int iResLen = 0;
		int iRet = 0;
		int i = 0;
		try {
			out.flush();
			in.skip(in.available()); // Flush the junk data
			out.write(command);
			if(help) Log.d(logTag, "Command Sent: "+HexString.bufferToHex(command));
			responseTimedOut = false;
			SystemClock.sleep(700);
			startResponseTimer(responseTimeout);
			if(help) Log.d(logTag, "Response Length : " + in.available());
			do {
				if (responseTimedOut) { // Checks for the time out
					cancelResponseTimer();
					iRet = NO_RESPONSE;
					return iRet;
				}
				SystemClock.sleep(100);
			} while (in.available() <= 0); // Checks to get something from the
											// device
			cancelResponseTimer();
			iResLen = in.available();
			if (iResLen > 0) {
				readBuffer = new byte[iResLen];
			}
			iResLen = in.read(readBuffer);
			if (iResLen > 0) {
				if(help) Log.d(logTag, "Response Received: " + HexString.bufferToHex(readBuffer,0,iResLen));
			}
			iRet = FAILURE;
			for (i = 0; i < iResLen; i++) { // Scan for a success status, the
											// device might have sent more than
											// one response
				iRet = parseStatusByte(readBuffer[i]);
				if (iRet == SUCCESS) {
					break;
				}
			}
			if(help) Log.d(logTag, "Value i: " + i + ", iReslen: "+iResLen+", iRet: "+iRet);
			return iRet;
		} catch (Exception e) {
			e.printStackTrace();
			return FAILURE;
		}
	}

	/**
	 * Sends the data command to the device and returns a meaningful code. The
	 * device may send more than one response; the success one is taken. A
	 * missing response counts as success.
	 * 
	 * @param command
	 *            - Command according to ESC guidelines
	 * @return - If success, return 0 else return negative
	 */
	private int sendCommandAndFindStatus(byte[] command, int ignore) {
		// Waits only about 100 ms for a reply, with no sleep before it. If nothing arrives, the
		// result is SUCCESS, so image packets are not held up by a silent printer.
		byte[] readBuffer = new byte[15];
		int iResLen = 0;
		int iRet = 0;
		int i = 0;
		try {
			out.flush();
			in.skip(in.available()); // Flush the junk data
			out.write(command);
			responseTimedOut = false;
			startResponseTimer(100);
			if(help) Log.d(logTag, "Response Length : " + in.available());
			do {
				if (responseTimedOut) { // Checks for the time out
					cancelResponseTimer();
					break;
				}
				SystemClock.sleep(50);
			} while (in.available() <= 0); // Checks to get something from the
											// device
			cancelResponseTimer();
			iResLen = in.available();
			iRet = SUCCESS;
			if (iResLen > 0) {
				readBuffer = new byte[iResLen];
				iResLen = in.read(readBuffer);
				if (iResLen > 0) {
					if(help) Log.d(logTag, "Response Received: " + HexString.bufferToHex(readBuffer,0,iResLen));
				}
				for (i = 0; i < iResLen; i++) { // Scan for a success status, the
												// device might have sent more
												// than one response
					iRet = parseStatusByte(readBuffer[i]);
					if (iRet == SUCCESS) {
						break;
					}
				}
			}
			if(help) Log.e(logTag, "Value i: " + i + ", iReslen: "+iResLen+", iRet: "+iRet);
			return iRet;
		} catch (Exception e) {
			e.printStackTrace();
			iRet = FAILURE;
			return iRet;
		}
	}

	/**
	 * Sends the command to the device and returns the response byte array
	 * received from the device
	 * 
	 * @param command
	 *            - Command according to ESC guidelines
	 * @return - Response bytes, or null on failure
	 */
	private byte[] sendCommandAndReadBytes(byte[] command) {
		// Reads at most 15 bytes of reply, whatever in.available() reports. Any further bytes stay
		// in the stream until the next command discards them.
		byte[] readBuffer = new byte[15];
		int iResLen = 0;
		responseTimedOut = false;
		byte[] readBuffer1 = null;
		try {
			out.flush();
			in.skip(in.available()); // Flush the junk data
			out.write(command);
			if(help) Log.d(logTag, "Command Sent: "+HexString.bufferToHex(command));
			SystemClock.sleep(700);
			startResponseTimer(responseTimeout);
			if(help) Log.d(logTag, "Response Length : " + in.available());
			do {
				if (responseTimedOut) { // Checks for the time out
					cancelResponseTimer();
					lastReturnCode = NO_RESPONSE;
					return null;
				}
				SystemClock.sleep(100);
			} while (in.available() <= 0); // Checks to get something from the
											// device
			cancelResponseTimer();
			// A read of zero bytes returns null without changing lastReturnCode.
			iResLen = in.read(readBuffer);
			if (iResLen > 0) {
				readBuffer1 = new byte[iResLen];
				System.arraycopy(readBuffer, 0, readBuffer1, 0, iResLen);
				if(help) Log.d(logTag, "Response Received: " + HexString.bufferToHex(readBuffer1));
			} else {
				return null;
			}
			lastReturnCode = SUCCESS;
		} catch (Exception e) {
			e.printStackTrace();
			lastReturnCode = FAILURE;
			return null;
		}
		return readBuffer1;
	}

	/**
	 * Starts the response timer with specified timeout value
	 * 
	 * @param timeout
	 *            - specifies the time out value for the response
	 */
	private void startResponseTimer(long timeout) {
		try {
			// A new Timer, and with it a new background thread, is made for each command.
			// cancelResponseTimer must run on every path, or that thread keeps running.
			responseTimer = new Timer();
			responseTimerTask = createResponseTimeoutTask();
			if(help) Log.d(logTag, "<<<<<<<<<<<<<<<<Timer Started>>>>>>>>>>>>>>>");
			responseTimer.schedule(responseTimerTask, timeout);
		} catch (Exception e) {
			lastReturnCode = FAILURE;
		}
	}

	private void cancelResponseTimer() {
		try {
			responseTimer.cancel();
			responseTimerTask = null;
			responseTimer = null;
			if(help) Log.d(logTag, "<<<<<<<<<<<<<<<<Timer canceled>>>>>>>>>>>>>>>");
		} catch (Exception e) {
			lastReturnCode = FAILURE;
		}
	}

	/**
	 * 
	 * Checks activation, device mode and licence before a command is sent.
	 * 
	 * @return - Success - return 0 else return error code
	 * 
	 */
	private synchronized int checkPrinterReady() {
		// Despite its name, a false demo flag means the product is not activated.
		if (setup.getDemoFlag() == false) {
			return NOT_ACTIVATED;
		}

		Setup.ActivationMode mode = setup.getActivationMode();
		if (mode != Setup.ActivationMode.PRIDE_ESC
				&& mode != Setup.ActivationMode.LEGEND_ESC
				&& mode != Setup.ActivationMode.BOTH_GEN_ESC) {
			return NOT_SUPPORTED;
		}
		
		// The device is reset before every command, on the streams that are current at that time.
		setup.doDeviceReset(out, in);

		// Any license mode other than the three known ones returns NOT_ACTIVATED.
		if (setup.getLicenseMode() == Setup.LicenseMode.DEVICE_LIST) {
			if (setup.getVerified()) {
				return SUCCESS;
			}

			if (setup.verifyDevice(null, out, in) == SUCCESS) {
				return SUCCESS;
			} else {
				return INVALID_DEVICE_ID;
			}
		} else if (setup.getLicenseMode() == Setup.LicenseMode.FULL_VERSION) {
			return SUCCESS;
		} else if (setup.getLicenseMode() == Setup.LicenseMode.DEMO_MODE) {
			return SUCCESS;
		}

		return NOT_ACTIVATED;
	}

	/**
	 * Parses the byte value returned by the device and gives meaningful
	 * message/code
	 * 
	 * @param cData
	 *            - return byte value from the device
	 * @return - Meaningful status code
	 */
	private int parseStatusByte(byte cData) {
		// Each error status byte blocks the caller for 3 s before returning, and that pause
		// repeats for every error byte a scan meets. Unknown bytes map to FAILURE with no pause.
		int iRes = 0;

		if (cData == (byte) 0x80) {
			iRes = SUCCESS;
		} else if (cData == (byte) 0x41) {
			pauseAfterError();
			iRes = PAPER_OUT;
		} else if (cData == (byte) 0x42) {
			pauseAfterError();
			iRes = PLATEN_OPEN;
		} else if (cData == (byte) 0x48) {
			pauseAfterError();
			iRes = HIGH_HEADTEMP;
		} else if (cData == (byte) 0x44) {
			pauseAfterError();
			iRes = LOW_HEADTEMP;
		} else if (cData == (byte) 0x50) {
			pauseAfterError();
			iRes = IMPROPER_VOLTAGE;
		} else if (cData == (byte) 0x60) {
			pauseAfterError();
			iRes = PACKET_ERROR;
		} else {
			iRes = FAILURE;
		}
		return iRes;
	}

	/**
	 * Pause the next action for few seconds after occurrence of error/wrong
	 * action from the printer side.
	 */
	private void pauseAfterError() {
		if(help) Log.d(logTag, "<<<<<<<<< Doing Delay >>>>>>>>>>");
		try {
			SystemClock.sleep(3000);
		} catch (Exception e) {
			return;
		}
		if(help) Log.d(logTag, "<<<<<<<<< Done Delay >>>>>>>>>>>>");
	}

	/**
	 * This runs on the Timer thread. It only sets the shared flag, and the waiting loop sees it on
	 * its next poll, within 50 to 100 ms.
	 */
	private TimerTask createResponseTimeoutTask() {
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				Log.d(logTag, "<<<<<<<<<<<<<<<<Timeout Happened>>>>>>>>>>>>>>>");
				responseTimedOut = true;
				cancelResponseTimer();
				lastReturnCode = FAILURE;
			}
		};
		return task;
	}

	/**
	 * 
	 * Print the default system test print data to the printing device.
	 * 
	 * @return - Success - return a zero else return specific error code
	 * 
	 */
	public int iTestPrint() {
		if(setup.getPrinterReady() && setup.getPrinterDone()) {
			reconnectStreams();
		}
		int iRet = checkPrinterReady();
		if (iRet != SUCCESS) {
			return iRet;
		}
		iRet = printTestPage(out, in);
		return iRet;
	}

	/**
	 * 
	 * Prints a default test page from the printer. It may differ from printer
	 * to printer.
	 * 
	 * @param out
	 *            - Output stream where the data should be written
	 * @param in
	 *            - Input stream from where the response should be read
	 * @return - Success - return
	 */
	private int printTestPage(OutputStream out, InputStream in) {
		byte[] command;
		byte[] parameters = null;
		if(help) Log.d(logTag, "iTestPrint_Esc");

		command = buildCommand(printTestCommand, parameters);
		return sendCommandAndParseStatus(command, 9000);
	}

	/**
	 * 
	 * Reset the printing engine to default mode.
	 * 
	 * @return - Success - return zero else return specific error code
	 * 
	 */
	public int iReset() {
		if (setup.getFullFlag() == false) {
			return DEMO_VERSION;
		}
		if(setup.getPrinterReady() && setup.getPrinterDone()) {
			reconnectStreams();
		}
		int iRet = checkPrinterReady();
		if (iRet != SUCCESS) {
			return iRet;
		}
		iRet = resetPrinter(out, in);
		return iRet;
	}

	private int resetPrinter(OutputStream out, InputStream in) {
		byte[] command;
		byte[] parameters = null;
		command = buildCommand(resetCommand, parameters);
		return sendCommandAndParseStatus(command, 4000);
	}

	/**
	 * 
	 * Runs a diagnosis program from printing device.
	 * 
	 * @return - Success - return zero else return specific error code
	 * 
	 */
	public int iDiagnose() {
		if(setup.getPrinterReady() && setup.getPrinterDone()) {
			reconnectStreams();
		}
		int iRet = checkPrinterReady();
		if (iRet != SUCCESS) {
			return iRet;
		}
		iRet = runDiagnosis(out, in);
		return iRet;
	}

	/**
	 * 
	 * Runs a diagnosis program from the printer.
	 * 
	 * @param out
	 *            - Output stream where the data should be written
	 * @param in
	 *            - Input stream from where the response should be read
	 * @return - Success - return zero else return specific error code
	 */
	private int runDiagnosis(OutputStream out, InputStream in) {
		byte[] command;
		byte[] parameters = null;
		if(help) Log.d(logTag, "iDiagnose_Esc");
		command = buildCommand(diagnosisCommand, parameters);
		return sendCommandAndParseStatus(command, 2000);
	}
	
	
	/**
	 **
	 * Prints a grayscale image which satisfies the following conditions:<br>
	 * 1.) Bitmap file (.bmp). <br>
	 * 2.) Width should be 384 pixels.<br>
	 * 3.) Width x Height should be multiple of 8.
	 * 
	 * @param isBmpDataInpStream InputStream for the bmp file which is going to be printed as grayscale
	 * 
	 * @return Success on success and defined error code on failure.
	 * 
	 */
	public int iGrayscalePrint(InputStream isBmpDataInpStream) {
		if (setup.getFullFlag() == false) {
			return DEMO_VERSION;
		}
		if(setup.getPrinterReady() && setup.getPrinterDone()) {
			reconnectStreams();
		}
		int iRet = checkPrinterReady();
		if (iRet != SUCCESS) {
			return iRet;
		}
		Setup.ActivationMode mode = setup.getActivationMode();
		if (mode == Setup.ActivationMode.PRIDE_ESC) {
			iRet = printBmpStream(out, isBmpDataInpStream, true);
		} else if (mode == Setup.ActivationMode.LEGEND_ESC) {
			iRet = NOT_SUPPORTED;
		} else if (mode == Setup.ActivationMode.BOTH_GEN_ESC) {
			iRet = printBmpStream(out, isBmpDataInpStream, true);
		} else {
			iRet = NOT_SUPPORTED;
		}
		return iRet;
	}

	
	/**
	 **
	 * Prints a grayscale image which satisfies the following conditions:<br>
	 * 1.) Bitmap file (.bmp). <br>
	 * 2.) Width should be 384 pixels.<br>
	 * 3.) Width x Height should be multiple of 8.
	 * 
	 * @param context Context for the place where the bmp file is available
	 * @param iRawFileId Integer value of the file id, which identifies the resource
	 * 
	 * @return Success on success and defined error code on failure.
	 * 
	 */
	public int iGrayscalePrint(Context context, int iRawFileId) {
		if (setup.getFullFlag() == false) {
			return DEMO_VERSION;
		}
		if(setup.getPrinterReady() && setup.getPrinterDone()) {
			reconnectStreams();
		}
		int iRet = checkPrinterReady();
		if (iRet != SUCCESS) {
			return iRet;
		}
		InputStream fileIs = null;
		try {
			if(help) Log.d(logTag, "Extracting the resourse");
			fileIs = context.getResources().openRawResource(iRawFileId);
			if(help) Log.d(logTag, "Resourse extracted");
		} catch (Exception e) {
			if(help) Log.d(logTag, "Resource not found");
			return BMP_FILE_ERROR;
		}
		Setup.ActivationMode mode = setup.getActivationMode();
		if (mode == Setup.ActivationMode.PRIDE_ESC) {
			iRet = printBmpStream(out, fileIs, true);
		} else if (mode == Setup.ActivationMode.LEGEND_ESC) {
			iRet = NOT_SUPPORTED;
		} else if (mode == Setup.ActivationMode.BOTH_GEN_ESC) {
			iRet = printBmpStream(out, fileIs, true);
		} else {
			iRet = NOT_SUPPORTED;
		}
		try {
			fileIs.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return iRet;
	}

	public int iGrayscalePrint(File fBmpFile) {
		if (setup.getFullFlag() == false) {
			return DEMO_VERSION;
		}
		if(setup.getPrinterReady() && setup.getPrinterDone()) {
			reconnectStreams();
		}
		int iRet = checkPrinterReady();
		if (iRet != SUCCESS) {
			return iRet;
		}
		FileInputStream fileIs = null;
		try {
			fileIs = new FileInputStream(fBmpFile);
		} catch (Exception e) {
			e.printStackTrace();
			return BMP_FILE_ERROR;
		}
		Setup.ActivationMode mode = setup.getActivationMode();
		if (mode == Setup.ActivationMode.PRIDE_ESC) {
			iRet = printBmpStream(out, fileIs, true);
		} else if (mode == Setup.ActivationMode.LEGEND_ESC) {
			iRet = NOT_SUPPORTED;
		} else if (mode == Setup.ActivationMode.BOTH_GEN_ESC) {
			iRet = printBmpStream(out, fileIs, true);
		} else {
			iRet = NOT_SUPPORTED;
		}
		try {
			fileIs.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return iRet;
	}

	/**
	 * 
	 * Prints a bitmap image which satisfies the following conditions:<br>
	 * 1.) Bitmap file (.bmp). <br>
	 * 2.) Width should be 384 pixels.<br>
	 * 3.) Width x Height should be multiple of 8.
	 * 
	 * @param isBmpDataInpStream
	 *            Input stream of the bitmap file which is going to be printed
	 * @return - Success - return a zero else return specific error code
	 * 
	 */
	public int iBmpPrint(InputStream isBmpDataInpStream) {
		if (setup.getFullFlag() == false) {
			return DEMO_VERSION;
		}
		if(setup.getPrinterReady() && setup.getPrinterDone()) {
			reconnectStreams();
		}
		int iRet = checkPrinterReady();
		if (iRet != SUCCESS) {
			return iRet;
		}
		Setup.ActivationMode mode = setup.getActivationMode();
		if (mode == Setup.ActivationMode.PRIDE_ESC) {
			iRet = printBmpStream(out, isBmpDataInpStream, false);
		} else if (mode == Setup.ActivationMode.LEGEND_ESC) {
			iRet = NOT_SUPPORTED;
		} else if (mode == Setup.ActivationMode.BOTH_GEN_ESC) {
			iRet = printBmpStream(out, isBmpDataInpStream, false);
		} else {
			iRet = NOT_SUPPORTED;
		}
		return iRet;
	}
	
	/**
	 * 
	 * Prints a bitmap image which satisfies the following conditions:<br>
	 * 1.) Bitmap file (.bmp). <br>
	 * 2.) Width should be 384 pixels.<br>
	 * 3.) Width x Height should be multiple of 8.
	 * 
	 * @param context Context for the place where the bmp file is available
	 * @param iRawFileId Integer value of the file id, which identifies the resource
	 * 
	 * @return - Success - return a zero else return specific error code
	 * 
	 */
	public int iBmpPrint(Context context, int iRawFileId) {
		if (setup.getFullFlag() == false) {
			return DEMO_VERSION;
		}
		if(setup.getPrinterReady() && setup.getPrinterDone()) {
			reconnectStreams();
		}
		int iRet = checkPrinterReady();
		if (iRet != SUCCESS) {
			return iRet;
		}
		InputStream fileIs = null;
		try {
			if(help) Log.d(logTag, "Extracting the resourse");
			fileIs = context.getResources().openRawResource(iRawFileId);
			if(help) Log.d(logTag, "Resourse extracted");
		} catch (Exception e) {
			if(help) Log.d(logTag, "Resource not found");
			return BMP_FILE_ERROR;
		}
		Setup.ActivationMode mode = setup.getActivationMode();
		if (mode == Setup.ActivationMode.PRIDE_ESC) {
			iRet = printBmpStream(out, fileIs, false);
		} else if (mode == Setup.ActivationMode.LEGEND_ESC) {
			iRet = NOT_SUPPORTED;
		} else if (mode == Setup.ActivationMode.BOTH_GEN_ESC) {
			iRet = printBmpStream(out, fileIs, false);
		} else {
			iRet = NOT_SUPPORTED;
		}
		try {
			fileIs.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return iRet;
	}

	/**
	 * 
	 * Prints a bitmap image which satisfies the following conditions:<br>
	 * 1.) Bitmap file (.bmp). <br>
	 * 2.) Width should be 384 pixels.<br>
	 * 3.) Width x Height should be multiple of 8.
	 * 
	 * @param fBmpFile
	 *            Bitmap file which is going to be printed
	 * @return - Success - return a zero else return specific error code
	 * 
	 */
	public int iBmpPrint(File fBmpFile) {
		if (setup.getFullFlag() == false) {
			return DEMO_VERSION;
		}
		if(setup.getPrinterReady() && setup.getPrinterDone()) {
			reconnectStreams();
		}
		int iRet = checkPrinterReady();
		if (iRet != SUCCESS) {
			return iRet;
		}
		FileInputStream fileIs = null;
		try {
			fileIs = new FileInputStream(fBmpFile);
		} catch (Exception e) {
			e.printStackTrace();
			return BMP_FILE_ERROR;
		}
		Setup.ActivationMode mode = setup.getActivationMode();
		if (mode == Setup.ActivationMode.PRIDE_ESC) {
			iRet = printBmpStream(out, fileIs, false);
		} else if (mode == Setup.ActivationMode.LEGEND_ESC) {
			iRet = NOT_SUPPORTED;
		} else if (mode == Setup.ActivationMode.BOTH_GEN_ESC) {
			iRet = printBmpStream(out, fileIs, false);
		} else {
			iRet = NOT_SUPPORTED;
		}
		try {
			fileIs.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return iRet;
	}

	/**
	 * 
	 * Prints an image from the bmp file stream
	 * 
	 * @param out
	 *            - Output stream where the data should be written
	 * @param fileIs
	 *            - FileInputStream object for the bitmap image which going to be
	 *            printed
	 * @return - Success - return a zero else return specific error code
	 * 
	 */
	private int printBmpStream(OutputStream out, InputStream fileIs, boolean bIsGrayscale) {
		int iRet = 0;
		boolean flag = false;
		if(help) Log.d(logTag, "iBmpPrint1");
		flag = readBmpStreamHeader(fileIs);
		if (flag == false) {	
			return BMP_FILE_ERROR;
		}
		if(help) Log.d(logTag, "Got the file INFO........!");
		iRet = convertAndPrintStream(fileIs, bIsGrayscale);
		return iRet;
	}

	/**
	 * 
	 * Prints an image from the bmp file which satisfies the following
	 * conditions:<br>
	 * 1.) Bitmap file (.bmp). <br>
	 * 2.) Width should be 576 pixels.<br>
	 * 3.) Width x Height should be multiple of 8.
	 * 
	 * @param out
	 *            - Output stream where the data should be written
	 * @param fBmpFile
	 *            - Bitmap file which is going to be printed
	 * @return - Success - return a zero else return specific error code
	 * 
	 */
	private int printBmpFile(OutputStream out, File fBmpFile) {
		int iRet = 0;
		boolean flag = false;
		if(help) Log.d(logTag, "iBmpPrint_Esc_576");
		flag = readBmpFileHeader(fBmpFile);
		if (flag == false) {	
			return BMP_FILE_ERROR;
		}
		if(help) Log.d(logTag, "Got the file INFO........!");
		iRet = convertAndPrintFile(fBmpFile);
		return iRet;
	}

	/**
	 * 
	 * Helps reading bmp header from the bitmap file provided
	 * 
	 * @param fBmpFile
	 *            - Bitmap file object from where the header information should
	 *            be read
	 * @return - sets the necessary variables to the parsed header data
	 */
	private boolean readBmpFileHeader(File fBmpFile) {
		byte[] fileHeader = new byte[14];
		byte[] infoHeader = new byte[40];
		int readCount = 0;
		FileInputStream fileIs = null;
		try {
			Log.d(logTag, ">>>>>>>>>>>>>>>>>>>>  1  ");
			fileIs = new FileInputStream(fBmpFile);
			if (!fBmpFile.exists()) {
				Log.d(logTag, "File Not exist");
			}
			Log.d(logTag, ">>>>>>>>>>>>>>>>>>>>  1 a ");
			readCount = fileIs.read(fileHeader, 0, 14);
			// A short read that is still positive passes this check. Only a read of zero or -1
			// rejects the header.
			if (readCount <= 0) {
				if (readCount != 14) { // Incorrect number of bytes
					Log.d(logTag, "Header missing");
					return false;
				}
			}
			Log.d(logTag, ">>>>>>>>>>>>>>>>>>>>  1 b ");
			byte[] b = new byte[2];
			System.arraycopy(fileHeader, 0, b, 0, 2);
			fileSignature = readUnsignedShort(b, 0, false);
			b = new byte[4];
			Log.d(logTag, ">>>>>>>>>>>>>>>>>>>>  2  ");
			System.arraycopy(fileHeader, 2, b, 0, 4);
			fileDeclaredSize = readUnsignedInt(b, 0, false);
			b = new byte[4];
			System.arraycopy(fileHeader, 10, b, 0, 4);
			fileDataOffset = readUnsignedInt(b, 0, false);
			// 19778 is the little endian value of the two ASCII signature bytes "BM".
			if (19778 != fileSignature) {
				fileIs.close();
				fileIs = null;
				return false;
			}
			readCount = fileIs.read(infoHeader, 0, 40);
			if (readCount <= 0) {
				if (readCount != 40) { // Incorrect number of bytes
					return false;
				}
			}
			Log.d(logTag, "Data is :\n"+HexString.bufferToHex(infoHeader));
			b = new byte[4];
			System.arraycopy(infoHeader, 0, b, 0, 4);
			fileHeaderSize = readUnsignedInt(b, 0, false);
			b = new byte[4];
			Log.d(logTag, ">>>>>>>>>>>>>>>>>>>>  3  ");
			System.arraycopy(infoHeader, 4, b, 0, 4);
			fileWidth = readUnsignedInt(b, 0, false);
			b = new byte[4];
			System.arraycopy(infoHeader, 8, b, 0, 4);
			fileHeight = readUnsignedInt(b, 0, false);
			b = new byte[2];
			System.arraycopy(infoHeader, 14, b, 0, 2);
			Log.d(logTag, ">>>>>>>>>>>>>>>>>>>>  4  ");
			fileIsColor24 = false;
			// The bits-per-pixel field (offset 14 of the info header) must be 24 or 32.
			// fileIsColor24 selects a 3 byte pixel stride for 24 bit data and a 4 byte stride for
			// 32 bit data.
			if (b[0] == 24 && b[1] == 0) {
				fileIsColor24 = true;
			} else if (b[0] == 32 && b[1] == 0) {
				fileIsColor24 = false;
			} else {
				return false; // We cannot process further
			}
			fileBitsPerPixel = readUnsignedShort(b, 0, false);

			b = new byte[4];
			System.arraycopy(infoHeader, 20, b, 0, 4);

			fileImageSize = readUnsignedInt(b, 0, false);
			fileIs.close();
			fileIs = null;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * 
	 * Converts contents of the bitmap file into printer data and prints it
	 * 
	 * @param fBmpFile
	 *            - Bitmap file which is going to be printed
	 * @return - Success - return a zero else return specific error code
	 */
	private int convertAndPrintFile(File fBmpFile) {
		FileInputStream fileIs = null;
		int i = 0;
		int iVal = 128;
		int icurrByte = 0;
		int[] irgbbuffer = new int[4];
		int bmpbuffer[] = null;
		if(help) Log.d(logTag, ">>>>>>>>> convertAndPrintNew1...");
		try {
			fileIs = new FileInputStream(fBmpFile);
			bmpbuffer = new int[(fileWidth * fileHeight / 8)];
			Log.d(logTag, "About to start printing.......!\n");
			/* ignoring the header */
			fileIs.skip(fileDataOffset);
			int temp = 0;
			int bufIndex = 0;
			int pixelStride = 0;

			pixelStride = 4;
			if (fileIsColor24) {
				pixelStride = 3;
			}
			if(help) Log.e(logTag, "Check..........>>>>    con 1   >>>");

			// Only 576 wide images up to 136 rows go through this path. A row is then 576 / 8 = 72
			// bytes, and that is why the buffer is checked against multiples of 72.
			if (fileWidth == 576 && fileHeight <= 136 ) {
				if(help) Log.e(logTag, "Not Yet printing.......!\n" + fileIsColor24 + " , " + pixelStride);
				for (i = 0; i < fileWidth * fileHeight; i++) {
					for (int j = 0; j < fileWidth * fileHeight; j++) {
						for (int k = 0; k < pixelStride; k++) {		
							try{
								temp = fileIs.read();
								if (temp == -1) {
									break;
								}
								irgbbuffer[k] = temp;
							}catch(Exception e){
								return FAILURE;
							}
						}
						break;
					}
					if (fileIsColor24) {
						if (((irgbbuffer[0]) ^ 0xFF) > 100
							 	&& ((irgbbuffer[1]) ^ 0xFF) > 100
								&& ((irgbbuffer[2]) ^ 0xFF) > 100) {
							icurrByte |= iVal;
						}
					} else {
						if (((irgbbuffer[0]) ^ 0xFF) > 100
								&& ((irgbbuffer[1]) ^ 0xFF) > 100
								&& ((irgbbuffer[2]) ^ 0xFF) > 100) {
							icurrByte |= iVal;
						}
					}
					iVal = iVal >> 1;
					if (iVal == 0) {
						bmpbuffer[bufIndex++] = icurrByte;
						icurrByte = 0;
						iVal = 128;
					}
				}
				try {
					if (fileIs != null) {
						fileIs.close();
					}
					if (fileIs != null) {
						fileIs.close();
					}
				} catch (Exception e) {
					if(help) Log.d(logTag, "Image Pack Exception in packet formation\n" + e);
				}
				int rem = bmpbuffer.length % 72;
				if(help) Log.d(logTag, "~~~~~~~~~~~~~~~~~~~~");
				if(help) Log.d(logTag, "infoWidth : " + fileWidth + ", infoHeight : "
						+ fileHeight);
				if(help) Log.d(logTag, "The bmpbuffer after decoding - Length: "
						+ bmpbuffer.length + ", is multiple of 72....> " + rem);
				if(help) Log.d(logTag, "~~~~~~~~~~~~~~~~~~~~");
				if (rem != 0) {
					// File is not multiple of 72
					return BMP_FILE_ERROR;
				}
				// The packed ints are narrowed to bytes so they can be sent. Each one already
				// holds only 8 bits.
				byte bmpbuffer1[] = new byte[bmpbuffer.length];
				byte bInvert[] = new byte[bmpbuffer.length];
				for (i = 0; i < bmpbuffer.length; i++) {
					bmpbuffer1[i] = (byte) (0xFF & bmpbuffer[i]);
				}

				if(help) Log.d(logTag, "The Decoded Content:\n" + HexString.bufferToHex(bmpbuffer1,0,20));
				i = 0;
				temp = 0;
				if(help) Log.d(logTag, "TRY....\n");
				// Bitmap rows are stored bottom up
				for (i = fileHeight - 1; i >=0 ; i--) {
					for (int j = 0; j<fileWidth/8; j++) {
						bInvert[temp ++] = bmpbuffer1[(i*(fileWidth/8))+j];
					}
				}
				if(help) Log.d(logTag, "The Decoded INVERTED Content:\n"
						+ HexString.bufferToHex(bInvert,0,20));
				if(help) Log.e(logTag, "FILE IS SUCCESSFULLY DECODED............! >>>>> ");

				if(help) Log.d(logTag, "\n OlD is stoppedTRY....\n");
				if(help) Log.d(logTag, "The Command is: ");
				// Row count for the header command is the byte length divided by 72, sent as nL
				// then nH.
				i = bInvert.length / 72;
				if(help) Log.d(logTag, "nlines: " + i);
				byte nL = (byte) (0xff & i);
				byte nH = (byte) (0xFF & (i >> 8));

				byte[] rowCount = { nL, nH };
				ByteBuffer buff = new ByteBuffer();
				buff.appendBytes(bmpPrintCommand);
				buff.appendBytes(rowCount);
				byte[] headerCommand = buff.getBuffer();
				if(help) Log.d(logTag, "1256nLnH Packet : "
						+ HexString.bufferToHex(headerCommand));
				// This reads bmpHeight, which is filled in by the stream header parser, not
				// fileHeight. The data is sent only when that value is 60 or less.
				if (bmpHeight <= 60) {
					int iTemp = sendCommandAndParseStatus(buildCommand(headerCommand, null), 2000);
					if(help) Log.d(logTag, "1256nLnH Resp: " + iTemp);

					if (iTemp != SUCCESS) {
						return iTemp;
					}
					iTemp = sendCommandAndScanStatus(buildCommand(bInvert, null), bmpHeight);
					return iTemp;
				} else {
					return BMP_FILE_ERROR;
				}
			}
			else {
				if(help) Log.e(logTag, "File size not supported");
				return BMP_FILE_ERROR;
			}
		} catch (FileNotFoundException e) {
			if(help) {
				Log.d(logTag, "Exception File IO occoured");
				e.printStackTrace();
			}
			return BMP_FILE_ERROR;
		} catch (Exception e) {
			e.printStackTrace();
			return FAILURE;
		}
	}

	/**
	 * Maps a 0..255 gray value to a level from 0 to 9 in steps of 24. The range 169..216 all maps
	 * to level 7, and anything above 240 maps to 9. For example, 100 maps to 4.
	 */
	private int classifyPixelValue(int value) {
		if (value <= 24) {
			return 0;
		} else if (value > 24 && value <= 48) {
			return 1;
		} else if (value > 48 && value <= 72) {
			return 2;
		} else if (value > 72 && value <= 96) {
			return 3;
		} else if (value > 96 && value <= 120) {
			return 4;
		} else if (value > 120 && value <= 144) {
			return 5;
		} else if (value > 144 && value <= 168) {
			return 6;
		} else if (value > 168 && value <= 216) {
			return 7;
		} else if (value > 216 && value <= 240) {
			return 8;
		} else {
			return 9;
		}
	}

	/**
	 * Compares nine classified levels (0 to 9) against fixed thresholds and sets one bit per pixel
	 * at bits 23, 22 and 21 of each of three ints, one int per block row. A level of 0 always sets
	 * the bit, and x9 sets its bit for every level, since 9 is the highest level.
	 */
	private int[] ditherBlock(int x1, int x2, int x3, int x4, int x5, int x6,
			int x7, int x8, int x9) {
		int threshold1 = 1;
		int threshold2 = 8;
		int threshold3 = 4;

		int threshold4 = 7;
		int threshold5 = 6;
		int threshold6 = 3;

		int threshold7 = 5;
		int threshold8 = 2;
		int threshold9 = 9;

		int firstSet = 0;
		int secondSet = 0;
		int thirdSet = 0;

		int firstBit = 0, secondBit = 0, thirdBit = 0;
		int ditherPixels[] = new int[3];


		firstSet = 0;
		secondSet = 0;
		thirdSet = 0;
		if (x1 <= threshold1) {
			firstSet = 1;
		}
		if (x2 <= threshold2) {
			secondSet = 1;
		}
		if (x3 <= threshold3) {
			thirdSet = 1;
		}

		if (firstSet == 1) {
			firstBit = (2 << 22);
		}
		if (secondSet == 1) {
			secondBit = (1 << 22);
		}
		if (thirdSet == 1) {
			thirdBit = (1 << 21);
		}
		ditherPixels[0] = firstBit | secondBit | thirdBit;
		firstBit = 0;
		secondBit = 0;
		thirdBit = 0;

		firstSet = 0;
		secondSet = 0;
		thirdSet = 0;
		if (x4 <= threshold4) {
			firstSet = 1;
		}
		if (x5 <= threshold5) {
			secondSet = 1;
		}
		if (x6 <= threshold6) {
			thirdSet = 1;
		}

		if (firstSet == 1) {
			firstBit = (2 << 22);
		}
		if (secondSet == 1) {
			secondBit = (1 << 22);
		}
		if (thirdSet == 1) {
			thirdBit = (1 << 21);
		}
		ditherPixels[1] = firstBit | secondBit | thirdBit;
		firstBit = 0;
		secondBit = 0;
		thirdBit = 0;

		firstSet = 0;
		secondSet = 0;
		thirdSet = 0;
		if (x7 <= threshold7) {
			firstSet = 1;
		}
		if (x8 <= threshold8) {
			secondSet = 1;
		}
		if (x9 <= threshold9) {
			thirdSet = 1;
		}

		if (firstSet == 1) {
			firstBit = (2 << 22);
		}
		if (secondSet == 1) {
			secondBit = (1 << 22);
		}
		if (thirdSet == 1) {
			thirdBit = (1 << 21);
		}
		ditherPixels[2] = firstBit | secondBit | thirdBit;

		return ditherPixels;
	}

	int maxOfThree(int iR, int iG, int iB) { // [0 - 255]

		// Find the Maximum between Red and Green

		if (iR > iG) {
			// Find Out maximum between Red and Blue
			if (iR > iB)
				return iR;
			else
				return iB;
		} else {
			// Find Out maximum between Green and Blue
			if (iG > iB)
				return iG;
			else
				return iB;
		}
	}

	int minOfThree(int iR, int iG, int iB) {

		// Find the Minimum between Red and Green

		if (iR < iG) {
			// Find Out minimum between Red and Blue
			if (iR < iB)
				return iR;
			else
				return iB;
		} else {
			// Find Out minimum between Green and Blue
			if (iG < iB)
				return iG;
			else
				return iB;
		}
	}

	/**
	 * The midpoint of the largest and smallest channel. For example, (10, 200, 90) gives
	 * (200 + 10) / 2 = 105.
	 */
	int midpointOfThree(int red, int green, int blue) {
		return (maxOfThree(red, green, blue) + minOfThree(red, green, blue)) / 2;
	}

	/**
	 * 
	 * Converts contents of the bitmap stream into printer data and prints it
	 * 
	 * @param fileIs
	 *            - Input stream positioned after the bitmap header
	 * @param bIsGrayscale
	 *            - true to dither the image as grayscale
	 * @return - Success - return a zero else return specific error code
	 */
	private int convertAndPrintStream(InputStream fileIs, boolean bIsGrayscale) {
		int i = 0;
		int iVal = 128;
		int icurrByte = 0;
		int iTemp = 0;
		int[] irgbbuffer = new int[4];
		int bmpbuffer[] = null;
		if(help) Log.d(logTag, ">>>>>>>>> convertAndPrintNew...");
		try {
			// Every 8 pixels pack into one int holding a byte, with the leftmost pixel in the high
			// bit (iVal starts at 128).
			bmpbuffer = new int[bmpWidth * bmpHeight / 8];
			Log.d("Image Info", "About to start printing.......!\n");
			int temp = 0;
			int pixelStride = 0;

			pixelStride = 4;
			if (bmpIsColor24) {
				pixelStride = 3;
			}

			// Only images 384 pixels wide are handled. Any other width returns BMP_FILE_ERROR
			// after the stream is closed.
			if (bmpWidth == 384) {
					if(help) Log.d(logTag,  ">>>>>>>> AFTER new size.....< 2 >....!");
					byte[] chunk = new byte[1024 * 8];
					int byteCount = 0;
					if(help) Log.d(logTag,  ">>>>>>>> AFTER new size.....< 2a >....!");
					int grayBuffer[];
					{
						ByteBuffer buff = new ByteBuffer();
						while ((byteCount = fileIs.read(chunk)) >= 0) {
							buff.appendBytes(chunk, byteCount);
						}
						int count = bmpDataOffset - 54;
						byte fileData[] = buff.getBuffer();
						if(help) Log.d(logTag,  ">>>>>>>> AFTER new size.....< 2b >....!");
						if(help) Log.e(logTag,
							"Not Yet printing.......!\n" + bmpIsColor24 + " , " + pixelStride);
						grayBuffer = new int[bmpWidth * bmpHeight];

						// The inner loop always breaks after its first pass, so each outer step
						// reads one pixel. The stride is 3 bytes for 24 bit data and 4 bytes for
						// 32 bit data, and only the first three bytes of each pixel are used.
						for (i = 0; i < bmpWidth * bmpHeight; i++) {
							for (int j = 0; j < bmpWidth * bmpHeight; j++) {
								// fileData holds only the bytes after the 54 byte header that
								// readBmpStreamHeader has already consumed, so the pixels start
								// at the declared data offset less 54. The array is read
								// without bounds checks, so a short pixel area throws, and the
								// outer catch turns that into FAILURE.
								irgbbuffer[0] = fileData[count];
								irgbbuffer[1] = fileData[count + 1];
								irgbbuffer[2] = fileData[count + 2];
								count += pixelStride;
								if (bIsGrayscale) {
									int pixelValue = midpointOfThree(
											(irgbbuffer[0] & 0xFF),
											(irgbbuffer[1] & 0xFF),
											(irgbbuffer[2] & 0xFF));
									if (pixelValue < 0) {
										pixelValue = 0; // Sanity check
									}
									if (pixelValue > 255) {
										pixelValue = 255; // Sanity check
									}
									grayBuffer[i] = pixelValue;
								} else {
									// The bytes are signed here, so XOR with 0xFF yields more than
									// 100 only for channel values below 155. A pixel is printed as
									// a set (black) bit only when all three channels are dark.
									if (((irgbbuffer[0]) ^ 0xFF) > 100
											&& ((irgbbuffer[1]) ^ 0xFF) > 100
											&& ((irgbbuffer[2]) ^ 0xFF) > 100) {
										icurrByte |= iVal;
									}
									iVal = iVal >> 1;
									if (iVal == 0) {
										bmpbuffer[temp++] = icurrByte;
										icurrByte = 0;
										iVal = 128;
									}
								}
								break;
							}
						}
					}
					if(help) Log.e(logTag,
							"Dither Relative Pixel Idea....! " + grayBuffer.length);
					int i_memPixIndex = 0;

					if (bIsGrayscale) {
						try{
						int x1 = 0;
						int x2 = 0;
						int x3 = 0;
						int x4 = 0;
						int x5 = 0;
						int x6 = 0;
						int x7 = 0;
						int x8 = 0;
						int x9 = 0;

						int bmpDitherWidth = 384;
						int paddingRows = 0;
						// Height padded up to a multiple of three rows
						int ditherHeight = bmpHeight;
						int extraRows = (bmpHeight % 3);
						if (extraRows != 0) {
							paddingRows = 3 - extraRows;
							ditherHeight += paddingRows;
						}
						int dithBmpbuffer[] = new int[ditherHeight * bmpDitherWidth];

						int ditherPixels[] = new int[3];

						bmpDitherWidth = 48;

						bmpbuffer = new int[ditherHeight * bmpDitherWidth];

						// The gray values are copied into a buffer padded up to a multiple of
						// three rows, so the 3x3 block reads on the last rows stay inside the
						// array, and the padded rows read as 0.
						System.arraycopy(grayBuffer, 0, dithBmpbuffer, 0, grayBuffer.length);
						ByteBuffer byteBuff = new ByteBuffer();
						// Each pass turns three source rows into three output rows of 48 bytes.
						// For a height of 100, 33 passes print 99 rows and the last row is dropped
						// by the integer division.
						for (i = 0; i < bmpHeight / 3; i++) {

							ByteBuffer buffline1 = new ByteBuffer();
							ByteBuffer buffline2 = new ByteBuffer();
							ByteBuffer buffline3 = new ByteBuffer();

							int x;
							// Three lines will process at a time
							iVal = 0;
							int i_pixelByte1 = 0, i_pixelByte2 = 0, i_pixelByte3 = 0;
							// Each step takes one 3x3 pixel block, so a 384 wide row gives 128
							// blocks. Every 8 blocks fill 24 bits, which makes 3 bytes per output
							// row, and 128 blocks give 48 bytes.
							for (x = 0; x < bmpWidth; x += 3) { // Pix1, pix2 and 3

								x1 = classifyPixelValue(dithBmpbuffer[i_memPixIndex]);
								x2 = classifyPixelValue(dithBmpbuffer[i_memPixIndex + 1]);
								x3 = classifyPixelValue(dithBmpbuffer[i_memPixIndex + 2]);

								x4 = classifyPixelValue(dithBmpbuffer[i_memPixIndex + bmpWidth]);
								x5 = classifyPixelValue(dithBmpbuffer[i_memPixIndex + bmpWidth + 1]);
								x6 = classifyPixelValue(dithBmpbuffer[i_memPixIndex + bmpWidth + 2]);

								x7 = classifyPixelValue(dithBmpbuffer[i_memPixIndex + (bmpWidth * 2)]);
								x8 = classifyPixelValue(dithBmpbuffer[i_memPixIndex + (bmpWidth * 2) + 1]);
								x9 = classifyPixelValue(dithBmpbuffer[i_memPixIndex + (bmpWidth * 2) + 2]);

								i_memPixIndex += 3;

								ditherPixels = ditherBlock(x1, x2, x3, x4, x5, x6, x7, x8, x9);

								// Each block fills the next three bits of the 24 bit group
								i_pixelByte1 |= ditherPixels[0] >> iVal;
								i_pixelByte2 |= ditherPixels[1] >> iVal;
								i_pixelByte3 |= ditherPixels[2] >> iVal;
								iVal += 3;

								if (iVal == 24) {

									buffline1.appendByte((byte) (0xFF & (i_pixelByte1 >> 16)));
									buffline2.appendByte((byte) (0xFF & (i_pixelByte2 >> 16)));
									buffline3.appendByte((byte) (0xFF & (i_pixelByte3 >> 16)));

									buffline1.appendByte((byte) (0xFF & (i_pixelByte1 >> 8)));
									buffline2.appendByte((byte) (0xFF & (i_pixelByte2 >> 8)));
									buffline3.appendByte((byte) (0xFF & (i_pixelByte3 >> 8)));

									buffline1.appendByte((byte) (0xFF & (i_pixelByte1)));
									buffline2.appendByte((byte) (0xFF & (i_pixelByte2)));
									buffline3.appendByte((byte) (0xFF & (i_pixelByte3)));

									iVal = 0;
									i_pixelByte1 = 0;
									i_pixelByte2 = 0;
									i_pixelByte3 = 0;
								}
							}

							// After a pass the index has moved one row forward, so two more rows
							// are skipped to reach the start of the next three row band.
							i_memPixIndex = i_memPixIndex + (bmpWidth * 2);
							byte bLine1[] = buffline1.getBuffer();
							byte bLine2[] = buffline2.getBuffer();
							byte bLine3[] = buffline3.getBuffer();
							if(help) Log.d(logTag,  "DITHER bLine1 = :" + bLine1.length);
							if(help) Log.d(logTag,  "DITHER bLine2 = :" + bLine2.length);
							if(help) Log.d(logTag,  "DITHER bLine3 = :" + bLine3.length);
							byteBuff.appendBytes(bLine1);
							byteBuff.appendBytes(bLine2);
							byteBuff.appendBytes(bLine3);

						}

						byte[] tmpBuff = byteBuff.getBuffer();
						if(help) Log.d(logTag,  "DITHER Ends.... : " + tmpBuff.length + ", LenExp: " + bmpbuffer.length);
						for (i = 0; i < tmpBuff.length; i++) {
							bmpbuffer[i] = 0xFF & tmpBuff[i];
						}
					}catch(Exception e){
						if(help) {
							Log.e(logTag, "DIETHER RELATIVE IDEA FAILED....!");
							e.printStackTrace();
						}
						return FAILURE;
					}

				}

				try {
					if (fileIs != null) {
						fileIs.close();
					}
				} catch (Exception e) {
					if(help) Log.d(logTag,  "Image Pack Exception in packet formation\n" + e);
					return FAILURE;
				}

				// A printer row is 48 bytes (384 dots / 8). The packed image must be a whole
				// number of rows, or BMP_FILE_ERROR is returned.
				int rem = bmpbuffer.length % 48;
				if(help) Log.d(logTag,  "~~~~~~~~~~~~~~~~~~~~");
				if(help) Log.d(logTag,  "infoWidth : " + bmpWidth + ", infoHeight : " + bmpHeight);
				if(help) Log.d(logTag,  "The bmpbuffer after decoding - Length: " + bmpbuffer.length + ", is multiple of 48....> " + rem);
				if(help) Log.d(logTag,  "~~~~~~~~~~~~~~~~~~~~");
				if (rem != 0) {
					// File is not multiple of 48
					return BMP_FILE_ERROR;
				}

				byte bmpbuffer1[] = new byte[bmpbuffer.length];
				byte[] bInvert = new byte[bmpbuffer.length];
				for (i = 0; i < bmpbuffer.length; i++) {
					bmpbuffer1[i] = (byte) (0xFF & bmpbuffer[i]);
				}

				if(help) Log.d(logTag,  "The Decoded Content:\n"
						+ HexString.bufferToHex(bmpbuffer1, 0, 20));
				i = 0;
				temp = 0;
				int i1=0;
				int temp1 = 0;
				if(help) Log.d(logTag,  "TRY....\n");

				byte[][] bInvert1 = new byte[bmpHeight][48];
				// Bitmap rows are stored bottom up
				for (i = bmpHeight - 1; i >= 0; i--) {
					temp1 = 47;
					for (int j = 0; j < bmpWidth / 8; j++) {
						bInvert[temp++] = bmpbuffer1[(i * (bmpWidth / 8)) + j];
						bInvert1[i][temp1--] = bmpbuffer1[(i * (bmpWidth / 8)) + j];
					}
					i1 = i1 + 1;
				}

				if(help) Log.d(logTag,  "The Decoded INVERTED Content Length :" + bInvert.length);
				if(help) Log.d(logTag,  "Content:\n" + HexString.bufferToHex(bInvert));
				if(help) Log.e(logTag,  "FILE IS SUCCESSFULLY DECODED............! >>>>> ");

				if(help) Log.d(logTag,  "\n OlD is stoppedTRY....\n");
				if(help) Log.d(logTag,  "The Command is: ");

				// The header command carries the row count as a little endian 16 bit value. For
				// example, 300 rows gives nL = 0x2C and nH = 0x01.
				i = bInvert.length / 48;
				byte nL = (byte) (0xff & i);
				byte nH = (byte) (0xFF & (i >> 8));
				byte[] rowCount = { nL, nH };
				ByteBuffer buff = new ByteBuffer();
				buff.appendBytes(bmpPrintCommand);
				buff.appendBytes(rowCount);
				byte[] headerCommand = buff.getBuffer();
				if(help) Log.d(logTag,  "BMP MAIN Packet : " + HexString.bufferToHex(headerCommand));

				iTemp = sendHeaderCommand(headerCommand, 2000);
				if(help) Log.d(logTag,  ">>>>>>>>> 1256nLnH Resp: " + iTemp);
				if (iTemp != SUCCESS) {
					return iTemp;
				}
				SystemClock.sleep(250);
				if (bmpHeight <= 60) {
					if(help) Log.e(logTag,  "Height <= 60");
					iTemp = sendCommandAndScanStatus(buildCommand(bInvert, null), bmpHeight);
					return iTemp;

				} else {
					if(help) Log.e(logTag,  "Height > 60");
					int iCurrLen = 0;
					// Images taller than 60 rows are split into packets of 60 rows x 48 bytes =
					// 2880 bytes. For example, 9600 bytes gives 3 full packets and one of 960
					// bytes.
					int iInc = 60 * 48;
					int iLoopCount = 1;
					int iRem = 0;
					int iTotBufLen = bInvert.length;

					if(help) Log.d(logTag,  "BigFile: " + bInvert.length);
					iLoopCount = bInvert.length / iInc;
					iRem = bInvert.length % iInc;
					if (iRem > 0) {
						iLoopCount++;
					}
					byte packets[][] = new byte[iLoopCount][];
					iTotBufLen = bInvert.length;
					if(help) Log.d(logTag,  ">Limits: lim:" + iLoopCount + ", rem: "+ iRem + ", totBufLen: "+ iTotBufLen);
					iTemp = 0;
					i = 0;
					for (i = 0; i < iLoopCount; i++) {
						if (iTotBufLen > (iInc)) {
							iCurrLen = (iInc);
						} else {
							iCurrLen = iTotBufLen;
						}
						packets[i] = new byte[iCurrLen];
						System.arraycopy(bInvert, iTemp, packets[i], 0, iCurrLen);
						iTemp = iTemp + iInc;
						iTotBufLen = iTotBufLen - (iInc);
						if(help) Log.d(logTag,  "i: " + i + ", currlen: " + iCurrLen+", Left totlen: "+iTotBufLen);
					}
					int iResult = FAILURE;
					for (i = 0; i < iLoopCount; i++) {
						if(help) Log.d(logTag,  "Curr packet len: "+packets[i].length);
						i1 = packets[i].length / 48;
						nL = (byte) (0xff & i1);
						nH = (byte) (0xFF & (i1 >> 8));
						byte[] packetRowCount = { nL, nH };
						ByteBuffer buff1 = new ByteBuffer();
						buff1.appendBytes(bmpPrintCommand);
						buff1.appendBytes(packetRowCount);
					    byte[] packetHeaderCommand = buff1.getBuffer();
					    byte[] packetCommand = buildCommand(packets[i], null);
						if(help) Log.d(logTag,  ">>>>>>>>>> i: " + (i+1));
						// Each packet is sent raw, without its own header. packetHeaderCommand is built
						// but never sent.
						iTemp = sendCommandAndFindStatus(packetCommand, packets[i].length/48);
						if(help) Log.d(logTag,  "Next Loop iRet: " + iTemp);
						if(help) Log.e(logTag,  "Next Loop");
						iResult = iTemp;
						if (iResult != SUCCESS) {
							break;
						}
					}
					iTemp = iResult;
				}
			}
			else {
				if(help) Log.e(logTag,  "File size not supported");
				fileIs.close();
				return BMP_FILE_ERROR;
			}
		} catch (FileNotFoundException e) {
			if(help) {
				Log.d(logTag,  "Exception File IO occoured");
				e.printStackTrace();
			}
			return BMP_FILE_ERROR;
		} catch (Exception e) {
			e.printStackTrace();
			return FAILURE;
		}

		return iTemp;
	}

	private int sendHeaderCommand(byte[] command, long responseTimeout) {
		if(help) Log.d(logTag,  "iSendRecvCommandPrnHdr");
		byte[] readBuffer = new byte[15];
		int iResLen = 0;
		int iRet = SUCCESS;

		responseTimedOut = false;
		try {
			out.flush();
			in.skip(in.available()); // Flush the junk data
			out.write(command);
			if(help) Log.d(logTag,  "Command Sent: "+HexString.bufferToHex(command));
			startResponseTimer(responseTimeout);
			if(help) Log.d(logTag,  "start timer" + responseTimeout);
			if(help) Log.d(logTag,  "Response Length : " + in.available());
			do {
				if (responseTimedOut) { // Checks for the time out
					if(help) Log.d(logTag,  "in loop towait printboolean" + responseTimeout);
					cancelResponseTimer();
					iRet = NO_RESPONSE;
					lastReturnCode = iRet;
					return NO_RESPONSE;
				}
				SystemClock.sleep(50);
			} while (in.available() <= 0); // Checks to get something from the
											// device
			if(help) Log.d(logTag,  "after do while timer:" + responseTimeout);
			cancelResponseTimer();
			iResLen = in.available();
			if (iResLen > 0) {
				readBuffer = new byte[iResLen];
			}
			iResLen = in.read(readBuffer);
			if (iResLen > 0) {
				if(help) Log.d(logTag,  "Response Received: " + HexString.bufferToHex(readBuffer,0,iResLen));
			}
			iRet = parseStatusByte(readBuffer[0]);
			lastReturnCode = iRet;
			return iRet;
		} catch (Exception e) {
			e.printStackTrace();
			iRet = FAILURE;
			lastReturnCode = iRet;
			return FAILURE;
		}
	}
	
	/**
	 * 
	 * Helps reading bmp header from the input stream for the bitmap image
	 * 
	 * @param fileIs
	 *            - Input stream for the bitmap file streaming
	 * @return - sets the necessary variables to the parsed header data
	 */
	private boolean readBmpStreamHeader(InputStream fileIs) {
		byte[] fileHeader = new byte[14];
		byte[] infoHeader = new byte[40];
		int readCount = 0;

		try {
			Log.d(logTag, ">>>>>>>>>>>>>>>>>>>>  1  ");
			Log.d(logTag, ">>>>>>>>>>>>>>>>>>>>  1 a ");
			readCount = fileIs.read(fileHeader, 0, 14);
			if (readCount <= 0) {
				if (readCount != 14) { // Incorrect number of bytes
					Log.d(logTag, "Header missing");
					return false;
				}
			}
			Log.d(logTag, ">>>>>>>>>>>>>>>>>>>>  1 b ");
			byte[] b = new byte[2];
			System.arraycopy(fileHeader, 0, b, 0, 2);
			bmpSignature = readUnsignedShort(b, 0, false);
			b = new byte[4];
			Log.d(logTag, ">>>>>>>>>>>>>>>>>>>>  2  ");
			System.arraycopy(fileHeader, 2, b, 0, 4);
			bmpFileSize = readUnsignedInt(b, 0, false);
			b = new byte[4];
			System.arraycopy(fileHeader, 10, b, 0, 4);
			bmpDataOffset = readUnsignedInt(b, 0, false);
			// Closes the caller's stream on a bad signature. Later failures in this method leave
			// the stream open.
			if (19778 != bmpSignature) {
				fileIs.close();
				return false;
			}
			readCount = fileIs.read(infoHeader, 0, 40);
			if (readCount <= 0) {
				if (readCount != 40) { // Incorrect number of bytes
					return false;
				}
			}
			Log.d(logTag, "Data is :\n"+HexString.bufferToHex(infoHeader));
			b = new byte[4];
			System.arraycopy(infoHeader, 0, b, 0, 4);
			bmpHeaderSize = readUnsignedInt(b, 0, false);
			b = new byte[4];
			Log.d(logTag, ">>>>>>>>>>>>>>>>>>>>  3  ");
			System.arraycopy(infoHeader, 4, b, 0, 4);
			bmpWidth = readUnsignedInt(b, 0, false);
			b = new byte[4];
			System.arraycopy(infoHeader, 8, b, 0, 4);
			bmpHeight = readUnsignedInt(b, 0, false);
			b = new byte[2];
			System.arraycopy(infoHeader, 14, b, 0, 2);
			Log.d(logTag, ">>>>>>>>>>>>>>>>>>>>  4  ");

			bmpIsColor24 = false;
			// Accepts only 24 or 32 bits per pixel. bmpIsColor24 chooses the 3 or 4 byte pixel
			// stride, and the row order is always treated as bottom up later.
			if (b[0] == 24 && b[1] == 0) {
				bmpIsColor24 = true;
			} else if (b[0] == 32 && b[1] == 0) {
				bmpIsColor24 = false;
			} else {
				fileIs.close(); // We cannot process further
				return false;
			}
			bmpBitsPerPixel = readUnsignedShort(b, 0, false);

			b = new byte[4];
			System.arraycopy(infoHeader, 20, b, 0, 4);

			bmpImageSize = readUnsignedInt(b, 0, false);
		} catch (Exception e) {
			if(help) {
				Log.e(logTag,  "EXCEPTION in GET BITMAP INFO");
				e.printStackTrace();
			}
			return false;
		}
		return true;
	}

	/* returns an unsigned 16-bit integer */
	private int readUnsignedShort(byte[] data, int offset, boolean isBigEndian) {
		String sHex;
		byte[] b = new byte[2];
		if (isBigEndian) {
			b[0] = data[offset];
			b[1] = data[offset + 1];
		} else {
			b[0] = data[offset + 1];
			b[1] = data[offset];
		}
		sHex = HexString.bufferToHex(b);
		return Integer.parseInt(sHex, 16);
	}

	/* returns an unsigned 32-bit integer */
	private int readUnsignedInt(byte[] data, int offset, boolean isBigEndian) {
		String sHex;
		byte[] b = new byte[4];
		if (isBigEndian) {
			b[0] = data[offset];
			b[1] = data[offset + 1];
			b[2] = data[offset + 2];
			b[3] = data[offset + 3];
		} else {
			b[0] = data[offset + 3];
			b[1] = data[offset + 2];
			b[2] = data[offset + 1];
			b[3] = data[offset];
		}
		sHex = HexString.bufferToHex(b);
		return Integer.parseInt(sHex, 16);
	}

	/**
	 * 
	 * Returns the device info depending on the value selected by the user
	 * 
	 * @param iSelectInfo
	 *            - Value stating which info
	 * @return - Returns a string containing device info
	 */
	public String sGetDeviceInfo(int iSelectInfo) {
		if (setup.getFullFlag() == false) {
			lastReturnCode = DEMO_VERSION;
			return null;
		}
		if(setup.getPrinterReady() && setup.getPrinterDone()) {
			reconnectStreams();
		}
		int iRes = checkPrinterReady();
		if (iRes != SUCCESS) {
			lastReturnCode = iRes;
			return null;
		}
		String sRet = null;
		try {
			sRet = queryDeviceInfo(out, in, iSelectInfo);
		} catch (Exception e) {
			e.printStackTrace();
			lastReturnCode = FAILURE;
			return null;
		}
		return sRet;
	}

	/**
	 * 
	 * Requests the selected device info from the printer.
	 * 
	 * @param out
	 *            - Output stream where the data should be written
	 * @param in
	 *            - Input stream from where the response should be read
	 * @param iSelectInfo
	 *            - Value where device serial number or firmware version to be fetched
	 * @return - Returns a string containing device info
	 */
	private String queryDeviceInfo(OutputStream out, InputStream in, int iSelectInfo) {
		byte[] command;
		byte[] rResponse;
		String sResponse = "";
		ByteBuffer b = new ByteBuffer();
		// DEVICE_SERIAL_NUMBER has the same value as NO_RESPONSE (-11). A caller that passes a
		// return code by mistake gets the serial number query.
		if (iSelectInfo == DEVICE_FIRMWARE_VERSION) {
			b.appendByte((byte) 0x02);
		} else if (iSelectInfo == DEVICE_SERIAL_NUMBER) {
			b.appendByte((byte) 0x01);
		} else {
			lastReturnCode = PARAM_ERROR;
			return null;
		}
		byte[] parameters = b.getBuffer();
		command = buildCommand(deviceInfoCommand, parameters);
		rResponse = sendCommandAndReadBytes(command);
		// rResponse is null on a timeout or a failed read, and then new String throws.
		// sGetDeviceInfo catches that and reports FAILURE.
		sResponse = new String(rResponse);
		if(help) Log.d(logTag,  "The response is : " + sResponse);
		return sResponse;
	}

	/**
	 * 
	 * Executes a feed command according to guidelines
	 * 
	 * @param iType
	 *            - FEED_IN_MILLIMETER or FEED_IN_LINES
	 * @param iFeedValue
	 *            - Value stating number of units for the feed command
	 * @return - Success - return a zero else return specific error code from the
	 *         printer
	 */
	public int iPaperFeed(int iType, int iFeedValue) {
		if (setup.getFullFlag() == false) {
			return DEMO_VERSION;
		}
		if(setup.getPrinterReady() && setup.getPrinterDone()) {
			reconnectStreams();
		}
		int iRet = checkPrinterReady();
		if (iRet != SUCCESS) {
			return iRet;
		}
		iRet = sendPaperFeed(out, in, iType, iFeedValue);
		return iRet;
	}

	/**
	 * 
	 * Sends a paper feed command depending on the parameters provided
	 * 
	 * @param out
	 *            - Output stream where the data should be written
	 * @param in
	 *            - Input stream from where the response should be read
	 * @param type  
	 * 			  - Value where its either millimeters or number of lines     
	 * @param iFeedValue
	 *            - Number of units for the feed command
	 * @return - Success - return a zero else return specific error code from the
	 *         printer
	 */
	private int sendPaperFeed(OutputStream out, InputStream in, int type, int iFeedValue) {
		byte[] command;
		byte[] parameters = new byte[1];
		// The feed value must fit in one unsigned byte, 0..255.
		if(iFeedValue < 0 || iFeedValue > 0xFF) {
			return PARAM_ERROR;
		}
		if(help) Log.d(logTag, "iPaperFeed_Esc");
		ByteBuffer buffer = new ByteBuffer();
		buffer.appendByte((byte) iFeedValue);
		parameters = buffer.getBuffer();
		switch (type) {
		case FEED_IN_MILLIMETER:
			command = buildCommand(feedDotsCommand, parameters);
			break;
		case FEED_IN_LINES:
			command = buildCommand(feedLinesCommand, parameters);
			break;
		default:
			return PARAM_ERROR;
		}
		Log.d(logTag, HexString.bufferToHex(command));
		return sendCommandAndParseStatus(command, 4000);
	}

	/**
	 * 
	 * Prints barcode according to the type provided
	 * 
	 * @param iBarcodeType
	 *            - The type of the barcode
	 * @param bBarcodeData
	 *            - Contents/Info of the one dimensional barcode
	 * @return - Success - return a zero else return specific error code from the
	 *         printer
	 */
	public int iBarcodePrint(int iBarcodeType, byte[] bBarcodeData) {
		if (setup.getFullFlag() == false) {
			return DEMO_VERSION;
		}
		if(setup.getPrinterReady() && setup.getPrinterDone()) {
			reconnectStreams();
		}
		int iRet = checkPrinterReady();
		if (iRet != SUCCESS) {
			return iRet;
		}
		iRet = sendBarcode(out, in, iBarcodeType, bBarcodeData);
		return iRet;
	}

	/**
	 * 
	 * Sends a barcode command depending on the parameters provided
	 * 
	 * @param out
	 *            - Output stream where the data should be written
	 * @param in
	 *            - Input stream from where the response should be read
	 * @param barcodeType
	 *            - The type of the barcode
	 * @param barcodeData
	 *            - Contents/Info of the one dimensional barcode
	 * @return - Success - return a zero else return specific error code from the
	 *         printer
	 */
	private int sendBarcode(OutputStream out, InputStream in, int barcodeType, byte[] barcodeData) {
		byte[] command;
		byte[] parameters;
		int barcodeLength;
		ByteBuffer buff;
		if(help) Log.d(logTag, "iPrintBarcode_Esc");
		// Null or empty data is rejected here, and the type specific checks below also limit the
		// length.
		if (in == null || out == null || barcodeData == null || barcodeData.length == 0) {
			return PARAM_ERROR;
		}
		barcodeLength = barcodeData.length;
		try {
			buff = new ByteBuffer();
			if (barcodeType == BARCODE_2OF5_COMPRESSED) {
				// The limit counts characters of the platform decoded string, and the digit check
				// runs on the re-encoded bytes. Non-ASCII data fails the digit check.
				if (isNumericWithin(new String(barcodeData), 25) == false) {
					return PARAM_ERROR;
				}
				buff.appendByte((byte) 0x02);
				// The length is sent as one byte, and the type checks keep it at 25 or less.
				buff.appendByte((byte) barcodeLength);
			} else if (barcodeType == BARCODE_2OF5_UNCOMPRESSED) {
				if (isNumericWithin(new String(barcodeData), 12) == false) {
					return PARAM_ERROR;
				}
				buff.appendByte((byte) 0x03);
				buff.appendByte((byte) barcodeLength);
			} else if (barcodeType == BARCODE_3OF9_COMPRESSED) {
				if (barcodeData.length > 25) {
					return PARAM_ERROR;
				}
				if (isValidCode39Data(barcodeData) == false) {
					return PARAM_ERROR;
				}
				buff.appendByte((byte) 0x00);
				buff.appendByte((byte) barcodeLength);
			} else if (barcodeType == BARCODE_3OF9_UNCOMPRESSED) {
				if (barcodeData.length > 12) {
					return PARAM_ERROR;
				}
				if (isValidCode39Data(barcodeData) == false) {
					return PARAM_ERROR;
				}
				buff.appendByte((byte) 0x01);
				buff.appendByte((byte) barcodeLength);
			} else if (barcodeType == BARCODE_EAN13_STANDARD) {
				if (isNumericWithin(new String(barcodeData), 12) == false) {
					return PARAM_ERROR;
				}
				buff.appendByte((byte) 0x04);
				buff.appendByte((byte) barcodeLength);
			} else {
				return PARAM_ERROR;
			}
			buff.appendBytes(barcodeData);
			parameters = buff.getBuffer();
			command = buildCommand(barcodePrintCommand, parameters);
			return sendCommandAndParseStatus(command, 2000);
		} catch (Exception e) {
			e.printStackTrace();
			return FAILURE;
		}
	}

	private boolean isNumericWithin(String sData, int maxLength) {
		int j = 0;
		byte[] bArrNum;
		if (sData == null || sData.length() > maxLength) {
			return false;
		}
		bArrNum = sData.getBytes();
		for (j = 0; j < bArrNum.length; j++) {
			if (bArrNum[j] < '0' || bArrNum[j] > '9') {
				return false;
			}
		}
		return true;
	}

	private boolean isValidCode39Data(byte[] code39Data) {
		int j = 0;
		if (code39Data == null || code39Data.length == 0) {
			return false;
		}
		for (j = 0; j < code39Data.length; j++) {
			if (isCode39Char(code39Data[j]) == false) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Accepts uppercase A-Z, digits 0-9, and space, '$', '%', '+', '-', '.', '/'. Lowercase
	 * letters are rejected.
	 */
	private boolean isCode39Char(byte bData) {
		if (bData >= 0x41 && bData <= 0x5A) {
			return true;
		}
		if (bData >= 0x30 && bData <= 0x39) {
			return true;
		}
		if (bData == 0x20) {
			return true;
		}
		if (bData == 0x24) {
			return true;
		}
		if (bData == 0x25) {
			return true;
		}
		if (bData == 0x2B) {
			return true;
		}
		if (bData == 0x2D) {
			return true;
		}
		if (bData == 0x2E) {
			return true;
		}
		if (bData == 0x2F) {
			return true;
		}
		return false;
	}

	/**
	 * 
	 * Sets the height of the barcode
	 * 
	 * @param iHeight
	 *            - Height of the barcode
	 * @return - Success - return a zero else return specific error code from the
	 *         printer
	 */
	public int iSetBarcodeHeight(int iHeight) {
		if (setup.getFullFlag() == false) {
			return DEMO_VERSION;
		}
		if(setup.getPrinterReady() && setup.getPrinterDone()) {
			reconnectStreams();
		}
		int iRet = checkPrinterReady();
		if (iRet != SUCCESS) {
			return iRet;
		}
		iRet = sendBarcodeHeight(out, in, iHeight);
		return iRet;
	}

	/**
	 * 
	 * Sends barcode height command depending on the height provided
	 * 
	 * @param out
	 *            - Output stream where the data should be written
	 * @param in
	 *            - Input stream from where the response should be read
	 * @param barcodeHeight
	 *            - Height of the barcode
	 * @return - Success - return a zero else return specific error code from the
	 *         printer
	 */
	private int sendBarcodeHeight(OutputStream out, InputStream in, int barcodeHeight) {
		byte command[];
		byte[] parameters;
		// Heights outside 120..255 are rejected before anything is sent.
		if (barcodeHeight < 120 || barcodeHeight > 255) {
			return PARAM_ERROR;
		}
		ByteBuffer b = new ByteBuffer();
		b.appendByte((byte) barcodeHeight);
		parameters = b.getBuffer();
		command = buildCommand(barcodeHeightCommand, parameters);
		return sendCommandAndParseStatus(command, 2000);
	}

	/**
	 * 
	 * Sets the barcode text position
	 * 
	 * @param iTextPos
	 *            - Can be either BARCODE_POSITION_DEFAULT, BARCODE_POSITION_TOP or
	 *            BARCODE_POSITION_BOTTOM
	 * @return - Success - return a zero else return specific error code from the
	 *         printer
	 */
	private int setBarcodeTextPosition(int iTextPos) {
		if (setup.getFullFlag() == false) {
			return DEMO_VERSION;
		}
		if(setup.getPrinterReady() && setup.getPrinterDone()) {
			reconnectStreams();
		}
		if (setup.getActivationMode() != Setup.ActivationMode.LEGEND_ESC) {
			return NOT_SUPPORTED;
		}
		int iRet = checkPrinterReady();
		if (iRet != SUCCESS) {
			return iRet;
		}
		iRet = sendBarcodeTextPosition(out, in, iTextPos);
		return iRet;
	}

	/**
	 * Sends barcode text position depending on the position provided
	 * 
	 * @param out
	 *            - Output stream where the data should be written
	 * @param in
	 *            - Input stream from where the response should be read
	 * @param textPos
	 *            - Can be either BARCODE_POSITION_DEFAULT, BARCODE_POSITION_TOP or
	 *            BARCODE_POSITION_BOTTOM
	 * @return - Success - return a zero else return specific error code from the
	 *         printer
	 */
	private int sendBarcodeTextPosition(OutputStream out, InputStream in, int textPos) {
		byte command[];
		byte[] parameters;
		ByteBuffer bb = new ByteBuffer();
		if (textPos == BARCODE_POSITION_TOP) {
			bb.appendByte((byte) 1);
		} else if (textPos == BARCODE_POSITION_BOTTOM) {
			bb.appendByte((byte) 2);
		} else if (textPos == BARCODE_POSITION_DEFAULT) {
			bb.appendByte((byte) 0);
		} else {
			return PARAM_ERROR;
		}
		parameters = bb.getBuffer();
		command = buildCommand(barcodeTextPositionCommand, parameters);
		return sendCommandAndParseStatus(command, 2000);
	}

	/**
	 * 
	 * Sets the panel button configuration
	 * 
	 * @param bIsOn
	 *            - true/false depending on the on/off requirement of the user
	 * @return - Success - return a zero else return specific error code from the
	 *         printer
	 */
	private int setPanelButton(boolean bIsOn) {
		if (setup.getFullFlag() == false) {
			return DEMO_VERSION;
		}
		if(setup.getPrinterReady() && setup.getPrinterDone()) {
			reconnectStreams();
		}
		if (setup.getActivationMode() != Setup.ActivationMode.LEGEND_ESC) {
			return NOT_SUPPORTED;
		}
		int iRet = checkPrinterReady();
		if (iRet != SUCCESS) {
			return iRet;
		}
		iRet = sendPanelButton(out, in, bIsOn);
		return iRet;
	}

	/**
	 * 
	 * Sends panel button configuration depending on the boolean value provided
	 * 
	 * @param out
	 *            - Output stream where the data should be written
	 * @param in
	 *            - Input stream from where the response should be read
	 * @param bIsOn
	 *            - true/false depending on the on/off requirement of the user
	 * @return - Success - return a zero else return specific error code from the
	 *         printer
	 */
	private int sendPanelButton(OutputStream out, InputStream in, boolean bIsOn) {
		byte command[];
		byte[] parameters;
		ByteBuffer bb = new ByteBuffer();
		// A true value sends 0 and a false value sends 1, the reverse of the flag.
		if (bIsOn) {
			bb.appendByte((byte) 0);
		} else {
			bb.appendByte((byte) 1);
		}
		parameters = bb.getBuffer();
		command = buildCommand(panelButtonCommand, parameters);
		// Allows up to 40 s for a reply.
		return sendCommandAndParseStatus(command, 40000);
	}

	/**
	 * 
	 * Sets the page mode configuration
	 * 
	 * @param pageMode
	 *            - Page mode value
	 * @return - Success - return a zero else return specific error code from the
	 *         printer
	 */
	private int setPageMode(int pageMode) {
		if (setup.getFullFlag() == false) {
			return DEMO_VERSION;
		}
		if(setup.getPrinterReady() && setup.getPrinterDone()) {
			reconnectStreams();
		}
		int iRet = checkPrinterReady();
		if (iRet != SUCCESS) {
			return iRet;
		}
		iRet = sendPageMode(out, in, pageMode);
		return iRet;
	}

	/**
	 * 
	 * Sends page mode configuration depending on the pageMode provided
	 * 
	 * @param out
	 *            - Output stream where the data should be written
	 * @param in
	 *            - Input stream from where the response should be read
	 * @param pageMode
	 *            - Page mode value
	 * @return - Success - return a zero else return specific error code from the
	 *         printer
	 */
	private int sendPageMode(OutputStream out, InputStream in, int pageMode) {
		byte[] command;
		if (pageMode == PAGE_MODE_ON) {
			command = buildCommand(pageModeOnCommand, null);
		} else if (pageMode == PAGE_MODE_OFF) {
			command = buildCommand(pageModeOffCommand, null);
		} else {
			return PARAM_ERROR;
		}
		return sendCommandAndParseStatus(command, 6000);
	}

	/**
	 * 
	 * Prints the given text
	 * 
	 * @param stData
	 *            - The text data which is to be printed
	 * @return - Success return a zero else return specific error code from the
	 *         printer
	 */
	public int iTextPrint(String stData) {
		if (setup.getFullFlag() == false) {
			return DEMO_VERSION;
		}
		if(setup.getPrinterReady() && setup.getPrinterDone()) {
			reconnectStreams();
		}
		if (stData == null || stData.length() == 0) {
			return PARAM_ERROR;
		}
		int iRet = checkPrinterReady();
		if (iRet != SUCCESS) {
			return iRet;
		}
		byte[] bData = stData.getBytes();
		iRet = sendTextBlock(out, in, bData);
		return iRet;
	}

	/**
	 * 
	 * Prints the given text bytes
	 * 
	 * @param bData
	 *            - The text data which is to be printed
	 * @return - Success return a zero else return specific error code from the
	 *         printer
	 */
	public int iTextPrint(byte[] bData) {
		if (setup.getFullFlag() == false) {
			return DEMO_VERSION;
		}
		if(setup.getPrinterReady() && setup.getPrinterDone()) {
			reconnectStreams();
		}
		if (bData == null || bData.length == 0) {
			return PARAM_ERROR;
		}
		int iRet = checkPrinterReady();
		if (iRet != SUCCESS) {
			return iRet;
		}
		iRet = sendTextBlock(out, in, bData);
		return iRet;
	}

	/**
	 * 
	 * Sends the text, ended with a line feed if it has none
	 * 
	 * @param textData
	 *            - The text data which is to be printed
	 * @return - Success return a zero else return specific error code from the
	 *         printer
	 */
	private int sendTextBlock(OutputStream out, InputStream in, byte[] textData) {
		byte[] command;
		ByteBuffer buff = new ByteBuffer();
		buff.appendBytes(textData);
		// A line feed is added unless the data already ends in LF or CR, so the last line is
		// always printed.
		if (textData[textData.length - 1] != 0x0A && textData[textData.length - 1] != 0x0D) {
			buff.appendByte((byte) 0x0A);
		}
		byte[] parameters = buff.getBuffer();
		command = buildCommand(parameters, null);
		return sendCommandAndParseStatus(command, 12000);
	}

	/**
	 * 
	 * Sets font properties
	 * 
	 * @param iFontProperty
	 *            - Property of the font to be set
	 * @return - Success - return a zero else return specific error code from the
	 *         printer
	 */
	public int iSetFontProperties(int iFontProperty) {
		if (setup.getFullFlag() == false) {
			return DEMO_VERSION;
		}
		if(setup.getPrinterReady() && setup.getPrinterDone()) {
			reconnectStreams();
		}
		int iRes = checkPrinterReady();
		if (iRes != SUCCESS) {
			return iRes;
		}
		iRes = sendFontProperties(out, in, iFontProperty);
		return iRes;
	}

	/**
	 * sets font properties depending on the fontProperty specified
	 * 
	 * @param out
	 *            - Output stream where the data should be written
	 * @param in
	 *            - Input stream from where the response should be read
	 * @param fontProperty
	 *            - Property of the font to be set
	 * @return - Success - return a zero else return specific error code from the
	 *         printer
	 */
	private int sendFontProperties(OutputStream out, InputStream in, int fontProperty) {
		byte[] command;
		int propertyByte;
		if (fontProperty == FONT_SET_UNDERLINE) {
			propertyByte = 0x05;
		} else if (fontProperty == FONT_SET_DOUBLE_HEIGHT) {
			propertyByte = 0x04;
		} else if (fontProperty == FONT_SET_REVERSE_PRINT) {
			propertyByte = 0x03;
		} else if (fontProperty == FONT_SET_INVERSE_PRINT) {
			propertyByte = 0x02;
		} else if (fontProperty == FONT_DEFAULT_8X16) {
			propertyByte = 0x01;
		} else if (fontProperty == FONT_DEFAULT_16X16) {
			propertyByte = 0x00;
		} else {
			return PARAM_ERROR;
		}
		ByteBuffer buff = new ByteBuffer();
		buff.appendByte((byte) propertyByte);
		byte[] parameters = buff.getBuffer();
		command = buildCommand(fontPropertiesCommand, parameters);
		return sendCommandAndParseStatus(command, 2000);
	}

	/**
	 * 
	 * Changes font style, like inverting characters, underline the characters or
	 * printing characters in reverse 180 degree
	 * 
	 * @param iStyle
	 *            - The type of the font style
	 * @param blSet
	 *            - Set or reset the provided font style
	 * @return - Success - return a zero else return specific error code from the
	 *         printer
	 */
	public int iChangeFontStyle(int iStyle, boolean blSet) {
		if (setup.getFullFlag() == false) {
			return DEMO_VERSION;
		}
		if(setup.getPrinterReady() && setup.getPrinterDone()) {
			reconnectStreams();
		}
		int iRes = checkPrinterReady();
		if (iRes != SUCCESS) {
			return iRes;
		}
		if (in == null || out == null) {
			return FAILURE;
		}
		iRes = sendFontStyle(out, in, iStyle, blSet);
		return iRes;
	}

	/**
	 * Sends font style properties depending on the style specified
	 * 
	 * @param out
	 *            - Output stream where the data should be written
	 * @param in
	 *            - Input stream from where the response should be read
	 * @param style
	 *            - Font style to be changed
	 * @param isEnabled
	 *            - On/Off configuration for the provided font style
	 * @return - Success - return a zero else return specific error code from the
	 *         printer
	 */
	private int sendFontStyle(OutputStream out, InputStream in, int style, boolean isEnabled) {
		byte[] command;
		ByteBuffer b = new ByteBuffer();
		if (isEnabled) {
			b.appendByte((byte) 0x01);
		} else {
			b.appendByte((byte) 0x00);
		}
		byte[] parameters = b.getBuffer();
		if (style == STYLE_UNDERLINE) {
			command = buildCommand(underlineCommand, parameters);
		} else if (style == STYLE_INVERSE) {
			command = buildCommand(invertCommand, parameters);
		} else if (style == STYLE_REVERSE_180) {
			command = buildCommand(reverseTextCommand, parameters);
		} else {
			return PARAM_ERROR;
		}
		return sendCommandAndParseStatus(command, 2000);
	}

	/**
	 * Sets the text print justification
	 * 
	 * @param iJustify
	 *            - Text justification
	 * @return - Success - return a zero else return specific error code from the
	 *         printer
	 */
	private int setJustification(int iJustify) {
		if (setup.getFullFlag() == false) {
			return DEMO_VERSION;
		}
		if(setup.getPrinterReady() && setup.getPrinterDone()) {
			reconnectStreams();
		}
		if (setup.getActivationMode() != Setup.ActivationMode.LEGEND_ESC) {
			return NOT_SUPPORTED;
		}
		int iRet = checkPrinterReady();
		if (iRet != SUCCESS) {
			return iRet;
		}
		iRet = sendJustification(out, in, iJustify);
		return iRet;
	}

	/**
	 * 
	 * Sends text justification using justification value specified
	 * 
	 * @param out
	 *            - Output stream where the data should be written
	 * @param in
	 *            - Input stream from where the response should be read
	 * @param justification
	 *            - Text justification
	 * @return - Success - return a zero else return specific error code from the
	 *         printer
	 */
	private int sendJustification(OutputStream out, InputStream in, int justification) {
		byte[] command;
		ByteBuffer bb = new ByteBuffer();
		if (justification == JUSTIFY_LEFT) {
			bb.appendByte((byte) 0x00);
		} else if (justification == JUSTIFY_CENTER) {
			bb.appendByte((byte) 0x01);
		} else if (justification == JUSTIFY_RIGHT) {
			bb.appendByte((byte) 0x02);
		} else {
			return PARAM_ERROR;
		}
		byte[] parameters = bb.getBuffer();
		command = buildCommand(justifyCommand, parameters);
		return sendCommandAndParseStatus(command, 2000);
	}

	/**
	 * Executes text command but does not provide any return value
	 * 
	 * @param textLine
	 *            - The text to be executed
	 * 
	 */
	private void printTextLine(String textLine) {
		byte[] bData;
		if (setup.getFullFlag() == false) {
			lastReturnCode = DEMO_VERSION;
			return;
		}
		if(setup.getPrinterReady() && setup.getPrinterDone()) {
			reconnectStreams();
		}
		if (textLine == null || textLine.length() == 0) {
			lastReturnCode = PARAM_ERROR;
			return;
		}
		// Trimming happens after the empty check, so a line of only spaces is sent as a bare line
		// feed.
		textLine = textLine.trim();
		int iRes = checkPrinterReady();
		if (iRes != SUCCESS) {
			lastReturnCode = iRes;
			return;
		}
		if (in == null || out == null) {
			lastReturnCode = FAILURE;
			return;
		}
		bData = textLine.getBytes();
		sendTextLine(out, in, bData);
		return;
	}

	/**
	 * Executes text command but does not provide any return value
	 * 
	 * @param bData
	 *            - The text to be executed
	 * 
	 */
	private void printBytes(byte[] bData) {
		if (setup.getFullFlag() == false) {
			lastReturnCode = DEMO_VERSION;
			return;
		}
		if(setup.getPrinterReady() && setup.getPrinterDone()) {
			reconnectStreams();
		}
		if (bData == null || bData.length == 0) {
			lastReturnCode = PARAM_ERROR;
			return;
		}
		int iRes = checkPrinterReady();
		if (iRes != SUCCESS) {
			lastReturnCode = iRes;
			return;
		}
		if (in == null || out == null) {
			lastReturnCode = FAILURE;
			return;
		}
		sendTextLine(out, in, bData);
		return;
	}

	/**
	 * sends text line command depending on the textLine specified
	 * 
	 * @param out
	 *            - Output stream where the data should be written
	 * @param in
	 *            - Input stream from where the response should be read
	 * @param textLine
	 *            - The text to be executed
	 * @return - Success - return a zero else return specific error code from the
	 *         printer
	 */
	private int sendTextLine(OutputStream out, InputStream in, byte[] textLine) {
		int iRes = SUCCESS;
		byte[] command;
		ByteBuffer buff = new ByteBuffer();
		buff.appendBytes(textLine);
		if (textLine[textLine.length - 1] != 0x0A && textLine[textLine.length - 1] != 0x0D) {
			buff.appendByte((byte) 0x0A);
		}
		byte[] parameters = buff.getBuffer();
		command = buildCommand(parameters, null);
		iRes = sendCommandAndParseStatus(command, 2000);
		lastReturnCode = iRes;
		return iRes;
	}

	/**
	 * 
	 * Sends the page mode form feed command
	 * 
	 * @return - Success - return a zero else return specific error code from the
	 *         printer
	 */
	private int clearPrintBuffer() {
		if (setup.getFullFlag() == false) {
			return DEMO_VERSION;
		}
		if(setup.getPrinterReady() && setup.getPrinterDone()) {
			reconnectStreams();
		}
		int iRet = checkPrinterReady();
		if (iRet != SUCCESS) {
			return iRet;
		}
		iRet = sendFormFeed(out, in);
		return iRet;
	}

	/**
	 * 
	 * Sends form feed command
	 * 
	 * @param out
	 *            - Output stream where the data should be written
	 * @param in
	 *            - Input stream from where the response should be read
	 * @return - Success - return a zero else return specific error code from the
	 *         printer
	 */
	private int sendFormFeed(OutputStream out, InputStream in) {
		byte[] command = buildCommand(pageModeFormFeedCommand, null);
		return sendCommandAndParseStatus(command, 4000);
	}

	/**
	 * Sends the clear buffer command
	 * 
	 * @return - Success - return a zero else return specific error code from the
	 *         printer
	 */
	private int printFormFeed() {
		int iRet = SUCCESS;
		if (setup.getFullFlag() == false) {
			return DEMO_VERSION;
		}
		if(setup.getPrinterReady() && setup.getPrinterDone()) {
			reconnectStreams();
		}
		iRet = checkPrinterReady();
		if (iRet != SUCCESS) {
			return iRet;
		}
		iRet = sendClearBuffer(out, in);
		return iRet;
	}

	/**
	 * 
	 * Clears buffer
	 * 
	 * @param out
	 *            - Output stream where the data should be written
	 * @param in
	 *            - Input stream from where the response should be read
	 * @return - Success - return a zero else return specific error code from the
	 *         printer
	 */
	private int sendClearBuffer(OutputStream out, InputStream in) {
		int iRet = SUCCESS;
		if(help) Log.d(logTag, "ClearBuffer_PM");
		byte[] command = buildCommand(clearBufferCommand, null);
		iRet = sendCommandAndParseStatus(command, 2000);
		// For this command, no reply from the printer counts as success.
		if (iRet == NO_RESPONSE) {
			return SUCCESS;
		}
		return iRet;
	}

	/**
	 * 
	 * Sets line spacing to default
	 * 
	 * @return - Success - return a zero else return specific error code from the
	 *         printer
	 */
	private int setDefaultLineSpacing() {
		if (setup.getFullFlag() == false) {
			return DEMO_VERSION;
		}
		if(setup.getPrinterReady() && setup.getPrinterDone()) {
			reconnectStreams();
		}
		if (setup.getActivationMode() != Setup.ActivationMode.LEGEND_ESC) {
			return NOT_SUPPORTED;
		}
		int iRet = checkPrinterReady();
		if (iRet != SUCCESS) {
			return iRet;
		}
		if (in == null || out == null) {
			return FAILURE;
		}
		iRet = sendDefaultLineSpacing(out, in);
		return iRet;
	}

	/**
	 * 
	 * Sends the default line space configuration
	 * 
	 * @param out
	 *            - Output stream where the data should be written
	 * @param in
	 *            - Input stream from where the response should be read
	 * @return - Success - return a zero else return specific error code from the
	 *         printer
	 */
	private int sendDefaultLineSpacing(OutputStream out, InputStream in) {
		byte[] command = buildCommand(defaultLineSpacingCommand, null);
		return sendCommandAndParseStatus(command, 2000);
	}

	/**
	 * Sets line spacing
	 * 
	 * @param iSpacing
	 *            - Line Spacing
	 * @return - Success - return a zero else return specific error code from the
	 *         printer
	 */
	private int setLineSpacing(int iSpacing) {
		if (setup.getFullFlag() == false) {
			return DEMO_VERSION;
		}
		if(setup.getPrinterReady() && setup.getPrinterDone()) {
			reconnectStreams();
		}
		if (setup.getActivationMode() != Setup.ActivationMode.LEGEND_ESC) {
			return NOT_SUPPORTED;
		}
		int iRet = checkPrinterReady();
		if (iRet != SUCCESS) {
			return iRet;
		}
		iRet = sendLineSpacing(out, in, iSpacing);
		return iRet;
	}

	/**
	 * Sends line spacing to the printer depending on the lineSpacing provided
	 * 
	 * @param out
	 *            - Output stream where the data should be written
	 * @param in
	 *            - Input stream from where the response should be read
	 * @param lineSpacing
	 *            - Line Spacing
	 * @return - Success - return a zero else return specific error code from the
	 *         printer
	 */
	private int sendLineSpacing(OutputStream out, InputStream in, int lineSpacing) {
		byte[] command;
		if (lineSpacing < 0 || lineSpacing > 255) {
			return PARAM_ERROR;
		}
		ByteBuffer buff = new ByteBuffer();
		buff.appendByte((byte) lineSpacing);
		byte[] parameters = buff.getBuffer();
		command = buildCommand(lineSpacingCommand, parameters);
		return sendCommandAndParseStatus(command, 2000);
	}

	/**
	 * Send Horizontal Tab Command to the device
	 * 
	 */
	public void vHorizontalTab() {
		if (setup.getFullFlag() == false) {
			lastReturnCode = DEMO_VERSION;
			return;
		}
		if(setup.getPrinterReady() && setup.getPrinterDone()) {
			reconnectStreams();
		}
		int iRes = checkPrinterReady();
		if (iRes != SUCCESS) {
			lastReturnCode = iRes;
			return;
		}
		sendHorizontalTab(out, in);
		return;
	}

	/**
	 * Executes horizontal tab command
	 * 
	 * @param out
	 *            - Output stream where the data should be written
	 * @param in
	 *            - Input stream from where the response should be read
	 */
	private void sendHorizontalTab(OutputStream out, InputStream in) {
		byte[] command = buildCommand(horizontalTabCommand, null);
		lastReturnCode = sendCommandAndParseStatus(command, 2000);
	}

	public int iGetReturnCode() {
		return lastReturnCode;
	}
	
	/**
	 * Reads and discards any input that arrives until junkFlushed is set, either by the junk timer
	 * or by an exception such as an interrupt during a blocking read.
	 */
	private class JunkFlushThread extends Thread {

		@Override
		public void run() {
			try {
				if(help) Log.e(logTag,  "Checking the JUNK availability.......!");
				while(true) {
					int iAvailable = 0;
					do{
						if(help) Log.i(logTag, "Check availability : "+iAvailable);
						// Locks on the stream object. If a reconnect replaces the stream, the lock
						// is taken on the new object.
						synchronized(in){
							iAvailable = in.available();
						}
						if(help) Log.i(logTag, "Current JUNK availabile : "+iAvailable);
						SystemClock.sleep(50);
					}while(iAvailable == 0 && junkFlushed == false);
					SystemClock.sleep(25);
					if(help) Log.i(logTag, "toWaitForJunkAvailability: "+junkFlushed);
					if(junkFlushed == true) {
						if(help) Log.i(logTag, "Just another try to kill the thread..!");
						break;
					}
					if (iAvailable > 0 && junkFlushed == false) {
						byte[] rBuf = new byte[iAvailable];
						int iRead;
						synchronized(in){
							iRead = in.read(rBuf);
						}
						if(help) Log.i(logTag, "Something Junk is Available.......: " + iAvailable +", and read: "+iRead);
					}
					SystemClock.sleep(50);
	
				}
			} catch (Exception e) {
				if(help) Log.e(logTag, "SUCCESSFULLY FLUSHED JUNK DATA AND INTRODUCED ARTIFICIAL INTRUPT EXCEPTION");
				junkFlushed = true;
				e.printStackTrace();
			}
			super.run();
		}
	}
}
