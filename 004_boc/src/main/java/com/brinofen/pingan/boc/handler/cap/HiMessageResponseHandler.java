/*
 * Unpacks a reply frame made of a 4-character system code, a 2-character status code, a 4-byte
 * length and then the body. With status "00" it checks the 16-byte MD5 against the bytes after it,
 * inflates and DES-decrypts those bytes with desKey, and parses the XML. It then sets the head
 * item TXN_CD from the root name and replaces the message body with the ETF string bytes. Any
 * other status throws a HiException carrying that status and the error text. SYS_CODE is stored in
 * the head before the status is checked, so it is set even when the reply is an error.
 */
package com.brinofen.pingan.boc.handler.cap;

import com.brinofen.coder.Coder;
import com.brinofen.coder.impl.DESCoder;
import com.brinofen.exception.HiException;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiContext;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.pingan.boc.HiBocMessageCode;
import com.brinofen.pingan.utils.DeflateUtils;
import com.brinofen.pingan.utils.MessageUtils;
import com.brinofen.pingan.utils.XmlUtils;
import com.brinofen.pubinterface.IHandler;
import com.brinofen.util.HiByteBuffer;
import com.brinofen.util.HiConvHelper;

import java.io.IOException;
import java.util.Arrays;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;

public class HiMessageResponseHandler implements IHandler {
	private String encoding = "UTF-8";// 设定编码方式
	private Logger logger;
	/**
	 * This key is passed to DESCoder.decrypt. setDesKey replaces it, and it must match the key the
	 * sender encrypted with.
	 */
	private String desKey = "YOUR_DES_KEY";// DES密钥

	public HiMessageResponseHandler() {
		logger = (Logger) HiContext.getCurrentContext().getProperty("SVR.log");
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public String getDesKey() {
		return desKey;
	}

	public void setDesKey(String desKey) {
		this.desKey = desKey;
	}

	@Override
	public void process(HiMessageContext context) {
		HiMessage msg = context.getCurrentMsg();

		HiByteBuffer srcBuff = (HiByteBuffer) msg.getBody();
		byte[] srcBytes = srcBuff.getBytes();

		String srcStr = MessageUtils.bytesToString(srcBytes, encoding);

		if (logger.isInfoEnabled()) {
			logger.info("HiMessageResponseHandler解析前:[" + srcStr + "]");
		}

		String sysCode = MessageUtils.getLenData(srcBytes, 0, 4, encoding);
		msg.setHeadItem("SYS_CODE", sysCode);

		// 返回报文依次为系统码、状态码、长度、密文

		String stateCode = MessageUtils.getLenData(srcBytes, 4, 2, encoding);
		// byte2int reads the 4-byte length at offset 6, directly after the system code and status
		// code.
		int len = HiConvHelper.byte2int(srcBytes, 6);

		if (logger.isInfoEnabled()) {
			logger.info("len:[" + len + "]");
		}

		if ("00".equals(stateCode)) {

			// 密文MD5校验
			byte[] md5DataSrc = MessageUtils.getLenData(srcBytes, 10, 16);
			if (logger.isInfoEnabled()) {
				logger.info("报文MD5校验:["
						+ MessageUtils.bytesToString(md5DataSrc, encoding) + "]");
			}

			byte[] md5Src = MessageUtils.getLenData(srcBytes, 26, len - 16);

			// 计算MD5
			byte[] md5Data = null;
			try {
				md5Data = Coder.encryptMD5(md5Src);
				if (logger.isDebugEnabled()) {
					logger.debug("报文MD5自校验:["
							+ MessageUtils.bytesToString(md5Data, encoding)
							+ "]");
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new HiException(HiBocMessageCode.MD5_FAIL, new String(
						md5Data), e);
			}

			logger.info("the md5DataSrc and md5Data are equal:"
					+ Arrays.equals(md5DataSrc, md5Data));

			// A mismatch throws MD5_FAIL before inflation, so unverified bytes are never
			// decrypted.
			if (!Arrays.equals(md5DataSrc, md5Data)) {
				throw new HiException(HiBocMessageCode.MD5_FAIL,
						"the md5 is fail");
			}

			// 解密DES
			byte[] decryptDES = null;
			byte[] inflateData = null;

			// 解缩
			try {
				inflateData = DeflateUtils.inflate(md5Src);
				if (logger.isInfoEnabled()) {
					logger.info("解缩后报文:["
							+ MessageUtils.bytesToString(inflateData, encoding)
							+ "]");
				}
			} catch (IOException e) {
				e.printStackTrace();
				throw new HiException(HiBocMessageCode.INFLATE_FAIL,
						new String(srcBytes), e);
			}

			// 解密DES
			String Str = "";
			try {
				decryptDES = DESCoder.decrypt(inflateData, desKey,
						"DES/ECB/PKCS5Padding", "base64");
				Str = MessageUtils.bytesToString(decryptDES, encoding);
				if (logger.isInfoEnabled()) {
					logger.info("解密后报文:[" + Str + "]");
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new HiException(HiBocMessageCode.DES_DECRYPT_FAIL,
						new String(srcBytes), e);
			}

			// The xsi:nil="true" text is removed before parsing. It is removed again from the ETF
			// string below.
			String sDoc = Str.replaceAll("xsi:nil=\"true\"", "");

			// Xml格式变换
			Document doc = null;
			try {
				doc = XmlUtils.stringToDoc(sDoc);
			} catch (DocumentException e) {
				e.printStackTrace();
				logger.error(e, e);
				throw new HiException(e);
			}

			// 获取交易码

			String txnCode = "";
			if (doc != null) {
				Element root = doc.getRootElement();
				// For example, a root named ABC_RESPONSE yields ABC, which is stored in the head
				// as TXN_CD.
				txnCode = root.getName().replace("_RESPONSE", "");
				if (logger.isDebugEnabled()) {
					logger.debug("报文解析交易码:[" + txnCode + "]");
				}
			}

			msg.setHeadItem("TXN_CD", txnCode);

			String sDocETF = XmlUtils.docToETFStr(doc).replaceAll(
					"xsi:nil=\"true\"", "");
			byte[] sDocBytes = MessageUtils.stringToBytes(sDocETF, encoding);
			HiByteBuffer desBuf = new HiByteBuffer(sDocBytes);

			if (logger.isInfoEnabled()) {
				logger.info("HiMessageResponseHandler解析后:[" + sDocETF + "]");
			}
			msg.setBody(desBuf);

		} else {
			// On any status other than "00", len is read as the length of the error text that
			// starts right after the 10-byte header.
			String errMsg = MessageUtils.getLenData(srcBytes, 10, len, encoding);
			throw new HiException(stateCode, errMsg);
		}
	}
}
