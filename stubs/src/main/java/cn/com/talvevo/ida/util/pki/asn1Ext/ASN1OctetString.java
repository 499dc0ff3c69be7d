/*
 * Replacement for the vendor certificate and crypto SDK (no published build is used): part of its
 * second copy of old-style ASN.1 classes (asn1Ext), kept for EDDSAParser. Each is a thin wrapper
 * over the Bouncy Castle ASN.1 object of the same meaning.
 */
package cn.com.talvevo.ida.util.pki.asn1Ext;

public abstract class ASN1OctetString extends DERObject {

	ASN1OctetString(org.bouncycastle.asn1.ASN1OctetString octets) {
		super(octets);
	}

	public static ASN1OctetString getInstance(Object obj) {
		if (obj instanceof ASN1OctetString) {
			return (ASN1OctetString) obj;
		}
		return new DEROctetString(org.bouncycastle.asn1.ASN1OctetString.getInstance(unwrap(obj)));
	}

	public byte[] getOctets() {
		return ((org.bouncycastle.asn1.ASN1OctetString) primitive).getOctets();
	}
}
