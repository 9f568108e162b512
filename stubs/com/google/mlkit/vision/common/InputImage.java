// Stand-in for ML Kit's InputImage (mlkit vision-common, not served).
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

/**
 * Holds a bitmap; unlike ML Kit, it accepts rotations such as 360.
 */
public class InputImage {
    private final Bitmap bitmap;
    private final int rotationDegrees;

    private InputImage(Bitmap bitmap, int rotationDegrees) {
        this.bitmap = bitmap;
        this.rotationDegrees = rotationDegrees;
    }

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        if (bitmap == null)
            throw new NullPointerException("bitmap");
        if (rotationDegrees % 90 != 0)
            throw new IllegalArgumentException("Invalid rotation. Only 0, 90, 180, 270 are supported");
        return new InputImage(bitmap, rotationDegrees);
    }
}
