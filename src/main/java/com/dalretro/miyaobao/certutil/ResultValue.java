/*
 * Carries the fields of a server reply about a certificate request: a success flag, an operation
 * kind in feeflag, an error text, an auth code, a p7b value, a status and a subject. Instances
 * come from the setters, the six-field constructor or a JSON string.
 */
package com.dalretro.miyaobao.certutil;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultValue {

	private String flag;// true：成功 false：失败
	private String feeflag;// 1：新申请 2：变更 3：更新 4：补办 5：作废 6：解锁
	private String errorMsg;// 错误信息
	private String authcode;// 密钥注册/版本更新码
	private String p7b;

	private String certStatus;// 证书状态。

	private String certSubject;// p12证书主题到界面进行展示

	// 若flag的值为true，判断feeflag的值，做出相应的操作
	// 若flag的值为false，则提示errorMsg的值

	public String getFlag() {
		return flag;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}

	public String getCertStatus() {
		return certStatus;
	}

	public void setCertStatus(String certStatus) {
		this.certStatus = certStatus;
	}

	public String getAuthcode() {
		return authcode;
	}

	public void setAuthcode(String authcode) {
		this.authcode = authcode;
	}

	public String getFeeflag() {
		return feeflag;
	}

	public void setFeeflag(String feeflag) {
		this.feeflag = feeflag;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public String getP7b() {
		return p7b;
	}

	public void setP7b(String p7b) {
		this.p7b = p7b;
	}

	public String getCertSubject() {
		return certSubject;
	}

	public void setCertSubject(String certSubject) {
		this.certSubject = certSubject;
	}

	public ResultValue() {

	}

	/**
	 * certSubject is not among the parameters and stays null.
	 */
	public ResultValue(String flag, String feeflag, String errorMsg,
			String authcode, String p7b, String certStatus) {
		super();
		this.flag = flag;
		this.feeflag = feeflag;
		this.errorMsg = errorMsg;
		this.authcode = authcode;
		this.p7b = p7b;
		this.certStatus = certStatus;
	}

	/**
	 * Keys are read in order with getString, which throws for a missing key; the catch then leaves
	 * that field and all later ones null. For example, a reply without "p7b" fills flag through
	 * authcode but leaves p7b, certStatus and certSubject null.
	 */
	public ResultValue(String str) {
		try {
			JSONObject rValue = new JSONObject(str);
			this.flag = rValue.getString("flag");
			this.feeflag = rValue.getString("feeflag");
			this.errorMsg = rValue.getString("errorMsg");
			this.authcode = rValue.getString("authcode");
			this.p7b = rValue.getString("p7b");
			this.certStatus = rValue.getString("certStatus");
			this.certSubject = rValue.getString("certSubject");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
