/*
 * Exercises the Game rules without any UI on a map read from text. The tests cover building units,
 * moving them, combat, income and healing at end of turn, and the capture of the last enemy
 * Command. They also cover loading into and unloading from a carrier, and attack and repair range.
 * load feeds the text as UTF-8 bytes to createFromMap, and two of the tests append unit lines to
 * MAP before loading it.
 */
package com.larvalabs.tactics;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A small game played through the model's rules.
 */
@RunWith(RobolectricTestRunner.class)
public class GameRulesTest {

    /**
     * Player 0 starts with 100 money and player 1 with 50. The tests reach the buildings at (1,0),
     * (0,1), (5,0), (6,2) and (7,2) through getBuilding(x, y).
     */
    static final String MAP = "name: Test\ndescription: A test\nplayers: human computer\nmoney: 100 50\n"
            + "#.......\n..~~....\n........\n"
            + "building 0 0 0 0\nbuilding 2 0 1 0\nbuilding 1 0 0 1\nbuilding 1 -1 4 0\nbuilding 5 -1 5 0\n"
            + "building 0 1 7 2\nbuilding 2 1 6 2\n";

    static Game load(String map) throws IOException {
        return Game.createFromMap(new ByteArrayInputStream(map.getBytes("UTF-8")), null);
    }

    @Test
    public void buildMoveFightAndEndTurns() throws IOException {
        Game game = load(MAP);
        Unit[][] grid = game.getUnitMap();
        Building factory = game.getBuilding(1, 0);
        assertFalse(game.buildUnit(10, factory)); // boats need a Navy yard
        assertFalse(game.buildUnit(6, factory)); // 150 is more than 100
        assertFalse(game.buildUnit(0, game.getBuilding(6, 2))); // not our Factory
        assertTrue(game.buildUnit(0, factory));
        // A Soldier costs 20: 100 - 20 = 80.
        assertEquals(80, game.getPlayer(0).getMoney());
        Unit soldier = game.getUnit(1, 0);
        // A newly built unit already counts as moved in the turn it is built.
        assertTrue(soldier.hasMoved());
        assertFalse(game.buildUnit(0, factory)); // tile taken

        assertTrue(game.moveUnitTo(soldier, 3, 2));
        // moveUnitTo updates the same grid in place, indexed [y][x]. Leaving (1,0) clears
        // grid[0][1], and the tile (3,2) is grid[2][3].
        assertSame(grid, game.getUnitMap());
        assertNull(grid[0][1]);
        assertSame(soldier, grid[2][3]);

        // Player 1 earns Command 20 + Factory 10; moved flags clear.
        game.endTurn();
        // 50 + 20 + 10 = 80, and endTurn also moves the turn count from 0 to 1.
        assertEquals(1, game.getCurrentPlayer());
        assertEquals(1, game.getCurrentTurn());
        assertEquals(80, game.getPlayer(1).getMoney());
        assertFalse(soldier.hasMoved());

        assertTrue(game.buildUnit(4, game.getBuilding(6, 2)));
        Unit warBot = game.getUnit(6, 2);
        assertFalse(game.moveUnitTo(warBot, 3, 2)); // occupied
        assertTrue(game.moveUnitTo(warBot, 4, 2));
        // The expected damages are worked out before the real fight, because that fight changes
        // the health of both units. getAttackerDamage is the damage the attacker deals, so it
        // comes off the defending Soldier, and the counter-damage comes off the WarBot's 1500.
        Combat expected = Combat.doCombat(warBot, soldier, game.getTerrain(3, 2), null, 0, 0, false);
        game.doCombat(warBot, soldier, game.getTerrain(3, 2));
        assertEquals(1000 - expected.getAttackerDamage(), soldier.getHealth());
        assertEquals(1500 - expected.getDefenderDamage(), warBot.getHealth());

        // A unit left without health is taken off the map.
        soldier.setHealth(1);
        game.doCombat(warBot, soldier, game.getTerrain(3, 2));
        // A dead unit leaves both the grid and the list of all units.
        assertNull(grid[2][3]);
        assertFalse(game.getAllUnits().contains(soldier));

        // Player 0: Command, Factory and City earn 40; a unit on its own City heals 2 points.
        Unit hurt = new Unit(0, 0);
        hurt.setHealth(500);
        // moveUnitTo also places a unit that was never on the map, here on the City at (0,1).
        game.moveUnitTo(hurt, 0, 1);
        game.endTurn();
        assertEquals(0, game.getCurrentPlayer());
        // 80 + 40 = 120.
        assertEquals(120, game.getPlayer(0).getMoney());
        // 500 + 200 = 700, so one point of healing is 100 health.
        assertEquals(700, hurt.getHealth());
    }

