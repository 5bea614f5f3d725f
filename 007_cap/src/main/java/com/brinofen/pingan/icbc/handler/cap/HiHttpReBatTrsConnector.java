/*
 * Sends a message in two HTTP POSTs: first the raw body goes to a signing service, then the
 * returned sign value goes as a form request to the transaction URL, and finally the reply is
 * unpacked. doRout merges the optional headparam map with the configured defaults and sets CERTID.
 * getSign and send each rewrite the current message body and call postMethod, which replaces the
 * body with the HTTP response. Because the body is replaced at every step, the steps must run in
 * the order process uses. One map serves both posts, with url and contentType overwritten between
 * them.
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
import com.brinofen.pingan.utils.Utils;
import com.brinofen.pingan.utils.XmlUtils;
import com.brinofen.util.HiByteBuffer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.util.EncodingUtil;
import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentException;

public class HiHttpReBatTrsConnector extends HiHttpConnectorBCOM {

	private Logger log =
		(Logger)HiContext.getCurrentContext().getProperty("SVR.log");

	private String encoding = "GBK";

	private String signUrl;
	
	private String url;
	
	private String contentType = "application/x-www-form-urlencoded";
	
	/**
	 * Content-Type used only on the signing request; contentType is used on the transaction
	 * request.
	 */
	private String signContentType = "INFOSEC_SIGN/1.0";
	
	/**
	 * postMethod uses this as milliseconds for both the socket and the connection timeout, so the
	 * default is 30 seconds.
	 */
	private int tmOut = 30000;
	
	private String AND = "&";
	
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}
	
	public String getSignUrl() {
		return signUrl;
	}
	
	public void setSignUrl(String signUrl) {
		this.signUrl = signUrl;
	}
	
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
	
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
	
	public void setSignContentType(String signContentType) {
		this.signContentType = signContentType;
	}

	public int getTmOut() {
		return tmOut;
	}

	public void setTmOut(int tmOut) {
		this.tmOut = tmOut;
	}

	public void process(HiMessageContext hmc) throws HiException {
		//路由处理
		Map<String, String> routParam = doRout(hmc);
		
		//获取签名
		Map<String, String> param = new HashMap<String, String>();
		param.put("url", routParam.get("signUrl"));
		// The second post keeps this tmOut because the map is reused and only url, contentType and
		// signData are replaced.
		param.put("tmOut", routParam.get("tmOut"));
		param.put("contentType", this.signContentType);
		String signData = getSign(hmc, param);
		
		//发送请求处理
		param.put("url", getUrl(hmc.getCurrentMsg(), routParam));
		param.put("contentType", this.contentType);
		param.put("signData", signData);
		send(hmc, param);
		
		//返回处理
		recv(hmc);
	}
	
	/**
	 * Fills blank url, signUrl and tmOut entries with the configured defaults, which are used alone
	 * when the message has no headparam header.
	 */
	private Map<String, String> doRout(HiMessageContext hmc) {
		// headparam is an object head item holding a map. It is removed from the head once read,
		// so a second call on the same message finds nothing and falls back to the defaults.
		Map<String, String> param =(Map<String, String>)hmc.getCurrentMsg().getObjectHeadItem("headparam");
		if(this.log.isInfoEnabled()) {
			this.log.info("MsgId:[" + hmc.getCurrentMsg().getRequestId() +"], headparam [" + param + "]");
		}
		if (param == null) {
			// Without headparam the configured defaults and the CERTID head item are used.
			param = new HashMap<String, String>();
			// Copying CERTID into CERD_ID lets the later setHeadItem write the same value back.
			param.put("CERD_ID", hmc.getCurrentMsg().getHeadItem("CERTID"));
		}
		if(param != null){
			if(StringUtils.isEmpty(param.get("url"))){
				param.put("url", url);
			}
			if(StringUtils.isEmpty(param.get("signUrl"))){
				param.put("signUrl", signUrl);
			}
			if(StringUtils.isEmpty(param.get("tmOut"))){
				param.put("tmOut",String.valueOf(tmOut));
			}
			// CERTID is overwritten with whatever the map holds under CERD_ID, even when a
			// supplied headparam has no such entry.
			hmc.getCurrentMsg().setHeadItem("CERTID", param.get("CERD_ID"));
			hmc.getCurrentMsg().getHead().remove("headparam");
		}
		return param;
	}
	
	private String getSign(HiMessageContext hmc, Map<String, String> signParam)
			throws HiException {
		String signData = null;
		HiMessage reqMsg = hmc.getCurrentMsg();
		byte[] reqData = ((HiByteBuffer)reqMsg.getBody()).getBytes();
		String reqDataStr = MessageUtils.bytesToString(reqData, this.encoding);
		if(log.isInfoEnabled()) {
			log.info("HiHttpReBatTrsConnector发送签名解析前:[" + reqDataStr + "]");
		}
		HiByteBuffer buf = new HiByteBuffer(reqData);
		reqMsg.setBody(buf);
		// postMethod posts whatever is in the current body, so the raw request bytes go to the
		// signing service unchanged.
		postMethod(hmc, signParam);
		
		// After postMethod, the current body holds the signing service's response, not the
		// request.
		reqMsg = hmc.getCurrentMsg();
		byte[] rspData = ((HiByteBuffer)reqMsg.getBody()).getBytes();
		String rspDataStr = MessageUtils.bytesToString(rspData, this.encoding);
		if(log.isInfoEnabled()) {
			log.info("HiHttpReBatTrsConnector签名结果解析前:[" + rspDataStr + "]");
		}
		// result and sign are pulled from the response text by tag name.
		String result = Utils.strXmlIntercept(rspDataStr, "result");
		// Only a result of "0" passes. Any other value, or none, throws.
		if("0".equals(result)){
			signData = Utils.strXmlIntercept(rspDataStr, "sign");
			if(log.isInfoEnabled()) {
				log.info("HiHttpReBatTrsConnector签名结果:[" + signData + "]");
			}
			// A passing result with no sign element yields an empty string rather than null.
			return signData == null ? "" : signData;
		}else{
			log.error("HiHttpReBatTrsConnector签名结果:签名失败:[" + rspDataStr + "]");
			throw new HiException("签名失败:[" + rspDataStr + "]");
		}
	}

	protected void send(HiMessageContext hmc, Map<String, String> param) throws HiException {
		HiMessage reqMsg = hmc.getCurrentMsg();
		// At this point the body is the signing response left by getSign, so reqDataStr is only
		// logged and never sent.
		byte[] reqData = ((HiByteBuffer)reqMsg.getBody()).getBytes();
		String reqDataStr =
			MessageUtils.bytesToString(reqData, this.encoding);
		if(log.isInfoEnabled()) {
			log.info("HiHttpReBatTrsConnector发送解析前:[" + reqDataStr + "]");
		}
		String postParams = getParams(reqMsg);
		// reqData here is the sign value, URL-encoded, not the original body.
		postParams = postParams + AND + EncodingUtil.formUrlEncode(new NameValuePair[] { new NameValuePair("reqData", param.get("signData")) }, encoding);
		if(log.isInfoEnabled()) {
			log.info("postParams:[" + postParams + "]");
		}
		
		if(log.isInfoEnabled()) {
			log.info("HiHttpReBatTrsConnector发送解析后:" + postParams);
		}
		HiByteBuffer buf =
			new HiByteBuffer(MessageUtils.stringToBytes(postParams,
						this.encoding));
		reqMsg.setBody(buf);
		postMethod(hmc, param);
	}

	protected void recv(HiMessageContext hmc) throws HiException {
		HiMessage rspMsg = hmc.getCurrentMsg();
		byte[] rspData = ((HiByteBuffer)rspMsg.getBody()).getBytes();
		String rspDataStr =
			MessageUtils.bytesToString(rspData, this.encoding);
		if(log.isInfoEnabled()) {
			log.info("HiHttpReBatTrsConnector返回解析前:[" + rspDataStr + "]");
		}
		// The reply is split at the first '='. A reqData reply is Base64-decoded and turned from
		// XML into an ETF body string. A reply such as "errorCode=E01" only sets child errorCode
		// to "E01", and any other reply is left unchanged.
		int index = rspDataStr.indexOf("=");
		if(rspDataStr.startsWith("reqData")){
			rspDataStr = rspDataStr.substring(index + 1).trim();
			try {
				rspDataStr =
					MessageUtils.bytesToString(Coder.decryptBASE64(rspDataStr),
						this.encoding);
				if(log.isInfoEnabled()) {
					log.info("HiHttpReBatTrsConnector返回Base64解密:[" + rspDataStr + "]");
				}
				rspDataStr = XmlUtils.strToETFStr(rspDataStr);
				if(log.isInfoEnabled()) {
					log.info("HiHttpReBatTrsConnector返回转ETF:[" + rspDataStr + "]");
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
		// Version always starts the string with no leading "&".
		if(StringUtils.isEmpty(msg.getHeadItem("Version")))
			params.append("Version=0.0.0.1");
		else{
			params.append("Version=");
			params.append(msg.getHeadItem("Version"));
		}
		params.append(AND);
		params.append("TransCode=");
		params.append(msg.getHeadItem("TRANSCODE"));
		params.append(AND);
		params.append("BankCode=");
		params.append(msg.getHeadItem("BANKCODE"));
		params.append(AND);
		params.append("GroupCIS=");
		params.append(msg.getHeadItem("GROUPCIS"));
		params.append(AND);
		params.append("ID=");
		params.append(msg.getHeadItem("CERTID"));
		params.append(AND);
		params.append("PackageID=");
		params.append(msg.getHeadItem("PACKAGEID"));
		String publicKey = "";
		if(!StringUtils.isEmpty(msg.getHeadItem("CERTFIL"))) {
			publicKey = KeyCoder.getPublicKeyStr(null, msg.getHeadItem("CERTFIL"), "");
		}
		params.append(AND).append(EncodingUtil.formUrlEncode(new NameValuePair[] { new NameValuePair("Cert", publicKey) }, encoding));
		// zipFlag=1 comes last, after Cert, and is fixed whatever the message holds.
		params.append(AND).append("zipFlag=1");
		return params.toString();
		
	}
	
	private String getUrl(HiMessage msg, Map<String, String> urlParam) {
		StringBuffer params = new StringBuffer();
		// The base URL comes from the routed map, so a url in headparam overrides the configured
		// one.
		params.append(urlParam.get("url"));
		params.append("?");
		params.append("userID=");
		params.append(msg.getHeadItem("CERTID"));
		params.append(AND);
		params.append("PackageID=");
		params.append(msg.getHeadItem("PACKAGEID"));
		params.append(AND);
		params.append("SendTime=");
		// SendTime is a 17-digit timestamp running from the year down to milliseconds.
		params.append(new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()));
		log.info("url:" + params.toString());
		return params.toString();
	}

	public void postMethod(HiMessageContext hmc, Map<String, String> httpParam) {
		HiMessage msg = hmc.getCurrentMsg();
		// Each call creates a new client, and SimpleHttpConnectionManager(true) closes the
		// connection on release, so no connection is shared between the signing and transaction
		// posts.
		HttpClient httpClient = new HttpClient(new SimpleHttpConnectionManager(true));
		PostMethod postMethod = new PostMethod(httpParam.get("url"));   
		// A non-numeric tmOut throws NumberFormatException here, before the try, so it reaches the
		// caller without being wrapped.
		int outTM = Integer.valueOf(httpParam.get("tmOut")).intValue();
		httpClient.getParams().setSoTimeout(outTM);
		httpClient.getHttpConnectionManager().getParams().setConnectionTimeout(outTM);
		postMethod.setRequestEntity(new ByteArrayRequestEntity(((HiByteBuffer)msg.getBody())
				.getBytes()));
		// Zero retries, and no resend once the request has gone out, so each post is attempted
		// exactly once.
		postMethod.getParams().setParameter("http.method.retry-handler",
				new DefaultHttpMethodRetryHandler(0, false));
		try {
			if (_log.isInfoEnabled()) {
				StringBuffer tmp = new StringBuffer();
				// The request is a byte entity, so this lists only parameters added to the method
				// itself, not the body.
				NameValuePair[] pairs = postMethod.getParameters();
				if (pairs != null)
					for (int i = 0; i < pairs.length; i++) {
						tmp.append(pairs[i].getName());
						tmp.append('=');
						tmp.append(pairs[i].getValue());
						if (i < pairs.length - 1)
							tmp.append('&');
					}
				_log.info(sm.getString("HiPoolTcpConnector.send00.URL",
						msg.getRequestId(), httpParam.get("url"), postMethod.getName(), String.valueOf(tmp.length()),
						tmp));
			}
			postMethod.setRequestHeader("Content-Type", httpParam.get("contentType"));
			httpClient.getParams().setContentCharset(encoding);
			// The body is cleared before executing. Any failure is rethrown after it is logged.
			msg.setBody("");
			httpClient.executeMethod(postMethod);
			log.info(msg.getRequestId() + " is sended!");
			// Any status other than 200 becomes a HiException with code 231205 that names the
			// status text and the url.
			if (postMethod.getStatusCode() != 200) {
				String errstr = sm.getString("httpclient.err.failure",
						new Object[] { postMethod.getStatusText(), httpParam.get("url") });
				_log.error(errstr);
				throw new HiException("231205", errstr);
			}
			byte[] responseBody = postMethod.getResponseBody();
			// The response bytes, passed through getResponseObject, become the new body that
			// getSign and recv read next.
			msg.setBody(getResponseObject(responseBody));

			// SCH is set to "rp" on the same message, which is then set back as the current
			// message.
			msg.setHeadItem("SCH", "rp");
			hmc.setCurrentMsg(msg);
		} catch (Exception e) {
			log.error(e, e);
			// A HiException is rethrown as it is and any other exception is wrapped in one; either
			// way finally releases the connection.
			throw e instanceof HiException ? (HiException) e : new HiException(e);
		} finally {
			postMethod.releaseConnection();
		}
	}

}
