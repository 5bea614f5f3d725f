/* Stand-in of the message server's message texts: not the real server class. It prints the key and its arguments. */
package com.brinofen.util;

import java.util.Arrays;

public class HiStringManager {
	private static final HiStringManager MANAGER = new HiStringManager();

	public static HiStringManager getManager() {
		return MANAGER;
	}

	public String getString(String key, Object... args) {
		return key + " " + Arrays.toString(args);
	}
}
