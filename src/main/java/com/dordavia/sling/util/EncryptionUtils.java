/*
 * Encrypts and decrypts byte arrays with AES using the provider's default transformation for
 * "AES", and adds String variants that go through UTF-8 and Base64. getKeyBytes turns a text
 * secret into key bytes by passing its UTF-8 encoding through ByteUtils.resizeToLength with a
 * target of 16. Every checked failure is logged and rethrown as EncryptionException, which carries
 * only the simple class name of the original exception.
 */
package com.dordavia.sling.util;

import android.util.Base64;
import android.util.Log;

import com.dordavia.sling.exceptions.EncryptionException;

import core.framework.common.logging.Logger;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionUtils {

    /**
     * The key must be a length AES accepts (16, 24 or 32 bytes). For example, a 10-byte key makes
     * init throw InvalidKeyException, which surfaces as
     * EncryptionException("InvalidKeyException").
     */
    public static byte[] decrypt(byte[] key, byte[] encryptedData) throws EncryptionException {
        try {
            SecretKeySpec k = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, k);
            return cipher.doFinal(encryptedData);
        } catch (Exception e) {
            Logger.log(Log.ERROR, "EU", "error in dc: " + e.getMessage());
            throw new EncryptionException(e.getClass().getSimpleName());
        }
    }

    public static byte[] encrypt(byte[] key, byte[] unencryptedData) throws EncryptionException {
        try {
            SecretKeySpec k = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, k);
            return cipher.doFinal(unencryptedData);
        } catch (Exception e) {
            Logger.log(Log.ERROR, "EU", "error in ec: " + e.getMessage());
            throw new EncryptionException(e.getClass().getSimpleName());
        }
    }

    public static byte[] getKeyBytes(String authKey) throws EncryptionException {
        try {
            return ByteUtils.resizeToLength(authKey.getBytes("UTF-8"), 16);
        } catch (UnsupportedEncodingException e) {
            Logger.log(Log.ERROR, "EU", "error in gk: " + e.getMessage());
            throw new EncryptionException(e.getClass().getSimpleName());
        }
    }

    /**
     * Base64.DEFAULT wraps the output with line breaks. decryptFromBase64 accepts that form.
     */
    public static String encryptToBase64(byte[] key, String unencryptedData) throws EncryptionException {
        return Base64.encodeToString(encrypt(key, unencryptedData.getBytes(StandardCharsets.UTF_8)), Base64.DEFAULT);
    }

    /**
     * Base64.decode throws an unchecked IllegalArgumentException on malformed input. That
     * exception is not turned into EncryptionException.
     */
    public static String decryptFromBase64(byte[] key, String base64EncryptedData) throws EncryptionException {
        return new String(decrypt(key, Base64.decode(base64EncryptedData, Base64.DEFAULT)), StandardCharsets.UTF_8);
    }
}
