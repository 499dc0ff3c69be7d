/*
 * Plain holder for a user's phone number, idCard, name and device details plus two flags, exposed
 * only through getters and setters with no checks. Every field starts non-null, so getters return
 * empty text, or "0" for the two flags, until a setter stores something else, including null.
 */
package com.dalretro.miyaobao.data;

public class UserInfo {
	private String phoneNum="";
	private String idCard="";
	private String userName="";
	private String deviceName="";
	private String deviceOsVersion="";
	private String deviceNum="";
	/**
	 * Defaults to "0"; this class never reads or interprets the value itself.
	 */
	private String useFaceVerify="0";//是否启用人脸识别
	/**
	 * Starts at "0" like useFaceVerify; only setIsTurn changes it.
	 */
	private String isTurn="0";
	// 获取phoneNum
	public String getPhoneNum() {
		return phoneNum;
	}
	// 获取idCard
	public String getIdCard() {
		return idCard;
	}
	// 获取userName
	public String getUserName() {
		return userName;
	}
	// 设置userName
	public void setUserName(String userName) {
		this.userName = userName;
	}
	
	public String getDeviceName() {
		return deviceName;
	}
	
	public String getDeviceOsVersion() {
		return deviceOsVersion;
	}
	
	public String getDeviceNum() {
		return deviceNum;
	}
	
	
	/**
	 * @return the useFaceVerify
	 */
	public String getUseFaceVerify() {
		return useFaceVerify;
	}
	/**
	 * @return the isTurn
	 */
	public String getIsTurn() {
		return isTurn;
	}
	// 设置phoneNum
	public void setPhoneNum(String phoneNum) {
		this.phoneNum = phoneNum;
	}
	
	public void setIsTurn(String isTurn) {
		this.isTurn = isTurn;
	}
	// 设置idCard
	public void setIdCard(String idCard) {
		this.idCard = idCard;
	}
	// 设置deviceName
	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
	// 设置deviceOsVersion
	public void setDeviceOsVersion(String deviceOsVersion) {
		this.deviceOsVersion = deviceOsVersion;
	}
	// 设置deviceNum
	public void setDeviceNum(String deviceNum) {
		this.deviceNum = deviceNum;
	}
	/**
	 * @param useFaceVerify the useFaceVerify to set
	 */
	public void setUseFaceVerify(String useFaceVerify) {
		this.useFaceVerify = useFaceVerify;
	}
	

}
