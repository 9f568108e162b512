/*
 * Applies the RC4 stream cipher keyed by the password's UTF-8 bytes. RC4 XORs a keystream into the
 * data, so one operation both encrypts and decrypts, and the output has the input's length.
 */
package crypto;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * RC4 with the password's bytes as key (the same operation both ways).
 */
public class Rc4Cipher {

    static byte[] apply(byte[] data, String password) throws CipherException {
        try {
            Cipher cipher;
            try {
                // The algorithm is tried under the name ARCFOUR, then ARC4, because providers
                // differ; a failure of the second name goes to the outer catch.
                cipher = Cipher.getInstance("ARCFOUR");
            } catch (Exception e) {
                cipher = Cipher.getInstance("ARC4");
            }
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(password.getBytes(StandardCharsets.UTF_8), "RC4"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            // Any failure, such as neither name being found or the key being refused, becomes a
            // CipherException.
            throw new CipherException("RC4 failed", e);
        }
    }

    public static byte[] encrypt(byte[] data, String password) throws CipherException {
        return apply(data, password);
    }

    public static byte[] decrypt(byte[] data, String password) throws CipherException {
        return apply(data, password);
    }
}
