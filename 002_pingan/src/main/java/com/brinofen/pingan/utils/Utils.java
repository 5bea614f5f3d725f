/*
 * Small string helpers that cut a tag's text out of XML by plain text search and that remove
 * whitespace.
 */
package com.brinofen.pingan.utils;

public class Utils {

    /**
     * 截取第一个&lt;tag&gt;与其后第一个&lt;/tag&gt;之间的内容，找不到时返回空串
     *
     * @param xml
     * @param tag
     * @return
     */
    public static String strXmlIntercept(String xml, String tag) {
        String startTag = "<" + tag + ">";
        int start = xml.indexOf(startTag);
        // The end tag is searched for only after the start tag, and only a bare start tag without
        // attributes matches. For example, "<a>1</a><a>2</a>" with tag a gives "1".
        int end = start == -1 ? -1 : xml.indexOf("</" + tag + ">", start + startTag.length());
        if (end == -1) {
            return "";
        }
        return xml.substring(start + startTag.length(), end);
    }

    /**
     * 去掉字符串中的回车、换行和制表符
     *
     * @param str
     * @return
     */
    public static String getStringNoWrap(String str) {
        // Spaces are kept; only CR, LF and tab are removed.
        return str.replaceAll("[\r\n\t]", "");
    }

    /**
     * 去掉字符串中的所有空白字符，null或空串原样返回
     *
     * @param str
     * @return
     */
    public static String getStringNoBlank(String str) {
        if (str == null || "".equals(str)) {
            return str;
        }
        // This also removes spaces inside values, so " a b" followed by a tab becomes "ab".
        return str.replaceAll("\\s*", "");
    }
}
