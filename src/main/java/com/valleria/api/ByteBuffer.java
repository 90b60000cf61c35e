package com.valleria.api;

import java.io.ByteArrayOutputStream;

/**
 * A growable array of bytes, in which the printers build their commands and packets.
 */
class ByteBuffer {

	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

	void appendByte(byte data) {
		bytes.write(data);
	}

	/** Appends nothing for null: commands without parameters pass null. */
	void appendBytes(byte[] data) {
		if (data != null) {
			appendBytes(data, data.length);
		}
	}

	/** Appends the first count bytes of data. */
	void appendBytes(byte[] data, int count) {
		// count must lie between 0 and data.length, or ByteArrayOutputStream throws
		// IndexOutOfBoundsException.
		bytes.write(data, 0, count);
	}

	/** Returns exactly the bytes appended so far. */
	byte[] getBuffer() {
		return bytes.toByteArray();
	}
}
