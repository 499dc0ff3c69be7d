/*
 * Replacement for the vendor certificate and crypto SDK (no published build is used): one
 * certificate of the key store as CertSupport.getCertList reports it. The app also fills entries
 * itself from server data.
 */
package cn.com.talvevo.mctk.cert.pojo;

import java.util.Date;

public class CertEntry {

	private String ailas;
	private String subject;
	private String issuer;
	private String stringSerialNumber;
	private Date notBefore;
	private Date notAfter;
	private String keyType;
	private String base64Cert;
	private String base64EncCert;

	/** The alias that names the certificate and its key in the store. */
	public String getAilas() {
		return ailas;
	}

	public void setAilas(String ailas) {
		this.ailas = ailas;
	}

	/** The subject DN, e.g. "CN=张三,OU=110101199003071234,O=个人用户,C=CN". */
	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getIssuer() {
		return issuer;
	}

	public void setIssuer(String issuer) {
		this.issuer = issuer;
	}

	/** The serial number in upper-case hex. */
	public String getStringSerialNumber() {
		return stringSerialNumber;
	}

	public void setStringSerialNumber(String stringSerialNumber) {
		this.stringSerialNumber = stringSerialNumber;
	}

	public Date getNotBefore() {
		return notBefore;
	}

	public void setNotBefore(Date notBefore) {
		this.notBefore = notBefore;
	}

	public Date getNotAfter() {
		return notAfter;
	}

	public void setNotAfter(Date notAfter) {
		this.notAfter = notAfter;
	}

	/** "RSA--<bits>" (e.g. "RSA--2048") or "SM2". */
	public String getKeyType() {
		return keyType;
	}

	public void setKeyType(String keyType) {
		this.keyType = keyType;
	}

	/** The signing certificate, Base64 of its DER. */
	public String getBase64Cert() {
		return base64Cert;
	}

	public void setBase64Cert(String base64Cert) {
		this.base64Cert = base64Cert;
	}

	/** The encryption certificate, Base64 of its DER; the signing one serves for both here. */
	public String getBase64EncCert() {
		return base64EncCert;
	}

	public void setBase64EncCert(String base64EncCert) {
		this.base64EncCert = base64EncCert;
	}
}
