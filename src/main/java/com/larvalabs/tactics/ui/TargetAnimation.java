package com.larvalabs.tactics.ui;

import com.larvalabs.tactics.Coord;

/**
 * Shows the attacker and target cursors before an attack. MainWindow advances the cursors once
 * every 5 frames.
 */
public class TargetAnimation extends Animation {

    private static final int FRAMES = 20;

    private Coord attacker;
    private Coord target;
    private boolean user;

    /**
     * user is true when the local player chose the target, false when a turn is played back.
     */
    public TargetAnimation(Coord attacker, Coord target, boolean user) {
        super(Animation.TYPE_TARGET);
        setMaxFrames(FRAMES);
        this.attacker = attacker;
        this.target = target;
        this.user = user;
    }

    public Coord getAttacker() {
        return attacker;
    }

    public Coord getTarget() {
        return target;
    }

    public boolean isUser() {
        return user;
    }

}
