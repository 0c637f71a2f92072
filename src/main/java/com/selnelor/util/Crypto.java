package com.selnelor.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * Encrypts and decrypts text, such as the Repository and Proxy passwords, with a pass phrase.
 * The text is encrypted with AES-GCM under a key derived from the pass phrase and a random salt;
 * the result is the Base64 text of the salt, the IV and the cipher text, fit for JSON.
 * Decrypting a text that was not made by encrypt with the same pass phrase throws.
 */
public final class Crypto {

    /**
     * Layout of the decoded text is salt (16) + IV (12) + cipher text with a 16-byte tag. Example:
     * "secret" gives 16 + 12 + 6 + 16 = 50 bytes, 68 Base64 characters.
     */
    private static final int SALT_LENGTH = 16;

    private static final int IV_LENGTH = 12;

    private static final int TAG_LENGTH = 16;

    private static final int KEY_ITERATIONS = 65536;

    private Crypto () {
    }

    /**
     * Encrypts a text with the pass phrase.
     * @param plainText The text to encrypt.
     * @param passPhrase The pass phrase.
     * @return The encrypted text as Base64.
     * @throws GeneralSecurityException if the text cannot be encrypted.
     */
    public static String encrypt (String plainText, String passPhrase) throws GeneralSecurityException {
        // A new salt and IV for every call, so the same text encrypts differently each time and an
        // IV is never reused under one key.
        SecureRandom random = new SecureRandom();
        byte[] salt = new byte[SALT_LENGTH];
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(salt);
        random.nextBytes(iv);
        byte[] cipherText = getCipher(Cipher.ENCRYPT_MODE, passPhrase, salt, iv)
                .doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeBase64String(ByteBuffer.allocate(SALT_LENGTH + IV_LENGTH + cipherText.length)
                .put(salt).put(iv).put(cipherText).array());
    }

    /**
     * Decrypts a text that encrypt made with the same pass phrase.
     * @param encryptedText The Base64 text from encrypt.
     * @param passPhrase The pass phrase.
     * @return The plain text.
     * @throws GeneralSecurityException if the text was not encrypted with this pass phrase.
     */
    public static String decrypt (String encryptedText, String passPhrase) throws GeneralSecurityException {
        byte[] data = Base64.decodeBase64(encryptedText);
        // 44 bytes is the shortest valid input, for an empty text; shorter input fails here with a
        // GeneralSecurityException rather than a runtime error.
        if (data.length < SALT_LENGTH + IV_LENGTH + TAG_LENGTH) {
            throw new GeneralSecurityException("The text is not encrypted.");
        }
        ByteBuffer buffer = ByteBuffer.wrap(data);
        byte[] salt = new byte[SALT_LENGTH];
        byte[] iv = new byte[IV_LENGTH];
        // The cipher text includes the tag, which GCM checks in doFinal.
        byte[] cipherText = new byte[data.length - SALT_LENGTH - IV_LENGTH];
        buffer.get(salt).get(iv).get(cipherText);
        // A wrong pass phrase or altered data fails the tag check with AEADBadTagException, a
        // GeneralSecurityException.
        return new String(getCipher(Cipher.DECRYPT_MODE, passPhrase, salt, iv).doFinal(cipherText),
                StandardCharsets.UTF_8);
    }

    private static Cipher getCipher (int mode, String passPhrase, byte[] salt, byte[] iv)
            throws GeneralSecurityException {
        // A 256-bit AES key is derived on every call from the pass phrase and the salt.
        PBEKeySpec keySpec = new PBEKeySpec(passPhrase.toCharArray(), salt, KEY_ITERATIONS, 256);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(keySpec).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_LENGTH * 8, iv));
        return cipher;
    }
}
