/*
 * Turns a string into Base64 AES ciphertext in a single call, building a fresh Cipher each time.
 * NO_WRAP keeps the output on one line.
 */
package com.calnotro.tessar.utils;

import android.util.Base64;

import com.calnotro.tessar.log.LogPrint;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 上报数据加密: AES/ECB/PKCS5Padding，输出 Base64 文本。服务器用同一个 key 解密。
 */
public class EncriptUtils {
    /**
     * 16 UTF-8 bytes long, which selects AES-128.
     */
    private static final String KEY = "Tessar#Calnotro!";

    // 失败时返回 null
    public static String AESEncript(String text) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"));
            // PKCS5 padding always adds 1 to 16 bytes, so 5 bytes of text give 16 bytes of
            // ciphertext and 16 bytes give 32.
            byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            LogPrint.Error_Print("EncriptUtils", "AESEncript : " + e);
            return null;
        }
    }
}
