/* Stand-in of the message server's ETF node: not the real server class. It prints as its XML text. */
package com.brinofen.message;

import java.util.ArrayList;
import java.util.List;

public class HiXmlETF implements HiETF {
	private final String name;

	private String value;

	private final List<HiXmlETF> children = new ArrayList<HiXmlETF>();

	public HiXmlETF(String name, String value) {
		this.name = name;
		this.value = value;
	}

	private HiXmlETF child(String name) {
		for (HiXmlETF node : children) {
			if (node.name.equals(name)) {
				return node;
			}
		}
		return null;
	}

	public String getChildValue(String name) {
		HiXmlETF node = child(name);
		return node == null ? null : node.value;
	}

	public void setChildValue(String name, String value) {
		HiXmlETF node = child(name);
		if (node == null) {
			children.add(new HiXmlETF(name, value));
		} else {
			node.value = value;
		}
	}

	public boolean isExist(String name) {
		return child(name) != null;
	}

	public void appendNode(HiETF node) {
		children.add((HiXmlETF) node);
	}

	public String toString() {
		StringBuilder sb = new StringBuilder("<").append(name).append('>');
		if (value != null) {
			sb.append(value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
		}
		for (HiXmlETF node : children) {
			sb.append(node);
		}
		return sb.append("</").append(name).append('>').toString();
	}
}
