/*
 * Appends an MD5 check value to an outgoing message body. process decodes the body with the
 * configured encoding and digests that text with md5Key appended. It then places the digest's
 * bytes after the original bytes. The cap response handler strips the last 32 bytes and checks
 * them the same way, so both sides need the same key and encoding.
 */
package com.brinofen.pingan.ceb.handler.cap;

import com.brinofen.coder.Coder;
import com.brinofen.exception.HiException;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiContext;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.pingan.ceb.HiCebMessageCode;
import com.brinofen.pingan.utils.MessageUtils;
import com.brinofen.pubinterface.IHandler;
import com.brinofen.util.HiByteBuffer;

/**
 * 功能：报文发送前处理，在报文末尾追加32位MD5校验值；
 * 业务主机：光大CAP加解密服务主机
 */
public class HiMessageRequestHandler implements IHandler {
	private String encoding = "gb2312";
	/**
	 * The logger is looked up once, when the handler is constructed, from the current context's
	 * SVR.log property.
	 */
	private Logger log = (Logger)HiContext.getCurrentContext().getProperty("SVR.log");
	
	public String getEncoding() {
		return encoding;
	}
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}
	/**
	 * md5密钥
	 */
	private String md5Key = "123456";//md5密钥，可配置
	
	public String getMd5Key() {
		return md5Key;
	}
	public void setMd5Key(String md5Key) {
		this.md5Key = md5Key;
	}
	
	public void process(HiMessageContext hmc) throws HiException {
		HiMessage msg = hmc.getCurrentMsg();
		byte[] data = ((HiByteBuffer) msg.getBody()).getBytes();
		// The digest covers the decoded text, not the raw bytes, so a different encoding on the
		// peer changes the result.
		String dataStr = MessageUtils.bytesToString(data, encoding);
		if(log.isInfoEnabled()){
			log.info("HiMessageRequestHandler解析前:["+dataStr+"]");
		}
		byte[] md5Data = new byte[32];
		try {
			// For body text ABC the digest input is ABC followed by md5Key. Coder.encryptMD5 is
			// asked for a 32-length result, which is turned back into bytes with the same
			// encoding.
			md5Data = Coder.encryptMD5(dataStr + md5Key, 32, encoding).getBytes(encoding);
			if(log.isInfoEnabled()){
			log.info("报文MD5校验: "+MessageUtils.bytesToString(md5Data, encoding));
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new HiException(HiCebMessageCode.MD5_FAIL, new String(md5Data), e);
		} 	
		
		// len is only logged, and it equals the size of the new body.
		int len = md5Data.length + data.length;
		if(log.isInfoEnabled()){
			log.info("报文长度:["+len+"]");
		}
		// Body first, digest last. For example, a 100-byte body with a 32-byte digest becomes a
		// 132-byte body.
		byte[] newData = MessageUtils.copyBytes(new byte[][]{data,md5Data});
		if(log.isInfoEnabled()){
			log.info("HiMessageRequestHandler解析后: "+MessageUtils.bytesToString(newData, encoding));
		}
		HiByteBuffer buf = new HiByteBuffer(newData);
		msg.setBody(buf);
	}

}
