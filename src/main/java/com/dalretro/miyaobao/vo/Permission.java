/*
 * Parses the JSON carried by a scanned code into public fields and writes results back out as
 * JSON. Only url and uniqueId are required; every other key is read on its own and left null when
 * missing.
 */
package com.dalretro.miyaobao.vo;

import org.json.JSONException;
import org.json.JSONObject;

//扫描接收JSON，并发送JSON
public class Permission {
	public String url;//跳转URL
	public String uniqueId;//处理ID
	public String txt;//原文
	public String sign;//签名原文
	public String systemFlag;//应用系统标识
	public String busDes;//业务介绍
	public String sm2;//sm2（结果）
	public String rsa;//rsa（结果）
	public String secretType;//应用中需要签名的类型标识
	public String pubCert;//签名验签的公钥
	public String digestAlg;//签名摘要算法
	public String isBase64;
	
	public Permission(){
		
	}
	
	/**
	 * Throws JSONException when content is not a JSON object or lacks url or uniqueId.
	 */
	public Permission(String content) throws JSONException{
		JSONObject tokenObj = new JSONObject(content);
		url = tokenObj.getString("url");
		uniqueId = tokenObj.getString("uniqueId");

		// Each optional key has its own try block, so one missing key does not skip the rest.
		try {
			txt = tokenObj.getString("txt");
		} catch (JSONException e) {
		}
		try {
			sign = tokenObj.getString("sign");
		} catch (JSONException e) {
		}

		try {
			systemFlag = tokenObj.getString("systemFlag");
		} catch (JSONException e) {
		}

		try {
			busDes = tokenObj.getString("busDes");
		} catch (JSONException e) {
		}
		try {
			sm2 = tokenObj.getString("sm2");
		} catch (JSONException e) {
		}
		try {
			rsa = tokenObj.getString("rsa");
		} catch (JSONException e) {
		}
		try {
			secretType = tokenObj.getString("secretType");
		} catch (JSONException e) {
		}
		try {
			pubCert = tokenObj.getString("pubCert");
		} catch (JSONException e) {
		}
		try {
			digestAlg = tokenObj.getString("digestAlg");
		} catch (JSONException e) {
		}
		try {
			isBase64 = tokenObj.getString("isBase64");
		} catch (JSONException e) {
		}
	}
	
	@Override
	public String toString() {
		// systemFlag and busDes are not written. With org.json, putting a null value removes the
		// key, so unset fields are absent from the output.
		JSONObject object = new JSONObject();
		try {
			object.put("url", url);
			object.put("uniqueId", uniqueId);
			object.put("txt", txt);
			object.put("sign", sign);
			object.put("sm2", sm2);
			object.put("rsa", rsa);
			object.put("secretType", secretType);
			object.put("pubCert", pubCert);
			object.put("digestAlg", digestAlg);
			object.put("isBase64", isBase64);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object.toString();
	}
}
