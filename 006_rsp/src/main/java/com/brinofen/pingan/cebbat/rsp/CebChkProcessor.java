/*
 * Converts a check file into a result file. Lines read with the given encoding are kept unless
 * they are non-empty and start with Su_AGREQ or Su_AGPAY. Each kept line has "|+|" collapsed to
 * "|", is trimmed and ends with a newline, and then every "|" becomes "|$|". The text is written
 * as GBK to resultPath plus resultFil. buildCebChk reads the four arguments, runs chkPro and
 * returns 0, and an IOException surfaces as a HiException.
 */
package com.brinofen.pingan.cebbat.rsp;

import com.brinofen.atc.common.HiArgUtils;
import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.message.HiMessageContext;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

public class CebChkProcessor {
	public static final String CHK_FIL = "chkFil";
	public static final String RESULT_FIL = "resultFil";// 文件名
	public static final String RESULT_PATH = "resultPath";// 存放目录
	public static final String READ_ENCODING = "readEnc";// 读取文件编码

	public int buildCebChk(HiATLParam args, HiMessageContext ctx)
			throws HiException {
		int nRet = 1;
		String chkFil = HiArgUtils.getStringNotNull(args, CHK_FIL);
		String resultFil = HiArgUtils.getStringNotNull(args, RESULT_FIL);
		String resultPath = HiArgUtils.getStringNotNull(args, RESULT_PATH);
		String readEncoding = HiArgUtils.getStringNotNull(args, READ_ENCODING);

		chkPro(chkFil, resultFil, resultPath, readEncoding);
		nRet = 0;
		return nRet;
	}

	private void chkPro(String chkFil, String resultFil, String resultPath,
			String readEncoding) throws HiException {
		try {
			@SuppressWarnings("unchecked")
			List<String> lines = FileUtils.readLines(new File(chkFil),
					readEncoding);
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < lines.size(); i++) {
				String line = lines.get(i);
				// 去掉包含Su_AGREQ、Su_AGPAY开头行，只保留作对帐
				if (!StringUtils.isNotEmpty(line)
						|| (!line.startsWith("Su_AGREQ") && !line
								.startsWith("Su_AGPAY"))) {
					// replaceAll takes a regex, so the escapes match the literal "|+|"; for
					// example "A|+|B " becomes "A|B".
					sb.append(line.replaceAll("\\|\\+\\|", "|").trim()); // 去掉空格，换行 回车
					sb.append("\n");
				}
			}
			String sbnew = sb.toString();
			if (sbnew.indexOf("|") != -1) {//合法
				sbnew = sbnew.replace("|", "|$|");
			}
			// Output is always GBK whatever readEnc is, and the path is plain concatenation, so
			// resultPath needs a trailing separator.
			FileUtils.writeStringToFile(
					new File(resultPath + resultFil), sbnew,
					"GBK");
		} catch (IOException e) {
			throw new HiException("对账文件格式转换失败");
		}
	}

	public static void main(String[] args) {
		CebChkProcessor chk = new CebChkProcessor();
		try {
			chk.chkPro("D:\\ws\\suc1000000620130827.txt", "result.txt",
					"D:\\ws\\", "GBK");
		} catch (HiException e) {
			e.printStackTrace();
		}
	}
}
