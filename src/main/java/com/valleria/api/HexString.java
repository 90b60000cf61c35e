/*
 * Converts between byte arrays and hex text, two upper-case digits per byte; stringToHex encodes a
 * string's default-charset bytes.
 */
package com.valleria.api;

/**
 * Turns bytes into hex text, two upper-case digits per byte with no separators, and back.
 */
class HexString {

	private static final char[] digits = "0123456789ABCDEF".toCharArray();

	static String bufferToHex(byte[] buffer) {
		return bufferToHex(buffer, 0, buffer.length);
	}

	static String bufferToHex(byte[] buffer, int offset, int length) {
		StringBuilder hex = new StringBuilder();
		for (int i = offset; i < offset + length; i++) {
			// Masking after the shift drops the sign extension, so byte 0xAB gives digits 0x0A
			// then 0x0B, written "AB".
			hex.append(digits[(buffer[i] >> 4) & 0x0F]).append(digits[buffer[i] & 0x0F]);
		}
		return hex.toString();
	}

	static byte[] hexToBuffer(String hex) {
		// An odd-length string loses its last digit, and a pair that is not hex throws
		// NumberFormatException.
		byte[] buffer = new byte[hex.length() / 2];
		for (int i = 0; i < buffer.length; i++) {
			buffer[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return buffer;
	}

	static String stringToHex(String text) {
		return bufferToHex(text.getBytes());
	}
}
