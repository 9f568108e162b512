/*
 * Static fields holding menu resource ids, each field named exactly as its menu resource.
 */
package res;

public abstract class Menus {
    public static int exercise = R.menu.exercise;
    public static int quiz = R.menu.quiz;
    /**
     * The popup_ fields name popup menus for game mode, options, orders, the editor banner and
     * boolean editing.
     */
    public static int popup_game_mode = R.menu.popup_game_mode;
    public static int popup_qcm_more_options = R.menu.popup_qcm_more_options;
    public static int popup_supported_orders = R.menu.popup_supported_orders;
    public static int popup_editor_banner = R.menu.popup_editor_banner;
    public static int popup_qcm_order = R.menu.popup_qcm_order;
    public static int popup_edit_boolean = R.menu.popup_edit_boolean;
    public static int project_viewer_action_menu = R.menu.project_viewer_action_menu;
}
