/*
 * Holds a single int literal in a static field that other code may reassign.
 */
package app.resources2;

public abstract class StyleIds {
  public static int style_a = 2132017622;
}
