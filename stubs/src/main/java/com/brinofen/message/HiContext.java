/* Stand-in of the message server's context: not the real server class. */
package com.brinofen.message;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The server's properties; the server sets "SVR.log" before it creates the handlers.
 */
public class HiContext {
	private static final HiContext CURRENT = new HiContext();

	private final Map<String, Object> properties = new ConcurrentHashMap<String, Object>();

	public static HiContext getCurrentContext() {
		return CURRENT;
	}

	public Object getProperty(String name) {
		return properties.get(name);
	}

	public void setProperty(String name, Object value) {
		properties.put(name, value);
	}
}
