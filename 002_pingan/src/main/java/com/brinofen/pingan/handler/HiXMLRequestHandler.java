/*
 * Applies the same conversion as HiSubXMLRequestHandler. The body is decoded with inEncoding and
 * optionally compacted after any XML declaration. It is then passed to XmlUtils.etfToXml when
 * xmlHead is true, or stripped of its declaration and ROOT tags when false, and re-encoded with
 * outEncoding. Compaction here uses Utils.getStringNoBlank rather than a method of this class.
 * Conversion and encoding failures become HiException with the body unchanged.
 */
package com.brinofen.pingan.handler;

import com.brinofen.exception.HiException;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiContext;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.pingan.utils.MessageUtils;
import com.brinofen.pingan.utils.Utils;
import com.brinofen.pingan.utils.XmlUtils;
import com.brinofen.pubinterface.IHandler;
import com.brinofen.util.HiByteBuffer;

import java.io.UnsupportedEncodingException;

import org.dom4j.DocumentException;

@SuppressWarnings("unused")
public class HiXMLRequestHandler implements IHandler {
	/**
	 * Both charsets default to gb2312; xmlHead picks the conversion branch and noBlank turns on
	 * compaction.
	 */
	private String inEncoding = "gb2312";
	private String outEncoding = "gb2312";
	private boolean xmlHead = true;
	private boolean noBlank = false;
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

	public boolean isXmlHead() {
		return xmlHead;
	}

	public void setXmlHead(boolean xmlHead) {
		this.xmlHead = xmlHead;
	}
	public boolean isNoBlank() {
		return noBlank;
	}
	public void setNoBlank(boolean noBlank) {
		this.noBlank = noBlank;
	}
	/**
	 * 将消息体中的ETF报文转换为XML报文.
	 * <p>xmlHead 为 true 时转换为完整的XML字符串,<br> 
	 * 否则去掉XML头以及ROOT标签.
	 * @throws HiException 
	 */
	public void process(HiMessageContext hmc) throws HiException {
		HiMessage msg = hmc.getCurrentMsg();
		//取消息体byte[]  
		byte[] data = ((HiByteBuffer)msg.getBody()).getBytes();
		//bytes 转换为String
		String dataStr = MessageUtils.bytesToString(data,inEncoding);
		if(log.isDebugEnabled()){
			log.debug("HiXMLRequestHandler\u93b6\u30e6\u6783\u7459\uff46\u703d\u9353\ufffd[" + dataStr +"]");			
		}
		//去掉字符串中的空格
		if(isNoBlank()){
			// The declaration is kept as it is; the text after "?>" is compacted.
			if(dataStr.startsWith("<?")){
				// Without "?>" indexOf returns -1, so only the first character is kept and the
				// rest is compacted.
				int xmlHeadEnd = dataStr.indexOf("?>");
				dataStr = dataStr.substring(0,xmlHeadEnd+2) +
				          Utils.getStringNoBlank(dataStr.substring(xmlHeadEnd+2));				
			} else {
				dataStr = Utils.getStringNoBlank(dataStr);
			}
			if(log.isDebugEnabled()){
				log.debug("HiXMLRequestHandler\u93b6\u30e6\u6783\u9358\u8364\u2516\u93cd\ufffd[" + dataStr +"]");			
			}
		}
		try {
			if(isXmlHead()){
				dataStr = XmlUtils.etfToXml(dataStr,true,outEncoding,null);
			} else {
				// The text is cut after "?>" only when it starts with "<?"; any other text is
				// passed on whole.
				if(dataStr.startsWith("<?")){
					int xmlHeadEnd = dataStr.indexOf("?>");
					dataStr = dataStr.substring(xmlHeadEnd+2);
				}
				//去掉字符串中的空格
				dataStr = Utils.getStringNoWrap(dataStr).replace("<ROOT>", "").replace("</ROOT>", "");
			}			
		} catch (DocumentException e) {
			e.printStackTrace();
			log.error(e,e);
			throw new HiException(e);
		}
		if(log.isDebugEnabled()){
			log.debug("HiXMLRequestHandler\u93b6\u30e6\u6783\u7459\uff46\u703d\u935a\ufffd[" + dataStr +"]");			
		}
		HiByteBuffer buf = null;
		try {
			// The body is replaced only after both conversion and encoding have succeeded.
			buf = new HiByteBuffer(dataStr.getBytes(outEncoding));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			log.error(e1,e1);
			throw new HiException(e1);
		}
		msg.setBody(buf);
	}
}
