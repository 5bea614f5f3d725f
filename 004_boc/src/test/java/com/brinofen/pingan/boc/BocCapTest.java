/*
 * Tests the cap request and response handlers that wrap a message with a DES key, and the step
 * that decrypts such a payload from a file. The request puts the SYS_CODE head item in the first
 * four bytes, and a reply carries a two-character state right after them. State 00 lets the
 * response handler restore an ETF under ROOT and set TXN_CD from the wrapping element's name. Any
 * other state throws with the state and the text, and a request with an empty key throws a code
 * starting 200001.
 */
package com.brinofen.pingan.boc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiContext;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.message.HiXmlETF;
import com.brinofen.pingan.boc.atc.cap.HiBocFileDecrypt;
import com.brinofen.pingan.boc.handler.cap.HiMessageRequestHandler;
import com.brinofen.pingan.boc.handler.cap.HiMessageResponseHandler;
import com.brinofen.util.HiByteBuffer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BocCapTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final String XML = "<ROOT><TXN001_RESPONSE><Amt>6.60</Amt><Name>孙七</Name></TXN001_RESPONSE></ROOT>";

	@BeforeClass
	public static void serverLog() {
		HiContext.getCurrentContext().setProperty("SVR.log", new Logger());
	}

	/**
	 * Every test message carries SYS_CODE PA.
	 */
	private static HiMessageContext ctx(byte[] body) {
		HiMessage msg = new HiMessage();
		msg.setHeadItem("SYS_CODE", "PA");
		msg.setBody(new HiByteBuffer(body));
		HiMessageContext ctx = new HiMessageContext();
		ctx.setCurrentMsg(msg);
		return ctx;
	}

	/** The request's frame: system code, length, MD5 and the deflated DES text. */
	private static byte[] request(String desKey) throws Exception {
		HiMessageRequestHandler req = new HiMessageRequestHandler();
		req.setDesKey(desKey);
		HiMessageContext ctx = ctx(XML.getBytes("UTF-8"));
		req.process(ctx);
		return ((HiByteBuffer) ctx.getCurrentMsg().getBody()).getBytes();
	}

	/** The bank's answer in the same frame, with a state after the system code. */
	private static byte[] answer(byte[] frame, String state) throws Exception {
		// The result is two bytes longer than the frame: the first four bytes, then the state,
		// then the rest shifted by two. For example, "  PA" plus the length field becomes "  PA00"
		// plus the length field.
		byte[] out = new byte[frame.length + 2];
		System.arraycopy(frame, 0, out, 0, 4);
		System.arraycopy(state.getBytes("UTF-8"), 0, out, 4, 2);
		System.arraycopy(frame, 4, out, 6, frame.length - 4);
		return out;
	}

	@Test
	public void requestThenResponseGivesEtfAndTxnCode() throws Exception {
		byte[] frame = request("k3y9Pq7Z");
		// PA is padded on the left with spaces to four bytes.
		assertEquals("  PA", new String(frame, 0, 4, "UTF-8"));
		HiMessageResponseHandler rsp = new HiMessageResponseHandler();
		rsp.setDesKey("k3y9Pq7Z");
		HiMessageContext ctx = ctx(answer(frame, "00"));
		rsp.process(ctx);
		// TXN_CD takes TXN001, the part of TXN001_RESPONSE before _RESPONSE, and that wrapping
		// element is removed from the body.
		assertEquals("TXN001", ctx.getCurrentMsg().getHeadItem("TXN_CD"));
		assertEquals("<ROOT><Amt>6.60</Amt><Name>孙七</Name></ROOT>",
				new String(((HiByteBuffer) ctx.getCurrentMsg().getBody()).getBytes(), "UTF-8"));
	}

	@Test
	public void stateOtherThan00AndEmptyKeyFail() throws Exception {
		byte[] text = "busy".getBytes("UTF-8");
		// A ten-byte header follows the system code and state 01: four bytes of which only the
		// last, byte 9, is set, holding the text length 4.
		byte[] frame = new byte[10 + text.length];
		System.arraycopy("  PA01".getBytes("UTF-8"), 0, frame, 0, 6);
		frame[9] = (byte) text.length;
		System.arraycopy(text, 0, frame, 10, text.length);
		try {
			// No DES key is set here; the expected message is the state and the text joined by a
			// colon and a space.
			new HiMessageResponseHandler().process(ctx(frame));
			fail();
		} catch (HiException e) {
			assertEquals("01: busy", e.getMessage());
		}
		try {
			request("");
			fail();
		} catch (HiException e) {
			assertTrue(e.getMessage().startsWith("200001"));
		}
	}

	@Test
	public void fileDecryptWritesTheEtfInGb18030() throws Exception {
		byte[] frame = request("k3y9Pq7Z");
		File src = tmp.newFile("boc.dat");
		// The file holds the frame from byte 8 on, without the system code and the length, so it
		// starts with the MD5.
		Files.write(src.toPath(), Arrays.copyOfRange(frame, 8, frame.length));
		HiATLParam args = new HiATLParam();
		args.put("DESKEY", "k3y9Pq7Z");
		args.put("SRCFILE", src.getPath());
		args.put("DESCFILE", new File(tmp.getRoot(), "boc.txt").getPath());
		HiMessage msg = new HiMessage();
		msg.setBody(new HiXmlETF("ROOT", null));
		HiMessageContext ctx = new HiMessageContext();
		ctx.setCurrentMsg(msg);
		// Returns 0 and writes the decrypted ETF to DESCFILE in GB18030.
		assertEquals(0, new HiBocFileDecrypt().BocFileDecrypt(args, ctx));
		assertEquals("<ROOT><Amt>6.60</Amt><Name>孙七</Name></ROOT>",
				new String(Files.readAllBytes(new File(tmp.getRoot(), "boc.txt").toPath()), "GB18030"));

		// an MD5 prefix that does not match the payload stops the decryption
		frame[8] ^= 1;
		Files.write(src.toPath(), Arrays.copyOfRange(frame, 8, frame.length));
		// A new target name keeps boc.txt from the first run out of the check below.
		args.put("DESCFILE", new File(tmp.getRoot(), "bad.txt").getPath());
		try {
			new HiBocFileDecrypt().BocFileDecrypt(args, ctx);
			fail();
		} catch (HiException e) {
			assertTrue(e.getMessage().startsWith("200005"));
		}
		// A failed check leaves no output file behind.
		assertTrue(!new File(tmp.getRoot(), "bad.txt").exists());
	}
}
