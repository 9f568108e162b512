package crypto;

import java.nio.charset.StandardCharsets;

/**
 * Encrypts text with a password (AES, see AesCipher), salted with the text given at creation
 * (AesCipher's own salt when it is null).
 * decrypt gives null when the password or the data is wrong.
 */
public class StringCipher {
    final AesCipher cipher;

    public StringCipher(String salt) {
        cipher = new AesCipher();
        if (salt != null)
            cipher.setSalt(salt);
    }

    public String encrypt(String text, String password) {
        try {
            return cipher.encrypt(text.getBytes(StandardCharsets.UTF_8), password);
        } catch (CipherException e) {
            return null;
        }
    }

    public String decrypt(String encrypted, String password) {
        try {
            return cipher.decrypt(encrypted.getBytes(StandardCharsets.UTF_8), password);
        } catch (CipherException | RuntimeException e) {
            return null;
        }
    }
}
