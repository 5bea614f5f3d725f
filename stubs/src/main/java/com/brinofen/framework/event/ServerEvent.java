/* Stand-in of the message server's event: not the real server class. */
package com.brinofen.framework.event;

import com.brinofen.hilog4j.Logger;

public class ServerEvent {
	private final Object server;

	private final Logger log;

	public ServerEvent(Object server, Logger log) {
		this.server = server;
		this.log = log;
	}

	public Object getServer() {
		return server;
	}

	public Logger getLog() {
		return log;
	}
}
