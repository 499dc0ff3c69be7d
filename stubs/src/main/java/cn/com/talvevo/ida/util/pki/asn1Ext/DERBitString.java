/*
 * Replacement for the vendor certificate and crypto SDK (no published build is used): part of its
 * second copy of old-style ASN.1 classes (asn1Ext), kept for EDDSAParser. Each is a thin wrapper
 * over the Bouncy Castle ASN.1 object of the same meaning.
 */
package cn.com.talvevo.ida.util.pki.asn1Ext;

import org.bouncycastle.asn1.ASN1BitString;

public class DERBitString extends DERObject {

	DERBitString(ASN1BitString bits) {
		super(bits);
	}

	public static DERBitString getInstance(ASN1TaggedObject obj, boolean explicit) {
		return new DERBitString(ASN1BitString.getInstance(
				(org.bouncycastle.asn1.ASN1TaggedObject) obj.primitive, explicit));
	}

	public byte[] getBytes() {
		return ((ASN1BitString) primitive).getBytes();
	}
}
