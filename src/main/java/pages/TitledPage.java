package pages;

/**
 * A pager page whose tab title also names the drawer's subject menu while it is shown.
 */
public interface TitledPage {
}
