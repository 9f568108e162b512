/*
 * Collects layout ids as non-final static ints on an abstract holder class that is never
 * instantiated. The first block uses fixed literals, and the rest copy R.layout entries when the
 * class is initialized. Callers read the fields directly, so reassigning one changes it for every
 * later reader.
 */
package app.resources2;

public abstract class LayoutIds {
  /**
   * Literals layout_a through layout_y, 25 fields, rise strictly in value with no repeats; keep
   * new ones in that order.
   */
  public static int layout_a = 2131492899;
  public static int layout_b = 2131492978;
  public static int layout_c = 2131492988;
  public static int layout_d = 2131492989;
  public static int layout_e = 2131493000;
  public static int layout_f = 2131493012;
  public static int layout_g = 2131493014;
  public static int layout_h = 2131493018;
  public static int layout_i = 2131493022;
  public static int layout_j = 2131493023;
  public static int layout_k = 2131493025;
  public static int layout_l = 2131493026;
  public static int layout_m = 2131493030;
  public static int layout_n = 2131493034;
  public static int layout_o = 2131493042;
  public static int layout_p = 2131493045;
  public static int layout_q = 2131493060;
  public static int layout_r = 2131493083;
  public static int layout_s = 2131493084;
  public static int layout_t = 2131493086;
  public static int layout_u = 2131493087;
  public static int layout_v = 2131493101;
  public static int layout_w = 2131493107;
  public static int layout_x = 2131493186;
  public static int layout_y = 2131493187;
  /**
   * Field names do not always match the R entry they read: audioRecord reads audio_record and
   * commentEditor reads comment_editor, so search by the R name when tracing a layout to the code
   * that uses it.
   */
  public static int audio_edit_dialog = R.layout.audio_edit_dialog;
  public static int audioRecord = R.layout.audio_record;
  public static int bottom_sheet_proposition_options = R.layout.bottom_sheet_proposition_options;
  public static int dialog_shortcut_edit = R.layout.dialog_shortcut_edit;
  public static int item_proposition_field = R.layout.item_proposition_field;
  public static int dialog_qa_import = R.layout.dialog_qa_import;
  public static int commentEditor = R.layout.comment_editor;
  public static int dialog_import_options = R.layout.dialog_import_options;
  public static int dialog_content = R.layout.dialog_content;
  public static int dialog_shortcut_manager = R.layout.dialog_shortcut_manager;
  public static int sound_settings = R.layout.sound_settings;
  public static int dialog_tts_config = R.layout.dialog_tts_config;
  public static int search_result_item = R.layout.search_result_item;
  public static int editor_dashboard = R.layout.editor_dashboard;
  public static int item_row = R.layout.item_row;
  public static int item_shortcut = R.layout.item_shortcut;
  public static int dialog_prompt_to_questions = R.layout.dialog_prompt_to_questions;
}
