/*
 * Encrypts a UTF-8 string with a key taken from the UTF-8 bytes of a text key.
 */
package com.norvorix.singlelead.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES 加密：AES/ECB/PKCS5Padding，结果为 Base64 文本（不换行）
 */
public class AESUtil {

    /**
     * @param src 明文
     * @param key 16 字节密钥
     */
    public static String Encrypt(String src, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // The key's UTF-8 bytes must be 16, 24 or 32 long, or init throws InvalidKeyException. A
        // 16-character ASCII key gives 16 bytes.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        // PKCS5 padding rounds up to whole 16-byte blocks: 5 bytes of text become 16, and 16 bytes
        // become 32.
        byte[] encrypted = cipher.doFinal(src.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }
}
