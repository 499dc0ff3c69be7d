/*
 * Replacement for the vendor certificate and crypto SDK (no published build is used): digital
 * envelopes, CMS EnvelopedData (DER). The content key is encrypted to each recipient's
 * certificate: RSA PKCS#1 v1.5 for RSA certificates, SM2 encryption (with SM3) for SM2 ones. The
 * content is encrypted with SM4-CBC ("sm4") or 3DES-CBC ("des3", "desede").
 */
package cn.com.talvevo.mctk.crypto.support;

import cn.com.talvevo.mctk.common.store.SoftKeyStore;
import cn.com.talvevo.mctk.common.store.SoftKeyStore.StoreException;
import cn.com.talvevo.mctk.crypto.exception.PNXCryptoException;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.KeyTransRecipientId;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.util.encoders.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

public class Enevlope {

	private final SoftKeyStore store;

	public Enevlope(SoftKeyStore store) {
		this.store = store;
	}

	/**
	 * Envelopes the UTF-8 bytes of plain.
	 *
	 * @param recipients aliases of certificates in the store, or certificates as Base64 of DER
	 * @param symAlg     "sm4", "des3" or "desede"
	 */
	public byte[] encrypt(String plain, String[] recipients, String symAlg) throws PNXCryptoException {
		ASN1ObjectIdentifier contentAlg;
		if ("sm4".equalsIgnoreCase(symAlg)) {
			contentAlg = GMObjectIdentifiers.sms4_cbc;
		} else if ("des3".equalsIgnoreCase(symAlg) || "desede".equalsIgnoreCase(symAlg)) {
			contentAlg = CMSAlgorithm.DES_EDE3_CBC;
		} else {
			throw new PNXCryptoException(SoftKeyStore.ERR_UNSUPPORTED, "不支持的对称算法：" + symAlg);
		}
		try {
			CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
			for (String recipient : recipients) {
				X509CertificateHolder cert = recipientCertificate(recipient);
				X509Certificate x509 = SoftKeyStore.toX509Certificate(cert);
				JceKeyTransRecipientInfoGenerator info = SoftKeyStore.isSM2(cert.getSubjectPublicKeyInfo())
						? new JceKeyTransRecipientInfoGenerator(x509, new AlgorithmIdentifier(GMObjectIdentifiers.sm2encrypt_with_sm3))
						: new JceKeyTransRecipientInfoGenerator(x509);
				generator.addRecipientInfoGenerator(info.setProvider(SoftKeyStore.BC));
			}
			return generator.generate(new CMSProcessableByteArray(plain.getBytes(StandardCharsets.UTF_8)),
					new JceCMSContentEncryptorBuilder(contentAlg).setProvider(SoftKeyStore.BC).build())
					.toASN1Structure().getEncoded(ASN1Encoding.DER);
		} catch (StoreException e) {
			throw new PNXCryptoException(e.getCode(), e.getMessage(), e);
		} catch (GeneralSecurityException | CMSException | IOException e) {
			throw new PNXCryptoException(SoftKeyStore.ERR_CRYPTO, "加密失败", e);
		}
	}

	private X509CertificateHolder recipientCertificate(String recipient) throws StoreException, PNXCryptoException {
		X509CertificateHolder cert = store.findCertificate(recipient);
		if (cert != null) {
			return cert;
		}
		try {
			return new X509CertificateHolder(Base64.decode(recipient));
		} catch (IOException | RuntimeException e) {
			throw new PNXCryptoException(SoftKeyStore.ERR_NO_CERT, "证书不存在", e);
		}
	}

	/**
	 * Opens an envelope addressed to the certificate stored under alias.
	 */
	public byte[] decrypt(byte[] envelope, String alias, String pin) throws PNXCryptoException {
		try {
			X509CertificateHolder cert = store.certificate(alias);
			RecipientInformation recipient = new CMSEnvelopedData(envelope).getRecipientInfos()
					.get(new KeyTransRecipientId(cert.getIssuer(), cert.getSerialNumber()));
			if (recipient == null) {
				throw new PNXCryptoException(SoftKeyStore.ERR_NO_CERT, "该数字信封不是发给此证书的");
			}
			return recipient.getContent(new JceKeyTransEnvelopedRecipient(store.privateKey(alias, pin)).setProvider(SoftKeyStore.BC));
		} catch (StoreException e) {
			throw new PNXCryptoException(e.getCode(), e.getMessage(), e);
		} catch (CMSException | RuntimeException e) {
			throw new PNXCryptoException(SoftKeyStore.ERR_CRYPTO, "解密失败", e);
		}
	}
}
