package com.larvalabs.sidekick;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

/**
 * Miscellaneous static utility methods shared by the games.
 */
public class Util {

    /**
     * Where a text box goes relative to a view.
     */
    public enum Location { CENTER }

    private static final String TAG = "(NET)";

    private static final float TEXT_SIZE = 22f;
    private static final int PADDING = 10;
    private static final int SQUARE_COLOR = 0xC0303030;

    /**
     * Convenience method for writing to the debug log.
     */
    public static void debug(String text) {
        Log.d(TAG, text);
    }

    public static void debug(String text, Throwable e) {
        Log.d(TAG, text, e);
    }

    /**
     * Returns a mirror image of the bitmap. On a sprite sheet the frames swap places too.
     */
    public static Bitmap flipBitmapHorizontally(Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.preScale(-1, 1);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
    }

    private static Paint getTextPaint(Typeface typeface) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(typeface);
        paint.setTextSize(TEXT_SIZE);
        return paint;
    }

    /**
     * White text on a translucent grey box whose top-left corner is at (x, y).
     */
    public static void paintTextInGreySquare(Canvas canvas, String text, int x, int y, Typeface typeface) {
        Paint paint = getTextPaint(typeface);
        Paint.FontMetrics fm = paint.getFontMetrics();
        int width = (int) paint.measureText(text) + 2 * PADDING;
        int height = (int) (fm.descent - fm.ascent) + 2 * PADDING;
        paint.setColor(SQUARE_COLOR);
        canvas.drawRect(x, y, x + width, y + height, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.GRAY);
        canvas.drawRect(x, y, x + width - 1, y + height - 1, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawText(text, x + PADDING, y + PADDING - fm.ascent, paint);
    }

    /**
     * The same box, placed at the given location within the view's bounds.
     */
    public static void paintTextInGreySquare(Canvas canvas, String text, Location location, View view, Typeface typeface) {
        Paint paint = getTextPaint(typeface);
        Paint.FontMetrics fm = paint.getFontMetrics();
        int width = (int) paint.measureText(text) + 2 * PADDING;
        int height = (int) (fm.descent - fm.ascent) + 2 * PADDING;
        int x = (view.getWidth() - width) / 2;
        int y = (view.getHeight() - height) / 2;
        paintTextInGreySquare(canvas, text, x, y, typeface);
    }

    /**
     * Opens an e-mail inviting a friend to the game with the given id.
     */
    public static void sendInviteEmail(Context context, String gameId) {
        CharSequence appName = context.getApplicationInfo().loadLabel(context.getPackageManager());
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, "Join my game of " + appName);
        intent.putExtra(Intent.EXTRA_TEXT, "I have started a private game of " + appName
                + " on my Android phone and saved you a place in it. Join it with the game id: " + gameId);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            debug("No e-mail application for the invitation.", e);
            Toast.makeText(context, "No e-mail application is available to send the invitation.",
                    Toast.LENGTH_LONG).show();
        }
    }

}
