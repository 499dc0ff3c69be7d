/*
 * Replacement for the vendor certificate and crypto SDK (no published build is used): part of its
 * second copy of old-style ASN.1 classes (asn1Ext), kept for EDDSAParser. Each is a thin wrapper
 * over the Bouncy Castle ASN.1 object of the same meaning.
 */
package cn.com.talvevo.ida.util.pki.asn1Ext;

import java.io.IOException;

public class ASN1InputStream {

	private final org.bouncycastle.asn1.ASN1InputStream in;

	public ASN1InputStream(byte[] data) {
		in = new org.bouncycastle.asn1.ASN1InputStream(data);
	}

	/** The next object, or null at the end of the data. */
	public DERObject readObject() throws IOException {
		org.bouncycastle.asn1.ASN1Primitive p = in.readObject();
		return p == null ? null : DERObject.wrap(p);
	}

	public void close() throws IOException {
		in.close();
	}
}
