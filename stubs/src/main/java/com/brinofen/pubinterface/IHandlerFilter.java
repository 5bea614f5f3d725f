/* Stand-in of the message server's filter interface: not the real server class. */
package com.brinofen.pubinterface;

import com.brinofen.exception.HiException;
import com.brinofen.message.HiMessageContext;

public interface IHandlerFilter {
	void process(HiMessageContext ctx, IHandler handler) throws HiException;
}
