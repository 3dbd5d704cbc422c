package com.garnelin.kwikpay.helpers;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the stored login password with the PIN: a key made from the PIN and a random salt
 * (PBKDF2), then AES/GCM with a random IV. The result is Base64(salt | iv | cipher text + tag).
 * GCM checks its tag, so decrypting with another PIN throws instead of giving a wrong password.
 */
public class Encryptor {
    private static final String KEY_ALGORITHM = "PBKDF2WithHmacSHA1";
    private static final String CIPHER = "AES/GCM/NoPadding";
    private static final int ITERATIONS = 10000;
    private static final int KEY_BITS = 256;
    private static final int SALT_BYTES = 16;
    private static final int IV_BYTES = 12;
    private static final int TAG_BITS = 128;

    public static String encrypt(String password, String pin) {
        try {
            SecureRandom random = new SecureRandom();
            byte[] salt = new byte[SALT_BYTES];
            byte[] iv = new byte[IV_BYTES];
            random.nextBytes(salt);
            random.nextBytes(iv);

            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, makeKey(pin, salt), new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));

            ByteBuffer out = ByteBuffer.allocate(salt.length + iv.length + encrypted.length);
            out.put(salt).put(iv).put(encrypted);
            return Base64.encodeToString(out.array(), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // Only a missing algorithm gets here; storing the password unencrypted is no way out.
            throw new IllegalStateException("Cannot encrypt the password", e);
        }
    }

    /**
     * Returns the password; throws when the PIN is wrong or the data is not an encrypted password.
     */
    public static String decrypt(String encrypted, String pin) throws Exception {
        byte[] data = Base64.decode(encrypted, Base64.NO_WRAP);
        if (data.length <= SALT_BYTES + IV_BYTES) {
            throw new GeneralSecurityException("Not an encrypted password");
        }

        ByteBuffer in = ByteBuffer.wrap(data);
        byte[] salt = new byte[SALT_BYTES];
        byte[] iv = new byte[IV_BYTES];
        byte[] body = new byte[data.length - SALT_BYTES - IV_BYTES];
        in.get(salt).get(iv).get(body);

        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.DECRYPT_MODE, makeKey(pin, salt), new GCMParameterSpec(TAG_BITS, iv));
        return new String(cipher.doFinal(body), StandardCharsets.UTF_8);
    }

    private static SecretKeySpec makeKey(String pin, byte[] salt) throws GeneralSecurityException {
        PBEKeySpec spec = new PBEKeySpec(pin.toCharArray(), salt, ITERATIONS, KEY_BITS);
        byte[] key = SecretKeyFactory.getInstance(KEY_ALGORITHM).generateSecret(spec).getEncoded();
        spec.clearPassword();
        return new SecretKeySpec(key, "AES");
    }
}
