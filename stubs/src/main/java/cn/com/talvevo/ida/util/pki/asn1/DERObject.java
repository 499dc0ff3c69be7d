/*
 * Replacement for the vendor certificate and crypto SDK (no published build is used): part of its
 * old-style ASN.1 classes, kept for EDDSAParser and MOFSignedData. Each is a thin wrapper over the
 * Bouncy Castle ASN.1 object of the same meaning.
 */
package cn.com.talvevo.ida.util.pki.asn1;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;

/**
 * Any ASN.1 object. Objects read from BC come back as the matching subclass (DERSequence,
 * BERSequence, ASN1Set, DERTaggedObject, DEROctetString, DERInteger, DERObjectIdentifier), or as
 * a plain DERObject for other types.
 */
public class DERObject implements DEREncodable {

	final ASN1Primitive primitive;

	DERObject(ASN1Primitive primitive) {
		this.primitive = primitive;
	}

	public DERObject getDERObject() {
		return this;
	}

	/** Wraps a Bouncy Castle object in the matching class of this package. */
	public static DERObject wrap(ASN1Encodable obj) {
		ASN1Primitive p = obj.toASN1Primitive();
		if (p instanceof org.bouncycastle.asn1.BERSequence) {
			return new BERSequence((org.bouncycastle.asn1.ASN1Sequence) p);
		} else if (p instanceof org.bouncycastle.asn1.ASN1Sequence) {
			return new DERSequence((org.bouncycastle.asn1.ASN1Sequence) p);
		} else if (p instanceof org.bouncycastle.asn1.ASN1Set) {
			return new ASN1Set((org.bouncycastle.asn1.ASN1Set) p);
		} else if (p instanceof org.bouncycastle.asn1.ASN1TaggedObject) {
			return new DERTaggedObject((org.bouncycastle.asn1.ASN1TaggedObject) p);
		} else if (p instanceof org.bouncycastle.asn1.ASN1OctetString) {
			return new DEROctetString((org.bouncycastle.asn1.ASN1OctetString) p);
		} else if (p instanceof ASN1Integer) {
			return new DERInteger((ASN1Integer) p);
		} else if (p instanceof ASN1ObjectIdentifier) {
			return new DERObjectIdentifier((ASN1ObjectIdentifier) p);
		}
		return new DERObject(p);
	}

	/**
	 * The Bouncy Castle object behind obj, for a DEREncodable of this package; any other object
	 * is returned as it is, for Bouncy Castle's getInstance methods to judge.
	 */
	public static Object unwrap(Object obj) {
		if (obj instanceof DEREncodable) {
			return ((DEREncodable) obj).getDERObject().primitive;
		}
		return obj;
	}

	public boolean equals(Object o) {
		return o instanceof DERObject && primitive.equals(((DERObject) o).primitive);
	}

	public int hashCode() {
		return primitive.hashCode();
	}
}
