/*
 * Holds one certificate for a selection list, together with its server-side type, whitelist id and
 * status. The entry is fixed at construction and has no setter. Each accessor that reads the entry
 * returns a placeholder when it is null: "无证书" for the subject and an empty string for the rest.
 */
package com.dalretro.miyaobao.vo;

import cn.com.talvevo.mctk.cert.pojo.CertEntry;

import java.text.SimpleDateFormat;

public class PNXSelectCertItem {
	private CertEntry certEntry = null;// 证书实例
	private String certType;// 证书类型
	private String whiteId;// 证书白名单标识
	private String certStatus;// 该证书在服务器上的状态
	private boolean isChange = false;// 该证书在服务器上的状态是否有变化

	public PNXSelectCertItem() {
		super();
		this.certEntry = null;
	}

	/**
	 * Accepts null, which gives the same placeholder behaviour as the no-argument constructor.
	 */
	public PNXSelectCertItem(CertEntry certEntry) {
		super();
		this.certEntry = certEntry;
	}

	public String getCertType() {
		return certType;
	}

	public void setCertType(String certType) {
		this.certType = certType;
	}

	public String getWhiteId() {
		return whiteId;
	}

	public void setWhiteId(String whiteId) {
		this.whiteId = whiteId;
	}

	public String getCertStatus() {
		return certStatus;
	}

	public void setCertStatus(String certStatus) {
		this.certStatus = certStatus;
	}

	public boolean getIsChange() {
		return isChange;
	}

	public void setIsChange(boolean isChange) {
		this.isChange = isChange;
	}

	public CertEntry getCertEntry() {
		return certEntry;
	}

	public String getSubject() {
		if (certEntry == null) {
			return "无证书";
		}
		return this.certEntry.getSubject();
	}

	public String getSerialNum() {
		if (certEntry == null) {
			return "";
		}
		// The serial number comes from the entry's string form, not a numeric one.
		return this.certEntry.getStringSerialNumber();
	}

	public String getAilas() {
		if (certEntry == null) {
			return "";
		}
		return certEntry.getAilas();
	}

	public String getIssuer() {
		if (certEntry == null) {
			return "";
		}
		return this.certEntry.getIssuer();
	}

	public String getCertAlg() {
		if (certEntry == null) {
			return "";
		}
		return this.certEntry.getKeyType();
	}

	/**
	 * Joins the validity dates in yyyy-MM-dd form as "有效期：<start>到<end>", using the device's
	 * default time zone.
	 */
	public String getTime() {
		if (certEntry == null) {
			return "";
		}
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		return "有效期：" + df.format(certEntry.getNotBefore()) + "到"
				+ df.format(certEntry.getNotAfter());
	}
	
	/**
	 * Unlike getTime, this includes the time of day to the second.
	 */
	public String getStartTime() {

		if (certEntry == null) {
			return "";
		}
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return df.format(certEntry.getNotBefore());
	}

	public String getEndTime() {

		if (certEntry == null) {
			return "";
		}
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return df.format(certEntry.getNotAfter());
	}
}
