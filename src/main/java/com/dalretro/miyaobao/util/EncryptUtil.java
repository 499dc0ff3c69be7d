/*
 * Keeps one encrypted string in private SharedPreferences. encrypt and decrypt run AES with the
 * key bytes of KEY and carry the ciphertext as single-line Base64, so it fits a preference value.
 * getPinEncryptData and savePinEncryptData read and write that value.
 */
package com.dalretro.miyaobao.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 证书PIN码加密保存，供指纹登录时取回
 */
public class EncryptUtil {

    private static final String KEY = "miyaobao.pin.key";//AES密钥(16字节)
    private static final String SP_NAME = "pinData";
    private static final String SP_KEY = "pinEncrypt";

    /**
     * 加密，失败时返回""
     */
    public static String encrypt(String plain) {
        try {
            return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(plain.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            // Any failure, including null input, ends here with "" instead of an exception.
            return "";
        }
    }

    /**
     * 解密，未保存或失败时返回""
     */
    public static String decrypt(String data) {
        try {
            return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(data, Base64.NO_WRAP)), "UTF-8");
        } catch (Exception e) {
            // Malformed Base64, a bad padding block or null input all end here.
            return "";
        }
    }

    /**
     * A new Cipher is built on each call, so concurrent callers share no cipher state.
     */
    private static Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(KEY.getBytes("UTF-8"), "AES"));
        return cipher;
    }

    public static String getPinEncryptData(Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getString(SP_KEY, "");
    }

    public static void savePinEncryptData(Context context, String data) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(SP_KEY, data);
        // commit writes to storage before returning.
        editor.commit();
    }
}
