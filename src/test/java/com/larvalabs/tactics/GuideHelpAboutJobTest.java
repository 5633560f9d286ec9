/*
 * Checks that the game menu's Help and About dialogs show their texts, and that Help over an empty
 * tile opens the Unit Guide and the Building Guide. A LAST_STAND save is written first so that
 * Resume has a game to open.
 */
package com.larvalabs.tactics;

import static org.junit.Assert.assertTrue;

import com.larvalabs.tactics.phone.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Phone.SCREEN)
public class GuideHelpAboutJobTest {

    @Test
    public void helpAboutAndTheGuideFromTheGameMenu() throws Exception {
        // The save has to be in the preferences before Phone.start, so that menu:Resume later
        // finds a game to reopen.
        Jobs.save(Jobs.map(Jobs.LAST_STAND), -1);
        Phone phone = Phone.start(Tactics.class);
        phone.run("button:OK", "MENU", "menu:Help");
        assertTrue(phone.saw("DIALOG: Help | It's the year 2152"));
        phone.run("button:OK", "MENU", "menu:About");
        assertTrue(phone.saw("DIALOG: About | " + Constants.Abouttext));
        phone.run("button:OK", "MENU", "menu:Resume");

        // the game menu's Help on an empty tile opens the guide
        phone.run("RIGHT", "CENTER", "DOWN", "CENTER", "row:Unit Guide", "row:TechBot");
        // Index 9 of UnitGuideText is the entry that the TechBot row opens. If the guide's order
        // changes, this index has to change with it.
        assertTrue(phone.saw("DIALOG: TechBot | " + Constants.UnitGuideText[9]));
        phone.run("button:OK", "BACK", "CENTER", "DOWN", "CENTER", "row:Building Guide", "row:Spaceport");
        assertTrue(phone.saw("DIALOG: Spaceport | " + Constants.BuildingGuideText[4]));
    }
}
