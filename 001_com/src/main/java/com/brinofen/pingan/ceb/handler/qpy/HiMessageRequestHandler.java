/*
 * Signs an outgoing XML message before it is sent. process decodes the body and reads the PTI head
 * item as the tag id to sign. It passes the text, key store path, password and alias to
 * CebQpyMerchantSignVerify.merchantSignXmlData_ABA, which loads an RSA private key and returns the
 * signed XML. Those bytes, re-encoded, replace the body.
 */
package com.brinofen.pingan.ceb.handler.qpy;

import com.melvitix.payment.client.core.CebQpyMerchantSignVerify;
import com.brinofen.exception.HiException;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiContext;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.pingan.utils.MessageUtils;
import com.brinofen.pubinterface.IHandler;
import com.brinofen.util.HiByteBuffer;

import java.io.File;

import org.apache.axis.utils.StringUtils;

/**
 * 功能：报文加签，加签后发送报文
 */
public class HiMessageRequestHandler implements IHandler {
	private String encoding = "gb2312";
	private Logger log = (Logger) HiContext.getCurrentContext().getProperty("SVR.log");
	private String keyPath;
	private String keyPassword;
	private String keyAlias;
	private String PLAINTAG = "PTI";
	
	/**
	 * Read once when the class loads. An unset or empty value becomes the empty string, and one
	 * trailing separator is removed so setKeyPath can add exactly one.
	 */
	private static String WORKDIR;
	static {
		 WORKDIR = System.getenv("WORKDIR");
		 if (StringUtils.isEmpty(WORKDIR)) {
			 WORKDIR ="";
		 } else if(WORKDIR.endsWith(File.separator)) {
			 WORKDIR = WORKDIR.substring(0, WORKDIR.length()-1); 
		 }
	 }

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public String getKeyPath() {
		return keyPath;
	}

	/**
	 * With WORKDIR /app, both keys/m.jks and /keys/m.jks become /app/keys/m.jks. With WORKDIR
	 * unset, keys/m.jks becomes /keys/m.jks.
	 */
	public void setKeyPath(String keyPath) {
		if (keyPath.startsWith(File.separator)) {
			this.keyPath = WORKDIR + keyPath;
		} else {
			this.keyPath = WORKDIR + File.separator+ keyPath;
		}
	}

	public String getKeyPassword() {
		return keyPassword;
	}

	public void setKeyPassword(String keyPassword) {
		this.keyPassword = keyPassword;
	}

	public String getKeyAlias() {
		return keyAlias;
	}

	public void setKeyAlias(String keyAlias) {
		this.keyAlias = keyAlias;
	}

	public void process(HiMessageContext hmc) throws HiException {
		HiMessage msg = hmc.getCurrentMsg();
		byte[] data = ((HiByteBuffer) msg.getBody()).getBytes();
		String dataStr = MessageUtils.bytesToString(data, encoding);
		if (log.isInfoEnabled()) {
			log.info("HiMessageRequestHandler解析前:[" + dataStr + "]");
		}

		// The PTI head value is passed through unchanged as the id of the element to sign.
		String plainTagId = msg.getHeadItem(PLAINTAG);
		if (log.isInfoEnabled()) {
			log.info("plainTagId:[" + plainTagId + "]");
		}

		// A wrong alias or password, a non-RSA key, or any signing error arrives here as
		// HiException, and the body is left unchanged.
		String xmlSignData = CebQpyMerchantSignVerify
				.merchantSignXmlData_ABA(dataStr, plainTagId, keyPath,
						keyPassword, keyAlias, log, encoding);
		if (log.isInfoEnabled()) {
			log.info("xmlSignData:[" + xmlSignData + "]");
		}
		data = MessageUtils.stringToBytes(xmlSignData, encoding);

		HiByteBuffer buf = new HiByteBuffer(data);
		msg.setBody(buf);
	}

}
