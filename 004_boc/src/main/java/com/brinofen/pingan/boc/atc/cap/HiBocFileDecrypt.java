/*
 * Decrypts an incoming file and writes it out as GB18030 text. The file is read whole, and its
 * first 16 bytes must equal the MD5 of the bytes that follow. Those bytes are then inflated and
 * DES-decrypted with DES/ECB/PKCS5Padding and the "base64" format argument. The result is parsed
 * as XML, converted to the ETF string form, moved from UTF-8 to gb18030 and written to the target
 * path. BocFileDecrypt resolves the key and paths and drives the flow, while decryptMessage does
 * the verify-inflate-decrypt-convert chain. Each failure surfaces as a HiException.
 */
package com.brinofen.pingan.boc.atc.cap;

import com.brinofen.coder.Coder;
import com.brinofen.coder.impl.DESCoder;
import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.pingan.boc.HiBocMessageCode;
import com.brinofen.pingan.utils.DeflateUtils;
import com.brinofen.pingan.utils.FileUtils;
import com.brinofen.pingan.utils.MessageUtils;
import com.brinofen.pingan.utils.XmlUtils;

import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;

public class HiBocFileDecrypt {
	/**
	 * 中行文件解密：读取源文件，校验、解缩、解密后以gb18030编码写入目标文件
	 * 
	 * @param param
	 * @param context
	 * @return
	 */
	public int BocFileDecrypt(HiATLParam param, HiMessageContext context) {
		HiMessage msg = context.getCurrentMsg();

		Logger logger = HiLog.getLogger(msg);
		if (logger.isInfoEnabled()) {
			logger.info("中行文件解析前: " + msg.toString());
		}

		HiETF etf = msg.getETFBody();

		// Each of the three inputs (DESKEY, SRCFILE, DESCFILE) is read from the step parameter
		// first and falls back to the same-named child of the ETF body. If both are empty, the
		// step throws before any file is read.
		String sDESKEY = param.get("DESKEY");

		String DESKEY = "";
		if (StringUtils.isEmpty(sDESKEY)) {
			DESKEY = etf.getChildValue("DESKEY");
		} else {
			DESKEY = sDESKEY;
		}
		if (StringUtils.isEmpty(DESKEY)) {
			throw new HiException("the DESKEY of the params is empty!");
		}
		if (logger.isInfoEnabled()) {
			logger.info("DES密钥: ******");
		}
		String sSRCFILE = param.get("SRCFILE");
		String SRCFILE = "";

		if (StringUtils.isEmpty(sSRCFILE)) {
			SRCFILE = etf.getChildValue("SRCFILE");
		} else {
			SRCFILE = sSRCFILE;
		}
		if (StringUtils.isEmpty(SRCFILE)) {
			throw new HiException("the SRCFILE of the params is empty!");
		}
		if (logger.isInfoEnabled()) {
			logger.info("源文件路径: " + SRCFILE);
		}

		String sDESCFILE = param.get("DESCFILE");
		String DESCFILE = "";

		if (StringUtils.isEmpty(sDESCFILE)) {
			DESCFILE = etf.getChildValue("DESCFILE");
		} else {
			DESCFILE = sDESCFILE;
		}
		if (StringUtils.isEmpty(DESCFILE)) {
			throw new HiException("the DESCFILE of the params is empty!");
		}
		if (logger.isInfoEnabled()) {
			logger.info("目标文件路径: " + DESCFILE);
		}

		// The whole file is held in memory. decryptMessage expects it to hold a 16-byte MD5 digest
		// followed by the compressed ciphertext.
		byte[] srcMsg = FileUtils.fileNameToBytes(SRCFILE);
		byte[] descMsg = decryptMessage(srcMsg, DESKEY, logger);

		// The decrypted bytes are UTF-8 text. Decoding and then re-encoding as gb18030 changes
		// only the byte encoding written to DESCFILE, not the text.
		String descMsgStr = MessageUtils.bytesToString(descMsg, "UTF-8");
		if (logger.isDebugEnabled()) {
			logger.debug("编码转换前:[" + descMsgStr + "]");
		}
		descMsg = MessageUtils.stringToBytes(descMsgStr, "gb18030");

		FileUtils.writeFile(descMsg, DESCFILE);
		// Returns 0 only on success, because every failure is thrown rather than returned.
		return 0;
	}

	/**
	 * 解析响应报文
	 * 
	 * @param msg
	 */
	private static byte[] decryptMessage(byte[] msg, String DESKEY, Logger logger) {
		// 原文MD5校验
		byte[] md5DataSrc = MessageUtils.getLenData(msg, 0, 16);
		if (logger.isInfoEnabled()) {
			logger.info("报文MD5校验:["
					+ MessageUtils.bytesToString(md5DataSrc, "UTF-8") + "]");
		}
		// md5Src is both what the digest covers and what is later inflated, so the check guards
		// exactly the bytes that get decrypted.
		byte[] md5Src = MessageUtils.getEndData(msg, 16);
		// 计算MD5
		byte[] md5Data = null;
		try {
			md5Data = Coder.encryptMD5(md5Src);
			if (logger.isDebugEnabled()) {
				logger.debug("报文MD5自校验:["
						+ MessageUtils.bytesToString(md5Data, "UTF-8") + "]");
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new HiException(HiBocMessageCode.MD5_FAIL, new String(
					md5Data), e);
		}

		logger.info("the md5DataSrc and md5Data are equal:"
				+ Arrays.equals(md5DataSrc, md5Data));

		// A mismatch stops processing before inflation, so a truncated or altered file never
		// reaches the DES step.
		if (!Arrays.equals(md5DataSrc, md5Data)) {
			throw new HiException(HiBocMessageCode.MD5_FAIL, "the md5 is fail");
		}

		// 解密DES
		byte[] decryptDES = null;
		byte[] inflateData = null;

		// 解缩
		try {
			inflateData = DeflateUtils.inflate(md5Src);
			if (logger.isInfoEnabled()) {
				logger.info("解缩后报文:["
						+ MessageUtils.bytesToString(inflateData, "UTF-8")
						+ "]");
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw new HiException(HiBocMessageCode.INFLATE_FAIL, new String(
					msg), e);
		}

		// 解密DES
		String Str = "";
		try {
			decryptDES = DESCoder.decrypt(inflateData, DESKEY,
					"DES/ECB/PKCS5Padding", "base64");
			Str = MessageUtils.bytesToString(decryptDES, "UTF-8");
			if (logger.isDebugEnabled()) {
				logger.debug("解密后报文:[" + Str + "]");
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new HiException(HiBocMessageCode.DES_DECRYPT_FAIL,
					new String(msg), e);
		}

		// The xsi:nil="true" text is removed before parsing, so nil elements reach the parser as
		// plain elements without that attribute.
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
			// The transaction code is the root element name with "_RESPONSE" removed. For example,
			// a root named ABC_RESPONSE gives ABC. In this class it is only logged.
			txnCode = root.getName().replace("_RESPONSE", "");
			if (logger.isDebugEnabled()) {
				logger.debug("报文解析交易码:[" + txnCode + "]");
			}
		}

		logger.info("交易码:[" + txnCode + "]");

		// The ETF string is stripped of xsi:nil a second time and returned as UTF-8 bytes, which
		// BocFileDecrypt then re-encodes.
		String sDocETF = XmlUtils.docToETFStr(doc);
		byte[] sDocBytes = MessageUtils.stringToBytes(sDocETF.replaceAll(
				"xsi:nil=\"true\"", ""), "UTF-8");
		return sDocBytes;
	}
}
