package com.example.FC_Terminal;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps the terminal's serial and key in the app's private storage, and holds the scheme that
 * the terminal and its server share: AES/CBC under the SHA-256 of the key text, a random IV in
 * front of the data, the whole in Base64.
 */
public class SecureStorageManager {
    private static final String PREFS_FILE_NAME = "SecurePrefs";
    private static final String KEY_SERIAL = "serial_id";
    private static final String KEY_ENC_KEY = "enc_key";
    private static final String CIPHER = "AES/CBC/PKCS5Padding";

    public static String getEncKey(Context context) {
        return prefs(context).getString(KEY_ENC_KEY, "");
    }

    /**
     * The serial is stored encrypted with the key, so a serial that does not decrypt under the
     * given key reads as empty.
     */
    public static String getSerialNumber(Context context, String key) {
        String serial = decryptString(prefs(context).getString(KEY_SERIAL, ""), key);
        return serial == null ? "" : serial;
    }

    public static void storeSerialNumber(Context context, String serial, String key) {
        prefs(context).edit().putString(KEY_SERIAL, encryptString(serial, key)).apply();
    }

    public static void storeEncKey(Context context, String key) {
        prefs(context).edit().putString(KEY_ENC_KEY, key).apply();
    }

    /**
     * Lower-case hex SHA-256 of the UTF-8 text.
     */
    public static String generateSHA256Checksum(String text) {
        StringBuilder hex = new StringBuilder();
        for (byte b : sha256(text)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    public static String encryptString(String text, String key) {
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sha256(key), "AES"), new IvParameterSpec(iv));
            byte[] data = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            byte[] out = Arrays.copyOf(iv, iv.length + data.length);
            System.arraycopy(data, 0, out, iv.length, data.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns null for a text that is missing or does not decrypt under the key.
     */
    public static String decryptString(String text, String key) {
        try {
            byte[] in = Base64.getDecoder().decode(text);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(sha256(key), "AES"), new IvParameterSpec(in, 0, 16));
            return new String(cipher.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The balance field of a card, keyed with the company name.
     */
    public static String encryptCard(String text, String key) {
        return encryptString(text, key);
    }

    public static String decryptCard(String text, String key) {
        return decryptString(text, key);
    }

    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
    }
}
