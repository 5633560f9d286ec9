/*
 * Base for the animations the UI queues: a typed frame counter that step() advances until it
 * reaches maxFrames, plus optional sounds played through GameSounds in start() and stop().
 * Subclasses override these three methods and call the superclass versions to keep the frame
 * counting and the sounds.
 */
package com.larvalabs.tactics.ui;

import com.larvalabs.sidekick.util.GameSounds;
import com.larvalabs.tactics.Tactics;

public abstract class Animation {

	public static final int TYPE_PAUSE = 0;
	public static final int TYPE_FADE = 1;
	public static final int TYPE_UNIT_MOVE = 2;
	public static final int TYPE_VIEW = 3;
	public static final int TYPE_MESSAGE = 4;
	public static final int TYPE_TARGET = 5;
	public static final int TYPE_ALERT = 6;
    private int type;
    private boolean started;
	private int frame;
	private int maxFrames;

    /**
     * Zero means no sound; start() and stop() skip playback for that value.
     */
    private int startSoundID = 0;
    private int endSoundID = 0;

    protected Animation(int type) {
        this.type = type;
		frame=0;
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

	public void setMaxFrames(int max) {
		maxFrames=max;
	}

	public int getMaxFrames() { return maxFrames; }

    public int getType() {
        return type;
    }

    /**
     * Increments before comparing, so with maxFrames 2 the first call returns true (frame 1) and
     * the second returns false (frame 2); if setMaxFrames was never called, the first call already
     * returns false.
     */
    public boolean step() {
        frame++;
		return frame<maxFrames;
    }

	public int getFrame() {
		return frame;
	}

    public int getStartSoundID() {
        return startSoundID;
    }

    public void setStartSoundID(int startSoundID) {
        this.startSoundID = startSoundID;
    }

    public int getEndSoundID() {
        return endSoundID;
    }

    public void setEndSoundID(int endSoundID) {
        this.endSoundID = endSoundID;
    }

    public boolean start() {
        if (startSoundID != 0) GameSounds.playSound(Tactics.context, startSoundID, false);
        return true;
    }

    public void stop() {
        if (endSoundID != 0) GameSounds.playSound(Tactics.context, endSoundID, false);
    }

}
