package urls;

import resolvers.UrlResolver;

/**
 * Url resolvers. DEFAULT takes a url as the address of its own content.
 */
public final class UrlHelper {

    public static final UrlResolver DEFAULT = url -> url;

    private UrlHelper() {
    }
}
