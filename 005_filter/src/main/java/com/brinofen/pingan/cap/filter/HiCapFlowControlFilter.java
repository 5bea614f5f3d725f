/*
 * Limits how many requests per channel and organization may be inside the downstream handler at
 * the same time. process counts a request only when its STC head item matches one of the
 * configured wildcard transaction codes and its body holds a non-null organization node. It takes
 * a slot through judeMaxFlow, calls the next handler, and releases the slot in a finally block.
 * Each slot count is kept in CorgParaSingleton under a region, node, channel and organization key,
 * and the limit comes from the parameter server. serverInit must run before process, because it
 * builds the pattern array and sets the logger.
 */
package com.brinofen.pingan.cap.filter;

import com.brinofen.exception.HiException;
import com.brinofen.framework.event.IServerInitListener;
import com.brinofen.framework.event.ServerEvent;
import com.brinofen.hilog4j.Logger;
import com.brinofen.ics.param.info.HiParamMain;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.pingan.cap.filter.constants.HiCapConstants;
import com.brinofen.pingan.cap.filter.para.cache.CorgParaSingleton;
import com.brinofen.pubinterface.IHandler;
import com.brinofen.pubinterface.IHandlerFilter;
import com.brinofen.util.HiICSProperty;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HiCapFlowControlFilter implements IHandlerFilter,IServerInitListener {

	private String filterTxnCd;
	private String paramNam;
	private String corgNodNam;
	/**
	 * Patterns split from filterTxnCd by serverInit and read by isMatching on every request; null
	 * until serverInit runs.
	 */
	private String[] arr;	
	private Logger log;

	public void process(HiMessageContext context,IHandler handler)
			throws HiException 
	{			
		if(log.isInfoEnabled())
		{
			log.info("渠道流量控制启动...");
		}
		if(log.isDebugEnabled())
		{
			log.debug(new StringBuilder("加载需要过滤的交易码:[").append(filterTxnCd).append("]")
					.append(" ; ").append("加载参数服务器参数的名称:[").append(paramNam).append("]").toString());
		}
		
		
		HiMessage mess = context.getCurrentMsg();
		String TxnCod = mess.getHeadItem("STC");
		
		if (log.isDebugEnabled())
		{
			log.debug(new StringBuilder("取主控交易码:").append(TxnCod)
					.toString());
		}
		
		HiETF etfRoot = (HiETF) mess.getBody();
		String sys_cnl = "";		
		String corg_no = "";

		boolean control_Flag = false;
		
		// A request that fails any of these checks is not counted and goes straight to the handler
		// with control_Flag false.
		if (isMatching(TxnCod) && etfRoot.isExist(corgNodNam) && etfRoot.getChildValue(corgNodNam) != null) {			
			corg_no = etfRoot.getChildValue(corgNodNam);			
			
			if (log.isDebugEnabled()) 
			{
				log.debug(new StringBuilder("取机构的节点名称: [").append(corgNodNam)
						.append("],取机构的节点值: [").append(corg_no).append("]")
						.toString());
			}
			
			if(etfRoot.isExist("SYS_CNL")) {				
				 sys_cnl = etfRoot.getChildValue("SYS_CNL");
				 
					if (log.isDebugEnabled()) 
					{
						log.debug(new StringBuilder("取系统渠道SYS_CNL的节点值: [").append(sys_cnl).append("]").toString());
					}		

			} else {
				 // With no SYS_CNL node, the default channel 999999 is used, so all such requests
				 // for one organization share a single counter.
				 sys_cnl = "999999";  
				
					if (log.isDebugEnabled()) 
					{
						log.debug(new StringBuilder("取默认的系统渠道SYS_CNL的值: [").append(sys_cnl).append("]").toString());
					}	
			}	
		
			// 判断渠道是否达到最大流量控制数
			if (judeMaxFlow(paramNam, sys_cnl, corg_no)) {
				// A rejected request gets the response code and message written into the body and
				// returns without calling the handler; no slot was taken, so nothing is released.
				etfRoot.setChildValue(HiCapConstants.Filter_Rsp_Cd, HiCapConstants.Filter_Rsp_Cd_Val);
				etfRoot.setChildValue(HiCapConstants.Filter_Rsp_Msg, HiCapConstants.Filter_Rsp_Msg_Val);
				if(log.isWarnEnabled())
				{
					log.warn(new StringBuilder(String.valueOf(mess.getRequestId()))
							.append(":达到最大渠道流量").append(corg_no)
							.append("控制数，交易结束").toString());
				}
				return;
			}	
			// Marks that this call took a slot, so the finally block releases only a slot that
			// this call acquired.
			control_Flag = true;
		}		
		
		try {			
			// 调用下一个handler
			handler.process(context);
			
		} finally {
			// Runs even when the handler throws, so the count is decremented before the exception
			// propagates.
			if (control_Flag) 
			{								
				// 释放流量；
				changeCurFlow(paramNam, sys_cnl, corg_no, false);
			}
			if(log.isInfoEnabled())
			{
				log.info("渠道流量控制结束...");
			}
		}
	}

	@Override
	public void serverInit(ServerEvent event) throws HiException {
		// split takes a regex, so the bar is escaped; "12*|3?" gives the patterns "12*" and "3?".
		this.arr = filterTxnCd.split("\\|");
		this.log = event.getLog();
	}	

	/**
	 * True means reject with no slot taken; false means a slot has already been taken and the
	 * caller must release it.
	 */
	public boolean judeMaxFlow(String paramNam, String sys_cnl, String corg_no) 
	{
		if (changeCurFlow(paramNam, sys_cnl, corg_no, true)) 
		{
			return true;
		}
		return false;
	}

	public boolean changeCurFlow(String paramNam, String sys_cnl,
			String corg_no, boolean flag) {
		// Both filters share the counters, so the update locks the shared singleton, not this instance.
		synchronized (CorgParaSingleton.getInstance()) {
		
			// SYS_CNL == 999999是默认代码		
		
			String keyNam = new StringBuilder(String.valueOf(HiICSProperty
					.getProperty("ics.sys.regionid"))).append("_")
					.append(HiICSProperty.getProperty("ics.sys.nodeid")).append("_")
					.append(sys_cnl).append("_").append(corg_no).toString();// 取参数的key值
		
			// Key example: regionid R1, nodeid N2, channel 999999 and org 0001 give
			// R1_N2_999999_0001; a missing property appears as the text null.
			int maxFlow = getMaxFlow(paramNam, keyNam);
			int curFlow = CorgParaSingleton.getInstance().get(keyNam);	
		
			if (log.isInfoEnabled()) 
			{
				log.info(new StringBuilder("取参数的key值: [").append(keyNam)
						.append("]").append(" ; ").append("取渠道").append(keyNam)
						.append("设置的最大流量: [").append(maxFlow).append("]").append(" ; ")
						.append("取渠道").append(keyNam).append("的当前流量值: [")
						.append(curFlow).append("]").toString());
			}
		
			if (flag) {			
				// Rejects once the count reaches the limit: with MAX_FLOW 5, a count of 4 is
				// admitted and becomes 5, and the next request sees 5 and is rejected.
				if (maxFlow <= curFlow) 
				{
					// 统计流量已超过过了系统设置的最大流量
				
					log.warn(new StringBuilder("渠道").append(keyNam)
							.append("overflow max flow:[").append(maxFlow)
							.append("<=").append(curFlow).append("]").toString());
				
					return true;
				
				} else {
					CorgParaSingleton.getInstance().put(keyNam, curFlow + 1);							
				 
					if (log.isInfoEnabled()) 
					{
						log.info(new StringBuilder("渠道").append(keyNam)
								.append("的当前流量值增1").toString());
					}	
				}
			} else {			
				// Release path; in the shown code it is reached only from the finally block of
				// process, and it undoes one earlier increment.
				CorgParaSingleton.getInstance().put(keyNam, curFlow - 1);
			
				if (log.isInfoEnabled()) 
				{
					log.info(new StringBuilder("渠道").append(keyNam)
							.append("的当前流量值减1").toString());
				}	
			}		
			return false;
		}
	}

	public int getMaxFlow(String paramNam, String keyNam) 
	{		
		// 从参数取出渠道的参数属性		

		String value = (String) HiParamMain
				.getInstance().getParamObject(paramNam, keyNam).get("MAX_FLOW");		

		// parseInt throws NumberFormatException when MAX_FLOW is absent or not an integer, and
		// this happens before any counter is changed.
		return Integer.parseInt(value);
	}	

	/**
	 * 比较相似的交易码
	 * 
	 * @param src
	 *            交易码
	 * 
	 * @return true 下含有此交易码 false 下不含有此交易码
	 */
	public boolean isMatching(String src) {

		// matches() requires the whole code to match, and any other regex characters in a pattern
		// keep their regex meaning; "12?" matches "123" but not "1234".
		for (int i = 0; i < arr.length; i++) {

			String des1 = arr[i].replace("*", "\\w*");// 替换通配符为正则**代表0个多个字符
			des1 = des1.replace("?", "\\w{1}");// 替换通配符为正则?代表一个字符
			Pattern p = Pattern.compile(des1);// 编译正则表达式
			Matcher m = p.matcher(src);// 指定要匹配的字符序列
			if (m.matches()) {
				return true;
			} 
		}
		return false;
	}

	public String getFilterTxnCd() {
		return filterTxnCd;
	}

	public void setFilterTxnCd(String filterTxnCd) {
		this.filterTxnCd = filterTxnCd;
	}

	public String getParamNam() {
		return paramNam;
	}

	public void setParamNam(String paramNam) {
		this.paramNam = paramNam;
	}

	public String getCorgNodNam() {
		return corgNodNam;
	}

	public void setCorgNodNam(String corgNodNam) {
		this.corgNodNam = corgNodNam;
	}
}
