/*
 * Plays two small maps against the computer through the UI. For each map, the map is saved as the
 * game to resume and the human ends the turn. The test then polls the live game object until the
 * computer's move is over. On the first map the computer attacks; on the second it takes the
 * human's building at (0,0), and the game ends.
 */
package com.larvalabs.tactics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.larvalabs.tactics.phone.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Phone.SCREEN)
public class ComputerTurnJobTest {

    /**
     * A 6x3 map on which the computer starts with 100 money and the human with none.
     */
    private static final String FIGHT = "name: Fight\ndescription: A WarBot next door\nplayers: human computer\nmoney: 0 100\n"
            + "......\n......\n......\nbuilding 0 0 0 0\nbuilding 0 1 5 2\nbuilding 2 1 5 0\nunit 0 0 2 2\nunit 4 1 3 2\n";
    private static final String DEFEAT = "name: Defeat\ndescription: An enemy Soldier at the door\nplayers: human computer\n"
            + "money: 0 0\n.....\n.....\nbuilding 0 0 0 0\nbuilding 0 1 4 1\nunit 0 1 1 0\n";

    @Test
    public void theComputerFightsThenTakesTheCommand() throws Exception {
        Jobs.save(Jobs.map(FIGHT), -1);
        Phone phone = Phone.start(Tactics.class);
        // End Turn from the game menu on the red Command
        phone.run("button:OK", "MENU", "menu:Resume", "CENTER", "CENTER");
        MainWindow mw = Jobs.mainWindow(phone);
        Game game = Jobs.game(phone);
        assertTrue(phone.waitUntil(mw::isCombatMode, 20000));
        assertTrue(phone.waitUntil(() -> game.getCurrentPlayer() == 0 && !mw.hasAnimations(), 30000));
        // The human's unit at (2,2) started at full health, 1000, so after the fight it is either
        // gone or hurt.
        assertTrue(game.getUnit(2, 2) == null || game.getUnit(2, 2).getHealth() < 1000);

        Jobs.save(Jobs.map(DEFEAT), -1);
        phone.run("MENU", "menu:Resume", "CENTER", "CENTER");
        Game lost = Jobs.game(phone);
        // The game ends on the computer's thread, which erases the save right after
        SharedPreferences prefs = phone.activity().getSharedPreferences(Constants.PREFS_NAME, 0);
        // Polling isOver alone could pass before the save is erased, so both conditions are
        // awaited together.
        assertTrue(phone.waitUntil(() -> lost.isOver() && prefs.getString(Constants.SETTING_SAVEGAME, null) == null, 30000));
        // Player 1, the computer, now owns the building at (0,0).
        assertEquals(1, lost.getBuilding(0, 0).getOwner());
    }
}
