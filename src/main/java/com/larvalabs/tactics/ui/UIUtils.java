package com.larvalabs.tactics.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;

public class UIUtils {
    /**
     * Draws a black stroke first, then draws the caller's paint on top of it, so the outline stays
     * behind the text. The paint's colour, style and width are restored before the second draw.
     */
    public static void outlineText(Canvas canvas, Paint paint, String text, int x, int y, float strokeSize) {
        int origColor = paint.getColor();
        paint.setColor(Color.BLACK);
        Paint.Style origStyle = paint.getStyle();
        paint.setStyle(Paint.Style.STROKE);
        float origWidth = paint.getStrokeWidth();
        paint.setStrokeWidth(strokeSize);
        canvas.drawText(text, x, y, paint);
        paint.setStyle(origStyle);
        paint.setStrokeWidth(origWidth);
        paint.setColor(origColor);
        canvas.drawText(text, x, y, paint);
    }

    /**
     * Waits for a message queue to become empty. Does not guarantee that the
     * message or messages have actually been processed though!
     *
     * @param handler the handler of the queue to wait upon
     * @param msgWhat the msg.what of the messages to wait for
     * @return true if the queue emptied normally, false if the wait was interrupted
     */
    public static boolean waitForEmptyQueue(Handler handler, int msgWhat) {
        while (handler.hasMessages(msgWhat)) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }
}
