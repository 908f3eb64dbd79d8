/*
 * Encrypts text and decrypts hex strings with one AES/CBC/PKCS5Padding Cipher, using the key and
 * IV fixed in the constructor, and offers static hex helpers. encrypt returns raw bytes while
 * decrypt expects hex, so a round trip is decrypt(bytesToHex(encrypt(s))), which yields the UTF-8
 * bytes of s. Both methods re-init the shared cipher on every call, so one instance should not be
 * used by two threads at once.
 */
package com.landerex.download;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {
    private SecretKeySpec key;
    private IvParameterSpec iv;
    private Cipher cipher;

    public AesCipher() {
        iv = new IvParameterSpec("AES_IV__16_BYTES".getBytes());
        key = new SecretKeySpec("AES_KEY_16_BYTES".getBytes(), "AES");
        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each byte is masked with 0xff so negative values become 0..255, and values below 0x10 get a
     * leading zero. For example, byte 10 gives "0a" and byte -1 gives "ff". A null array returns
     * null.
     */
    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) return null;
        String ret = "";
        for (byte aByte : bytes) {
            if ((aByte & 0xff) < 0x10) {
                ret += "0" + Integer.toHexString(aByte & 0xff);
            } else {
                ret += Integer.toHexString(aByte & 0xff);
            }
        }
        return ret;
    }

    /**
     * Reads two characters per byte, so an odd-length string ignores its last character. Strings
     * shorter than two characters return null.
     */
    public static byte[] hexToBytes(String hexString) {
        if (hexString == null || hexString.length() < 2) {
            return null;
        }
        int len = hexString.length() / 2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++) {
            result[i] = Integer.valueOf(hexString.substring(2 * i, 2 * i + 2), 16).byteValue();
        }
        return result;
    }

    /**
     * Null or empty text throws at once. Any cipher failure is rethrown as a plain Exception that
     * carries only the original message.
     */
    public byte[] encrypt(String text) throws Exception {
        if (text == null || text.length() == 0) throw new Exception();
        try {
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);
            return cipher.doFinal(text.getBytes("UTF-8"));
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }
    }

    public byte[] decrypt(String code) throws Exception {
        if (code == null || code.length() == 0) {
            throw new Exception();
        }
        try {
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
            return cipher.doFinal(hexToBytes(code));
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }
    }
}
