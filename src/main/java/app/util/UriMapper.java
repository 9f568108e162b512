package app.util;

import android.net.Uri;

/**
 * Turns a uri into the one to use instead (for example, creates the document a new file goes to
 * and gives its uri); null keeps the original.
 */
public interface UriMapper {
    Uri map(Uri uri);
}
