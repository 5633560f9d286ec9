package com.larvalabs.tactics;

import com.larvalabs.sidekick.Util;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The actions one player made in one turn, in order, so the turn can be replayed elsewhere.
 * Written as: int player, int turn number, int count, then each GameAction.write. The test game
 * is not written.
 */
public class GameActionList {
    private Game testGame;
    private int player;
    private int turnNumber;
    private ArrayList list = new ArrayList();

    /**
     * @param testGame the game state expected after the actions, for a parity check, or null.
     */
    public GameActionList(Game testGame, int player, int turnNumber) {
        this.testGame = testGame;
        this.player = player;
        this.turnNumber = turnNumber;
    }

    public void addAction(GameAction action) {
        list.add(action);
    }

    public ArrayList getList() {
        return list;
    }

    public int getPlayer() {
        return player;
    }

    public int getTurnNumber() {
        return turnNumber;
    }

    public Game getTestGame() {
        return testGame;
    }

    public byte[] toBytes() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(baos);
        try {
            out.writeInt(player);
            out.writeInt(turnNumber);
            out.writeInt(list.size());
            for (int i = 0; i < list.size(); i++) {
                ((GameAction) list.get(i)).write(out);
            }
        } catch (IOException e) {
            Util.debug("Could not write action list", e);
        }
        return baos.toByteArray();
    }

    public static GameActionList read(DataInputStream in) throws IOException {
        GameActionList actionList = new GameActionList(null, in.readInt(), in.readInt());
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            actionList.addAction(GameAction.read(in));
        }
        return actionList;
    }

    public void writeToDebug() {
        Util.debug("Actions of player " + player + ", turn " + turnNumber + ":");
        for (int i = 0; i < list.size(); i++) {
            Util.debug("  " + list.get(i));
        }
    }
}
