/*
 * Replacement for the vendor certificate and crypto SDK (no published build is used): a key as
 * encoded bytes with a type name, e.g. "SM2_Public" with SubjectPublicKeyInfo DER.
 */
package cn.com.talvevo.ida.util.pki.cipher;

public class JKey {

	private final String keyType;
	private final byte[] key;

	public JKey(String keyType, byte[] key) {
		this.keyType = keyType;
		this.key = key;
	}

	public String getKeyType() {
		return keyType;
	}

	public byte[] getKey() {
		return key;
	}
}
