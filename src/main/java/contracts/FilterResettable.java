package contracts;

/**
 * A page that runs its filter again over its content.
 */
public interface FilterResettable {
    boolean reapplyFilter();
}
