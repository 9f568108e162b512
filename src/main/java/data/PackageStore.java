package data;

import com.quasatro.core.engines.QSystem;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.io.QPackage;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Packages read once and then kept by uri until they are invalidated. Each package is read
 * through the system that fits its uri; getSystem is the system of the packages the store is
 * made for (null when it takes any).
 */
public class PackageStore {
    final QSystem system;
    final Map<String, QPackage> packages = Collections.synchronizedMap(new HashMap<>());

    public PackageStore(QSystem system) {
        this.system = system;
    }

    public QSystem getSystem() {
        return system;
    }

    public boolean contains(String uri) {
        return packages.containsKey(uri);
    }

    public boolean exists(String uri) {
        return packages.containsKey(uri) || Quasatro.resolveQSystem(uri).exists(uri);
    }

    /**
     * The package kept under the uri, read first when none is.
     */
    public QPackage load(String uri) throws IOException {
        QPackage qPackage = packages.get(uri);
        if (qPackage == null) {
            qPackage = Quasatro.read(uri);
            packages.put(uri, qPackage);
        }
        return qPackage;
    }

    public QPackage remove(String uri) {
        return uri == null ? null : packages.remove(uri);
    }

    /**
     * The next load of the uri reads the package again.
     */
    public void invalidate(String uri) {
        remove(uri);
    }

    /**
     * A screen opened the package: it is kept under its uri, so contains(uri) tells it and load
     * gives it without reading it again.
     */
    public void notifyOpened(QPackage qPackage) {
        if (qPackage != null && qPackage.getUriString() != null)
            packages.put(qPackage.getUriString(), qPackage);
    }

    /**
     * The file was opened from outside the app (an intent): it may have changed since a package
     * was kept for it, so the next load reads it again.
     */
    public void notifyFileOpened(java.io.File file) {
        if (file != null)
            invalidate("file://" + file.getAbsolutePath() + (file.isDirectory() ? "/" : ""));
    }
}
