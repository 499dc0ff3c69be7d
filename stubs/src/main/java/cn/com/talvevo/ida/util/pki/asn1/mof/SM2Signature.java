/*
 * Replacement for the vendor certificate and crypto SDK (no published build is used): part of its
 * old-style ASN.1 classes, kept for EDDSAParser and MOFSignedData. Each is a thin wrapper over the
 * Bouncy Castle ASN.1 object of the same meaning.
 */
package cn.com.talvevo.ida.util.pki.asn1.mof;

import cn.com.talvevo.ida.util.pki.asn1.DEREncodable;
import cn.com.talvevo.ida.util.pki.asn1.DERObject;

/**
 * An SM2 signature value, SEQUENCE { r INTEGER, s INTEGER }.
 */
public class SM2Signature implements DEREncodable {

	private final org.bouncycastle.asn1.ASN1Sequence seq;

	private SM2Signature(org.bouncycastle.asn1.ASN1Sequence seq) {
		this.seq = seq;
	}

	public static SM2Signature getInstance(Object obj) {
		if (obj == null || obj instanceof SM2Signature) {
			return (SM2Signature) obj;
		}
		return new SM2Signature(org.bouncycastle.asn1.ASN1Sequence.getInstance(DERObject.unwrap(obj)));
	}

	public DERObject getDERObject() {
		return DERObject.wrap(seq);
	}
}
