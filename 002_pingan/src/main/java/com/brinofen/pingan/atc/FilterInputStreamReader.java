/*
 * Wraps InputStreamReader so that every '&' character it reads, through either read overload,
 * comes back as replaceChar instead. HiLoadXml2Txt.Xml2Txt reads its XML through this class.
 */
package com.brinofen.pingan.atc;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class FilterInputStreamReader extends InputStreamReader {

	private static final int replaceChar = 32;

	public FilterInputStreamReader(InputStream in) {
		super(in);
	}

	public FilterInputStreamReader(InputStream in, String charsetName)
			throws UnsupportedEncodingException {
		super(in, charsetName);
	}

	public int read() throws IOException {
		int ch = super.read();
		if (ch == '&') {
			return replaceChar;
		} else {
			return ch;
		}
	}

	public int read(char cbuf[], int off, int len) throws IOException {
		int size = super.read(cbuf, off, len);

		// Only the characters filled by this call, from off to off+size-1, are rewritten. At end
		// of stream size is -1, so the loop does not run and -1 is passed back.
		for (int i = off; i < off + size; i++) {
			if (cbuf[i] == '&') {
				cbuf[i] = replaceChar;
			}
		}
		return size;
	}
}
