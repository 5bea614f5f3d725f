package com.brinofen.pingan.atc;

import com.brinofen.exception.HiException;
import com.brinofen.hilog4j.Logger;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;

import org.apache.commons.lang.SystemUtils;
import org.dom4j.Element;
import org.dom4j.ElementHandler;
import org.dom4j.ElementPath;

/**
 * ElementHandler that writes each matched element's child texts as one line, with deliStr after
 * each text.
 */
class MyHandler implements ElementHandler {
	private FileWriter fw = null;

	private Logger log = null;

	private String deliStr = null;

	public MyHandler(FileWriter fw, String deliStr, Logger log) {
		this.fw = fw;
		this.log = log;
		this.deliStr = deliStr;
	}

	/**
	 * Runs when the element closes, so all its children are present.
	 */
	public void onEnd(ElementPath path) {
		Iterator iter = path.getCurrent().elementIterator();
		StringBuffer buf = new StringBuffer();
		while (iter.hasNext()) {
			Element element = (Element) iter.next();
			buf.append(element.getText());
			buf.append(deliStr);
		}

		try {
			fw.write(buf.toString());
			fw.write(SystemUtils.LINE_SEPARATOR);
			// Flushed per row. An IOException is logged and rethrown, which stops the parse.
			fw.flush();
		} catch (IOException e) {
			log.error("process node:[" + path.getPath() + "] error", e);
			throw new HiException(e);
		}
	}

	public void onStart(ElementPath path) {

		/*
		 * Detach the current element from its parent so processed
		 * elements are not kept attached to the document tree.
		 */
		path.getCurrent().detach();
	}
}
