/*
 * Checks that a game and a list of turn actions survive being written to bytes and read back. The
 * game test sets state of many kinds: cargo and its health, owners, player kinds and flags, the
 * current turn and the game ID. It reads a copy with createFromByteArray, compares it field by
 * field, and then shows that makeCopy gives a deep copy. The action test writes a two-action list
 * and reads it back with GameActionList.read.
 */
package com.larvalabs.tactics;

import static org.junit.Assert.*;

import com.larvalabs.tactics.ai.ComputerPlayer;
import com.larvalabs.tactics.network.RemotePlayer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameSerializationTest {

    @Test
    public void gameRoundTripsThroughBytes() throws IOException {
        // Turns the map into a three-player game, and adds two buildings for player 2 and three
        // units.
        Game game = GameRulesTest.load(GameRulesTest.MAP.replace("human computer", "human computer human")
                + "building 0 2 3 0\nbuilding 2 2 2 0\nunit 3 0 2 2\nunit 0 0 3 2\nunit 4 1 4 2\n");
        Unit carrier = game.getUnit(2, 2);
        Unit soldier = game.getUnit(3, 2);
        // The Soldier is loaded before its health changes, so its state can only survive if stored
        // units are written with their carrier.
        game.loadUnit(soldier, 2, 2);
        soldier.setHealth(300);
        game.getUnit(4, 2).setHealth(700);
        game.getBuilding(4, 0).setOwner(1);
        game.getPlayer(0).setNetworkName("alice");
        game.setPlayer(2, new RemotePlayer("Blue", 70, 5, "bob"));
        game.getPlayer(2).setActive(false);
        ((ComputerPlayer) game.getPlayer(1)).setTurn(3);
        // endTurn makes player 1 current in turn 1 and pays it 50 + 20 + 10 + 10 = 90, with the
        // last 10 coming from the building at (4,0) it was just given.
        game.endTurn();
        // This is set after endTurn, which clears moved flags as GameRulesTest shows, so the true
        // value is what gets written.
        soldier.setMoved(true);
        game.setGameID("g1");
        game.setNetworkGame(true);
        game.setMapIndex(4);

        Game copy = Game.createFromByteArray(game.toBytes(), null);
        assertTrue(Arrays.deepEquals(game.getMap(), copy.getMap()));
        assertEquals("Test", copy.getName());
        assertEquals("A test", copy.getDescription());
        assertEquals(4, copy.getMapIndex());
        assertEquals("g1", copy.getGameID());
        assertTrue(copy.isNetworkGame());
        assertFalse(copy.isOver());
        assertEquals(1, copy.getCurrentPlayer());
        assertEquals(1, copy.getCurrentTurn());
        assertEquals(game.getAllBuildings().size(), copy.getAllBuildings().size());
        assertEquals(1, copy.getBuilding(4, 0).getOwner());
        assertEquals(2, copy.getBuilding(3, 0).getOwner());

        Unit carrierCopy = copy.getUnit(2, 2);
        assertEquals(3, carrierCopy.getType());
        Unit cargo = (Unit) carrierCopy.getStoredUnits().get(0);
        assertEquals(300, cargo.getHealth());
        assertTrue(cargo.hasMoved());
        assertEquals(700, copy.getUnit(4, 2).getHealth());
        assertEquals(1, copy.getUnit(4, 2).getOwner());
        // The stored Soldier is not counted among the units on the map: only the carrier and the
        // WarBot are.
        assertEquals(2, copy.getAllUnits().size());

        Player p0 = copy.getPlayer(0), p1 = copy.getPlayer(1), p2 = copy.getPlayer(2);
        assertEquals(Player.Type.LOCAL, p0.getType());
        assertEquals("alice", p0.getNetworkName());
        assertEquals(100, p0.getMoney());
        assertTrue(p1 instanceof ComputerPlayer);
        assertEquals(Player.Type.COMPUTER, p1.getType());
        assertEquals(3, ((ComputerPlayer) p1).getTurn());
        assertEquals(game.getPlayer(1).getMoney(), p1.getMoney());
        assertTrue(p2 instanceof RemotePlayer);
        assertEquals("Blue", p2.getName());
        assertEquals("bob", p2.getNetworkName());
        assertEquals(70, p2.getMoney());
        assertEquals(5, p2.getDiscount());
        assertFalse(p2.isActive());
        // The map has three slots, so slot 3 reads back as null.
        assertNull(copy.getPlayer(3));
        assertTrue(game.isSameGame(copy));

        // The computer player's copy is deep: its purchases leave the game alone.
        Game aiCopy = game.makeCopy();
        // Building in the deep copy spends its money and takes its tile only.
        assertTrue(aiCopy.buildUnit(0, aiCopy.getBuilding(6, 2)));
        assertNull(game.getUnit(6, 2));
        // The original still has an empty tile and 90 money.
        assertEquals(90, game.getPlayer(1).getMoney());
        // isSameGame now tells the two apart, while the byte copy above matched.
        assertFalse(game.isSameGame(aiCopy));

        // Five bytes that are not a saved game give null rather than an exception.
        assertNull(Game.createFromByteArray(new byte[]{1, 2, 3, 4, 5}, null));
    }

    @Test
    public void actionListRoundTripsThroughBytes() throws IOException {
        // The first step has move -1 and no parent. Each later step points back to the one before,
        // so end is the tip of a three-step chain.
        MovePath start = new MovePath(-1, 0, 2, 2, null);
        MovePath step = new MovePath(MoveMap.MOVE_RIGHT, 25, 3, 2, start);
        MovePath end = new MovePath(MoveMap.MOVE_DOWN, 50, 3, 3, step);
        // This is set to false so the read-back shows the flag is carried.
        end.endPoint = false;
        ArrayList coords = new ArrayList();
        coords.add(new Coord(4, 3));
        coords.add(new Coord(3, 4));
        ArrayList indices = new ArrayList();
        indices.add(1);
        indices.add(0);
        // Player 2 and turn 7, as the asserts below read back.
        GameActionList list = new GameActionList(null, 2, 7);
        list.addAction(GameAction.createUnloadAction(2, 2, end, indices, coords));
        list.addAction(GameAction.createBuildAction(new Building(2, 2, 5, 6), 4));

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(list.toBytes()));
        GameActionList read = GameActionList.read(in);
        // No bytes are left over, so read consumes exactly what toBytes wrote.
        assertEquals(0, in.available());
        assertEquals(7, read.getTurnNumber());
        assertEquals(2, read.getPlayer());
        assertEquals(2, read.getList().size());

        GameAction unload = (GameAction) read.getList().get(0);
        assertEquals(GameAction.TYPE_UNLOAD, unload.actionType);
        MovePath path = unload.path;
        assertEquals(3, path.y);
        assertFalse(path.endPoint);
        assertEquals(MoveMap.MOVE_RIGHT, path.parent.move);
        assertEquals(25, path.parent.cost);
        assertEquals(-1, path.parent.parent.move);
        assertEquals(2, path.parent.parent.x);
        // The chain is rebuilt from the tip back to the root, whose parent is null again.
        assertNull(path.parent.parent.parent);
        assertEquals(3, ((Coord) unload.unloadCoords.get(1)).x);
        assertEquals(4, ((Coord) unload.unloadCoords.get(1)).y);
        assertEquals(1, unload.unloadIndices.get(0));

        GameAction build = (GameAction) read.getList().get(1);
        // A build action carries no path.
        assertNull(build.path);
        assertEquals(4, build.index);
        assertEquals(5, build.x);
    }
}
