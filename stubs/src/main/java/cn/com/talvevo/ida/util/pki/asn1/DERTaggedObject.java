/*
 * Replacement for the vendor certificate and crypto SDK (no published build is used): part of its
 * old-style ASN.1 classes, kept for EDDSAParser and MOFSignedData. Each is a thin wrapper over the
 * Bouncy Castle ASN.1 object of the same meaning.
 */
package cn.com.talvevo.ida.util.pki.asn1;

public class DERTaggedObject extends ASN1TaggedObject {

	DERTaggedObject(org.bouncycastle.asn1.ASN1TaggedObject obj) {
		super(obj);
	}

	public DERTaggedObject(boolean explicit, int tagNo, DEREncodable obj) {
		super(new org.bouncycastle.asn1.DERTaggedObject(explicit, tagNo, obj.getDERObject().primitive));
	}
}
