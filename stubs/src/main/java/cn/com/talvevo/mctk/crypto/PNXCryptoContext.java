/*
 * Replacement for the vendor certificate and crypto SDK (no published build is used): the factory
 * of the signing, envelope and raw public-key functions, over the client context's key store.
 */
package cn.com.talvevo.mctk.crypto;

import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.common.init.PNXClientContext;
import cn.com.talvevo.mctk.crypto.support.Enevlope;
import cn.com.talvevo.mctk.crypto.support.PKCS1Signer;
import cn.com.talvevo.mctk.crypto.support.PKCS7Signer;
import cn.com.talvevo.mctk.crypto.support.SysCrypto;

public class PNXCryptoContext {

	private final PNXClientContext client;

	private PNXCryptoContext(PNXClientContext client) {
		this.client = client;
	}

	public static PNXCryptoContext getInstance(PNXClientContext client) {
		return new PNXCryptoContext(client);
	}

	public Enevlope createEnevlope() throws PNXClientException {
		return new Enevlope(client.getKeyStore());
	}

	public PKCS1Signer createPKCS1Signer() throws PNXClientException {
		return new PKCS1Signer(client.getKeyStore());
	}

	public PKCS7Signer createPKCS7Signer() throws PNXClientException {
		return new PKCS7Signer(client.getKeyStore());
	}

	public SysCrypto createSysCrypto() throws PNXClientException {
		return new SysCrypto(client.getKeyStore());
	}
}
