package crypto;

/**
 * MD5 digest as lower case hex.
 */
public class Md5Hasher {
    public static String hash(byte[] data) {
        return Sha1Hasher.digest("MD5", data);
    }
}
