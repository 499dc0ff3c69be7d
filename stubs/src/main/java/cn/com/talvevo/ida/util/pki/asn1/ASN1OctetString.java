/*
 * Replacement for the vendor certificate and crypto SDK (no published build is used): part of its
 * old-style ASN.1 classes, kept for EDDSAParser and MOFSignedData. Each is a thin wrapper over the
 * Bouncy Castle ASN.1 object of the same meaning.
 */
package cn.com.talvevo.ida.util.pki.asn1;

public abstract class ASN1OctetString extends DERObject {

	ASN1OctetString(org.bouncycastle.asn1.ASN1OctetString octets) {
		super(octets);
	}

	public static ASN1OctetString getInstance(ASN1TaggedObject obj, boolean explicit) {
		return new DEROctetString(org.bouncycastle.asn1.ASN1OctetString.getInstance(
				(org.bouncycastle.asn1.ASN1TaggedObject) obj.primitive, explicit));
	}

	public byte[] getOctets() {
		return ((org.bouncycastle.asn1.ASN1OctetString) primitive).getOctets();
	}
}
