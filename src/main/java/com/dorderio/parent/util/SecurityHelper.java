/*
 * Hashes and encrypts strings to lowercase hex text. Input is taken as UTF-8, and any failure is
 * logged and turned into an empty string.
 */
package com.dorderio.parent.util;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * 加密：DES（ECB，PKCS5 填充，密钥取前 8 个字节，结果为小写十六进制）与 32 位小写 MD5
 */
public class SecurityHelper {

    public static String EncryptDES(String plain, String key) {
        try {
            // DESKeySpec reads only the first 8 bytes of the UTF-8 key, so longer keys that differ
            // after byte 8 encrypt alike. A key shorter than 8 bytes throws, and the method
            // returns "".
            DESKeySpec keySpec = new DESKeySpec(key.getBytes("UTF-8"));
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(keySpec));
            return toHex(cipher.doFinal(plain.getBytes("UTF-8")));
        } catch (Exception ex) {
            Utility.DebugError(ex);
            return "";
        }
    }

    public static String EncryptMD5_L32(String plain) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            return toHex(md.digest(plain.getBytes("UTF-8")));
        } catch (Exception ex) {
            Utility.DebugError(ex);
            return "";
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xff makes the byte unsigned, so -1 prints as "ff" and every byte gives
            // exactly two digits.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
