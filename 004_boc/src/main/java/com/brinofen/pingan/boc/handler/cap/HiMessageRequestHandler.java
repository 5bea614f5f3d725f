/*
 * Frames an outgoing request body. First the body text has its ROOT wrapper removed and gets two
 * namespace declarations on the new root. It is then DES-encrypted with the configured desKey,
 * deflated and digested with MD5. The frame is built as a 4-character system code, a 4-byte
 * length, the 16-byte digest and the compressed ciphertext, and it replaces the message body.
 * encoding and desKey come from the setters before process runs, and desKey starts empty.
 * HiMessageResponseHandler reads replies that use the same length, digest and payload order, with
 * a 2-character status code added after the system code.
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

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;

public class HiMessageRequestHandler implements IHandler {
	private String encoding = "UTF-8";// 设定编码方式
	private Logger logger;
	private String desKey = "";// DES密钥

	public HiMessageRequestHandler() {
		// The logger is read once, at construction, from the "SVR.log" property of the context
		// current at that moment.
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
		String srcStr = MessageUtils.bytesToString(srcBuff.getBytes(), encoding);
		if (logger.isDebugEnabled()) {
			logger.debug("报文解析前:[" + srcStr + "]");
		}
		// Xml添加xmlns相关命名空间
		byte[] sDesBytes = addNamespaceBytes(srcStr, encoding);

		// 加密
		try {
			sDesBytes = DESCoder.encrypt(sDesBytes, this.desKey,
					"DES/ECB/PKCS5Padding", "base64");
			if (logger.isDebugEnabled()) {
				logger.debug("加密后报文: "
						+ MessageUtils.bytesToString(sDesBytes, encoding));
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new HiException(HiBocMessageCode.DES_ENCRYPT_FAIL, new String(
					sDesBytes), e);
		}

		// 压缩
		try {

			sDesBytes = DeflateUtils.deflate(sDesBytes);
			if (logger.isDebugEnabled()) {
				logger.debug("压缩后报文: "
						+ MessageUtils.bytesToString(sDesBytes, encoding));
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw new HiException(HiBocMessageCode.DEFLATE_FAIL, new String(
					sDesBytes), e);
		}

		// 计算MD5
		byte[] md5Data = new byte[16];
		try {
			md5Data = Coder.encryptMD5(sDesBytes);
			if (logger.isDebugEnabled()) {
				logger.debug("报文MD5校验: "
						+ MessageUtils.bytesToString(md5Data, encoding));
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new HiException(HiBocMessageCode.MD5_FAIL, new String(md5Data),
					e);
		}

		// 加入MD5至报文，同时指定报文总长度
		int len = md5Data.length + sDesBytes.length;
		
		// The limit is 5*1024*1024 = 5,242,880 bytes. A larger frame fails with STREAM_BIG before
		// anything is assembled.
		if(len>5*1024*1024){
			throw new HiException(HiBocMessageCode.STREAM_BIG, "the biggest of the stream len is 5M,it is too big!", "the len of the stream data is "+len);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("报文长度:[" + len + "]");
		}

		// 长度转换为byte[4]
		byte[] bufLen = new byte[4];
		// The length goes into the 4 bytes at offset 0. The response handler reads the same field
		// back with HiConvHelper.byte2int.
		HiConvHelper.int2byte(bufLen, 0, len);

		// 系统码补齐
		String sysCode = "";
		if (msg.getHeadItem("SYS_CODE") == null) {
			sysCode = "    ";
		} else {
			sysCode = msg.getHeadItem("SYS_CODE");
		}

		// A missing SYS_CODE becomes four spaces, and a shorter value is left-padded to 4
		// characters, so "AB" becomes "  AB". leftPad does not shorten a longer value.
		sysCode = StringUtils.leftPad(sysCode, 4, ' ');

		if (logger.isDebugEnabled()) {
			logger.debug("报文系统代码:[" + sysCode + "]");
		}

		// 报文组合
		byte[] finalMsg = MessageUtils.copyBytes(new byte[][] {
				MessageUtils.stringToBytes(sysCode, encoding),// 系统码
				bufLen,// 报文总长度
				md5Data,// MD5
				sDesBytes // 业务报文
		});

		if (logger.isDebugEnabled()) {
			logger.debug("报文解析后: "
					+ MessageUtils.bytesToString(finalMsg, encoding));
		}

		msg.setBody(new HiByteBuffer(finalMsg));
	}

	private byte[] addNamespaceBytes(String xmlStr, String encoding) {
		// Every ROOT opening and closing tag is removed, so the first inner element becomes the
		// document root that receives the namespaces.
		String reXmlStr = xmlStr.replace("<ROOT>", "").replace("</ROOT>", "");
		try {
			Document doc = XmlUtils.stringToDoc(reXmlStr);
			Namespace xsi = DocumentHelper.createNamespace("xsi",
					"http://www.w3.org/2001/XMLSchema-instance");
			// The empty prefix makes this the default namespace of the root element.
			Namespace xmlns = DocumentHelper.createNamespace("",
					"http://www.szboc.cn/projects/open/2012/UniformProxySystem");
			Element root = doc.getRootElement();
			root.add(xsi);
			root.add(xmlns);
			String outXmlStr = XmlUtils.docToXml(doc, true, encoding, "1.0");
			if (logger.isDebugEnabled()) {
				logger.debug("设置Xml属性后:[" + outXmlStr + "]");
			}
			return MessageUtils.stringToBytes(outXmlStr, encoding);
		} catch (DocumentException ex) {
			if (logger.isDebugEnabled()) {
				logger.debug(ex, ex);
			}
		}
		return MessageUtils.stringToBytes(reXmlStr, encoding);
	}
}
