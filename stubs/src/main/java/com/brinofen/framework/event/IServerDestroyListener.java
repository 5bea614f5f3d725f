/* Stand-in of the message server's stop event: not the real server class. */
package com.brinofen.framework.event;

import com.brinofen.exception.HiException;

public interface IServerDestroyListener {
	void serverDestroy(ServerEvent event) throws HiException;
}
