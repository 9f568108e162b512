package cache;

import android.content.Context;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;

import resolvers.UrlResolver;

/**
 * A directory of cached files, one file per key. A key that is a plain file name ("Demo.qcm")
 * names its file; any other key (an uri) is stored under a hash of it.
 */
public class DiskCache {

    private final File directory;
    private UrlResolver urlResolver;

    DiskCache(File directory) {
        this.directory = directory;
    }

    // A relative directory is taken inside the app's cache directory.
    public static DiskCache create(Context context, File directory) {
        return new DiskCache(directory.isAbsolute() ? directory : new File(context.getCacheDir(), directory.getPath()));
    }

    // The folder of that name inside the app's cache directory.
    public static DiskCache open(Context context, String name) {
        return new DiskCache(new File(context.getCacheDir(), name));
    }

    // The app's cache directory itself.
    public static DiskCache of(Context context) {
        return new DiskCache(context.getCacheDir());
    }

    public File getDirectory(boolean create) {
        if (create && !directory.exists()) {
            directory.mkdirs();
        }
        return directory;
    }

    public void setUrlResolver(UrlResolver urlResolver) {
        this.urlResolver = urlResolver;
    }

    // Whether content read from this url is kept here: always, unless a url resolver refuses it.
    public boolean accepts(String url) {
        return urlResolver == null || urlResolver.resolve(url) != null;
    }

    // The file for a key, in the (created) directory; it exists only once something wrote it.
    public File getFile(String key) {
        String resolved = urlResolver == null ? null : urlResolver.resolve(key);
        return new File(getDirectory(true), fileName(resolved != null ? resolved : key));
    }

    public boolean remove(String key) {
        File file = getFile(key);
        return file.exists() && file.delete();
    }

    // Deletes the least recently modified files until the directory holds at most maxBytes.
    public void trimToSize(long maxBytes) {
        File[] files = directory.listFiles(File::isFile);
        if (files == null) {
            return;
        }
        long total = 0;
        for (File file : files) {
            total += file.length();
        }
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        for (int i = 0; i < files.length && total > maxBytes; i++) {
            total -= files[i].length();
            files[i].delete();
        }
    }

    static String fileName(String key) {
        if (key.matches("(?U)[\\w .()\\-]{1,100}")) {
            return key;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(key.getBytes(StandardCharsets.UTF_8));
            return String.format("%040x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
