/*
 * Encrypts and decrypts strings with AES, using a key returned by the native "core" library and
 * exchanging ciphertext as uppercase hex text. encrypt turns the string into bytes with the
 * platform default charset, runs them through an AES cipher keyed by getSecretKey, and hex-encodes
 * the output. decrypt reverses each step: it parses the hex into bytes, decrypts them with the
 * same key, and decodes them with the default charset. The library is loaded in a static block,
 * which must finish before getSecretKey can be called.
 */
package com.valrotor.core;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AESHelper {
    private static final String HEX = "0123456789ABCDEF";

    static {
        System.loadLibrary("core");
    }

    public static String encrypt(String data) throws Exception {
        return toHex(encrypt(getSecretKey(), data.getBytes()));
    }

    public static native byte[] getSecretKey();

    private static byte[] encrypt(byte[] key, byte[] clear) throws Exception {
        SecretKeySpec skeyspec = new SecretKeySpec(key, "AES");
        // Asks for plain "AES", so the provider's default mode and padding apply in both
        // directions.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, skeyspec);
        return cipher.doFinal(clear);
    }

    private static String toHex(byte[] buf) {
        if (buf == null)
            return "";
        StringBuffer result = new StringBuffer(2*buf.length);
        for (int i = 0; i < buf.length; i++) {
            appendHex(result, buf[i]);
        }
        return result.toString();
    }
    private static void appendHex(StringBuffer sb, byte b) {
        // The 0x0f mask drops sign extension from the shift, so byte -1 gives (-1>>4)&0x0f = 15
        // for the high nibble and 15 for the low one, written as "FF".
        sb.append(HEX.charAt((b>>4)&0x0f)).append(HEX.charAt(b&0x0f));
    }

    public static String decrypt(String data) throws Exception {
        byte[] decrypted = decrypt(getSecretKey(), toByte(data));
        return new String(decrypted);
    }

    private static byte[] toByte(String hexString) {
        // An odd trailing hex character is ignored.
        int len = hexString.length()/2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++)
            result[i] = Integer.valueOf(hexString.substring(2*i, 2*i+2),16).byteValue();
        return result;
    }

    private static byte[] decrypt(byte[] key, byte[] encrypted) throws Exception {
        SecretKeySpec skeyspec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, skeyspec);
        return cipher.doFinal(encrypted);
    }

}
