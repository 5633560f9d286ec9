/*
 * Builds the Drill position, damages one Soldier, saves it and resumes it, then plays one turn
 * through the UI. The turn covers build, info panel, enemy range, an attack with the combat view,
 * capture, a cancelled and a held move, load and unload, repair, and destroy. It reads the private
 * fields currentMenu, infoMode and mode through ReflectionHelpers to check state the screen does
 * not expose, so renaming those fields breaks the test. Each step moves with cursorTo, presses
 * keys, and calls settle before checking.
 */
package com.larvalabs.tactics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.larvalabs.tactics.phone.Phone;
import com.larvalabs.tactics.ui.GameView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** One turn with every action of the game, on a position resumed from the save. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Phone.SCREEN)
public class PlayTurnJobTest {

    /**
     * Units and buildings end with their column and row, as the getUnit and getBuilding calls
     * below use them; for example, unit 0 0 4 4 is the Soldier damaged to 400. The human starts
     * with 100 money.
     */
    private static final String MAP = "name: Drill\ndescription: Every order once\nplayers: human computer\nmoney: 100 0\n"
            + "........\n........\n........\n........\n........\n........\n"
            + "building 0 0 0 0\nbuilding 2 0 1 0\nbuilding 1 -1 6 0\nbuilding 0 1 7 5\n"
            + "unit 0 0 5 0\nunit 0 0 0 2\nunit 4 0 3 2\nunit 0 1 4 2\nunit 0 0 0 4\nunit 3 0 1 4\n"
            + "unit 9 0 3 4\nunit 0 0 4 4\nunit 0 0 2 5\n";

    @Test
    public void everyOrderOfATurn() throws Exception {
        Game position = Jobs.map(MAP);
        // 400 is below the full 1000 that the attack check implies, which leaves room for the
        // repair to raise it.
        position.getUnit(4, 4).setHealth(400);
        Jobs.save(position, -1);
        Phone phone = Phone.start(Tactics.class);
        phone.run("button:OK", "MENU", "menu:Resume");
        MainWindow mw = Jobs.mainWindow(phone);
        GameView gv = Jobs.gameView(phone);
        Game game = Jobs.game(phone);

        // build a Soldier at the Factory, tapping low on the menu's first item, then see its panel
        Jobs.cursorTo(phone, 1, 0);
        phone.run("CENTER");
        // The tap point is child 1's position in the window plus (20, 40), so it follows the menu
        // wherever its layout places it.
        int[] item = at(((ViewGroup) ReflectionHelpers.getField(mw, "currentMenu")).getChildAt(1));
        phone.run("tap:" + (item[0] + 20) + "," + (item[1] + 40));
        Jobs.settle(phone);
        assertEquals(0, game.getUnit(1, 0).getType());
        // This is 100 less the 20 that a Soldier costs.
        assertEquals(80, game.getPlayer(0).getMoney());
        phone.run("I");
        assertTrue((Boolean) ReflectionHelpers.getField(mw, "infoMode"));
        phone.run("I");
        assertFalse((Boolean) ReflectionHelpers.getField(mw, "infoMode"));

        // an enemy's range, cancelled
        Jobs.cursorTo(phone, 4, 2);
        phone.run("CENTER");
        assertEquals(GameView.MODE_RANGE, (int) (Integer) ReflectionHelpers.getField(gv, "mode"));
        phone.run("BACK");
        assertEquals(GameView.MODE_VIEW, (int) (Integer) ReflectionHelpers.getField(gv, "mode"));

        // attack with the combat view
        Jobs.cursorTo(phone, 3, 2);
        phone.run("CENTER", "CENTER", "CENTER", "CENTER");
        // Combat mode has to be seen before settle, because settle would also return if combat
        // never started.
        assertTrue(phone.waitUntil(mw::isCombatMode, 10000));
        Jobs.settle(phone);
        // Either outcome passes: the defender destroyed, or the defender left below full health.
        assertTrue(game.getUnit(4, 2) == null || game.getUnit(4, 2).getHealth() < 1000);

        // capture the city
        Jobs.cursorTo(phone, 5, 0);
        phone.run("CENTER", "RIGHT", "CENTER");
        Jobs.settle(phone);
        phone.run("CENTER");
        // The city at (6, 0) has to belong to player 0 after the capture.
        assertEquals(0, game.getBuilding(6, 0).getOwner());

        // a move cancelled, then a move held
        Jobs.cursorTo(phone, 0, 2);
        phone.run("CENTER", "DOWN", "BACK");
        // BACK cancels the pending move and leaves the cursor on row 2, where the unit still
        // stands.
        assertEquals(2, gv.getCursorY());
        phone.run("CENTER", "DOWN", "CENTER");
        Jobs.settle(phone);
        View menu = (View) ReflectionHelpers.getField(mw, "currentMenu");
        // The tap lands 3 px inside the menu's right edge and 30 px down, beside the items, so the
        // menu must stay open. The CENTER that follows chooses the held move.
        phone.run("tap:" + (at(menu)[0] + menu.getWidth() - 3) + "," + (at(menu)[1] + 30));
        assertTrue("a tap beside the items chooses none", mw.isMenuMode());
        phone.run("CENTER");
        assertNull(game.getUnit(0, 2));
        assertTrue(game.getUnit(0, 3).hasMoved());

        // load the Soldier into the TransBot, unload it again
        Jobs.cursorTo(phone, 0, 4);
        // (0, 4) holds the Soldier and (1, 4) holds the TransBot. After the settle, five CENTERs
        // unload the Soldier, and the cursor then marks where it landed.
        phone.run("CENTER", "RIGHT", "CENTER", "CENTER");
        Jobs.settle(phone);
        assertNull(game.getUnit(0, 4));
        assertEquals(1, game.getUnit(1, 4).getStoredUnits().size());
        phone.run("CENTER", "CENTER", "CENTER", "CENTER", "CENTER");
        Jobs.settle(phone);
        assertEquals(0, game.getUnit(1, 4).getStoredUnits().size());
        assertEquals(0, game.getUnit(gv.getCursorX(), gv.getCursorY()).getType());

        // repair the damaged Soldier
        Jobs.cursorTo(phone, 3, 4);
        phone.run("CENTER", "CENTER", "CENTER", "CENTER");
        Jobs.settle(phone);
        // The 400 health set at the start must have gone up.
        assertTrue(game.getUnit(4, 4).getHealth() > 400);

        // destroy a Soldier, confirmed
        Jobs.cursorTo(phone, 2, 5);
        phone.run("CENTER", "CENTER", "DOWN", "CENTER", "CENTER");
        Jobs.settle(phone);
        assertNull(game.getUnit(2, 5));
        // getList returns the turn's actions in order, so the last entry has to be the destroy.
        java.util.ArrayList actions = gv.getActionList().getList();
        assertEquals(GameAction.TYPE_DESTROY, ((GameAction) actions.get(actions.size() - 1)).actionType);
        assertEquals(GameView.MODE_VIEW, (int) (Integer) ReflectionHelpers.getField(gv, "mode"));
    }

    /**
     * Gives the view's position in its window, which the tap commands above add their offsets to.
     */
    private static int[] at(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return at;
    }
}
