/*
 * Replacement for the vendor certificate and crypto SDK (no published build is used): part of its
 * old-style ASN.1 classes, kept for EDDSAParser and MOFSignedData. Each is a thin wrapper over the
 * Bouncy Castle ASN.1 object of the same meaning.
 */
package cn.com.talvevo.ida.util.pki.asn1;

import java.util.Enumeration;

public abstract class ASN1Sequence extends DERObject {

	ASN1Sequence(org.bouncycastle.asn1.ASN1Sequence seq) {
		super(seq);
	}

	private org.bouncycastle.asn1.ASN1Sequence seq() {
		return (org.bouncycastle.asn1.ASN1Sequence) primitive;
	}

	public int size() {
		return seq().size();
	}

	public DEREncodable getObjectAt(int index) {
		return wrap(seq().getObjectAt(index));
	}

	/** The elements, each wrapped as by DERObject.wrap. */
	public Enumeration<DERObject> getObjects() {
		final Enumeration<?> en = seq().getObjects();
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
