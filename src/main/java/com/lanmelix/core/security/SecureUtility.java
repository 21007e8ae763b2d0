/*
 * Derives an AES key from a string, then encrypts or decrypts through one helper that makes a
 * fresh Cipher for every call. The string methods convert through UTF-8 and unwrapped Base64
 * around the byte methods. Every failure, including bad Base64, surfaces as
 * SecureUtilityException.
 */
package com.lanmelix.core.security;

import android.util.Base64;

import com.lanmelix.core.Exceptions.SecureUtilityException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption under a key digested from a string. The same input always gives the same output,
 * so that encrypted values can be looked up; the String forms read and write Base64 text.
 */
public class SecureUtility implements ISecureUtility {
    private final SecretKeySpec key;

    public SecureUtility(String key) {
        try {
            // A SHA-256 digest is always 32 bytes, so the key is a 256-bit AES key whatever the
            // length of the string.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            this.key = new SecretKeySpec(digest, "AES");
        } catch (GeneralSecurityException e) {
            throw new SecureUtilityException(e);
        }
    }

    private byte[] transform(int mode, byte[] data) {
        try {
            // A new Cipher per call keeps no state between calls, since one Cipher instance can't
            // be used by several threads at once.
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, key);
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new SecureUtilityException(e);
        }
    }

    @Override
    public String encrypt(String plain) {
        byte[] encrypted = encrypt(plain.getBytes(StandardCharsets.UTF_8));
        // NO_WRAP keeps the Base64 text on one line, and decrypt reads it back with the same flag.
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    @Override
    public String decrypt(String encrypted) {
        try {
            return new String(decrypt(Base64.decode(encrypted, Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new SecureUtilityException(e);
        }
    }

    @Override
    public byte[] encrypt(byte[] plain) {
        return transform(Cipher.ENCRYPT_MODE, plain);
    }

    @Override
    public byte[] decrypt(byte[] encrypted) {
        return transform(Cipher.DECRYPT_MODE, encrypted);
    }
}
