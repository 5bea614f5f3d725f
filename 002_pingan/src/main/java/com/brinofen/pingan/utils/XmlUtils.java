/*
 * Converts XML between bytes, strings, dom4j Documents and serialized text, and to and from an ETF
 * form whose root element is named ROOT. Parsing in stringToDoc and bytesToDoc goes through
 * createReader, which builds a SAXReader with external entity and external DTD loading switched
 * off. Outgoing XML is built by docToXml, which copies the dom4j tree into a W3C DOM and
 * serializes it with the JDK-internal XMLSerializer; the etfToXml overloads then strip the ROOT
 * tags, and docToETFStr goes the other way by renaming the root. getXmlTree flattens child
 * elements into a map, and selectNodes runs a javax.xml XPath over W3C nodes.
 */
package com.brinofen.pingan.utils;

import com.brinofen.exception.HiException;
import com.sun.org.apache.xml.internal.serialize.OutputFormat;
import com.sun.org.apache.xml.internal.serialize.XMLSerializer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.axis.utils.StringUtils;
import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.io.DOMWriter;
import org.dom4j.io.SAXReader;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * 与XML相关的工具类
 */

public class XmlUtils {

    /**
     * Manual check: reads a fixed local file with the platform charset, removes every
     * xsi:nil="true" attribute text and prints the result to standard error.
     */
    public static void main(String[] args) throws Exception{
        String fileName = "E:/svn/brinofen_code/branches/pingan/hipingancommon/src/com/brinofen/pingan/utils/test.xml";
        File f = new File(fileName);
        String str = IOUtils.toString(new FileInputStream(f));
        str=str.replaceAll("xsi:nil=\"true\"","");
        System.err.println(str);

    }

    /**
     * @param xmlData
     * @param charset
     *            编码
     * @return
     * @throws HiException
     */
    private static String setXmlAttribute(String xmlData, String charset)
            throws HiException {
        // 去掉报文中的<ROOT>根节点
        xmlData = xmlData.replace("<ROOT>", "").replace("</ROOT>", "");

        Document doc = null;
        try {
            // With ROOT gone, its single child becomes the document root; if ROOT held several
            // children the text has no single root, parsing fails and the stripped text is
            // returned as it is.
            doc = XmlUtils.stringToDoc(xmlData);
            Namespace xsi = DocumentHelper.createNamespace("xsi",
                    "http://www.w3.org/2001/XMLSchema-instance");
            Namespace xmlns = DocumentHelper
                    .createNamespace("",
                            "http://www.bank.example/projects/open/2012/UniformProxySystem");
            Element e = doc.getRootElement();
            // Declares the xsi prefix and a default namespace on the new root, then serializes it
            // as UTF-8 with an XML declaration and version 1.0.
            e.add(xsi);
            e.add(xmlns);
            return docToXml(doc, true, "UTF-8", "1.0");

        } catch (DocumentException e) {
            return xmlData;
        }
    }

    /**
     * 字节码转ETF格式字符串
     *
     * @param data
     * @param charset
     * @return
     * @throws UnsupportedEncodingException
     * @throws DocumentException
     */
    public static String bytesToETFStr(byte[] data, String charset)
            throws UnsupportedEncodingException, DocumentException {
        Document doc = bytesToDoc(data, charset);
        return docToETFStr(doc);
    }

    public static String strToETFStr(String data) throws DocumentException {
        Document doc = stringToDoc(data);
        return docToETFStr(doc);
    }

    /**
     * @param doc
     * @return
     */
    public static String docToETFStr(Document doc) {
        Element root = doc.getRootElement();
        // Renaming changes the caller's Document; asXML then serializes only the root element,
        // without an XML declaration.
        root.setName("ROOT");
        String str = root.asXML();
        int xmlnsStartIndex = str.indexOf("xmlns");
        int xmlnsEndIndex = str.indexOf(">");
        if (xmlnsStartIndex != -1 && xmlnsEndIndex != -1 && xmlnsStartIndex < xmlnsEndIndex) {
            // Removes everything from the space before the first "xmlns" up to the first ">",
            // when that "xmlns" is in the root's start tag.
            // Example: <ROOT xmlns="u" a="1"><X/></ROOT> becomes <ROOT><X/></ROOT>, dropping every
            // attribute after the declaration.
            str = str.substring(0, xmlnsStartIndex - 1)
                    + str.substring(xmlnsEndIndex);
        }
        return str;
    }

    /**
     * xml转document
     *
     * @param str
     * @return
     * @throws DocumentException
     */
    public static Document stringToDoc(String str) throws DocumentException {
        SAXReader reader = createReader();
        // The string is read through a Reader, so an encoding named in its XML declaration plays
        // no part in decoding.
        Document document = reader.read(new StringReader(str));
        return document;
    }

    private static SAXReader createReader() throws DocumentException {
        SAXReader reader = new SAXReader();
        try {
            // With external general and parameter entities and external DTD loading off, the
            // parser fetches no outside resources; a parser that rejects a feature raises
            // SAXException, rethrown as DocumentException.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            throw new DocumentException(e);
        }
        return reader;
    }

