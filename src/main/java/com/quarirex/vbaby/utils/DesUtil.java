/*
 * Encrypts strings with DES. encrypt turns UTF-8 text into Base64 without line breaks, and decrypt
 * reverses that. Both build a new Cipher through getCipher on every call. They fail differently:
 * encrypt logs and returns null, while decrypt passes exceptions to the caller.
 */
package com.quarirex.vbaby.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES加解密, 用于保存在本地的账号和密码
 */
public class DesUtil {

    /**
     * DESKeySpec uses only the first 8 bytes of a key's UTF-8 form; a key shorter than 8 bytes
     * makes getCipher throw.
     */
    public static final String DES_KEY = "LvMeng@vbaby";

    /**
     * 加密, 返回Base64字符串
     */
    public static String encrypt(String data, String key) {
        try {
            byte[] bytes = getCipher(Cipher.ENCRYPT_MODE, key).doFinal(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 解密encrypt得到的Base64字符串
     */
    public static String decrypt(String data, String key) throws Exception {
        byte[] bytes = getCipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(data, Base64.NO_WRAP));
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static Cipher getCipher(int mode, String key) throws Exception {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
        // PKCS5 padding rounds output up to whole 8-byte blocks. A 5-byte input becomes 8 bytes
        // (12 Base64 characters), and an 8-byte input becomes 16.
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(mode, factory.generateSecret(new DESKeySpec(key.getBytes(StandardCharsets.UTF_8))));
        return cipher;
    }
}
