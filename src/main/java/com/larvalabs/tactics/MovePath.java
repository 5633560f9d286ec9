package com.larvalabs.tactics;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One step of a move: the tile reached, the direction it was entered from (one of the MoveMap.MOVE_*
 * codes, or -1 for the start tile) and the total cost so far. parent points back toward the start.
 */
public class MovePath {
    public int move;
    public int cost;
    public int x, y;
    public MovePath parent;
    /**
     * False when the tile lies beyond this turn's movement.
     */
    public boolean reachable = true;
    /**
     * False when the unit may pass the tile but not stop on it.
     */
    public boolean endPoint = true;

    public MovePath(int move, int cost, int x, int y, MovePath parent) {
        this.move = move;
        this.cost = cost;
        this.x = x;
        this.y = y;
        this.parent = parent;
    }

    /**
     * Writes this step and then its parents. The caller writes the presence flag for this step
     * (GameAction.write); each parent is preceded by its own flag.
     */
    public void write(DataOutputStream out) throws IOException {
        out.writeInt(move);
        out.writeInt(cost);
        out.writeInt(x);
        out.writeInt(y);
        out.writeBoolean(reachable);
        out.writeBoolean(endPoint);
        if (parent == null) {
            out.writeBoolean(false);
        } else {
            out.writeBoolean(true);
            parent.write(out);
        }
    }

    /**
     * Reads the presence flag and, when it is set, the step and its parents; returns null otherwise.
     */
    public static MovePath read(DataInputStream in) throws IOException {
        if (!in.readBoolean()) {
            return null;
        }
        int move = in.readInt();
        int cost = in.readInt();
        int x = in.readInt();
        int y = in.readInt();
        boolean reachable = in.readBoolean();
        boolean endPoint = in.readBoolean();
        MovePath path = new MovePath(move, cost, x, y, read(in));
        path.reachable = reachable;
        path.endPoint = endPoint;
        return path;
    }

    @Override
    public String toString() {
        return "(" + x + "," + y + ")" + (parent == null ? "" : "<-" + parent);
    }
}
