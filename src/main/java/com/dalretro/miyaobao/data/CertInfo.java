/*
 * Holds one certificate's fields as strings plus two derived display values: setTime(String,
 * String) turns yyyyMMddHHmmss validity stamps into a date-range label and, through getGapCount,
 * into a count of days left until expiry. The other members are plain accessors. DBManager stores
 * only the serial, type, algorithm and idCard of an instance and rebuilds instances from those
 * columns, so the remaining fields live only in memory.
 */
package com.dalretro.miyaobao.data;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 证书信息 data
 * 
 */
public class CertInfo implements Serializable {
	// 时间段的String
	private String time = "";
	/**
	 * Days from today until notAfter, as a string. Unlike the other fields it starts null, and
	 * only setTime(String, String) fills it.
	 */
	private String validityDate;// 距过期天数

	// 证书ID 证书标识
	private String certSN = "";
	// 证书名
	private String certCN = "";
	// 证书状态
	private int certState = 0;
	// 证书类型
	private String certType = "";
	// 证书创建时间yyyyMMddHHmmss
	private String notBefore = "";
	// 证书过期时间 yyyyMMddHHmmss
	private String notAfter = "";
	// 证书的算法类型
	private String certAlg = "";
	// 证书密码
	private String certPwd = "";
	private String isPay = "";// 是否已支付
	private String idCard = "";// 用户ID

	private String whiteID = "";
	// 申请类型
	private String applyType = "";

	public String getCertPwd() {
		return certPwd;
	}

	public void setCertPwd(String certPwd) {
		this.certPwd = certPwd;
	}

	public String getNotAfter() {
		return notAfter;
	}

	public void setNotAfter(String notAfter) {
		this.notAfter = notAfter;
	}

	public String getNotBefore() {
		return notBefore;
	}

	public void setNotBefore(String notBefore) {
		this.notBefore = notBefore;
	}

	public String getCertAlg() {
		return certAlg;
	}

	public void setCertAlg(String certAlg) {
		this.certAlg = certAlg;
	}

	public String getCertSN() {
		return certSN;
	}

	public void setCertSN(String certSN) {
		this.certSN = certSN;
	}

	public String getCertType() {
		return certType;
	}

	public void setCertType(String certType) {
		this.certType = certType;
	}

	public String getCertCN() {
		return certCN;
	}

	public void setCertCN(String certCN) {
		this.certCN = certCN;
	}

	public int getCertState() {
		return certState;
	}

	public void setCertState(int certState) {
		this.certState = certState;
	}

	public String getTime() {
		return time;
	}

	public String getValidityDate() {
		return validityDate;
	}

	public void setValidityDate(String validityDate) {
		this.validityDate = validityDate;
	}

	public void setTime(String time) {
		this.time = time;
	}

	/**
	 * @return the isPay
	 */
	public String getIsPay() {
		return isPay;
	}

	/**
	 * @param isPay
	 *            the isPay to set
	 */
	public void setIsPay(String isPay) {
		this.isPay = isPay;
	}

	/**
	 * @return the idCard
	 */
	public String getIdCard() {
		return idCard;
	}

	/**
	 * @param idCard
	 *            the idCard to set
	 */
	public void setIdCard(String idCard) {
		this.idCard = idCard;
	}

	/**
	 * Builds time as yyyy/MM/dd至yyyy/MM/dd from the first eight characters of each stamp. It then
	 * parses notAfter and stores the day gap from now in validityDate. Exceptions are caught and
	 * ignored. A stamp shorter than eight characters leaves both fields unchanged. A notAfter that
	 * fails to parse after a valid label updates time but keeps the previous validityDate.
	 */
	public void setTime(String notbefore, String notAfter) {
		try {
			time = notbefore.substring(0, 4) + "/" + notbefore.substring(4, 6)
					+ "/" + notbefore.substring(6, 8) + "至"
					+ notAfter.substring(0, 4) + "/"
					+ notAfter.substring(4, 6) + "/"
					+ notAfter.substring(6, 8);
			// 设置证书过期天数
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
			// Only notAfter is parsed, with the full 14-digit pattern; notBefore is used only for
			// the label.
			Date endDate = format.parse(notAfter);
			Date now = new Date();
			validityDate = String.valueOf(getGapCount(now, endDate));
		} catch (Exception e) {
		}
	}

	/**
	 * 证书到期天数
	 * 
	 * @param startDate
	 * @param endDate
	 * @return
	 */
	public static int getGapCount(Date startDate, Date endDate) {
		// Counts whole calendar days between two instants in the default time zone. The result is
		// negative when endDate lies before startDate, and 0 when both fall on the same day.
		Calendar fromCalendar = Calendar.getInstance();
		fromCalendar.setTime(startDate);
		// Zeroing the time of day makes the count depend only on dates: 23:59 on one day to 00:01
		// two days later gives 2, not 1.
		fromCalendar.set(Calendar.HOUR_OF_DAY, 0);
		fromCalendar.set(Calendar.MINUTE, 0);
		fromCalendar.set(Calendar.SECOND, 0);
		fromCalendar.set(Calendar.MILLISECOND, 0);

		Calendar toCalendar = Calendar.getInstance();
		toCalendar.setTime(endDate);
		toCalendar.set(Calendar.HOUR_OF_DAY, 0);
		toCalendar.set(Calendar.MINUTE, 0);
		toCalendar.set(Calendar.SECOND, 0);
		toCalendar.set(Calendar.MILLISECOND, 0);

		// Divides the millisecond difference by 86,400,000 ms per day and casts to int; for
		// example, a 3-day span is 259,200,000 ms, giving 3.
		return (int) ((toCalendar.getTime().getTime() - fromCalendar.getTime()
				.getTime()) / (1000 * 60 * 60 * 24));
	}

	/**
	 * @return the whiteID
	 */
	public String getWhiteID() {
		return whiteID;
	}

	/**
	 * @param whiteID
	 *            the whiteID to set
	 */
	public void setWhiteID(String whiteID) {
		this.whiteID = whiteID;
	}

	/**
	 * @return the applyType
	 */
	public String getApplyType() {
		return applyType;
	}

	/**
	 * @param applyType
	 *            the applyType to set
	 */
	public void setApplyType(String applyType) {
		this.applyType = applyType;
	}
}
