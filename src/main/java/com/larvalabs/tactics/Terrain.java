package com.larvalabs.tactics;

/**
 * Holds information about terrain types.
 * <p/>
 * todo: Some of these should be merged and stored dynamically in the map data structure.
 *
 */
public class Terrain {

    // Constants
    public static final int DIRT = 1;
    public static final int WATER = 2;
    public static final int MOUNTAIN = 3;
    public static final int FOREST = 4;
    public static final int BRIDGE = 5;
    public static final int ROAD = 0;
    public static final int TILE_WATER = 0;

    // Arrays holding information for display and for reference in code.
    public static final String[] NAMES = new String[]{"Road", "Sand", "Water", "Hills", "Forest", "Bridge"};
    /**
     * Maps a tile index (0-11) to its terrain type. Tile 0 is water, tiles 6 and 7 are mountain,
     * and ROAD shares the value 0 with TILE_WATER.
     */
    public static final int[] TYPE = new int[]{
            WATER, DIRT, DIRT, DIRT, DIRT, ROAD, MOUNTAIN, MOUNTAIN, FOREST, FOREST, BRIDGE, BRIDGE
    };
    public static final int[] DEFENCE = new int[]{0, 10, 10, 40, 20, 0};
    /**
     * Denotes the change in visibility as you stand at different elevations.  Expressed in "squares".
     */
    public static final float[] VISIBILITY = new float[]{0.f, 0.f, 0.f, 2.f, -1.f, 0.f};

    public Terrain() {
    }

    /**
     * Gets the defense bonus score for a terrain type (actually returning a bonus based on a specific
     * tile).
     */
    public static int getDefence(int tile) {
        // The tile maps to a type first, then the type to a bonus. Tile 6 is MOUNTAIN (3), which
        // gives 40.
        return DEFENCE[TYPE[tile]];
    }

}
