/*
 * Checks that UnpackFileData reads a bar-separated file line by line and names the columns after
 * the Fields list. It adds to the ETF body one REC_n child per line, numbered from 1, followed by
 * RECNUM holding the count.
 */
package com.brinofen.pingan.atc;

import static org.junit.Assert.assertEquals;

import com.brinofen.hilib.HiATLParam;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.message.HiXmlETF;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HiDataParserTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void eachLineBecomesARecordAndRecnumCountsThem() throws Exception {
		File file = tmp.newFile("data.txt");
		Files.write(file.toPath(), "6225001|100.00\n6225002|5.00\n6225003|0.10\n".getBytes("UTF-8"));
		HiATLParam args = new HiATLParam();
		args.put("FileName", file.getPath());
		args.put("Fields", "ACCT,AMT");
		HiMessage msg = new HiMessage();
		msg.setBody(new HiXmlETF("ROOT", null));
		HiMessageContext ctx = new HiMessageContext();
		ctx.setCurrentMsg(msg);

		assertEquals(0, new HiDataParser().UnpackFileData(args, ctx));
		// The message is filled in place; the context keeps the same HiMessage object.
		assertEquals(msg, ctx.getCurrentMsg());
		// Three lines give REC_1 to REC_3 and RECNUM 3.
		assertEquals("<ROOT><REC_1><ACCT>6225001</ACCT><AMT>100.00</AMT></REC_1>"
				+ "<REC_2><ACCT>6225002</ACCT><AMT>5.00</AMT></REC_2>"
				+ "<REC_3><ACCT>6225003</ACCT><AMT>0.10</AMT></REC_3><RECNUM>3</RECNUM></ROOT>", msg.getBody().toString());
	}
}
