/*
 * Turns an XML message body into a form-style POST body and turns the XML reply back into the text
 * that XmlUtils.docToETFStr produces. It reuses the send path, pooling and error handling of
 * HiHttpConnectorBCOM.process. The body must be a HiByteBuffer. Its text is parsed,
 * XmlUtils.getXmlTree collects the nodes selected by xPath into a name/value map, and the pairs
 * are written out in the configured charset. The reply is decoded and re-encoded in that same
 * charset.
 */
package com.brinofen.pingan.handler;

import com.brinofen.exception.HiException;
import com.brinofen.pingan.utils.MessageUtils;
import com.brinofen.pingan.utils.XmlUtils;
import com.brinofen.util.HiByteBuffer;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * 实现XML格式的HTTP请求和响应
 */
public class HiHttpConnectorXmlImpl extends HiHttpConnectorBCOM {

	/**
	 * Passed unchanged to XmlUtils.getXmlTree to choose which nodes become request pairs.
	 */
	private String xPath;
	private final String EQUAL = "=";
	private final String AND = "&";

	public String getxPath() {
		return xPath;
	}

	public void setxPath(String xPath) {
		this.xPath = xPath;
	}

	/**
	 * External general and parameter entities and external DTD loading are turned off before
	 * reading. A parser that rejects one of these features makes the call fail as a
	 * DocumentException.
	 */
	private Document parseXml(String text) throws DocumentException {
		SAXReader reader = new SAXReader();
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			throw new DocumentException(e);
		}
		return reader.read(new StringReader(text));
	}

	@Override
	protected void setGetParams(GetMethod method, Object request)
			throws HiException {
		Element root;
		try {
			root = parseXml(((HiByteBuffer) request).toString())
					.getRootElement();
		} catch (DocumentException e) {
			throw new HiException(e);
		}
		Map<String, String> pairsMap = XmlUtils.getXmlTree(root, xPath);
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder().append("xml nodes data:")
					.append(pairsMap).toString());
		}
		// The pair array follows the map's iteration order.
		NameValuePair[] pairs = new NameValuePair[pairsMap.size()];
		int i = 0;
		for (Map.Entry<String, String> entry : pairsMap.entrySet()) {
			pairs[i++] = new NameValuePair(entry.getKey(), entry.getValue());
		}
		method.setQueryString(pairs);
	}

	@Override
	protected void setPostParams(PostMethod method, Object request)
			throws HiException {
		Element root;
		try {
			root = parseXml(((HiByteBuffer) request).toString())
					.getRootElement();
		} catch (DocumentException e) {
			throw new HiException(e);
		}
		Map<String, String> pairsMap = XmlUtils.getXmlTree(root, xPath);
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder().append("xml nodes data:")
					.append(pairsMap).toString());
		}
		// Entries are joined in map order with no separator before the first, so {a=1, b=2}
		// becomes "a=1&b=2". Keys and values are appended as they are.
		StringBuffer sb = new StringBuffer();
		int i = 0;
		for (Map.Entry<String, String> entry : pairsMap.entrySet()) {
			if (i != 0) {
				sb.append(AND);
			}
			sb.append(entry.getKey() + EQUAL + entry.getValue());
			i++;
		}
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder().append("request datas:")
					.append(sb.toString()).toString());
		}
		// An unknown charset name is only logged, so the POST then leaves this method without a
		// body.
		try {
			method.setRequestEntity(new ByteArrayRequestEntity(sb.toString()
					.getBytes(getCharSet())));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			log.error(e,e);
		}
	}

	@Override
	protected Object getResponseObject(byte[] responseBody) throws HiException {
		// Decoded with the same charset used to encode the request.
		String dataStr = MessageUtils.bytesToString(responseBody, getCharSet());
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder().append("responseBody dataStr:")
					.append(dataStr).toString());
		}
		Document doc;
		try {
			doc = XmlUtils.stringToDoc(dataStr);
		} catch (DocumentException e) {
			e.printStackTrace();
			log.error(e,e);
			throw new HiException(e);
		}
		String etfStr = XmlUtils.docToETFStr(doc);
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder().append("HiHttpConnectorXmlImpl\u6769\u65bf\u6d16\u93b6\u30e6\u6783\u7459\uff46\u703d\u935a\ufffd[")
					.append(etfStr).append("]").toString());
		}
		// Re-encoded in that charset so the returned buffer matches what the request side used.
		HiByteBuffer buf = new HiByteBuffer(MessageUtils.stringToBytes(etfStr,
				getCharSet()));
		return buf;
	}

}
