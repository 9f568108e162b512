package filesystem;

import java.io.File;

/**
 * A folder whose files are named relative to it.
 */
public class DirectoryRef {
    private final File directory;

    public DirectoryRef(File directory) {
        this.directory = directory;
    }

    public File child(String name) {
        return new File(directory, name);
    }
}
