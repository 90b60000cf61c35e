/*
 * Activates a device SDK from an AES-encrypted license, checks a connected device's serial number
 * against the licensed list, and shows the license dialogs. Activation decrypts the license into
 * lines, and those lines set the license mode, activation mode, demo/full flags and the stored
 * device list. Device calls share one exchange routine: it writes a command, waits for input until
 * a shared two-second timer fires, then reads one block of up to 30 bytes. Activation must run
 * first, because verifyDevice and doDeviceReset depend on the device list and activation mode it
 * stores.
 */
package com.valleria.api;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Setup {

	/**
	 * Clears the reset and activation flags, so each new instance must go through
	 * blActivateLibrary before it counts as activated.
	 */
	public Setup()throws Exception {
		deviceReset = false;
		activated = false;
		
		if(activated)
			throw new Exception();   
	}
	
	
	/**
	 * Context from the last activation call, kept so dialogs can be built on it.
	 */
	Context context;
	int flags;

	static final String SDK_PREFIX_TEXT = "Prowess SDK ";
	private static final String sdkVersion = "1.12";
	private static final String sdkPrefix = "The Library being used by this " +
	"Application is a demo version only.\n" +
	"Rights reserved by Northwind Devices Co.";
	private static final String sdkTitle = "Prowess Pride SDK";
	private static final String illegalNotice = "This is an Illegal Version of "
		+ "Prowess SDK and is Inactivated";
	/**
	 * Every decrypted license line, header lines included, once activation has decrypted the
	 * license. Until then it is empty, so verifyDevice finds no match and returns -1.
	 */
	String[] deviceList= new String[]{};

	/**
	 * When to print help information.
	 */
	static volatile boolean help = false;	
	/**
	 * demoFlag is set true on every activation outcome, including full mode. fullFlag is true only
	 * for the full license types.
	 */
	private boolean demoFlag = false;
	private boolean fullFlag = false;
	byte[] buffer = new byte[10];
	static final int MODE_ONE = 1;
	static final int ERROR_CODE_NEG25 = -25;
	static final int MODE_ZERO = 0;
	static final int NOT_FOUND = -1;
	static final int ERROR_CODE_NEG52 = -52;
	static final String logTag="Prowess SDK Setup";
	/**
	 * Becomes PRINTER_MAG_MODE after a successful activation or a device reset.
	 */
	DeviceMode deviceMode = DeviceMode.INVALID_MODE;
	/**
	 * Once true, doDeviceReset returns without talking to the device.
	 */
	private volatile boolean deviceReset = false;
	private static final byte[] noBytes = {};
	private static final byte[] noData = {};	

	/**
	 * Static, so all instances share one timer and one timeout flag. Two exchanges running at once
	 * on different instances would see each other's timeout.
	 */
	private static Timer timer = null;
	private TimerTask timerTask = null;
	/**
	 * How long sendReceive waits for input before it gives up and returns null.
	 */
	private long timeoutMs = 2000L;
	private static volatile boolean timedOut = false;
	/**
	 * When true, verifyDevice returns 0 at once. Full and demo licenses set it during activation;
	 * a device-list license clears it, so a device must match.
	 */
	private volatile boolean verified = false;
	private InputStream responseStream = null;
	private static String lastText = "";
	LicenseMode licenseMode = LicenseMode.DEMO_MODE;
	ActivationMode activationMode = ActivationMode.INVALID;
	/**
	 * AES block size. The license stream begins with an IV of this many bytes, followed by the
	 * ciphertext.
	 */
	private static final int ivLength = 16;
	private String pendingLabel = "";
	private volatile boolean activated = false;
	
	/**
	 * Passed unchanged as the AES key to decryptLines during activation.
	 */
	private static String decryptKey = "";

	boolean getDemoFlag() {
		return demoFlag;
	}

	void setDemoFlag(boolean demoFlag) {
		this.demoFlag = demoFlag;
	}

	boolean getFullFlag() {
		return fullFlag;
	}

	void setFullFlag(boolean fullFlag) {
		this.fullFlag = fullFlag;
	}

	

	/**
	 * To Get Device Serial Number
	 * @param outputStream
	 * @param inputStream
	 * @return Device Serial Number
	 */
	public String sGetDevSerNo(OutputStream outputStream,
			InputStream inputStream) {

		// Sends a fixed 4-byte request and reads the reply through sendReceive. On a reply, the
		// first three bytes are dropped and the rest is trimmed. For example, a 10-byte reply
		// yields a 7-character id. A reply shorter than 3 bytes makes a negative array size; that
		// exception is caught and the method returns null.
		if (help) {
			Log.d(logTag, "");
		}

		byte[] printerIdRequest = { (byte) 0x8A, (byte) 0xCD, (byte) 0x99, (byte) 0x04 };
		byte[] printerIdResponse = sendReceive(printerIdRequest, outputStream,
				inputStream, true);

		if (printerIdResponse != null) {
			if (help
					) {
				Log.d(logTag, "" + HexString.bufferToHex(printerIdResponse));
			}
			try {
				byte[] printerIdBytes = new byte[printerIdResponse.length - 3];
				System.arraycopy(printerIdResponse, 3, printerIdBytes, 0,
						printerIdResponse.length - 3);
				String printerId = new String(printerIdBytes).trim();
				if (help) {
					Log.d(logTag, "Cmd_Send_Printer_Id : " + printerId);
				}
				return printerId;
			} catch (Exception exception) {
			}

		} else {
			// With no reply to the request, an empty write is sent and whatever comes back is
			// turned into text. If that second reply is also null, the String constructor throws,
			// the exception is caught, and the method returns null.
			printerIdResponse = sendReceive(noData, outputStream, inputStream, true);
			if ( printerIdResponse != null &&help) {
				Log.d(logTag, "Cmd_Send_Printer_Id  : "
						+ HexString.bufferToHex(printerIdResponse));
			}
			try {
				String printerId = new String(printerIdResponse);
				if (help) {
					Log.d(logTag, "" + printerId);
				}
				return printerId;
			} catch (Exception exception) {
			}
		}

		return null;
	}

	boolean getDeviceReset() {
		return deviceReset;
	}

	void setDeviceReset(boolean deviceReset) {
		this.deviceReset = deviceReset;
	}
	
	/**
	 * To reset the Device
	 * <br />
	 * <i> <b> Note: It effect only for Pride ESC and Legend ESC Devices </b> </i>
	 * @param outputStream
	 * @param inputStream
	 */
	void doDeviceReset(OutputStream outputStream, InputStream inputStream) {

		// Runs the reset exchange at most once per instance, because of the deviceReset flag. Only
		// the three ESC activation modes talk to the device. Every mode still marks the reset done
		// and switches deviceMode.
		if (help) {
			Log.d(logTag, "doDeviceReset");
		}

		if (getDeviceReset()) {
			if (help)
				Log.d(logTag, "Already Reset");
			return;
		} else {
			if (help) {
				Log.d(logTag, "Resetting");
			}
			if (getActivationMode() == ActivationMode.LEGEND_ESC
					|| getActivationMode() == ActivationMode.PRIDE_ESC
					|| getActivationMode() == ActivationMode.BOTH_GEN_ESC) {
				// The first write does not wait for input. After 500 ms a second exchange does
				// wait, and its reply is only logged.
				sendReceive(noData, outputStream, inputStream, false);
				SystemClock.sleep(500);
				byte[] response = sendReceive(noData, outputStream,
						inputStream, true);
				if (help && response!=null) {
					Log.d(logTag, "Reset Deivce : "
							+ HexString.bufferToHex(response));
				}
			}
			setDeviceReset(true);
			if (help) {
				Log.d(logTag, "Device is Reset");
			}
			deviceMode = DeviceMode.PRINTER_MAG_MODE;
		}
	}
	
	/**
	 * When the timer fires, the task raises the shared timeout flag, which ends sendReceive's wait
	 * loop. It then stops the timer.
	 */
	private TimerTask createTimeoutTask() {
		return new TimerTask() {
			@Override
			public void run() {
				if (help)
					Log.d(logTag,
							"<<<<<<<<<<<<<<<< Timeout Happened >>>>>>>>>>>>>>>");
				timedOut = true;
				cancelTimer();
			}
		};
	}
	
	/**
	 * Replaces the shared timer with a new one that fires once after timeoutMs. Any exception is
	 * swallowed, so the caller goes on without a timeout.
	 */
	private void startTimer() {
		try {
			timer = new Timer();
			timerTask = createTimeoutTask();
			if (help)
				Log.d(logTag,
						"<<<<<<<<<<<<<<<< Timer Started >>>>>>>>>>>>>>>");
			timer.schedule(timerTask, timeoutMs);
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Called both by the firing task and by sendReceive, so it can run when the timer is already
	 * null. The NullPointerException that results is swallowed.
	 */
	private void cancelTimer() {
		try {
			timer.cancel();
			timerTask = null;
			timer = null;
			if (help)
				Log.d(logTag,
						"<<<<<<<<<<<<<<<< Timer Canceled >>>>>>>>>>>>>>>");
		} catch (Exception exception) {
			
		}
	}
		
	/**
	 * Writes data, then busy-polls until the timeout flag is raised or, for a validation exchange,
	 * until input is available. Without validation the loop breaks at once and the method returns
	 * null. With validation it sleeps 500 ms, reads one block of up to 30 bytes, and hands the
	 * first total bytes to HexString to build the return value. Any exception returns null. The
	 * method is synchronized, so calls on one instance run one at a time.
	 */
	private synchronized byte[] sendReceive(byte[] data,
			OutputStream outputStream, InputStream inputStream,
			boolean isValidation) {
		
		// Stays 0 when isValidation is false, because no read happens.
		int total = 0;
		byte[] buffer = new byte[30];

		String status=" ";;
		try {
			if (help)
				Log.d(logTag, "Command is " + HexString.bufferToHex(data));
			
			// Cleared before the timer starts, so a timeout left from an earlier exchange cannot
			// end this wait at once.
			timedOut = false;
			outputStream.flush();
			SystemClock.sleep(50);
			startTimer();
			outputStream.write(data);

			// Locks the same stream object that verifyDevice locks, so their reads do not
			// interleave.
			synchronized (inputStream) {

				// Wait for a response until the timer signals a timeout
				while (true) {
					if (timedOut) {
						cancelTimer();
						if (help)
							Log.d(logTag, "No Response ");
						return null;
					} else {
						if (isValidation) {
							if (inputStream.available() > 0)
								break;
						} else {
							break;
						}
					}
				}

				// Stops the pending timeout once input is there. The sleep then gives the rest of
				// the reply time to arrive before the single read.
				cancelTimer();
				SystemClock.sleep(500);

				if (isValidation)
					total = inputStream.read(buffer);
			}
			if (total > 0 && isValidation) {
				SystemClock.sleep(500);
				if (help) {
					Log.d(logTag, "Response is : " + total + " : "
							+ HexString.bufferToHex(buffer));
				}
			} else {
				if (help)
					Log.d(logTag, "Response is not Expected");
			}
		} catch (Exception e) {
			if (help) {
				Log.e(logTag, "sendrecv Exception Generated : " + e);
				e.printStackTrace();
			}
			return null;
		}
		if (isValidation) {
			status = HexString.bufferToHex(buffer, 0, total);
			return HexString.hexToBuffer(status);
		} else {
			return null;
		}
	}
	
	boolean getVerified() {
		return verified;
	}

	void setVerified(boolean verified) {
		this.verified = verified;
	}

	LicenseMode getLicenseMode() {
		return licenseMode;
	}

	void setLicenseMode(LicenseMode licenseMode) {
		this.licenseMode = licenseMode;
	}


	ActivationMode getActivationMode() {
		return activationMode;
	}

	void setActivationMode(ActivationMode activationMode) {
		this.activationMode = activationMode;
	}

	/**
	 * To Verify the Device Serial Number with the Serial Numbers listed in the license file 
	 * @param printerIdentification
	 * @param outputStream
	 * @param inputStream
	 * @return 
	 * 			<i> <b> 0  : </b> </i> Verification Success <br/>
	 *          <i> <b> -1 : </b> </i> Verification Fails
	 */
	synchronized int verifyDevice(String printerIdentification, OutputStream outputStream, InputStream inputStream) {

		// Returns 0 at once if already verified, and -1 if either stream is null. Otherwise it
		// writes an empty command, waits one second, reads one block, and extracts a serial string
		// from it. The result is 0 only when that string equals one of the trimmed license lines.
		if (getVerified()) {
			return 0;
		} else if(inputStream==null || outputStream==null) {
			return -1;
		}
			else {
			// Kept in a field, but this method reads only its parameter.
			responseStream = inputStream;
			
		int TEMP_STRING_LENGTH;
		int total = 0;
		byte[] temp3;
		String temp2;
		String selectedPrinterTemp;
		byte[] resetDevice;
		String[] inputs = deviceList;
		String selectedPrinter;
		byte[] responseBytes=new byte[30];
		// TEMP_STRING_LENGTH matters only in the PRIDE_GEN and LEGEND_GEN modes, which copy a
		// fixed 20 bytes. Every other mode copies however many bytes were read.
		if (getActivationMode() == ActivationMode.PRIDE_GEN
				|| getActivationMode() == ActivationMode.LEGEND_GEN) {
			TEMP_STRING_LENGTH = 20;
			resetDevice = noData;
		} else {
			TEMP_STRING_LENGTH = 14;
			resetDevice = noData;
		}
		try {
			
			outputStream.flush();
			SystemClock.sleep(100);
			outputStream.write(resetDevice);
			SystemClock.sleep(1000);

			synchronized (inputStream) {
				// A single read of up to 30 bytes. Nothing checks that the device sent a complete
				// reply.
				total = inputStream.read(responseBytes);
			}
			if (help) {
				Log.d(logTag, "Response 1 is "
						+ HexString.bufferToHex(responseBytes, 0, total));
			}
			temp3 = new byte[30];
			if (getActivationMode() == ActivationMode.PRIDE_GEN
					|| getActivationMode() == ActivationMode.LEGEND_GEN) {
				// Skips a 3-byte prefix and takes the next 20 bytes. The 30-byte buffer always has
				// room for offsets 3 to 22, whatever total is.
				System.arraycopy(responseBytes, 3, temp3, 0,
						TEMP_STRING_LENGTH);
			} else {
				System.arraycopy(responseBytes, 0, temp3, 0,
						total);
			}
			if (help) {
				Log.d(logTag, "Response 2 is "
						+ HexString.bufferToHex(temp3));
			}
			// Unused bytes of temp3 remain zero. String.trim removes NUL characters along with
			// spaces, so the padding disappears from the compared value.
			temp2 = new String(temp3);
			if (help) {
				Log.d(logTag, "Response 3 is " + temp2.trim());
			}
			if (getActivationMode() == ActivationMode.PRIDE_GEN
					|| getActivationMode() == ActivationMode.LEGEND_GEN) {
				selectedPrinterTemp = temp2.trim();
				// Keeps only the text after the first colon. For example, "ID:AB12" becomes
				// "AB12". With no colon, indexOf gives -1, so substring(0) keeps the whole string.
				selectedPrinter = selectedPrinterTemp.substring(selectedPrinterTemp.indexOf(":")+1);
			} else {
				selectedPrinter = temp2.trim();
			}

		} catch (IOException ioException) {
			if (help) {
				Log.d(logTag, "Exception Generated...!");
			}
			ioException.printStackTrace();
			return -1;
		}
		String[] contents = inputs;

		if (help) {
			Log.d(logTag, ">>>> The device is : " + selectedPrinter);
		}
		boolean verified = false;
		String[] deviceList = contents;
		// Compares against every stored license line, the header lines included. The first equal
		// line ends the search and records the device as verified.
		for (int i = 0; i < deviceList.length; i++) {
			if (selectedPrinter.equals(deviceList[i].trim())) {
				verified = true;
				setVerified(true);
				if (help) {
					Log.d(logTag, "The impress device " + deviceList[i]
							+ " is verified");
				}
				break;
			}
		}

		if (verified) {
			if (help) {
				Log.d(logTag, "The impress device " + selectedPrinter
						+ " is verified");
			}
			setVerified(true);
			return 0;
		} else {
			if (help) {
				Log.d(logTag, "The impress device " + selectedPrinter
						+ " is NOT verified");
			}
			return -1;
		}
		}
	}
	
	/**
	 * Reads the IV from the front of the stream and decrypts the rest with AES in CFB8 mode
	 * without padding. Each chunk of plaintext is turned into text with the platform default
	 * charset. The text is split on newlines, and lines before index 10 are reduced to the trimmed
	 * text after their first colon.
	 */
	private static String[] decryptLines( InputStream is, String key) throws Exception {
		
		//get iv array of 16 bytes for AES 
		int ivcount = ivLength;
		byte[] iv = new byte[ivcount];
		is.read(iv);
		if(help) {
			Log.d(logTag, ">>> Decrypting" );
		}
		Cipher cipher = Cipher.getInstance("AES/CFB8/NoPadding");
		// The key's default-charset bytes must come to a valid AES key length of 16, 24 or 32
		// bytes, or cipher.init throws and the exception reaches the caller.
		SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(),"AES");
		
		IvParameterSpec ivSpec = new IvParameterSpec(iv);
		cipher.init(Cipher.DECRYPT_MODE, skeySpec,ivSpec);
 
		CipherInputStream cis = new CipherInputStream(is, cipher);
		
		 byte[] buffer = new byte[1024];
       
        int read;
        StringBuffer bufferStr = new StringBuffer();
        while ((read = cis.read(buffer)) >= 0) {
            bufferStr = bufferStr.append( new String(buffer, 0, read));
        }
        String decoded_data =  bufferStr.toString();
        
        if(help) {
        	Log.d(logTag, "Decoded Data : \n" + decoded_data);
        }
        
        String decoded_data_array[] = decoded_data.split("\n") ;
        
        if(help) {
        	Log.d(logTag, "Decoded Data Lines: " + decoded_data_array.length);
        }
	
        // The first ten lines are "name: value" pairs; keep only the value
        for(int i = 0;i<decoded_data_array.length;i++)
        {
        	// Only header lines are stripped. For example, "Status: Full_Version" becomes
        	// "Full_Version", and a line with no colon is just trimmed. Lines from index 10 on are
        	// kept whole; the device entries are read from index 11.
        	if(i<10)
        	decoded_data_array[i] = decoded_data_array[i].substring(decoded_data_array[i].indexOf(":")+1).trim();
        	
        	if(help) {
            	Log.d(logTag, "Data i : " + (i+1)+ " : " + decoded_data_array[i].trim());
            }
        	
        }
        if(help) {
			Log.d(logTag, ">>> Decrypting Over " + decoded_data_array.length);
		}
        return decoded_data_array;
		
	}
	
	/**
	 * To Activate Library with License File<br/>
	 * <i> <b> Note: It should be called from onCreate() method </b> </i>
	 * @param context
	 * @param iRawFileId - File id to be passed name is : licensefile
	 * @return <i> <b> true  : </b> </i> The Library is Activated <br/>
	 *          <i> <b> false : </b> </i> The Library activation Failed 
	 */
	public boolean blActivateLibrary(Context context, int iRawFileId) {
		// Opens the raw resource and passes it to the stream overload. That overload adds one
		// stack frame, which the onCreate check allows for.
		return blActivateLibrary(context, context.getResources().openRawResource(iRawFileId));
	}
	
	 /**
     * To Activate Library with the given License stream<br/>
     * <i> <b> Note: It should be called from onCreate() method </b> </i>
     * @return <i> <b> true  : </b> </i> The Library is Activated <br/>
	 *          <i> <b> false : </b> </i> The Library activation Failed 
     */
	public boolean blActivateLibrary(Context context, InputStream inStRawFileId) {
		BufferedInputStream driverBufferedInputStream = null;
		
		this.context = context;
		boolean demoModeCheck = false;
		boolean fullModeCheck = false;
		boolean alert = true;

		// After one success, later calls return true without reading any stream.
		if (activated) {
			return true;
		}
		
		// Looks at stack elements 3 and 4, so both a direct call from onCreate and one through the
		// int overload pass. A name that merely contains "onCreate" also passes.
		StackTraceElement stElements[] = Thread.currentThread().getStackTrace();

		// The caller must be (or be called from) an onCreate method
		if (stElements[3].getMethodName().contains("onCreate") ||stElements[4].getMethodName().contains("onCreate")  ) {

			if (help)
				Log.d(logTag, "onCreate Method Verified");
		} else {
			Log.e(logTag, "Not in onCreate Method, Library is not Activated");
			return false;
		}
		
		String Cust_Name = "", Cust_City = "";
		
		try {
			driverBufferedInputStream = new BufferedInputStream(inStRawFileId);
			
			// If an external license file is present, use it instead of the supplied one.
			File sd = Environment.getExternalStorageDirectory();
			InputStream externalfileStream= null;
			try {
				
				if(help){
					Log.e(logTag, "Location : " +sd+ "/Prowess/ExtLicense");
				}
				externalfileStream  = new FileInputStream(sd+"/Prowess/ExtLicense");
				driverBufferedInputStream = new BufferedInputStream(externalfileStream);
				if(help){
					Log.e(logTag, "<<<<<<<<<<External License Detected>>>>>>>>>>>");
				}
			} catch (FileNotFoundException e2) {
				if(help){
					Log.e(logTag, "<<<<<<<<<<External License Not Present>>>>>>>>>>>");
				}
			}
			
			if(help){
				Log.d(logTag, "Enq/Deq Just Started....!");
			}
			
			String liecneseFileValues[]  = decryptLines(driverBufferedInputStream, decryptKey );
			// Every line is stored, so verifyDevice compares against the header values as well as
			// the listed devices.
			deviceList = liecneseFileValues;
			
			if (help) {
				Log.d(logTag, "Setup  0 Library           : " + liecneseFileValues[0]);
				Log.d(logTag, "Setup  1 Cutomer Name      : " + liecneseFileValues[1]);
				Log.d(logTag, "Setup  2 Customer Address  : " + liecneseFileValues[2]);
				Log.d(logTag, "Setup  3 Customer City     : " + liecneseFileValues[3]);
				Log.d(logTag, "Setup  4 Status Alert Box  : " + liecneseFileValues[4]);
				Log.d(logTag, "Setup  5 Demo/Full Versoin : " + liecneseFileValues[5]);
			}
			
			if (liecneseFileValues[0].equals("Prowess_Legend_Pride_SDK")) {

				if (help) {
					System.out.println("Prowess_Legend_Pride_SDK");
				}
				
				if (liecneseFileValues[4].equals("Dont_Disp_AlertBox"))
					alert = false;
				if (liecneseFileValues[5].equals("Demo_Version"))
				{
					demoModeCheck = true;
					setLicenseMode(LicenseMode.DEMO_MODE);
					setVerified(true);
				}

				if (liecneseFileValues[5].equals("Full_Version") || liecneseFileValues[5].equals("Device_List") || liecneseFileValues[5].equals("Validity")) {
					fullModeCheck = true;
					if (liecneseFileValues[5].equals("Full_Version")) {
						setLicenseMode(LicenseMode.FULL_VERSION);
						setVerified(true);
					} else if (liecneseFileValues[5].equals("Device_List")) {
						setLicenseMode(LicenseMode.DEVICE_LIST);
						setVerified(false);
						String deviceListLabel = "";
						deviceListLabel += "\nLicensed to connect with below devices\n\n";
						for (int i = 11; i < liecneseFileValues.length; ++i) {
							deviceListLabel += liecneseFileValues[i].trim() + "\n";
						}
					}
				}
				
				if(liecneseFileValues[6].equals("")) {
					if (help) {
						Log.d(logTag, "PRD_GEN Activation");
					}
					setActivationMode(ActivationMode.PRIDE_GEN);
				}else if(liecneseFileValues[6].equals("")){
					if (help) {
						Log.d(logTag, "PRD_ESC Activation");
					}
					setActivationMode(ActivationMode.PRIDE_ESC);
				}else if(liecneseFileValues[6].equals("")) {
					if (help) {
						Log.d(logTag, "LEG_GEN Activation");
					}
					setActivationMode(ActivationMode.LEGEND_GEN);
				}else if(liecneseFileValues[6].equals("")){
					if (help) {
						Log.d(logTag, "LEG_ESC Activation");
					}
					setActivationMode(ActivationMode.LEGEND_ESC);
				}else if(liecneseFileValues[6].equals("BOTH_GEN_ESC")){
					if (help) {
						Log.d(logTag, "BOTH_GEN_ESC Activation");
					}
					setActivationMode(ActivationMode.BOTH_GEN_ESC);
				}

				String msg = "";
				
				if (alert) {
					Cust_Name = liecneseFileValues[1];
					Cust_City = liecneseFileValues[3];
					
					if(help){
						Log.d(logTag, "Setup Show Aleart Box");
						Log.d(logTag, "Setup Name: " + Cust_Name);
						Log.d(logTag, "Setup City: " + Cust_City);
					}
					
					msg += "Northwind Devices Co. \n";

					// A license that is neither demo nor full replaces the message with the
					// illegal-version notice.
					if (!demoModeCheck && !fullModeCheck) {
						msg = illegalNotice;
					}
					
					if(help){
						Log.d(logTag, ">>>>>>>>>>>>>>> Msg Preparation ????");
					}
					String fullSdkVersionLabel = "";
					String deviceLabel = "";
					
					if (fullModeCheck) {
						if(help){
							Log.d(logTag, ">>>>>>>>>>>>>>> In Full mode");
						}
						if (liecneseFileValues[5].equals("Device_List")) {
							setLicenseMode(LicenseMode.DEVICE_LIST);
							if(help){
								Log.d(logTag, ">>>>>>>>>>>>>>> Type Device_List " );
							}
							int k = 5;
							deviceLabel += "Northwind Devices Co. \n";
							fullSdkVersionLabel += "\nLicensed to connect with below devices\n\n";
							for (int i = 11; i < liecneseFileValues.length; ++i) {
								fullSdkVersionLabel += liecneseFileValues[i].trim() + "\n";
							}

						}
					}
					// The splash title is always the SDK title followed by the version, whatever
					// text was built above.
					fullSdkVersionLabel = sdkTitle + " "+ sdkVersion;	
					
					// A device-list license shows deviceLabel as the body; every other type shows
					// msg.
					if(getLicenseMode()==LicenseMode.DEVICE_LIST)
						showSplashDialog(context, fullSdkVersionLabel, deviceLabel);
					else {
						showSplashDialog(context, fullSdkVersionLabel, msg);
						Log.i(logTag, msg);
					}
				}
				// Demo only: force DEMO_MODE and verified, then go on to activate.
				if (demoModeCheck & !fullModeCheck) {
					if (help) {
						Log.d(logTag, "Setup Running in Demo Mode " + msg);
					}
					setLicenseMode(LicenseMode.DEMO_MODE);
					setVerified(true);
					this.setDemoFlag(true);
					this.setFullFlag(false);
					if (help) {
						Log.d(logTag, "Setup Hi.demo......... " + this.getDemoFlag());
					}
				} else if (fullModeCheck) {
					if (help) {
						Log.d(logTag, "Setup Running in Full Mode " + msg);
					}
					this.setFullFlag(true);
					this.setDemoFlag(true);
					
					if (help) {
						Log.d(logTag, "Setup Hi.full......... " + this.getFullFlag());
					}
				} else {
					this.setDemoFlag(true);
					setLicenseMode(LicenseMode.DEMO_MODE);
					setVerified(true);
					this.setFullFlag(false);
					if (help) 
						Log.d(logTag, "Setup Improper Library1");
					return false;
				}
				// Reached only for demo or full licenses. The activated flag makes later calls
				// return true at once.
				deviceMode = DeviceMode.PRINTER_MAG_MODE;
				activated = true;
				return true;

				
			} else {
				Log.e(logTag, "Improper License is Obtained");
				this.setDemoFlag(true);
				this.setFullFlag(false);
				this.setLicenseMode(LicenseMode.DEMO_MODE);
				this.setActivationMode(ActivationMode.BOTH_GEN_ESC);
				this.setVerified(true);
				showAlertDialog(context, sdkTitle, sdkPrefix);
				return false;
			}

		} catch (Exception except) {
			// Any failure lands here, for example a bad key, an unreadable stream, or a license
			// with fewer than seven lines. It applies the same demo settings as a wrong marker.
			this.setDemoFlag(true);
			this.setFullFlag(false);
			this.setLicenseMode(LicenseMode.DEMO_MODE);
			this.setActivationMode(ActivationMode.BOTH_GEN_ESC);
			this.setVerified(true);
			showAlertDialog(context, sdkTitle, sdkPrefix);
			if (help) {
				Log.d(logTag, "Setup Activation Exception");
				except.printStackTrace();
			}
			return false;
		}

	}


	/**
	 * Shows a modal alert that cannot be cancelled and closes only with OK. Its icon is a bitmap
	 * decoded from the embedded byte string.
	 */
	private void showAlertDialog(Context context, String title, String msg) {
		byte[] filesBytes = HexString.hexToBuffer("89504E470D0A1A0A0000000D4948445200000020000000200802000000FC18EDA30000002A4944415478DAEDCD310D00000803B079C13B0EF951C141D2A47F335DA722100804028140201008BE040B4E2BF85B221EA7F40000000049454E44AE426082");
		Bitmap bmp = BitmapFactory.decodeByteArray(filesBytes, 0,
				filesBytes.length);
		BitmapDrawable image = new BitmapDrawable(context.getResources(), bmp);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setIcon(image)
				.setMessage(msg)
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Shows an untitled dialog with white text on black: the image from the class resource
	 * "support", then the title row, then the message row. A background thread dismisses it after
	 * three seconds.
	 */
	private void showSplashDialog(Context context, String title, String msg) {

		Bitmap bmp = null;
		URL url = Setup.class.getResource("support");
		
		 	try {
			 	
		 		// If the stream fails with an IOException, bmp stays null and the image view is
		 		// simply empty.
		 		InputStream is = url.openStream();
				
				bmp = BitmapFactory.decodeStream(is);
				 is.close();
			} catch (IOException e) {
				if(help)
				Log.i(logTag, "Image 1 Error");
				e.printStackTrace();
			}
		
		final Dialog dialog= new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 

		  LinearLayout linearLayout=new LinearLayout(context);
			linearLayout.setOrientation(LinearLayout.VERTICAL);
			// The root vertical layout sits inside a ScrollView, so a long message, such as a
			// device list, can scroll.
			linearLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
			linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
			linearLayout.setPadding(5, 5, 5, 5);
			linearLayout.setBackgroundColor(Color.BLACK);
			
			ScrollView scrollView  = new ScrollView(context);
			scrollView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,	LayoutParams.WRAP_CONTENT));	
			
			LinearLayout header=new LinearLayout(context);
			header.setOrientation(LinearLayout.HORIZONTAL);
			header.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
			header.setGravity(Gravity.LEFT);
		
			ImageView topBrandImage= new ImageView(context); 
			
			topBrandImage.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
			topBrandImage.setImageBitmap(bmp);		
			topBrandImage.setScaleType(ScaleType.FIT_XY);
			header.addView(topBrandImage);
			linearLayout.addView(header);
			// Title row
			LinearLayout body=new LinearLayout(context);
			body.setOrientation(LinearLayout.HORIZONTAL);
			body.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
			body.setGravity(Gravity.RIGHT);
			body.setPadding(5, 5, 5, 5);
			TextView bodyText=new TextView(context);
			bodyText.setText(title);
			bodyText.setTextColor(Color.WHITE);
			bodyText.setTextAppearance(context, android.R.style.TextAppearance_Medium);
			body.addView(bodyText);
			linearLayout.addView(body);
			
			// Message row
			LinearLayout footer1=new LinearLayout(context);
			footer1.setOrientation(LinearLayout.HORIZONTAL);
			footer1.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
			footer1.setGravity(Gravity.LEFT);
			footer1.setPadding(5, 5, 5, 5);
			TextView footerText1=new TextView(context);
			footerText1.setTextColor(Color.WHITE);
			footerText1.setText(msg);
			footerText1.setTextAppearance(context, android.R.style.TextAppearance_Medium);
			footer1.addView(footerText1);
			linearLayout.addView(footer1);
			
			scrollView.addView(linearLayout);
			dialog.setContentView( scrollView, new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT) );

            
	       dialog.show();
	       
	       // Dismiss the splash dialog after 3 seconds
	       Thread thread = new Thread() {
	            @Override
	            public void run() {
	                try {
	                	if(help)
	        			Log.d(logTag, "Before Sleep 3000");
	                    SystemClock.sleep(3000);
	                    if(help)
	            			Log.d(logTag, "After Sleep 3000");
	            		
	                    dialog.dismiss();
	                    if(help)
	            			Log.d(logTag, "Is it done.....!....?");
	                    
	                } catch (Exception e) {
	                	if(help){
	                		Log.e(logTag, "Oops EXCEPTION ....!");
	                	e.printStackTrace();
	                	}
	                }
	            }
	        };
	       
	       thread.start();

	}
	
