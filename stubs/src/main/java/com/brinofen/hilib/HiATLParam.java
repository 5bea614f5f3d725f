/* Stand-in of the message server's file function arguments: not the real server class. */
package com.brinofen.hilib;

import java.util.LinkedHashMap;

public class HiATLParam extends LinkedHashMap<String, String> {
	private static final long serialVersionUID = 1L;
}
