/*
 * Holds eleven int literals in the mipmap_a to mipmap_k fields, followed by fields that read
 * R.menu entries at class initialization. All fields are non-final statics, so they are read live
 * and are not constant expressions.
 */
package app.resources2;

public abstract class MipmapIds {
  public static int mipmap_a = 2131623938;
  public static int mipmap_b = 2131623941;
  public static int mipmap_c = 2131623952;
  public static int mipmap_d = 2131623953;
  public static int mipmap_e = 2131623954;
  public static int mipmap_f = 2131623955;
  public static int mipmap_g = 2131623956;
  public static int mipmap_h = 2131623957;
  public static int mipmap_i = 2131623958;
  public static int mipmap_j = 2131623959;
  public static int mipmap_k = 2131623966;
  /**
   * Every field from here reads an R.menu entry, so these values are menu ids, not mipmap ids.
   */
  public static int sound_options = R.menu.sound_options;
  public static int d = R.menu.d;
  public static int f = R.menu.f;
  public static int g = R.menu.g;
  public static int policy_item_menu = R.menu.policy_item_menu;
  public static int item_options = R.menu.item_options;
}
