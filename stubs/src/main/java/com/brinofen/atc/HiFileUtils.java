/* Stand-in of the message server's file functions: not the real server class. */
package com.brinofen.atc;

import com.brinofen.hilib.HiATLParam;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessageContext;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Arguments: FileName (the file), Mode (only r), Charset (default UTF-8), Separator (default |),
 * Fields (the field names, comma separated, in the order of a line's fields).
 */
public class HiFileUtils {
	private static final Map<String, BufferedReader> OPEN = new ConcurrentHashMap<String, BufferedReader>();

	public static int OpenFile(HiATLParam args, HiMessageContext ctx) {
		String file = args.get("FileName");
		if (file == null || !"r".equals(args.get("Mode"))) {
			return -1;
		}
		String charset = args.get("Charset") == null ? "UTF-8" : args.get("Charset");
		try {
			OPEN.put(file, new BufferedReader(new InputStreamReader(new FileInputStream(file), charset)));
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}

	/**
	 * Returns 0 with the next line's fields stored in the current message's ETF body, 1 at the end of the file,
	 * -1 when the file is not open or cannot be read.
	 */
	public static int GetFileLineAndParse(HiATLParam args, HiMessageContext ctx) {
		BufferedReader reader = args.get("FileName") == null ? null : OPEN.get(args.get("FileName"));
		String fields = args.get("Fields");
		if (reader == null || fields == null) {
			return -1;
		}
		String separator = args.get("Separator") == null ? "|" : args.get("Separator");
		try {
			String line = reader.readLine();
			if (line == null) {
				return 1;
			}
			String[] names = fields.split(",");
			String[] values = line.split(Pattern.quote(separator), -1);
			HiETF body = ctx.getCurrentMsg().getETFBody();
			for (int i = 0; i < names.length && i < values.length; i++) {
				body.setChildValue(names[i].trim(), values[i]);
			}
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}

	public static int CloseFile(HiATLParam args, HiMessageContext ctx) {
		BufferedReader reader = args.get("FileName") == null ? null : OPEN.remove(args.get("FileName"));
		if (reader == null) {
			return -1;
		}
		try {
			reader.close();
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}
}
