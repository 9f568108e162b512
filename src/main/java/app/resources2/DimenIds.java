/*
 * Holds six resource ids as int literals in non-final static fields, so every read returns
 * whatever value is current.
 */
package app.resources2;

public abstract class DimenIds {
  public static int dimen_a = 2131099682;
  public static int dimen_b = 2131099719;
  public static int dimen_c = 2131099720;
  public static int dimen_d = 2131100480;
  public static int dimen_e = 2131100524;
  public static int dimen_f = 2131100526;
}
