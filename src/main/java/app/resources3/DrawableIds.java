/*
 * Holds integer ids as mutable public static ints for other code to read by name. The hex literals
 * form three series: plain letters, letters ending in 0 and letters ending in 1. Within each
 * series values rise from field to field, and each series begins above the last value of the one
 * before. After the literals come fields copied from R.dimen and R.drawable when the class is
 * first initialized. Because no field is final, none is a compile-time constant, so none can serve
 * as a switch case label or an annotation argument.
 */
package app.resources3;

public abstract class DrawableIds {
	/**
	 * Source order interleaves the series by letter, but values do not. drawable_a is 0x7F08007A,
	 * drawable_a0 is 0x7F080192 and drawable_a1 is 0x7F080294, so sorting the lines by value would
	 * separate each trio.
	 */
	public static int drawable_a = 0x7F08007A;
	/**
	 * The 0-suffix series starts at 0x7F080192, exactly one above drawable_Z at 0x7F080191. It
	 * continues the plain series with no gap and no shared value.
	 */
	public static int drawable_a0 = 0x7F080192;
	/**
	 * The 1-suffix series starts at 0x7F080294, ten above drawable_Z0 at 0x7F08028A, and stops at
	 * drawable_O1. It has 41 fields, a1 to z1 and A1 to O1, so there is no drawable_P1 through
	 * drawable_Z1. Code must not expect every letter to have three variants.
	 */
	public static int drawable_a1 = 0x7F080294;
	/**
	 * Steps between neighbours vary; here 0x7F08007A to 0x7F080080 is a step of 6. So a field's id
	 * cannot be computed from its letter or position.
	 */
	public static int drawable_b = 0x7F080080;
	public static int drawable_b0 = 0x7F080194;
	public static int drawable_b1 = 0x7F080295;
	public static int drawable_c = 0x7F0800B1;
	public static int drawable_c0 = 0x7F080196;
	public static int drawable_c1 = 0x7F080297;
	public static int drawable_d = 0x7F0800B2;
	public static int drawable_d0 = 0x7F080197;
	public static int drawable_d1 = 0x7F08029A;
	public static int drawable_e = 0x7F0800B5;
	public static int drawable_e0 = 0x7F080198;
	public static int drawable_e1 = 0x7F08029B;
	public static int drawable_f = 0x7F0800B7;
	public static int drawable_f0 = 0x7F080199;
	public static int drawable_f1 = 0x7F08029C;
	public static int drawable_g = 0x7F0800BB;
	public static int drawable_g0 = 0x7F08019A;
	public static int drawable_g1 = 0x7F0802A0;
	public static int drawable_h = 0x7F0800C0;
	public static int drawable_h0 = 0x7F08019C;
	public static int drawable_h1 = 0x7F0802A8;
	public static int drawable_i = 0x7F0800C1;
	public static int drawable_i0 = 0x7F08019D;
	public static int drawable_i1 = 0x7F0802AF;
	public static int drawable_j = 0x7F0800C2;
	public static int drawable_j0 = 0x7F08019F;
	public static int drawable_j1 = 0x7F0802B3;
	public static int drawable_k = 0x7F0800C7;
	public static int drawable_k0 = 0x7F0801A1;
	public static int drawable_k1 = 0x7F0802B5;
	public static int drawable_l = 0x7F0800C9;
	public static int drawable_l0 = 0x7F0801A2;
	public static int drawable_l1 = 0x7F0802B6;
	public static int drawable_m = 0x7F0800CC;
	public static int drawable_m0 = 0x7F0801A3;
	public static int drawable_m1 = 0x7F0802BC;
	public static int drawable_n = 0x7F0800D6;
	public static int drawable_n0 = 0x7F0801A8;
	public static int drawable_n1 = 0x7F0802BE;
	public static int drawable_o = 0x7F0800DB;
	public static int drawable_o0 = 0x7F0801A9;
	public static int drawable_o1 = 0x7F0802BF;
	public static int drawable_p = 0x7F0800DD;
	public static int drawable_p0 = 0x7F0801B0;
	public static int drawable_p1 = 0x7F0802CB;
	public static int drawable_q = 0x7F0800E0;
	public static int drawable_q0 = 0x7F0801B1;
	public static int drawable_q1 = 0x7F0802CC;
	public static int drawable_r = 0x7F0800E2;
	public static int drawable_r0 = 0x7F0801B3;
	public static int drawable_r1 = 0x7F0802CE;
	public static int drawable_s = 0x7F0800F3;
	public static int drawable_s0 = 0x7F0801B7;
	public static int drawable_s1 = 0x7F0802CF;
	public static int drawable_t = 0x7F080111;
	public static int drawable_t0 = 0x7F0801B8;
	public static int drawable_t1 = 0x7F0802D0;
	public static int drawable_u = 0x7F080113;
	public static int drawable_u0 = 0x7F0801B9;
	public static int drawable_u1 = 0x7F0802D1;
	public static int drawable_v = 0x7F080114;
	public static int drawable_v0 = 0x7F0801BB;
	public static int drawable_v1 = 0x7F0802D3;
	public static int drawable_w = 0x7F080118;
	public static int drawable_w0 = 0x7F0801BC;
	public static int drawable_w1 = 0x7F0802D4;
	public static int drawable_x = 0x7F080120;
	public static int drawable_x0 = 0x7F0801C3;
	public static int drawable_x1 = 0x7F0802D7;
	public static int drawable_y = 0x7F080121;
	public static int drawable_y0 = 0x7F0801C6;
	public static int drawable_y1 = 0x7F0802DB;
	public static int drawable_z = 0x7F080123;
	public static int drawable_z0 = 0x7F0801C9;
	/**
	 * The step from drawable_y1 at 0x7F0802DB to drawable_z1 at 0x7F08032E is 0x53, the widest in
	 * the 1-suffix series.
	 */
	public static int drawable_z1 = 0x7F08032E;
	/**
	 * Uppercase names continue each series upward from its lowercase names: drawable_z is
	 * 0x7F080123 and drawable_A is 0x7F080134. The 0 and 1 series follow the same a to z, A to Z
	 * order.
	 */
	public static int drawable_A = 0x7F080134;
	public static int drawable_A0 = 0x7F0801CA;
	public static int drawable_A1 = 0x7F080334;
	public static int drawable_B = 0x7F08013C;
	public static int drawable_B0 = 0x7F0801CB;
	public static int drawable_B1 = 0x7F080335;
	public static int drawable_C = 0x7F08013F;
	public static int drawable_C0 = 0x7F0801CC;
	public static int drawable_C1 = 0x7F08033A;
	public static int drawable_D = 0x7F080140;
	public static int drawable_D0 = 0x7F0801CE;
	public static int drawable_D1 = 0x7F08033E;
	public static int drawable_E = 0x7F080142;
	public static int drawable_E0 = 0x7F0801D6;
	public static int drawable_E1 = 0x7F080341;
	public static int drawable_F = 0x7F080153;
	public static int drawable_F0 = 0x7F0801F8;
	public static int drawable_F1 = 0x7F080343;
	public static int drawable_G = 0x7F080154;
	public static int drawable_G0 = 0x7F080213;
	public static int drawable_G1 = 0x7F080345;
	public static int drawable_H = 0x7F080155;
	public static int drawable_H0 = 0x7F080216;
	public static int drawable_H1 = 0x7F080346;
	public static int drawable_I = 0x7F080172;
	public static int drawable_I0 = 0x7F080217;
	public static int drawable_I1 = 0x7F080348;
	public static int drawable_J = 0x7F080173;
	public static int drawable_J0 = 0x7F080218;
	public static int drawable_J1 = 0x7F08034A;
	public static int drawable_K = 0x7F080178;
	public static int drawable_K0 = 0x7F080229;
	public static int drawable_K1 = 0x7F08035E;
	public static int drawable_L = 0x7F080179;
	public static int drawable_L0 = 0x7F08022B;
	public static int drawable_L1 = 0x7F080362;
	public static int drawable_M = 0x7F08017A;
	public static int drawable_M0 = 0x7F08022F;
	public static int drawable_M1 = 0x7F080364;
	public static int drawable_N = 0x7F08017D;
	public static int drawable_N0 = 0x7F080236;
	public static int drawable_N1 = 0x7F080365;
	public static int drawable_O = 0x7F080180;
	public static int drawable_O0 = 0x7F08023B;
	public static int drawable_O1 = 0x7F080377;
	public static int drawable_P = 0x7F080181;
	public static int drawable_P0 = 0x7F08023E;
	/**
	 * From drawable_P onward only the plain and 0-suffix fields remain, two per letter through Z.
	 */
	public static int drawable_Q = 0x7F080182;
	public static int drawable_Q0 = 0x7F08023F;
	public static int drawable_R = 0x7F080183;
	public static int drawable_R0 = 0x7F080240;
	public static int drawable_S = 0x7F080184;
	public static int drawable_S0 = 0x7F080241;
	public static int drawable_T = 0x7F080188;
	public static int drawable_T0 = 0x7F080247;
	public static int drawable_U = 0x7F08018A;
	public static int drawable_U0 = 0x7F08025C;
	public static int drawable_V = 0x7F08018D;
	public static int drawable_V0 = 0x7F080262;
	public static int drawable_W = 0x7F08018E;
	public static int drawable_W0 = 0x7F08027C;
	public static int drawable_X = 0x7F08018F;
	public static int drawable_X0 = 0x7F080283;
	public static int drawable_Y = 0x7F080190;
	public static int drawable_Y0 = 0x7F080289;
	public static int drawable_Z = 0x7F080191;
	public static int drawable_Z0 = 0x7F08028A;
	/**
	 * From here the fields copy values out of R instead of holding literals. R.dimen entries run
	 * through subjectIconSize, then R.drawable entries run from ic_confirm to the end. Each value
	 * is taken when the class is initialized.
	 */
	public static int author_icon_size = R.dimen.author_icon_size;
	public static int d = R.dimen.d;
	public static int dialog_message_text_size = R.dimen.dialog_message_text_size;
	public static int dialog_text_large = R.dimen.dialog_text_large;
	public static int dialog_text_list = R.dimen.dialog_text_list;
	public static int dialog_text_medium = R.dimen.dialog_text_medium;
	public static int dialog_text_small = R.dimen.dialog_text_small;
	public static int icon_size = R.dimen.icon_size;
	public static int message_text_size = R.dimen.message_text_size;
	public static int n = R.dimen.n;
	public static int p = R.dimen.p;
	public static int price_text_large = R.dimen.price_text_large;
	public static int price_text_small = R.dimen.price_text_small;
	public static int r = R.dimen.r;
	public static int subject_description_text_size = R.dimen.subject_description_text_size;
	public static int subject_title_text_size = R.dimen.subject_title_text_size;
	/**
	 * Reads the same R.dimen entry as DimenIds.subjectIconSize, so the two start equal. They
	 * remain separate variables, and assigning one leaves the other as it was.
	 */
	public static int subjectIconSize = R.dimen.subjectIconSize;
	/**
	 * The R.drawable block below holds drawable ids, while the block above holds dimension ids, so
	 * fields from the two blocks are not interchangeable in a lookup.
	 */
	public static int ic_confirm = R.drawable.ic_confirm;
	public static int ic_error = R.drawable.ic_error;
	public static int ic_disposition_grid = R.drawable.ic_disposition_grid;
	public static int ic_disposition_small_grid = R.drawable.ic_disposition_small_grid;
	public static int ic_disposition_list = R.drawable.ic_disposition_list;
	public static int ic_disposition_compact = R.drawable.ic_disposition_compact;
	public static int ic_empty = R.drawable.ic_empty;
	public static int ic_subject_placeholder = R.drawable.ic_subject_placeholder;
	public static int ic_package_placeholder = R.drawable.ic_package_placeholder;
	public static int ic_upload = R.drawable.ic_upload;
	public static int ic_no_connection = R.drawable.ic_no_connection;
	public static int ic_success = R.drawable.ic_success;
	public static int ic_timer = R.drawable.ic_timer;
	public static int ic_school = R.drawable.ic_school;
	public static int ic_more = R.drawable.ic_more;
	public static int ic_auto_correction = R.drawable.ic_auto_correction;
	public static int ic_edit_live = R.drawable.ic_edit_live;
	public static int ic_edit = R.drawable.ic_edit;
	public static int ic_info = R.drawable.ic_info;
	public static int b = R.drawable.b;
	public static int o = R.drawable.o;
	public static int tap_target_landscape = R.drawable.tap_target_landscape;
}
