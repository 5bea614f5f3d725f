/*
 * Posts a small request through the qpy package's XML and pairs connectors to a local server that
 * echoes the fields inside a RESPONSE element, passing both as HiHttpConnectorBCOM. The XML
 * connector sends the children of the element at xPath in the query string, and an escaped & and =
 * in a value come back intact. The pairs connector's default separator makes the request fail,
 * while & as the separator works.
 */
package com.brinofen.pingan.boc.handler.qpy;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brinofen.exception.HiException;
import com.brinofen.framework.event.ServerEvent;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiContext;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.pingan.handler.HiHttpConnectorBCOM;
import com.brinofen.util.HiByteBuffer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.BankStandInServer;

public class QpyConnectorsTest {
	private static final String REQ = "<REQ><orderNo>Q001</orderNo><amt>9.99</amt></REQ>";

	private static BankStandInServer bank;

	@BeforeClass
	public static void start() throws Exception {
		HiContext.getCurrentContext().setProperty("SVR.log", new Logger());
		bank = new BankStandInServer(0);
	}

	@AfterClass
	public static void stop() {
		bank.stop();
	}

	/**
	 * No charset is set here, so each connector's default applies.
	 */
	private static String post(HiHttpConnectorBCOM connector, String req) throws Exception {
		ServerEvent event = new ServerEvent(null, new Logger());
		connector.setUrl("http://127.0.0.1:" + bank.getPort() + "/form");
		connector.setTmOut(5);
		connector.serverInit(event);
		HiMessage msg = new HiMessage();
		msg.setBody(new HiByteBuffer(req.getBytes("UTF-8")));
		HiMessageContext ctx = new HiMessageContext();
		ctx.setCurrentMsg(msg);
		try {
			connector.process(ctx);
		} finally {
			connector.serverDestroy(event);
		}
		return new String(((HiByteBuffer) ctx.getCurrentMsg().getBody()).getBytes(), "UTF-8");
	}

	/**
	 * The reply doubles as the failure message; only the root and two fields are checked.
	 */
	private static void assertFields(String reply) {
		assertTrue(reply, reply.startsWith("<RESPONSE>") && reply.contains("<orderNo>Q001</orderNo>")
				&& reply.contains("<amt>9.99</amt>"));
	}

	@Test
	public void xmlImplSendsTheFieldsInTheQueryString() throws Exception {
		HiHttpConnectorXmlImpl connector = new HiHttpConnectorXmlImpl();
		connector.setxPath("/REQ");
		// Adds a memo whose XML-escaped value contains & and =, characters that separate
		// parameters in a query string unless encoded.
		String reply = post(connector, REQ.replace("</REQ>", "<memo>A&amp;B=C</memo></REQ>"));
		assertFields(reply);
		assertTrue(reply, reply.contains("<memo>A&amp;B=C</memo>"));
	}

	@Test
	public void pairsImplSendsTheFieldsSeparatedByCrlf() throws Exception {
		HiHttpConnectorPairsImpl connector = new HiHttpConnectorPairsImpl();
		connector.setxPath("/REQ");
		// HttpClient refuses a raw CR in a query string, so with the default separator nothing is sent
		try {
			post(connector, REQ);
			fail();
		} catch (HiException e) {
			assertTrue(e.getMessage().contains("Invalid query"));
		}
		// With & as the separator, the pairs form an ordinary query string.
		connector.setCrlf("&");
		assertFields(post(connector, REQ));
	}
}
