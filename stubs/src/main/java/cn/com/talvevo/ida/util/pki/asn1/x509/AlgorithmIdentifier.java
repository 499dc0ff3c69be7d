/*
 * Replacement for the vendor certificate and crypto SDK (no published build is used): part of its
 * old-style ASN.1 classes, kept for EDDSAParser and MOFSignedData. Each is a thin wrapper over the
 * Bouncy Castle ASN.1 object of the same meaning.
 */
package cn.com.talvevo.ida.util.pki.asn1.x509;

import cn.com.talvevo.ida.util.pki.asn1.DEREncodable;
import cn.com.talvevo.ida.util.pki.asn1.DERObject;
import cn.com.talvevo.ida.util.pki.asn1.DERObjectIdentifier;

public class AlgorithmIdentifier implements DEREncodable {

	private final org.bouncycastle.asn1.x509.AlgorithmIdentifier algId;

	private AlgorithmIdentifier(org.bouncycastle.asn1.x509.AlgorithmIdentifier algId) {
		this.algId = algId;
	}

	public static AlgorithmIdentifier getInstance(Object obj) {
		if (obj == null || obj instanceof AlgorithmIdentifier) {
			return (AlgorithmIdentifier) obj;
		}
		return new AlgorithmIdentifier(org.bouncycastle.asn1.x509.AlgorithmIdentifier.getInstance(DERObject.unwrap(obj)));
	}

	public DERObjectIdentifier getObjectId() {
		return new DERObjectIdentifier(algId.getAlgorithm().getId());
	}

	public DERObject getDERObject() {
		return DERObject.wrap(algId);
	}
}
