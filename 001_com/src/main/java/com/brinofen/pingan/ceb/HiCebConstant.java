/*
 * Integer result codes, with zero meaning success and minus one meaning failure.
 */
package com.brinofen.pingan.ceb;

public class HiCebConstant {
	public final static int RESULT_SUCC = 0;
	
	public final static int RESULT_FAIL = -1;
}
