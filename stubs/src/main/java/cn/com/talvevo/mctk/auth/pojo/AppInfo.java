/*
 * Replacement for the vendor certificate and crypto SDK (no published build is used): an
 * application registered with the authentication gateway.
 */
package cn.com.talvevo.mctk.auth.pojo;

public class AppInfo {

	private final String appname;
	private final String access_type;
	private final String alias;
	private final String appdesc;
	private final String url;

	public AppInfo(String appname, String access_type, String alias, String appdesc, String url) {
		this.appname = appname;
		this.access_type = access_type;
		this.alias = alias;
		this.appdesc = appdesc;
		this.url = url;
	}

	public String getAppname() {
		return appname;
	}

	public String getAccess_type() {
		return access_type;
	}

	/** The alias of the certificate the application is reached with. */
	public String getAlias() {
		return alias;
	}

	public String getAppdesc() {
		return appdesc;
	}

	public String getUrl() {
		return url;
	}
}
