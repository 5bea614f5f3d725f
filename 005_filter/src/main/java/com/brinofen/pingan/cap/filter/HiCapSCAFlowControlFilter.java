/*
 * Limits how many requests for one configured organization may be inside the downstream handler at
 * the same time. It uses the fixed channel 999999 and applies to every request, whatever its
 * transaction code. The count sits in CorgParaSingleton under the region_node_999999_corgNo key,
 * the same key HiCapFlowControlFilter uses for that organization when SYS_CNL is absent, and the
 * limit comes from the MAX_FLOW parameter. An over-limit request gets response fields set and a
 * HiException thrown; an admitted one runs the handler and has its slot released in a finally
 * block. serverInit sets the logger and must run before process.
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

public class HiCapSCAFlowControlFilter implements IHandlerFilter,IServerInitListener  {

	private String paramNam;

	private String corgNo;

	private Logger log;	

	public void process(HiMessageContext context, IHandler handler)
			throws HiException {
		if (log.isInfoEnabled())
		{
			log.info(new StringBuilder("渠道流量控制开始...; ")
					.append("加载需要过滤的合作机构渠道:[").append(corgNo).append("]")
					.append(" ; ").append("加载参数服务器参数的名称:[")
					.append(paramNam).append("]").toString());
		}
		
		HiMessage mess = context.getCurrentMsg();
		HiETF etfRoot = (HiETF) mess.getBody();		
		
		// True means reject with no slot taken; false means the count has already been incremented
		// for this request.
		if (judeMaxFlow(paramNam, "999999", corgNo)) 
		{
			etfRoot.setChildValue(HiCapConstants.Filter_SCA_Rsp_Cd, HiCapConstants.Filter_SCA_Rsp_Cd_Val);
			etfRoot.setChildValue(HiCapConstants.Filter_SCA_Rsp_Msg, HiCapConstants.Filter_SCA_Rsp_Msg_Val);
			if (log.isWarnEnabled())
			{
				log.warn(new StringBuilder(String.valueOf(mess.getRequestId()))
						.append(":达到最大渠道流量xx控制数，交易结束").toString());
			}
			// The throw comes before the try, so the finally block's decrement is skipped, which
			// matches the fact that nothing was incremented.
			throw new HiException("231204","达到最大渠道流量控制数，交易结束");
		}
		
		try {
			handler.process(context);			
		}finally{
			// Releases without a condition, because reaching the try means the increment
			// succeeded.
			changeCurFlow(paramNam, "999999", corgNo, false);
			if (log.isInfoEnabled())
			{
				log.info("渠道流量控制结束...");
			}
		}
	}	

	public boolean judeMaxFlow(String paramNam, String sys_cnl, String corg_no)
	{
		if (changeCurFlow(paramNam, sys_cnl, corg_no, true)) {
			return true;
		}
		return false;
	}	

	public boolean changeCurFlow(String paramNam, String sys_cnl,
			String corg_no, boolean flag) {
		// Both filters share the counters, so the update locks the shared singleton, not this instance.
		synchronized (CorgParaSingleton.getInstance()) {
		
			String keyNam = new StringBuilder(String.valueOf(HiICSProperty.getProperty("ics.sys.regionid"))).append("_").
			append(HiICSProperty.getProperty("ics.sys.nodeid")).append("_").
			append(sys_cnl).append("_").append(corg_no).toString();
			// 取参数的key值
		
			int maxFlow = getMaxFlow(paramNam,keyNam);
			int curFlow = CorgParaSingleton.getInstance().get(keyNam);		
		
			if (log.isInfoEnabled())
			{
				log.info(new StringBuilder("取参数的key值: [").append(keyNam).append("]")
						.append(" ; ").append("取渠道").append(keyNam).append("设置的最大流量: [")
						.append(maxFlow).append("]").append(" ; ").append("取渠道")
						.append(keyNam).append("的当前流量值: [").append(curFlow).append("]")
						.toString());
			}

			if (flag) {
				// With MAX_FLOW 3, a count of 3 rejects, while a count of 2 is admitted and
				// becomes 3.
				if (maxFlow <= curFlow) 
				{
					// 统计流量已超过过了系统设置的最大流量				
				
					log.warn(new StringBuilder("overflow max flow:[").append(maxFlow)
							.append("<=").append(curFlow).append("]")
							.toString());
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
				// Called from the finally block of process; each call undoes one admission.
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
		String value = (String) HiParamMain.getInstance().getParamObject(paramNam,keyNam).get("MAX_FLOW");
			
		// NumberFormatException when MAX_FLOW is absent or not an integer; it propagates out of
		// process before any count changes.
		return Integer.parseInt(value);
	}

	public void serverInit(ServerEvent event) throws HiException {
		log = event.getLog();
	}

	public String getParamNam() {
		return paramNam;
	}

	public void setParamNam(String paramNam) {
		this.paramNam = paramNam;
	}

	public String getCorgNo() {
		return corgNo;
	}

	public void setCorgNo(String corgNo) {
		this.corgNo = corgNo;
	}
}
