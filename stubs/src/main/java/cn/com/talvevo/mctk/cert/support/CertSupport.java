/*
 * Replacement for the vendor certificate and crypto SDK (no published build is used): the
 * certificate functions of the soft key store (SoftKeyStore): the store-wide user PIN, key pairs
 * with their PKCS#10 requests, importing the issued certificate, listing and deleting.
 *
 * The CA issues one certificate per request, which serves for signing and encryption, so the
 * double-certificate fields of importCertWithP7b (doubleP7b, the encrypted private and session
 * keys, sessionKeyAlg) come empty and are not read.
 */
package cn.com.talvevo.mctk.cert.support;

import cn.com.talvevo.mctk.cert.exception.PNXCertException;
import cn.com.talvevo.mctk.cert.pojo.CertEntry;
import cn.com.talvevo.mctk.common.store.SoftKeyStore;
import cn.com.talvevo.mctk.common.store.SoftKeyStore.StoreException;
import cn.com.talvevo.mctk.common.util.CommonUtil;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.encoders.Base64;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CertSupport {

	private final SoftKeyStore store;

	public CertSupport(SoftKeyStore store) {
		this.store = store;
	}

	/**
	 * Checks the store's user PIN; a wrong one is refused with PNXCertException, whose
	 * errorDesc ("证书PIN码错误") the callers show.
	 *
	 * @param container unused: the store has one PIN for all its keys
	 * @return true for the right PIN
	 */
	public boolean verifyPwd(String container, String pin) throws PNXCertException {
		try {
			if (!store.checkPin(pin)) {
				throw new StoreException(SoftKeyStore.ERR_PIN, SoftKeyStore.DESC_PIN, null);
			}
			return true;
		} catch (StoreException e) {
			throw new PNXCertException(e.getCode(), e.getMessage(), e);
		}
	}

	/**
	 * Generates a key pair in the store, pending until importCertWithP7b brings its certificate,
	 * and returns its PKCS#10 request as Base64 of the DER. While the store holds no certificate,
	 * pin becomes the store's user PIN; otherwise it must be that PIN.
	 *
	 * @param subject the subject DN, e.g. "CN=张三,OU=110101199003071234,O=个人用户,C=CN"
	 * @param keyBits the RSA key size; unused for SM2
	 * @param alg     "RSA" (signed SHA256withRSA) or "SM2" (sm2p256v1, signed SM3withSM2)
	 */
	public String requestP10WitchCredential(String subject, String pin, int keyBits, String alg) throws PNXCertException {
		try {
			boolean adopt = checkOrAdoptPin(pin);
			KeyPairGenerator generator;
			String signatureAlg;
			if ("RSA".equalsIgnoreCase(alg)) {
				generator = KeyPairGenerator.getInstance("RSA", SoftKeyStore.BC);
				generator.initialize(keyBits);
				signatureAlg = "SHA256withRSA";
			} else if ("SM2".equalsIgnoreCase(alg)) {
				generator = KeyPairGenerator.getInstance("EC", SoftKeyStore.BC);
				generator.initialize(new ECGenParameterSpec("sm2p256v1"));
				signatureAlg = "SM3withSM2";
			} else {
				throw new PNXCertException(SoftKeyStore.ERR_UNSUPPORTED, "不支持的密钥算法：" + alg);
			}
			KeyPair keyPair = generator.generateKeyPair();
			PKCS10CertificationRequest request = new JcaPKCS10CertificationRequestBuilder(new X500Name(subject), keyPair.getPublic())
					.build(new JcaContentSignerBuilder(signatureAlg).setProvider(SoftKeyStore.BC).build(keyPair.getPrivate()));
			String p10 = Base64.toBase64String(request.getEncoded());
			store.addPendingKey(keyPair);
			if (adopt) {
				store.setPin(pin);
			}
			return p10;
		} catch (StoreException e) {
			throw new PNXCertException(e.getCode(), e.getMessage(), e);
		} catch (GeneralSecurityException | OperatorCreationException | IOException | RuntimeException e) {
			throw new PNXCertException(SoftKeyStore.ERR_CRYPTO, "产生证书请求失败", e);
		}
	}

	/**
	 * Imports the certificate issued for a pending key: of the certificates in p7b (Base64 of a
	 * CMS SignedData, certs-only), the one whose public key is that of a pending key is stored
	 * with it, under the key's alias. The PIN is checked as in requestP10WitchCredential.
	 *
	 * @return true when a certificate was stored, false when none matches a pending key
	 */
	public boolean importCertWithP7b(String pin, String alg, String p7b, String doubleP7b, String doubleEncryptedPrivateKey,
			String sessionKeyAlg, String doubleEncryptedSessionKey) throws PNXCertException {
		try {
			boolean adopt = checkOrAdoptPin(pin);
			Iterable<X509CertificateHolder> certs;
			try {
				certs = new CMSSignedData(Base64.decode(p7b)).getCertificates().getMatches(null);
			} catch (CMSException | RuntimeException e) {
				throw new PNXCertException(SoftKeyStore.ERR_FORMAT, "证书格式错误", e);
			}
			for (X509CertificateHolder cert : certs) {
				if (store.importCertificate(cert) != null) {
					if (adopt) {
						store.setPin(pin);
					}
					return true;
				}
			}
			return false;
		} catch (StoreException e) {
			throw new PNXCertException(e.getCode(), e.getMessage(), e);
		}
	}

	/**
	 * True when the store holds no certificate yet, so that pin may become its PIN; throws for a
	 * wrong PIN otherwise.
	 */
	private boolean checkOrAdoptPin(String pin) throws StoreException, PNXCertException {
		if (!store.hasCertificate() && !CommonUtil.isEmpty(pin)) {
			return true;
		}
		if (!store.checkPin(pin)) {
			throw new PNXCertException(SoftKeyStore.ERR_PIN, SoftKeyStore.DESC_PIN);
		}
		return false;
	}

	/**
	 * The certificates of the store (pending keys are left out), oldest first.
	 */
	public List<CertEntry> getCertList() throws PNXCertException {
		List<CertEntry> list = new ArrayList<CertEntry>();
		try {
			for (String alias : store.aliases()) {
				X509CertificateHolder cert = store.certificate(alias);
				CertEntry entry = new CertEntry();
				entry.setAilas(alias);
				entry.setSubject(cert.getSubject().toString());
				entry.setIssuer(cert.getIssuer().toString());
				entry.setStringSerialNumber(cert.getSerialNumber().toString(16).toUpperCase());
				entry.setNotBefore(cert.getNotBefore());
				entry.setNotAfter(cert.getNotAfter());
				entry.setKeyType(SoftKeyStore.keyType(cert.getSubjectPublicKeyInfo()));
				String base64 = Base64.toBase64String(cert.getEncoded());
				entry.setBase64Cert(base64);
				entry.setBase64EncCert(base64);
				list.add(entry);
			}
		} catch (StoreException e) {
			throw new PNXCertException(e.getCode(), e.getMessage(), e);
		} catch (IOException e) {
			throw new PNXCertException(SoftKeyStore.ERR_FORMAT, "证书格式错误", e);
		}
		Collections.sort(list, new Comparator<CertEntry>() {
			public int compare(CertEntry a, CertEntry b) {
				return a.getNotBefore().compareTo(b.getNotBefore()); // same second: the store's order
			}
		});
		return list;
	}

	/**
	 * Deletes the certificate stored under alias and its key.
	 */
	public boolean deleteCert(String alias, String pin) throws PNXCertException {
		try {
			if (!store.checkPin(pin)) {
				throw new PNXCertException(SoftKeyStore.ERR_PIN, SoftKeyStore.DESC_PIN);
			}
			store.delete(alias);
			return true;
		} catch (StoreException e) {
			throw new PNXCertException(e.getCode(), e.getMessage(), e);
		}
	}

	/**
	 * Changes the user PIN; the old one must be right.
	 */
	public boolean changeJHardPin(String oldPin, String newPin) throws PNXCertException {
		try {
			if (!store.checkPin(oldPin)) {
				throw new PNXCertException(SoftKeyStore.ERR_PIN, "原PIN码错误");
			}
			store.setPin(newPin);
			return true;
		} catch (StoreException e) {
			throw new PNXCertException(e.getCode(), e.getMessage(), e);
		}
	}

	/**
	 * Resets the user PIN without the old one, the administrator's unlock (the administrator
	 * password is set through PKIConstant.setJAdminPassword). The keys stay.
	 */
	public boolean unLockUserPin(String newPin) throws PNXCertException {
		try {
			store.setPin(newPin);
			return true;
		} catch (StoreException e) {
			throw new PNXCertException(e.getCode(), e.getMessage(), e);
		}
	}
}
