/*
 * Serializable list entry built from an AppInfo, exposing its name, description, address and
 * access type.
 */
package com.dalretro.miyaobao.vo;

import cn.com.talvevo.mctk.auth.pojo.AppInfo;

import java.io.Serializable;

public class SelectAppItem implements Serializable {

	private static final long serialVersionUID = -1313455762854552171L;
	public String name;
	public String desc;
	public String url;
	public String alias;//别名
	public String context;//前缀
	public String accessType;//本应用访问方式 1-正向,2-反向
	public String proxyUrl;
	public boolean isRDPApp;//是否远程应用

	/**
	 * The empty-string defaults are replaced by AppInfo values, which may be null. A null
	 * description becomes "描述: ", and context is copied from the URL only for reverse access.
	 */
	public SelectAppItem(AppInfo ai) {
		isRDPApp = false;
		name = "";
		desc = "";
		url = "";
		alias = "";
		context = "";
		accessType = "";
		proxyUrl = "";
		name = ai.getAppname();
		accessType = ai.getAccess_type();
		alias = ai.getAlias();
		desc = "描述:";
		desc += (ai.getAppdesc() == null ? " " : ai.getAppdesc());
		url = ai.getUrl();
		if (isReverse()) {
			context = ai.getUrl();
		}
	}

	public boolean isReverse() {
		return accessType.equals("2");
	}

	public boolean isForward() {
		return accessType.equals("1");
	}
}
