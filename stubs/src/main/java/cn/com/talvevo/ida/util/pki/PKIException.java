/*
 * Replacement for the vendor certificate and crypto SDK (no published build is used): the checked
 * exception of the SDK's PKI utilities (ida.util.pki). Its message is the error code, followed by
 * the detail text when there is one.
 */
package cn.com.talvevo.ida.util.pki;

public class PKIException extends Exception {

	public PKIException(String errCode) {
		this(errCode, null, null);
	}

	public PKIException(String errCode, String errDetail) {
		this(errCode, errDetail, null);
	}

	public PKIException(String errCode, String errDetail, Throwable cause) {
		super(errDetail == null ? errCode : errCode + ": " + errDetail, cause);
	}
}
