package licence;

/**
 * The user's answer to the compatibility dialog shown before importing a package built with old
 * build tools into a dual workspace: update it (positive) or keep it as is (negative). The
 * preferences hub records it with the imported project.
 */
public final class LicenceMode {

    /** The package is updated to the current build tools on import. */
    public static final int COMPAT_POSITIVE = 1;

    /** The package is imported as is. */
    public static final int COMPAT_NEGATIVE = 2;

    private LicenceMode() {
    }
}
