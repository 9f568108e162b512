package app.resources2;

/**
 * Declaration order is ascending here, from 2131492899 to 2131493187, and no value repeats.
 */
public abstract class LayoutIds {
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
  /**
   * layout_w is 2131493107 and layout_x is 2131493186, a jump of 79, so the entries are not evenly
   * spaced.
   */
  public static int layout_x = 2131493186;
  public static int layout_y = 2131493187;
}
