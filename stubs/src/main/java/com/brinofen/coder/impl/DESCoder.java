/* Stand-in of the message server's DES coder: not the real server class. It uses javax.crypto. */
package com.brinofen.coder.impl;

import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES with the key's bytes; with format "base64" the cipher text travels as Base64 text.
 */
public class DESCoder {
	public static byte[] encrypt(byte[] data, String key, String transformation, String format) throws Exception {
		byte[] cipher = cipher(Cipher.ENCRYPT_MODE, key, transformation).doFinal(data);
		return "base64".equalsIgnoreCase(format) ? Base64.getEncoder().encode(cipher) : cipher;
	}

	public static byte[] decrypt(byte[] data, String key, String transformation, String format) throws Exception {
		byte[] cipher = "base64".equalsIgnoreCase(format) ? Base64.getMimeDecoder().decode(data) : data;
		return cipher(Cipher.DECRYPT_MODE, key, transformation).doFinal(cipher);
	}

	private static Cipher cipher(int mode, String key, String transformation) throws Exception {
		Cipher cipher = Cipher.getInstance(transformation);
		cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes("UTF-8"))));
		return cipher;
	}
}
