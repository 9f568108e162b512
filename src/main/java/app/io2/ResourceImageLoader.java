package app.io2;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;
import android.widget.ImageView;

import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.io.IOInterface;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import utils.DataUriDecoder;
import images.ImageLoader;

public class ResourceImageLoader extends ImageLoader {

    public static final StreamHandler defaultHandler = new StreamHandler() {
        @Override
        public InputStream openStream(String uri) {

            if (uri != null && uri.startsWith("data:"))
                return DataUriDecoder.decode(uri);
            else if (uri != null && uri.startsWith("base64://")) {

                Uri p = Uri.parse(uri);

                String policy = p.getAuthority() == null ? "" : p.getAuthority().toLowerCase();
                String path = p.getPath();
                // Strips one leading slash, so only the encoded text is left.
                path = path == null || !path.startsWith("/") ? path : path.replaceFirst("/", "");


                int flags = Base64.DEFAULT;

                switch (policy) {
                    case "no-padding":
                        flags = Base64.NO_PADDING;
                        break;
                    case "crlf":
                        flags = Base64.CRLF;
                        break;
                    case "no-close":
                        flags = Base64.NO_CLOSE;
                        break;
                    case "no-wrap":
                        flags = Base64.NO_WRAP;
                        break;
                    case "url-safe":
                        flags = Base64.URL_SAFE;
                        break;
                }

                // Android's Base64.decode throws IllegalArgumentException on malformed input.
                byte[] bytes = Base64.decode(path, flags);
                return new ByteArrayInputStream(bytes);
            } else {
                // Precondition: the uri is non-null and well formed, since URI.create throws
                // otherwise.
                URI r = URI.create(uri);
                String f = r.getFragment();
                if (f != null && f.startsWith("res/")) {
                    // The IO interface is looked up from the whole uri. If none is found, control
                    // falls through to ImageLoader's default handler.
                    IOInterface ioInterface = Quasatro.resolveIoInterface(uri);
                    if (ioInterface != null)
                        return ioInterface.openInputStream(r);
                }
            }
            return ImageLoader.defaultStreamHandler.openStream(uri);
        }

        @Override
        public void writeStream(String uri, InputStream inputStream) throws IOException {
            ImageLoader.defaultStreamHandler.writeStream(uri, inputStream);
        }
    };

    public ResourceImageLoader(Context context, int defaultImageResource, int errorImageResource) {
        super(context, defaultImageResource, errorImageResource);
    }

    @Override
    public void setStreamHandler(StreamHandler streamHandler) {
        // Any other handler type is rejected with a RuntimeException.
        if (!(streamHandler instanceof PackageResourceHandler))
            throw new RuntimeException("Not Supported operation for Questionnaire Resource Image Loader, the handler should be an instace of QPackageResConnectionHandler");
        super.setStreamHandler(streamHandler);
    }


    @Override
    public void load(String source, ImageView imageView, ImageLoadListener listener) {
        // A zero-height view with an ".svg" source is retried after 500 ms through loadWithDelay.
        // Only the suffix is checked, so "a.svg?x" loads at once.
        if (imageView != null && imageView.getHeight() == 0 && source != null && source.endsWith(".svg")) {
            super.loadWithDelay(source, imageView, listener, 500);
            return;
        }
        super.load(source, imageView, listener);
    }
}
