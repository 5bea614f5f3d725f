/*
 * Tests the two channel flow-control filters against limits stored in the CORG_FLOW parameter. A
 * channel's count lives in CorgParaSingleton under a key of region id, node id, 999999 and the
 * channel code. HiCapFlowControlFilter reads the channel from the body's CORG_NO; at the limit it
 * sets Rsp_Cd 31 and skips the next handler. HiCapSCAFlowControlFilter uses a fixed channel and,
 * at the limit, sets FRsp_Cd and throws a code 231204. Both must release the count when processing
 * ends, even on an exception, and both share one count on the same channel.
 */
package com.brinofen.pingan.cap.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.brinofen.exception.HiException;
import com.brinofen.framework.event.ServerEvent;
import com.brinofen.hilog4j.Logger;
import com.brinofen.ics.param.info.HiParamMain;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.message.HiXmlETF;
import com.brinofen.pingan.cap.filter.para.cache.CorgParaSingleton;
import com.brinofen.pubinterface.IHandler;
import com.brinofen.pubinterface.IHandlerFilter;
import com.brinofen.util.HiICSProperty;

import org.junit.BeforeClass;
import org.junit.Test;

public class FlowControlFiltersTest {
	@BeforeClass
	public static void server() {
		// The region and node ids become the first two parts of each flow key.
		HiICSProperty.setProperty("ics.sys.regionid", "R1");
		HiICSProperty.setProperty("ics.sys.nodeid", "N1");
		// C01 and C02 allow one message at a time; C03's limit is far above anything the four
		// threads below can reach.
		HiParamMain.getInstance().setParamField("CORG_FLOW", "R1_N1_999999_C01", "MAX_FLOW", "1");
		HiParamMain.getInstance().setParamField("CORG_FLOW", "R1_N1_999999_C02", "MAX_FLOW", "1");
		HiParamMain.getInstance().setParamField("CORG_FLOW", "R1_N1_999999_C03", "MAX_FLOW", "1000000");
	}

	private static HiMessageContext ctx(HiETF body) {
		HiMessage msg = new HiMessage();
		// CAP1002 is the transaction code that the filters' patterns must match.
		msg.setHeadItem("STC", "CAP1002");
		msg.setBody(body);
		HiMessageContext ctx = new HiMessageContext();
		ctx.setCurrentMsg(msg);
		return ctx;
	}

	@Test
	public void capFilterAnswers31AtMaxFlowAndReleases() throws Exception {
		final HiCapFlowControlFilter filter = new HiCapFlowControlFilter();
		filter.setFilterTxnCd("CAP10*|XX?");
		filter.setParamNam("CORG_FLOW");
		filter.setCorgNodNam("CORG_NO");
		filter.serverInit(new ServerEvent(null, new Logger()));
		final HiETF inner = new HiXmlETF("ROOT", null);
		inner.setChildValue("CORG_NO", "C01");
		// An array so the anonymous handler can change the count.
		final int[] calls = {0};
		final IHandler last = new IHandler() {
			public void process(HiMessageContext c) {
				calls[0]++;
			}
		};
		HiETF outer = new HiXmlETF("ROOT", null);
		outer.setChildValue("CORG_NO", "C01");
		// The outer call holds C01's only slot while the nested call on the same channel runs.
		filter.process(ctx(outer), new IHandler() {
			public void process(HiMessageContext c) {
				assertEquals(1, CorgParaSingleton.getInstance().get("R1_N1_999999_C01"));
				filter.process(ctx(inner), last);
			}
		});
		// The nested call was refused: its handler never ran, its body got 31, the outer body got
		// nothing, and the slot is free again.
		assertEquals(0, calls[0]);
		assertEquals("31", inner.getChildValue("Rsp_Cd"));
		assertNull(outer.getChildValue("Rsp_Cd"));
		assertEquals(0, CorgParaSingleton.getInstance().get("R1_N1_999999_C01"));

		// With the slot free, the same filter now passes the message on.
		filter.process(ctx(outer), last);
		assertEquals(1, calls[0]);
	}

	@Test
	public void scaFilterThrows231204AtMaxFlowAndReleases() throws Exception {
		final HiCapSCAFlowControlFilter filter = new HiCapSCAFlowControlFilter();
		filter.setParamNam("CORG_FLOW");
		// The channel is fixed on the filter, so the body needs no CORG_NO.
		filter.setCorgNo("C02");
		filter.serverInit(new ServerEvent(null, new Logger()));
		final HiETF inner = new HiXmlETF("ROOT", null);
		try {
			filter.process(ctx(new HiXmlETF("ROOT", null)), new IHandler() {
				public void process(HiMessageContext c) {
					// The null next handler is never reached, because the limit is already hit and
					// the filter throws a HiException.
					filter.process(ctx(inner), null);
				}
			});
			fail();
		} catch (HiException e) {
			assertEquals("231204: 达到最大渠道流量控制数，交易结束", e.getMessage());
		}
		// The inner body is marked before the exception leaves both calls.
		assertEquals("F00001", inner.getChildValue("FRsp_Cd"));
		// The outer call released its count even though the exception passed through it.
		assertEquals(0, CorgParaSingleton.getInstance().get("R1_N1_999999_C02"));
	}

	@Test
	public void bothFiltersCountOneChannelTogether() throws Exception {
		// Turning info and debug logging off keeps the 80,000 calls quiet.
		ServerEvent quiet = new ServerEvent(null, new Logger() {
			public boolean isInfoEnabled() {
				return false;
			}

			public boolean isDebugEnabled() {
				return false;
			}
		});
		final HiCapFlowControlFilter cap = new HiCapFlowControlFilter();
		cap.setFilterTxnCd("CAP*");
		cap.setParamNam("CORG_FLOW");
		cap.setCorgNodNam("CORG_NO");
		cap.serverInit(quiet);
		final HiCapSCAFlowControlFilter sca = new HiCapSCAFlowControlFilter();
		sca.setParamNam("CORG_FLOW");
		sca.setCorgNo("C03");
		sca.serverInit(quiet);
		final IHandler none = new IHandler() {
			public void process(HiMessageContext c) {
			}
		};
		Thread[] threads = new Thread[4];
		for (int t = 0; t < threads.length; t++) {
			// Even-numbered threads use the cap filter and odd-numbered ones the SCA filter, all
			// on C03.
			final IHandlerFilter filter = t % 2 == 0 ? cap : sca;
			threads[t] = new Thread() {
				public void run() {
					HiETF body = new HiXmlETF("ROOT", null);
					body.setChildValue("CORG_NO", "C03");
					for (int i = 0; i < 20000; i++) {
						filter.process(ctx(body), none);
					}
				}
			};
			threads[t].start();
		}
		for (Thread thread : threads) {
			thread.join();
		}
		// Every call adds one and then removes it, so a final 0 after 80,000 interleaved calls
		// shows that no update was lost between the two filters.
		assertEquals(0, CorgParaSingleton.getInstance().get("R1_N1_999999_C03"));
	}
}
