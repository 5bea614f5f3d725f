/*
 * Routes each incoming message to one of two other handlers, chosen by its TXNTYP head item. The
 * setters give the two handler names, and serverInit resolves each name to a declared object on
 * the server. serverInit must therefore run before process, or both targets stay null.
 */
package com.brinofen.pingan.icbc.handler.cap;

import com.brinofen.exception.HiException;
import com.brinofen.framework.HiDefaultServer;
import com.brinofen.framework.event.IServerDestroyListener;
import com.brinofen.framework.event.IServerInitListener;
import com.brinofen.framework.event.ServerEvent;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiContext;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.pubinterface.IHandler;

public class HiHttpICBCConnector implements IHandler,
	IServerInitListener, IServerDestroyListener {

	private String TRANSTYPE = "TXNTYP";

	
	private String qryConnector;

	private String trsConnector;
	
	private IHandler trsIHandler;

	private IHandler qryIHandler;

	/**
	 * Read from the current context when the object is built, so it must be constructed while that
	 * context carries an SVR.log property.
	 */
	private Logger log =
		(Logger)HiContext.getCurrentContext().getProperty("SVR.log");

	public String getQryConnector() {
		return qryConnector;
	}

	public void setQryConnector(String qryConnector) {
		this.qryConnector = qryConnector;
	}

	public String getTrsConnector() {
		return trsConnector;
	}

	public void setTrsConnector(String trsConnector) {
		this.trsConnector = trsConnector;
	}

	public void process(HiMessageContext hmc) throws HiException {
		HiMessage msg = hmc.getCurrentMsg();
		String type = msg.getHeadItem(TRANSTYPE);
		log.info("HiHttpConnector Type:" + type);
		IHandler iHandler;
		// "T" in either case selects the transaction handler; any other value, including a missing
		// head item, goes to the query handler.
		if("T".equalsIgnoreCase(type)){
			iHandler = trsIHandler;
		} else {
			iHandler = qryIHandler;
		}
		iHandler.process(hmc);
	}

	public void serverInit(ServerEvent event) throws HiException {
		HiDefaultServer server = (HiDefaultServer) event.getServer();
		qryIHandler = (IHandler) server.getDeclare(qryConnector);
		trsIHandler = (IHandler) server.getDeclare(trsConnector);
	}

	public void serverDestroy(ServerEvent event) throws HiException {
	}

}
