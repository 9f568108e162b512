package crypto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM with a key derived from a password (PBKDF2, the salt and iterations set). The
 * encrypted form is the base64 text of a random 12-byte iv followed by the ciphertext; a wrong
 * password fails the tag check.
 */
public class AesCipher {
    static final int IV_LENGTH = 12;
    int iterations = 10000;
    // PBKDF2 takes no empty salt: a cipher whose salt is not set uses this one.
    String salt = "crypto.AesCipher";

    public AesCipher() {
    }

    public AesCipher setIterations(int iterations) {
        this.iterations = iterations;
        return this;
    }

    public AesCipher setSalt(String salt) {
        this.salt = salt;
        return this;
    }

    SecretKeySpec key(String password) throws Exception {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), iterations, 256);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        return new SecretKeySpec(key, "AES");
    }

    public String encrypt(byte[] data, String password) throws CipherException {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key(password), new GCMParameterSpec(128, iv));
            byte[] encrypted = cipher.doFinal(data);
            byte[] out = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
            System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new CipherException("AES encryption failed", e);
        }
    }

    /**
     * The decrypted text of the base64 form encrypt gave.
     */
    public String decrypt(byte[] data, String password) throws CipherException {
        try {
            byte[] in = Base64.decode(new String(data, StandardCharsets.UTF_8), Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(password), new GCMParameterSpec(128, in, 0, IV_LENGTH));
            return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new CipherException("AES decryption failed", e);
        }
    }
}
