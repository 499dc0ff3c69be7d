/*
 * Declares the signing, verification and envelope operations the app runs with a stored
 * certificate, which is chosen by alias and unlocked with a password. Three signature forms exist:
 * attached and detached signatures, which are verified without any key argument, and P1
 * signatures, which are verified by alias or by a Base64 public certificate.
 */
package com.dalretro.miyaobao.util;

import android.content.Context;

import com.dalretro.miyaobao.AppConfig;

public interface MCTK {
    /**
     * MCTKUtil's constructor calls this before any other method.
     */
    void initData(AppConfig myApplication, Context context);
    //用于附加签名的方法，返回base64编码的字符串
    String attachSign(byte[] plainData, String digestAlg, String certPwd, String certAilas);
    //用于附加签名的验证，返回验证结果
    boolean attachVerify(byte[] plainData, byte[] signResultData, String digestAlg);
    //用于分离签名的方法，返回base64编码的字符串
    String detachSign(byte[] plainData, String digestAlg, String certPwd, String certAilas);
    //用于分离签名的验证，返回验证结果
    boolean detachVerify(byte[] plainData, byte[] signResultData, String digestAlg);
    //用于P1签名的方法，返回base64编码的字符串
    String P1Sign(byte[] plainData, String digestAlg, String certPwd, String certAilas);
    //用于P1签名的验证，返回验证结果
    boolean P1Verify(byte[] plainData, byte[] signedData, String digestAlg, String ailas);
    //用于P1签名的验证，返回验证结果
    boolean P1VerifyByPubCert(byte[] plainData, byte[] signedData, String digestAlg, String publicCert);
    //用于加密的方法（含信封加密），返回base64编码的字符串
    String encrypt(String plainData, String[] serCerList, String symmetricsEncryptAlgMark) throws Exception;
    //用于解密的方法（含信封解密），返回解密后的字符串
    String decrypt(byte[] envelopeData, String ailas, String PFXPassword) throws Exception;
}
