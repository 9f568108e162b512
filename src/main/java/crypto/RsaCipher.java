/*
 * Encrypts and decrypts single blocks with RSA and PKCS#1 v1.5 padding. The public key comes as
 * X.509 bytes and the private key as PKCS#8 bytes, and a KeyFactory rebuilds the key on each call.
 */
package crypto;

import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA: encrypts with an X.509 encoded public key, decrypts with a PKCS#8 encoded private key.
 */
public class RsaCipher {

    public static byte[] encrypt(byte[] data, byte[] publicKey) throws CipherException {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKey)));
            // With this padding a block holds at most the modulus length minus 11 bytes, for
            // example 245 bytes for a 2048-bit key; longer data fails and is rethrown as a
            // CipherException.
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new CipherException("RSA encryption failed", e);
        }
    }

    public static byte[] decrypt(byte[] data, byte[] privateKey) throws CipherException {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(privateKey)));
            // A wrong key or damaged data fails the padding check and is reported as a
            // CipherException.
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new CipherException("RSA decryption failed", e);
        }
    }
}
