/*
 * Static helpers that move data between files and byte arrays or strings, each opening its own
 * stream or RandomAccessFile and closing it in a finally block. Caught I/O exceptions are printed
 * and rethrown as HiException, and a failing close is treated the same way. fileNameToBytes and
 * the String overload of writeFile only adapt their input and delegate to fileToBytes and the
 * byte[] writeFile. appendToFile adds text at the end of a file, and readFileByLines reads it back
 * filtered by prefix. readLastLine and readNoLastLine split a file at a line break found by
 * scanning backwards from its end; no state is shared between calls.
 */
package com.brinofen.pingan.utils;

import com.brinofen.exception.HiException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;

import org.apache.commons.io.IOUtils;

public class FileUtils {

    /**
     * 文件转字节数组
     *
     * @param fileName
     * @return
     * @throws HiException
     */
    public static byte[] fileNameToBytes(String fileName) throws HiException {
        // A relative name resolves against the working directory; all reading and error handling
        // happen in fileToBytes.
        File file = new File(fileName);
        return fileToBytes(file);
    }

    /**
     * 文件转字节数组
     *
     * @param file
     * @return
     * @throws HiException
     */
    public static byte[] fileToBytes(File file) throws HiException {
        // Starts empty so that a missing file yields a zero-length array instead of null or an
        // exception.
        byte[] data = {};
        InputStream in = null;
        // Only existence is checked, so a directory passes here; FileInputStream then throws
        // FileNotFoundException, which is reported with the file name.
        if (file.exists()) {
            try {
                in = new FileInputStream(file);
                // IOUtils.toByteArray reads the stream to its end, so the whole file is held in
                // memory at once.
                data = IOUtils.toByteArray(in);
                return data;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                throw new HiException("File " + file.getName() + ", " + e.getMessage());
            } catch (IOException e) {
                e.printStackTrace();
                throw new HiException(e);
            } finally {
                // Runs on every path, including after the return above; an IOException from close
                // is wrapped in HiException as well.
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    throw new HiException(e);
                }
            }
        } else {
            return data;
        }
    }

    /**
     * byte[]生成文件
     *
     * @param b        字节数组
     * @param fileName 目标文件
     * @throws HiException
     */
    public static void bytesToFile(byte[] b, String fileName) throws HiException {
        // b must not be null: ByteArrayInputStream fails on it before any directory or file is
        // touched.
        InputStream in = new ByteArrayInputStream(b);
        OutputStream out = null;
        File destFile = new File(fileName);
        // Missing parent directories are created first; a bare file name has a null parent and is
        // written in the working directory.
        if (destFile.getParentFile() != null && !destFile.getParentFile().exists()) {
            destFile.getParentFile().mkdirs();
        }
        try {
            try {
                // Returns false without error when the file already exists; the FileOutputStream
                // then truncates it, so old content is replaced, not appended to.
                destFile.createNewFile();
                out = new FileOutputStream(destFile);
                IOUtils.write(b, out);
            } catch (IOException e) {
                e.printStackTrace();
                throw new HiException(e);
            }

        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
                throw new HiException(e);
            }
        }
    }

    /**
     * 将日志写入文件
     *
     * @param msg
     * @param fileName
     * @throws HiException
     */
    public static void appendToFile(String msg, String fileName) throws HiException {
        RandomAccessFile fos = null;
        try {
            // Mode "rw" creates the file if it is absent, and seeking to the current length makes
            // each call write after the existing bytes; no separator is added, so two calls with
            // "a" and "b" leave "ab".
            fos = new RandomAccessFile(fileName, "rw");
            fos.seek(fos.length());

            // The text is encoded with the platform charset, as readFileByLines reads it.
            fos.write(msg.getBytes());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw new HiException(e);
        } catch (IOException e) {
            e.printStackTrace();
            throw new HiException(e);
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw new HiException(e);
            }
        }
    }

    /**
     * 将文件转成指定的字符串返回
     *
     * @param path    完整路径
     * @param charset 编码
     * @return
     * @throws HiException
     */
    public static String fileToString(String path, String charset) throws HiException {
        File file = new File(path);
        // A missing path or a directory is rejected up front with HiException, unlike fileToBytes,
        // which returns an empty array for a missing file.
        if (!file.exists() || file.isDirectory()) {
            throw new HiException("File " + path + " is not exist!");
        }
        FileInputStream is = null;
        String message = "";
        try {
            is = new FileInputStream(file);
            // The charset name controls decoding, and IOUtils reads the whole stream into one
            // String.
            message = IOUtils.toString(is, charset);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw new HiException("File " + path + ", " + e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            throw new HiException(e);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw new HiException(e);
            }
        }
        return message;
    }

    /**
     * @param fileName
     * @param startStr
     * @return
     * @throws HiException
     */
    public static String readFileByLines(String fileName, String startStr) throws HiException {
        File file = new File(fileName);
        BufferedReader reader = null;
        StringBuffer sb = new StringBuffer();
        try {
            // FileReader decodes with the platform default charset; a missing file raises
            // FileNotFoundException, which is caught below as an IOException.
            reader = new BufferedReader(new FileReader(file));
            String tempString = null;
            // 一次读入一行，直到读入null为文件结束
            while ((tempString = reader.readLine()) != null) {
                // Keeps only lines beginning with startStr, each followed by "\r" because readLine
                // strips the original terminators; lines A1, B2, A3 with startStr "A" give
                // "A1\rA3\r", and an empty startStr keeps every line.
                if (tempString.startsWith(startStr)) {
                    sb.append(tempString);
                    sb.append("\r");
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new HiException(e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    throw new HiException(e);
                }
            }
        }
        return sb.toString();
    }

    /**
     * 直接读取文件的最后一行数据
     *
     * @param path
     *            文件全路径
     * @param charset
     *            字节编码
     * @return
     * @throws HiException
     */
    public static String readLastLine(String path, String charset) throws HiException {
        File file = new File(path);
        // A missing, directory or unreadable path gives null rather than an exception; an empty
        // file gives "" below.
        if (!file.exists() || file.isDirectory() || !file.canRead()) {
            return null;
        }
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(file, "r");
            long len = raf.length();
            if (len == 0L) {
                return "";
            } else {
                // The scan starts at the last byte but decrements before reading, so the final
                // byte, often a trailing line break, is never examined.
                long pos = len - 1;
                int a = 0; // 已读到的非换行字节数
                while (pos > 0) {
                    pos--;
                    raf.seek(pos);
                    byte b = raf.readByte();
                    // A break stops the scan only after at least two non-break bytes have been
                    // counted, and the count is never reset; for "ab\ncd\n" (length 6) the loop
                    // reads d, then c, then stops on the \n at index 2.
                    if (b == '\n' || b == '\r') {
                        if (a >= 2) {
                            break;
                        }
                    } else {
                        a++;
                    }
                }
                // Reads from the stopping byte to the end, so that break is included: the example
                // above yields "\ncd\n"; if no qualifying break is met, pos reaches 0 and the
                // whole file is returned.
                raf.seek(pos);
                byte[] bytes = new byte[(int) (len - pos)];
                raf.read(bytes);
                // A null charset decodes with the platform default.
                if (charset == null) {
                    return new String(bytes);
                } else {
                    return new String(bytes, charset);
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw new HiException(e);
        } catch (IOException e) {
            e.printStackTrace();
            throw new HiException(e);
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    throw new HiException(e);
                }
            }
        }
    }

    /**
     * 读取文件除最后一行外的数据
     *
     * @param path
     *            文件全路径
     * @param charset
     *            字节编码
     * @return
     * @throws HiException
     */
    public static String readNoLastLine(String path, String charset) throws HiException {
        File file = new File(path);
        if (!file.exists() || file.isDirectory() || !file.canRead()) {
            return null;
        }
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(file, "r");
            long len = raf.length();
            if (len == 0L) {
                return "";
            } else {
                long pos = len - 1;
                int a = 0; // 已读到的非换行字节数
                while (pos > 0) {
                    pos--;
                    raf.seek(pos);
                    byte b = raf.readByte();
                    if (b == '\n' || b == '\r') {
                        if (a >= 2) {
                            break;
                        }
                    } else {
                        a++;
                    }
                }
                if (pos == 0) {
                    raf.seek(0);
                }
                // Reads bytes 0 through pos inclusive, keeping the break where the scan stopped:
                // "ab\ncd\n" yields "ab\n"; for "abc" the scan runs down to pos 0 and only "a" is
                // returned.
                byte[] bytes = new byte[(int) (pos + 1)];
                raf.seek(0);
                raf.read(bytes);
                if (charset == null) {
                    return new String(bytes);
                } else {
                    return new String(bytes, charset);
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // This message carries the full path, where readLastLine wraps the exception alone.
            throw new HiException("File " + path + ", " + e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            throw new HiException(e);
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    throw new HiException(e);
                }
            }
        }
    }

    /**
     * 写文件
     *
     * @param dataStr
     * @param charset
     * @param uri
     * @throws HiException
     */
    public static void writeFile(String dataStr, String charset, String uri) throws HiException {
        byte[] data = null;
        try {
            // charset must name a supported encoding, otherwise the UnsupportedEncodingException
            // is wrapped in HiException before any file is touched.
            data = dataStr.getBytes(charset);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new HiException(e);
        }
        writeFile(data, uri);
    }

    /**
     * @param data
     * @param uri
     * @throws HiException
     */
    public static void writeFile(byte[] data, String uri) throws HiException {
        File file = new File(uri);
        FileOutputStream sw = null;
        try {
            // createNewFile makes no parent directories, unlike bytesToFile, so a missing parent
            // raises an IOException wrapped as HiException; an existing file is kept and then
            // overwritten by the non-append stream.
            file.createNewFile();
            sw = new FileOutputStream(file, false);
            sw.write(data);
        } catch (IOException e) {
            e.printStackTrace();
            throw new HiException(e);
        } finally {
            if (sw != null) {
                try {
                    sw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    throw new HiException(e);
                }
            }
        }
    }
}
