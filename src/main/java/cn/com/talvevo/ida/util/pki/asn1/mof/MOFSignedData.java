package cn.com.talvevo.ida.util.pki.asn1.mof;

import cn.com.talvevo.ida.util.pki.asn1.ASN1EncodableVector;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Set;
import cn.com.talvevo.ida.util.pki.asn1.ASN1TaggedObject;
import cn.com.talvevo.ida.util.pki.asn1.BERSequence;
import cn.com.talvevo.ida.util.pki.asn1.DEREncodable;
import cn.com.talvevo.ida.util.pki.asn1.DERInteger;
import cn.com.talvevo.ida.util.pki.asn1.DERObject;
import cn.com.talvevo.ida.util.pki.asn1.DEROctetString;
import cn.com.talvevo.ida.util.pki.asn1.DERTaggedObject;
import cn.com.talvevo.ida.util.pki.asn1.x509.AlgorithmIdentifier;

import java.util.Enumeration;

/**
 * SM2签名数据格式
 *
 */
public class MOFSignedData implements DEREncodable {
	
	/**
	 * Stays 0 unless set by the parsing constructor or the version-taking constructor.
	 */
	DERInteger version = new DERInteger(0);
	/**
	 * 证书链
	 */
	ASN1Set certificates;
	/**
	 * 杂凑算法
	 */
	AlgorithmIdentifier digestAlgorithm;
	/**
	 *签名算法
	 */
	AlgorithmIdentifier digestEncryptionAlgorithm;
	/**
	 * 服务器信息
	 */
	ServerInfo serverInfo;
	/**
	 * 签名
	 */
	SM2Signature signature;
	/**
	 * 扩展数据
	 */
	DEROctetString extendData;
	
	/**
	 * 构造函数
	 * @param seq ASN1序列
	 */
	public MOFSignedData(ASN1Sequence seq) {
		// Elements must come in the order version, optional [0] certificates, digest algorithm,
		// signature algorithm, server info, signature, then tagged extras.
		Enumeration<?> en = seq.getObjects();
		version = (DERInteger)en.nextElement();
		Object temp = en.nextElement();
		if(temp instanceof ASN1TaggedObject){
			certificates = ASN1Set.getInstance( (ASN1TaggedObject) temp, false);
			digestAlgorithm = AlgorithmIdentifier.getInstance(en.nextElement());
		}else{
			certificates = null;
			digestAlgorithm = AlgorithmIdentifier.getInstance(temp);
		}
		digestEncryptionAlgorithm = AlgorithmIdentifier.getInstance(en.nextElement());
		serverInfo = ServerInfo.getInstance(en.nextElement());
		temp = en.nextElement();
		// A tagged element before the signature is discarded. getDERObject never writes it back,
		// so a round trip loses it.
		if(temp instanceof ASN1TaggedObject){
			signature = SM2Signature.getInstance(en.nextElement());
		}else{
			signature = SM2Signature.getInstance(temp);
		}
		while (en.hasMoreElements()) {
			DERTaggedObject tagobj = (DERTaggedObject)en.nextElement();
			switch (tagobj.getTagNo()) {
			case 2:
				// Tag 2 is explicit. Its octets are copied into a fresh DEROctetString.
				extendData = new DEROctetString(DEROctetString.getInstance(tagobj, true).getOctets());
				break;
			case 3:
				// Tag 3 is accepted but dropped, and it is not re-encoded.
				break;
			default:
				throw new IllegalArgumentException("unknown tag value "+ tagobj.getTagNo());
			}
		}
	}
	
	/**
	 * 构造函数
	 * @param cert 证书链
	 * @param digestAlgorithm 杂凑算法
	 * @param digestEncryptionAlgorithm 签名算法
	 * @param si 服务器信息
	 * @param signature 签名，
	 * @param extendData 扩展数据
	 */
	public MOFSignedData(ASN1Set cert, AlgorithmIdentifier digestAlgorithm,
			AlgorithmIdentifier digestEncryptionAlgorithm, ServerInfo si,SM2Signature signature,DEROctetString extendData) {
		this.certificates = cert;
		this.digestAlgorithm = digestAlgorithm;
		this.digestEncryptionAlgorithm = digestEncryptionAlgorithm;
		this.serverInfo = si;
		this.signature = signature;
		this.extendData = extendData;
	}
	/**
	 * 构造函数
	 * @param version 版本号
	 * @param cert 证书链
	 * @param digestAlgorithm 杂凑算法
	 * @param digestEncryptionAlgorithm 签名算法
	 * @param si 服务器信息
	 * @param signature 签名，
	 * @param extendData 扩展数据
	 */
	public MOFSignedData(DERInteger version,
			ASN1Set cert, AlgorithmIdentifier digestAlgorithm,
			AlgorithmIdentifier digestEncryptionAlgorithm, ServerInfo si,SM2Signature signature,DEROctetString extendData) {
		this.version = version;
		this.certificates = cert;
		this.digestAlgorithm = digestAlgorithm;
		this.digestEncryptionAlgorithm = digestEncryptionAlgorithm;
		this.serverInfo = si;
		this.signature = signature;
		this.extendData = extendData;
	}
	/**
	 * 获得签名数据
	 * @param obj 带有签名数据的ASN1序列
	 * @return 签名数据
	 */
	public static MOFSignedData getInstance(
			Object obj)
		{
			// A null argument returns null rather than throwing.
			if (obj == null || obj instanceof MOFSignedData)
			{
				return (MOFSignedData)obj;
			}
			else if (obj instanceof ASN1Sequence)
			{
				return new MOFSignedData((ASN1Sequence) obj);
			}
			
			throw new IllegalArgumentException(
					
					"unknown object in factory for MOFSignedData");
		}
	/* (non-Javadoc)
	 * @see cn.com.talvevo.ida.util.pki.asn1.DEREncodable#getDERObject()
	 */
	public DERObject getDERObject() {
		ASN1EncodableVector  v = new ASN1EncodableVector();
		v.add(version);
		// Certificates are implicitly tagged [0] and extendData explicitly tagged [2], matching
		// how the parsing constructor reads them.
		if(certificates!= null)
			v.add( new DERTaggedObject(false, 0, certificates));
		v.add(digestAlgorithm);
		v.add(digestEncryptionAlgorithm);
		v.add(serverInfo);
		v.add(signature);
		if(extendData!= null)
			v.add(new DERTaggedObject(true, 2, extendData));
		return  new BERSequence(v);
	}
	/**
	 * 版本号
	 * @return 版本号
	 */
	public DERInteger getVersion() {
		return version;
	}
	/**
	 * 证书链
	 * @return 证书链
	 */
	public ASN1Set getCertificates() {
		return certificates;
	}
	/**
	 * 杂凑算法
	 * @return algorithm identifier
	 */
	public AlgorithmIdentifier getDigestAlgorithm() {
		return digestAlgorithm;
	}
	/**
	 * 签名算法
	 * @return algorithm identifier
	 */
	public AlgorithmIdentifier getDigestEncryptionAlgorithm() {
		return digestEncryptionAlgorithm;
	}
	/**
	 * 服务器信息
	 * @return 服务器信息
	 */
	public ServerInfo getServerInfo() {
		return serverInfo;
	}
	/**
	 * 签名
	 * @return SM2签名
	 */
	public SM2Signature getSignature() {
		return signature;
	}
	/**
	 * 扩展数据
	 * @return DEROctetString
	 */
	public DEROctetString getExtendData() {
		return extendData;
	}
}
