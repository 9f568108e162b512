/*
 * Renders a view hierarchy into an ARGB_8888 bitmap the size of its root view and writes it out as
 * a lossless PNG. The public overloads all end in the package-private four-argument method,
 * passing the activity's decor view and, optionally, a dialog's view to lay over it.
 */
package com.solrozo.qcm.maker;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Draws a window's decor view into a Bitmap and saves it as PNG (needs @GraphicsMode(NATIVE)). */
public final class Screenshots {
    private Screenshots() {}

    public static File capture(Activity activity, File out) throws IOException {
        return capture(activity.getWindow().getDecorView(), out);
    }

    public static File capture(View view, File out) throws IOException {
        return capture(view, null, out);
    }

    /** The activity's window with, when not null, another window (a dialog) drawn centred over it. */
    public static File capture(Activity activity, View over, File out) throws IOException {
        return capture(activity.getWindow().getDecorView(), over, out);
    }

    static File capture(View view, View over, File out) throws IOException {
        View root = view.getRootView();
        // A zero-sized root would make createBitmap fail, so a window that has not been laid out
        // yet is reported with a clearer message.
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            throw new IllegalStateException("view not laid out yet");
        }
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        root.draw(canvas);
        if (over != null) {
            // The translucent black wash dims the screen, then the origin moves so the dialog sits
            // at half the leftover space. For example, a 1080-wide root and an 800-wide dialog
            // shift it 140 pixels right.
            canvas.drawColor(0x99000000);
            canvas.translate((root.getWidth() - over.getWidth()) / 2f, (root.getHeight() - over.getHeight()) / 2f);
            over.draw(canvas);
        }
        // getAbsoluteFile gives a bare file name a parent folder to create. The result of mkdirs
        // is not checked, so a failure only shows when the stream opens.
        out.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return out;
    }
}
