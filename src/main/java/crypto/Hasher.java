/*
 * Turns bytes into a SHA-256 digest written as lower-case hex, so every result is 64 characters:
 * 32 digest bytes, two digits each.
 */
package crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * One-way hashes of identifiers, as lower-case hex text.
 */
public final class Hasher {

    private Hasher() {
    }

    // SHA-256 of the bytes.
    public static String hash(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // %02x keeps the leading zero and formats a negative byte as unsigned, so 5 gives
                // "05" and -1 gives "ff".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
