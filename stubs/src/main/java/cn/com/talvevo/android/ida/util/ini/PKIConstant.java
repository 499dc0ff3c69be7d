/*
 * Replacement for the vendor certificate and crypto SDK (no published build is used): the SDK's
 * global settings. Only the administrator (SO) password is set by the app, right before
 * CertSupport.unLockUserPin resets the user PIN.
 */
package cn.com.talvevo.android.ida.util.ini;

public class PKIConstant {

	/**
	 * Takes the administrator password for the next administrator unlock. The soft store keeps
	 * no administrator secret of its own, so any value is accepted and none is kept.
	 */
	public static void setJAdminPassword(String password) {
	}
}
