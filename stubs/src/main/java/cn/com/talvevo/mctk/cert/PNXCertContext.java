/*
 * Replacement for the vendor certificate and crypto SDK (no published build is used): the factory
 * of the certificate functions, over the client context's key store.
 */
package cn.com.talvevo.mctk.cert;

import cn.com.talvevo.mctk.cert.support.CertSupport;
import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.common.init.PNXClientContext;

public class PNXCertContext {

	private final PNXClientContext client;

	private PNXCertContext(PNXClientContext client) {
		this.client = client;
	}

	public static PNXCertContext getInstance(PNXClientContext client) {
		return new PNXCertContext(client);
	}

	public CertSupport createCertSupport() throws PNXClientException {
		return new CertSupport(client.getKeyStore());
	}
}
