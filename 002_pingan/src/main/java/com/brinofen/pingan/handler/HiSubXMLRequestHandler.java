/*
 * Rewrites a message body from ETF to XML text in place. process decodes the HiByteBuffer body
 * with inEncoding and optionally compacts whitespace between tags with getStringNoBlank. It then
 * either hands the text to XmlUtils.etfToXml (xmlHead true) or drops the leading declaration and
 * the ROOT tags, and finally re-encodes with outEncoding. Compaction runs before conversion, so
 * the converter sees the compacted text. getStringNoBlankTest is a stricter variant that strips
 * all whitespace but keeps the inner spacing of four name fields.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.DocumentException;

@SuppressWarnings("unused")
public class HiSubXMLRequestHandler implements IHandler {
	/**
	 * Charset names used to decode the incoming body and to encode the result; both default to
	 * gb2312.
	 */
	private String inEncoding = "gb2312";
	private String outEncoding = "gb2312";
	/**
	 * True selects the etfToXml branch; false selects the branch that strips the declaration and
	 * the ROOT tags.
	 */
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
			log.debug("HiXMLRequestHandler报文解析前:[" + dataStr +"]");			
		}
		//去掉字符串中的空格,换行符
		if(isNoBlank()){
			// The XML declaration is kept as it is and only the text after "?>" is compacted.
			if(dataStr.startsWith("<?")){
				// If "?>" is missing, indexOf gives -1, so only the first character is kept as it
				// is and compaction starts at index 1.
				int xmlHeadEnd = dataStr.indexOf("?>");
				dataStr = dataStr.substring(0,xmlHeadEnd+2) +
				          getStringNoBlank(dataStr.substring(xmlHeadEnd+2));				
			} else {
				dataStr = getStringNoBlank(dataStr);
			}
			if(log.isDebugEnabled()){
				log.debug("HiXMLRequestHandler报文去空格:[" + dataStr +"]");			
			}
		}
		try {
			if(isXmlHead()){
				// A DocumentException becomes a HiException and the body is left as it was.
				dataStr = XmlUtils.etfToXml(dataStr,true,outEncoding,null);
			} else {
				// Without a head, the declaration is dropped (a newline after it goes with the
				// no-wrap step). Then the ROOT tags are removed, leaving only the inner elements.
				if(dataStr.startsWith("<?")){
					int xmlHeadEnd = dataStr.indexOf("?>");
					dataStr = dataStr.substring(xmlHeadEnd+2);
				}
				//去掉字符串中的空格,换行符
				dataStr = Utils.getStringNoWrap(dataStr).replace("<ROOT>", "").replace("</ROOT>", "");
			}			
		} catch (DocumentException e) {
			e.printStackTrace();
			log.error(e,e);
			throw new HiException(e);
		}
		if(log.isDebugEnabled()){
			log.debug("HiXMLRequestHandler报文解析后:[" + dataStr +"]");			
		}
		HiByteBuffer buf = null;
		try {
			// An unsupported outEncoding also leaves the body untouched and ends as a HiException.
			buf = new HiByteBuffer(dataStr.getBytes(outEncoding));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			log.error(e1,e1);
			throw new HiException(e1);
		}
		msg.setBody(buf);
	}
	
	
	
	/**
	 *  去掉字符串中的空格,换行符    
	 * @param str 待处理的字符串
	 * @return String
	 */
	public String getStringNoBlank(String str) {
		// Makes two passes: first whitespace after any '>' is removed, then whitespace before any
		// "</". For "<A>\n  <B> x </B>\n</A>" the first pass gives "<A><B>x </B></A>" and the
		// second gives "<A><B>x</B></A>". Spaces inside text that touch no tag, as in "a b", stay.
		// Null or empty input is returned unchanged.
		if(str!=null && !"".equals(str)) {
			Pattern p = Pattern.compile(">\\s*");
			Matcher m = p.matcher(str);
			String strNoBlank1  = m.replaceAll(">");			
			
			Pattern p2 = Pattern.compile("\\s*</");
			Matcher m2 = p2.matcher(strNoBlank1);
			String strNoBlank2  = m2.replaceAll("</");			
			return strNoBlank2;
		}else {
			return str;
		}
	}
	

	
	
	

	/**
	 *  去掉字符串中的空格,换行符    
	 * @param str 待处理的字符串
	 * @return String
	 */
	public String getStringNoBlankTest(String str) {
		// Saves the trimmed text of PayAccNameCN, RecAccNameCN, PayAcctName and RecAcctName,
		// strips every whitespace character from the whole string, then writes the saved texts
		// back. Those four fields keep their inner spaces, while all other whitespace, even inside
		// other values or between attributes, is removed.
		if(str!=null && !"".equals(str)) {
			String strNoBlank = "";
			String payAccNameCN = "";
			if(str.contains("</PayAccNameCN>")){
				 // Each tag is found by indexOf, so only its first occurrence is read; the opening
				 // tag has to be present as well as the closing one.
				 payAccNameCN = str.substring(str.indexOf("<PayAccNameCN>")+"<PayAccNameCN>".length(),str.indexOf("</PayAccNameCN>")).trim();
			}
			String recAccNameCN = "";
			if(str.contains("</RecAccNameCN>")){
				recAccNameCN = str.substring(str.indexOf("<RecAccNameCN>")+"<RecAccNameCN>".length(),str.indexOf("</RecAccNameCN>")).trim();
				
			}
			String payAcctName = "";
			if(str.contains("</PayAcctName>")){
				 payAcctName = str.substring(str.indexOf("<PayAcctName>")+"<PayAcctName>".length(),str.indexOf("</PayAcctName>")).trim();
			}
			String recAcctName = "";
			if(str.contains("</RecAcctName>")){
				recAcctName = str.substring(str.indexOf("<RecAcctName>")+"<RecAcctName>".length(),str.indexOf("</RecAcctName>")).trim();
			}
			if(str!=null && !"".equals(str)) {
				Pattern p = Pattern.compile("\\s*");
				Matcher m = p.matcher(str);
				strNoBlank  = m.replaceAll("");
			}
			// For " X  Y " inside PayAccNameCN the saved text is "X  Y". After stripping,
			// "<PayAccNameCN>XY</PayAccNameCN>" is replaced with "<PayAccNameCN>X
			// Y</PayAccNameCN>". String.replace changes every occurrence of that compacted
			// fragment.
			if(strNoBlank.contains("</PayAccNameCN>")){
				String repStr = strNoBlank.substring(strNoBlank.indexOf("<PayAccNameCN>"), strNoBlank.indexOf("</PayAccNameCN>")+"</PayAccNameCN>".length());
				strNoBlank = strNoBlank.replace(repStr, "<PayAccNameCN>"+payAccNameCN+"</PayAccNameCN>");
			}
			if(strNoBlank.contains("</RecAccNameCN>")){
				String repStr = strNoBlank.substring(strNoBlank.indexOf("<RecAccNameCN>"), strNoBlank.indexOf("</RecAccNameCN>")+"</RecAccNameCN>".length());
				strNoBlank = strNoBlank.replace(repStr, "<RecAccNameCN>"+recAccNameCN+"</RecAccNameCN>");
			}
			if(strNoBlank.contains("</PayAcctName>")){
				String repStr = strNoBlank.substring(strNoBlank.indexOf("<PayAcctName>"), strNoBlank.indexOf("</PayAcctName>")+"</PayAcctName>".length());
				strNoBlank = strNoBlank.replace(repStr, "<PayAcctName>"+payAcctName+"</PayAcctName>");
			}
			if(strNoBlank.contains("</RecAcctName>")){
				String repStr = strNoBlank.substring(strNoBlank.indexOf("<RecAcctName>"), strNoBlank.indexOf("</RecAcctName>")+"</RecAcctName>".length());
				strNoBlank = strNoBlank.replace(repStr, "<RecAcctName>"+recAcctName+"</RecAcctName>");
			}
			return strNoBlank;
		}else {
			return str;
		}
	}
}
