/*
 * Exercises the cap request and response handlers and the batch encryption step. The request
 * handler appends to the GB2312 body a 32-character MD5 of that body plus a fixed suffix. The
 * response handler checks that digest and turns the message into an ETF under ROOT; a changed
 * amount makes it throw a code starting 200005. The batch step stores the hex MD5 of a file in the
 * encETF child, and its error names the fileName argument when that argument is absent.
 */
package com.brinofen.pingan.ceb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brinofen.coder.Coder;
import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiContext;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.message.HiXmlETF;
import com.brinofen.pingan.ceb.atc.cap.HiCebBatEncrypt;
import com.brinofen.util.HiByteBuffer;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CebHandlersTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Runs once for the class and puts a Logger under SVR.log in the current context before any
	 * handler is called.
	 */
	@BeforeClass
	public static void serverLog() {
		HiContext.getCurrentContext().setProperty("SVR.log", new Logger());
	}

	/**
	 * Builds a fresh message that has only a body and no head items.
	 */
	private static HiMessageContext context(Object body) {
		HiMessage msg = new HiMessage();
		msg.setBody(body);
		HiMessageContext ctx = new HiMessageContext();
		ctx.setCurrentMsg(msg);
		return ctx;
	}

	/**
	 * The body must be a HiByteBuffer at this point, otherwise the cast throws.
	 */
	private static String body(HiMessageContext ctx) throws Exception {
		return new String(((HiByteBuffer) ctx.getCurrentMsg().getBody()).getBytes(), "GBK");
	}

	@Test
	public void capRequestThenResponseChecksMd5AndGivesEtf() throws Exception {
		com.brinofen.pingan.ceb.handler.cap.HiMessageRequestHandler req = new com.brinofen.pingan.ceb.handler.cap.HiMessageRequestHandler();
		com.brinofen.pingan.ceb.handler.cap.HiMessageResponseHandler rsp = new com.brinofen.pingan.ceb.handler.cap.HiMessageResponseHandler();
		String xml = "<Message><Amt>12.30</Amt><Name>张三</Name></Message>";
		HiMessageContext ctx = context(new HiByteBuffer(xml.getBytes("GB2312")));
		req.process(ctx);
		String sent = new String(((HiByteBuffer) ctx.getCurrentMsg().getBody()).getBytes(), "GB2312");
		// There is no separator between the XML and its digest: the frame is the text followed
		// directly by 32 characters.
		assertEquals(xml + Coder.encryptMD5(xml + "123456", 32, "GB2312"), sent);

		// Runs on the same context, whose body now holds the frame the request produced; the
		// Message root comes back renamed to ROOT.
		rsp.process(ctx);
		assertEquals("<ROOT><Amt>12.30</Amt><Name>张三</Name></ROOT>", body(ctx));

		// The changed frame has the same length but different text, so only the digest check can
		// catch it.
		byte[] changed = sent.replace("12.30", "99.30").getBytes("GB2312");
		try {
			rsp.process(context(new HiByteBuffer(changed)));
			fail();
		} catch (HiException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("200005"));
		}
	}

	@Test
	public void batEncryptStoresTheFileMd5() throws Exception {
		File file = tmp.newFile("bat.txt");
		Files.write(file.toPath(), "1|6225001|100.00\n2|6225002|5.00\n".getBytes("GBK"));
		HiATLParam args = new HiATLParam();
		args.put("fileName", file.getPath());
		HiMessageContext ctx = context(new HiXmlETF("ROOT", null));
		assertEquals(0, new HiCebBatEncrypt().BatEnc(args, ctx));
		// The expected value is the hex MD5 over the raw file bytes, compared with the encETF
		// child of the ETF body.
		assertEquals(Coder.byteToHex(java.security.MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))),
				ctx.getCurrentMsg().getETFBody().getChildValue("encETF"));

		try {
			// Passes no fileName argument at all.
			new HiCebBatEncrypt().BatEnc(new HiATLParam(), context(new HiXmlETF("ROOT", null)));
			fail();
		} catch (HiException e) {
			assertTrue(e.getMessage().contains("fileName"));
		}
	}
}
