package names;

/**
 * Names of the character encodings the codec models describe.
 */
public final class CodecNames {
    /** The encoding of {@link codec.CodecTables}: UTF-8. */
    public static final String CODEC_TABLES = "UTF-8";

    private CodecNames() {
    }
}
