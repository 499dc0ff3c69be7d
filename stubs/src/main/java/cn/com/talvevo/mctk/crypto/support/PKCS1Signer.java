/*
 * Replacement for the vendor certificate and crypto SDK (no published build is used): raw
 * (PKCS#1) signatures with the keys of the soft key store. RSA keys sign PKCS#1 v1.5 with the set
 * digest (SHA1withRSA, SHA256withRSA); SM2 keys sign SM3withSM2 (default user id), the value a
 * DER SEQUENCE {r, s}. Set the digest and the PIN, then sign.
 */
package cn.com.talvevo.mctk.crypto.support;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.mctk.common.store.SoftKeyStore;
import cn.com.talvevo.mctk.common.store.SoftKeyStore.StoreException;
import cn.com.talvevo.mctk.crypto.exception.PNXCryptoException;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.X509EncodedKeySpec;

public class PKCS1Signer {

	private final SoftKeyStore store;
	private String digestAlg = "SHA1";
	private String certPwd;

	public PKCS1Signer(SoftKeyStore store) {
		this.store = store;
	}

	/** "SHA1", "SHA256" or "SM3"; SM2 keys always use SM3. */
	public void setDigestAlg(String digestAlg) {
		this.digestAlg = digestAlg;
	}

	/** The user PIN that unlocks the signing key. */
	public void setCertPwd(String certPwd) {
		this.certPwd = certPwd;
	}

	/** Signs data with the key of the certificate stored under alias. */
	public byte[] sign(byte[] data, String alias) throws PNXCryptoException {
		try {
			X509CertificateHolder cert = store.certificate(alias);
			Signature signature = Signature.getInstance(
					SoftKeyStore.signatureAlgorithm(cert.getSubjectPublicKeyInfo(), digestAlg), SoftKeyStore.BC);
			signature.initSign(store.privateKey(alias, certPwd));
			signature.update(data);
			return signature.sign();
		} catch (StoreException e) {
			throw new PNXCryptoException(e.getCode(), e.getMessage(), e);
		} catch (GeneralSecurityException e) {
			throw new PNXCryptoException(SoftKeyStore.ERR_CRYPTO, "签名失败", e);
		}
	}

	/** Checks a signature with the certificate stored under alias. */
	public boolean verify(byte[] data, byte[] sig, String alias) throws PNXCryptoException {
		try {
			return verify(data, sig, store.certificate(alias).getSubjectPublicKeyInfo());
		} catch (StoreException e) {
			throw new PNXCryptoException(e.getCode(), e.getMessage(), e);
		}
	}

	/**
	 * Checks a signature with the public key of a certificate.
	 *
	 * @param cert the certificate DER (a SubjectPublicKeyInfo DER is taken too)
	 */
	public boolean verifyByPubKey(byte[] data, byte[] sig, byte[] cert) throws PNXCryptoException, PKIException {
		SubjectPublicKeyInfo key;
		try {
			ASN1Sequence seq = ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(cert));
			key = seq.size() == 2 ? SubjectPublicKeyInfo.getInstance(seq) : Certificate.getInstance(seq).getSubjectPublicKeyInfo();
		} catch (IOException | RuntimeException e) {
			throw new PKIException(SoftKeyStore.ERR_FORMAT, "证书格式错误", e);
		}
		return verify(data, sig, key);
	}

	private boolean verify(byte[] data, byte[] sig, SubjectPublicKeyInfo key) throws PNXCryptoException {
		try {
			PublicKey publicKey = KeyFactory.getInstance(SoftKeyStore.isSM2(key) ? "EC" : "RSA", SoftKeyStore.BC)
					.generatePublic(new X509EncodedKeySpec(key.getEncoded()));
			Signature signature = Signature.getInstance(SoftKeyStore.signatureAlgorithm(key, digestAlg), SoftKeyStore.BC);
			signature.initVerify(publicKey);
			signature.update(data);
			try {
				return signature.verify(sig);
			} catch (SignatureException e) {
				// a malformed signature value
				return false;
			}
		} catch (GeneralSecurityException | IOException e) {
			throw new PNXCryptoException(SoftKeyStore.ERR_CRYPTO, "验签失败", e);
		}
	}
}
