package com.larvalabs.tactics.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * A bitmap font. Glyph i of CHARACTERS is the full-height strip of the sheet that starts at
 * positions[i] and is widths[i] wide. Letters are drawn in upper case; any other character
 * leaves a gap of the space size.
 */
public class SoftFont {

    private static final String CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    private int[] widths;
    private int[] positions;
    private int spaceSize;
    private Bitmap bitmap;
    private Paint paint = new Paint();
    private Rect src = new Rect();
    private Rect dst = new Rect();

    public SoftFont(int[] widths, int[] positions, int spaceSize, Bitmap bitmap, int color) {
        this.widths = widths;
        this.positions = positions;
        this.spaceSize = spaceSize;
        this.bitmap = bitmap;
        changeColor(color);
    }

    /**
     * The sheet is white, so multiplying by the colour gives glyphs of that colour.
     */
    public void changeColor(int color) {
        paint.setColorFilter(new LightingColorFilter(color, 0));
    }

    private int indexOf(char c) {
        return CHARACTERS.indexOf(Character.toUpperCase(c));
    }

    public int getWidth(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            int index = indexOf(text.charAt(i));
            width += index < 0 ? spaceSize : widths[index];
        }
        return width;
    }

    public int getHeight() {
        return bitmap.getHeight();
    }

    /**
     * (x, y) is the top-left corner of the text.
     */
    public void drawString(Canvas canvas, String text, int x, int y) {
        int height = bitmap.getHeight();
        for (int i = 0; i < text.length(); i++) {
            int index = indexOf(text.charAt(i));
            if (index < 0) {
                x += spaceSize;
                continue;
            }
            src.set(positions[index], 0, positions[index] + widths[index], height);
            dst.set(x, y, x + widths[index], y + height);
            canvas.drawBitmap(bitmap, src, dst, paint);
            x += widths[index];
        }
    }

}
