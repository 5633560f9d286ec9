package com.larvalabs.tactics.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Frames one child with a border of the given width and colour. It takes its final size in the
 * constructor, from the child's measured size, so it can be placed before any layout pass.
 */
public class BorderContainer extends ViewGroup {

    private View child;
    private int border;

    public BorderContainer(Context context, View child, int border, int color) {
        super(context);
        this.child = child;
        this.border = border;
        setBackgroundColor(color);
        child.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        addView(child);
        layout(0, 0, child.getMeasuredWidth() + 2 * border, child.getMeasuredHeight() + 2 * border);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        child.layout(border, border, r - l - border, b - t - border);
    }

}
