/*
 * Replacement for the vendor certificate and crypto SDK (no published build is used): part of its
 * second copy of old-style ASN.1 classes (asn1Ext), kept for EDDSAParser. Each is a thin wrapper
 * over the Bouncy Castle ASN.1 object of the same meaning.
 */
package cn.com.talvevo.ida.util.pki.asn1Ext.x509;

import org.bouncycastle.asn1.ASN1Encoding;

import java.io.IOException;

public class SubjectPublicKeyInfo {

	private final org.bouncycastle.asn1.x509.SubjectPublicKeyInfo info;

	/** The key bytes become the contents of the subjectPublicKey BIT STRING. */
	public SubjectPublicKeyInfo(AlgorithmIdentifier algId, byte[] publicKey) {
		info = new org.bouncycastle.asn1.x509.SubjectPublicKeyInfo(algId.algId, publicKey);
	}

	/** The DER encoding, or null when it cannot be encoded. */
	public byte[] getDEREncoded() {
		try {
			return info.getEncoded(ASN1Encoding.DER);
		} catch (IOException e) {
			return null;
		}
	}
}
