/*
 * Holds one int literal and one field that reads the R.raw entry a.
 */
package app.resources2;

public abstract class StringIds {
  public static int string_a = 2131886092;
  public static int a = R.raw.a;
}
