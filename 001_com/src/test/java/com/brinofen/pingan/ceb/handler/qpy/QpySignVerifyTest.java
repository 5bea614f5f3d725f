/*
 * Checks that the signing request handler and the verifying response handler round-trip with a
 * real key. A PKCS12 keystore holding a 2048-bit RSA key is generated once for the class with the
 * JDK's keytool, and the helper keys points either handler at it. After verification the body is
 * the original text again and msgTyp is S. An errorCode element makes msgTyp E, and text changed
 * after signing makes the response handler throw.
 */
package com.brinofen.pingan.ceb.handler.qpy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brinofen.exception.HiException;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiContext;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.util.HiByteBuffer;

import java.io.File;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class QpySignVerifyTest {
	/**
	 * A class rule, so the keystore made in the BeforeClass method lives until every test has run.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static String keystore;

	@BeforeClass
	public static void keystore() throws Exception {
		HiContext.getCurrentContext().setProperty("SVR.log", new Logger());
		keystore = new File(tmp.getRoot(), "merchant.p12").getPath();
		// Uses keytool from the running JRE, so no tool has to be on the PATH.
		String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
		// inheritIO sends keytool's output to the test console; the certificate is valid for two
		// days.
		Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "mer", "-keyalg", "RSA", "-keysize", "2048",
				"-dname", "CN=merchant", "-validity", "2", "-storetype", "PKCS12", "-keystore", keystore,
				"-storepass", "pw123456", "-keypass", "pw123456").inheritIO().start();
		// A nonzero exit code fails the whole class before any test runs.
		assertEquals(0, p.waitFor());
	}

	/**
	 * Generic so that callers keep the concrete handler type. Anything that is not a
	 * HiMessageRequestHandler is cast to HiMessageResponseHandler, so any other type throws
	 * ClassCastException.
	 */
	private static <T> T keys(T handler) {
		if (handler instanceof HiMessageRequestHandler) {
			((HiMessageRequestHandler) handler).setKeyPath(keystore);
			((HiMessageRequestHandler) handler).setKeyAlias("mer");
			((HiMessageRequestHandler) handler).setKeyPassword("pw123456");
		} else {
			((HiMessageResponseHandler) handler).setKeyPath(keystore);
			((HiMessageResponseHandler) handler).setKeyAlias("mer");
			((HiMessageResponseHandler) handler).setKeyPassword("pw123456");
		}
		return handler;
	}

	private static HiMessageContext signed(String xml) throws Exception {
		HiMessage msg = new HiMessage();
		// The PTI head item holds the same value as the id of the Plain element in each test body.
		msg.setHeadItem("PTI", "PTI");
		msg.setBody(new HiByteBuffer(xml.getBytes("GB2312")));
		HiMessageContext ctx = new HiMessageContext();
		ctx.setCurrentMsg(msg);
		// Signs in place: the context's body becomes the signed text.
		keys(new HiMessageRequestHandler()).process(ctx);
		return ctx;
	}

	private static String body(HiMessageContext ctx) throws Exception {
		return new String(((HiByteBuffer) ctx.getCurrentMsg().getBody()).getBytes(), "GB2312");
	}

	@Test
	public void signThenVerifyKeepsThePlainPart() throws Exception {
		HiMessageContext ctx = signed("<Message><Plain id=\"PTI\"><Amt>8.00</Amt><Name>李四</Name></Plain></Message>");
		keys(new HiMessageResponseHandler()).process(ctx);
		assertEquals("S", ctx.getCurrentMsg().getHeadItem("msgTyp"));
		// The Signature added by the request is gone, and the plain part is exactly the original
		// text.
		assertEquals("<Message><Plain id=\"PTI\"><Amt>8.00</Amt><Name>李四</Name></Plain></Message>", body(ctx));
	}

	@Test
	public void errorCodeGivesTypeE() throws Exception {
		HiMessageContext ctx = signed("<Message><Plain id=\"PTI\"><errorCode>E102</errorCode></Plain></Message>");
		keys(new HiMessageResponseHandler()).process(ctx);
		assertEquals("E", ctx.getCurrentMsg().getHeadItem("msgTyp"));
	}

	@Test
	public void changedTextFailsTheVerify() throws Exception {
		HiMessageContext ctx = signed("<Message><Plain id=\"PTI\"><Amt>8.00</Amt></Plain></Message>");
		// The length and position are unchanged; only the signed amount differs.
		ctx.getCurrentMsg().setBody(new HiByteBuffer(body(ctx).replace("8.00", "9.00").getBytes("GB2312")));
		try {
			keys(new HiMessageResponseHandler()).process(ctx);
			fail();
		} catch (HiException e) {
			// The failure surfaces as a HiException whose message carries the handler's
			// verify-failure text.
			assertTrue(e.getMessage().contains("验签结果失败"));
		}
	}
}
