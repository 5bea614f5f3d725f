/* Stand-in of the message server's log factory: not the real server class. */
package com.brinofen.hilog4j;

import com.brinofen.message.HiMessage;

public class HiLog {
	private static final Logger LOGGER = new Logger();

	public static Logger getLogger(HiMessage msg) {
		return LOGGER;
	}
}
