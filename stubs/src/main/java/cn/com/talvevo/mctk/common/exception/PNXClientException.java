/*
 * Replacement for the vendor certificate and crypto SDK (no published build is used): the checked
 * exception of its client context, key store opening and authentication calls (auth). It carries
 * an error code and the description the app shows (getErrorDesc, also the message).
 */
package cn.com.talvevo.mctk.common.exception;

public class PNXClientException extends Exception {

	private final String errorCode;
	private final String errorDesc;

	public PNXClientException(String errorCode, String errorDesc) {
		this(errorCode, errorDesc, null);
	}

	public PNXClientException(String errorCode, String errorDesc, Throwable cause) {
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
