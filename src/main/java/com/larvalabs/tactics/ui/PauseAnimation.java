package com.larvalabs.tactics.ui;

/**
 * A short wait between other animations; nothing is drawn.
 */
public class PauseAnimation extends Animation {

    private static final int FRAMES = 10;

    public PauseAnimation() {
        super(Animation.TYPE_PAUSE);
        setMaxFrames(FRAMES);
    }

}
