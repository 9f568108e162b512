/*
 * Holds int resource ids in static fields that are not final: five fixed literals, then fields
 * that copy R entries when the class is first initialized.
 */
package app.resources2;

public abstract class ColorIds {
  public static int color_a = 2131165346;
  public static int color_b = 2131166090;
  public static int color_c = 2131166091;
  public static int color_d = 2131166095;
  public static int color_e = 2131166096;
  /**
   * The fields from here on read R.dimen or R.color entries, so check the R type of each one
   * before using it.
   */
  public static int dialog_min_width = R.dimen.dialog_min_width;
  public static int idleText = R.color.idleText;
  public static int messageText = R.dimen.messageText;
  public static int recordingText = R.color.recordingText;
  public static int smallTextSize = R.dimen.smallTextSize;
}
