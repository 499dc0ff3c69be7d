/*
 * Replacement for the vendor certificate and crypto SDK (no published build is used): an X.509
 * certificate read from DER or from Base64 text, parsed by Bouncy Castle.
 */
package cn.com.talvevo.ida.util.pki.cert;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.encoders.Base64;

import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

import java.io.IOException;

public class X509Cert {

	private final Certificate cert;

	/**
	 * @param certData the certificate as DER (it starts with a SEQUENCE tag, 0x30) or as the
	 *                 bytes of its Base64 text
	 */
	public X509Cert(byte[] certData) throws PKIException {
		try {
			byte[] der = certData[0] == 0x30 ? certData : Base64.decode(certData);
			cert = Certificate.getInstance(der);
		} catch (RuntimeException e) {
			throw new PKIException("8137", "certificate format error", e);
		}
	}

	/**
	 * The subject public key as SubjectPublicKeyInfo DER, typed "RSA_Public" or "SM2_Public".
	 */
	public JKey getPublicKey() throws PKIException {
		SubjectPublicKeyInfo info = cert.getSubjectPublicKeyInfo();
		AlgorithmIdentifier alg = info.getAlgorithm();
		String type;
		if (PKCSObjectIdentifiers.rsaEncryption.equals(alg.getAlgorithm())) {
			type = "RSA_Public";
		} else if (GMObjectIdentifiers.sm2p256v1.equals(alg.getParameters())) {
			type = "SM2_Public";
		} else {
			type = alg.getAlgorithm().getId() + "_Public";
		}
		try {
			return new JKey(type, info.getEncoded());
		} catch (IOException e) {
			throw new PKIException("8137", "public key encoding failed", e);
		}
	}
}
