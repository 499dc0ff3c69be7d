package cn.com.talvevo.ida.util.pki;

import cn.com.talvevo.ida.exception.PKI30ExceptionMessage;
import cn.com.talvevo.ida.util.pki.asn1.DERObject;
import cn.com.talvevo.ida.util.pki.asn1.DERSequence;
import cn.com.talvevo.ida.util.pki.asn1.ed.EDObjectIdentifiers;
import cn.com.talvevo.ida.util.pki.asn1.x509.AlgorithmIdentifier;
import cn.com.talvevo.ida.util.pki.asn1Ext.ASN1InputStream;
import cn.com.talvevo.ida.util.pki.asn1Ext.ASN1OctetString;
import cn.com.talvevo.ida.util.pki.asn1Ext.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1Ext.ASN1TaggedObject;
import cn.com.talvevo.ida.util.pki.asn1Ext.DERBitString;
import cn.com.talvevo.ida.util.pki.asn1Ext.DERObjectIdentifier;
import cn.com.talvevo.ida.util.pki.asn1Ext.DEROctetString;
import cn.com.talvevo.ida.util.pki.asn1Ext.DERTaggedObject;
import cn.com.talvevo.ida.util.pki.asn1Ext.x509.SubjectPublicKeyInfo;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.encoders.Hex;
import cn.com.talvevo.ida.util.pki.util.ArraysUtil;

import java.io.IOException;
import java.util.Enumeration;

/**
 * Converts Ed25519, Ed448, X25519 and X448 keys between DER structures and a fixed-offset byte
 * layout in which lengths are stored as decimal ASCII text.
 */
public class EDDSAParser {
	
	private static byte[] pad = new byte[] {0x04, 0x41, 0x04};
	
	
	/**
	 * Only sequences of exactly 2 or 4 elements are accepted: 2 is read as a public key with the
	 * algorithm first, 4 as a private key with the algorithm second. The input bytes are returned
	 * unchanged, wrapped with the derived type name.
	 */
	public static JKey convertEdKey(byte[] keyData) throws PKIException {
		DERObject object = Parser.writeBytes2DERObj(keyData);
		if(object instanceof DERSequence){
			DERSequence skeyInfo = (DERSequence) object;
			if(skeyInfo.size() == 2){
				AlgorithmIdentifier algID = AlgorithmIdentifier.getInstance(skeyInfo.getObjectAt(0));
				if(algID.getObjectId().equals(EDObjectIdentifiers.id_Ed25519)){
					return new JKey("ED25519_Public", keyData);
				}else if(algID.getObjectId().equals(EDObjectIdentifiers.id_Ed448)){
					return new JKey("ED448_Public", keyData);
				}else if(algID.getObjectId().equals(EDObjectIdentifiers.id_X25519)){
					return new JKey("X25519_Public", keyData);
				}else if(algID.getObjectId().equals(EDObjectIdentifiers.id_X448)){
					return new JKey("X448_Public", keyData);
				}else{
					throw new PKIException(PKI30ExceptionMessage.PK30E0003, algID.getObjectId().getId());
				}
			}else if(skeyInfo.size() == 4){
				AlgorithmIdentifier algID = AlgorithmIdentifier.getInstance(skeyInfo.getObjectAt(1));
				if(algID.getObjectId().equals(EDObjectIdentifiers.id_Ed25519)){
					return new JKey("ED25519_Private", keyData);
				}else if(algID.getObjectId().equals(EDObjectIdentifiers.id_Ed448)){
					return new JKey("ED448_Private", keyData);
				}else if(algID.getObjectId().equals(EDObjectIdentifiers.id_X25519)){
					return new JKey("X25519_Private", keyData);
				}else if(algID.getObjectId().equals(EDObjectIdentifiers.id_X448)){
					return new JKey("X448_Private", keyData);
				}else{
					throw new PKIException(PKI30ExceptionMessage.PK30E0003, algID.getObjectId().getId());
				}
			}else{
				throw new PKIException(PKI30ExceptionMessage.PK30E0002);
			}
		}else{
			throw new PKIException(PKI30ExceptionMessage.PK30E0001);
		}
	}
	
