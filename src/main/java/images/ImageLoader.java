/*
 * Each load records the view's request binding in a weak map and then answers from the memory
 * cache at once. Otherwise it shows the placeholder, decodes on a three-thread pool and posts the
 * result back to the main thread. Delivery checks a generation counter and the view's current
 * binding, so cancelled or superseded loads are dropped. Digit-only uris are resolved as drawable
 * ids. Other uris become bytes read through the optional disk cache and the stream handler, then
 * sampled and scaled to the size in pixels. The static context used by the default stream handler
 * belongs to whichever loader was constructed last.
 */
package images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import cache.DiskCache;
import utils.DataUriDecoder;

/**
 * Loads images from uris (files, content, assets, app resources, data: and http urls, or a
 * drawable id written as digits) off the main thread, scales them down to the loader's size and
 * shows them in ImageViews, with a placeholder while loading and an error image on failure.
 * Decoded images are kept in a memory cache; read bytes in an optional disk cache.
 */
public class ImageLoader {

    // Sizes are in dp: the longest side an image is decoded to.
    public static final int ICON_SIZE = 48;
    /**
     * This is the default for size: at density 2.0 it decodes to a longest side of 640 pixels.
     */
    public static final int DEFAULT_SIZE = 320;
    public static final int POPUP_SIZE = 600;

    /**
     * These scale types are applied to the view before each delivered image; any other value
     * leaves the view's scale type as it is.
     */
    public static final int TRANSFORM_CENTER = 1;
    public static final int TRANSFORM_FIT = 2;

