/*
 * Stand-in for the vendor's authentication gateway (a sign-in service, not rebuilt) behind the
 * certificate and crypto SDK's QR-code log-in. It lets the app's code run:
 * - the QR text is read as comma-separated fields, the gateway address first (as ScanActivity
 *   reads it) and the flag of the application to log in to second; text without both is refused;
 * - QRAuth and authLogin check that the certificate is present and the PIN right, sign the QR
 *   code's fields (QRAuth) or the gateway address (authLogin) with the certificate's private key,
 *   as the credential the SDK would send, and the gateway accepts it;
 * - qrAuthorize is accepted only after a successful authLogin to the QR code's gateway in the same
 *   client context, else refused.
 */
package cn.com.talvevo.mctk.auth.manager;

import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.common.store.SoftKeyStore;
import cn.com.talvevo.mctk.common.util.CommonUtil;
import cn.com.talvevo.mctk.crypto.exception.PNXCryptoException;
import cn.com.talvevo.mctk.crypto.support.PKCS1Signer;

import java.nio.charset.StandardCharsets;

public class AuthAskSupport {

	private final SoftKeyStore store;
	/** The gateway of the last successful authLogin, null before one. */
	private String loggedInGateway;

	public AuthAskSupport(SoftKeyStore store) {
		this.store = store;
	}

	/** The fields of a gateway QR code: gateway address, application flag, and the rest. */
	private static String[] readQRcode(String qr) throws PNXClientException {
		String[] fields = qr == null ? new String[0] : qr.split(",");
		if (fields.length < 2 || CommonUtil.isEmpty(fields[0]) || CommonUtil.isEmpty(fields[1])) {
			throw new PNXClientException(SoftKeyStore.ERR_FORMAT, "二维码信息格式错误");
		}
		return fields;
	}

	/** Reads a scanned QR code; true when it is a gateway log-in code. */
	public boolean ScanedQRcode(String qr) throws PNXClientException {
		readQRcode(qr);
		return true;
	}

	/** The flag of the application the QR code logs in to. */
	public String GetAppNameFromQRStr(String qr) throws PNXClientException {
		return readQRcode(qr)[1].trim();
	}

	/** Logs in to the application of the QR code with a certificate (RSA certificates). */
	public boolean QRAuth(String qr, String alias, String pin, String extra) throws PNXClientException {
		sign(String.join(",", readQRcode(qr)), alias, pin);
		return true;
	}

	/** Authenticates with a certificate to the gateway at host:port (SM2 certificates). */
	public boolean authLogin(String host, int port, String alias, String pin) throws PNXClientException {
		sign(host + ":" + port, alias, pin);
		loggedInGateway = host;
		return true;
	}

	/** Logs in to the application of the QR code after authLogin. */
	public boolean qrAuthorize(String qr, String extra) throws PNXClientException {
		if (!readQRcode(qr)[0].equals(loggedInGateway)) {
			throw new PNXClientException(SoftKeyStore.ERR_UNSUPPORTED, "未通过认证网关的身份认证");
		}
		return true;
	}

	/** The credential sent to the gateway: data signed with the key of the certificate under alias. */
	private byte[] sign(String data, String alias, String pin) throws PNXClientException {
		PKCS1Signer signer = new PKCS1Signer(store);
		signer.setDigestAlg("SHA256");
		signer.setCertPwd(pin);
		try {
			return signer.sign(data.getBytes(StandardCharsets.UTF_8), alias);
		} catch (PNXCryptoException e) {
			throw new PNXClientException(e.getErrorCode(), e.getErrorDesc(), e);
		}
	}
}
