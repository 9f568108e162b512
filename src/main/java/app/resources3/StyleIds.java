/*
 * Holds integer ids as mutable public static ints: a run of hex literals under 0x7F0C, then ids
 * copied from the style and layout tables of app.resources3.R when the class is initialized.
 * R-backed fields spell out the generated class's full package name because this class declares
 * its own field named R. Other code reads the fields by name; none is final, so none is a
 * compile-time constant.
 */
package app.resources3;

public abstract class StyleIds {
	/**
	 * The literal run covers style_a to style_q0, 69 fields from 0x7F0C001C to 0x7F0C0145, each
	 * higher than the one before. The first seven are contiguous, 0x001C to 0x0022, before gaps
	 * begin at style_h.
	 */
	public static int style_a = 0x7F0C001C;
	public static int style_b = 0x7F0C001D;
	public static int style_c = 0x7F0C001E;
	public static int style_d = 0x7F0C001F;
	public static int style_e = 0x7F0C0020;
	public static int style_f = 0x7F0C0021;
	public static int style_g = 0x7F0C0022;
	public static int style_h = 0x7F0C0027;
	public static int style_i = 0x7F0C0028;
	public static int style_j = 0x7F0C0029;
	public static int style_k = 0x7F0C002A;
	public static int style_l = 0x7F0C002B;
	public static int style_m = 0x7F0C002C;
	public static int style_n = 0x7F0C002D;
	public static int style_o = 0x7F0C002E;
	public static int style_p = 0x7F0C002F;
	public static int style_q = 0x7F0C0031;
	public static int style_r = 0x7F0C0033;
	public static int style_s = 0x7F0C0034;
	public static int style_t = 0x7F0C0036;
	public static int style_u = 0x7F0C0037;
	public static int style_v = 0x7F0C003A;
	public static int style_w = 0x7F0C003B;
	public static int style_x = 0x7F0C003C;
	public static int style_y = 0x7F0C004C;
	public static int style_z = 0x7F0C004F;
	public static int style_A = 0x7F0C0050;
	public static int style_B = 0x7F0C0051;
	public static int style_C = 0x7F0C0052;
	public static int style_D = 0x7F0C0053;
	public static int style_E = 0x7F0C0054;
	public static int style_F = 0x7F0C0055;
	public static int style_G = 0x7F0C0056;
	public static int style_H = 0x7F0C0057;
	public static int style_I = 0x7F0C0058;
	/**
	 * Values jump here from 0x7F0C0058 to 0x7F0C0087, a gap of 0x2F, so neighbouring names do not
	 * imply neighbouring values.
	 */
	public static int style_J = 0x7F0C0087;
	public static int style_K = 0x7F0C0089;
	public static int style_L = 0x7F0C008C;
	public static int style_M = 0x7F0C008D;
	public static int style_N = 0x7F0C008E;
	public static int style_O = 0x7F0C0091;
	public static int style_P = 0x7F0C0092;
	public static int style_Q = 0x7F0C0093;
	public static int style_R = 0x7F0C0095;
	public static int style_S = 0x7F0C0097;
	public static int style_T = 0x7F0C0098;
	public static int style_U = 0x7F0C009B;
	public static int style_V = 0x7F0C00A0;
	public static int style_W = 0x7F0C00A7;
	public static int style_X = 0x7F0C00AF;
	public static int style_Y = 0x7F0C00B1;
	public static int style_Z = 0x7F0C00B3;
	public static int style_a0 = 0x7F0C00B4;
	public static int style_b0 = 0x7F0C00B6;
	public static int style_c0 = 0x7F0C00B7;
	public static int style_d0 = 0x7F0C00B8;
	public static int style_e0 = 0x7F0C00B9;
	public static int style_f0 = 0x7F0C00BA;
	public static int style_g0 = 0x7F0C00BB;
	public static int style_h0 = 0x7F0C00BE;
	public static int style_i0 = 0x7F0C00BF;
	public static int style_j0 = 0x7F0C00C5;
	public static int style_k0 = 0x7F0C00D1;
	public static int style_l0 = 0x7F0C00D2;
	public static int style_m0 = 0x7F0C00D5;
	public static int style_n0 = 0x7F0C00D6;
	public static int style_o0 = 0x7F0C00E5;
	public static int style_p0 = 0x7F0C00F0;
	/**
	 * The last literal, 0x7F0C0145, is 0x55 above style_p0 at 0x7F0C00F0, a wider step than any
	 * between earlier literals.
	 */
	public static int style_q0 = 0x7F0C0145;
	/**
	 * Only this field and the next read the style table. Every R-backed field after them reads
	 * R.layout, so despite the class name most R-backed fields hold layout ids.
	 */
	public static int moreOptionsDialog = app.resources3.R.style.moreOptionsDialog;
	public static int passwordDialog = app.resources3.R.style.passwordDialog;
	/**
	 * Layout ids from here on are the kind passed to layout inflation. Each field holds whatever
	 * R.layout held when StyleIds was initialized, and a later assignment to a field is seen by
	 * every reader. Names switch between camelCase and the R entry's underscores, as activityTos
	 * reading activity_tos.
	 */
	public static int activityTos = app.resources3.R.layout.activity_tos;
	public static int itemContribution = app.resources3.R.layout.item_contribution;
	public static int itemProject = app.resources3.R.layout.item_project;
	public static int itemQPackage = app.resources3.R.layout.item_qpackage;
	public static int l0 = app.resources3.R.layout.l0;
	public static int p0 = app.resources3.R.layout.p0;
	public static int knowledge_level_dialog_layout = app.resources3.R.layout.knowledge_level_dialog_layout;
	public static int knowledge_level_content = app.resources3.R.layout.knowledge_level_content;
	/**
	 * A field's name need not match the entry it reads: K reads R.layout.k, and further down R
	 * reads R.layout.r and M reads R.layout.m. Check the right-hand side rather than the name.
	 */
	public static int K = app.resources3.R.layout.k;
	public static int dialog_message = app.resources3.R.layout.dialog_message;
	public static int dialog_import_content = app.resources3.R.layout.dialog_import_content;
	public static int retakeDialog = app.resources3.R.layout.retake_dialog;
	public static int retakeDialogContent = app.resources3.R.layout.retake_dialog_content;
	public static int retakeMenuDialog = app.resources3.R.layout.retake_menu_dialog;
	public static int dialog_subject_chooser = app.resources3.R.layout.dialog_subject_chooser;
	public static int subject_dialog_layout = app.resources3.R.layout.subject_dialog_layout;
	/**
	 * This int field is why every reference uses app.resources3.R in full. Inside this class, a
	 * simple R in an expression such as R.layout.r resolves to this variable, because Java prefers
	 * a variable over a type of the same name. An int has no members, so that code would not
	 * compile. Any new entry must keep the full name.
	 */
	public static int R = app.resources3.R.layout.r;
	public static int M = app.resources3.R.layout.m;
	public static int item_grid = app.resources3.R.layout.item_grid;
	public static int item_small_grid = app.resources3.R.layout.item_small_grid;
	public static int item_list = app.resources3.R.layout.item_list;
	public static int item_compact = app.resources3.R.layout.item_compact;
	public static int fragment_workspace = app.resources3.R.layout.fragment_workspace;
	public static int exerciseReaderLayout = app.resources3.R.layout.exercise_reader_layout;
	public static int downloadToOpenLayout = app.resources3.R.layout.download_to_open_layout;
	public static int l = app.resources3.R.layout.l;
	public static int activity_migration = app.resources3.R.layout.activity_migration;
	public static int activity_plugin_store = app.resources3.R.layout.activity_plugin_store;
	public static int activityQcmFile = app.resources3.R.layout.activity_qcm_file;
	public static int activityReader = app.resources3.R.layout.activity_reader;
	public static int activityStarting = app.resources3.R.layout.activity_starting;
	public static int activityUpdateWelcome = app.resources3.R.layout.activity_update_welcome;
	public static int welcomeSlide = app.resources3.R.layout.welcome_slide;
	public static int x = app.resources3.R.layout.x;
	public static int activity_activation_code_shop = app.resources3.R.layout.activity_activation_code_shop;
	public static int item_activation_code_pack = app.resources3.R.layout.item_activation_code_pack;
	public static int I = app.resources3.R.layout.i;
	public static int j0 = app.resources3.R.layout.j0;
	public static int offer_page = app.resources3.R.layout.offer_page;
	public static int products_page = app.resources3.R.layout.products_page;
	public static int terms_page = app.resources3.R.layout.terms_page;
}
