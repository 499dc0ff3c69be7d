/*
 * Replacement for the vendor certificate and crypto SDK (no published build is used): the checked
 * exception of its signing, envelope and raw public-key operations (crypto.support). It carries
 * an error code and the description the app shows (getErrorDesc, also the message).
 */
package cn.com.talvevo.mctk.crypto.exception;

public class PNXCryptoException extends Exception {

	private final String errorCode;
	private final String errorDesc;

	public PNXCryptoException(String errorCode, String errorDesc) {
		this(errorCode, errorDesc, null);
	}

	public PNXCryptoException(String errorCode, String errorDesc, Throwable cause) {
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
