/*
 * Re-encodes a message body: it decodes the body bytes with inEncoding, which defaults to gb18030,
 * and encodes the resulting text again with outEncoding, which defaults to UTF-8. The message then
 * gets the new bytes as its body. The two encodings are set through the setters before process
 * runs.
 */
package com.brinofen.pingan.handler;

import com.brinofen.exception.HiException;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiContext;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.pingan.utils.MessageUtils;
import com.brinofen.pubinterface.IHandler;
import com.brinofen.util.HiByteBuffer;

public class HiEncodingHandler implements IHandler {

	private String inEncoding = "gb18030";

	private String outEncoding = "UTF-8";

	/**
	 * The logger is looked up once, from the context that is current when the handler is
	 * constructed, and not on each process call.
	 */
	private Logger log = (Logger) HiContext.getCurrentContext().getProperty(
			"SVR.log");

	/**
	 * @return the inEncoding
	 */
	public String getInEncoding() {
		return inEncoding;
	}

	/**
	 * @param inEncoding
	 *            the inEncoding to set
	 */
	public void setInEncoding(String inEncoding) {
		this.inEncoding = inEncoding;
	}

	/**
	 * @return the outEncoding
	 */
	public String getOutEncoding() {
		return outEncoding;
	}

	/**
	 * @param outEncoding
	 *            the outEncoding to set
	 */
	public void setOutEncoding(String outEncoding) {
		this.outEncoding = outEncoding;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.brinofen.pubinterface.IHandler#process(com.brinofen.message.HiMessageContext
	 * )
	 */
	public void process(HiMessageContext hmc) throws HiException {
		HiMessage msg = hmc.getCurrentMsg();
		// The body must be a HiByteBuffer, or the cast fails.
		byte[] data = ((HiByteBuffer) msg.getBody()).getBytes();
		String dataStr = MessageUtils.bytesToString(data, inEncoding);
		
		if (log.isDebugEnabled())
			log.debug("HiEncodingHandler\u93b6\u30e6\u6783\u7459\uff46\u703d\u9353\ufffd[" + dataStr + "]");
		data = MessageUtils.stringToBytes(dataStr, outEncoding);
		HiByteBuffer buf = new HiByteBuffer(data);
		// The body is replaced with a new buffer, not changed in place.
		msg.setBody(buf);
	}

}
