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
}
