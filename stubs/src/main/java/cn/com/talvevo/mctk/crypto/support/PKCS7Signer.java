/*
 * Replacement for the vendor certificate and crypto SDK (no published build is used): PKCS#7
 * (CMS SignedData, DER) signatures with the keys of the soft key store. The signer's certificate
 * goes in; the content is encapsulated ("ATTACH", the default) or left out ("DETACH"). RSA keys
 * sign with the set digest, SM2 keys SM3withSM2. Set the type, digest and PIN, then sign.
 */
package cn.com.talvevo.mctk.crypto.support;

import cn.com.talvevo.mctk.common.store.SoftKeyStore;
import cn.com.talvevo.mctk.common.store.SoftKeyStore.StoreException;
import cn.com.talvevo.mctk.crypto.exception.PNXCryptoException;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.Collection;

public class PKCS7Signer {

	private final SoftKeyStore store;
	private String signType = "ATTACH";
	private String digestAlg = "SHA1";
	private String certPwd;
	private byte[] plainData;

	public PKCS7Signer(SoftKeyStore store) {
		this.store = store;
	}

	/** "ATTACH" or "DETACH". */
	public void setSignType(String signType) {
		this.signType = signType;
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
			CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
			generator.addSignerInfoGenerator(
					new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider(SoftKeyStore.BC).build())
							.build(new JcaContentSignerBuilder(SoftKeyStore.signatureAlgorithm(cert.getSubjectPublicKeyInfo(), digestAlg))
									.setProvider(SoftKeyStore.BC).build(store.privateKey(alias, certPwd)), cert));
			generator.addCertificate(cert);
			boolean attach = !"DETACH".equalsIgnoreCase(signType);
			return generator.generate(new CMSProcessableByteArray(data), attach).getEncoded(ASN1Encoding.DER);
		} catch (StoreException e) {
			throw new PNXCryptoException(e.getCode(), e.getMessage(), e);
		} catch (OperatorCreationException | CMSException | IOException e) {
			throw new PNXCryptoException(SoftKeyStore.ERR_CRYPTO, "签名失败", e);
		}
	}

	/**
	 * Checks every signature of a SignedData with the certificates it holds. The content is
	 * the encapsulated one, or plain for a detached signature; getPlainDta returns it afterwards.
	 *
	 * @param plain the signed content of a detached signature, null for an attached one
	 */
	public boolean verify(byte[] signed, byte[] plain) throws PNXCryptoException {
		plainData = null;
		try {
			CMSSignedData cms = plain == null ? new CMSSignedData(signed)
					: new CMSSignedData(new CMSProcessableByteArray(plain), signed);
			if (cms.getSignedContent() == null) {
				return false;
			}
			plainData = (byte[]) cms.getSignedContent().getContent();
			Collection<SignerInformation> signers = cms.getSignerInfos().getSigners();
			if (signers.isEmpty()) {
				return false;
			}
			for (SignerInformation signer : signers) {
				@SuppressWarnings("unchecked")
				Collection<X509CertificateHolder> certs = cms.getCertificates().getMatches(signer.getSID());
				if (certs.isEmpty()) {
					return false;
				}
				try {
					if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(SoftKeyStore.BC)
							.build(certs.iterator().next()))) {
						return false;
					}
				} catch (CMSSignerDigestMismatchException e) {
					// the content is not the signed one
					return false;
				}
			}
			return true;
		} catch (CMSException | OperatorCreationException | CertificateException | RuntimeException e) {
			throw new PNXCryptoException(SoftKeyStore.ERR_FORMAT, "签名数据格式错误", e);
		}
	}

	/** The content checked by the last verify. */
	public byte[] getPlainDta() {
		return plainData;
	}
}
