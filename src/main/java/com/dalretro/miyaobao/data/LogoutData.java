/*
 * Holds one login record: logout URL, check URL, system text and a time label. DBManager writes
 * these records to the LogInfo table and reads them back. The ResultValue constructor stamps the
 * time from getNowTime. The no-argument constructor starts every field as empty text, and
 * DBManager.query then fills it through the setters.
 */
package com.dalretro.miyaobao.data;

import com.dalretro.miyaobao.vo.ResultValue;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LogoutData {

	private String logout_checkUrl;
	private String logout_url;
	private String system_info;
	private String systime;

	public LogoutData(String checkUrl, String url, String info, String time) {
		this.logout_checkUrl = checkUrl;
		this.logout_url = url;
		this.system_info = info;
		this.systime = time;
	}

	public LogoutData() {
		logout_url = "";
		system_info = "";
		systime = "";
		logout_checkUrl = "";
	}
	public LogoutData(ResultValue rsv) {
		logout_url = rsv.getUrl();
		system_info=rsv.getSystem();
		systime = getNowTime();
		logout_checkUrl = rsv.getCheckurl();
	}

	public void setLogout_url(String logout_url) {
		this.logout_url = logout_url;
	}

	public void setSystem_info(String system_info) {
		this.system_info = system_info;
	}

	public void setSystime(String systime) {
		this.systime = systime;
	}

	public void setLogout_checkUrl(String logout_checkUrl) {
		this.logout_checkUrl = logout_checkUrl;
	}

	public String getLogout_url() {
		return logout_url;
	}

	public String getSystem_info() {
		return system_info;
	}

	public String getSystime() {
		return systime;
	}

	public String getLogout_checkUrl() {
		return logout_checkUrl;
	}

	/**
	 * Produces 登录时间: followed by month-day and hour:minute in the default time zone. The label has
	 * no year, so two records made at the same moment a year apart get identical labels.
	 */
	String getNowTime(){
		SimpleDateFormat sdf=new SimpleDateFormat("MM-dd HH:mm");
		Date date=new Date();        
		return "登录时间:"+sdf.format(date);
	}
}
