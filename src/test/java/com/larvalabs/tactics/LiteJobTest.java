/*
 * Runs the lite build through LiteTestRunner. It checks that the menu has no multiplayer entries,
 * that Quick Game lists only Skirmish, and that winning LAST_STAND shows the lite victory text
 * rather than the full one. Pressing Buy Full Version on that screen, with no store app present,
 * shows a toast and leaves the campaign level at 0.
 */
package com.larvalabs.tactics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ImageButton;

import com.larvalabs.tactics.phone.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

/** The lite build: its own manifest (package com.larvalabs.tacticslite), one map, no multiplayer. */
@RunWith(LiteTestRunner.class)
@Config(qualifiers = Phone.SCREEN)
public class LiteJobTest {

    @Test
    public void oneMapNoMultiplayerAndTheBuyLinkUnlocksNothing() throws Exception {
        Phone phone = Phone.start(Tactics.class);
        assertTrue(Tactics.LITE_VERSION);
        phone.run("button:OK", "MENU");
        assertTrue(phone.saw("MENU: Quick Game | Campaign | Settings | Help | About"));
        phone.run("menu:Quick Game");
        assertTrue(phone.seen().toString(), phone.saw("DIALOG: Select Quick Map | row: Skirmish"));
        phone.run("BACK");

        Jobs.winLastStand(phone, -1);
        assertTrue(phone.saw(Constants.VICTORY_TEXT_LITE.trim()));
        assertFalse(phone.saw(Constants.VICTORY_TEXT));
        ArrayList<android.view.View> buy = new ArrayList<>();
        // The buy button is an ImageButton with no row label, so it is looked up by content
        // description on the dialog's decor view and clicked directly.
        phone.dialog().getWindow().getDecorView().findViewsWithText(buy, "Buy Full Version", android.view.View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        ((ImageButton) buy.get(0)).performClick();
        // The short wait lets the click's toast appear before the check reads it.
        phone.run("wait:100");
        assertTrue(phone.saw("TOAST: No store"));
        // 0 is both the default and the expected value, so this passes only while nothing stores a
        // campaign level.
        assertEquals(0, phone.activity().getSharedPreferences(Constants.PREFS_NAME, 0).getInt(Constants.SETTING_CAMPAIGN_LEVEL, 0));
    }
}
