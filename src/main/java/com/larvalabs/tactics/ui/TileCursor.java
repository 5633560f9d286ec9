package com.larvalabs.tactics.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

/**
 * The animated cursor over one tile (or menu item), placed by pixel position in its parent.
 */
public class TileCursor extends View {

    private Icon icon;
    private int frame;

    public TileCursor(Context context, Icon icon) {
        super(context);
        this.icon = icon;
    }

    public void placeAt(int x, int y) {
        layout(x, y, x + icon.size, y + icon.bitmap.getHeight());
    }

    public void setCursor(Icon icon) {
        this.icon = icon;
        postInvalidate();
    }

    public void stepAnimation() {
        frame++;
        postInvalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The view is one frame wide, so it clips the rest of the sheet.
        canvas.drawBitmap(icon.bitmap, -(frame % icon.frames) * icon.size, 0, null);
    }

}
