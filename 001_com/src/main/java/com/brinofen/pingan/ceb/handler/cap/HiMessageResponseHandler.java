/*
 * Checks and removes a trailing MD5 check value from an incoming message before the inherited XML
 * response handling runs. The last 32 bytes are taken as the received digest and the rest as the
 * body. The body text plus md5Key is digested as on the request side and compared with the
 * received digest. Only on a match does the body alone replace the message, after which
 * super.process continues with it.
 */
package com.brinofen.pingan.ceb.handler.cap;

import com.brinofen.coder.Coder;
import com.brinofen.exception.HiException;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiContext;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.pingan.ceb.HiCebMessageCode;
import com.brinofen.pingan.handler.HiXMLResponseHandler;
import com.brinofen.pingan.utils.MessageUtils;
import com.brinofen.pubinterface.IHandler;
import com.brinofen.util.HiByteBuffer;

import java.security.MessageDigest;

/** 功能：报文接收后处理，校验并去除报文末尾的32位MD5校验值；
 * 业务主机：光大CAP加解密服务主机
 */
public class HiMessageResponseHandler extends HiXMLResponseHandler implements IHandler {
	private String encoding = "gb2312";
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
	private String md5Key = "123456";
	
	public String getMd5Key() {
		return md5Key;
	}
	public void setMd5Key(String md5Key) {
		this.md5Key = md5Key;
	}
	
	@Override
	public void process(HiMessageContext hmc) throws HiException {
		HiMessage msg = hmc.getCurrentMsg();
		byte[] data = ((HiByteBuffer) msg.getBody()).getBytes();
		String dataStr = MessageUtils.bytesToString(data, encoding);
		if(log.isInfoEnabled()){
			log.info("HiMessageResponseHandler解析前:["+dataStr+"]");
		}
		
		// 报文体后跟32位MD5校验值
		int index = 0;
		int len = data.length;
		// A 132-byte message splits into body bytes 0 to 99 and digest bytes 100 to 131.
		byte[] body = MessageUtils.getLenData(data, index, len-32);
		index += len-32;
		byte[] md5DataSrc = MessageUtils.getLenData(data, index, 32);
		if(log.isInfoEnabled()){
			log.info("报文MD5校验:["+MessageUtils.bytesToString(md5DataSrc, encoding)+"]");
		}
		index += 32;
		byte[] md5Data = new byte[32];
		try {
			// Recomputed from the decoded body text plus md5Key, in the same way the request
			// handler builds the trailer.
			md5Data = Coder.encryptMD5(MessageUtils.bytesToString(body, encoding)+md5Key, 32, encoding).getBytes(encoding);
			if (log.isDebugEnabled()) {
				log.debug("报文MD5校验: "+MessageUtils.bytesToString(md5Data, encoding));
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new HiException(HiCebMessageCode.MD5_FAIL, new String(md5Data), e);
		} 		

		// MessageDigest.isEqual compares the arrays byte for byte, and arrays of different lengths
		// never match.
		boolean md5Equal = MessageDigest.isEqual(md5DataSrc, md5Data);
		log.info("the md5DataSrc and md5Data are equal:" + md5Equal);
		if(!md5Equal){
			// On a mismatch the body is left as received and the inherited handler is not called.
			throw new HiException(HiCebMessageCode.MD5_FAIL, "the md5 is fail");
		}
		
		
		HiByteBuffer buf = new HiByteBuffer(body);
		if(log.isInfoEnabled()){
			log.info("HiMessageResponseHandler解析后:["+MessageUtils.bytesToString(body, encoding)+"]");
		}
		// The body is replaced before super.process, so the inherited handler sees only the
		// content without the 32-byte trailer.
		msg.setBody(buf);
		
		super.process(hmc);
	}
}
