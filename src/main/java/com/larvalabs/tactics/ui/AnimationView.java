/*
 * Plays a horizontal sprite strip from an Icon in a View that adds itself to a parent ViewGroup
 * when its animation starts and removes itself when it stops. The inner ViewAnim invalidates the
 * view on every step, so onDraw takes the strip frame from the animation's counter, and it can
 * also tell a GameView to reveal a created unit at a chosen frame. BulkAnimation steps several
 * such views as one animation, and its length is that of the first view.
 */
package com.larvalabs.tactics.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

public class AnimationView extends View {

	private int width;
	private Icon icon;
	private ViewGroup parent;
	private ViewAnim anim;

	private static class BulkAnimation extends Animation {

		private AnimationView[] views;

		public BulkAnimation(AnimationView[] views) {
			super(Animation.TYPE_VIEW);
			// views must be non-empty; the batch length comes from views[0] alone.
			setMaxFrames(views[0].getViewAnimation().getMaxFrames());
			this.views = views;
		}

		@Override
		public boolean start() {
			super.start();
			for (int i = 0; i < views.length; i++) {
				views[i].getViewAnimation().start();
			}
			return true;
		}

		@Override
		public void stop() {
			for (int i = 0; i < views.length; i++) {
				views[i].getViewAnimation().stop();
			}
		}

		@Override
		public boolean step() {
			for (int i = 0; i < views.length; i++) {
				views[i].getViewAnimation().step();
			}
			// The children's results are ignored; only this animation's own counter decides when
			// the batch ends.
			return super.step();
		}

	}

	private class ViewAnim extends Animation {
		GameView gameView=null;
		int appearStep=0;

		public ViewAnim() {
			super(Animation.TYPE_VIEW);
		}

		@Override
		public boolean step() {
			AnimationView.this.invalidate();
			// The check runs before super.step() increments the frame, so appearStep 0 fires on
			// the first step.
			if (gameView!=null && getFrame()==appearStep){
				gameView.makeCreatedUnitAppear();
			}
			return super.step();
		}

		@Override
		public boolean start() {
			super.start();
			AnimationView.this.start();
			return true;
		}

		@Override
		public void stop() {
			AnimationView.this.stop();
		}
	}

	public static Animation getBulkAnimation(AnimationView[] views) {
		return new BulkAnimation(views);
	}

	public AnimationView(Context context, Icon icon, ViewGroup parent, int x,
			int y, int width, int height) {
		super(context);
		this.icon = icon;
		this.parent = parent;
		this.width = width;

		anim = new ViewAnim();
		// One step per strip frame, so the animation ends after icon.frames steps.
		anim.setMaxFrames(icon.frames);
		setMinimumHeight(height);
		setMinimumWidth(width);
		layout(x, y, x + width, y + height);
	}

	public Animation getViewAnimation() {
		return anim;
	}

	/**
	 * Returns the same shared anim object, so the appear settings also apply to later uses of
	 * getViewAnimation().
	 */
	public Animation getAppearAnimation(GameView gameView, int appearStep) {
		anim.gameView=gameView;
		anim.appearStep=appearStep;
		return anim;
	}

	public void start() {
		parent.addView(this);
		setVisibility(View.VISIBLE);
	}

	public void stop() {
		setVisibility(View.INVISIBLE);
		parent.removeView(this);
	}

	void drawImage(Canvas canvas, Bitmap bitmap, int x, int y, int xframe, int yframe,
			int framewidth, int frameheight) {
		canvas.save();
		canvas.clipRect(x, y, x + framewidth, y + frameheight);
		// Shifts the sheet by whole frames and clips to one frame: xframe 2 with framewidth 40
		// shows sheet columns 80 to 119 at x.
		canvas.drawBitmap(bitmap, x - xframe * framewidth, y - yframe * frameheight, null);
		canvas.restore();
	}

	@Override
	public void onDraw(Canvas canvas) {
		// The modulo keeps the frame index inside the strip.
		drawImage(canvas, icon.bitmap, 0, 0, anim.getFrame()
				% icon.frames, 0, width, icon.bitmap.getHeight());
	}

}
