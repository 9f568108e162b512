/*
 * Static fields holding view id resources for the exercise list, the previewer's actions and its
 * counters; most fields read the id of the same name.
 */
package res;

public abstract class ViewIds {
    public static int L3 = R.id.L3;
    /**
     * exerciseList and actionButton are camel case ids; the field spelling must match the resource
     * exactly.
     */
    public static int exerciseList = R.id.exerciseList;
    public static int actionButton = R.id.actionButton;
    // The previewer's play button is its summary's action view (PackageSummaryHolder.actionView).
    public static int play_button = R.id.action;
    public static int game_mode_info = R.id.game_mode_info;
    public static int scroll_view = R.id.scroll_view;
    public static int action_play = R.id.action_play;
    public static int mode_button = R.id.mode_button;
    public static int contributors = R.id.contributors;
    /**
     * The four _layout fields read the description, correction, subject and level layout ids.
     */
    public static int description_layout = R.id.description_layout;
    public static int correction_layout = R.id.correction_layout;
    public static int subject_layout = R.id.subject_layout;
    public static int level_layout = R.id.level_layout;
    /**
     * The action_ fields from here on read ids of the same name, apart from the download and edit
     * items noted below.
     */
    public static int action_share = R.id.action_share;
    public static int action_details = R.id.action_details;
    public static int action_delete = R.id.action_delete;
    // The previewer's download item is the one the network-open tour points at.
    public static int action_download = R.id.action_network_open;
    public static int action_copy_to_workspace = R.id.action_copy_to_workspace;
    public static int action_add_to_workspace = R.id.action_add_to_workspace;
    public static int action_shortcut = R.id.action_shortcut;
    // The previewer's edit item is the one the overview tour points at.
    public static int action_edit = R.id.button_edit_qcm;
    public static int action_open_editor = R.id.action_open_editor;
    public static int action_open_project = R.id.action_open_project;
    public static int action_import = R.id.action_import;
    public static int action_move_to_workspace = R.id.action_move_to_workspace;
    /**
     * The timed and training mode items share the action_mode_ prefix, separate from mode_button
     * above.
     */
    public static int action_mode_timed = R.id.action_mode_timed;
    public static int action_mode_training = R.id.action_mode_training;
    public static int p4 = R.id.p4;
    public static int i4 = R.id.i4;
    public static int R4 = R.id.R4;
    public static int S4 = R.id.S4;
    public static int l1 = R.id.l1;
    public static int v1 = R.id.v1;
    public static int d1 = R.id.d1;
    /**
     * The count, time and position views are read under camel case ids matching these field names
     * exactly.
     */
    public static int prospectedCountView = R.id.prospectedCountView;
    public static int notProspectedCountView = R.id.notProspectedCountView;
    public static int composedCountView = R.id.composedCountView;
    public static int timeLeftView = R.id.timeLeftView;
    /**
     * infiniteView and timeLeftView are distinct ids.
     */
    public static int infiniteView = R.id.infiniteView;
    public static int selectedPositionView = R.id.selectedPositionView;
}
