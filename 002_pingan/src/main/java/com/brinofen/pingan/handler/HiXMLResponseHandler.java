/*
 * Turns an XML message body into ETF text. The HiByteBuffer body is decoded with inEncoding,
 * parsed by XmlUtils.stringToDoc, converted by XmlUtils.docToETFStr and re-encoded with
 * outEncoding into a new HiByteBuffer body. Both charsets default to gb2312.
 */
package com.brinofen.pingan.handler;

import com.brinofen.exception.HiException;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiContext;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.pingan.utils.MessageUtils;
import com.brinofen.pingan.utils.XmlUtils;
import com.brinofen.pubinterface.IHandler;
import com.brinofen.util.HiByteBuffer;

import org.dom4j.Document;
import org.dom4j.DocumentException;

public class HiXMLResponseHandler implements IHandler {
	/**
	 * The decoding and encoding charsets may differ, so a reply can change character set while it
	 * is converted.
	 */
	private String inEncoding = "gb2312";
	private String outEncoding = "gb2312";
	private Logger log = (Logger) HiContext.getCurrentContext().getProperty(
			"SVR.log");

	public String getInEncoding() {
		return inEncoding;
	}

	public void setInEncoding(String inEncoding) {
		this.inEncoding = inEncoding;
	}

	public String getOutEncoding() {
		return outEncoding;
	}

	public void setOutEncoding(String outEncoding) {
		this.outEncoding = outEncoding;
	}

	/**
	 * 将消息体中的XML报文转换为ETF报文.
	 * @throws HiException 
	 */
	public void process(HiMessageContext hmc) throws HiException {
		HiMessage msg = hmc.getCurrentMsg();
		//取消息体byte[]  
		byte[] data = ((HiByteBuffer)msg.getBody()).getBytes();
		//bytes 转换为String
		String dataStr = MessageUtils.bytesToString(data,inEncoding);
		if(log.isDebugEnabled()){
			log.debug("HiXMLResponseHandler\u7459\uff46\u703d\u9353\ufffd[" + dataStr +"]");			
		}
		// A parse failure is rethrown as HiException, leaving the body unchanged.
		Document doc;
		try {
			doc = XmlUtils.stringToDoc(dataStr);
		} catch (DocumentException e) {
			e.printStackTrace();
			log.error(e,e);
			throw new HiException(e);
		}
		String etfStr = XmlUtils.docToETFStr(doc);
		// The new body is built and logged before it replaces the old one, so the message changes
		// only after parsing has succeeded.
		HiByteBuffer buf = new HiByteBuffer(MessageUtils.stringToBytes(etfStr,outEncoding));
		if(log.isDebugEnabled()){
			log.debug("HiXMLResponseHandler\u7459\uff46\u703d\u935a\ufffd[" + etfStr +"]");			
		}
		msg.setBody(buf);
	}
}
