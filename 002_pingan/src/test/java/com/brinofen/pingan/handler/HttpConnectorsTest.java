/*
 * Posts through two HTTP connectors to a local server started on a free port for the whole class.
 * HiHttpConnectorBCOM sends the body as it is and returns the server's RESPONSE XML; on an unknown
 * path it fails with a code starting 231205. HiHttpConnectorXmlImpl sends the children of the
 * element at its xPath and returns the reply as an ETF under ROOT.
 */
package com.brinofen.pingan.handler;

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

public class HttpConnectorsTest {
	private static BankStandInServer bank;

	private static String url;

	@BeforeClass
	public static void start() throws Exception {
		HiContext.getCurrentContext().setProperty("SVR.log", new Logger());
		// Port 0 lets the system choose a free port; getPort then gives the port actually bound.
		bank = new BankStandInServer(0);
		url = "http://127.0.0.1:" + bank.getPort() + "/form";
	}

	@AfterClass
	public static void stop() {
		bank.stop();
	}

	/**
	 * Each post runs the connector's whole life: settings, serverInit, process, and serverDestroy
	 * in finally, so the connector is released even when process throws.
	 */
	private static String post(HiHttpConnectorBCOM connector, String body) throws Exception {
		ServerEvent event = new ServerEvent(null, new Logger());
		connector.setCharSet("UTF-8");
		connector.setTmOut(5);
		connector.serverInit(event);
		HiMessage msg = new HiMessage();
		msg.setBody(new HiByteBuffer(body.getBytes("UTF-8")));
		HiMessageContext ctx = new HiMessageContext();
		ctx.setCurrentMsg(msg);
		try {
			connector.process(ctx);
		} finally {
			connector.serverDestroy(event);
		}
		return new String(((HiByteBuffer) ctx.getCurrentMsg().getBody()).getBytes(), "UTF-8");
	}

	@Test
	public void bcomPostsTheBodyAndFailsOnAnError() throws Exception {
		HiHttpConnectorBCOM connector = new HiHttpConnectorBCOM();
		connector.setUrl(url);
		assertEquals("<RESPONSE><acct>6225001</acct><amt>3.30</amt></RESPONSE>", post(connector, "acct=6225001&amt=3.30"));
		// The same connector is reused; post calls serverInit again after the earlier
		// serverDestroy.
		connector.setUrl(url.replace("/form", "/missing"));
		try {
			post(connector, "acct=6225001");
			fail();
		} catch (HiException e) {
			assertTrue(e.getMessage().startsWith("231205"));
		}
	}

	@Test
	public void xmlImplPostsTheFieldsAndGivesEtf() throws Exception {
		HiHttpConnectorXmlImpl connector = new HiHttpConnectorXmlImpl();
		connector.setUrl(url);
		connector.setxPath("/REQ");
		String etf = post(connector, "<REQ><acct>6225001</acct><amt>3.30</amt></REQ>");
		// Checks only the root and the two fields, so the order of the fields does not matter.
		assertTrue(etf, etf.startsWith("<ROOT>") && etf.contains("<acct>6225001</acct>") && etf.contains("<amt>3.30</amt>"));
	}
}
