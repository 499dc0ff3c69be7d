/*
 * Type codes from a scan: "1" login, "2" sign, "3" seal.
 */
package com.dalretro.miyaobao.vo;

//扫码跳转函数type
public class FunctionIds {
	public static String DOLOGIN = "1";
	public static String DOSIGN = "2";
	public static String DOSEAL = "3";
}
