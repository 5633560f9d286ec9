/*
 * Resumes LAST_STAND and starts the Soldier's move, then takes focus away mid-animation. The game
 * has to pause and keep its queued animation until focus returns. After that, BACK must ask Exit
 * Game? first: Cancel keeps the activity and OK finishes it.
 */
package com.larvalabs.tactics;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.larvalabs.tactics.phone.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Phone.SCREEN)
public class PauseExitJobTest {

    @Test
    public void focusLossPausesAndBackAsksBeforeExit() throws Exception {
        Jobs.save(Jobs.map(Jobs.LAST_STAND), -1);
        Phone phone = Phone.start(Tactics.class);
        phone.run("button:OK", "MENU", "menu:Resume");
        MainWindow mw = Jobs.mainWindow(phone);

        // a move under way freezes while paused
        phone.run("RIGHT", "RIGHT", "RIGHT", "DOWN", "DOWN", "CENTER", "RIGHT", "CENTER", "focus:off", "wait:2000");
        assertTrue(mw.isPaused());
        assertTrue(mw.hasAnimations());
        phone.run("focus:on");
        assertFalse(mw.isPaused());
        Jobs.settle(phone);
        // These two BACKs close what the finished move left open, so that the next BACK reaches
        // the exit dialog.
        phone.run("BACK", "BACK");

        phone.run("BACK");
        assertTrue(phone.saw("DIALOG: Exit Game?"));
        phone.run("button:Cancel");
        assertNotNull(phone.activity());
        phone.run("BACK", "button:OK");
        assertNull(phone.activity());
    }
}
