package callbacks;

/**
 * A screen that opens packages by uri: with a uri it shows that package, without one it reads
 * the one it shows again.
 */
public interface PackageLoader {
    LoadTask openPath(Object... args);
}
