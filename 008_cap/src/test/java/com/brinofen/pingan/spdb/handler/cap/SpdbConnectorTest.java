/*
 * Checks how the transfer connector treats signed and unsigned replies, using two local servers.
 * One serves the transaction, sign, verify and /form paths; the other serves only as a verifier
 * whose answer must not be accepted. Each send builds and initialises a new connector with its own
 * URLs, sends a GB2312 message whose head items make up the packet header, and returns the message
 * left in the context after process.
 */
package com.brinofen.pingan.spdb.handler.cap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brinofen.exception.HiException;
import com.brinofen.framework.event.ServerEvent;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiContext;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.util.HiByteBuffer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.BankStandInServer;

public class SpdbConnectorTest {
	/**
	 * %s takes the SIGNFLAG head item. The expected reply puts this head, filled from the head
	 * items, ahead of REPLY inside <packet>.
	 */
	private static final String HEAD = "<head><transCode>EG01</transCode><signFlag>%s</signFlag><packetID>P004</packetID>"
			+ "<masterID>2000040752</masterID><timeStamp>20261217</timeStamp></head>";

	private static final String REPLY = "<body><returnCode>AAAAAAA</returnCode><acctNo>95200001</acctNo><amount>66.00</amount></body>";

	private static BankStandInServer bank;

	private static BankStandInServer otherVerifier;

	@BeforeClass
	public static void start() throws Exception {
		HiContext.getCurrentContext().setProperty("SVR.log", new Logger());
		bank = new BankStandInServer(0);
		// A second server whose verify answer the connector must reject;
		// replyThatDoesNotVerifyFails uses it.
		otherVerifier = new BankStandInServer(0);
	}

	@AfterClass
	public static void stop() {
		bank.stop();
		otherVerifier.stop();
	}

	private static HiMessage send(String signFlag, BankStandInServer verifier) throws Exception {
		// Only the verify call goes to the given server; the transaction and sign calls still go
		// to bank.
		return send(signFlag, "/spdb", "http://127.0.0.1:" + verifier.getPort() + "/verify");
	}

	private static HiMessage send(String signFlag, String path, String verifyUrl) throws Exception {
		String base = "http://127.0.0.1:" + bank.getPort();
		HiHttpTrsConnector spdb = new HiHttpTrsConnector();
		spdb.setUrl(base + path);
		spdb.setSignUrl(base + "/sign");
		spdb.setVerifyUrl(verifyUrl);
		spdb.setTmOut(5);
		// The connector is initialised with a ServerEvent that has no server.
		spdb.serverInit(new ServerEvent(null, new Logger()));
		HiMessage msg = new HiMessage();
		msg.setHeadItem("TRANSCODE", "EG01");
		msg.setHeadItem("SIGNFLAG", signFlag);
		msg.setHeadItem("PACKAGEID", "P004");
		msg.setHeadItem("MASTERID", "2000040752");
		msg.setHeadItem("TIMESTAMP", "20261217");
		// The request body is encoded as GB2312, the same charset body() uses to read the reply.
		msg.setBody(new HiByteBuffer("<packet><body><acctNo>95200001</acctNo><amount>66.00</amount></body></packet>".getBytes("GB2312")));
		HiMessageContext ctx = new HiMessageContext();
		ctx.setCurrentMsg(msg);
		spdb.process(ctx);
		return ctx.getCurrentMsg();
	}

	private static String body(HiMessage msg) throws Exception {
		return new String(((HiByteBuffer) msg.getBody()).getBytes(), "GB2312");
	}

	@Test
	public void signedReplyIsVerifiedAndUnsignedIsPassedOn() throws Exception {
		HiMessage msg = send("1", bank);
		// msgTyp is expected to be S for a signed reply that passed verification and D for an
		// unsigned one.
		assertEquals("S", msg.getHeadItem("msgTyp"));
		assertEquals("<packet>" + String.format(HEAD, "1") + REPLY + "</packet>", body(msg));

		msg = send("0", bank);
		assertEquals("D", msg.getHeadItem("msgTyp"));
		assertEquals("<packet>" + String.format(HEAD, "0") + REPLY + "</packet>", body(msg));

		// an unsigned reply without an XML declaration is passed on whole
		msg = send("0", "/form", null);
		assertEquals("D", msg.getHeadItem("msgTyp"));
		assertTrue(body(msg), body(msg).startsWith("<RESPONSE><BODY>"));
	}

	@Test
	public void replyThatDoesNotVerifyFails() throws Exception {
		try {
			// A reply checked by otherVerifier must throw a HiException instead of coming back
			// with msgTyp S.
			send("1", otherVerifier);
			fail();
		} catch (HiException e) {
			assertTrue(e.getMessage().startsWith("验签失败"));
		}
		// a verify reply with an empty result
		try {
			// The verify call goes to bank's /form path with an empty result parameter, and this
			// failure must carry the same message prefix as the one above.
			send("1", "/spdb", "http://127.0.0.1:" + bank.getPort() + "/form?result=");
			fail();
		} catch (HiException e) {
			assertTrue(e.getMessage().startsWith("验签失败"));
		}
	}
}
