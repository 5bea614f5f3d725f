package com.brinofen.pingan.boc.handler.qpy;

import com.brinofen.exception.HiException;
import com.brinofen.pingan.handler.HiHttpConnectorBCOM;
import com.brinofen.pingan.utils.XmlUtils;
import com.brinofen.util.HiByteBuffer;

import java.util.Iterator;
import java.util.Map;

import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.util.EncodingUtil;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class HiHttpConnectorPairsImpl extends HiHttpConnectorBCOM{
	private String xPath;
	/**
	 * Separator between pairs, a carriage return; setCrlf can replace it.
	 */
	private String crlf = "\r";
	public void setxPath(String xPath) {
		this.xPath = xPath;
	}

    public void setCrlf(String s) {
        this.crlf = s;
    }
    
    
	@Override
	protected void setGetParams(GetMethod method, Object request) {
		Element root = null;   
		try   
		{   
			// request must be a HiByteBuffer holding XML; malformed text is rethrown as HiException.
			root = DocumentHelper.parseText(((HiByteBuffer)request).toString()).getRootElement();   
		}   
		catch (DocumentException e)   
		{
			throw new HiException(e); 
		}
		Map map = XmlUtils.getXmlTree(root, xPath);
		boolean bFirst = true;
		StringBuffer buf = new StringBuffer();
		Iterator ite = map.entrySet().iterator();
		while (ite.hasNext()) {
			Map.Entry entry = (Map.Entry) ite.next();
			// The separator goes only between pairs, so {a=1, b=2} becomes "a=1\rb=2" with the
			// default crlf; an empty map gives an empty query string. Names and values are
			// URL-encoded in UTF-8, as HiHttpConnectorXmlImpl has HttpClient do.
			if (!bFirst) {
				buf.append(crlf);
			}
			buf.append(EncodingUtil.formUrlEncode(new NameValuePair[] { new NameValuePair((String) entry.getKey(),
					(String) entry.getValue()) }, "UTF-8"));
			bFirst = false;
		}
		if (log.isDebugEnabled()){
			log.debug("send data:"+buf.toString());
		}
		method.setQueryString(buf.toString());
	}

	@Override
	protected void setPostParams(PostMethod method, Object request) {
		Element root = null;   
		try   
		{   
			root = DocumentHelper.parseText(((HiByteBuffer)request).toString()).getRootElement();   
		}   
		catch (DocumentException e)   
		{
			throw new HiException(e); 
		}
		Map map = XmlUtils.getXmlTree(root, xPath);
		boolean bFirst = true;
		StringBuffer buf = new StringBuffer();
		Iterator ite = map.entrySet().iterator();
		while (ite.hasNext()) {
			Map.Entry entry = (Map.Entry) ite.next();
			if (!bFirst) {
				buf.append(crlf);
			}
			buf.append(EncodingUtil.formUrlEncode(new NameValuePair[] { new NameValuePair((String) entry.getKey(),
					(String) entry.getValue()) }, "UTF-8"));
			bFirst = false;
		}
		if (log.isDebugEnabled()){
			log.debug("send data:"+buf.toString());
		}
		// The POST request also carries the pairs in its query string, built exactly as in
		// setGetParams.
		method.setQueryString(buf.toString());
	}


}
