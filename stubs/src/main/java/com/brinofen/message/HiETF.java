/* Stand-in of the message server's ETF tree: not the real server class. */
package com.brinofen.message;

public interface HiETF {
	String getChildValue(String name);

	void setChildValue(String name, String value);

	boolean isExist(String name);

	void appendNode(HiETF node);
}
