/*
 * Checks campaign progress through the UI. campaignRows opens the Campaign list, takes the last
 * screen text the phone saw, goes back, and counts the rows in that text. The test compares the
 * count before and after winning the first map and the last map.
 */
package com.larvalabs.tactics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.larvalabs.tactics.phone.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Phone.SCREEN)
public class CampaignJobTest {

    private static int campaignRows(Phone phone) {
        phone.run("MENU", "menu:Campaign");
        List<String> seen = phone.seen();
        String list = seen.get(seen.size() - 1);
        phone.run("BACK");
        // The -1 limit keeps a trailing empty piece, so the row count is the number of pieces
        // minus one: "row: A row: B" splits into three pieces, giving 2.
        return list.split("row: ", -1).length - 1;
    }

    @Test
    public void victoryUnlocksTheNextMapAndTheLastEndsTheCampaign() throws Exception {
        Phone phone = Phone.start(Tactics.class);
        phone.run("button:OK");
        assertEquals(1, campaignRows(phone));

        Jobs.winLastStand(phone, 0);
        assertTrue(phone.saw("DIALOG: Victory | " + Constants.VICTORY_TEXT));
        phone.run("button:OK");
        assertEquals(2, campaignRows(phone));

        int last = Constants.MAP_REFS_CAMPAIGN.length - 1;
        Jobs.winLastStand(phone, last);
        assertTrue(phone.saw("You have defeated all of your opponents"));
        phone.run("button:OK");
        // Winning the last map straight after the first still lists every campaign map, one row
        // for each of the MAP_REFS_CAMPAIGN entries.
        assertEquals(last + 1, campaignRows(phone));
    }
}
