/*
 * Replacement for the vendor certificate and crypto SDK (no published build is used): part of its
 * old-style ASN.1 classes, kept for EDDSAParser and MOFSignedData. Each is a thin wrapper over the
 * Bouncy Castle ASN.1 object of the same meaning.
 */
package cn.com.talvevo.ida.util.pki.asn1.ed;

import cn.com.talvevo.ida.util.pki.asn1.DERObjectIdentifier;

import org.bouncycastle.asn1.edec.EdECObjectIdentifiers;

public interface EDObjectIdentifiers {

	DERObjectIdentifier id_X25519 = new DERObjectIdentifier(EdECObjectIdentifiers.id_X25519.getId());
	DERObjectIdentifier id_X448 = new DERObjectIdentifier(EdECObjectIdentifiers.id_X448.getId());
	DERObjectIdentifier id_Ed25519 = new DERObjectIdentifier(EdECObjectIdentifiers.id_Ed25519.getId());
	DERObjectIdentifier id_Ed448 = new DERObjectIdentifier(EdECObjectIdentifiers.id_Ed448.getId());
}