    /**
     * It is shared by every loader and overwritten by each constructor; the default stream handler
     * reads assets and content through it, so it is null until a loader exists.
     */
    private static Context appContext;
    /**
     * At most three decodes run at once across all loaders; further loads wait in the queue.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);

    /**
     * Opens file paths, file:, content:, android.resource:, file:///android_asset/, data: and
     * http(s) uris; writes to file paths, file: and content: uris.
     */
    public static final StreamHandler defaultStreamHandler = new StreamHandler() {
        @Override
        public InputStream openStream(String uri) {
            // Checked exceptions are wrapped as UncheckedIOException because openStream declares
            // none; readBytes unwraps them again.
            try {
                if (uri.startsWith("data:")) {
                    return DataUriDecoder.decode(uri);
                }
                // A bare absolute path is opened as a file before any uri parsing.
                if (uri.startsWith("/")) {
                    return new FileInputStream(uri);
                }
                Uri parsed = Uri.parse(uri);
                String scheme = parsed.getScheme();
                if ("file".equals(scheme) && parsed.getPath() != null && parsed.getPath().startsWith("/android_asset/")) {
                    return appContext.getAssets().open(parsed.getPath().substring("/android_asset/".length()));
                }
                if ("file".equals(scheme)) {
                    return new FileInputStream(parsed.getPath());
                }
                // Both schemes go through the content resolver, which opens android.resource uris
                // as well as content ones.
                if ("content".equals(scheme) || "android.resource".equals(scheme)) {
                    return appContext.getContentResolver().openInputStream(parsed);
                }
                if ("http".equals(scheme) || "https".equals(scheme)) {
                    return new URL(uri).openStream();
                }
                // Any other scheme, or a uri without one, ends here as an IOException wrapped
                // below.
                throw new IOException("Unsupported image uri: " + uri);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public void writeStream(String uri, InputStream in) throws IOException {
            Uri parsed = Uri.parse(uri);
            OutputStream out;
            if (uri.startsWith("/")) {
                out = new FileOutputStream(uri);
            } else if ("file".equals(parsed.getScheme())) {
                out = new FileOutputStream(parsed.getPath());
            } else if ("content".equals(parsed.getScheme())) {
                out = appContext.getContentResolver().openOutputStream(parsed);
            } else {
                // On this path the input is closed before throwing, since nothing will read it.
                in.close();
                throw new IOException("Not writable: " + uri);
            }
            // Only the output is in the try block, so it is closed even when the copy fails.
            try (OutputStream output = out) {
                DataUriDecoder.copy(in, output);
            }
        }
    };

    public interface StreamHandler {
        InputStream openStream(String uri);

        void writeStream(String uri, InputStream in) throws IOException;
    }

    /**
     * Callbacks of one load, on the main thread. A true return means the listener handled that
     * step itself: the loader then shows no placeholder, no image or no error image.
     */
    public interface ImageLoadListener {
        /**
         * This is called before the memory cache is checked, so it runs for cached images too.
         */
        boolean onLoadStart(ImageLoadRequest request);

        /**
         * For a memory cache hit this is called synchronously inside load.
         */
        boolean onLoadSuccess(ImageLoadRequest request, Bitmap bitmap);

        boolean onLoadFailed(ImageLoadRequest request, Throwable error);

        // Last call of every load; success is true when an image was obtained.
        void onLoadComplete(ImageLoadRequest request, boolean success);
    }

    /**
     * One is made per load call; its generation is the loader's value at that moment, which
     * deliver compares to drop results started before cancelLoading.
     */
    public static class ImageLoadRequest {
        public final String url;
        public final ImageView imageView;
        final ImageLoadListener listener;
        final int generation;
        // What the loader keeps for the view: the same load without the view.
        final ImageLoadRequest binding;

        ImageLoadRequest(String url, ImageView imageView, ImageLoadListener listener, int generation) {
            this.url = url;
            this.imageView = imageView;
            this.listener = listener;
            this.generation = generation;
            // The binding holds no view, so the weak map's value does not strongly reference its
            // key view and the entry can still be cleared; a request without a view is its own
            // binding.
            this.binding = imageView == null ? this : new ImageLoadRequest(url, null, listener, generation);
        }
    }

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * This maps each view to the binding of its latest load, and weak keys let views that are gone
     * drop out. Identity of the binding, not equality of uri, decides whether a result still
     * belongs to the view.
     */
    private final Map<ImageView, ImageLoadRequest> boundViews = new WeakHashMap<>();
    /**
     * The cache is keyed by uri and sized in kilobytes of bitmap bytes.
     */
    private LruCache<String, Bitmap> memoryCache;
    private DiskCache diskCache;
    private boolean diskCacheEnabled = true;
    /**
     * The limit is in kilobytes; 0 means the disk cache is never trimmed.
     */
    private long diskCacheSize;
    private StreamHandler streamHandler = defaultStreamHandler;
    private Integer placeholder;
    private Integer errorImage;
    private Bitmap placeholderBitmap;
    private Bitmap errorBitmap;
    private int size = DEFAULT_SIZE;
    private int transform;
    private boolean fadeEnabled = true;
    private boolean resizeEnabled = true;
    private boolean showPlaceholder = true;
    /**
     * It is bumped by cancelLoading, and each request carries the value from its start.
     */
    private int generation;

    public ImageLoader(Context context) {
        this(context, 0, 0);
    }

    // 0 for no placeholder or no error image.
    public ImageLoader(Context context, int placeholderRes, int errorRes) {
        // The application context is kept when there is one, so the loader does not hold an
        // activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        appContext = this.context;
        this.placeholder = placeholderRes == 0 ? null : placeholderRes;
        this.errorImage = errorRes == 0 ? null : errorRes;
        // This is one eighth of the heap limit in kilobytes: a 256 MB limit gives 262144 / 8 =
        // 32768 KB of bitmaps.
        setMemoryCacheSize((int) (Runtime.getRuntime().maxMemory() / 1024 / 8));
    }

    public void load(String uri, ImageView target) {
        load(uri, target, null);
    }

    // Without a view the image only reaches the listener's onLoadSuccess.
    public void load(String uri, ImageLoadListener listener) {
        load(uri, null, listener);
    }

    public void loadResource(int drawableRes, ImageView target, ImageLoadListener listener) {
        load(String.valueOf(drawableRes), target, listener);
    }

    public void loadWithDelay(final String uri, final ImageView target, final ImageLoadListener listener, int delayMillis) {
        mainHandler.postDelayed(() -> load(uri, target, listener), delayMillis);
    }

    public void load(final String uri, final ImageView target, final ImageLoadListener listener) {
        // The binding is recorded first, so any earlier load still pending for this view no longer
        // matches and is dropped on delivery.
        final ImageLoadRequest request = new ImageLoadRequest(uri, target, listener, generation);
        if (target != null) {
            boundViews.put(target, request.binding);
        }
        boolean handled = listener != null && listener.onLoadStart(request);
        // Empty or null uris skip the lookup, since LruCache.get throws on a null key.
        Bitmap cached = TextUtils.isEmpty(uri) ? null : memoryCache.get(uri);
        if (cached != null) {
            // A cached image is delivered synchronously without a fade, and no placeholder is
            // shown.
            deliver(request, cached, null, false);
            return;
        }
        if (!handled && target != null && showPlaceholder) {
            showImage(target, placeholderBitmap, placeholder);
        }
        if (TextUtils.isEmpty(uri)) {
            // An empty uri fails at once, after the placeholder is shown and before any background
            // work.
            deliver(request, null, new IllegalArgumentException("No image uri"), false);
            return;
        }
        // The background task catches every Throwable, errors from decoding included, so failures
        // too are posted to deliver on the main thread.
        EXECUTOR.execute(() -> {
            Bitmap bitmap = null;
            Throwable error = null;
            try {
                bitmap = decode(uri);
            } catch (Throwable e) {
                error = e;
            }
            final Bitmap result = bitmap;
            final Throwable failure = error;
            mainHandler.post(() -> deliver(request, result, failure, true));
        });
    }

    // Reads the image on the calling thread; null when it can't be read.
    public Bitmap loadBitmap(String uri) {
        // A successful read also fills the memory cache, through decode.
        Bitmap bitmap = memoryCache.get(uri);
        if (bitmap != null) {
            return bitmap;
        }
        try {
            return decode(uri);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private Bitmap decode(String uri) throws IOException {
        Bitmap bitmap;
        // This is the longest side in pixels, size in dp times density: 320 dp at density 3.0
        // gives 960, and 0 turns every downscale off.
        int maxPixels = resizeEnabled ? Math.round(size * context.getResources().getDisplayMetrics().density) : 0;
        // Digit-only uris, as loadResource makes them, are resolved as drawable resources instead
        // of being read as bytes.
        if (TextUtils.isDigitsOnly(uri)) {
            bitmap = drawableToBitmap(ContextCompat.getDrawable(context, Integer.parseInt(uri)), maxPixels);
        } else {
            bitmap = decodeBytes(readBytes(uri), maxPixels);
        }
        if (bitmap == null) {
            throw new IOException("Not an image: " + uri);
        }
        // The bitmap is cached under the uri as given, so one image under two uri spellings is
        // decoded twice.
        memoryCache.put(uri, bitmap);
        return bitmap;
    }

    // Through the disk cache when there is one: a kept copy is read instead of the source.
    private byte[] readBytes(String uri) throws IOException {
        // Local sources (paths, file: and data: uris) are read directly and never copied to disk;
        // the disk cache can also refuse a uri through accepts.
        boolean cacheable = diskCacheEnabled && diskCache != null && !isLocal(uri) && diskCache.accepts(uri);
        File file = cacheable ? diskCache.getFile(uri) : null;
        // A kept copy is read instead of the source, so a changed remote image is seen only after
        // invalidate.
        if (file != null && file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                return toBytes(in);
            }
        }
        InputStream in;
        try {
            in = streamHandler.openStream(uri);
        } catch (UncheckedIOException e) {
            // This unwraps the handler's UncheckedIOException so callers see the original
            // IOException.
            throw e.getCause();
        }
        if (in == null) {
            throw new IOException("Nothing to read at " + uri);
        }
        byte[] bytes = toBytes(in);
        // The copy is written only after the whole source was read, so a failed read leaves no
        // file behind.
        if (file != null) {
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(bytes);
            }
            // diskCacheSize is in kilobytes, so a setting of 10240 trims the cache to 10485760
            // bytes.
            if (diskCacheSize > 0) {
                diskCache.trimToSize(diskCacheSize * 1024);
            }
        }
        return bytes;
    }

    private static boolean isLocal(String uri) {
        return uri.startsWith("/") || uri.startsWith("file:") || uri.startsWith("data:");
    }

    private static byte[] toBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataUriDecoder.copy(in, out);
        return out.toByteArray();
    }

    private static Bitmap decodeBytes(byte[] bytes, int maxPixels) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only pass reads the dimensions without allocating pixels; the bytes are held in
        // memory so they can be read twice.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(new ByteArrayInputStream(bytes), null, options);
        int sample = 1;
        // The sample size doubles while halving again would still leave the longest side at or
        // above maxPixels. For 4000 px and a 960 px limit, 2000 and 1000 pass and 500 stops, so
        // sample is 4. The 1000 px result is then scaled to 960.
        while (maxPixels > 0 && Math.max(options.outWidth, options.outHeight) / (sample * 2) >= maxPixels) {
            sample *= 2;
        }
        // New options are made so inJustDecodeBounds is off for the real decode.
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(bytes), null, options);
        return bitmap == null ? null : scaleDown(bitmap, maxPixels);
    }

    private static Bitmap drawableToBitmap(Drawable drawable, int maxPixels) {
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable) {
            return scaleDown(((BitmapDrawable) drawable).getBitmap(), maxPixels);
        }
        // Drawables without an intrinsic size are drawn at maxPixels on that side, or 1 pixel when
        // resizing is off.
        int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : Math.max(maxPixels, 1);
        int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : Math.max(maxPixels, 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return scaleDown(bitmap, maxPixels);
    }

    // Keeps the aspect ratio; the longest side becomes at most maxPixels (0: no limit).
    private static Bitmap scaleDown(Bitmap bitmap, int maxPixels) {
        int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (maxPixels <= 0 || longest <= maxPixels) {
            return bitmap;
        }
        // A 1000x500 image with a 960 limit gets ratio 0.96 and becomes 960x480; Math.max keeps
        // each side at least 1 pixel for very thin images.
        float ratio = maxPixels / (float) longest;
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * ratio)),
                Math.max(1, Math.round(bitmap.getHeight() * ratio)), true);
    }

    private void deliver(ImageLoadRequest request, Bitmap bitmap, Throwable error, boolean fade) {
        ImageView target = request.imageView;
        // A cancelled load, or a view that was given another image meanwhile, gets nothing.
        if (request.generation != generation || (target != null && boundViews.get(target) != request.binding)) {
            return;
        }
        ImageLoadListener listener = request.listener;
        if (bitmap != null) {
            boolean handled = listener != null && listener.onLoadSuccess(request, bitmap);
            if (!handled && target != null) {
                applyTransform(target);
                target.setImageBitmap(bitmap);
                // Only background results fade in, from transparent to opaque over 200 ms; cache
                // hits appear at once.
                if (fade && fadeEnabled) {
                    target.setAlpha(0f);
                    target.animate().alpha(1f).setDuration(200).start();
                }
            }
        } else {
            boolean handled = listener != null && listener.onLoadFailed(request, error);
            if (!handled && target != null) {
                // This falls back from the error bitmap to the error drawable, then to clearing
                // the view.
                showImage(target, errorBitmap, errorImage);
            }
        }
        // It is called after either outcome, even when the listener handled that step itself.
        if (listener != null) {
            listener.onLoadComplete(request, bitmap != null);
        }
    }

    private void applyTransform(ImageView target) {
        if (transform == TRANSFORM_CENTER) {
            target.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else if (transform == TRANSFORM_FIT) {
            target.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
    }

    private static void showImage(ImageView target, Bitmap bitmap, Integer resource) {
        if (bitmap != null) {
            target.setImageBitmap(bitmap);
        } else if (resource != null) {
            target.setImageResource(resource);
        } else {
            target.setImageDrawable(null);
        }
    }

    // Pending loads are dropped: their views and listeners hear nothing more.
    public void cancelLoading() {
        // Every pending request now carries an older generation, so deliver drops it; with the map
        // cleared, reload finds no views.
        generation++;
        boundViews.clear();
    }

    // Loads again every image shown by this loader, from its source.
    public void reload() {
        // The keys are copied first because load writes to boundViews during the loop.
        List<ImageView> views = new ArrayList<>(boundViews.keySet());
        for (ImageView view : views) {
            ImageLoadRequest request = boundViews.get(view);
            // Both caches are cleared first, so the image is read from its source again.
            invalidate(request.url);
            load(request.url, view, request.listener);
        }
    }

    // Forgets the kept copies of that image, in memory and on disk.
    public void invalidate(String uri) {
        memoryCache.remove(uri);
        if (diskCache != null) {
            diskCache.remove(uri);
        }
    }

    public LruCache<String, Bitmap> getMemoryCache() {
        return memoryCache;
    }

    // In kilobytes of decoded images.
    public void setMemoryCacheSize(int kilobytes) {
        // Capacity is at least 1 KB, and each bitmap counts as its byte size in KB with a minimum
        // of 1.
        LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(Math.max(1, kilobytes)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return Math.max(1, value.getByteCount() / 1024);
            }
        };
        if (memoryCache != null) {
            // Old entries are copied in snapshot order, least recently used first, so recency
            // carries over; a smaller capacity evicts the oldest.
            for (Map.Entry<String, Bitmap> entry : memoryCache.snapshot().entrySet()) {
                cache.put(entry.getKey(), entry.getValue());
            }
        }
        memoryCache = cache;
    }

    public DiskCache getDiskCache() {
        return diskCache;
    }

    public void setDiskCache(DiskCache diskCache) {
        this.diskCache = diskCache;
    }

    /**
     * This turns use of the set disk cache on or off without dropping it.
     */
    public void setDiskCache(boolean enabled) {
        this.diskCacheEnabled = enabled;
    }

    // In kilobytes; the least recently written files go first.
    public void setDiskCacheSize(int kilobytes) {
        // The limit takes effect on the next write to the disk cache.
        this.diskCacheSize = kilobytes;
    }

    public void setStreamHandler(StreamHandler streamHandler) {
        this.streamHandler = streamHandler;
    }

    /**
     * Only decodes started afterwards use the new size; images already in the memory cache keep
     * theirs.
     */
    public void setSize(int dp) {
        this.size = dp;
    }

    public void setTransform(int transform) {
        this.transform = transform;
    }

    public void setFadeEnabled(boolean fadeEnabled) {
        this.fadeEnabled = fadeEnabled;
    }

    // false: images are decoded at their full size.
    public void setResizeEnabled(boolean resizeEnabled) {
        this.resizeEnabled = resizeEnabled;
    }

    // false: the view keeps what it shows until the image arrives.
    public void setLoading(boolean showPlaceholder) {
        this.showPlaceholder = showPlaceholder;
    }

    public Integer getPlaceholder() {
        return placeholder;
    }

    /**
     * Null means no placeholder drawable; a placeholder bitmap, when set, is shown instead.
     */
    public void setPlaceholder(Integer drawableRes) {
        this.placeholder = drawableRes;
    }

    public void setPlaceholderBitmap(Bitmap bitmap) {
        this.placeholderBitmap = bitmap;
    }

    public Integer getErrorImage() {
        return errorImage;
    }

    public void setErrorImage(Integer drawableRes) {
        this.errorImage = drawableRes;
    }

    /**
     * When set, this bitmap is shown on failure in place of the error drawable.
     */
    public void setErrorBitmap(Bitmap bitmap) {
        this.errorBitmap = bitmap;
    }
}
