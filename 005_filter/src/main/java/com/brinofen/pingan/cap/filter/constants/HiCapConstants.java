/*
 * Holds key and value pairs for a rejection reply in two forms, plain and SCA, each with a
 * response-code field and a message field.
 */
package com.brinofen.pingan.cap.filter.constants;

public class HiCapConstants {
	/**
	 * 应答码 -- 该银行渠道达到最大流量，稍后再试
	 */
	public static final String Filter_Rsp_Cd = "Rsp_Cd";
	/**
	 * Paired with the key in Filter_Rsp_Cd.
	 */
	public static final String Filter_Rsp_Cd_Val = "31";
	public static final String Filter_Rsp_Msg = "Rsp_Msg";
	public static final String Filter_Rsp_Msg_Val = "该银行渠道达到最大流量，稍后再试";
	
	/**
	 * 应答码 -- 该银行渠道达到最大流量，稍后再试（SCA）
	 */
	public static final String Filter_SCA_Rsp_Cd = "FRsp_Cd";
	/**
	 * The SCA form uses its own field names and code value.
	 */
	public static final String Filter_SCA_Rsp_Cd_Val = "F00001";
	public static final String Filter_SCA_Rsp_Msg = "FRsp_Msg";
	/**
	 * Same text as Filter_Rsp_Msg_Val.
	 */
	public static final String Filter_SCA_Rsp_Msg_Val = "该银行渠道达到最大流量，稍后再试";
	
}
