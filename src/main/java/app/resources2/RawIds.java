/*
 * Holds two int literals and three fields that read R.plurals entries, all as non-final statics.
 */
package app.resources2;

public abstract class RawIds {
  public static int raw_a = 2131820544;
  public static int raw_b = 2131820546;
  public static int b = R.plurals.b;
  public static int forced_import_count = R.plurals.forced_import_count;
  public static int invalid_item_count = R.plurals.invalid_item_count;
}
