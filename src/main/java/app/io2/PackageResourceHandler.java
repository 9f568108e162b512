/*
 * Opens image streams for relative resource paths by appending each path as a fragment to the
 * package URI and reading it through the system's IO interface. Absolute paths and URIs with a
 * scheme go to ResourceImageLoader's default handler. Writes for relative paths are dropped after
 * the input is closed; all other writes go to that same default handler.
 */
package app.io2;

import com.quasatro.core.engines.QSystem;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.utils.QFileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import images.ImageLoader;
import lombok.SneakyThrows;

public abstract class PackageResourceHandler implements ImageLoader.StreamHandler {
    QSystem system;
    String packageUri;

    /**
     * The package must be non-null; the system is taken from it.
     */
    public PackageResourceHandler(QPackage qPackage) {
        this(qPackage.getSystem(), qPackage);
    }

    public PackageResourceHandler(QSystem system, QPackage qPackage) {
        this(system, qPackage.getUriString());
    }

    public PackageResourceHandler(QSystem system, String packageUri) {
        this.system = system;
        this.packageUri = packageUri;
    }


    @Override
    @SneakyThrows
    public InputStream openStream(final String uri) {
        // With a null uri, no stream is opened and null is returned.
        if (uri == null)
            return null;

        URI p = QFileUtils.createURI(uri);
        // A path is relative when it has no scheme and does not start with "/". Example:
        // "img/a.png" with package "file:/x.qcm" is read as "file:/x.qcm#img/a.png".
        if (p.getScheme() == null && !p.getPath().startsWith("/")) {
            try {
                URI fullUri = QFileUtils.createURI(packageUri + "#" + uri);
                return system.getIoInterface().openInputStream(fullUri);
            } catch (Exception e) {
                e.printStackTrace();
                // @SneakyThrows lets this checked IOException escape, even though openStream
                // declares no checked exceptions.
                throw new IOException("File resource: " + packageUri + " can not be decoded from qcmFile: "
                        + (packageUri == null ? "with bad uri location" : packageUri) + " using the submitted resource uri=" + uri, e);
            }

        }

        return ResourceImageLoader.defaultHandler.openStream(uri);

    }

    @Override
    public void writeStream(String uri, InputStream input) throws IOException {
        URI p = QFileUtils.createURI(uri);
        if (p.getScheme() == null && !p.getPath().startsWith("/")) {
            // Relative-path content is stored nowhere, so the input is closed here because no
            // handler takes it over.
            input.close();
            return;
        }

        ResourceImageLoader.defaultHandler.writeStream(uri, input);
    }
}
