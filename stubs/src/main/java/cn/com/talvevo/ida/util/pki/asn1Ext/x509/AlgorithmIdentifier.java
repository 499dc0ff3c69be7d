/*
 * Replacement for the vendor certificate and crypto SDK (no published build is used): part of its
 * second copy of old-style ASN.1 classes (asn1Ext), kept for EDDSAParser. Each is a thin wrapper
 * over the Bouncy Castle ASN.1 object of the same meaning.
 */
package cn.com.talvevo.ida.util.pki.asn1Ext.x509;

import cn.com.talvevo.ida.util.pki.asn1Ext.DERObject;
import cn.com.talvevo.ida.util.pki.asn1Ext.DERObjectIdentifier;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public class AlgorithmIdentifier {

	final org.bouncycastle.asn1.x509.AlgorithmIdentifier algId;

	private AlgorithmIdentifier(org.bouncycastle.asn1.x509.AlgorithmIdentifier algId) {
		this.algId = algId;
	}

	/** An identifier with the algorithm only, no parameters. */
	public AlgorithmIdentifier(DERObjectIdentifier objectId) {
		this(new org.bouncycastle.asn1.x509.AlgorithmIdentifier(new ASN1ObjectIdentifier(objectId.getId())));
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
}