/**
 * Builds the same image, title and message layout without colours, and adds a Close button that
 * dismisses the dialog. The button is added after setContentView; it still appears because the
 * layout is already attached.
 */
private void showDialogWithButton(Context context, String title, String msg) {
		
		Bitmap bmp = null;
		InputStream is=null;
		URL url=Setup.class.getResource("support");
		
		 	try {
				
				is = url.openStream();
				
			} catch (IOException e) {
				if(help)
				Log.i(logTag, "Image not available");
			}
		 	try {
				bmp=BitmapFactory.decodeStream(is);
				is.close();
			} catch (IOException e) {
				if(help){
					Log.d(logTag, "Try......!>>>>>> Bitmap Exception...! Caught");
				}
				e.printStackTrace();
			}
			
		final Dialog dialog= new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 

		  LinearLayout linearLayout=new LinearLayout(context);
			linearLayout.setOrientation(LinearLayout.VERTICAL);
			linearLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
			linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
			linearLayout.setPadding(5, 5, 5, 5);

			ScrollView scrollView  = new ScrollView(context);
			scrollView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,	LayoutParams.WRAP_CONTENT));	
			LinearLayout header=new LinearLayout(context);
			header.setOrientation(LinearLayout.HORIZONTAL);
			header.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
			header.setGravity(Gravity.LEFT);
		
			ImageView topBrandImage= new ImageView(context); 
			
			topBrandImage.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
			topBrandImage.setImageBitmap(bmp);		
			topBrandImage.setScaleType(ScaleType.FIT_XY);
			header.addView(topBrandImage);
			linearLayout.addView(header);
			// Title row
			LinearLayout body=new LinearLayout(context);
			body.setOrientation(LinearLayout.HORIZONTAL);
			body.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
			body.setGravity(Gravity.RIGHT);
			body.setPadding(5, 5, 5, 5);
			TextView bodyText=new TextView(context);
			bodyText.setText(title);
			bodyText.setTextAppearance(context, android.R.style.TextAppearance_Medium);
			body.addView(bodyText);
			linearLayout.addView(body);
			
			// Message row
			LinearLayout footer1=new LinearLayout(context);
			footer1.setOrientation(LinearLayout.HORIZONTAL);
			footer1.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
			footer1.setGravity(Gravity.LEFT);
			footer1.setPadding(5, 5, 5, 5);
			TextView footerText1=new TextView(context);
			footerText1.setText(msg);
			footerText1.setTextAppearance(context, android.R.style.TextAppearance_Medium);
			footer1.addView(footerText1);
			linearLayout.addView(footer1);
			
			scrollView.addView(linearLayout);
			dialog.setContentView( scrollView, new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT) );
			
			Button closeBtn = new Button(context);
			closeBtn.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
			closeBtn.setText("Close");
			linearLayout.addView(closeBtn);
			closeBtn.setOnClickListener(new OnClickListener() {


				public void onClick(View v) {
					dialog.dismiss();
				}
			});
           
          dialog.show();
           
      
	}
	
	
	InputStream getInputStream() {
		return inputStream;
	}

	void setInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
	}

	OutputStream getOutputStream() {
		return outputStream;
	}

	void setOutputStream(OutputStream outputStream) {
		this.outputStream = outputStream;
	}
	
	/**
	 * Stream pair kept on the instance by these accessors. The device methods above take streams
	 * as parameters instead.
	 */
	InputStream inputStream = null;
	OutputStream outputStream = null;

	boolean printerReady = false;
	boolean printerDone = false;

	boolean getPrinterReady() {
		return printerReady;
	}

	void setPrinterReady(boolean printerReady) {
		this.printerReady = printerReady;
		if (printerReady) {
			// Atleast the printer ready flag will be set once in the current
			// session.
			this.printerDone = true;
		}
	}

	boolean getPrinterDone() {
		return printerDone;
	}

	/**
	 * The only way to clear printerDone, since setPrinterReady can only set it.
	 */
	void setPrinterDone(boolean printerDone) {
		this.printerDone = printerDone;
	}

	/**
	 * Enum to declare DeviceMode..
	 */
	enum DeviceMode {
		/**
		 * Activation and a device reset set PRINTER_MAG_MODE; no other mode is set by the code
		 * shown here.
		 */
		INVALID_MODE, PRINTER_MAG_MODE, FPS_MODE, PRIMARY_SMARTCARD_MODE, SECONDARY_SMARTCARD_MODE, SERIAL_PORT_MODE,
	}

	enum LicenseMode {
		DEMO_MODE, FULL_VERSION, DEVICE_LIST, VALIDITY
	}

	enum ActivationMode {
		PRIDE_GEN, PRIDE_ESC, LEGEND_GEN, LEGEND_ESC, BOTH_GEN_ESC, INVALID
	}
}
