package com.larvalabs.tactics.ui;

import android.graphics.Bitmap;

/**
 * A sprite sheet: frames of equal width side by side, a tile (40 px) wide unless told otherwise.
 */
public class Icon {

    public static final int DEFAULT_SIZE = 40;

    public Bitmap bitmap;
    /** Number of frames across the sheet. */
    public int frames;
    /** Width of one frame in pixels. */
    public int size;

    public Icon(Bitmap bitmap) {
        this(bitmap, DEFAULT_SIZE);
    }

    public Icon(Bitmap bitmap, int size) {
        this.bitmap = bitmap;
        this.size = size;
        frames = bitmap.getWidth() / size;
    }

}
