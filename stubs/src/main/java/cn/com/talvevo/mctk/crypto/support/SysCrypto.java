/*
 * Replacement for the vendor certificate and crypto SDK (no published build is used): raw SM2
 * public-key encryption (GM/T 0003, Bouncy Castle's SM2Engine) with the keys of the soft key
 * store. The cipher text is C1 || C3 || C2, C1 an uncompressed point.
 */
package cn.com.talvevo.mctk.crypto.support;

import cn.com.talvevo.mctk.common.store.SoftKeyStore;
import cn.com.talvevo.mctk.common.store.SoftKeyStore.StoreException;
import cn.com.talvevo.mctk.crypto.exception.PNXCryptoException;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.util.encoders.Base64;

import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPrivateKey;

public class SysCrypto {

	private static final X9ECParameters SM2_CURVE = GMNamedCurves.getByName("sm2p256v1");
	private static final ECDomainParameters SM2_DOMAIN = new ECDomainParameters(SM2_CURVE);

	private final SoftKeyStore store;

	public SysCrypto(SoftKeyStore store) {
		this.store = store;
	}

	/**
	 * Encrypts data to an SM2 public key.
	 *
	 * @param publicKey SubjectPublicKeyInfo DER, or the raw point (04 || X || Y)
	 */
	public byte[] asySMEncrpt(byte[] data, byte[] publicKey) throws PNXCryptoException {
		try {
			byte[] point = publicKey[0] == 0x30
					? SubjectPublicKeyInfo.getInstance(publicKey).getPublicKeyData().getBytes() : publicKey;
			SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
			engine.init(true, new ParametersWithRandom(
					new ECPublicKeyParameters(SM2_CURVE.getCurve().decodePoint(point), SM2_DOMAIN), new SecureRandom()));
			return engine.processBlock(data, 0, data.length);
		} catch (InvalidCipherTextException | RuntimeException e) {
			throw new PNXCryptoException(SoftKeyStore.ERR_CRYPTO, "加密失败", e);
		}
	}

	/**
	 * Decrypts, with the key of the SM2 certificate stored under alias, a cipher text given as
	 * Base64.
	 */
	public byte[] asyDecrypt(String base64Cipher, String alias, String pin) throws PNXCryptoException {
		try {
			PrivateKey key = store.privateKey(alias, pin);
			if (!(key instanceof ECPrivateKey)) {
				throw new PNXCryptoException(SoftKeyStore.ERR_UNSUPPORTED, "该证书不是SM2证书");
			}
			byte[] cipher = Base64.decode(base64Cipher);
			SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
			engine.init(false, new ECPrivateKeyParameters(((ECPrivateKey) key).getS(), SM2_DOMAIN));
			return engine.processBlock(cipher, 0, cipher.length);
		} catch (StoreException e) {
			throw new PNXCryptoException(e.getCode(), e.getMessage(), e);
		} catch (InvalidCipherTextException | RuntimeException e) {
			throw new PNXCryptoException(SoftKeyStore.ERR_CRYPTO, "解密失败", e);
		}
	}
}
