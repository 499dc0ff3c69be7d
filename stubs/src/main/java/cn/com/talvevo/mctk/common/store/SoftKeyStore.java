/*
 * Replacement for the vendor certificate and crypto SDK (no published build is used): the soft
 * key store behind CertSupport and the signers, kept in the app's files.
 *
 * - getExternalFilesDir(""): "<id>_0_rsakey.dat", a key pair (RSA or SM2), is pending until its
 *   certificate "<id>_0_cert.dat" (DER) arrives; the id is also the alias of the certificate.
 *   This is the naming AppConfig.deleteErrorFile expects: it removes pending keys.
 * - getFilesDir()/pnxstore: "store.key", the random AES key that encrypts every private key, and
 *   "pin.dat", the verifier (salt, PBKDF2) of the one store-wide user PIN. Without pin.dat the
 *   store has the default PIN Aa111111.
 * The PIN gates every use of a private key. Keys are encrypted under the store key and not under
 * the PIN, so an administrator reset of the PIN (unLockUserPin) keeps them.
 */
package cn.com.talvevo.mctk.common.store;

import android.content.Context;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SoftKeyStore {

	/** The one Bouncy Castle provider every SDK class asks for by instance. */
	public static final Provider BC = new BouncyCastleProvider();

	/** The user PIN of a fresh store. */
	public static final String DEFAULT_PIN = "Aa111111";

	/** Error codes of StoreException, passed on in the SDK exceptions. */
	public static final String ERR_PIN = "MK10001";
	public static final String ERR_NO_CERT = "MK10002";
	public static final String ERR_STORE = "MK10003";
	/** Codes the SDK classes use for their own failures: bad input data, a failed algorithm, an
	 * unsupported algorithm or protocol. */
	public static final String ERR_FORMAT = "MK10004";
	public static final String ERR_CRYPTO = "MK10005";
	public static final String ERR_UNSUPPORTED = "MK10006";

	public static final String DESC_PIN = "证书PIN码错误";

	private static final String KEY_SUFFIX = "_0_rsakey.dat";
	private static final String CERT_SUFFIX = "_0_cert.dat";
	private static final int PIN_ITERATIONS = 10000;

	private final File keyDir;
	private final File pinFile;
	private final SecretKeySpec storeKey;
	private final SecureRandom random = new SecureRandom();

	/**
	 * A store failure, with the text the app shows. Each SDK class passes it on as its own
	 * exception.
	 */
	public static class StoreException extends Exception {

		private final String code;

		public StoreException(String code, String desc, Throwable cause) {
			super(desc, cause);
			this.code = code;
		}

		public String getCode() {
			return code;
		}
	}

	/**
	 * Opens the store of the app, creating its directories and its store key on first use.
	 */
	public SoftKeyStore(Context context) throws IOException {
		keyDir = context.getExternalFilesDir("");
		File stateDir = new File(context.getFilesDir(), "pnxstore");
		mkdirs(keyDir);
		mkdirs(stateDir);
		pinFile = new File(stateDir, "pin.dat");
		File keyFile = new File(stateDir, "store.key");
		if (!keyFile.exists()) {
			byte[] key = new byte[32];
			random.nextBytes(key);
			Files.write(keyFile.toPath(), key);
		}
		storeKey = new SecretKeySpec(Files.readAllBytes(keyFile.toPath()), "AES");
	}

	private static void mkdirs(File dir) throws IOException {
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("cannot create " + dir);
		}
	}

	/** True when pin is the store's user PIN; null is no PIN. */
	public synchronized boolean checkPin(String pin) throws StoreException {
		if (pin == null) {
			return false;
		}
		if (!pinFile.exists()) {
			return DEFAULT_PIN.equals(pin);
		}
		byte[] data = read(pinFile);
		byte[] salt = Arrays.copyOfRange(data, 0, 16);
		return MessageDigest.isEqual(Arrays.copyOfRange(data, 16, data.length), derive(pin, salt));
	}

	/** Makes pin the store's user PIN. */
	public synchronized void setPin(String pin) throws StoreException {
		byte[] salt = new byte[16];
		random.nextBytes(salt);
		byte[] hash = derive(pin, salt);
		byte[] data = new byte[salt.length + hash.length];
		System.arraycopy(salt, 0, data, 0, salt.length);
		System.arraycopy(hash, 0, data, salt.length, hash.length);
		write(pinFile, data);
	}

	private static byte[] derive(String pin, byte[] salt) {
		PKCS5S2ParametersGenerator gen = new PKCS5S2ParametersGenerator(new SHA256Digest());
		gen.init(PBEParametersGenerator.PKCS5PasswordToUTF8Bytes(pin.toCharArray()), salt, PIN_ITERATIONS);
		return ((KeyParameter) gen.generateDerivedParameters(256)).getKey();
	}

	/** True when the store holds at least one certificate. */
	public synchronized boolean hasCertificate() {
		return !aliases().isEmpty();
	}

	/**
	 * Stores a new key pair as pending (no certificate yet) and returns its id.
	 */
	public synchronized String addPendingKey(KeyPair keyPair) throws StoreException {
		String id = UUID.randomUUID().toString().replace("-", "");
		try {
			byte[] iv = new byte[12];
			random.nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding", BC);
			cipher.init(Cipher.ENCRYPT_MODE, storeKey, new GCMParameterSpec(128, iv));
			byte[] encrypted = cipher.doFinal(keyPair.getPrivate().getEncoded());
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			writeBlock(out, keyPair.getPublic().getEncoded());
			writeBlock(out, iv);
			writeBlock(out, encrypted);
			out.flush();
			write(new File(keyDir, id + KEY_SUFFIX), bytes.toByteArray());
		} catch (GeneralSecurityException | IOException e) {
			throw new StoreException(ERR_STORE, "密钥保存失败", e);
		}
		return id;
	}

	/**
	 * Stores cert for the pending key with the same public key. Returns its alias, or null when
	 * no pending key matches.
	 */
	public synchronized String importCertificate(X509CertificateHolder cert) throws StoreException {
		byte[] certKey = cert.getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
		File[] files = keyDir.listFiles();
		if (files == null) {
			return null;
		}
		for (File file : files) {
			String name = file.getName();
			if (!name.endsWith(KEY_SUFFIX)) {
				continue;
			}
			String id = name.substring(0, name.length() - KEY_SUFFIX.length());
			File certFile = new File(keyDir, id + CERT_SUFFIX);
			if (certFile.exists()) {
				continue;
			}
			byte[] pendingKey = SubjectPublicKeyInfo.getInstance(readKeyFile(id)[0]).getPublicKeyData().getBytes();
			if (Arrays.equals(certKey, pendingKey)) {
				try {
					write(certFile, cert.getEncoded());
				} catch (IOException e) {
					throw new StoreException(ERR_STORE, "证书保存失败", e);
				}
				return id;
			}
		}
		return null;
	}

	/** The aliases of the stored certificates (keys that have one), in the order they were stored. */
	public synchronized List<String> aliases() {
		List<String> aliases = new ArrayList<String>();
		File[] files = keyDir.listFiles();
		if (files == null) {
			return aliases;
		}
		for (File file : files) {
			String name = file.getName();
			if (name.endsWith(CERT_SUFFIX)) {
				String id = name.substring(0, name.length() - CERT_SUFFIX.length());
				if (new File(keyDir, id + KEY_SUFFIX).exists()) {
					aliases.add(id);
				}
			}
		}
		Collections.sort(aliases, new Comparator<String>() {
			public int compare(String a, String b) {
				return Long.compare(new File(keyDir, a + CERT_SUFFIX).lastModified(),
						new File(keyDir, b + CERT_SUFFIX).lastModified());
			}
		});
		return aliases;
	}

	private boolean hasAlias(String alias) {
		return alias != null && new File(keyDir, alias + CERT_SUFFIX).exists()
				&& new File(keyDir, alias + KEY_SUFFIX).exists();
	}

	/** The certificate stored under alias, or null when there is none. */
	public synchronized X509CertificateHolder findCertificate(String alias) throws StoreException {
		if (!hasAlias(alias)) {
			return null;
		}
		try {
			return new X509CertificateHolder(read(new File(keyDir, alias + CERT_SUFFIX)));
		} catch (IOException e) {
			throw new StoreException(ERR_STORE, "证书读取失败", e);
		}
	}

	/** The certificate stored under alias. */
	public synchronized X509CertificateHolder certificate(String alias) throws StoreException {
		X509CertificateHolder cert = findCertificate(alias);
		if (cert == null) {
			throw new StoreException(ERR_NO_CERT, "证书不存在", null);
		}
		return cert;
	}

	/** The private key of the certificate stored under alias, once pin is the user PIN. */
	public synchronized PrivateKey privateKey(String alias, String pin) throws StoreException {
		if (!checkPin(pin)) {
			throw new StoreException(ERR_PIN, DESC_PIN, null);
		}
		if (!hasAlias(alias)) {
			throw new StoreException(ERR_NO_CERT, "证书不存在", null);
		}
		byte[][] blocks = readKeyFile(alias);
		try {
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding", BC);
			cipher.init(Cipher.DECRYPT_MODE, storeKey, new GCMParameterSpec(128, blocks[1]));
			byte[] pkcs8 = cipher.doFinal(blocks[2]);
			boolean rsa = PKCSObjectIdentifiers.rsaEncryption.equals(
					PrivateKeyInfo.getInstance(pkcs8).getPrivateKeyAlgorithm().getAlgorithm());
			return KeyFactory.getInstance(rsa ? "RSA" : "EC", BC).generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
		} catch (GeneralSecurityException e) {
			throw new StoreException(ERR_STORE, "密钥读取失败", e);
		}
	}

	/** Removes the certificate stored under alias and its key. */
	public synchronized void delete(String alias) throws StoreException {
		if (!hasAlias(alias)) {
			throw new StoreException(ERR_NO_CERT, "证书不存在", null);
		}
		new File(keyDir, alias + CERT_SUFFIX).delete();
		new File(keyDir, alias + KEY_SUFFIX).delete();
	}

	/** public key (SubjectPublicKeyInfo DER), GCM IV, encrypted PKCS#8 private key */
	private byte[][] readKeyFile(String id) throws StoreException {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(read(new File(keyDir, id + KEY_SUFFIX))));
			return new byte[][] {readBlock(in), readBlock(in), readBlock(in)};
		} catch (IOException e) {
			throw new StoreException(ERR_STORE, "密钥读取失败", e);
		}
	}

	private static void writeBlock(DataOutputStream out, byte[] block) throws IOException {
		out.writeInt(block.length);
		out.write(block);
	}

	private static byte[] readBlock(DataInputStream in) throws IOException {
		byte[] block = new byte[in.readInt()];
		in.readFully(block);
		return block;
	}

	private static byte[] read(File file) throws StoreException {
		try {
			return Files.readAllBytes(file.toPath());
		} catch (IOException e) {
			throw new StoreException(ERR_STORE, "密钥库读取失败", e);
		}
	}

	private static void write(File file, byte[] data) throws StoreException {
		try {
			Files.write(file.toPath(), data);
		} catch (IOException e) {
			throw new StoreException(ERR_STORE, "密钥库写入失败", e);
		}
	}

	/** True for an SM2 (EC) key, false for RSA. */
	public static boolean isSM2(SubjectPublicKeyInfo key) {
		return !PKCSObjectIdentifiers.rsaEncryption.equals(key.getAlgorithm().getAlgorithm());
	}

	/** "RSA--<bits>" or "SM2", as CertEntry.getKeyType reports it. */
	public static String keyType(SubjectPublicKeyInfo key) throws IOException {
		if (isSM2(key)) {
			return "SM2";
		}
		return "RSA--" + RSAPublicKey.getInstance(key.parsePublicKey()).getModulus().bitLength();
	}

	/**
	 * The JCA signature name for key: SM3withSM2 for SM2, else the digest ("SHA1", "SHA256",
	 * "SM3"; SHA1 when none is set) with RSA.
	 */
	public static String signatureAlgorithm(SubjectPublicKeyInfo key, String digestAlg) {
		if (isSM2(key)) {
			return "SM3withSM2";
		}
		String digest = digestAlg == null ? "SHA1" : digestAlg.replace("-", "").toUpperCase();
		return digest + "withRSA";
	}

	public static X509Certificate toX509Certificate(X509CertificateHolder cert) throws GeneralSecurityException {
		return new JcaX509CertificateConverter().setProvider(BC).getCertificate(cert);
	}
}
