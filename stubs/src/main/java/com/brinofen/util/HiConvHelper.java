/* Stand-in of the message server's conversion helper: not the real server class. */
package com.brinofen.util;

/**
 * 4-byte big-endian ints.
 */
public class HiConvHelper {
	public static void int2byte(byte[] buf, int offset, int value) {
		for (int i = 0; i < 4; i++) {
			buf[offset + i] = (byte) (value >>> (24 - 8 * i));
		}
	}

	public static int byte2int(byte[] buf, int offset) {
		int value = 0;
		for (int i = 0; i < 4; i++) {
			value = (value << 8) | (buf[offset + i] & 0xff);
		}
		return value;
	}
}
