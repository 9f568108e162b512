package decoding;

/**
 * A value that could not be encoded or decoded.
 */
public class DecodingException extends Exception {
}
