/* Stand-in of the message server's exception: not the real server class. */
package com.brinofen.exception;

/**
 * Unchecked: the first text is a code or a message, the others are details; the message shows them all.
 */
public class HiException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public HiException(String code) {
		super(code);
	}

	public HiException(Throwable cause) {
		super(String.valueOf(cause), cause);
	}

	public HiException(String code, String detail) {
		super(code + ": " + detail);
	}

	public HiException(String code, String detail, Throwable cause) {
		super(code + ": " + detail + ": " + cause, cause);
	}

	public HiException(String code, String detail1, String detail2) {
		super(code + ": " + detail1 + ", " + detail2);
	}
}
