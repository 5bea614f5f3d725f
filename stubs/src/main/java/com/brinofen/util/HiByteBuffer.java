/* Stand-in of the message server's byte buffer: not the real server class. */
package com.brinofen.util;

public class HiByteBuffer {
	private final byte[] bytes;

	public HiByteBuffer(byte[] bytes) {
		this.bytes = bytes;
	}

	public byte[] getBytes() {
		return bytes;
	}

	public String toString() {
		return new String(bytes);
	}
}
