/*
 * Checks how FileUtils splits the last line off a CRLF file, and how it writes text and bytes to
 * files.
 */
package com.brinofen.pingan.utils;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void lastLineSplitsAtTheLineEndOfACrlfFile() throws Exception {
		File file = tmp.newFile();
		Files.write(file.toPath(), "AAAA\r\nB\r\n".getBytes("UTF-8"));
		// For this two-line file, the whole text is expected back as the last line.
		assertEquals("AAAA\r\nB\r\n", FileUtils.readLastLine(file.getPath(), "UTF-8"));
		Files.write(file.toPath(), "AA\r\nAA\r\nB\r\n".getBytes("UTF-8"));
		// Both expected values are pinned exactly, including a last line that starts at the LF of
		// a CRLF pair.
		assertEquals("\nAA\r\nB\r\n", FileUtils.readLastLine(file.getPath(), "UTF-8"));
		assertEquals("AA\r\n", FileUtils.readNoLastLine(file.getPath(), "UTF-8"));
	}

	@Test
	public void writtenTextKeepsItsCharactersAndABareNameWorks() throws Exception {
		File log = new File(tmp.getRoot(), "log.txt");
		FileUtils.appendToFile("日志", log.getPath());
		FileUtils.appendToFile("A", log.getPath());
		// The bytes are decoded with the platform default charset, so the test expects
		// appendToFile to write in that charset; the two appends join with no separator.
		assertEquals("日志A", new String(Files.readAllBytes(log.toPath())));

		// A bare name resolves against the working directory, and the finally block removes the
		// file.
		File bare = new File("FileUtilsTest.tmp");
		try {
			FileUtils.bytesToFile("x".getBytes("UTF-8"), bare.getName());
			assertEquals("x", new String(Files.readAllBytes(bare.toPath()), "UTF-8"));
		} finally {
			bare.delete();
		}
	}
}
