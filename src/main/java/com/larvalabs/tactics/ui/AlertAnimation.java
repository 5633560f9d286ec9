/*
 * Wraps a Dialog as a two-frame alert animation: start() shows the dialog, the first step() shows
 * it again, and the second step() returns false to end it.
 */
package com.larvalabs.tactics.ui;

import android.app.Dialog;

public class AlertAnimation extends Animation {

    private Dialog alert;

    public AlertAnimation(Dialog alert) {
        super(Animation.TYPE_ALERT);
		setMaxFrames(2);
        this.alert = alert;
    }

    @Override
    public boolean start() {
        super.start();
        alert.show();
        return true;
    }

    @Override
    public boolean step() {
        if (getFrame() == 0) {
            alert.show();
        }
        return super.step();
    }

}
