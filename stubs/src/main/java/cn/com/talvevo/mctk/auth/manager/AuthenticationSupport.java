/*
 * Replacement for the vendor certificate and crypto SDK (no published build is used): the
 * authentication credential a third-party app asks for (GATEWAY_LOGIN). It is a PKCS#7 signature
 * (CMS SignedData, content attached, signer certificate included, Base64) by the chosen
 * certificate over the JSON text {"systemFlag": ..., "time": <ms since 1970>, "nonce": <32 hex
 * digits>}; the receiver checks the signature and the time and keeps the nonce against replays.
 */
package cn.com.talvevo.mctk.auth.manager;

import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.common.store.SoftKeyStore;
import cn.com.talvevo.mctk.common.store.SoftKeyStore.StoreException;
import cn.com.talvevo.mctk.crypto.exception.PNXCryptoException;
import cn.com.talvevo.mctk.crypto.support.PKCS7Signer;

import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

public class AuthenticationSupport {

	private final SoftKeyStore store;
	private final SecureRandom random = new SecureRandom();

	public AuthenticationSupport(SoftKeyStore store) {
		this.store = store;
	}

	/**
	 * Signs a fresh credential for the app systemFlag with the certificate stored under alias.
	 */
	public String createAuthCredential(String alias, String pin, String systemFlag) throws PNXClientException {
		try {
			byte[] nonce = new byte[16];
			random.nextBytes(nonce);
			JSONObject credential = new JSONObject();
			credential.put("systemFlag", systemFlag);
			credential.put("time", System.currentTimeMillis());
			credential.put("nonce", Hex.toHexString(nonce));

			PKCS7Signer signer = new PKCS7Signer(store);
			signer.setSignType("ATTACH");
			signer.setDigestAlg(SoftKeyStore.isSM2(store.certificate(alias).getSubjectPublicKeyInfo()) ? "SM3" : "SHA256");
			signer.setCertPwd(pin);
			return Base64.toBase64String(signer.sign(credential.toString().getBytes(StandardCharsets.UTF_8), alias));
		} catch (StoreException e) {
			throw new PNXClientException(e.getCode(), e.getMessage(), e);
		} catch (PNXCryptoException e) {
			throw new PNXClientException(e.getErrorCode(), e.getErrorDesc(), e);
		} catch (JSONException e) {
			throw new PNXClientException(SoftKeyStore.ERR_FORMAT, "认证报文生成失败", e);
		}
	}
}
