/*
 * Sends a message to a remote HTTP endpoint as a form-encoded POST and turns the reply back into
 * the message body. process runs the steps in a fixed order. doRout merges the per-message
 * headparam map with the configured defaults. getUrl builds the target address with a query
 * string, and send packs the head items and current body into form fields. postMethod performs the
 * exchange and replaces the body with the response, which recv then decodes. Every step works on
 * the same current message of the HiMessageContext, so each one reads the body the previous step
 * left.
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
import java.util.HashMap;
import java.util.Map;

import org.apache.axis.utils.StringUtils;
import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.util.EncodingUtil;
import org.dom4j.DocumentException;

public class HiHttpReQryConnector extends HiHttpConnectorBCOM {
	private Logger log = (Logger) HiContext.getCurrentContext().getProperty(
			"SVR.log");
	/**
	 * Charset for every conversion between body bytes and strings, for the URL encoding of form
	 * fields, and for the HTTP content charset.
	 */
	private String encoding = "GBK";
	private String url;
	private String contentType = "application/x-www-form-urlencoded";
	/**
	 * Default timeout in milliseconds, used when headparam gives none; postMethod applies it to
	 * both connection setup and socket reads.
	 */
	private int tmOut = 30000;
	private String AND = "&";

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public String getUrl() {
		return this.url;
	}

	@Override
	public void setUrl(String url) {
		this.url = url;
	}

	public String getContentType() {
		return this.contentType;
	}

	@Override
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public int getTmOut() {
		return this.tmOut;
	}

	@Override
	public void setTmOut(int tmOut) {
		this.tmOut = tmOut;
	}

	@Override
	public void process(HiMessageContext hmc) throws HiException {
		// doRout must run first. It fills the url and tmOut defaults and copies CERD_ID into the
		// CERTID head item, which getUrl and getParams both read. If the message has no headparam
		// the defaults are used alone.
		Map<String, String> routParam = doRout(hmc);
		Map<String, String> param = new HashMap<String, String>();
		// This url entry is the full address with its query string, not the base url held in
		// routParam.
		param.put("url", getUrl(hmc.getCurrentMsg(), routParam));
		param.put("contentType", this.contentType);
		// tmOut travels as text and is parsed in postMethod, where a missing or non-numeric value
		// raises NumberFormatException.
		param.put("tmOut", routParam.get("tmOut"));
		send(hmc, param);

		// recv reads the body that postMethod stored, so it has to run after send.
		recv(hmc);
	}

	private Map<String, String> doRout(HiMessageContext hmc) {
		// The map found under headparam is filled in place and then detached from the head, so the
		// defaults below are written into it.
		Map<String, String> param = (Map) hmc.getCurrentMsg().getObjectHeadItem("headparam");
		if (this.log.isInfoEnabled()) {
			this.log.info(new StringBuilder().append("MsgId:[").append(hmc.getCurrentMsg().getRequestId())
					.append("], headparam [").append(param).append("]").toString());
		}
		if (param == null) {
			// Without headparam the configured defaults and the CERTID head item are used.
			param = new HashMap<String, String>();
			param.put("CERD_ID", hmc.getCurrentMsg().getHeadItem("CERTID"));
		}

		if (param != null) {
			// isEmpty treats both null and the empty string as missing, so an empty url in
			// headparam also falls back to the configured one.
			if (StringUtils.isEmpty(param.get("url"))) {
				param.put("url", this.url);
			}

			if (StringUtils.isEmpty(param.get("tmOut"))) {
				param.put("tmOut", String.valueOf(this.tmOut));
			}

			// CERTID is overwritten with the map's CERD_ID entry in every case, including when a
			// supplied headparam has no such entry.
			hmc.getCurrentMsg().setHeadItem("CERTID", param.get("CERD_ID"));

			// Removing headparam stops the routing map from travelling on with the message.
			hmc.getCurrentMsg().getHead().remove("headparam");
		}
		return param;
	}

	protected void send(HiMessageContext hmc, Map<String, String> param)
			throws HiException {
		HiMessage reqMsg = hmc.getCurrentMsg();

		// The body must be a HiByteBuffer at this point; its bytes are the raw request text in the
		// configured encoding.
		byte[] reqData = ((HiByteBuffer) reqMsg.getBody()).getBytes();

		String reqDataStr = MessageUtils.bytesToString(reqData, this.encoding);

		if (this.log.isInfoEnabled()) {
			this.log.info(new StringBuilder().append("HiHttpReTrsConnector发送解析前:[").append(reqDataStr)
					.append("]").toString());
		}

		String postParams = getParams(reqMsg);

		// The request body is appended URL-encoded as the last form field, reqData.
		postParams = new StringBuilder().append(postParams).append(this.AND)
				.append(EncodingUtil.formUrlEncode(new NameValuePair[] { new NameValuePair("reqData", reqDataStr) }, this.encoding))
				.toString();

		if (this.log.isInfoEnabled()) {
			this.log.info(new StringBuilder().append("postParams:[").append(postParams).append("]").toString());
		}

		if (this.log.isInfoEnabled()) {
			this.log.info(new StringBuilder().append("HiHttpReTrsConnector发送解析后:").append(postParams).toString());
		}

		// The form string replaces the body, because postMethod posts whatever bytes the body
		// holds.
		HiByteBuffer buf = new HiByteBuffer(MessageUtils.stringToBytes(
				postParams, this.encoding));
		reqMsg.setBody(buf);
		postMethod(hmc, param);
	}

	protected void recv(HiMessageContext hmc) throws HiException {
		HiMessage rspMsg = hmc.getCurrentMsg();
		// The body here is the response object that postMethod stored.
		byte[] rspData = ((HiByteBuffer) rspMsg.getBody()).getBytes();
		String rspDataStr = MessageUtils.bytesToString(rspData, this.encoding);

		if (this.log.isInfoEnabled()) {
			this.log.info(new StringBuilder().append("HiHttpReTrsConnector返回解析前:[").append(rspDataStr)
					.append("]").toString());
		}

		// Only the first = separates name from value, so any Base64 padding after it stays in the
		// value; for example, reqData=QUJD yields QUJD, which decodes to the bytes ABC.
		int index = rspDataStr.indexOf("=");
		if (rspDataStr.startsWith("reqData")) {
			rspDataStr = rspDataStr.substring(index + 1).trim();
			try {
				rspDataStr = MessageUtils.bytesToString(
						Coder.decryptBASE64(rspDataStr), this.encoding);

				if (this.log.isInfoEnabled()) {
					this.log.info(new StringBuilder().append("HiHttpReTrsConnector返回Base64解密:[")
							.append(rspDataStr).append("]").toString());
				}

				rspDataStr = XmlUtils.strToETFStr(rspDataStr);

				if (this.log.isInfoEnabled()) {
					this.log.info(new StringBuilder().append("HiHttpReTrsConnector返回转ETF:[")
							.append(rspDataStr).append("]").toString());
				}

			} catch (DocumentException e) {
				e.printStackTrace();
				this.log.error(e, e);
				throw new HiException(e);
			}

			HiByteBuffer buf = new HiByteBuffer(MessageUtils.stringToBytes(
					rspDataStr, this.encoding));
			rspMsg.setBody(buf);
		} else if (rspDataStr.startsWith("errorCode")) {
			String errorCode = rspDataStr.substring(index + 1).trim();

			HiETF root = rspMsg.getETFBody();

			root.setChildValue("errorCode", errorCode);
		}
	}

	private String getParams(HiMessage msg) throws HiException {
		StringBuffer params = new StringBuffer();
		if (StringUtils.isEmpty(msg.getHeadItem("Version")))
			params.append("Version=0.0.0.1");
		else {
			params.append("Version=");
			params.append(msg.getHeadItem("Version"));
		}
		params.append(this.AND);
		params.append("TransCode=");

		params.append(msg.getHeadItem("TRANSCODE"));
		params.append(this.AND);
		params.append("BankCode=");
		params.append(msg.getHeadItem("BANKCODE"));
		params.append(this.AND);
		params.append("GroupCIS=");
		params.append(msg.getHeadItem("GROUPCIS"));
		params.append(this.AND);
		params.append("ID=");
		params.append(msg.getHeadItem("CERTID"));
		params.append(this.AND);
		params.append("PackageID=");
		params.append(msg.getHeadItem("PACKAGEID"));

		// Cert stays empty unless CERTFIL is set, in which case KeyCoder supplies the public key
		// string from it.
		String publicKey = "";
		if (!StringUtils.isEmpty(msg.getHeadItem("CERTFIL"))) {
			publicKey = KeyCoder.getPublicKeyStr(null,
					msg.getHeadItem("CERTFIL"), "");
		}
		params.append(this.AND);
		params.append(EncodingUtil.formUrlEncode(new NameValuePair[] { new NameValuePair("Cert", publicKey) }, this.encoding));

		return params.toString();
	}

	/**
	 * Appends userID, PackageID and SendTime to the base url, so CERTID must already have been set
	 * by doRout. SendTime is the local time as 17 digits, from year down to milliseconds.
	 */
	private String getUrl(HiMessage msg, Map<String, String> urlParam) {
		StringBuffer params = new StringBuffer();

		params.append(urlParam.get("url"));

		params.append("?");

		params.append("userID=");
		params.append(msg.getHeadItem("CERTID"));
		params.append(this.AND);
		params.append("PackageID=");
		params.append(msg.getHeadItem("PACKAGEID"));
		params.append(this.AND);
		params.append("SendTime=");
		params.append(new SimpleDateFormat("yyyyMMddHHmmssSSS")
				.format(new Date()));

		this.log.info(new StringBuilder().append("url:").append(params.toString()).toString());

		return params.toString();
	}

	public void postMethod(HiMessageContext hmc, Map<String, String> httpParam) {
		HiMessage msg = hmc.getCurrentMsg();
		// A new client is built for each call, on a connection manager created with alwaysClose
		// set, so no connection is kept between calls.
		HttpClient httpClient = new HttpClient(new SimpleHttpConnectionManager(true));

		PostMethod postMethod = new PostMethod(httpParam.get("url"));

		// This parse happens before the try block, so a NumberFormatException here is not wrapped
		// into HiException.
		Integer outTM = Integer.valueOf(httpParam.get("tmOut"));

		httpClient.getParams().setSoTimeout(outTM.intValue());
		httpClient.getHttpConnectionManager().getParams()
				.setConnectionTimeout(outTM.intValue());

		// The entity captures the body bytes now, before the body is cleared further down.
		postMethod.setRequestEntity(new ByteArrayRequestEntity(
				((HiByteBuffer) msg.getBody()).getBytes()));

		// Zero retries, and no resending of a request that was already sent, so a failed POST is
		// reported at once.
		postMethod.getParams().setParameter("http.method.retry-handler",
				new DefaultHttpMethodRetryHandler(0, false));
		try {
			// The body goes out as a raw entity, so this log lists only parameters added to the
			// method itself.
			if (_log.isInfoEnabled()) {
				StringBuffer tmp = new StringBuffer();
				NameValuePair[] pairs = postMethod.getParameters();
				if (pairs != null) {
					for (int i = 0; i < pairs.length; ++i) {
						tmp.append(pairs[i].getName());
						tmp.append('=');
						tmp.append(pairs[i].getValue());
						if (i < pairs.length - 1) {
							tmp.append('&');
						}
					}
				}
				_log.info(this.sm.getString(
						"HiPoolTcpConnector.send00.URL",
						new Object[] { msg.getRequestId(),
								httpParam.get("url"),
								postMethod.getName(),
								String.valueOf(tmp.length()), tmp }));
			}
			postMethod.setRequestHeader("Content-Type",
					httpParam.get("contentType"));

			httpClient.getParams().setContentCharset(this.encoding);
			// Once the body is cleared, a failed exchange leaves an empty body rather than the
			// request.
			msg.setBody("");

			httpClient.executeMethod(postMethod);

			this.log.info(new StringBuilder().append(msg.getRequestId()).append(" is sended!").toString());
			// Any status other than 200 becomes a HiException with code 231205 carrying the status
			// text and url.
			if (postMethod.getStatusCode() != 200) {
				String errstr = this.sm.getString(
						"httpclient.err.failure",
						new Object[] { postMethod.getStatusText(),
								httpParam.get("url") });
				_log.error(errstr);
				throw new HiException("231205", errstr);
			}
			byte[] responseBody = postMethod.getResponseBody();

			// The response object becomes the new body, which recv reads next.
			msg.setBody(getResponseObject(responseBody));
			msg.setHeadItem("SCH", "rp");
			hmc.setCurrentMsg(msg);
		} catch (Exception e) {
			this.log.error(e, e);
			throw e instanceof HiException ? (HiException) e : new HiException(e);
		} finally {
			// Running in finally releases the connection on both success and failure.
			postMethod.releaseConnection();
		}
	}
}
