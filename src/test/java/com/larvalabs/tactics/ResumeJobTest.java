/*
 * Plays a move in a Desert quick game, exits with BACK and OK, then starts again and resumes. The
 * Soldier, the money and the negative map index must all come back, with no intro dialog and no
 * title screen. A saved value that cannot be read as a game must instead show a toast and leave
 * the title screen.
 */
package com.larvalabs.tactics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.larvalabs.tactics.phone.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Phone.SCREEN)
public class ResumeJobTest {

    @Test
    public void aGameLeftIsResumedWhereItWas() {
        Phone phone = Phone.start(Tactics.class);
        // RIGHT and two CENTERs build a Soldier at the Factory, which ends up at (2, 1) as checked
        // below.
        phone.run("button:OK", "MENU", "menu:Quick Game", "row:Desert", "button:OK", "RIGHT", "CENTER", "CENTER");
        Jobs.settle(phone);
        phone.run("BACK", "button:OK");
        assertNull(phone.activity());

        Phone again = Phone.start(Tactics.class);
        again.run("MENU", "menu:Resume");
        // Resume must not show the intro dialog that a new Desert game shows.
        assertFalse(again.saw("DIALOG: Desert"));
        Game game = Jobs.game(again);
        assertEquals("Desert", game.getName());
        assertEquals(0, game.getUnit(2, 1).getType());
        assertEquals(180, game.getPlayer(0).getMoney());
        assertTrue(game.getMapIndex() < 0);
        assertFalse(Jobs.mainWindow(again).isTitleScreenMode());
    }

    @Test
    public void anUnreadableSaveLeavesTheTitleScreen() {
        // This value is stored in place of a saved game, and the test requires that it fail to
        // load.
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences(Constants.PREFS_NAME, 0).edit()
                .putString(Constants.SETTING_SAVEGAME, "bm90IGEgZ2FtZQ==").commit();
        Phone phone = Phone.start(Tactics.class);
        phone.run("button:OK", "MENU", "menu:Resume");
        assertTrue(phone.saw("TOAST: Could not load the saved game."));
        assertTrue(Jobs.mainWindow(phone).isTitleScreenMode());
    }
}
