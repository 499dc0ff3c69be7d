/*
 * Replacement for the vendor certificate and crypto SDK (no published build is used): part of its
 * old-style ASN.1 classes, kept for EDDSAParser and MOFSignedData. Each is a thin wrapper over the
 * Bouncy Castle ASN.1 object of the same meaning.
 */
package cn.com.talvevo.ida.util.pki.asn1;

public class ASN1Set extends DERObject {

	ASN1Set(org.bouncycastle.asn1.ASN1Set set) {
		super(set);
	}

	public static ASN1Set getInstance(ASN1TaggedObject obj, boolean explicit) {
		return new ASN1Set(org.bouncycastle.asn1.ASN1Set.getInstance(
				(org.bouncycastle.asn1.ASN1TaggedObject) obj.primitive, explicit));
	}
}
