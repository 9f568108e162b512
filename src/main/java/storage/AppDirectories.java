package storage;

import android.content.Context;

import java.io.File;

import filesystem.DirectoryRef;

/**
 * The app's own named folders, kept in its files directory until the app is uninstalled.
 */
public final class AppDirectories {

    private AppDirectories() {
    }

    // The folder of that name inside the app's files directory, created when missing.
    public static DirectoryRef getDirectory(Context context, String name) {
        File directory = new File(context.getFilesDir(), name);
        if (!directory.exists()) {
            directory.mkdirs();
        }
        return new DirectoryRef(directory);
    }
}