	public static void checkEdKey(JKey key) throws PKIException {
		
		// Re-parses the key bytes so that a key whose declared type disagrees with its own
		// encoding is rejected.
		JKey realKey = convertEdKey(key.getKey());
		if(!key.getKeyType().equals(realKey.getKeyType())){
			throw new PKIException(PKI30ExceptionMessage.PK30E0001, "key type is " + key.getKeyType() + ", but real type in keyData is " + realKey.getKeyType());
		}
	
	}
	public static byte[] convertEDPriKey2HardKey(byte[] keyInfo)throws PKIException {
		ASN1InputStream asn1InputStream = new ASN1InputStream(keyInfo);
		cn.com.talvevo.ida.util.pki.asn1Ext.DERObject object = null;
		try {
			object = asn1InputStream.readObject();
		} catch (Exception e) {
			throw new PKIException("8137", "Constructing a DER object with a byte failed", e);
		}finally{
			try {
				asn1InputStream.close();
			} catch (IOException e) {
			}
		}
		
		DERBitString publicKey = null;
		ASN1OctetString priKeyOctets = null;
		try {
			if(!(object instanceof ASN1Sequence))
				throw new PKIException("8137", "ed25519 private key format error");
			ASN1Sequence asn1Sequence = (ASN1Sequence)object;
			Enumeration<?> en = asn1Sequence.getObjects();
			// Skips the version element, so the algorithm must be second and the private key
			// third.
			en.nextElement();
			cn.com.talvevo.ida.util.pki.asn1Ext.x509.AlgorithmIdentifier id = cn.com.talvevo.ida.util.pki.asn1Ext.x509.AlgorithmIdentifier.getInstance(en.nextElement());
			if(!id.getObjectId().getId().equals(EDObjectIdentifiers.id_Ed25519.getId())){
				throw new PKIException("8137", "ed25519 oid is error, this oid is "+id.getObjectId().getId());
			}
			ASN1OctetString prikey = DEROctetString.getInstance(en.nextElement());
			// The private key octets hold a second encoded OCTET STRING, so they are unwrapped
			// twice.
			priKeyOctets = DEROctetString.getInstance(DEROctetString.fromByteArray(prikey.getOctets()));
			while (en.hasMoreElements()) {
				ASN1TaggedObject tagObj = DERTaggedObject.getInstance(en.nextElement());
	            // Tag 0 is read past and ignored. Tag 1 holds the public key as an implicitly
	            // tagged bit string, and any other tag aborts the parse.
	            switch (tagObj.getTagNo()){
	            case 0 :
	                break;
	            case 1 :
	            	
	            	publicKey = DERBitString.getInstance(tagObj, false);
	                break;
	            default :
	            	throw new IllegalArgumentException("unknown optional field in private key info");  
	            }
			}
		} catch (IOException e) {
			throw new PKIException("8137", "ed25519 private key format error");
		}
		// The layout below needs the public key, which the optional tag 1 field carries.
		if(publicKey == null){
			throw new PKIException("8137", "ed25519 private key format error");
		}

		byte[] priKeyHex = Hex.encode(priKeyOctets.getOctets());
		byte[] pubKey= publicKey.getBytes();
		// With a 32-byte private key (64 hex bytes) and a 32-byte public key, the result is
		// 64+32+12 = 108 bytes. Flag "2" is at 0, "64" at 2, the key at 7..70, "32" at 71 and the
		// public key at 76..107. Unused bytes in the 5-byte length fields stay zero.
		byte[] keyData = new byte[priKeyHex.length+pubKey.length+12];
		
		// fixed layout: flag at 0, private key length at 2, private key at 7, public key length and public key after it
		byte[] algorithm = "2".getBytes();
		System.arraycopy(algorithm, 0, keyData, 0, algorithm.length);
		byte[] priKeyHexLength = Integer.toString(priKeyHex.length).getBytes();
		byte[] pubKeyLength = Integer.toString(pubKey.length).getBytes();
		System.arraycopy(priKeyHexLength, 0, keyData, 2, priKeyHexLength.length);
		System.arraycopy(priKeyHex, 0, keyData, 7, priKeyHex.length);
		System.arraycopy(pubKeyLength, 0, keyData, priKeyHex.length+7, pubKeyLength.length);
		System.arraycopy(pubKey, 0, keyData, priKeyHex.length+12, pubKey.length);
		return keyData;
		
	}
	
	/**
	 * Always labels the data as Ed25519, whatever key it holds. keyData becomes the bit string
	 * contents.
	 */
	public static byte[] customData2SoftPublicKey(byte[] keyData)throws PKIException{
		cn.com.talvevo.ida.util.pki.asn1Ext.x509.AlgorithmIdentifier algoid = 
				new cn.com.talvevo.ida.util.pki.asn1Ext.x509.AlgorithmIdentifier(new DERObjectIdentifier(EDObjectIdentifiers.id_Ed25519.getId()));
		SubjectPublicKeyInfo subjectPublicKeyInfo = new SubjectPublicKeyInfo(algoid, keyData);
		return subjectPublicKeyInfo.getDEREncoded();
	}
	
	public static byte[] ed_softKey2HardCustomKey(byte[] keyData) throws PKIException{
		
		// The raw public key is taken as the last 32 bytes of the input, so longer Ed448 encodings
		// are not handled.
		byte[] surePubKey = ArraysUtil.copyOfRange(keyData, keyData.length - 32, keyData.length);
		surePubKey = ArraysUtil.concat(pad, surePubKey);
		surePubKey = Hex.encode(surePubKey);
		
		
		// The 3 pad bytes plus 32 key bytes give 35 bytes, or 70 hex bytes. The output is 82
		// bytes: "1" at 0, "70" at 2, the hex at 7..76, and zeros after.
		byte[] retValue = new byte[surePubKey.length + 12];
		byte[] keyflag = "1".getBytes();
		System.arraycopy(keyflag, 0, retValue, 0, keyflag.length);
		byte[] keyLength = Integer.toString(surePubKey.length).getBytes();
		System.arraycopy(keyLength, 0, retValue, 2, keyLength.length);
		System.arraycopy(surePubKey, 0, retValue, 7, surePubKey.length);
		return retValue;
	}
	
	public static byte[] createED25519PriKey(byte[] prikey, byte[] prefixKey){
		
		// Drops the first 3 bytes, the same length as the pad added in ed_softKey2HardCustomKey.
		byte[] key = ArraysUtil.copyOfRange(prefixKey, 3, prefixKey.length);
		byte[] priKeyPrefix = Hex.decode("3051020101300506032B657004220420");
		byte[] pubKeyPrefix = Hex.decode("812100");
		return ArraysUtil.concat(ArraysUtil.concat(priKeyPrefix, prikey), ArraysUtil.concat(pubKeyPrefix,
				key));
	
	}
	
	public static byte[] createED25519PubKey(byte[] pubkey){
		
		
		// Drops the first 3 bytes, the same length as pad. The fixed header assumes the remainder
		// is 32 bytes.
		byte[] key = ArraysUtil.copyOfRange(pubkey, 3, pubkey.length);
		byte[] pubKeyPrefix = Hex.decode("302A300506032B6570032100");
		return ArraysUtil.concat(pubKeyPrefix, key);
	}
	

}
