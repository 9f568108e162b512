package security;

import java.nio.charset.StandardCharsets;

import crypto.AesCipher;
import crypto.CipherException;

/**
 * Encrypts text with a key text (AES, see AesCipher); decrypt gives the text back only with the
 * same key and throws otherwise.
 */
public class Encryptor {
    // PBKDF2 takes no empty salt.
    final AesCipher cipher = new AesCipher().setIterations(1000).setSalt("security.Encryptor");

    public String encrypt(String text, String key) {
        try {
            return cipher.encrypt(text.getBytes(StandardCharsets.UTF_8), key);
        } catch (CipherException e) {
            throw new IllegalStateException(e);
        }
    }

    public String decrypt(String encrypted, String key) {
        try {
            return cipher.decrypt(encrypted.getBytes(StandardCharsets.UTF_8), key);
        } catch (CipherException e) {
            throw new IllegalStateException(e);
        }
    }
}
