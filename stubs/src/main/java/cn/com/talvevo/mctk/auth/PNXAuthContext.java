/*
 * Replacement for the vendor certificate and crypto SDK (no published build is used): the factory
 * of the authentication functions, over the client context's key store.
 */
package cn.com.talvevo.mctk.auth;

import cn.com.talvevo.mctk.auth.manager.AuthAskSupport;
import cn.com.talvevo.mctk.auth.manager.AuthenticationSupport;
import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.common.init.PNXClientContext;

public class PNXAuthContext {

	private final PNXClientContext client;

	private PNXAuthContext(PNXClientContext client) {
		this.client = client;
	}

	public static PNXAuthContext getInstance(PNXClientContext client) {
		return new PNXAuthContext(client);
	}

	public AuthenticationSupport createAuthenticationSupport() throws PNXClientException {
		return new AuthenticationSupport(client.getKeyStore());
	}

	public AuthAskSupport createAuthAskSupport() throws PNXClientException {
		return new AuthAskSupport(client.getKeyStore());
	}
}
