/* Stand-in of the message server's handler interface: not the real server class. */
package com.brinofen.pubinterface;

import com.brinofen.exception.HiException;
import com.brinofen.message.HiMessageContext;

public interface IHandler {
	void process(HiMessageContext ctx) throws HiException;
}
