/*
 * Gives SHA-1 digests as lower-case hex through digest, which also takes any other MessageDigest
 * algorithm name.
 */
package crypto;

import java.security.MessageDigest;

/**
 * SHA-1 digest as lower case hex.
 */
public class Sha1Hasher {
    public static String hash(byte[] data) {
        return digest("SHA-1", data);
    }

    static String digest(String algorithm, byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(data))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            // An unknown algorithm becomes an unchecked exception, so callers need no throws
            // clause.
            throw new IllegalStateException(algorithm + " is not available", e);
        }
    }
}
