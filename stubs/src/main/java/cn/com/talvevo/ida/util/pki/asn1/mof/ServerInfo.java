/*
 * Replacement for the vendor certificate and crypto SDK (no published build is used): part of its
 * old-style ASN.1 classes, kept for EDDSAParser and MOFSignedData. Each is a thin wrapper over the
 * Bouncy Castle ASN.1 object of the same meaning.
 */
package cn.com.talvevo.ida.util.pki.asn1.mof;

import cn.com.talvevo.ida.util.pki.asn1.DEREncodable;
import cn.com.talvevo.ida.util.pki.asn1.DERObject;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;

/**
 * The server information element of MOFSignedData. Its inner fields are read by no code, so it is
 * kept as the ASN.1 object it was read from.
 */
public class ServerInfo implements DEREncodable {

	private final ASN1Primitive info;

	private ServerInfo(ASN1Primitive info) {
		this.info = info;
	}

	public static ServerInfo getInstance(Object obj) {
		if (obj == null || obj instanceof ServerInfo) {
			return (ServerInfo) obj;
		}
		Object bc = DERObject.unwrap(obj);
		if (bc instanceof ASN1Encodable) {
			return new ServerInfo(((ASN1Encodable) bc).toASN1Primitive());
		}
		throw new IllegalArgumentException("unknown object in factory for ServerInfo");
	}

	public DERObject getDERObject() {
		return DERObject.wrap(info);
	}
}
