/* Stand-in of the message server's logger: not the real server class. It writes to standard error. */
package com.brinofen.hilog4j;

public class Logger {
	public boolean isDebugEnabled() {
		return true;
	}

	public boolean isInfoEnabled() {
		return true;
	}

	public boolean isWarnEnabled() {
		return true;
	}

	public void debug(Object text) {
		write("DEBUG", text, null);
	}

	public void debug(Object text, Object detail) {
		write("DEBUG", text, detail);
	}

	public void info(Object text) {
		write("INFO", text, null);
	}

	public void warn(Object text) {
		write("WARN", text, null);
	}

	public void error(Object text) {
		write("ERROR", text, null);
	}

	public void error(Object text, Object detail) {
		write("ERROR", text, detail);
	}

	private void write(String level, Object text, Object detail) {
		System.err.println(level + " " + text + (detail == null || detail == text ? "" : " " + detail));
		if (detail instanceof Throwable) {
			((Throwable) detail).printStackTrace();
		}
	}
}
