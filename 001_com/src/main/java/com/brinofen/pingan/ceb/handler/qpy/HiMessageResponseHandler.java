/*
 * Verifies the signature on an incoming XML message, marks the reply as error or success, and
 * trims it. process checks the signature using the configured key store and throws HiException
 * when the check fails. It then sets the msgTyp head item from errorCode. Finally it keeps the
 * text up to the last </Plain> and appends everything from the last </Message> on, which drops
 * whatever lies between.
 */
package com.brinofen.pingan.ceb.handler.qpy;

import com.melvitix.payment.client.core.CebQpyMerchantSignVerify;
import com.brinofen.exception.HiException;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiContext;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.pingan.utils.MessageUtils;
import com.brinofen.pingan.utils.Utils;
import com.brinofen.pubinterface.IHandler;
import com.brinofen.util.HiByteBuffer;

import java.io.File;

import org.apache.axis.utils.StringUtils;

/**
 * 功能：报文验签，确定是否是合法报文
 */
public class HiMessageResponseHandler implements IHandler {
	private String encoding = "gb2312";
	private Logger log = (Logger) HiContext.getCurrentContext().getProperty("SVR.log");
	private String keyPath;
	private String keyPassword;
	private String keyAlias;

	 /**
	  * Uses the same WORKDIR rules as the qpy request handler, so key paths resolve the same way
	  * on both sides.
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
	 * Example with WORKDIR /app: keys/m.jks becomes /app/keys/m.jks.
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
			log.info("HiMessageResponseHandler解析前:[" + dataStr + "]");
		}
		// Verification runs on the full received text, before any trimming.
		boolean result = CebQpyMerchantSignVerify
				.merchantVerifyXmlData_ABA(dataStr, keyPath, keyPassword,keyAlias, log, encoding);
		if (log.isInfoEnabled()) {
			log.info("验签结果:[" + result + "]");
		}
		if (!result) {
			log.error("验签结果失败！", "certPath:" + keyPath + ",keyAlias:"+ keyAlias);
			throw new HiException("验签结果失败！", "certPath:" + keyPath + ",keyAlias:"+ keyAlias);
		}

		// Any non-empty errorCode value, whatever its content, marks the message as E; only an
		// empty or missing value gives S.
		String errorCode = Utils.strXmlIntercept(dataStr, "errorCode");
		String resultData = "";
		if (log.isInfoEnabled()) {
			log.info("errorCode:[" + errorCode + "]");
		}
		if (!StringUtils.isEmpty(errorCode)) {
			msg.addHeadItem("msgTyp", "E");
		} else {
			msg.addHeadItem("msgTyp", "S");
		}

		// 截取</Plain>之前的内容并拼接</Message>结束标签
		int index = dataStr.lastIndexOf("</Plain>");
		// For example, <Message><Plain>x</Plain><Sig>s</Sig></Message> becomes
		// <Message><Plain>x</Plain></Message>, where 8 is the length of </Plain>. Without
		// </Plain>, resultData stays empty and only the tail from </Message> is kept.
		if (index != -1) {
			resultData = dataStr.substring(0, index + 8);
		} else {
			log.error("the xml is legal:" + dataStr);
		}

		int mesIndex = dataStr.lastIndexOf("</Message>");

		if (mesIndex == -1) {
			log.error("the xml is legal:" + dataStr);
		}
		resultData = resultData + dataStr.substring(mesIndex);

		if (log.isInfoEnabled()) {
			log.info("HiMessageResponseHandler解析后:[" + resultData + "]");
		}
		// The trimmed text is re-encoded with the same encoding before it replaces the body.
		data = MessageUtils.stringToBytes(resultData, encoding);

		HiByteBuffer buf = new HiByteBuffer(data);
		msg.setBody(buf);
	}
}
