/*
 * Holds one in-flight count per key in a single shared map, reached through getInstance.
 */
package com.brinofen.pingan.cap.filter.para.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 各渠道当前流量，两个流量控制过滤器及所有线程共用
 */
public class CorgParaSingleton {
	private static final CorgParaSingleton instance = new CorgParaSingleton();

	private final Map<String, Integer> curFlows = new ConcurrentHashMap<String, Integer>();

	public static CorgParaSingleton getInstance() {
		return instance;
	}

	public int get(String key) {
		Integer curFlow = curFlows.get(key);
		// A key that was never put reads as 0.
		return curFlow == null ? 0 : curFlow.intValue();
	}

	/**
	 * get and put are separate calls, so a read-then-write change is atomic only if the caller
	 * serializes the pair; a null key throws, because ConcurrentHashMap rejects it.
	 */
	public void put(String key, int curFlow) {
		curFlows.put(key, Integer.valueOf(curFlow));
	}
}
