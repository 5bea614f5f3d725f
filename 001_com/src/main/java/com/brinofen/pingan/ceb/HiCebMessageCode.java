/*
 * String message codes that are paired with HiException. Codes that begin with 1 cover general
 * parameter and file errors. Codes that begin with 2 cover DES, DEFLATE, INFLATE, MD5 and
 * unpacking failures. Both cap handlers throw MD5_FAIL when computing or checking a digest fails.
 */
package com.brinofen.pingan.ceb;

/**
 * Each code is a six-digit string, and the text next to each one gives its meaning.
 */
public class HiCebMessageCode {
	/** 000000    正常 */
	public final static String COMM_SUCC = "000000";
	/** 999999    失败 */
	public final static String COMM_FAIL = "999999";
	/** 100001    获取参数失败 */
	public final static String COMM_NO_PARAMSET = "100001";
	/** 100002    流异常 */
	public final static String COMM_IOEXCEPT = "100002";
	/** 100003    文件不存在 */
	public final static String COMM_FILENOTFOUNDEXCEPTION = "100003";
	/** 200001    DES_ENCRYPT 失败 */
	public final static String DES_ENCRYPT_FAIL = "200001";
	/** 200002    DES_DECRYPT 失败 */
	public final static String DES_DECRYPT_FAIL = "200002";
	/** 200003    DEFLATE 失败 */
	public final static String DEFLATE_FAIL = "200003";
	/** 200004    INFLATE 失败 */
	public final static String INFLATE_FAIL = "200004";
	/** 200005    MD5 失败 */
	public final static String MD5_FAIL = "200005";
	/** 200006    拆包失败 */
	public final static String STREAM_BIG = "200006";

}
