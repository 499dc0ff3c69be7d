/*
 * Replacement for the vendor certificate and crypto SDK (no published build is used): part of its
 * second copy of old-style ASN.1 classes (asn1Ext), kept for EDDSAParser. Each is a thin wrapper
 * over the Bouncy Castle ASN.1 object of the same meaning.
 */
package cn.com.talvevo.ida.util.pki.asn1Ext;

public class DERTaggedObject extends ASN1TaggedObject {

	DERTaggedObject(org.bouncycastle.asn1.ASN1TaggedObject obj) {
		super(obj);
	}
}
