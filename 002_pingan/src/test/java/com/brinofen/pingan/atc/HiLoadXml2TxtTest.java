/*
 * Checks that HiLoadXml2Txt writes one GBK text line per ROW element, with each child value
 * followed by a bar and each line ended by the platform separator. Xml2Txt is given the node path
 * with a leading slash and Xml2Txt1 without one, and both must give the same lines. A raw & in the
 * text comes out as a space, and a missing source file fails with a code starting 212005.
 */
package com.brinofen.pingan.atc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;

import java.io.File;
import java.nio.file.Files;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HiLoadXml2TxtTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The HEAD section sits outside the selected path, so its N value must not appear in the
	 * output.
	 */
	private static final String XML = "<DATA><HEAD><N>2</N></HEAD><ROWS>"
			+ "<ROW><ID>1</ID><NAME>A&B</NAME></ROW><ROW><ID>2</ID><NAME>C</NAME></ROW></ROWS></DATA>";

	/**
	 * Each call writes a new source file, but the destination is always out.txt in the temporary
	 * root.
	 */
	private HiATLParam args(String nodeName) throws Exception {
		File src = tmp.newFile();
		Files.write(src.toPath(), XML.getBytes("GBK"));
		HiATLParam args = new HiATLParam();
		args.put("SrcFile", src.getPath());
		args.put("DstFile", new File(tmp.getRoot(), "out.txt").getPath());
		args.put("NodeName", nodeName);
		return args;
	}

	private static HiMessageContext ctx() {
		HiMessageContext ctx = new HiMessageContext();
		ctx.setCurrentMsg(new HiMessage());
		return ctx;
	}

	private String out() throws Exception {
		return new String(Files.readAllBytes(new File(tmp.getRoot(), "out.txt").toPath()), "GBK");
	}

	@Test
	public void xml2TxtWritesOneLinePerRow() throws Exception {
		String nl = SystemUtils.LINE_SEPARATOR;
		assertEquals(0, HiLoadXml2Txt.Xml2Txt(args("/DATA/ROWS/ROW"), ctx()));
		// The second run writes to the same out.txt; the exact match shows the file is rewritten,
		// not appended to.
		assertEquals("1|A B|" + nl + "2|C|" + nl, out());

		assertEquals(0, HiLoadXml2Txt.Xml2Txt1(args("DATA/ROWS/ROW"), ctx()));
		assertEquals("1|A B|" + nl + "2|C|" + nl, out());

		// enough rows that the parser reads at an offset
		assertEquals(rows(300, "A&B "), convert("/DATA/ROWS/ROW", true));
		// rows longer than the 1024-char chunk that Xml2Txt1 reads
		assertEquals(rows(3, StringUtils.repeat("N", 1500)), convert("DATA/ROWS/ROW", false));
	}

	/** Writes the rows to the source file, returns the lines they should give. */
	private String rows(int count, String name) throws Exception {
		StringBuilder rows = new StringBuilder("<DATA><ROWS>");
		StringBuilder lines = new StringBuilder();
		for (int i = 0; i < count; i++) {
			// Builds each source row and its expected line in the same loop. For example, count 2
			// with name "A&B " gives <NAME>A&B 0</NAME> and the line "0|A B 0|".
			rows.append("<ROW><ID>").append(i).append("</ID><NAME>").append(name).append(i).append("</NAME></ROW>");
			lines.append(i).append('|').append(name.replace('&', ' ')).append(i).append('|').append(SystemUtils.LINE_SEPARATOR);
		}
		Files.write(new File(tmp.getRoot(), "rows.xml").toPath(), (rows + "</ROWS></DATA>").getBytes("GBK"));
		return lines.toString();
	}

	/**
	 * Replaces the source written by args with rows.xml, runs one of the two converters and
	 * returns what it wrote.
	 */
	private String convert(String nodeName, boolean parse) throws Exception {
		HiATLParam args = args(nodeName);
		args.put("SrcFile", new File(tmp.getRoot(), "rows.xml").getPath());
		assertEquals(0, parse ? HiLoadXml2Txt.Xml2Txt(args, ctx()) : HiLoadXml2Txt.Xml2Txt1(args, ctx()));
		return out();
	}

	@Test
	public void missingSourceFailsWith212005() throws Exception {
		HiATLParam args = args("/DATA/ROWS/ROW");
		// This file is never created.
		args.put("SrcFile", new File(tmp.getRoot(), "none.xml").getPath());
		try {
			HiLoadXml2Txt.Xml2Txt(args, ctx());
			fail();
		} catch (HiException e) {
			assertTrue(e.getMessage().startsWith("212005"));
		}
	}
}
