/* Stand-in of the message server's message context: not the real server class. */
package com.brinofen.message;

public class HiMessageContext {
	private HiMessage currentMsg;

	public HiMessage getCurrentMsg() {
		return currentMsg;
	}

	public void setCurrentMsg(HiMessage currentMsg) {
		this.currentMsg = currentMsg;
	}
}
