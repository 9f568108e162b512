/*
 * Exposes the media controls view id from R as a static field.
 */
package app.resources;

public abstract class ResourceIds {
    public static int mediaControlsId = R.id.media_controls;
}
