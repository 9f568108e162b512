/*
 * Loads pictures into image views and manages their cached copies, keyed by URI string. Paths that
 * have a scheme are keyed by themselves; other paths are keyed by the package URI, then "#", then
 * the path. Loading goes through an ImageLoader backed by a "pictures" disk cache and a
 * ResourceStreamHandler that reads package resources. put, deleteCached, takeBitmap and refresh
 * keep the memory and disk copies in line with an entry's content by dropping the memory bitmap,
 * so the next load reads the data again.
 */
package app.io2;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.quasatro.core.engines.QSystem;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.utils.QFileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

import res.DrawableRes;
import cache.DiskCache;
import resolvers.UrlResolver;
import urls.UrlHelper;
import utils.StringUtils;
import images.ImageLoader;

public class PictureLoader {
    /**
     * Only strings starting with "http" (which includes "https") are resolved, through
     * UrlHelper.DEFAULT; anything else resolves to null.
     */
    public static final UrlResolver httpUrlResolver = new UrlResolver() {
        @Override
        public String resolve(String url) {
            if (url != null && url.startsWith("http"))
                return UrlHelper.DEFAULT.resolve(url);
            return null;
        }
    };
    ImageLoader imageLoader;
    DiskCache pictureCache;
    Context context;
    QSystem system;


    public PictureLoader(Context context, QSystem system, UrlResolver urlResolver) {
        this.context = context;
        this.system = system;
        this.pictureCache = DiskCache.open(context, "pictures");
        // The given resolver is handed to the disk cache, which uses it for its own lookups.
        this.pictureCache.setUrlResolver(urlResolver);
        this.imageLoader = new ImageLoader(context, DrawableRes.placeholder, DrawableRes.errorImage);
        this.imageLoader.setDiskCache(this.pictureCache);
        this.imageLoader.setStreamHandler(new ResourceStreamHandler(system));
    }

    public void deleteCached(QPackage.Section.Entry entry) {
        // The disk file and the memory bitmap are both found by entry.getUriString(), so they are
        // removed under the same key.
        File f = cachedFile(entry);
        if (f != null)
            f.delete();
        removeBitmap(entry);
    }

    /**
     * Both load methods lock on this loader, so loads from different threads are issued one at a
     * time.
     */
    public synchronized void load(QPackage qPackage, String uriString, ImageView imageView, ImageLoader.ImageLoadListener listener) {
        loadFromUri(qPackage.getUriString(), uriString, imageView, listener);
    }

    public synchronized void loadFromUri(String uri, String path, ImageView imageView, ImageLoader.ImageLoadListener listener) {
        URI p = QFileUtils.createURI(path);

        if (p.getScheme() != null) {
            imageLoader.load(path, imageView, listener);
        } else {
            path = uri + "#" + path;
            imageLoader.load(path, imageView, listener);
        }

    }

    /**
     * Keeps the entry's current content as its cached copy, so the next load shows it.
     */
    public void put(QPackage.Section.Entry entry) {
        // The memory bitmap is dropped before the file is rewritten, so the next load cannot be
        // served from the old bitmap.
        removeBitmap(entry);
        try (InputStream in = entry.openInputStream(); OutputStream out = new FileOutputStream(cachedFile(entry))) {
            // Copies in 8 KB chunks; the loop stops when read returns 0 or -1.
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
        } catch (IOException e) {
            // On a read or write failure, the partly written file and the memory bitmap are both
            // removed.
            deleteCached(entry);
        }
    }

    public Bitmap removeBitmap(QPackage.Section.Entry entry) {
        return imageLoader.getMemoryCache().remove(entry.getUriString());

    }

    /**
     * Removes the memory-cached bitmap and returns it, or returns null for an empty path. A
     * relative path given with a null package is looked up under the path alone.
     */
    public Bitmap takeBitmap(QPackage qPackage, String path) {
        if (StringUtils.isEmpty(path))
            return null;
        URI p = QFileUtils.createURI(path);
        if (p.getScheme() == null && qPackage != null) {
            return imageLoader.getMemoryCache().remove(qPackage.getUriString() + "#" + path);
        } else {
            return imageLoader.getMemoryCache().remove(path);
        }
    }

    public File cachedFile(QPackage.Section.Entry entry) {
        return pictureCache.getFile(entry.getUriString());

    }

    public File cachedFileFor(QPackage qPackage, String uri) {
        // Same key as loadFromUri: a URI with a scheme is cached under itself.
        if (qPackage == null || uri != null && QFileUtils.createURI(uri).getScheme() != null)
            return pictureCache.getFile(uri);
        return cachedFileAt(qPackage.getUriString(), uri);
    }

    public File cachedFileAt(String qPackageUri, String uri) {
        return pictureCache.getFile((qPackageUri + "#" + uri));
    }


    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public void setMemoryCacheSize(int size) {
        imageLoader.setMemoryCacheSize(size);
    }

    public void setDiskCacheSize(int size) {
        imageLoader.setDiskCacheSize(size);
    }

    /**
     * Forgets the picture at the path of the package (memory and disk copies), so it is read
     * again from the package the next time it is shown.
     */
    public void refresh(QPackage qPackage, String path) {
        if (StringUtils.isEmpty(path))
            return;
        takeBitmap(qPackage, path);
        URI p = QFileUtils.createURI(path);
        // Uses the same key that takeBitmap just used, so the memory copy and the disk copy of one
        // picture are dropped together.
        File cached = (p.getScheme() == null && qPackage != null) ? cachedFileFor(qPackage, path) : pictureCache.getFile(path);
        if (cached != null && cached.exists())
            cached.delete();
    }
}
