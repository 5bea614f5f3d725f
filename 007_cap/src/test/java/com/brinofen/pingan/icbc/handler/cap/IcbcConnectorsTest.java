/*
 * Drives the query, transfer and routing HTTP connectors against a local server that is started on
 * port 0, reached through getPort, and whose recorded requests the tests inspect. Setup runs
 * keytool twice to create an RSA key pair in a PKCS12 store and to export its certificate as PEM;
 * each message carries the path of that file in its CERTFIL head item. Each test builds a message
 * with head items and a GBK body, calls process, then checks the reply body and the recorded
 * requests. One ServerEvent is built in setup and shared by all tests.
 */
package com.brinofen.pingan.icbc.handler.cap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brinofen.exception.HiException;
import com.brinofen.framework.HiDefaultServer;
import com.brinofen.framework.event.ServerEvent;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiContext;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.pubinterface.IHandler;
import com.brinofen.util.HiByteBuffer;

import java.io.File;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.BankStandInServer;

public class IcbcConnectorsTest {
	/**
	 * The tests expect each reply to contain OUT, which holds the same AccNo and Name as REQ,
	 * under <out> in place of <in>.
	 */
	private static final String REQ = "<?xml version=\"1.0\" encoding=\"GBK\"?><CMS><eb><in><AccNo>6222001</AccNo><Name>钱十</Name></in></eb></CMS>";

	private static final String OUT = "<out><AccNo>6222001</AccNo><Name>钱十</Name></out>";

	private static BankStandInServer bank;

	private static String base;

	private static ServerEvent event;

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/** The merchant's certificate file, whose public key goes in the Cert field. */
	private static String cert;

	@BeforeClass
	public static void start() throws Exception {
		// A Logger is put under SVR.log in the current context before any connector is created or
		// initialised.
		HiContext.getCurrentContext().setProperty("SVR.log", new Logger());
		// base can only be built after the server has started, because the port in use comes from
		// getPort.
		bank = new BankStandInServer(0);
		base = "http://127.0.0.1:" + bank.getPort();
		event = new ServerEvent(new HiDefaultServer(), new Logger());
		String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
		String keystore = new File(tmp.getRoot(), "merchant.p12").getPath();
		cert = new File(tmp.getRoot(), "merchant.pem").getPath();
		// keytool must exit with 0. The alias and store password here must match the export call
		// below, and the short validity only needs to outlast the run.
		assertEquals(0, new ProcessBuilder(keytool, "-genkeypair", "-alias", "mer", "-keyalg", "RSA", "-keysize", "2048",
				"-dname", "CN=merchant", "-validity", "2", "-storetype", "PKCS12", "-keystore", keystore,
				"-storepass", "pw123456").inheritIO().start().waitFor());
		// -rfc writes the certificate as PEM text into cert, the file named in each message's
		// CERTFIL head item.
		assertEquals(0, new ProcessBuilder(keytool, "-exportcert", "-rfc", "-alias", "mer", "-keystore", keystore,
				"-storepass", "pw123456", "-file", cert).inheritIO().start().waitFor());
	}

	@AfterClass
	public static void stop() {
		bank.stop();
	}

	private static HiMessageContext message(String transCode, String body) throws Exception {
		HiMessage msg = new HiMessage();
		msg.setHeadItem("TRANSCODE", transCode);
		msg.setHeadItem("CERTID", "pingan.y.0200");
		msg.setHeadItem("PACKAGEID", "P001");
		msg.setHeadItem("CERTFIL", cert);
		msg.setBody(new HiByteBuffer(body.getBytes("GBK")));
		HiMessageContext ctx = new HiMessageContext();
		ctx.setCurrentMsg(msg);
		return ctx;
	}

	private static String body(HiMessageContext ctx) throws Exception {
		Object body = ctx.getCurrentMsg().getBody();
		// A byte-buffer body is decoded as GBK; any other body object is compared through its
		// toString.
		return body instanceof HiByteBuffer ? new String(((HiByteBuffer) body).getBytes(), "GBK") : body.toString();
	}

	@Test
	public void qryConnectorGivesEtfOrErrorCode() throws Exception {
		HiHttpQryConnector qry = new HiHttpQryConnector();
		qry.setUrl(base + "/icbc");
		qry.serverInit(event);
		HiMessageContext ctx = message("QACCBAL", REQ);
		qry.process(ctx);
		// The success reply is expected to start with <ROOT><eb><pub>, holding the request's
		// TransCode and then its PackageID. The body is passed as the assertion message so that a
		// failure shows it.
		assertTrue(body(ctx), body(ctx).startsWith("<ROOT><eb><pub><TransCode>QACCBAL</TransCode><PackageID>P001</PackageID>")
				&& body(ctx).contains(OUT));

		// An empty TRANSCODE must produce the error-code reply rather than an exception.
		ctx = message("", REQ);
		qry.process(ctx);
		assertEquals("<ROOT><errorCode>40972</errorCode></ROOT>", body(ctx));
	}

