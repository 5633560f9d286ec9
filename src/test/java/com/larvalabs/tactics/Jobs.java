package com.larvalabs.tactics;

import android.view.ViewGroup;

import com.larvalabs.sidekick.util.Base64;
import com.larvalabs.tactics.phone.Phone;
import com.larvalabs.tactics.ui.GameView;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;

/** What the job tests share: the game on the phone's screen, and positions left as the save. */
final class Jobs {

    /** A red Soldier next to the enemy Command; CAPTURE takes it. */
    static final String LAST_STAND = "name: Last Stand\ndescription: Take the enemy Command\nplayers: human computer\n"
            + "money: 0 0\n.....\n.....\n.....\nbuilding 0 0 0 0\nbuilding 0 1 4 2\nunit 0 0 3 2\n";

    static MainWindow mainWindow(Phone phone) {
        return (MainWindow) ((ViewGroup) phone.activity().findViewById(android.R.id.content)).getChildAt(0);
    }

    static GameView gameView(Phone phone) {
        return mainWindow(phone).getGameView();
    }

    static Game game(Phone phone) {
        return gameView(phone).getGame();
    }

    /** A map in the format of Game.createFromMap, with its computer players not yet attached. */
    static Game map(String text) throws Exception {
        return Game.createFromMap(new ByteArrayInputStream(text.getBytes("UTF-8")), null);
    }

    /** Leaves the game as the single-player save, for Resume. */
    static void save(Game game, int mapIndex) {
        game.setMapIndex(mapIndex);
        RuntimeEnvironment.getApplication().getSharedPreferences(Constants.PREFS_NAME, 0).edit()
                .putString(Constants.SETTING_SAVEGAME, Base64.encodeBytes(game.toBytes())).commit();
    }

    /** Moves the cursor with the arrow keys. */
    static void cursorTo(Phone phone, int x, int y) {
        GameView gv = gameView(phone);
        while (gv.getCursorX() != x) phone.step(gv.getCursorX() < x ? "RIGHT" : "LEFT");
        while (gv.getCursorY() != y) phone.step(gv.getCursorY() < y ? "DOWN" : "UP");
    }

    /** Lets the queued animations, a combat included, play to the end. */
    static void settle(Phone phone) {
        MainWindow mw = mainWindow(phone);
        phone.waitUntil(() -> !mw.hasAnimations() && !mw.isCombatMode(), 30000);
    }

    /** Resumes LAST_STAND with this map index and captures the enemy Command. */
    static void winLastStand(Phone phone, int mapIndex) throws Exception {
        save(map(LAST_STAND), mapIndex);
        phone.run("MENU", "menu:Resume");
        cursorTo(phone, 3, 2);
        phone.run("CENTER", "RIGHT", "CENTER");
        settle(phone);
        phone.run("CENTER");
    }
}
