/* Stand-in of the message server's message: not the real server class. */
package com.brinofen.message;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class HiMessage {
	private final String requestId;

	private final Map<String, Object> head = new LinkedHashMap<String, Object>();

	private Object body;

	public HiMessage() {
		this(UUID.randomUUID().toString());
	}

	public HiMessage(String requestId) {
		this.requestId = requestId;
	}

	public String getRequestId() {
		return requestId;
	}

	public String getHeadItem(String name) {
		Object value = head.get(name);
		return value == null ? null : value.toString();
	}

	public Object getObjectHeadItem(String name) {
		return head.get(name);
	}

	public void setHeadItem(String name, Object value) {
		head.put(name, value);
	}

	public void addHeadItem(String name, Object value) {
		head.put(name, value);
	}

	public Map<String, Object> getHead() {
		return head;
	}

	public Object getBody() {
		return body;
	}

	public void setBody(Object body) {
		this.body = body;
	}

	/**
	 * The body as ETF; a body that is not ETF is replaced by a new empty ETF root.
	 */
	public HiETF getETFBody() {
		if (!(body instanceof HiETF)) {
			body = new HiXmlETF("ROOT", null);
		}
		return (HiETF) body;
	}

	public HiMessage cloneNoBody() {
		HiMessage msg = new HiMessage(requestId);
		msg.head.putAll(head);
		return msg;
	}

	public String toString() {
		return "HiMessage[" + requestId + "] head=" + head + " body=" + body;
	}
}
