/*
 * Replacement for the vendor certificate and crypto SDK (no published build is used): the checked
 * exception of its certificate and key store operations (CertSupport). It carries an error code
 * and the description the app shows (getErrorDesc, also the message).
 */
package cn.com.talvevo.mctk.cert.exception;

public class PNXCertException extends Exception {

	private final String errorCode;
	private final String errorDesc;

	public PNXCertException(String errorCode, String errorDesc) {
		this(errorCode, errorDesc, null);
	}

	public PNXCertException(String errorCode, String errorDesc, Throwable cause) {
		super(errorDesc, cause);
		this.errorCode = errorCode;
		this.errorDesc = errorDesc;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getErrorDesc() {
		return errorDesc;
	}
}
