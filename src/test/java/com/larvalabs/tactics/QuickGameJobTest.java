/*
 * Starts a Quick Game on Desert from the menu and dismisses the map's intro. It checks that the
 * map index is negative and that player 1 is a ComputerPlayer, then builds a Soldier from the
 * Factory beside the Command.
 */
package com.larvalabs.tactics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.larvalabs.tactics.phone.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Phone.SCREEN)
public class QuickGameJobTest {

    @Test
    public void aQuickGameAgainstTheComputer() {
        Phone phone = Phone.start(Tactics.class);
        phone.run("button:OK", "MENU", "menu:Quick Game", "row:Desert");
        assertTrue(phone.saw("DIALOG: Desert | Open sand and cities everywhere | [OK]"));
        phone.run("button:OK");
        Game game = Jobs.game(phone);
        assertTrue(game.getMapIndex() < 0);
        assertTrue(game.getPlayer(1) instanceof com.larvalabs.tactics.ai.ComputerPlayer);

        // a Soldier from the Factory next to the Command
        phone.run("RIGHT", "CENTER", "CENTER");
        Jobs.settle(phone);
        // A Soldier costs 20 (the turn drill goes from 100 to 80), so 180 left means Desert starts
        // the human at 200.
        assertEquals(180, game.getPlayer(0).getMoney());
    }
}
