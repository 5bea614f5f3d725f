/* Stand-in of the message server's parameter server: not the real server class. */
package com.brinofen.ics.param.info;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HiParamMain {
	private static final HiParamMain INSTANCE = new HiParamMain();

	private final Map<String, Map<String, String>> params = new ConcurrentHashMap<String, Map<String, String>>();

	public static HiParamMain getInstance() {
		return INSTANCE;
	}

	/**
	 * The fields of the parameter paramName for that key; empty when none is set.
	 */
	public Map<String, String> getParamObject(String paramName, String key) {
		Map<String, String> fields = params.get(paramName + "." + key);
		return fields == null ? new HashMap<String, String>() : fields;
	}

	public void setParamField(String paramName, String key, String field, String value) {
		String name = paramName + "." + key;
		if (!params.containsKey(name)) {
			params.put(name, new ConcurrentHashMap<String, String>());
		}
		params.get(name).put(field, value);
	}
}
