/* Stand-in of the message server's settings: not the real server class. */
package com.brinofen.util;

import java.util.Properties;

public class HiICSProperty {
	private static final Properties PROPERTIES = new Properties();

	public static String getProperty(String name) {
		return PROPERTIES.getProperty(name);
	}

	public static void setProperty(String name, String value) {
		PROPERTIES.setProperty(name, value);
	}
}
