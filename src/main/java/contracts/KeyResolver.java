package contracts;

/**
 * Gives the key under which something is stored.
 */
public interface KeyResolver {
    String resolve(Object ref);
}
