/*
 * Starts a Desert quick game, toggles four settings on their screen, and checks that each one
 * takes effect. Sounds and combat animations go off, the window gains the keep-screen-on flag, and
 * the shroud hides the far enemy Command in the next game. It then taps a hidden tile during a
 * Soldier's move to check that the info panel drops its unit.
 */
package com.larvalabs.tactics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;

import com.larvalabs.sidekick.util.GameSounds;
import com.larvalabs.tactics.phone.Phone;
import com.larvalabs.tactics.ui.GameView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Phone.SCREEN)
public class SettingsJobTest {

    @Test
    public void settingsChangedOnTheirScreenApplyToPlay() {
        Phone phone = Phone.start(Tactics.class);
        phone.run("button:OK", "MENU", "menu:Quick Game", "row:Desert", "button:OK");
        // Without the shroud, the far tile at (14, 8) is visible.
        assertTrue(Jobs.gameView(phone).isVisible(14, 8));
        assertTrue(GameSounds.isSoundsEnabled());
        assertTrue(Jobs.mainWindow(phone).isShowCombat());

        phone.run("MENU", "menu:Settings", "row:Sound FX", "row:Combat Animations", "row:Stop Phone Sleep",
                "row:Shroud of War", "BACK");
        assertTrue(phone.activity() instanceof Tactics);
        assertFalse(GameSounds.isSoundsEnabled());
        assertFalse(Jobs.mainWindow(phone).isShowCombat());
        assertTrue((phone.activity().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        // the shroud hides the far enemy Command in the next game
        phone.run("MENU", "menu:Quick Game", "row:Desert", "button:OK");
        GameView gv = Jobs.gameView(phone);
        assertFalse(gv.isVisible(14, 8));

        // a tap from a Soldier onto a hidden tile leaves no unit in the panel
        Jobs.cursorTo(phone, 2, 1);
        phone.run("CENTER", "CENTER", "RIGHT", "LEFT");
        Jobs.settle(phone);
        Object panel = ReflectionHelpers.getField(gv, "infoPanel");
        assertNotNull(ReflectionHelpers.getField(panel, "unit"));
        assertFalse(gv.isVisible(9, 1));
        int[] at = new int[2];
        gv.getLocationInWindow(at);
        // Each tile is 40 px, shifted by the view's scroll and aimed at the tile's centre. For
        // example, with getViewX at 0, column 9 lies 9*40+20 = 380 px from the view's left edge.
        phone.run("tap:" + (at[0] + (9 - gv.getViewX()) * 40 + 20) + "," + (at[1] + (1 - gv.getViewY()) * 40 + 20));
        assertEquals(9, gv.getCursorX());
        // The cursor does move onto the hidden tile, but the panel must show no unit there.
        assertNull(ReflectionHelpers.getField(panel, "unit"));
    }
}
