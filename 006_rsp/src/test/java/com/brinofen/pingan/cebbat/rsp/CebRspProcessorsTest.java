/*
 * Runs the batch reply processor and the check processor against real files. Each test writes GBK
 * input files into a temporary folder and passes their paths, the output name and folder, and the
 * encodings as HiATLParam arguments. It then expects a return of 0 and compares the GBK text of
 * result.txt.
 */
package com.brinofen.pingan.cebbat.rsp;

import static org.junit.Assert.assertEquals;

import com.brinofen.hilib.HiATLParam;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CebRspProcessorsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String path(String name, String content) throws Exception {
		File file = new File(tmp.getRoot(), name);
		// Written as GBK to match the readEnc argument the tests pass, so the Chinese text reads
		// back as written.
		Files.write(file.toPath(), content.getBytes("GBK"));
		return file.getPath();
	}

	private String result() throws Exception {
		// Reads the resultFil name the tests pass, under the folder they give as resultPath.
		return new String(Files.readAllBytes(new File(tmp.getRoot(), "result.txt").toPath()), "GBK");
	}

	private HiMessageContext ctx() {
		HiMessageContext ctx = new HiMessageContext();
		ctx.setCurrentMsg(new HiMessage());
		return ctx;
	}

	@Test
	public void batRspMergesTheTextAfterTheLastDashes() throws Exception {
		HiATLParam args = new HiATLParam();
		args.put("sucFil", path("suc.txt", "总笔数2\n--\n1|6225001|成功\n"));
		args.put("failFil", path("fail.txt", "--\n--\n2|6225002|失败\n"));
		args.put("resultFil", "result.txt");
		args.put("resultPath", tmp.getRoot().getPath() + File.separator);
		args.put("readEnc", "GBK");
		args.put("writeEnc", "GBK");
		assertEquals(0, new CebBatRspProcessor().buildCebRsp(args, ctx()));
		// Only the row after the last "--" line of each file is expected, with each | widened to
		// |$|. The success row comes first, then the failure row, joined by one newline with none
		// at the end. The fail file's two dash lines show that the last one counts.
		assertEquals("1|$|6225001|$|成功\n2|$|6225002|$|失败", result());
	}

	@Test
	public void chkDropsAgreementLinesAndCollapsesPlus() throws Exception {
		HiATLParam args = new HiATLParam();
		args.put("chkFil", path("chk.txt", "Su_AGREQ|x\n20240101|+|6225001|+|1.00 \nSu_AGPAY|y\n20240101|+|6225002|+|2.00\n"));
		args.put("resultFil", "result.txt");
		args.put("resultPath", tmp.getRoot().getPath() + File.separator);
		args.put("readEnc", "GBK");
		assertEquals(0, new CebChkProcessor().buildCebChk(args, ctx()));
		// Both agreement lines are expected to be gone and each |+| to become |$|. The first kept
		// row loses its trailing space, and every kept row ends with a newline.
		assertEquals("20240101|$|6225001|$|1.00\n20240101|$|6225002|$|2.00\n", result());
	}
}