    @Test
    public void capturingTheLastEnemyCommandEndsTheGame() throws IOException {
        Game game = load(MAP + "unit 0 0 5 1\nunit 4 1 6 1\n");
        Unit soldier = game.getUnit(5, 1);

        game.moveUnitTo(soldier, 5, 0);
        game.getBuilding(5, 0).setOwner(0);
        // The capture counts only once checkHQandKillUnitsAndBuildings runs, and owning a building
        // that is not the last Command leaves the game going.
        game.checkHQandKillUnitsAndBuildings();
        assertEquals(1, game.getDefenceBonus(soldier)); // the Research centre
        assertFalse(game.isOver());

        game.moveUnitTo(soldier, 7, 2);
        game.getBuilding(7, 2).setOwner(0);
        game.checkHQandKillUnitsAndBuildings();
        assertTrue(game.isOver());
        // The beaten player is made inactive, its units are removed and its buildings lose their
        // owner (-1), but its slot stays in the game.
        assertFalse(game.getPlayer(1).isActive());
        assertNull(game.getUnit(6, 1));
        assertEquals(-1, game.getBuilding(6, 2).getOwner());
        assertEquals(2, game.getPlayerSlotCount());
        game.endTurn();
        assertEquals(0, game.getCurrentPlayer()); // the player out of play is skipped
    }

    @Test
    public void loadUnloadAndRange() throws IOException {
        Game game = load(MAP + "unit 3 0 2 2\nunit 0 0 3 2\nunit 4 1 4 2\nunit 9 0 1 2\n");
        Unit carrier = game.getUnit(2, 2);
        Unit soldier = game.getUnit(3, 2);
        Unit warBot = game.getUnit(4, 2);

        List targets = new ArrayList();
        // With false the list is filled with the units this one can attack; the call below passes
        // true to get units to repair.
        game.getUnitsInRange(soldier, targets, false);
        assertEquals(1, targets.size());
        assertSame(warBot, targets.get(0)); // not the carrier beside it

        // A loaded unit leaves the grid and the list of all units, and lives only among the
        // carrier's stored units.
        assertTrue(game.loadUnit(soldier, 2, 2));
        assertNull(game.getUnit(3, 2));
        assertFalse(game.getAllUnits().contains(soldier));
        assertFalse(game.loadUnit(warBot, 2, 2)); // robots do not fit a TransBot
        // Unloads the stored unit at index 0 onto (1,1).
        game.unloadUnit(carrier, 0, 1, 1);
        assertSame(soldier, game.getUnit(1, 1));
        assertEquals(0, carrier.getStoredUnits().size());

        // The TechBot repairs its own damaged units in range.
        targets.clear();
        carrier.setHealth(10);
        game.getUnitsInRange(game.getUnit(1, 2), targets, true);
        assertEquals(1, targets.size());
        assertSame(carrier, targets.get(0));

        // A BombBot hits from 1.1 to 3 tiles away.
        Unit bombBot = new Unit(0, 5);
        Unit target = new Unit(1, 0);
        int[][] places = {{1, 0}, {1, 1}, {3, 0}, {3, 1}};
        boolean[] inRange = {false, true, true, false};
        for (int i = 0; i < places.length; i++) {
            target.setX(places[i][0]);
            target.setY(places[i][1]);
            // Measured from (0,0), (1,0) is 1 away, (1,1) is √2 ≈ 1.41, (3,0) is 3 and (3,1) is
            // √10 ≈ 3.16, so only the middle two are in range.
            assertEquals(inRange[i], Game.isUnitInRange(bombBot, 0, 0, target));
        }
    }
}
