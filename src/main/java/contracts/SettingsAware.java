package contracts;

/**
 * A page of a pager told when it is shown and left.
 */
public interface SettingsAware {

    void onPageSelected();

    void onPageUnselected();

    boolean isPageSelected();
}
