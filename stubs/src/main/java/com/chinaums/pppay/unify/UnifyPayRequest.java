/*
 * Stand-in for the China UMS unified payment plugin's UnifyPayRequest: the channel ("01" WeChat,
 * "02" Alipay) and the server's payment data.
 */
package com.chinaums.pppay.unify;

public class UnifyPayRequest {
	public String payChannel;
	public String payData;
}
