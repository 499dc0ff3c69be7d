/*
 * Replacement for the vendor certificate and crypto SDK (no published build is used): part of its
 * second copy of old-style ASN.1 classes (asn1Ext), kept for EDDSAParser. Each is a thin wrapper
 * over the Bouncy Castle ASN.1 object of the same meaning.
 */
package cn.com.talvevo.ida.util.pki.asn1Ext;

import java.util.Enumeration;

public class ASN1Sequence extends DERObject {

	ASN1Sequence(org.bouncycastle.asn1.ASN1Sequence seq) {
		super(seq);
	}

	/** The elements, each wrapped as by DERObject.wrap. */
	public Enumeration<DERObject> getObjects() {
		final Enumeration<?> en = ((org.bouncycastle.asn1.ASN1Sequence) primitive).getObjects();
		return new Enumeration<DERObject>() {
			public boolean hasMoreElements() {
				return en.hasMoreElements();
			}

			public DERObject nextElement() {
				return wrap((org.bouncycastle.asn1.ASN1Encodable) en.nextElement());
			}
		};
	}
}
