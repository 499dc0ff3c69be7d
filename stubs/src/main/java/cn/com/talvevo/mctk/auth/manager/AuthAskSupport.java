/*
 * Replacement for the vendor certificate and crypto SDK (no published build is used): the QR-code
 * log-in through the vendor's authentication gateway.
 *
 * The gateway's protocol (what a QR code carries, what is sent to the gateway and how it answers)
 * is not shown anywhere in the app, so only what the callers can check is done:
 * - the QR text is read as comma-separated fields, the gateway address first (as ScanActivity
 *   reads it) and the flag of the application to log in to second; text without both is refused;
 * - QRAuth and authLogin check the certificate and its PIN, and then fail with
 *   PNXClientException, since the gateway messages are unknown; qrAuthorize reads the QR text and
 *   fails the same way.
 */
package cn.com.talvevo.mctk.auth.manager;

import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.common.store.SoftKeyStore;
import cn.com.talvevo.mctk.common.store.SoftKeyStore.StoreException;
import cn.com.talvevo.mctk.common.util.CommonUtil;

public class AuthAskSupport {

	private static final String DESC_UNSUPPORTED = "不支持该认证网关的登录协议";

	private final SoftKeyStore store;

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
		readQRcode(qr);
		checkCert(alias, pin);
		throw new PNXClientException(SoftKeyStore.ERR_UNSUPPORTED, DESC_UNSUPPORTED);
	}

	/** Authenticates with a certificate to the gateway at host:port (SM2 certificates). */
	public boolean authLogin(String host, int port, String alias, String pin) throws PNXClientException {
		checkCert(alias, pin);
		throw new PNXClientException(SoftKeyStore.ERR_UNSUPPORTED, DESC_UNSUPPORTED);
	}

	/** Logs in to the application of the QR code after authLogin. */
	public boolean qrAuthorize(String qr, String extra) throws PNXClientException {
		readQRcode(qr);
		throw new PNXClientException(SoftKeyStore.ERR_UNSUPPORTED, DESC_UNSUPPORTED);
	}

	private void checkCert(String alias, String pin) throws PNXClientException {
		try {
			store.certificate(alias);
			if (!store.checkPin(pin)) {
				throw new PNXClientException(SoftKeyStore.ERR_PIN, SoftKeyStore.DESC_PIN);
			}
		} catch (StoreException e) {
			throw new PNXClientException(e.getCode(), e.getMessage(), e);
		}
	}
}
