/*
 * Converts an XML file of repeated row elements into delimited text, writing one line per row made
 * of each child element's text followed by the delimiter. Xml2Txt streams the file through a dom4j
 * SAXReader, with MyHandler registered on the row path and the input passed through
 * FilterInputStreamReader. Xml2Txt1 instead scans the raw text in 1024-character chunks from
 * readMore, cuts out each start-to-end tag span and hands it to processRow. Both wrap any failure
 * in HiException code "212005" with the source path, and both close the writer before the reader.
 */
package com.brinofen.pingan.atc;

import com.brinofen.atc.common.HiArgUtils;
import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class HiLoadXml2Txt {
	public static int Xml2Txt(HiATLParam argsMap, HiMessageContext ctx)throws HiException{
	HiMessage msg = ctx.getCurrentMsg();
    Logger log = HiLog.getLogger(msg);

    String srcFile = HiArgUtils.getStringNotNull(argsMap, "SrcFile"); 
    String dstFile = HiArgUtils.getStringNotNull(argsMap, "DstFile"); 
    String nodeName = HiArgUtils.getStringNotNull(argsMap, "NodeName"); 
    String srcCharSet = argsMap.get("SrcCharSet");
    // A blank charset, including one made only of whitespace, falls back to GBK.
    if (StringUtils.isBlank(srcCharSet)) srcCharSet = "GBK";
    
    String deliStr = argsMap.get("DeliStr");
    // Only an empty or missing delimiter gets the default, so a single space is kept as the
    // delimiter.
    if (StringUtils.isEmpty(deliStr)) deliStr = "|";
    
    SAXReader reader = new SAXReader();
    FileWriter fw = null;
    FilterInputStreamReader fis = null;
    try {
      fis = new FilterInputStreamReader(new FileInputStream(srcFile), srcCharSet);
      fw = new FileWriter(new File(dstFile));
      // MyHandler writes and flushes each row as the parse finishes it. An exception it throws
      // ends reader.read and is wrapped by the catch below.
      reader.addHandler(nodeName, new MyHandler(fw, deliStr, log));
      reader.read(fis);
    } catch (Exception e) {
      throw new HiException("212005", srcFile, e);
    } finally {
      // The writer is closed before the reader, and the reader also when the writer fails. Close
      // failures are only logged.
      try {
        try { if (fw != null) fw.close(); } finally { if (fis != null) fis.close(); }
      }
      catch (IOException e) { log.error(e, e); }
    }
    return 0;
  }
	public static int Xml2Txt1(HiATLParam argsMap, HiMessageContext ctx)throws HiException{
		HiMessage msg = ctx.getCurrentMsg();
		Logger log = HiLog.getLogger(msg);
		
		String srcFile = HiArgUtils.getStringNotNull(argsMap, "SrcFile"); 
		String dstFile = HiArgUtils.getStringNotNull(argsMap, "DstFile"); 
		String nodeName = HiArgUtils.getStringNotNull(argsMap, "NodeName"); 
		
		
		String deliStr = argsMap.get("DeliStr");
		if (StringUtils.isEmpty(deliStr)) deliStr = "|";
		
		FileWriter fw = null;
		FileReader fr = null;
		try {
			fw = new FileWriter(new File(dstFile));
			fr = new FileReader(new File(srcFile));
			// For example, "A/B/ROW" gives tags <A>, <B>, <ROW>, startTag <ROW> and endTag </ROW>.
			// Only tags with no attributes match. If the split yields no parts,
			// tags[tags.length-1] throws, and the catch wraps that error.
			String[] tags = StringUtils.split(nodeName, "/");
			String startTag = "<"+tags[tags.length-1]+">";
			String endTag = "</"+tags[tags.length-1]+">";
			for(int i=0;i<tags.length;i++) tags[i] = "<"+tags[i]+">";
			StringBuffer buf = new StringBuffer(1024*10);
			readMore(fr, buf);
			
			// The ancestor tags are looked for only in the first chunk. A tag that is not found
			// there is skipped, and the buffer is trimmed past each tag that is found.
			for (int i = 0; i < tags.length-1; i++) {
				int idx1 = buf.indexOf(tags[i], 0);
				if(idx1 == -1) continue;
				buf.delete(0, idx1+tags[i].length());
			}
			
			// Each pass reads one more chunk, and reads on while no complete row is buffered. At the
			// end of input without a complete row, the method returns 0.
			while(true){
				
				boolean more = readMore(fr, buf);
				int idx1 = 0;
				idx1 = buf.indexOf(startTag, 0);
				if(idx1 == -1){
					if(more) continue;
					log.info("not found start tag:["+startTag+"]");
					return 0;
				}
				
				// The end tag is searched for only after the start tag, so a stray end tag earlier
				// in the buffer is ignored.
				int idx2 = buf.indexOf(endTag, idx1+startTag.length());
				if(idx2 == -1){
					if(more) continue;
					log.info("not found end tag:["+endTag+"]");
					return 0;
				}
					
				String data = buf.substring(idx1, idx2+endTag.length());
				
				processRow(data, fw, deliStr);
				// Dropping the consumed text keeps the buffer down to the unread remainder, so the
				// next indexOf starts from the following row.
				buf.delete(0, idx2+endTag.length());
				
			}
		} catch (Exception e) {
			throw new HiException("212005", srcFile, e);
		} finally {
			try {
				try { if (fw != null) fw.close(); } finally { if (fr != null) fr.close(); }
			}
			catch (IOException e) { log.error(e, e); }
		}
	}
	
	
	
	/**
	 * Standalone variant that splits the path on "." and prints each row. Unlike Xml2Txt1, it
	 * reads more input while looking for each ancestor tag and returns when one is missing.
	 */
	public static void main(String[] args) throws IOException, DocumentException {
		String xmlNodeName = "CCMS_DATA.CCMS_AUTH_DATA.ROW";
		FileReader fr = new FileReader("t.xml");
		StringBuffer buf = new StringBuffer();		
		
		String[] tags = StringUtils.split(xmlNodeName, ".");
		String startTag = "<"+tags[tags.length-1]+">";
		String endTag = "</"+tags[tags.length-1]+">";
		for(int i=0;i<tags.length;i++) tags[i] = "<"+tags[i]+">";
		
		//find root tag
		for (int i = 0; i < tags.length-1; i++) {
			int idx1 = 0;
			do{
				boolean more = readMore(fr, buf);				
				idx1 = buf.indexOf(tags[i], 0);
				if(idx1 == -1 && !more){
					System.out.println("not found tag:["+tags[i]+"]");
					return;
				}
			}while(idx1 == -1);
			
			buf.delete(0, idx1+tags[i].length());
		}
		
		//find data 
		while(true){
			int idx1 = 0;
			idx1 = buf.indexOf(startTag, 0);
			while(idx1 == -1){
				boolean needRead = readMore(fr, buf);
				if(!needRead){
					System.out.println("not found start tag:["+startTag+"]");
					return;
				}
				idx1 = buf.indexOf(startTag, 0);
			}
			
			int idx2 = 0;
			idx2 = buf.indexOf(endTag, idx1);
			while(idx2 == -1){
				boolean needRead = readMore(fr, buf);
				if(!needRead){
					System.out.println("not found end tag:["+endTag+"]");
					return;
				}
				idx2 = buf.indexOf(endTag, idx1);
			}
				
			String data = buf.substring(idx1, idx2+endTag.length());
			System.out.println(data);
			
			buf.delete(0, idx2+endTag.length());
		}		
	}
	
	/**
	 * For <ROW><A>1</A><B>2</B></ROW> with "|", it writes "1|2|" and then a line separator, so
	 * every field, the last included, ends with the delimiter. Only direct children are read, and
	 * '&' is replaced before the text is parsed.
	 */
	public static void processRow(String data, FileWriter fw, String deliStr) throws DocumentException, IOException{
		data = StringUtils.replace(data, "&", " ");
		Document doc = DocumentHelper.parseText(data);
		Iterator iter = doc.getRootElement().elementIterator();
	    StringBuffer buf = new StringBuffer();
	    while (iter.hasNext()) {
	      Element element = (Element) iter.next();
	      buf.append(element.getText());
	      buf.append(deliStr);
	    }
		
	    fw.write(buf.toString());
	    fw.write(SystemUtils.LINE_SEPARATOR);
	}
	
	/**
	 * Appends at most 1024 characters per call. It returns false only at end of stream, and the
	 * buffer is then left as it was.
	 */
	public static boolean readMore(FileReader fr, StringBuffer buf) throws IOException{
		char[] cbuf = new char[1024];
		int len = fr.read(cbuf);
		if(len == -1) return false;
		
		buf.append(cbuf, 0, len);
		
		return true;
	}
	
	 public static String stripNonValidXMLChars(String str)
	   {
	     if ((str == null) || ("".equals(str))) {
	       return str;
	     }
	     // Removes control characters except tab, line feed and carriage return. A null or empty
	     // input is returned unchanged.
	     return str.replaceAll("[\\x00-\\x08\\x0b-\\x0c\\x0e-\\x1f]", "");
	   }
}
