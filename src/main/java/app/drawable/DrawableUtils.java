package app.drawable;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;

/**
 * Drawables read from the resources, vectors included.
 */
public final class DrawableUtils {

    private DrawableUtils() {}

    /**
     * A copy of its own (mutated), so tinting it leaves the other users of the resource as they
     * are; null when the resource can't be read.
     */
    public static Drawable getDrawable(Context context, int drawableRes) {
        Drawable drawable = AppCompatResources.getDrawable(context, drawableRes);

        return drawable != null ? drawable.mutate() : null;
    }
}
