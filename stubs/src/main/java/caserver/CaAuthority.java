/*
 * Stand-in for the app's CA server: the certificate authority itself. It holds one RSA-2048 CA
 * key made at start, issues X.509 v3 certificates from the app's PKCS#10 requests (RSA or SM2
 * keys, always signed SHA256withRSA), wraps them in a certs-only CMS SignedData (the p7b), and
 * checks the signatures and SM2 encryption the business-system side needs.
 */
package caserver;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.CollectionStore;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;

public class CaAuthority {

    static final Provider BC = new BouncyCastleProvider();

    private final SecureRandom random = new SecureRandom();
    private final KeyPair caKey;
    public final X509CertificateHolder caCert;
    public BigInteger nextSerial;   // set by the operator (tests): the serial of the next certificate, once

    CaAuthority() throws Exception {
        caKey = rsaPair();
        Date now = new Date();
        X500Name name = new X500Name("CN=Local Test CA,O=caserver,C=CN");
        X509v3CertificateBuilder b = new X509v3CertificateBuilder(name, serial(), now,
                new Date(now.getTime() + 20 * 365 * 86400000L), name,
                SubjectPublicKeyInfo.getInstance(caKey.getPublic().getEncoded()));
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        caCert = b.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider(BC).build(caKey.getPrivate()));
    }

    private KeyPair rsaPair() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", BC);
        g.initialize(2048, random);
        return g.generateKeyPair();
    }

    /** A key the server makes itself, for certificates it issues without a request (enterprise certs). */
    SubjectPublicKeyInfo newRsaKey() throws Exception {
        return SubjectPublicKeyInfo.getInstance(rsaPair().getPublic().getEncoded());
    }

    private BigInteger serial() {
        BigInteger s = nextSerial;
        nextSerial = null;
        if (s != null) return s;
        do {
            s = new BigInteger(64, random);
        } while (s.signum() == 0);
        return s;
    }

    /** Parses the app's p10 field and checks the request's own signature. */
    PKCS10CertificationRequest request(String p10) throws Exception {
        PKCS10CertificationRequest req = new PKCS10CertificationRequest(Base64.getMimeDecoder().decode(p10));
        if (!req.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(BC).build(req.getSubjectPublicKeyInfo()))) {
            throw new IllegalArgumentException("P10 signature invalid");
        }
        return req;
    }

    X509CertificateHolder issue(X500Name subject, SubjectPublicKeyInfo key, Date notBefore, Date notAfter) throws Exception {
        X509v3CertificateBuilder b = new X509v3CertificateBuilder(caCert.getSubject(), serial(), notBefore, notAfter,
                subject, key);
        return b.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider(BC).build(caKey.getPrivate()));
    }

    /** Certs-only SignedData holding the issued certificate and then the CA certificate. */
    String p7b(X509CertificateHolder cert) throws Exception {
        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        gen.addCertificates(new CollectionStore<>(Arrays.asList(cert, caCert)));
        CMSSignedData sd = gen.generate(new CMSAbsentContent(), false);
        // Definite-length encoding that keeps the certificates in the order given.
        return Base64.getEncoder().encodeToString(sd.toASN1Structure().getEncoded(ASN1Encoding.DL));
    }

    static String sn(X509CertificateHolder cert) {
        return cert.getSerialNumber().toString(16).toUpperCase();
    }

    /** "RSA--<bits>" for RSA keys, "SM2--256" for the EC (sm2p256v1) keys: the app splits it at "--". */
    static String secretType(SubjectPublicKeyInfo key) throws Exception {
        if (PKCSObjectIdentifiers.rsaEncryption.equals(key.getAlgorithm().getAlgorithm())) {
            return "RSA--" + RSAPublicKey.getInstance(key.parsePublicKey()).getModulus().bitLength();
        }
        return "SM2--256";
    }

    static X509CertificateHolder cert(String base64) throws Exception {
        return new X509CertificateHolder(Base64.getMimeDecoder().decode(base64));
    }

    boolean issuedHere(X509CertificateHolder cert) throws Exception {
        return cert.getIssuer().equals(caCert.getSubject())
                && cert.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(BC).build(caCert));
    }

    /** PKCS#1 signature: RSA with the named digest ("SHA1", "SHA256"), SM2 keys with SM3withSM2. */
    boolean verifyP1(X509CertificateHolder cert, String digestAlg, byte[] data, byte[] sig) throws Exception {
        String alg = secretType(cert.getSubjectPublicKeyInfo()).startsWith("SM2")
                ? "SM3withSM2" : (empty(digestAlg) ? "SHA256" : digestAlg.replace("-", "")) + "withRSA";
        Signature s = Signature.getInstance(alg, BC);
        s.initVerify(new JcaX509CertificateConverter().setProvider(BC).getCertificate(cert).getPublicKey());
        s.update(data);
        return s.verify(sig);
    }

    /**
     * PKCS#7 signature, content attached or detached: checks every signer with the certificate the
     * structure carries and that an attached content is the data. Returns the signer certificate.
     */
    X509CertificateHolder verifyP7(byte[] p7, byte[] data) throws Exception {
        CMSSignedData sd = new CMSSignedData(p7);
        if (sd.getSignedContent() == null) {
            sd = new CMSSignedData(new CMSProcessableByteArray(data), p7);
        } else if (!Arrays.equals((byte[]) sd.getSignedContent().getContent(), data)) {
            throw new IllegalArgumentException("signed content differs from the data");
        }
        X509CertificateHolder signer = null;
        for (SignerInformation si : sd.getSignerInfos().getSigners()) {
            @SuppressWarnings("unchecked")
            Collection<X509CertificateHolder> found = sd.getCertificates().getMatches(si.getSID());
            if (found.isEmpty()) throw new IllegalArgumentException("signer certificate missing");
            signer = found.iterator().next();
            if (!si.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(signer))) {
                throw new IllegalArgumentException("signature invalid");
            }
        }
        if (signer == null) throw new IllegalArgumentException("no signer");
        return signer;
    }

    /** SM2 public-key encryption to the certificate's key: C1C3C2, C1 an uncompressed point. */
    byte[] sm2Encrypt(X509CertificateHolder cert, byte[] plain) throws Exception {
        ECPublicKeyParameters key = (ECPublicKeyParameters) PublicKeyFactory.createKey(cert.getSubjectPublicKeyInfo());
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(true, new ParametersWithRandom(key, random));
        return engine.processBlock(plain, 0, plain.length);
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }
}
