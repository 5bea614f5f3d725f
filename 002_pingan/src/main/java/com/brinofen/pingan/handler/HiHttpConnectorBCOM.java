/*
 * Sends the current message body as an HTTP POST and puts the reply back into the message.
 * serverInit must run first: it builds the pooled connection manager and the HttpClient that every
 * process call shares, and it sets _log. serverDestroy closes idle connections and shuts the pool
 * down. process takes the URL from the "url" entry of the "headparam" head map, or else uses the
 * configured one. It builds the request entity through setPostParams and the new body through
 * getResponseObject, and subclasses can override both.
 */
package com.brinofen.pingan.handler;

import com.brinofen.exception.HiException;
import com.brinofen.framework.event.IServerDestroyListener;
import com.brinofen.framework.event.IServerInitListener;
import com.brinofen.framework.event.ServerEvent;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiContext;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.pubinterface.IHandler;
import com.brinofen.util.HiByteBuffer;
import com.brinofen.util.HiStringManager;

import java.util.Map;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;

public class HiHttpConnectorBCOM implements IHandler, IServerInitListener,
		IServerDestroyListener {
	/**
	 * Taken from the current context when the handler is built and used by process for header and
	 * send notices. _log is set only in serverInit and carries the request and error logs.
	 */
	protected Logger log = (Logger) HiContext.getCurrentContext().getProperty(
			"SVR.log");
	protected static HiStringManager sm = HiStringManager.getManager();

	protected String _url;

	protected String _method = "post";

	protected Logger _log;

	/**
	 * Held in milliseconds, 30000 by default. setTmOut takes seconds, so setTmOut(45) stores
	 * 45000, while getTmOut returns milliseconds.
	 */
	protected int _tmOut = 30 * 1000;

	protected String _charSet;

	protected String _contentType = "text/plain";
	/**
	 * Pool limits are read only in serverInit, so a change after startup does not reach the
	 * running manager.
	 */
	private int maxConnectionPerHost = 5;
	private int maxTotalConnections = 40;

	protected boolean _ignoreCase = false;

	/**
	 * Each post goes through this proxy when a host is set, and directly when it is not.
	 */
	protected String _proxyHost;

	protected int _proxyPort;
	/**
	 * Both are created in serverInit and shared by concurrent process calls; they stay null until
	 * then.
	 */
	private MultiThreadedHttpConnectionManager manager;
	private HttpClient client;

	public void setLog(Logger logger) {
		_log = logger;
	}

	public String getUrl() {
		return _url;
	}

	public void setUrl(String url) {
		_url = url;
	}

	public String getMethod() {
		return _method;
	}

	public void setMethod(String method) {
		_method = method;
	}

	public String getContentType() {
		return _contentType;
	}

	public void setContentType(String contentType) {
		_contentType = contentType;
	}

	public boolean isIgnoreCase() {
		return _ignoreCase;
	}

	public void setIgnoreCase(boolean ignoreCase) {
		_ignoreCase = ignoreCase;
	}

	public void setProxyHost(String proxyHost) {
		_proxyHost = proxyHost;
	}

	public void setProxyPort(int proxyPort) {
		_proxyPort = proxyPort;
	}

	public int getMaxConnectionPerHost() {
		return maxConnectionPerHost;
	}

	public void setMaxConnectionPerHost(int maxConnectionPerHost) {
		this.maxConnectionPerHost = maxConnectionPerHost;
	}

	public int getMaxTotalConnections() {
		return maxTotalConnections;
	}

	public void setMaxTotalConnections(int maxTotalConnections) {
		this.maxTotalConnections = maxTotalConnections;
	}

	public void process(HiMessageContext ctx) throws HiException {
		String tmpUrl = null;
		HiMessage msg = ctx.getCurrentMsg();
		@SuppressWarnings("unchecked")
		Map<String, String> param = (Map<String, String>) msg
				.getObjectHeadItem("headparam");

		if (log.isInfoEnabled()) {
			log.info(new StringBuilder().append("MsgId:[")
					.append(msg.getRequestId()).append("], headparam [")
					.append(param).append("]").toString());
		}

		// A "url" entry in headparam overrides the configured URL for this call only. headparam is
		// then removed from the head so it is not passed on with the message.
		if (param != null) {
			tmpUrl = param.get("url").toString();
			if (log.isInfoEnabled()) {
				log.info(new StringBuilder().append("MsgId:[")
						.append(msg.getRequestId()).append("], URL [")
						.append(tmpUrl).append("]").toString());
			}
			msg.getHead().remove("headparam");
		}

		if (tmpUrl == null)
			tmpUrl = _url;

		// Timeouts are reapplied from _tmOut on every call, so a later setTmOut takes effect on
		// the next request and not only at startup.
		client.getParams().setSoTimeout(_tmOut);
		client.getHttpConnectionManager().getParams()
				.setConnectionTimeout(_tmOut);

		PostMethod postMethod = getMethod(tmpUrl);
		setParams(postMethod, msg.getBody());
		// Zero retries and no resend of requests already sent, so a failed exchange is reported
		// rather than posted again.
		postMethod.getParams().setParameter("http.method.retry-handler",
				new DefaultHttpMethodRetryHandler(0, false));
		try {
			if (_log.isInfoEnabled()) {
				// The form parameters are joined as name=value pairs with '&' only for the log
				// line, which records their total length and text.
				StringBuffer tmp = new StringBuffer();
				NameValuePair[] pairs = postMethod.getParameters();
				if (pairs != null) {
					for (int i = 0; i < pairs.length; i++) {
						tmp.append(pairs[i].getName());
						tmp.append('=');
						tmp.append(pairs[i].getValue());
						if (i < pairs.length - 1) {
							tmp.append('&');
						}
					}
				}
				_log.info(sm.getString("HiPoolTcpConnector.send00.URL",
						msg.getRequestId(), tmpUrl, postMethod.getName(),
						String.valueOf(tmp.length()), tmp));
			}
			postMethod.setRequestHeader("Content-Type", _contentType);
			client.getParams().setContentCharset(_charSet);
			// A new host configuration is built for each call. It gets a proxy only when
			// _proxyHost is non-empty; otherwise the request goes straight to the URL's host.
			HostConfiguration hostConfig = new HostConfiguration();
			if (_proxyHost != null && _proxyHost.length() > 0) {
				hostConfig.setProxy(_proxyHost, _proxyPort);
			}
			client.executeMethod(hostConfig, postMethod);

			log.info(new StringBuilder()
					.append(msg.getRequestId()).append(" is sended!").toString());

			String errstr;
			// Only exactly 200 counts as success; any other status, including other 2xx codes, is
			// logged and thrown as a HiException.
			if (postMethod.getStatusCode() != 200) {
				errstr = sm.getString("httpclient.err.failure",
						postMethod.getStatusText(), tmpUrl);
				_log.error(errstr);
				throw new HiException("231205", errstr);
			}
			byte[] responseBody = postMethod.getResponseBody();

			// The reply replaces the body and the SCH head item is set to "rp" before the message
			// is stored back in the context.
			msg.setBody(getResponseObject(responseBody));
			msg.setHeadItem("SCH", "rp");
			ctx.setCurrentMsg(msg);

		} catch (Exception e) {
			log.error(e, e);
			// HiExceptions, including the status error above, are rethrown unchanged; anything
			// else is wrapped.
			throw e instanceof HiException ? (HiException) e : new HiException(e);
		} finally {
			// Runs on success and on failure, returning the connection to the pool so the per-host
			// limit is not used up.
			postMethod.releaseConnection();
		}
	}

	public void serverInit(ServerEvent event) throws HiException {
		setLog(event.getLog());
		manager = new MultiThreadedHttpConnectionManager();
		client = new HttpClient(manager);
		manager.getParams().setConnectionTimeout(_tmOut);
		manager.getParams().setSoTimeout(_tmOut);
		manager.getParams().setDefaultMaxConnectionsPerHost(
				maxConnectionPerHost);
		manager.getParams().setMaxTotalConnections(maxTotalConnections);
	}

	/**
	 * A zero idle time closes all currently idle connections before the manager is shut down. The
	 * null checks let this run even if serverInit never did.
	 */
	public void serverDestroy(ServerEvent event) throws HiException {
		if (client != null) {
			client.getHttpConnectionManager().closeIdleConnections(0L);
		}
		if (manager != null) {
			manager.shutdown();
		}
	}

	public int getTmOut() {
		return _tmOut;
	}

	public void setTmOut(int tmOut) {
		this._tmOut = (tmOut * 1000);
	}

	public String getCharSet() {
		return _charSet;
	}

	public void setCharSet(String charSet) {
		_charSet = charSet;
	}

	private PostMethod getMethod(String url) {
		return new PostMethod(url);
	}

	/**
	 * Casts to PostMethod and delegates to setPostParams, the hook that subclasses override.
	 */
	private void setParams(HttpMethod method, Object request)
			throws HiException {
		setPostParams((PostMethod) method, request);
	}

	protected Object getResponseObject(byte[] responseBody) throws HiException {
		return new HiByteBuffer(responseBody);
	}

	/**
	 * Sets the query string only when the request is a String; any other type leaves the method
	 * untouched.
	 */
	protected void setGetParams(GetMethod method, Object request)
			throws HiException {
		if (request instanceof String) {
			if (request != null)
				method.setQueryString((String) request);
		}
	}

	/**
	 * A String body is sent as text and a HiByteBuffer as its bytes. A null or any other type
	 * leaves no entity, so the POST goes out without a body.
	 */
	protected void setPostParams(PostMethod method, Object request)
			throws HiException {
		if (request instanceof String) {
			if (request != null) {
				method.setRequestEntity(new StringRequestEntity(
						(String) request));
			}
		}
		if (request instanceof HiByteBuffer) {
			if (request != null) {
				method.setRequestEntity(new ByteArrayRequestEntity(
						((HiByteBuffer) request).getBytes()));
			}
		}
	}
}
