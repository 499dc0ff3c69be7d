/*
 * Applies the MCTK operations to the certificate currently loaded in AppConfig and returns JSON
 * strings for callers. initData, run by the constructor, picks SM2 with SM3 or RSA with SHA1 from
 * the certificate's key type. sign and verify choose attached, detached or P1 mode from the
 * request and delegate to app.pKCS7Signer or app.pKCS1Signer. The helpers leave their output in
 * the fields signResultData, verifyResultData and pubCert, which the JSON wrappers then read, so
 * each call's results sit in instance state that the next call overwrites.
 */
package com.dalretro.miyaobao.util;

import android.content.Context;
import android.util.Log;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.encoders.Base64;
import cn.com.talvevo.mctk.crypto.exception.PNXCryptoException;

import com.dalretro.miyaobao.AppConfig;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class MCTKUtil implements MCTK{
    //当前证书的base64字符串
    String pubCert = "";
    //签名的摘要算法，默认使用SHA1算法
    String digestAlg = "SHA1"; //SHA1 SM3
    //证书类型
    String secretType = "";    //RSA SM2
    //签名的结果－对二进制数据进行base64编码
    String signResultData = null;
    //验签结果－布尔型
    boolean verifyResultData = false;

    /**
     * Set by initData. Every operation reads the certificate, the password and the signer objects
     * from it, so it needs a loaded cert.
     */
    AppConfig app;
    public MCTKUtil(AppConfig myApplication, Context context){
        initData(myApplication, context);
    }

    /**
     * The JSON holds flag "0" with the Base64 signature, or "-1" when signing fails, in which case
     * the null signResultData leaves that key out. Only P1 signing refreshes pubCert, so after
     * ATTACH or DETACH it holds whatever an earlier P1 sign stored, or "" at first. The keys "sm2"
     * and "rsa" just echo the two mode arguments.
     */
    public String sign(String signType,String signP1Type, byte[] data){
        JSONObject json = new JSONObject();
        try {
            signBySignType(signType,signP1Type,data);
            json.put("flag", signResultData == null ? "-1" : "0");
            json.put("secretType", secretType);
            json.put("pubCert", pubCert);
            json.put("digestAlg", digestAlg);
            json.put("signResultData", signResultData);
            json.put("sm2",signType);
            json.put("rsa",signP1Type);
        } catch (JSONException e){
            e.printStackTrace();
        }
        return json.toString();
    }

    private void signBySignType(String signType,String signP1Type, byte[] data){
        //判断签章的方法，默认为附加签名
        if(app.cert.getCertEntry().getKeyType().indexOf("SM2") == -1){
            // Keys whose type lacks "SM2" take their mode from signP1Type instead. For example,
            // key type "RSA" with signType "DETACH" and signP1Type "P1" signs with P1.
            signType = signP1Type;
        }
        // A null, empty or spaces-only mode falls back to an attached signature.
        if(isEmpty(signType)){
            signType = "ATTACH";
        }
        //根据签章类型，进行选择调用不同的签名方法。
        switch(signType){
            case "ATTACH"://附加
                this.attachSign(data, digestAlg, app.certPwd, app.cert.getAilas());
                break;
            case "DETACH"://分离
                this.detachSign(data, digestAlg, app.certPwd, app.cert.getAilas());
                break;
            case "P1"://正常
                this.P1Sign(data, digestAlg, app.certPwd, app.cert.getAilas());
                break;
        }
    }

    /**
     * flag is "0" whenever the JSON gets built; the true or false outcome is in message, taken
     * from verifyResultData after verifyBySignType runs.
     */
    public String verify(String signType,String signP1Type, byte[] data, byte[] signData){
        JSONObject json = new JSONObject();
        try {
            verifyBySignType(signType,signP1Type,data,signData);

            json.put("flag", "0");
            json.put("message", verifyResultData);
        } catch (JSONException e){
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Checks a signature against a caller-supplied key type and public certificate rather than the
     * loaded cert. secretType "RSA" takes the mode from signP1Type and any other value takes it
     * from signType; anything other than ATTACH or DETACH, null included, falls to P1 using
     * pubCert. The digest is still the field set by initData, and the pubCert and secretType
     * parameters shadow the fields.
     */
    public String simpleVerify(String signType,String signP1Type, byte[] data, byte[] signData,String pubCert,String secretType) throws JSONException {
        JSONObject json = new JSONObject();
        boolean result;
        if("RSA".equals(secretType)) {
            if("ATTACH".equals(signP1Type)){
                result = this.attachVerify(data,signData,digestAlg);
            } else if("DETACH".equals(signP1Type)){
                result = this.detachVerify(data,signData,digestAlg);
            } else {
                result = this.P1VerifyByPubCert(data,signData,digestAlg,pubCert);
            }

        } else{
            if("ATTACH".equals(signType)){
                result = this.attachVerify(data,signData,digestAlg);
            } else if("DETACH".equals(signType)){
                result = this.detachVerify(data,signData,digestAlg);
            }  else {
                result = this.P1VerifyByPubCert(data,signData,digestAlg,pubCert);
            }
        }
        if(result){
            json.put("flag", "0");
            json.put("message", "验签成功");
        } else {
            json.put("flag", "-1");
            json.put("message", "验签失败");
        }
        return json.toString();
    }

    public String encrypt(String data){
        JSONObject json = new JSONObject();
        try {
            String symmetricsEncryptAlgMark ;
            // The symmetric cipher follows the loaded key: SM2 keys use "sm4", all others use
            // "desede".
            if(app.cert.getCertEntry().getKeyType().indexOf("SM2") != -1){
                symmetricsEncryptAlgMark = "sm4";
            } else {
                symmetricsEncryptAlgMark = "desede";
            }
            // The envelope is addressed only to the app's own certificate alias.
            String envelope = encrypt(data, new String[]{app.cert.getAilas()},symmetricsEncryptAlgMark);
            Log.i("===========",envelope);
            // If any exception occurs before this point, the method returns "{}" with no flag.
            json.put("flag", "0");
            json.put("message", envelope);
        } catch (JSONException e){
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    public String decrypt(byte[] data){
        JSONObject json = new JSONObject();
        try {
            // app.certPwd is read as it is here; a successful signature sets it to null, so it
            // must be set again first.
            String plainText = decrypt(data, app.cert.getAilas(), app.certPwd);
            json.put("flag", "0");
            json.put("message", plainText);
        } catch (JSONException e){
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * 调用MCTK进行验签
     */
    private void verifyBySignType(String signType,String signP1Type,  byte[] data, byte[] signData){
        //判断签章的方法，默认为附加签名
        if(app.cert.getCertEntry().getKeyType().indexOf("SM2") == -1){
            // Uses the same mode choice as signBySignType. The returned booleans are dropped
            // because each helper also stores its result in verifyResultData, which verify reads.
            signType = signP1Type;
        }
        if(isEmpty(signType)){
            signType = "ATTACH";
        }
        //根据签章类型，进行选择调用不同的验签方法。
        switch(signType){
            case "ATTACH"://附加
                this.attachVerify(data,signData,digestAlg);
                break;
            case "DETACH"://分离
                this.detachVerify(data,signData,digestAlg);
                break;
            case "P1"://正常
                this.P1Verify(data,signData,digestAlg,app.cert.getAilas());
                break;
        }
    }

    /**
     * 调用MCTK进行验签
     */
    private void verifyBySignType(String signType,String signP1Type,byte[] data, byte[] signData, String publicCert){
        //判断签章的方法，默认为附加签名
        if(app.cert.getCertEntry().getKeyType().indexOf("SM2") == -1){
            signType = signP1Type;
        }
        if(isEmpty(signType)){
            signType = "ATTACH";
        }
        //根据签章类型，进行选择调用不同的验签方法。
        switch(signType){
            case "ATTACH"://附加
                this.attachVerify(data,signData,digestAlg);
                break;
            case "DETACH"://分离
                this.detachVerify(data,signData,digestAlg);
                break;
            case "P1"://正常
                this.P1Verify(data,signData,digestAlg,app.cert.getAilas());
                break;
        }
    }

    @Override
    public void initData(AppConfig app, Context context) {
        this.app = app;
        // A key type containing "SM2" switches the digest to SM3; other types keep SHA1 and are
        // labelled RSA. The key type is read only here, so a changed certificate is picked up only
        // by calling initData again.
        if(app.cert.getCertEntry().getKeyType().indexOf("SM2") != -1){
            digestAlg = "SM3";
            secretType = "SM2";
        } else {
            secretType = "RSA";
        }
    }

    @Override
    public String attachSign(byte[] plainData, String digestAlg, String certPwd, String certAilas) {
        return getSignResultByP7("ATTACH",plainData,digestAlg,certPwd,certAilas);
    }

    @Override
    public boolean attachVerify(byte[] plainData, byte[] signResultData, String digestAlg) {
        return getVerifyResultByP7(plainData,signResultData,digestAlg,"ATTACH");
    }

    @Override
    public String detachSign(byte[] plainData, String digestAlg, String certPwd, String certAilas) {
        return getSignResultByP7("DETACH",plainData,digestAlg,certPwd,certAilas);
    }

    @Override
    public boolean detachVerify(byte[] plainData, byte[] signResultData, String digestAlg) {
        return getVerifyResultByP7(plainData,signResultData,digestAlg,"DETACH");
    }

    @Override
    public String P1Sign(byte[] plainData, String digestAlg, String certPwd, String certAilas) {
        return getSignResultByP1(plainData,digestAlg,certPwd,certAilas);
    }

    @Override
    public boolean P1Verify(byte[] plainData, byte[] signedData, String digestAlg, String ailas) {
        return getVerifyResultByP1(plainData,signedData,digestAlg,ailas);
    }

    @Override
    public boolean P1VerifyByPubCert(byte[] plainData, byte[] signedData, String digestAlg, String pubCert) {
        return getVerifyResultByP1WithPubCert(plainData,signedData,digestAlg,pubCert);
    }

    @Override
    public String encrypt(String plainData, String[] serCerList, String symmetricsEncryptAlgMark) throws Exception {
        // The envelope bytes are Base64-encoded and turned into text with the platform default
        // charset.
        return new String(Base64.encode(app.enevlope.encrypt(plainData,serCerList,symmetricsEncryptAlgMark)));
    }

    @Override
    public String decrypt(byte[] envelopeData, String ailas, String PFXPassword) throws Exception {
        // Decrypted bytes become text through the platform default charset, which is UTF-8 on
        // Android.
        return new String(app.enevlope.decrypt(envelopeData,ailas,PFXPassword));
    }

    /**
     * P1签名的验签方法，返回验签结果
     */
    private boolean getVerifyResultByP1(byte[] plainData, byte[] signResultData, String digestAlg, String certAilas){
        // Reset first, so a thrown PNXCryptoException returns false instead of an earlier result.
        verifyResultData = false;
        try {
            app.pKCS1Signer.setDigestAlg(digestAlg);
            verifyResultData = app.pKCS1Signer.verify(plainData, signResultData, certAilas);
        } catch (PNXCryptoException e) {
            e.printStackTrace();
        }
        return verifyResultData;
    }

    private boolean getVerifyResultByP1WithPubCert(byte[] plainData, byte[] signResultData, String digestAlg,String pubCert) {
        verifyResultData = false;
        try {
            app.pKCS1Signer.setDigestAlg(digestAlg);
            // pubCert is Base64 text and is decoded to raw bytes before the check; either caught
            // exception leaves the result false.
            verifyResultData = app.pKCS1Signer.verifyByPubKey(plainData, signResultData, Base64.decode(pubCert.getBytes()));
        } catch (PKIException e) {
            e.printStackTrace();
        } catch (PNXCryptoException e) {
            e.printStackTrace();
        }
        return verifyResultData;
    }

    /**
     * 进行P7的验签操作，返回验签的结果
     */
    private boolean getVerifyResultByP7(byte[] plainData, byte[] signResultData, String digestAlg, String signType){
        // Reset so that any exception path returns false.
        verifyResultData = false;
        try {
            app.pKCS7Signer.setDigestAlg(digestAlg);
            // A detached signature carries no content, so the original data is passed in. An
            // attached one is verified on its own, and then its embedded content must equal
            // plainData as UTF-8 text: signed "abc" checked against "abd" gives false.
            if("DETACH".equals(signType)){
                verifyResultData = app.pKCS7Signer.verify(signResultData, plainData);
            } else {
                verifyResultData = app.pKCS7Signer.verify(signResultData, null);
                if(verifyResultData){
                    byte[] signatureBytes = app.pKCS7Signer.getPlainDta();
                    String signedText = new String(signatureBytes,"UTF-8");
                    String plainText = new String(plainData,"UTF-8");
                    if(!plainText.equals(signedText)){
                        verifyResultData = false;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            verifyResultData = false;
        }
        return verifyResultData;
    }

    /**
     * 进行普通的签名操作，返回签名结果
     */
    private String getSignResultByP1(byte[] plainData, String digestAlg, String certPwd, String certAilas){
        // Reset so a failure returns null, which sign reports as flag "-1".
        signResultData = null;
        try {
            app.pKCS1Signer.setDigestAlg(digestAlg);
            app.pKCS1Signer.setCertPwd(certPwd);
            byte[] rsaSignResult = app.pKCS1Signer.sign(plainData,certAilas);
            // Only P1 signing records the certificate that sign returns as pubCert.
            pubCert = app.cert.getCertEntry().getBase64Cert();
            signResultData = new String(Base64.encode(rsaSignResult),"UTF-8");
            // The password is cleared after each successful signature, so the next sign or decrypt
            // needs app.certPwd set again; on failure it is kept.
            app.certPwd = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return signResultData;
    }

    private String getSignResultByP7(String signType, byte[] plainData, String digestAlg, String certPwd, String certAilas){
        signResultData = null;
        try {
            // Receives "ATTACH" or "DETACH" from attachSign or detachSign.
            app.pKCS7Signer.setSignType(signType);
            app.pKCS7Signer.setDigestAlg(digestAlg);
            app.pKCS7Signer.setCertPwd(certPwd);
            byte[] rsaSignResult = app.pKCS7Signer.sign(plainData,certAilas);

            signResultData = new String(Base64.encode(rsaSignResult),"UTF-8");
            app.certPwd = null;
        } catch (PNXCryptoException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return signResultData;
    }

    /**
     * Only the space character is stripped: "  " counts as empty, but a tab does not.
     */
    private boolean isEmpty(String signType) {
        if(signType == null || signType.length() == 0){
            return true;
        }
        return signType.replaceAll(" ","").length() == 0;

    }

}
