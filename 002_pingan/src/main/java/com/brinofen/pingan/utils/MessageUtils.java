package com.brinofen.pingan.utils;

import com.brinofen.exception.HiException;

import java.io.UnsupportedEncodingException;

public class MessageUtils {

    /**
     * 按字节转字符串
     *
     * @param data
     *            字节数组
     * @param charset
     *            字节编码
     * @return
     * @throws HiException
     */
    public static String bytesToString(byte[] data, String charset)
            throws HiException {
        try {
            return new String(data, charset);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new HiException(e);
        }
    }

    /**
     * 字符串转字节数组
     *
     * @param data
     *            字符串数据
     * @param charset
     *            字符编码
     * @return
     * @throws HiException
     */
    public static byte[] stringToBytes(String data, String charset)
            throws HiException {
        try {
            return data.getBytes(charset);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new HiException(e);
        }
    }

    /**
     * 将字符编码转换为新的编码
     *
     * @param str
     * @param oldCharset
     * @param newCharset
     */
    public String changeCharset(String str, String oldCharset,
                                String newCharset) throws UnsupportedEncodingException {
        // 用旧的字符编码取得字节，再用新的字符编码生成字符串
        if (str != null) {
            // The result matches the input only if oldCharset can encode every character in str.
            // Unlike the other helpers, this is an instance method.
            byte[] bs = str.getBytes(oldCharset);

            return new String(bs, newCharset);

        }
        return null;
    }

    /**
     * 查收从偏移量到末尾的数据字节码
     *
     * @param data
     *            字节码数据
     * @param offset
     *            数据偏移量
     * @return
     * @throws HiException
     */
    public static byte[] getEndData(byte[] data, int offset)
            throws HiException {
        // There are no bounds checks. An offset equal to data.length gives an empty array, and a
        // larger offset makes the size negative and throws. Example: length 10 with offset 4
        // copies 6 bytes.
        int length = data.length - offset;
        byte[] buffer = new byte[length];
        System.arraycopy(data, offset, buffer, 0, length);
        return buffer;
    }

    /**
     * 查收真实数据字节码 异常: 1.length=0 2.data为空 3.data的长度小于(offset+length)
     *
     * @param data
     *            字节码数据
     * @param offset
     *            数据偏移量
     * @param length
     *            数据长度
     * @return
     * @throws HiException
     */
    public static byte[] getLenData(byte[] data, int offset, int length)
            throws HiException {
        // Only length 0, null data and an overrun are rejected here; negative values fail inside
        // arraycopy. Example: with length 8, offset 3 and length 5 pass because 8 >= 8.
        if (length == 0 || data == null || data.length < offset + length) {
            throw new HiException(
                    "the length is 0,or the data is null,or the data length < (offset+length).",
                    "the len of the data is " + (data == null ? "null" : String.valueOf(data.length))
                            + " the (offset+length) is " + (offset + length));
        }
        byte[] buffer = new byte[length];
        System.arraycopy(data, offset, buffer, 0, length);
        return buffer;
    }

    /**
     * @param data
     * @param offset
     * @param length
     * @param charset
     * @return
     * @throws HiException
     */
    public static String getLenData(byte[] data, int offset, int length,
                                    String charset) throws HiException {
        try {
            return new String(getLenData(data, offset, length), charset);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new HiException(e);
        }

    }

    /**
     * 查收真实数据 异常: 1.length=0 2.data为空 3.data的长度小于(offset+length)
     *
     * @param data
     * @param offset
     * @param length
     * @return
     * @throws HiException
     */
    public static String getLenStr(String data, int offset, int length)
            throws HiException {
        if (length == 0 || data == null || data.length() < offset + length) {
            throw new HiException(
                    "the length is 0,or the data is null,or the data length < (offset+length).",
                    "the len of the data is " + (data == null ? "null" : String.valueOf(data.length()))
                            + " the (offset+length) is " + (offset + length));
        }
        return data.substring(offset, offset + length);
    }

    /**
     * 查收真实数据长度
     *
     * @param data
     * @param offset
     * @param length
     * @return
     * @throws HiException
     */
    public static int getLen(byte[] data, int offset, int length)
            throws HiException {
        // The field is decoded with the platform default charset and parsed as decimal, so "0012"
        // gives 12. Non-numeric text throws NumberFormatException, which is not a HiException.
        return Integer.valueOf(new String(getLenData(data, offset, length)))
                .intValue();
    }

    /**
     * 查收真实数据长度
     *
     * @param data
     * @param offset
     * @param length
     * @return
     * @throws HiException
     */
    public static int getLen(String data, int offset, int length)
            throws HiException {
        // Parsed as decimal, so "0012" gives 12. Non-numeric text throws NumberFormatException
        // rather than HiException.
        return Integer.valueOf(getLenStr(data, offset, length)).intValue();
    }

    /**
     * Sums the sizes first so a single array is allocated, then copies the arguments in order. A
     * null element throws NullPointerException.
     */
    public static byte[] copyBytes(byte[]... bs){
        int len=0;
        for(byte[] b:bs){
            len+= b.length;
        }
        byte[] dest = new byte[len];
        int index=0;
        for(byte[] src:bs){
            System.arraycopy(src, 0, dest, index, src.length);
            index+=src.length;
        }
        return dest;
    }

    public static void main(String[] args) {
        String s1 ="123";
        String s2 ="456";
        String s3 ="789";
        String s4 ="0";
        // Concatenated in argument order, this prints "1234567890".
        byte[] bs = copyBytes(s1.getBytes(),s2.getBytes(),s3.getBytes(),s4.getBytes());
        System.err.println(new String(bs));
    }

}
