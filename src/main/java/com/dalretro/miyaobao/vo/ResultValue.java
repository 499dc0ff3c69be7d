/*
 * Result of a server call: a code and a message, plus optional jump and check addresses, either
 * built directly or parsed from a JSON reply.
 */
package com.dalretro.miyaobao.vo;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultValue {
	private String resultCode;
	private String msg;// 消息
	private String url;//中间页跳转地址
	private String checkurl;//解析地址用于后台签名解密
	private String system;
	
	public String getResultCode() {
		return resultCode;
	}

	public String getUrl() {
		return url;
	}
	
	public String getSystem() {
		return system;
	}

	public String getCheckurl() {
		return checkurl;
	}

	public void setResultCode(String resultCode) {
		this.resultCode = resultCode;
	}

	public String getErrMsg() {
		return msg;
	}

	public void setErrMsg(String errMsg) {
		this.msg = errMsg;
	}

	public ResultValue(String resultCode, String errMsg) {
		this.resultCode = resultCode;
		this.msg = errMsg;
	}

	public ResultValue() {
		
	}

	/**
	 * resultCode and msg are required and throw JSONException when missing.
	 */
	public ResultValue(String content) throws JSONException {
		JSONObject tokenObj = new JSONObject(content);
		resultCode = tokenObj.getString("resultCode");
		msg = tokenObj.getString("msg");
		// Both optional keys share one try block, so a missing url also leaves checkurl null, even
		// when checkurl is present.
		try {
			url = tokenObj.getString("url");
			checkurl = tokenObj.getString("checkurl");
		} catch (JSONException e) {
		}
		
	}

	@Override
	public String toString() {
		// Shows only the code and the message.
		return "ResultValue [resultCode=" + resultCode + ", errMsg=" + msg
				+ "]";
	}
}
