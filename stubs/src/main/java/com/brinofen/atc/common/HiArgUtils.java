/* Stand-in of the message server's argument helper: not the real server class. */
package com.brinofen.atc.common;

import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;

public class HiArgUtils {
	public static String getStringNotNull(HiATLParam args, String name) {
		String value = args.get(name);
		if (value == null || value.length() == 0) {
			throw new HiException("the argument " + name + " is empty");
		}
		return value;
	}
}
