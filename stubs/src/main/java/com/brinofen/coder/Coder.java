/* Stand-in of the message server's coder: not the real server class. It uses the JDK. */
package com.brinofen.coder;

import com.brinofen.exception.HiException;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

public class Coder {
	public static byte[] encryptMD5(byte[] data) {
		try {
			return MessageDigest.getInstance("MD5").digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new HiException(e);
		}
	}

	/**
	 * MD5 of data's bytes in charset, as hex text of that length (the middle of the 32 digits when shorter).
	 */
	public static String encryptMD5(String data, int length, String charset) throws UnsupportedEncodingException {
		String hex = byteToHex(encryptMD5(data.getBytes(charset)));
		return hex.substring((hex.length() - length) / 2, (hex.length() + length) / 2);
	}

	public static String byteToHex(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	public static byte[] decryptBASE64(String data) {
		return Base64.getMimeDecoder().decode(data);
	}
}
