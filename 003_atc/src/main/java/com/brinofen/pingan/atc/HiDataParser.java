/*
 * Reads a file line by line, turning each parsed line into a REC_n node appended to the current
 * message's body, then stores the record count as RECNUM.
 */
package com.brinofen.pingan.atc;

import com.brinofen.atc.HiFileUtils;
import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.message.HiXmlETF;

public class HiDataParser {

	/**
	 * <root> <REC_1> </REC_N> </root>
	 */
	public int UnpackFileData(HiATLParam args, HiMessageContext ctx)
			throws HiException {
		HiMessage oldMsg = ctx.getCurrentMsg();
		HiXmlETF tmproot;
		HiETF oldnode;
		HiMessage msg = oldMsg.cloneNoBody();
		// The clone is swapped in so that parsing writes into the new REC node; the finally block
		// restores the original message.
		ctx.setCurrentMsg(msg);
		int recs = 0;
		try {
			args.put("Mode", "r");
			int rc = HiFileUtils.OpenFile(args, ctx);
			if (rc != 0) {
				throw new HiException("打开文件失败");
			} else {
				while (rc == 0) {
					tmproot = new HiXmlETF("REC_" + (recs + 1), null);
					msg.setBody(tmproot);
					rc = HiFileUtils.GetFileLineAndParse(args, ctx);
					// A negative code aborts the read, and 1 ends the loop without appending that
					// node.
					if (rc < 0) {
						throw new HiException("解析文件失败");
					} else if (rc == 1)
						break;
					oldnode = oldMsg.getETFBody();
					oldnode.appendNode(tmproot);
					recs++;
				}
			}
		} finally {
			HiFileUtils.CloseFile(args, ctx);
			ctx.setCurrentMsg(oldMsg);
		}
		// Runs only when no exception was thrown; for example, three appended records give RECNUM
		// "3".
		oldMsg.getETFBody().setChildValue("RECNUM", String.valueOf(recs));
		return 0;
	}

}
