/* Stand-in of the message server's start event: not the real server class. */
package com.brinofen.framework.event;

import com.brinofen.exception.HiException;

public interface IServerInitListener {
	void serverInit(ServerEvent event) throws HiException;
}
