package com.larvalabs.tactics.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.larvalabs.tactics.R;
import com.larvalabs.tactics.Tactics;

/**
 * Fades the window through the fade bitmaps, one per frame; MainWindow tiles the current one
 * over the window.
 */
public class FadeAnimation extends Animation {

    private static final int[] FADES = { R.drawable.fade1, R.drawable.fade2, R.drawable.fade3, R.drawable.fade4 };

    public FadeAnimation() {
        super(Animation.TYPE_FADE);
        setMaxFrames(FADES.length);
    }

    public Bitmap getBitmap() {
        return BitmapFactory.decodeResource(Tactics.res, FADES[Math.min(getFrame(), FADES.length - 1)]);
    }

}
