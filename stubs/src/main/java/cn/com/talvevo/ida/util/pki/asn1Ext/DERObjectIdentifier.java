/*
 * Replacement for the vendor certificate and crypto SDK (no published build is used): part of its
 * second copy of old-style ASN.1 classes (asn1Ext), kept for EDDSAParser. Each is a thin wrapper
 * over the Bouncy Castle ASN.1 object of the same meaning.
 */
package cn.com.talvevo.ida.util.pki.asn1Ext;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public class DERObjectIdentifier extends DERObject {

	DERObjectIdentifier(ASN1ObjectIdentifier oid) {
		super(oid);
	}

	public DERObjectIdentifier(String id) {
		super(new ASN1ObjectIdentifier(id));
	}

	public String getId() {
		return ((ASN1ObjectIdentifier) primitive).getId();
	}
}
