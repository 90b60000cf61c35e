package com.valleria.printer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Stands in for the Bluetooth thermal printer, which is a device and not rebuilt here. The
 * library writes to its output stream and reads its replies from its input stream.
 * <p>
 * Every byte written is kept. Each non-empty write is one command and gets its reply at once:
 * the GEN serial number request 8A CD 99 04 gets three header bytes and the serial number, the
 * GEN firmware request 8A CA 04 gets the firmware version, and any other command gets one
 * status byte. An empty write gets nothing, and a silent printer answers nothing at all.
 */
public class PrinterStandIn {

	/** The status byte of a ready printer */
	public static final int READY = 0x80;
	/** The status byte of a printer out of paper */
	public static final int PAPER_OUT = 'A';
	/** A status that makes the printer answer nothing, as when it is switched off */
	public static final int SILENT = -1;

	private static final byte[] serialNumberRequest = { (byte) 0x8A, (byte) 0xCD, (byte) 0x99, 0x04 };
	private static final byte[] firmwareRequest = { (byte) 0x8A, (byte) 0xCA, 0x04 };

	private final byte[] serialNumber;
	private final byte[] firmwareVersion;
	private final ByteArrayOutputStream sent = new ByteArrayOutputStream();
	private byte[] replies = new byte[0];
	private int status = READY;

	public PrinterStandIn(String serialNumber, String firmwareVersion) {
		this.serialNumber = serialNumber.getBytes();
		this.firmwareVersion = firmwareVersion.getBytes();
	}

	/** Sets the status byte that later commands get, or SILENT. */
	public synchronized void setStatus(int status) {
		this.status = status;
	}

	/** Every byte that the library has written so far */
	public synchronized byte[] sent() {
		return sent.toByteArray();
	}

	private synchronized void receive(byte[] command) {
		sent.write(command, 0, command.length);
		if (command.length == 0 || status == SILENT) {
			return;
		}
		if (Arrays.equals(command, serialNumberRequest)) {
			reply(Arrays.copyOf(command, 3));
			reply(serialNumber);
		} else if (Arrays.equals(command, firmwareRequest)) {
			reply(firmwareVersion);
		} else {
			reply(new byte[] { (byte) status });
		}
	}

	private void reply(byte[] data) {
		byte[] joined = Arrays.copyOf(replies, replies.length + data.length);
		System.arraycopy(data, 0, joined, replies.length, data.length);
		replies = joined;
	}

	private synchronized int take(byte[] buffer, int offset, int length) {
		if (length == 0) {
			return 0;
		}
		// With no reply waiting, reads give -1 at once, where the InputStream contract blocks
		// until data comes and gives -1 only at end of stream.
		if (replies.length == 0) {
			return -1;
		}
		int count = Math.min(length, replies.length);
		System.arraycopy(replies, 0, buffer, offset, count);
		replies = Arrays.copyOfRange(replies, count, replies.length);
		return count;
	}

	private synchronized int waiting() {
		return replies.length;
	}

	/** The stream that the library writes its commands to */
	public final OutputStream output = new OutputStream() {
		@Override
		public void write(int b) {
			receive(new byte[] { (byte) b });
		}

		@Override
		public void write(byte[] b, int off, int len) {
			receive(Arrays.copyOfRange(b, off, off + len));
		}
	};

	/** The stream that the library reads the replies from */
	public final InputStream input = new InputStream() {
		@Override
		public int available() {
			return waiting();
		}

		@Override
		public int read() {
			byte[] one = new byte[1];
			return take(one, 0, 1) == 1 ? one[0] & 0xFF : -1;
		}

		@Override
		public int read(byte[] b, int off, int len) {
			return take(b, off, len);
		}
	};
}
