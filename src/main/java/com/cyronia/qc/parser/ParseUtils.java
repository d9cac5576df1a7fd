/*
 * Static helpers that read unsigned numbers from bytes and copy a slice out of an array.
 */
package com.cyronia.qc.parser;

public class ParseUtils {

	public static int intFromByte(byte b) {
		// The mask undoes sign extension, so (byte) 0xF0 gives 240, not -16.
		return b & 0xFF;
	}

	// first byte is the high byte
	public static int intFromBytes(byte high, byte low) {
		// Example: 0x01, 0x02 gives 1 * 256 + 2 = 258.
		return intFromByte(high) * 256 + intFromByte(low);
	}

	// first byte is the highest byte
	public static long longFrom4Bytes(byte b1, byte b2, byte b3, byte b4) {
		// A long keeps 0xFFFFFFFF positive.
		return ((long) intFromBytes(b1, b2) << 16) | intFromBytes(b3, b4);
	}

	public static int intFromFirstHalfByte(byte b) {
		// For 0x45 this gives 4.
		return intFromByte(b) >> 4;
	}

	public static int intFromLastHalfByte(byte b) {
		// For 0x45 this gives 5.
		return b & 0x0F;
	}

	public static byte[] getSubPayload(byte[] b, int offset, int length) {
		// An offset plus length past the array's end makes System.arraycopy throw.
		byte[] sub = new byte[length];
		System.arraycopy(b, offset, sub, 0, length);
		return sub;
	}
}
