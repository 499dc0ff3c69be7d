/*
 * Creates an AES key under the alias KEY_NAME in AndroidKeyStore, for CBC encryption with PKCS7
 * padding. Because user authentication is required, a Cipher built from this key works only after
 * the user authenticates, as in a fingerprint prompt. Generating again under the same alias
 * replaces the old key. Failures are only logged, so callers get no signal.
 */
package com.dalretro.miyaobao.util;

import android.annotation.TargetApi;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;

import javax.crypto.KeyGenerator;

/**
 * 在 AndroidKeyStore 中生成（刷新）指纹使用的AES密钥
 */
@TargetApi(23)
public class GenerateKeyUtil {

    public static final String KEY_NAME = "fingerprint_pin_key";

    public static void generateKey() {
        try {
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            keyGenerator.init(new KeyGenParameterSpec.Builder(KEY_NAME,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());
            keyGenerator.generateKey();
        } catch (Exception e) {
            Log.e("GenerateKeyUtil", "密钥生成失败", e);
        }
    }
}
