/*
 * Replacement for the vendor certificate and crypto SDK (no published build is used): part of its
 * second copy of old-style ASN.1 classes (asn1Ext), kept for EDDSAParser. Each is a thin wrapper
 * over the Bouncy Castle ASN.1 object of the same meaning.
 */
package cn.com.talvevo.ida.util.pki.asn1Ext;

public abstract class ASN1TaggedObject extends DERObject {

	ASN1TaggedObject(org.bouncycastle.asn1.ASN1TaggedObject obj) {
		super(obj);
	}

	public static ASN1TaggedObject getInstance(Object obj) {
		if (obj instanceof ASN1TaggedObject) {
			return (ASN1TaggedObject) obj;
		}
		return new DERTaggedObject(org.bouncycastle.asn1.ASN1TaggedObject.getInstance(unwrap(obj)));
	}

	public int getTagNo() {
		return ((org.bouncycastle.asn1.ASN1TaggedObject) primitive).getTagNo();
	}
}
