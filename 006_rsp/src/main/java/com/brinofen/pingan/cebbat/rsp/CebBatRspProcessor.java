/*
 * Merges a success file and a failure file into one result file. Each file's text is read with the
 * read encoding, cut to the part after its last "--" and trimmed, and the non-empty parts are
 * joined with a newline, success first. Every "|" in the joined text is then expanded to "|$|",
 * and the result is written with the write encoding to resultPath followed by resultFileName.
 * buildCebRsp loads six arguments and stores both encodings in instance fields that genCebRsp
 * reads. It returns 0 once writing finishes, and any IOException becomes a HiException.
 */
package com.brinofen.pingan.cebbat.rsp;

import com.brinofen.atc.common.HiArgUtils;
import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

public class CebBatRspProcessor {
	public static final String SUC_FIL = "sucFil";// 成功文件名
	public static final String FAIL_FIL = "failFil";// 失败文件名
	public static final String RESULT_FIL = "resultFil";// 总结果应答文件名
	public static final String RESULT_PATH = "resultPath";// 存放目录
	/**
	 * Both encodings default to GBK, but each buildCebRsp call overwrites them before genCebRsp
	 * runs, so an instance keeps the encodings of its last call.
	 */
	private String readEncoding = "GBK";// 读取文件,编码
	private static final String READ_ENC = "readEnc";
	private String writeEncoding = "GBK";// 写文件编码
	private static final String WRITE_ENC = "writeEnc";

	public int buildCebRsp(HiATLParam args, HiMessageContext ctx)
			throws HiException {
		HiMessage msg = ctx.getCurrentMsg();
		HiLog.getLogger(msg);
		int nRet = -1;
		String succFileName = HiArgUtils.getStringNotNull(args, SUC_FIL);
		String failFileName = HiArgUtils.getStringNotNull(args, FAIL_FIL);
		String resultFileName = HiArgUtils.getStringNotNull(args, RESULT_FIL);
		String resultPath = HiArgUtils.getStringNotNull(args, RESULT_PATH);
		readEncoding = HiArgUtils.getStringNotNull(args, READ_ENC);
		writeEncoding = HiArgUtils.getStringNotNull(args, WRITE_ENC);

		// 产生结果文件
		genCebRsp(succFileName, failFileName, resultFileName, resultPath);
		// Reached only when genCebRsp returned without throwing; a failure leaves through the
		// HiException instead of returning -1.
		nRet = 0;

		return nRet;
	}

	public static void main(String[] args) {
		CebBatRspProcessor ceb = new CebBatRspProcessor();
		String sucf = "D:/UserEclipse/workspace/RouteForBank/DDSF07775621";
		String falf = "D:/UserEclipse/workspace/RouteForBank/DDSS07775621";
		String resn = "FS07775621";
		String nf = "D:/UserEclipse/workspace/RouteForBank/";
		try {
			ceb.genCebRsp(sucf, falf, resn, nf);
		} catch (HiException e) {
			e.printStackTrace();
		}
	}

	private void genCebRsp(String sucFileName, String failFileName,
			String resultFileName, String resultPath) throws HiException {
		try {
			String succ = FileUtils.readFileToString(new File(sucFileName),
					readEncoding);
			System.out.println("succ:[" + succ + "]");

			String fail = FileUtils.readFileToString(new File(failFileName),
					readEncoding);
			System.out.println("fail:[" + fail + "]");

			// Keeps the text after the last "--", or all of it without one, and trims it.
			String tempSuc = succ.substring(succ.contains("--") ? succ.lastIndexOf("--") + 2 : 0,
					succ.length()).trim();// 从-- 后面一种格式转化
			System.out.println("tempSuc:[" + tempSuc + "]");
			// This is the same cut as for the success text; for example "HEAD--A|B \n" gives
			// "A|B".
			String tempFail = fail.substring(fail.contains("--") ? fail.lastIndexOf("--") + 2 : 0,
					fail.length()).trim();// 从-- 后面一种格式转化
			System.out.println("tempFail:[" + tempFail + "]");
			// When both parts are empty, content becomes the empty tempFail, so an empty result
			// file is still written.
			String content = null;
			if (StringUtils.isNotEmpty(tempSuc)) {
				if (StringUtils.isNotEmpty(tempFail)) {
					content = tempSuc + "\n" + tempFail;
				} else {
					content = tempSuc;
				}
			} else {
				content = tempFail;
			}
			System.out.println("contentold:[" + content + "]");
			// Each separator is widened, so "A|B|" becomes "A|$|B|$|"; text without "|" is written
			// unchanged.
			if (content.indexOf("|") != -1) {//合法
				content = content.replace("|", "|$|");
			}
			System.out.println("contentold:[" + content + "]");
			// The path is joined by plain concatenation, so resultPath must end with a separator
			// for the file to land inside that directory.
			File destFil = new File(resultPath + resultFileName);
			FileUtils.writeStringToFile(destFil, content, writeEncoding);
		} catch (IOException e) {
			// Any IOException from reading either file or writing the result is rethrown as a
			// HiException with this one message.
			throw new HiException("文件不存在");
		}
	}

}
