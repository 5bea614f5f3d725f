/* Stand-in of the message server: not the real server class. It holds the declared components by name. */
package com.brinofen.framework;

import java.util.LinkedHashMap;
import java.util.Map;

public class HiDefaultServer {
	private final Map<String, Object> declares = new LinkedHashMap<String, Object>();

	public Object getDeclare(String name) {
		return declares.get(name);
	}

	public void declare(String name, Object component) {
		declares.put(name, component);
	}
}
