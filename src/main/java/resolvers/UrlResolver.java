package resolvers;

/**
 * Maps a url to the address its content is fetched and cached under; null when it is not handled.
 */
public interface UrlResolver {
    String resolve(String url);
}