	@Test
	public void trsConnectorSignsThroughTheProxyThenPostsDirect() throws Exception {
		HiHttpTrsConnector trs = new HiHttpTrsConnector();
		trs.setUrl(base + "/icbc");
		// A host under .invalid never resolves, so the sign request can only arrive by way of the
		// proxy set next, which is the same local server.
		trs.setSignUrl("http://signer.invalid/sign");
		trs.setSignProxyHost("127.0.0.1");
		trs.setSignProxyPort(bank.getPort());
		trs.setTmOut(5);
		trs.serverInit(event);
		// Clearing first makes index 0 this call's sign request and index 1 its transaction post.
		bank.getRequests().clear();
		HiMessageContext ctx = message("PAYENT", REQ);
		trs.process(ctx);
		assertTrue(body(ctx), body(ctx).contains(OUT));
		// A request sent through a proxy carries the absolute URL, so the full sign URL is
		// recorded, while the direct post is recorded as path and query only. The post's userID is
		// the CERTID head item.
		assertEquals("http://signer.invalid/sign", bank.getRequests().get(0));
		assertTrue(bank.getRequests().get(1).startsWith("/icbc?userID=pingan.y.0200&PackageID=P001"));

		try {
			// An empty body must make signing fail with a HiException whose message starts with
			// the expected sign-failure text.
			trs.process(message("PAYENT", ""));
			fail();
		} catch (HiException e) {
			assertTrue(e.getMessage().startsWith("签名失败"));
		}
	}

	@Test
	public void icbcConnectorRoutesByTxnTypToTheReConnectors() throws Exception {
		// The routing connector finds its targets through the names declared on the event's
		// server; the batch connector is not declared, because it is called directly.
		HiDefaultServer server = (HiDefaultServer) event.getServer();
		HiHttpReQryConnector qry = new HiHttpReQryConnector();
		HiHttpReTrsConnector trs = new HiHttpReTrsConnector();
		HiHttpReBatTrsConnector bat = new HiHttpReBatTrsConnector();
		server.declare("qry", qry);
		server.declare("trs", trs);
		HiHttpICBCConnector icbc = new HiHttpICBCConnector();
		icbc.setQryConnector("qry");
		icbc.setTrsConnector("trs");
		// Each of the four must be an IServerInitListener for this cast. All of them are
		// initialised with the shared event before the URL setters below run.
		for (Object c : new Object[] { qry, trs, bat, icbc }) {
			((com.brinofen.framework.event.IServerInitListener) c).serverInit(event);
		}
		qry.setUrl(base + "/icbc");
		trs.setUrl(base + "/icbc");
		trs.setSignUrl(base + "/sign");
		bat.setUrl(base + "/icbc");
		bat.setSignUrl(base + "/sign");
		// Each pair is a TXNTYP and a TRANSCODE. T and Q go through the routing connector, while B
		// goes straight to the batch connector.
		String[][] routes = { { "T", "PAYENT" }, { "Q", "QACCBAL" }, { "B", "PAYPER" } };
		for (String[] route : routes) {
			IHandler handler = route[0].equals("B") ? (IHandler) bat : icbc;
			Map<String, String> headparam = new HashMap<String, String>();
			headparam.put("url", base + "/icbc");
			headparam.put("signUrl", base + "/sign");
			// headparam supplies url, signUrl and CERD_ID per message. The post must carry CERD_ID
			// as userID in place of the CERTID head item.
			headparam.put("CERD_ID", "pingan.y.0300");
			bank.getRequests().clear();
			HiMessageContext ctx = route(handler, route, headparam);
			assertTrue(body(ctx), body(ctx).contains("<TransCode>" + route[1] + "</TransCode>") && body(ctx).contains(OUT));
			// A query is expected to make one request, while a transfer or a batch makes two: the
			// sign call, then the post. The last recorded request is always the post.
			assertEquals(route[0].equals("Q") ? 1 : 2, bank.getRequests().size());
			assertTrue(bank.getRequests().get(bank.getRequests().size() - 1).startsWith("/icbc?userID=pingan.y.0300"));

			// without headparam the configured urls and the CERTID head item are used
			ctx = route(handler, route, null);
			assertTrue(body(ctx), body(ctx).contains(OUT));
			// The request list is not cleared here, so the last entry is this call's post, whose
			// userID falls back to the CERTID head item.
			assertTrue(bank.getRequests().get(bank.getRequests().size() - 1).startsWith("/icbc?userID=pingan.y.0200"));

			// Only url changes, so signing still succeeds and the failure comes from the post.
			headparam.put("url", base + "/missing");
			try {
				route(handler, route, headparam);
				fail();
			} catch (HiException e) {
				// The message must start with code 231205 and name the failing URL together with
				// its query string.
				assertTrue(e.getMessage(), e.getMessage().startsWith("231205") && e.getMessage().contains("/missing?userID="));
			}
		}
	}

	/** A message through the handler. */
	private static HiMessageContext route(IHandler handler, String[] route, Map<String, String> headparam) throws Exception {
		HiMessageContext ctx = message(route[1], REQ);
		if (headparam != null) {
			// A null headparam leaves the head item unset rather than empty, which is the case the
			// second call in each route checks.
			ctx.getCurrentMsg().setHeadItem("headparam", headparam);
		}
		ctx.getCurrentMsg().setHeadItem("TXNTYP", route[0]);
		handler.process(ctx);
		return ctx;
	}
}
