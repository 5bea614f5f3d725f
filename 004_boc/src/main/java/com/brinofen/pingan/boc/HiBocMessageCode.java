/*
 * Holds the six-digit result codes that these handlers pass as the code of a thrown HiException:
 * 1xxxxx for general communication outcomes and 2xxxxx for encryption, compression, digest and
 * size failures.
 */
package com.brinofen.pingan.boc;

public class HiBocMessageCode {
	public static final String COMM_SUCC = "000000";
	public static final String COMM_FAIL = "999999";
	public static final String COMM_NO_PARAMSET = "100001";
	public static final String COMM_IOEXCEPT = "100002";
	public static final String COMM_FILENOTFOUNDEXCEPTION = "100003";

	public static final String DES_ENCRYPT_FAIL = "200001";
	public static final String DES_DECRYPT_FAIL = "200002";
	public static final String DEFLATE_FAIL = "200003";
	public static final String INFLATE_FAIL = "200004";
	public static final String MD5_FAIL = "200005";
	public static final String STREAM_BIG = "200006";
}
