/*
 * Replacement for the vendor certificate and crypto SDK (no published build is used): part of its
 * old-style ASN.1 classes, kept for EDDSAParser and MOFSignedData. Each is a thin wrapper over the
 * Bouncy Castle ASN.1 object of the same meaning.
 */
package cn.com.talvevo.ida.util.pki.asn1;

public class BERSequence extends ASN1Sequence {

	BERSequence(org.bouncycastle.asn1.ASN1Sequence seq) {
		super(seq);
	}

	public BERSequence(ASN1EncodableVector v) {
		super(new org.bouncycastle.asn1.BERSequence(v.vector));
	}
}
