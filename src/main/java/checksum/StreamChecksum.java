package checksum;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Checksums of stream contents, to tell whether two files hold the same bytes.
 */
public final class StreamChecksum {

    private StreamChecksum() {
    }

    /**
     * The MD5 of everything the stream gives, as lower case hex; the stream is read to its end and
     * closed. Null for a null stream.
     */
    public static String of(InputStream in) throws IOException {
        if (in == null)
            return null;
        try (InputStream stream = in) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) > 0; )
                digest.update(buffer, 0, n);
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest())
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
