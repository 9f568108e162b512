/*
 * Serves as a holder of drawable-related int ids that callers read through static field access;
 * the class is abstract and has no instance members, so it is never instantiated. The first block
 * assigns fixed int literals, while the second copies R.drawable entries during class
 * initialization. No initializer reads another field, so the order of declarations does not change
 * any value. None of the fields is final, so none is a constant expression: they cannot serve as
 * switch case labels, and any code can reassign one for every later reader.
 */
package app.resources2;

public abstract class DrawableIds {
  /**
   * The 55 literal fields run from drawable_a through drawable_Z, then drawable_a0 to drawable_c0.
   * Their values rise strictly with no repeats, so keep that order when adding one and check that
   * its value is not already listed.
   */
  public static int drawable_a = 2131230858;
  public static int drawable_b = 2131230859;
  public static int drawable_c = 2131230864;
  public static int drawable_d = 2131230897;
  public static int drawable_e = 2131230924;
  public static int drawable_f = 2131230926;
  public static int drawable_g = 2131230927;
  public static int drawable_h = 2131230975;
  public static int drawable_i = 2131230998;
  public static int drawable_j = 2131231030;
  public static int drawable_k = 2131231052;
  public static int drawable_l = 2131231068;
  public static int drawable_m = 2131231070;
  public static int drawable_n = 2131231071;
  public static int drawable_o = 2131231078;
  public static int drawable_p = 2131231079;
  public static int drawable_q = 2131231086;
  public static int drawable_r = 2131231088;
  public static int drawable_s = 2131231089;
  public static int drawable_t = 2131231097;
  public static int drawable_u = 2131231099;
  public static int drawable_v = 2131231105;
  public static int drawable_w = 2131231121;
  public static int drawable_x = 2131231124;
  public static int drawable_y = 2131231125;
  public static int drawable_z = 2131231131;
  public static int drawable_A = 2131231132;
  public static int drawable_B = 2131231155;
  public static int drawable_C = 2131231170;
  public static int drawable_D = 2131231174;
  public static int drawable_E = 2131231178;
  public static int drawable_F = 2131231179;
  public static int drawable_G = 2131231236;
  public static int drawable_H = 2131231253;
  public static int drawable_I = 2131231254;
  public static int drawable_J = 2131231255;
  public static int drawable_K = 2131231267;
  public static int drawable_L = 2131231269;
  public static int drawable_M = 2131231298;
  public static int drawable_N = 2131231299;
  public static int drawable_O = 2131231300;
  public static int drawable_P = 2131231341;
  public static int drawable_Q = 2131231343;
  public static int drawable_R = 2131231351;
  public static int drawable_S = 2131231360;
  public static int drawable_T = 2131231361;
  public static int drawable_U = 2131231362;
  public static int drawable_V = 2131231368;
  public static int drawable_W = 2131231370;
  public static int drawable_X = 2131231371;
  public static int drawable_Y = 2131231372;
  public static int drawable_Z = 2131231373;
  public static int drawable_a0 = 2131231374;
  public static int drawable_b0 = 2131231377;
  public static int drawable_c0 = 2131231434;
  /**
   * From here on each field reads an R.drawable entry at class initialization rather than holding
   * a literal. A rebuilt R class can therefore change these values without any edit here.
   */
  public static int ic_link = R.drawable.ic_link;
  public static int permissionDenied = R.drawable.permission_denied;
  public static int stopIcon = R.drawable.stop_icon;
  public static int recordIcon = R.drawable.record_icon;
  public static int recordingIcon = R.drawable.recording_icon;
  public static int message_icon = R.drawable.message_icon;
  public static int ic_options_conflict = R.drawable.ic_options_conflict;
  public static int ic_help = R.drawable.ic_help;
  public static int ic_case_sensitivity = R.drawable.ic_case_sensitivity;
  public static int ic_smart_input = R.drawable.ic_smart_input;
  public static int ic_randomization = R.drawable.ic_randomization;
  public static int ic_max_answers = R.drawable.ic_max_answers;
  public static int ic_shortcut_edit = R.drawable.ic_shortcut_edit;
  public static int ic_import_warning = R.drawable.ic_import_warning;
  public static int commentAdd = R.drawable.comment_add;
  public static int commentEdit = R.drawable.comment_edit;
  /**
   * The short fields L, O, K, c0, u, t, A and z are separate from drawable_L, drawable_O,
   * drawable_K, drawable_c0, drawable_u, drawable_t, drawable_A and drawable_z, and they have
   * their own initializers, so changing one of a pair leaves the other alone.
   */
  public static int L = R.drawable.l;
  public static int O = R.drawable.o;
  public static int K = R.drawable.k;
  public static int c0 = R.drawable.c0;
  public static int u = R.drawable.u;
  public static int t = R.drawable.t;
  /**
   * A reads R.drawable.a, the lowercase entry, not a resource named A.
   */
  public static int A = R.drawable.a;
  public static int ic_import = R.drawable.ic_import;
  public static int ic_error = R.drawable.ic_error;
  public static int ic_camera_warning = R.drawable.ic_camera_warning;
  public static int ic_network_error = R.drawable.ic_network_error;
  public static int z = R.drawable.z;
  public static int dialog_icon = R.drawable.dialog_icon;
  public static int list_divider = R.drawable.list_divider;
  public static int ic_shortcut_manager = R.drawable.ic_shortcut_manager;
  public static int ic_sound_on = R.drawable.ic_sound_on;
  public static int ic_sound_off = R.drawable.ic_sound_off;
  public static int ic_text_to_speech = R.drawable.ic_text_to_speech;
  /**
   * iconLink and ic_link read two distinct entries, icon_link and ic_link, so they can hold
   * different values.
   */
  public static int iconLink = R.drawable.icon_link;
  public static int ic_media_alert = R.drawable.ic_media_alert;
  public static int ic_type_default = R.drawable.ic_type_default;
  public static int ic_type_open = R.drawable.ic_type_open;
  public static int ic_type_fill_in_each_blank = R.drawable.ic_type_fill_in_each_blank;
  public static int ic_type_match_each_column = R.drawable.ic_type_match_each_column;
  public static int ic_type_enumerate_each = R.drawable.ic_type_enumerate_each;
  public static int ic_type_auto = R.drawable.ic_type_auto;
  public static int ic_type_put_in_order = R.drawable.ic_type_put_in_order;
  public static int ic_info = R.drawable.ic_info;
  public static int ic_action_help = R.drawable.ic_action_help;
  public static int ic_action_text = R.drawable.ic_action_text;
}
