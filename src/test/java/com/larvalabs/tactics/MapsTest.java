/*
 * Loads every shipped map from raw resources and runs each through check. A map passes if it has a
 * name, a human in slot 0, computers in the other present slots, exactly one Command per present
 * player and none for absent ones, and a bitmap three pixels per tile wide. Campaign maps must not
 * shrink in slot count or area from one map to the next, and the last one must have four slots.
 * The other maps need three slots for the two three-player maps and two otherwise, and the title
 * screen map has no slots, name or description.
 */
package com.larvalabs.tactics;

import static org.junit.Assert.*;

import android.content.res.Resources;
import android.graphics.Bitmap;

import com.larvalabs.tactics.ai.ComputerPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Every shipped map loads, with the player slots its name promises and one Command per player.
 */
@RunWith(RobolectricTestRunner.class)
public class MapsTest {

    private final Resources res = RuntimeEnvironment.getApplication().getResources();

    /**
     * The stream is closed in finally, so it is released even when createFromMap throws.
     */
    private Game load(int id) throws IOException {
        InputStream in = res.openRawResource(id);
        try {
            return Game.createFromMap(in, null);
        } finally {
            in.close();
        }
    }

    @Test
    public void campaignMapsGrow() throws IOException {
        // slots starts at 2 and area at 0, so the first campaign map only needs two slots and any
        // size. Each later map is held to the previous map's values.
        int slots = 2, area = 0;
        for (int id : Constants.MAP_REFS_CAMPAIGN) {
            Game game = check(id);
            assertTrue(res.getResourceEntryName(id), game.getPlayerSlotCount() >= slots);
            assertTrue(res.getResourceEntryName(id), game.getWidth() * game.getHeight() >= area);
            slots = game.getPlayerSlotCount();
            area = game.getWidth() * game.getHeight();
        }
        assertEquals(4, slots);
    }

    @Test
    public void otherMapsHaveTheirSlots() throws IOException {
        for (int[] ids : new int[][]{Constants.MAP_REFS, Constants.MULTI_MAP_REFS, {R.raw.quicklite}}) {
            for (int id : ids) {
                String name = res.getResourceEntryName(id);
                int expected = name.equals("quick1vs2") || name.equals("multithree") ? 3 : 2;
                Game game = check(id);
                // Ids that are also campaign maps skip the exact slot count, because
                // campaignMapsGrow already bounds theirs.
                if (!Arrays.toString(Constants.MAP_REFS_CAMPAIGN).contains(String.valueOf(id))) {
                    assertEquals(name, expected, game.getPlayerSlotCount());
                }
            }
        }
        Game title = load(R.raw.titlescreen);
        assertEquals(0, title.getPlayerSlotCount());
        assertEquals("", title.getName());
        assertEquals("", title.getDescription());
    }

    // Slot 0 is the human and the others computers; each present player owns one Command and
    // no Command belongs to anyone else.
    private Game check(int id) throws IOException {
        String name = res.getResourceEntryName(id);
        Game game = load(id);
        assertFalse(name, game.getName().isEmpty());
        assertTrue(name, game.getPlayer(0).isUser());
        // There are four counters, one per player index 0 to 3. An owner of 4 or more would throw
        // here instead of failing an assertion.
        int[] commands = new int[4];
        for (Building b : game.getAllBuildings()) {
            if (b.getType() == Building.TYPE_HQ) {
                // A Command with an owner below 0 fails here before it can index the counters.
                assertTrue(name, b.getOwner() >= 0);
                commands[b.getOwner()]++;
            }
        }
        for (int i = 0; i < 4; i++) {
            Player p = game.getPlayer(i);
            assertEquals(name + " " + i, p == null ? 0 : 1, commands[i]);
            assertTrue(name, i == 0 || p == null || p instanceof ComputerPlayer);
        }
        // Scale 3 gives three pixels per tile of width. For example, a map 5 tiles wide gives a
        // 15-pixel picture.
        Bitmap picture = game.createBitmap(3);
        assertEquals(game.getWidth() * 3, picture.getWidth());
        return game;
    }
}
