/*
 * Turns an XML request into HTTP query parameters for the inherited connector. Each of the GET and
 * POST hooks parses the request text with dom4j and has XmlUtils.getXmlTree flatten the nodes
 * chosen by xPath into a name-to-value map. It then hands the map's entries to HttpClient as
 * name/value pairs. Both hooks read xPath, so setxPath should run before a request is sent.
 */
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
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class HiHttpConnectorXmlImpl extends HiHttpConnectorBCOM {
	
	/**
	 * Path given to XmlUtils.getXmlTree to pick which nodes become parameters.
	 */
	private String xPath;
	
	public String getxPath() {
		return xPath;
	}

	public void setxPath(String xPath) {
		this.xPath = xPath;
	}

	@Override
	protected void setGetParams(GetMethod method, Object request) {
		Element root = null;   
        try   
        {   
			// request must be a HiByteBuffer holding XML; parse failures surface as HiException.
			root = DocumentHelper.parseText(((HiByteBuffer)request).toString()).getRootElement();   
        }   
        catch (DocumentException e)   
        {
				throw new HiException(e); 
        }
		Map map = XmlUtils.getXmlTree(root, xPath);
		if (log.isDebugEnabled()){
			log.debug("xml nodes data:"+map);
		}
		// Sized from the map, so the loop fills every slot; an empty map gives a zero-length
		// array.
		NameValuePair[] data = new NameValuePair[map.size()];
		Iterator ite = map.entrySet().iterator();
		int i = 0;
		while (ite.hasNext()) {
			Map.Entry entry = (Map.Entry) ite.next();
			// Keys and values must be Strings; any other type fails this cast with
			// ClassCastException.
			data[i++] = new NameValuePair((String)entry.getKey(), (String)entry.getValue());
		      
		}
		// Passing NameValuePair objects lets HttpClient encode the names and values.
		method.setQueryString(data);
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
		if (log.isDebugEnabled()){
			log.debug("xml nodes data:"+map);
		}
		NameValuePair[] data = new NameValuePair[map.size()];
		Iterator ite = map.entrySet().iterator();
		int i = 0;
		while (ite.hasNext()) {
			Map.Entry entry = (Map.Entry) ite.next();
			data[i++] = new NameValuePair((String)entry.getKey(), (String)entry.getValue());
		}
		// Like the GET hook, the pairs go into the query string.
		method.setQueryString(data);
	}
}
