/*
 * Runs each message handler on a body encoded in one charset and decodes its result in another.
 * HiEncodingHandler turns GB18030 bytes into UTF-8. HiXMLRequestHandler drops the ROOT wrapper and
 * can add a declaration and remove all whitespace. HiSubXMLRequestHandler removes whitespace
 * between elements and at the ends of values but keeps it inside them. HiXMLResponseHandler puts
 * the children under ROOT.
 */
package com.brinofen.pingan.handler;

import static org.junit.Assert.assertEquals;

import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiContext;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.pubinterface.IHandler;
import com.brinofen.util.HiByteBuffer;

import org.junit.BeforeClass;
import org.junit.Test;

public class XmlEncodingHandlersTest {
	@BeforeClass
	public static void serverLog() {
		HiContext.getCurrentContext().setProperty("SVR.log", new Logger());
	}

	/**
	 * The body is a HiByteBuffer both going in and coming out.
	 */
	private static String run(IHandler handler, String body, String inCharset, String outCharset) throws Exception {
		HiMessage msg = new HiMessage();
		msg.setBody(new HiByteBuffer(body.getBytes(inCharset)));
		HiMessageContext ctx = new HiMessageContext();
		ctx.setCurrentMsg(msg);
		handler.process(ctx);
		return new String(((HiByteBuffer) ctx.getCurrentMsg().getBody()).getBytes(), outCharset);
	}

	@Test
	public void encodingHandlerReencodesTheBody() throws Exception {
		assertEquals("<A>王五</A>", run(new HiEncodingHandler(), "<A>王五</A>", "GB18030", "UTF-8"));
	}

	@Test
	public void xmlRequestTurnsEtfIntoXml() throws Exception {
		HiXMLRequestHandler handler = new HiXMLRequestHandler();
		// By default the declaration is added in lower case, and spaces inside a value are kept.
		assertEquals("<?xml version=\"1.0\" encoding=\"gb2312\"?><Amt>1.00</Amt><Name>赵 六</Name>",
				run(handler, "<ROOT><Amt>1.00</Amt><Name>赵 六</Name></ROOT>", "GB2312", "GB2312"));
		// The handler keeps its settings between runs, so later runs see both setters.
		handler.setNoBlank(true);
		handler.setXmlHead(false);
		// With noBlank every whitespace character goes, even the one inside the name, and the
		// input's own declaration is not kept.
		assertEquals("<Amt>1.00</Amt><Name>赵六</Name>",
				run(handler, "<?xml version=\"1.0\" encoding=\"GB2312\"?>\n<ROOT>\n <Amt> 1.00 </Amt>\n <Name>赵 六</Name>\n</ROOT>", "GB2312", "GB2312"));
		handler.setXmlHead(true);
		// The declaration comes back as gb2312 even though the input says GB2312.
		assertEquals("<?xml version=\"1.0\" encoding=\"gb2312\"?><Amt>1.00</Amt>",
				run(handler, "<?xml version=\"1.0\" encoding=\"GB2312\"?><ROOT> <Amt>1.00</Amt></ROOT>", "GB2312", "GB2312"));
	}

	@Test
	public void subXmlRequestKeepsSpacesInsideValues() throws Exception {
		HiSubXMLRequestHandler handler = new HiSubXMLRequestHandler();
		handler.setNoBlank(true);
		handler.setXmlHead(false);
		assertEquals("<Amt>1.00</Amt><Name>赵 六</Name>",
				run(handler, "<?xml version=\"1.0\" encoding=\"GB2312\"?>\n<ROOT>\n <Amt> 1.00</Amt>\n <Name>赵 六 </Name>\n</ROOT>", "GB2312", "GB2312"));
	}

	@Test
	public void xmlResponseTurnsXmlIntoEtf() throws Exception {
		// The root's name, its attributes and its default namespace declaration are all dropped.
		assertEquals("<ROOT><Amt>1.00</Amt><Name>赵六</Name></ROOT>",
				run(new HiXMLResponseHandler(), "<?xml version=\"1.0\" encoding=\"gb2312\"?><Rsp xmlns=\"urn:x\" v=\"1\"><Amt>1.00</Amt><Name>赵六</Name></Rsp>", "GB2312", "GB2312"));
		// a namespace declared on a child only is kept where it is
		assertEquals("<ROOT><Amt>1.00</Amt><Ext xmlns=\"urn:x\"><A>1</A></Ext></ROOT>",
				run(new HiXMLResponseHandler(), "<Rsp><Amt>1.00</Amt><Ext xmlns=\"urn:x\"><A>1</A></Ext></Rsp>", "GB2312", "GB2312"));
	}
}
