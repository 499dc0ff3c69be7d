/*
 * Replacement for the vendor certificate and crypto SDK (no published build is used): DER parsing
 * for the SDK's old-style ASN.1 classes (pki.asn1), done by Bouncy Castle.
 */
package cn.com.talvevo.ida.util.pki;

import cn.com.talvevo.ida.util.pki.asn1.DERObject;

import org.bouncycastle.asn1.ASN1Primitive;

import java.io.IOException;

public class Parser {

	/**
	 * Parses one DER object from the bytes, e.g. a DERSequence for a SEQUENCE.
	 */
	public static DERObject writeBytes2DERObj(byte[] data) throws PKIException {
		try {
			return DERObject.wrap(ASN1Primitive.fromByteArray(data));
		} catch (IOException | RuntimeException e) {
			throw new PKIException("8137", "Constructing a DER object with a byte failed", e);
		}
	}
}
