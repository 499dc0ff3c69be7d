/*
 * Replacement for the vendor certificate and crypto SDK (no published build is used): part of its
 * second copy of old-style ASN.1 classes (asn1Ext), kept for EDDSAParser. Each is a thin wrapper
 * over the Bouncy Castle ASN.1 object of the same meaning.
 */
package cn.com.talvevo.ida.util.pki.asn1Ext;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;

import java.io.IOException;

/**
 * Any ASN.1 object. Objects read from BC come back as the matching subclass (ASN1Sequence,
 * DERTaggedObject, DEROctetString, DERBitString, DERObjectIdentifier), or as a plain DERObject
 * for other types.
 */
public class DERObject {

	final ASN1Primitive primitive;

	DERObject(ASN1Primitive primitive) {
		this.primitive = primitive;
	}

	/** Parses one DER object from the bytes. */
	public static DERObject fromByteArray(byte[] data) throws IOException {
		return wrap(ASN1Primitive.fromByteArray(data));
	}

	/** Wraps a Bouncy Castle object in the matching class of this package. */
	public static DERObject wrap(ASN1Encodable obj) {
		ASN1Primitive p = obj.toASN1Primitive();
		if (p instanceof org.bouncycastle.asn1.ASN1Sequence) {
			return new ASN1Sequence((org.bouncycastle.asn1.ASN1Sequence) p);
		} else if (p instanceof org.bouncycastle.asn1.ASN1TaggedObject) {
			return new DERTaggedObject((org.bouncycastle.asn1.ASN1TaggedObject) p);
		} else if (p instanceof org.bouncycastle.asn1.ASN1OctetString) {
			return new DEROctetString((org.bouncycastle.asn1.ASN1OctetString) p);
		} else if (p instanceof ASN1BitString) {
			return new DERBitString((ASN1BitString) p);
		} else if (p instanceof ASN1ObjectIdentifier) {
			return new DERObjectIdentifier((ASN1ObjectIdentifier) p);
		}
		return new DERObject(p);
	}

	/**
	 * The Bouncy Castle object behind obj, for a DERObject of this package; any other object is
	 * returned as it is, for Bouncy Castle's getInstance methods to judge.
	 */
	public static Object unwrap(Object obj) {
		if (obj instanceof DERObject) {
			return ((DERObject) obj).primitive;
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
