/* Stand-in of the message server's key coder: not the real server class. It uses KeyStore and CertificateFactory. */
package com.brinofen.coder.impl;

import com.brinofen.exception.HiException;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Base64;

public class KeyCoder {
	private static KeyStore load(String type, String keystorePath, String password) throws Exception {
		KeyStore store = KeyStore.getInstance(type == null ? KeyStore.getDefaultType() : type);
		InputStream in = new FileInputStream(keystorePath);
		try {
			store.load(in, password == null ? null : password.toCharArray());
		} finally {
			in.close();
		}
		return store;
	}

	public static PrivateKey getPrivateKey(String type, String keystorePath, String alias, String password) {
		try {
			return (PrivateKey) load(type, keystorePath, password).getKey(alias, password.toCharArray());
		} catch (Exception e) {
			throw new HiException(e);
		}
	}

	public static PublicKey getPublicKey(String type, String keystorePath, String alias, String password) {
		try {
			Certificate cert = load(type, keystorePath, password).getCertificate(alias);
			return cert == null ? null : cert.getPublicKey();
		} catch (Exception e) {
			throw new HiException(e);
		}
	}

	/**
	 * Base64 of the public key of the certificate in that file.
	 */
	public static String getPublicKeyStr(String type, String certificateFile, String password) {
		try {
			InputStream in = new FileInputStream(certificateFile);
			try {
				Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(in);
				return Base64.getEncoder().encodeToString(cert.getPublicKey().getEncoded());
			} finally {
				in.close();
			}
		} catch (Exception e) {
			throw new HiException(e);
		}
	}
}
