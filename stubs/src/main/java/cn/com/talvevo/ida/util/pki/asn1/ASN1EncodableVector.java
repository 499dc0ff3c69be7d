/*
 * Replacement for the vendor certificate and crypto SDK (no published build is used): part of its
 * old-style ASN.1 classes, kept for EDDSAParser and MOFSignedData. Each is a thin wrapper over the
 * Bouncy Castle ASN.1 object of the same meaning.
 */
package cn.com.talvevo.ida.util.pki.asn1;

public class ASN1EncodableVector {

	final org.bouncycastle.asn1.ASN1EncodableVector vector = new org.bouncycastle.asn1.ASN1EncodableVector();

	public void add(DEREncodable obj) {
		vector.add(obj.getDERObject().primitive);
	}
}
