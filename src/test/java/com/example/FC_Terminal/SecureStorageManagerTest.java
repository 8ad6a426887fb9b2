/*
 * Checks the storage scheme directly under Robolectric: sealing with a fresh IV, opening only
 * under the same key, empty reads for missing values, and the checksum format.
 */
package com.example.FC_Terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecureStorageManagerTest {
    @Test
    public void textDecryptsOnlyUnderItsKey() {
        String sealed = SecureStorageManager.encryptString("234567", "key-1");
        // A random IV makes two seals of the same text differ.
        assertNotEquals(sealed, SecureStorageManager.encryptString("234567", "key-1"));
        assertEquals("234567", SecureStorageManager.decryptString(sealed, "key-1"));
        assertNull(SecureStorageManager.decryptString(sealed, "key-2"));
        // Empty text is too short to hold an IV, and null cannot be decoded; both fail inside
        // decryptString and come back as null.
        assertNull(SecureStorageManager.decryptString("", "key-1"));
        assertNull(SecureStorageManager.decryptString(null, "key-1"));
    }

    @Test
    public void serialIsStoredUnderTheKeyAndMissingValuesReadEmpty() {
        Context context = RuntimeEnvironment.getApplication();
        // Fresh preferences give an empty key and, since nothing decrypts, an empty serial.
        assertEquals("", SecureStorageManager.getEncKey(context));
        assertEquals("", SecureStorageManager.getSerialNumber(context, ""));
        // The serial is sealed with the key passed here; storing the key afterwards does not
        // change it.
        SecureStorageManager.storeSerialNumber(context, "FC000007", "k7");
        SecureStorageManager.storeEncKey(context, "k7");
        assertEquals("k7", SecureStorageManager.getEncKey(context));
        assertEquals("FC000007", SecureStorageManager.getSerialNumber(context, "k7"));
        // Under another key the stored serial reads as empty.
        assertEquals("", SecureStorageManager.getSerialNumber(context, "k8"));
    }

    @Test
    public void checksumIsLowerCaseHexSha256() {
        // The expected value is the SHA-256 of "abc" in lower-case hex.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", SecureStorageManager.generateSHA256Checksum("abc"));
    }
}
