/*
 * Computes an MD5 digest over a file's whole contents and writes it as a hex string into a field
 * of the message's ETF body. BatEnc first resolves the file name, then reads the file into memory
 * and digests the raw bytes. It then stores the hex text under a field name, which is also
 * configurable. It either returns the success code or throws HiException.
 */
package com.brinofen.pingan.ceb.atc.cap;

import com.brinofen.coder.Coder;
import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.pingan.ceb.HiCebConstant;
import com.brinofen.pingan.utils.FileUtils;
import com.brinofen.pingan.utils.MessageUtils;

import org.apache.commons.lang.StringUtils;

/** the class computes the MD5 digest of a batch file and stores it in the ETF body
 */
public class HiCebBatEncrypt {
	/**
	 * Parameter and ETF field keys read by BatEnc; encoding is the fallback charset, used only for
	 * logging.
	 */
	private static String FILE_NAME = "fileName";
	private static String FILE_Encoding = "encoding";	
	private static final String encoding = "gbk";
	private static String ENCRYPT_ETF = "encETF";

	public HiCebBatEncrypt() {
	}
	/**
	 * 计算光大文件MD5值
	 * @param args 处理参数
	 * @param ctx 上下文
	 * @return 处理结果
	 * @throws HiException 计算MD5过程中发生异常
	 */
	public int BatEnc(HiATLParam args, HiMessageContext ctx)
			throws HiException {
		
		int nRet = HiCebConstant.RESULT_FAIL;
		
		HiMessage msg = ctx.getCurrentMsg();
		Logger log = HiLog.getLogger(msg);
		if (log.isInfoEnabled())
			log.info("光大文件解析前: " + msg.toString());

		HiETF root = msg.getETFBody();
		
		String fileName = args.get(FILE_NAME);		
		// A non-empty call parameter wins; otherwise the ETF body field with the same key is used.
		// If both are empty, the method throws before any file is read.
		fileName = StringUtils.isEmpty(fileName)?root.getChildValue(FILE_NAME):fileName;
		if (StringUtils.isEmpty(fileName)){
			throw new HiException("the " + FILE_NAME + " of " 
					+ "the params is empty!" );
		}
		
		String fileEncoding = args.get(FILE_Encoding);
		// The encoding only changes how the bytes look in the debug log, because the digest is
		// taken over the raw bytes.
		if (StringUtils.isEmpty(fileEncoding)) {
			fileEncoding = encoding;					
		}		
		
		// The whole file is loaded into one array, and both the log and the digest work from that
		// array.
		byte[] data = FileUtils.fileNameToBytes(fileName);
		if (log.isDebugEnabled()) {
			log.debug("读取文件大小[: " + data.length + "]"
					+ ",数据[" + MessageUtils.bytesToString(data, fileEncoding)+"]");
		}
		
		String encStr = args.get(ENCRYPT_ETF);
		
		// With no encETF parameter, the digest is stored in a body field literally named encETF;
		// with encETF set to md5 it goes into field md5.
		if (StringUtils.isEmpty(encStr)) {
			encStr = ENCRYPT_ETF;					
		}
		
		
		byte[] md5Data = new byte[0];
		try {
			// Any digest failure is rethrown as HiException, so the ETF body is left without the
			// result field.
			md5Data = Coder.encryptMD5(data);
		} catch (Exception e) {
			e.printStackTrace();
			throw new HiException(e);
		}
		// Hex encoding turns the binary digest into text that fits in an ETF field.
		String hexMd5 = Coder.byteToHex(md5Data);
		if (log.isInfoEnabled()) {
			log.info("Md5结果：" + "[: " + hexMd5 + "]");
		}
		
		root.setChildValue(encStr, hexMd5);
		
		nRet = HiCebConstant.RESULT_SUCC;
		
		return nRet;
	}
}
