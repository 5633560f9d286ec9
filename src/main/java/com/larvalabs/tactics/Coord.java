package com.larvalabs.tactics;

/**
 * A tile (or pixel) position. Mutable: animations move it in place.
 */
public class Coord {
    public int x;
    public int y;

    public Coord(int x, int y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public String toString() {
        return "(" + x + "," + y + ")";
    }
}
