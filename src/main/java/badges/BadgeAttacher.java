package badges;

import android.os.Build;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

/**
 * Puts a badge on a menu item's icon, an image view's image, or over any other view. Attaching
 * again to the same target gives a badge with the one already there's icon and text, in the new
 * look.
 */
public final class BadgeAttacher {

    private BadgeAttacher() {
    }

    private static BadgeDrawable wrap(android.graphics.drawable.Drawable current, BadgeDrawable.Spec spec) {
        String text = null;
        if (current instanceof BadgeDrawable) {
            text = ((BadgeDrawable) current).text;
            current = ((BadgeDrawable) current).icon;
        }
        BadgeDrawable badge = new BadgeDrawable(current, spec);
        badge.setText(text);
        return badge;
    }

    public static BadgeDrawable attach(MenuItem item, BadgeDrawable.Spec spec) {
        BadgeDrawable badge = wrap(item.getIcon(), spec);
        item.setIcon(badge);
        return badge;
    }

    public static BadgeDrawable attach(View view, BadgeDrawable.Spec spec) {
        if (view instanceof ImageView) {
            BadgeDrawable badge = wrap(((ImageView) view).getDrawable(), spec);
            ((ImageView) view).setImageDrawable(badge);
            return badge;
        }
        BadgeDrawable badge = wrap(Build.VERSION.SDK_INT >= 23 && view.getForeground() instanceof BadgeDrawable ? view.getForeground() : null, spec);
        if (Build.VERSION.SDK_INT >= 23) {
            view.setForeground(badge);
        }
        return badge;
    }
}
