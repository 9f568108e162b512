/*
 * Holds one public, non-final static style resource id that any code can read or overwrite.
 */
package app.resources4;

public abstract class ResourceIds {

    public static int styleId=2131951916;

}
