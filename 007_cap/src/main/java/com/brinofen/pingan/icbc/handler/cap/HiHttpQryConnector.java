/*
 * Turns a message body into a form-encoded POST, hands it to the inherited HTTP connector and
 * unpacks the reply. process resets tmpUrl, then send builds the full URL with its query string
 * into tmpUrl and replaces the body with the form text. The superclass is then configured with
 * that URL and posts the body, and recv rewrites the reply in place. The current message's body
 * carries the request in and the response out, and tmpUrl is the field that passes the URL from
 * send to process.
 */
package com.brinofen.pingan.icbc.handler.cap;

import com.brinofen.coder.Coder;
import com.brinofen.coder.impl.KeyCoder;
import com.brinofen.exception.HiException;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiContext;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.pingan.handler.HiHttpConnectorBCOM;
import com.brinofen.pingan.utils.MessageUtils;
import com.brinofen.pingan.utils.XmlUtils;
import com.brinofen.util.HiByteBuffer;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.axis.utils.StringUtils;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.util.EncodingUtil;
import org.dom4j.DocumentException;

public class HiHttpQryConnector extends HiHttpConnectorBCOM {

	private Logger log =
		(Logger)HiContext.getCurrentContext().getProperty("SVR.log");

	private String encoding = "GBK";

	private String url;
	
	private String contentType = "application/x-www-form-urlencoded";
	
	/**
	 * Passed unchanged to the superclass timeout setter, so its unit is whatever that setter
	 * expects.
	 */
	private int tmOut = 30;
	
	private String tmpUrl;
	
	private String AND = "&";

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
	
	public String getContentType() {
		return contentType;
	}
	
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public int getTmOut() {
		return tmOut;
	}

	public void setTmOut(int tmOut) {
		this.tmOut = tmOut;
	}

	public void process(HiMessageContext hmc) throws HiException {
		//post请求发送与返回处理
		tmpUrl = "";
		this.send(hmc);
		// tmpUrl holds the URL that send has just built, so send must run before this call.
		super.setUrl(tmpUrl);
		super.setContentType(contentType);
		super.setTmOut(tmOut);
		super.setLog(log);
		super.process(hmc);
		recv(hmc);
	}

	protected void send(HiMessageContext hmc) throws HiException {
		HiMessage reqMsg = hmc.getCurrentMsg();
		// The body is cast to HiByteBuffer, so a body of any other type throws ClassCastException
		// here.
		byte[] reqData = ((HiByteBuffer)reqMsg.getBody()).getBytes();
		String reqDataStr =
			MessageUtils.bytesToString(reqData, this.encoding);
		if(log.isInfoEnabled()) {
			log.info("HiHttpQryConnector发送解析前:[" + reqDataStr + "]");
		}
		tmpUrl = getUrl(reqMsg);
		String postParams = getParams(reqMsg);
		// The body text is appended URL-encoded after the header params, so the request is
		// assembled as Version=...&...&Cert=...&reqData=<body>.
		postParams = postParams + AND + EncodingUtil.formUrlEncode(new NameValuePair[] { new NameValuePair("reqData", reqDataStr) }, encoding);
		if(log.isInfoEnabled()) {
			log.info("postParams:[" + postParams + "]");
		}
		
		if(log.isInfoEnabled()) {
			log.info("HiHttpQryConnector发送解析后: " + postParams);
		}
		HiByteBuffer buf =
			new HiByteBuffer(MessageUtils.stringToBytes(postParams,
						this.encoding));
		reqMsg.setBody(buf);
	}
	
	protected void recv(HiMessageContext hmc) throws HiException {
		HiMessage rspMsg = hmc.getCurrentMsg();
		byte[] rspData = ((HiByteBuffer)rspMsg.getBody()).getBytes();
		String rspDataStr =
			MessageUtils.bytesToString(rspData, this.encoding);
		if(log.isInfoEnabled()) {
			log.info("HiHttpQryConnector返回解析前:[" + rspDataStr + "]");
		}
		// Only the first '=' splits the name from the value, so any '=' padding at the end of
		// Base64 text stays in the value.
		int index = rspDataStr.indexOf("=");
		// A reply starting with reqData carries Base64 text. It is decoded with encoding,
		// converted from XML to an ETF string, and that string replaces the body. A reply such as
		// "errorCode=E01" only sets child errorCode to "E01" on the ETF body, and any other reply
		// is left as it is.
		if(rspDataStr.startsWith("reqData")){
			rspDataStr = rspDataStr.substring(index + 1).trim();
			try {
				rspDataStr =
					MessageUtils.bytesToString(Coder.decryptBASE64(rspDataStr),
						this.encoding);
				if(log.isInfoEnabled()) {
					log.info("HiHttpQryConnector返回Base64解密:[" + rspDataStr + "]");
				}
				rspDataStr = XmlUtils.strToETFStr(rspDataStr);
				if(log.isInfoEnabled()) {
					log.info("HiHttpQryConnector返回转ETF:[" + rspDataStr + "]");
				}
			} catch (DocumentException e) {
				e.printStackTrace();
				log.error(e, e);
				throw new HiException(e);
			}
			HiByteBuffer buf =
				new HiByteBuffer(MessageUtils.stringToBytes(rspDataStr, this.encoding));
			rspMsg.setBody(buf);
		}
		else if(rspDataStr.startsWith("errorCode")){
			String errorCode = rspDataStr.substring(index + 1).trim();
			HiETF root = rspMsg.getETFBody();
			root.setChildValue("errorCode", errorCode);
		}
	}
	
	private String getParams(HiMessage msg) throws HiException {
		StringBuffer params = new StringBuffer();
		// Head item values are appended raw, with no URL encoding; only Cert and reqData are
		// encoded. A missing head item is appended as the text "null".
		if(StringUtils.isEmpty(msg.getHeadItem("Version")))
			params.append("Version=0.0.0.1");
		else
			params.append("Version=").append(msg.getHeadItem("Version"));
		params.append(AND).append("TransCode=").append(msg.getHeadItem("TRANSCODE"));
		params.append(AND).append("BankCode=").append(msg.getHeadItem("BANKCODE"));
		params.append(AND).append("GroupCIS=").append(msg.getHeadItem("GROUPCIS"));
		params.append(AND).append("ID=").append(msg.getHeadItem("CERTID"));
		params.append(AND).append("PackageID=").append(msg.getHeadItem("PACKAGEID"));
		// With a missing or empty CERTFIL head item the parameter goes out as an empty "Cert=".
		String publicKey = "";
		if(!StringUtils.isEmpty(msg.getHeadItem("CERTFIL"))) {
			publicKey = KeyCoder.getPublicKeyStr(null, msg.getHeadItem("CERTFIL"), "");
		}
		params.append(AND).append(EncodingUtil.formUrlEncode(new NameValuePair[] { new NameValuePair("Cert", publicKey) }, encoding));
		return params.toString();
		
	}
	
	private String getUrl(HiMessage msg) {
		StringBuffer params = new StringBuffer();
		String userId = msg.getHeadItem("CERTID");
		// "?" is appended straight after the configured url, so the query string starts with
		// userID, whose value comes from CERTID.
		params.append(getUrl()).append("?").append("userID=").append(userId);
		String packageId = msg.getHeadItem("PACKAGEID");
		params.append(AND).append("PackageID=").append(packageId);
		Date currentTime = new Date();
		// SendTime is a 17-digit timestamp running from the year down to milliseconds, taken when
		// the URL is built.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		String sendTime = formatter.format(currentTime);
		params.append(AND).append("SendTime=").append(sendTime);
		log.info("url:" + params.toString());
		return params.toString();
	}

}
