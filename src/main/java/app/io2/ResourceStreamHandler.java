/*
 * Opens image streams for package resource URIs. A URI that could not be parsed, or whose scheme
 * contains "http", goes to ResourceImageLoader's default handler. Otherwise, a URI with a fragment
 * is opened through a system's IO interface. Writes are passed on only for http URIs; any other
 * input is closed and dropped.
 */
package app.io2;

import android.net.Uri;

import com.quasatro.core.engines.QSystem;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.utils.QFileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLDecoder;

import images.ImageLoader;
import lombok.SneakyThrows;

public class ResourceStreamHandler implements ImageLoader.StreamHandler {
    QSystem system;

    public ResourceStreamHandler(QSystem system) {
        this.system = system;
    }


    @Override
    @SneakyThrows
    public InputStream openStream(String uri) {
        URI p = QFileUtils.createURI(uri);
        // "https" also contains "http", so both schemes go to the default handler.
        if (p == null || (p.getScheme() != null && p.getScheme().contains("http"))) {
            return ResourceImageLoader.defaultHandler.openStream(uri);
        }
        String fragment = p.getFragment();
        // A URI with no fragment gives no stream.
        if (fragment == null)
            return null;
        String qcmFileUri = null;
        try {
            // The package URI is this uri with its fragment replaced by an empty one. It is used
            // to look up a system when the constructor got none.
            qcmFileUri = Uri.parse(uri).buildUpon().fragment("").build().toString();
            QSystem sys = system == null ? Quasatro.resolveQSystem(qcmFileUri) : system;
            URI r = QFileUtils.createURI(uri);
            return sys.getIoInterface().openInputStream(r);
        } catch (Exception e) {
            e.printStackTrace();
            // @SneakyThrows lets this checked IOException escape openStream. The one-argument
            // URLDecoder.decode uses the platform's default charset.
            throw new IOException("File resource: " + URLDecoder.decode(fragment) + " can not be decoded from qcmFile: "
                    + (qcmFileUri == null ? "with bad uri location" : qcmFileUri) + " using the submitted resource uri=" + uri, e);
        }


    }

    @Override
    public void writeStream(String uri, InputStream inputStream) throws IOException {
        URI p = QFileUtils.createURI(uri);
        if (p.getScheme() != null && p.getScheme().contains("http")) {
            ResourceImageLoader.defaultHandler.writeStream(uri, inputStream);
            return;
        }

        // The input is closed because nothing else takes it over.
        inputStream.close();
    }
}
