package crypto;

import java.nio.charset.StandardCharsets;

/**
 * An {@link AesCipher} set up fluently, encrypting and decrypting text.
 */
public class CipherBuilder extends AesCipher {

    public CipherBuilder withIterations(int iterations) {
        setIterations(iterations);
        return this;
    }

    public CipherBuilder withSalt(String salt) {
        setSalt(salt);
        return this;
    }

    /** The encrypted form (base64) of the text; throws IllegalStateException when AES fails. */
    public String encrypt(String text, String password) {
        try {
            return encrypt(text.getBytes(StandardCharsets.UTF_8), password);
        } catch (CipherException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The text of an encrypted form; throws when the password or the data is wrong. */
    public String decrypt(String encrypted, String password) throws CipherException {
        return decrypt(encrypted.getBytes(StandardCharsets.UTF_8), password);
    }
}
