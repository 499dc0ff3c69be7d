/*
 * Replacement for the vendor certificate and crypto SDK (no published build is used): the client
 * context, one per application, that opens the soft key store (SoftKeyStore) the cert, crypto and
 * auth contexts work on.
 */
package cn.com.talvevo.mctk.common.init;

import android.content.Context;

import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.common.store.SoftKeyStore;

import java.io.IOException;

public class PNXClientContext {

	private static PNXClientContext instance;

	private final Context context;
	private SoftKeyStore keyStore;

	private PNXClientContext(Context context) {
		this.context = context;
	}

	/**
	 * The context of the application that context belongs to. A new application (e.g. a new
	 * test run) gets a new one.
	 *
	 * @param mode "0" is the only mode the app uses
	 */
	public static synchronized PNXClientContext getInstance(Context context, String mode) {
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		if (instance == null || instance.context != app) {
			instance = new PNXClientContext(app);
		}
		return instance;
	}

	/**
	 * Opens the key store, creating it on first use. There is one store, the soft store in the
	 * app's files, whatever the names ("SDKEY", "JITMODEL") say.
	 */
	public void initKeyStore(String keystore, String hardType) throws PNXClientException {
		getKeyStore();
	}

	/** The key store, opened on first use. */
	public synchronized SoftKeyStore getKeyStore() throws PNXClientException {
		if (keyStore == null) {
			try {
				keyStore = new SoftKeyStore(context);
			} catch (IOException e) {
				throw new PNXClientException(SoftKeyStore.ERR_STORE, "密钥库初始化失败", e);
			}
		}
		return keyStore;
	}
}
