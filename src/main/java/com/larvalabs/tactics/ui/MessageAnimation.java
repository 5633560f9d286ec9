/*
 * Slides a one-line message in a bitmap font across the parent GameView: in from the right edge,
 * held in the center, then out past the left edge, over 8, 10 and 8 frames. The constructor builds
 * a MessageView sized from the text and hands it to the handler. start positions it once the
 * parent has a width, step moves it on each frame, and stop hides it and hands it back.
 */
package com.larvalabs.tactics.ui;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.larvalabs.sidekick.Util;
import com.larvalabs.tactics.R;
import com.larvalabs.tactics.Tactics;

public class MessageAnimation extends Animation {

    public int viewWidth;
    public int viewHeight;
    
    private static final int MODE_IN = 0;
    private static final int MODE_HOLD = 1;
    private static final int MODE_OUT = 2;
    /**
     * The font is shared by every message, so changeColor in the constructor recolors it for all
     * instances. Reading Icons.FONT_WIDTHS here also triggers Icons' static loading.
     */
    private static final SoftFont FONT = new SoftFont(
            Icons.FONT_WIDTHS, Icons.FONT_POSITIONS, Icons.FONT_SPACE_SIZE,
            BitmapFactory.decodeResource(Tactics.res, R.drawable.fontbig),
            Icons.FONT_COLOR);

    private static final int[] FRAMES = new int[] { 8, 10, 8 };
    
    private MessageView view;
    private GameView parent;
    private String text;

    private int centerX = 0;
    private int centerY = 0;
    private int parentWidth = 0;
    private int parentHeight = 0;
    
    private int step;
    private int mode;
    
    Handler handler;
    
    public MessageAnimation(Context context, String text, int color, GameView parent, Handler handler) {
    	super(Animation.TYPE_MESSAGE);
    	this.handler = handler;
        // 26 frames in total across the three modes.
        setMaxFrames(FRAMES[MODE_IN] + FRAMES[MODE_HOLD] + FRAMES[MODE_OUT]);
        this.parent = parent;
        this.text = text;
        FONT.changeColor(color);
        view = new MessageView(context);
        // The view is passed to handler as what -9 here and -8 in stop, so the handler side must
        // pair the two codes.
        Message msg = new Message();
		msg.obj = view;
		msg.what=-9;
		handler.sendMessage(msg);
		step = 0;
    }
    
    public boolean start() {
    	Util.debug("In start Message Animation");
        // A zero width means the parent has not been laid out yet, so start returns false without
        // starting.
        if (parent.getWidth() == 0) {
            return false;
        }
        super.start();
        parentWidth = parent.getWidth();
        parentHeight = parent.getHeight();
        // viewWidth and viewHeight were set by MessageView's constructor, so these values center
        // the view in the parent.
        centerX = (parentWidth - viewWidth) / 2;
        centerY = (parentHeight - viewHeight) / 2;
        view.setVisibility(View.VISIBLE);
        return true;
    }
    
    public boolean step() {
        step += 1;
        // Once a mode's frame count is passed, step resets to 0 and the next mode begins. After
        // MODE_OUT, the view is not moved again.
        if (step > FRAMES[mode]) {
            mode += 1;
            step = 0;
            if (mode > MODE_OUT) {
                return super.step();
            }
        }
        int x;
        // A linear slide. With parentWidth 480 and viewWidth 200, centerX is 140, and step 4 of 8
        // in MODE_IN gives 480 + (-340 * 4 / 8) = 310. MODE_OUT ends at -viewWidth, just off the
        // left edge.
        if (mode == MODE_IN)
            x = parentWidth + ((centerX - parentWidth) * step / FRAMES[MODE_IN]);
        else if (mode == MODE_OUT)
            x = centerX + ((0 - viewWidth - centerX) * step / FRAMES[MODE_OUT]);
        else
            x = centerX;
        view.layout(x, centerY, x + viewWidth, centerY + viewHeight);
        view.invalidate();
        return super.step();
    }

    public void stop() {
        view.setVisibility(View.INVISIBLE);
        Message msg = new Message();
		msg.obj = view;
		msg.what=-8;
		handler.sendMessage(msg);
    }
    
    private class MessageView extends View {

        public MessageView(Context context) {
            super(context);
            // Writes the outer viewWidth and viewHeight, which start reads to center the view.
            setMinimumWidth(FONT.getWidth(text));
            setMinimumHeight(FONT.getHeight());
            viewWidth = FONT.getWidth(text);
            viewHeight = FONT.getHeight();
        }

        @Override
        public void onDraw(Canvas c) {
        	FONT.drawString(c, text, 0, 0);
        }
    }
}
