/*
 * Compresses and expands whole byte arrays in memory using DEFLATE in the zlib format that
 * DeflaterOutputStream and InflaterInputStream use by default.
 */
package com.brinofen.pingan.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import org.apache.commons.io.IOUtils;

public class DeflateUtils {

    /**
     * 压缩
     *
     * @param data
     * @return
     * @throws IOException
     */
    public static byte[] deflate(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DeflaterOutputStream deflater = new DeflaterOutputStream(out);
        deflater.write(data);
        // close finishes the deflater and writes the last block and the checksum; reading out
        // before this call would give truncated data.
        deflater.close();
        return out.toByteArray();
    }

    /**
     * 解缩
     *
     * @param data
     * @return
     * @throws IOException
     */
    public static byte[] inflate(byte[] data) throws IOException {
        // Reads to the end of the stream; input that is not valid zlib data throws a ZipException,
        // which is an IOException.
        return IOUtils.toByteArray(new InflaterInputStream(new ByteArrayInputStream(data)));
    }
}