    /**
     * 字节码转document
     *
     * @param data
     * @param charset
     * @return
     * @throws UnsupportedEncodingException
     * @throws DocumentException
     */
    public static Document bytesToDoc(byte[] data, String charset)
            throws UnsupportedEncodingException, DocumentException {
        // A null array gives a null Document rather than an exception, so callers such as etfToXml
        // pass that null on.
        if (data == null) {
            return null;
        }
        ByteArrayInputStream bi = new ByteArrayInputStream(data);
        // Decoding is done here with the given charset, which must be supported or
        // UnsupportedEncodingException is thrown.
        InputStreamReader in = new InputStreamReader(bi, charset);
        SAXReader reader = createReader();
        return reader.read(in, charset);
    }

    /**
     * ETF格式的XML文件转成XML格式的XML文件
     *
     * @param data
     * @param isHeader
     * @param charset
     *            ETF字节码流编码
     * @param outCharset
     *            XML字节码流编码
     * @return
     * @throws DocumentException
     * @throws UnsupportedEncodingException
     */
    public static String etfToXml(byte[] data, boolean isHeader,
                                  String charset, String outCharset, String xmlVersion)
            throws DocumentException, UnsupportedEncodingException {
        Document doc = bytesToDoc(data, charset);
        String etf = docToXml(doc, isHeader, outCharset, xmlVersion);
        // The ROOT tags are removed from the serialized text, not from the tree, so
        // <ROOT><A>1</A></ROOT> ends as <A>1</A> and several children leave several top-level
        // elements.
        return Utils.getStringNoWrap(etf).replace("<ROOT>", "")
                .replace("</ROOT>", "");
    }

    /**
     * ETF格式的XML文件转成XML格式的XML文件
     *
     * @param xmlStr
     * @param isHeader
     * @param charset
     *            XML字节码流编码
     * @return
     * @throws DocumentException
     */
    public static String etfToXml(String xmlStr, boolean isHeader,
                                  String charset, String xmlVersion) throws DocumentException {
        // Same as the byte overload but parses a string, so charset only sets the encoding given
        // to the serializer.
        Document doc = stringToDoc(xmlStr);
        String etf = docToXml(doc, isHeader, charset, xmlVersion);
        return Utils.getStringNoWrap(etf).replace("<ROOT>", "")
                .replace("</ROOT>", "");
    }

    /**
     * document转xml
     *
     * @param doc
     * @param isHeader
     * @param charset
     * @param xmlVersion
     * @return
     * @throws DocumentException
     */
    public static String docToXml(Document doc, boolean isHeader,
                                  String charset, String xmlVersion) throws DocumentException {
        // DOMWriter copies the dom4j tree into a W3C Document, the form XMLSerializer accepts.
        DOMWriter dw = new DOMWriter();
        // JDK 17's OutputFormat has no Document constructor; XMLSerializer sets the XML method.
        OutputFormat format = new OutputFormat();
        format.setEncoding(charset);
        // isHeader controls whether the XML declaration is written.
        format.setOmitXMLDeclaration(!isHeader);
        // A null or empty version falls back to "1.0"; any other value is passed through
        // unchecked.
        if (StringUtils.isEmpty(xmlVersion)) {
            xmlVersion = "1.0";
        }
        format.setVersion(xmlVersion);
        StringWriter strWriter = new StringWriter();
        XMLSerializer serial = new XMLSerializer(strWriter, format);
        try {
            serial.asDOMSerializer();
            // Any exception here is rethrown as a DocumentException.
            serial.serialize(dw.write(doc));
        } catch (Exception e) {
            throw new DocumentException(e);
        }
        // The output is collected in a StringWriter, so charset does not turn it into bytes here.
        return strWriter.toString();
    }

    public static Map getXmlTree(Element element, String rootName) {
        Map map = new HashMap();
        if (element != null) {
            // An empty rootName becomes an absolute path such as "/A" for element <A>, which
            // matches only when the document root is named A.
            if (StringUtils.isEmpty(rootName)) {
                rootName = "/" + element.getName();
            }
            // Any other rootName is an XPath evaluated against element, so relative paths start
            // from it.
            List list = element.selectNodes(rootName);
            for (Iterator it = list.iterator(); it.hasNext();) {
                Element root = (Element) it.next();
                // 获取子节点的子节点,进行数据收集
                for (Iterator i = root.elementIterator(); i.hasNext();) {
                    Element e = (Element) i.next();
                    String name = e.getName();
                    String value = e.getTextTrim();
                    // Only direct children are collected, as name to trimmed text, and repeated
                    // names keep the last value: <A><B>1</B><B>2</B></A> gives {B=2}, also across
                    // several matched elements.
                    map.put(name, value);
                }
            }
        }
        return map;
    }



    public static NodeList selectNodes(String xPath,Object source){
        NodeList result = null;
        // A new factory and XPath are created per call, so no parser state is shared between
        // calls.
        XPathFactory xpathFactory = XPathFactory.newInstance();
        XPath xpath = xpathFactory.newXPath();
        try {
            // The result is cast to a W3C NodeList, so source is meant to be a W3C node or
            // document; an invalid expression is printed and null is returned, which callers must
            // check for.
            result= (NodeList)xpath.evaluate(xPath,source, XPathConstants.NODESET);
        } catch (XPathExpressionException e) {
            e.printStackTrace();
        }
        return result;
    }

}
