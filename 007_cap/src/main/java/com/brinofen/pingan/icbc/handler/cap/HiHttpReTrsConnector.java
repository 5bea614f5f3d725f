/*
 * Sends a message to a remote HTTP endpoint in two POST exchanges and turns the final reply back
 * into the message body. First the raw request body goes to a signing service, then the returned
 * signature is posted as a form field to the business endpoint. process fixes the order: doRout
 * merges the headparam map with configured defaults, and getSign calls the signing service through
 * postMethod. getUrl and getParams then build the target address and form fields, send posts them,
 * and recv decodes the reply. Each step reads and replaces the body of the same current message,
 * so after getSign the body holds the signing reply, not the request.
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

public class HiHttpReTrsConnector extends HiHttpConnectorBCOM {
	private Logger log = (Logger) HiContext.getCurrentContext().getProperty("SVR.log");
	/**
	 * Charset for every conversion between body bytes and strings, for the URL encoding of form
	 * fields, and for the HTTP content charset.
	 */
	private String encoding = "GBK";
	/**
	 * Default address of the signing service, used when headparam carries no signUrl.
	 */
	private String signUrl;
	private String url;
	private String contentType = "application/x-www-form-urlencoded";
	/**
	 * Content type sent with the signing request; the business request uses contentType instead.
	 */
	private String signContentType = "INFOSEC_SIGN/1.0";
	/**
	 * Default timeout in milliseconds, shared by the signing call and the business call for both
	 * connection setup and socket reads.
	 */
	private int tmOut = 30000;
	private String AND = "&";

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public String getSignUrl() {
		return this.signUrl;
	}

	public void setSignUrl(String signUrl) {
		this.signUrl = signUrl;
	}

	public String getUrl() {
		return this.url;
	}

	@Override
	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public void setSignContentType(String signContentType) {
		this.signContentType = signContentType;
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
		// doRout fills the url, signUrl and tmOut defaults and sets CERTID from CERD_ID. Without
		// headparam it gives the defaults alone.
		Map<String, String> routParam = doRout(hmc);
		// One map serves both calls: url and contentType are overwritten after signing, while
		// tmOut stays the same.
		Map<String, String> param = new HashMap<String, String>();
		// first obtain the signature from the signing service, then post the signed request
		param.put("url", routParam.get("signUrl"));
		param.put("tmOut", routParam.get("tmOut"));
		param.put("contentType", this.signContentType);
		// getSign leaves the signing reply in the body, so it has to run before send, and its
		// result is carried forward in the map.
		String signData = getSign(hmc, param);

		param.put("url", getUrl(hmc.getCurrentMsg(), routParam));
		param.put("contentType", this.contentType);
		// send reads the signature from this entry and posts it as the reqData form field.
		param.put("signData", signData);
		send(hmc, param);

		// recv reads the body that postMethod stored during send.
		recv(hmc);
	}

	private Map<String, String> doRout(HiMessageContext hmc) {
		// The map found under headparam is filled in place and then detached from the head.
		Map<String, String> param = (Map) hmc.getCurrentMsg().getObjectHeadItem("headparam");
		if (this.log.isInfoEnabled()) {
			this.log.info(new StringBuilder().append("MsgId:[")
					.append(hmc.getCurrentMsg().getRequestId())
					.append("], headparam [").append(param).append("]")
					.toString());
		}
		if (param == null) {
			// Without headparam the configured defaults and the CERTID head item are used.
			param = new HashMap<String, String>();
			param.put("CERD_ID", hmc.getCurrentMsg().getHeadItem("CERTID"));
		}
		if (param != null) {
			// isEmpty treats both null and the empty string as missing, so empty entries fall back
			// to the configured url, signUrl and tmOut.
			if (StringUtils.isEmpty(param.get("url"))) {
				param.put("url", this.url);
			}

			if (StringUtils.isEmpty(param.get("signUrl"))) {
				param.put("signUrl", this.signUrl);
			}
			if (StringUtils.isEmpty(param.get("tmOut"))) {
				param.put("tmOut", String.valueOf(this.tmOut));
			}

			// CERTID is overwritten with the map's CERD_ID entry in every case, including when a
			// supplied headparam has no such entry.
			hmc.getCurrentMsg().setHeadItem("CERTID",
					param.get("CERD_ID"));

			// Removing headparam stops the routing map from travelling on with the message.
			hmc.getCurrentMsg().getHead().remove("headparam");
		}
		return param;
	}

	private String getSign(HiMessageContext hmc, Map<String, String> signParam)
			throws HiException {
		String signData = null;
		HiMessage reqMsg = hmc.getCurrentMsg();
		// At this point the body is still the request text, and it is posted unchanged as the
		// signing payload.
		byte[] reqData = ((HiByteBuffer) reqMsg.getBody()).getBytes();
		String reqDataStr = MessageUtils.bytesToString(reqData, this.encoding);
		if (this.log.isInfoEnabled()) {
			this.log.info(new StringBuilder().append("HiHttpReTrsConnector发送签名解析前:[")
					.append(reqDataStr).append("]").toString());
		}

		// The same bytes are put back as a new HiByteBuffer body, which postMethod sends as the
		// request entity.
		HiByteBuffer buf = new HiByteBuffer(reqData);
		reqMsg.setBody(buf);

		postMethod(hmc, signParam);
		// postMethod has replaced the body with the signing service reply.
		reqMsg = hmc.getCurrentMsg();
		byte[] rspData = ((HiByteBuffer) reqMsg.getBody()).getBytes();
		String rspDataStr = MessageUtils.bytesToString(rspData, this.encoding);

		if (this.log.isInfoEnabled()) {
			this.log.info(new StringBuilder().append(
					"HiHttpReTrsConnector签名结果解析前:[").append(rspDataStr)
					.append("]").toString());
		}

		// The result and sign values are taken from the reply by Utils.strXmlIntercept. Only a
		// result equal to the string 0 counts as success; any other value falls through to the
		// error below.
		String result = Utils.strXmlIntercept(rspDataStr, "result");
		if ("0".equals(result)) {
			signData = Utils.strXmlIntercept(rspDataStr, "sign");

			if (this.log.isInfoEnabled()) {
				this.log.info(new StringBuilder().append(
						"HiHttpReTrsConnector签名结果:[").append(signData)
						.append("]").toString());
			}

			// A missing sign value becomes an empty string, so reqData is then posted empty rather
			// than as null.
			return signData == null ? "" : signData;
		}

		// On failure the whole reply is logged and also placed in the exception text.
		this.log.error(new StringBuilder()
				.append("HiHttpReTrsConnector签名结果:签名失败:[")
				.append(rspDataStr).append("]").toString());
		throw new HiException(new StringBuilder().append("签名失败:[")
				.append(rspDataStr).append("]").toString());
	}

	protected void send(HiMessageContext hmc, Map<String, String> param)
			throws HiException {
		HiMessage reqMsg = hmc.getCurrentMsg();

		// The body now holds the signing reply left by getSign.
		byte[] reqData = ((HiByteBuffer) reqMsg.getBody()).getBytes();

		String reqDataStr = MessageUtils.bytesToString(reqData, this.encoding);

		if (this.log.isInfoEnabled()) {
			this.log.info(new StringBuilder().append(
					"HiHttpReTrsConnector发送解析前:[").append(reqDataStr)
					.append("]").toString());
		}

		String postParams = getParams(reqMsg);

		// reqData carries the signature from getSign, URL-encoded, not the original body, whose
		// bytes are only logged above.
		postParams = new StringBuilder().append(postParams).append(this.AND)
				.append(EncodingUtil.formUrlEncode(new NameValuePair[] { new NameValuePair("reqData", param.get("signData")) },
						this.encoding)).toString();

		if (this.log.isInfoEnabled()) {
			this.log.info(new StringBuilder().append("postParams:[")
					.append(postParams).append("]").toString());
		}

		if (this.log.isInfoEnabled()) {
			this.log.info(new StringBuilder().append(
					"HiHttpReTrsConnector发送解析后:").append(postParams)
					.toString());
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
		// The body here is the response object stored by postMethod during send.
		byte[] rspData = ((HiByteBuffer) rspMsg.getBody()).getBytes();
		String rspDataStr = MessageUtils.bytesToString(rspData, this.encoding);

		if (this.log.isInfoEnabled()) {
			this.log.info(new StringBuilder().append(
					"HiHttpReTrsConnector返回解析前:[").append(rspDataStr)
					.append("]").toString());
		}

		// Only the first = separates name from value, so Base64 padding after it stays in the
		// value; for example, reqData=QUJD yields QUJD, which decodes to the bytes ABC.
		int index = rspDataStr.indexOf("=");
		if (rspDataStr.startsWith("reqData")) {
			rspDataStr = rspDataStr.substring(index + 1).trim();
			try {
				rspDataStr = MessageUtils.bytesToString(
						Coder.decryptBASE64(rspDataStr), this.encoding);

				if (this.log.isInfoEnabled()) {
					this.log.info(new StringBuilder().append(
							"HiHttpReTrsConnector返回Base64解密:[")
							.append(rspDataStr).append("]").toString());
				}

				rspDataStr = XmlUtils.strToETFStr(rspDataStr);

				if (this.log.isInfoEnabled()) {
					this.log.info(new StringBuilder().append(
							"HiHttpReTrsConnector返回转ETF:[")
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

	/**
	 * Used twice per message, once for signing and once for the business call, each time with the
	 * url, contentType and tmOut from the given map.
	 */
	public void postMethod(HiMessageContext hmc, Map<String, String> httpParam) {
		HiMessage msg = hmc.getCurrentMsg();
		// A new client is built for each call, on a connection manager created with alwaysClose
		// set, so no connection is kept between the two calls.
		HttpClient httpClient = new HttpClient(new SimpleHttpConnectionManager(true));

		PostMethod postMethod = new PostMethod(httpParam.get("url"));

		// This parse happens before the try block, so a missing or non-numeric tmOut raises
		// NumberFormatException unwrapped.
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
								httpParam.get("url"), postMethod.getName(),
								String.valueOf(tmp.length()), tmp }));
			}
			postMethod.setRequestHeader("Content-Type",
					httpParam.get("contentType"));

			httpClient.getParams().setContentCharset(this.encoding);
			// Once the body is cleared, a failed exchange leaves an empty body rather than the
			// request.
			msg.setBody("");

			httpClient.executeMethod(postMethod);

			this.log.info(new StringBuilder().append(msg.getRequestId())
					.append(" is sended!").toString());
			// Any status other than 200 becomes a HiException with code 231205, which also ends
			// process before a signature or reply is used.
			if (postMethod.getStatusCode() != 200) {
				String errstr = this.sm.getString(
						"httpclient.err.failure",
						new Object[] { postMethod.getStatusText(), httpParam.get("url") });
				_log.error(errstr);
				throw new HiException("231205", errstr);
			}
			byte[] responseBody = postMethod.getResponseBody();

			// The response object becomes the new body, which getSign or recv reads next.
			msg.setBody(getResponseObject(responseBody));
			msg.setHeadItem("SCH", "rp");
			hmc.setCurrentMsg(msg);
		} catch (Exception e) {
			// A HiException passes through unchanged; any other failure, such as an I/O error, is
			// wrapped in one.
			this.log.error(e, e);
			throw e instanceof HiException ? (HiException) e : new HiException(e);
		} finally {
			// Running in finally releases the connection on both success and failure.
			postMethod.releaseConnection();
		}
	}
}
