package com.larvalabs.tactics;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Movement reach for one unit on a grid indexed [y][x], built outward from a start cell. A null
 * cell was not reached by the last build.
 */
public class MoveMap {

    /**
     * Direction codes stored in each MovePath and read by doCoordsForArrows; -1 marks a path with
     * no incoming move.
     */
    public static final int MOVE_UP = 0;
    public static final int MOVE_RIGHT = 1;
    public static final int MOVE_DOWN = 2;
    public static final int MOVE_LEFT = 3;
    private int width;
    private int height;
    private MovePath[][] moveMap;
    private MovePath nullMove = null;

    /**
     * coords[1] is 0 when move is -1, 3 when nextMove is -1, 1 when both are equal and 2 otherwise;
     * coords[0] picks the entry within that row. With both -1 the first branch wins and coords[0]
     * becomes -1.
     */
    public static void doCoordsForArrows(int move, int nextMove, int[] coords) {
        if (move == -1) {
            coords[0] = nextMove;
            coords[1] = 0;
        } else if (nextMove == -1) {
            coords[0] = move;
            coords[1] = 3;
        } else if (move == nextMove) {
            coords[1] = 1;
            if (move == MOVE_UP || move == MOVE_DOWN) {
                coords[0] = 0;
            } else {
                coords[0] = 1;
            }
        } else {
            // If move is outside 0..3, coords[0] keeps whatever value the caller left in it.
            coords[1] = 2;
            if (move == MOVE_UP) {
                // Current is behind.
                if (nextMove == MOVE_RIGHT) {
                    // Next is headed right.
                    coords[0] = 0;
                } else {
                    // Next is headed left.
                    coords[0] = 1;
                }
            } else if (move == MOVE_DOWN) {
                // Current is in front.
                if (nextMove == MOVE_RIGHT) {
                    // Next is headed right
                    coords[0] = 3;
                } else {
                    coords[0] = 2;
                }
            } else if (move == MOVE_RIGHT) {
                // Current is on right side.
                if (nextMove == MOVE_UP) {
                    // Next is headed up.
                    coords[0] = 2;
                } else {
                    // Next is headed down
                    coords[0] = 1;
                }
            } else if (move == MOVE_LEFT) {
                // Current is on left side.
                if (nextMove == MOVE_UP) {
                    // Next is headed up.
                    coords[0] = 3;
                } else {
                    // Next is headed down
                    coords[0] = 0;
                }
            }

        }

    }

    public MoveMap(int width, int height) {
        this.width = width;
        this.height = height;
        // Rows are height and columns width, so every lookup is [y][x] even though the public
        // methods take (x, y).
        moveMap = new MovePath[height][width];
    }

    private void resetMoveMap() {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                moveMap[y][x] = null;
            }
        }
    }

    public MovePath getMovePath(int x, int y) {
        return moveMap[y][x];
    }

    /**
     * rangeMap is cleared first because attack reach marks neighbours of other cells. Every
     * non-null path counts, including ones past the 100 limit when the map was built with
     * wholeMap.
     */
    public void buildRangeMap(boolean[][] rangeMap, boolean canAttack) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                rangeMap[y][x] = false;
            }
        }
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (moveMap[y][x] != null) {
                    rangeMap[y][x] = true;
                    if (canAttack) {
                        if (y > 0) {
                            rangeMap[y - 1][x] = true;
                        }
                        if (x > 0) {
                            rangeMap[y][x - 1] = true;
                        }
                        if (y < height - 1) {
                            rangeMap[y + 1][x] = true;
                        }
                        if (x < width - 1) {
                            rangeMap[y][x + 1] = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * A zero-cost, parentless path for staying put, kept in nullMove. computeMoveMap clears the
     * grid but leaves nullMove as it was.
     */
    public void addNullMove(int x, int y) {
        moveMap[y][x] = new MovePath(-1, 0, x, y, null);
        nullMove = moveMap[y][x];
    }

    public MovePath getNullMove() {
        return nullMove;
    }

    /**
     * It is possible for a move made by an enemy to end in a place where it
     * should not be allowed because it was obstructed or seen.  This method
     * "corrects" these moves by making them the move behind.
     */
    public MovePath resolveShroudedMove(MovePath path, Unit[][] unitMap, int me, boolean[][] visible) {
        // Recursion reaches the root first, so the earliest step onto a hidden cell holding
        // another player's unit decides the result; the step before it is returned. The root
        // itself is never checked, null means nothing needs correcting, and recursion depth equals
        // path length.
        MovePath found;
        if (path.parent != null) {
            found = resolveShroudedMove(path.parent, unitMap, me, visible);
            if (found == null) {
                Unit unit = unitMap[path.y][path.x];
                if (unit != null && unit.getOwner() != me && !visible[path.y][path.x]) {
                    found = path.parent;
                }
            }
        } else {
            found = null;
        }
        return found;
    }


    public void computeMoveMap(int x, int y, int unitType, int[][] map, Unit[][] unitMap, Building[][] buildingMap,
                               int player, boolean wholeMap, boolean[][] visibility) {
        // Stale entries from the previous build would otherwise be compared against new costs and
        // block paths.
        resetMoveMap();
        int[] terrainCosts = Unit.MOVEMENT[unitType];
        // The start costs 0; every step adds a non-negative cost and replacement needs a strictly
        // lower one, so the start is never replaced.
        moveMap[y][x] = new MovePath(-1, 0, x, y, null);

        // Create queue of work to do, each element should contain a location to the move into the next spot
        LinkedList paths = new LinkedList();
        paths.add(moveMap[y][x]);

        // Enter loop where we take paths from the list, and iterate over all possibilities from there
        while (!paths.isEmpty()) {
            // FIFO order with re-queuing whenever a cheaper cost is found, so a cell can be
            // expanded more than once. The loop still ends because re-queuing needs a strictly
            // lower cost.
            MovePath path = (MovePath) paths.removeFirst();

            // The cost charged for a step is that of the cell being left, not the one entered.
            // Leaving a start cell of cost 2 gives each neighbour cost 2.
            int moveCost = terrainCosts[Terrain.TYPE[map[path.y][path.x]]];
            // If this is a naval unit and they are doing a move through a port, treat it as if the cost were land
            // to make is appear to the player that the unit is "inside" the port.
            if (buildingMap[path.y][path.x] != null && Unit.GROUP[unitType] == Unit.GROUP_BOAT) {
                moveCost = terrainCosts[Terrain.ROAD]; // Get the cost as if the unit were moving on land.
            }
            // If the cost is negative, move anyway just using 1 move.
            if (moveCost < 0) {
                // checkMove treats -1 as impassable, yet the current cell can carry it, for
                // example one entered by loading onto a unit. Charging 1 keeps costs from
                // decreasing along a path.
                moveCost = 1;
            }

            int mx;
            int my;

            // Move up
            if (path.y > 0) {
                mx = path.x;
                my = path.y - 1;
                checkMove(terrainCosts, map, my, mx, buildingMap, unitMap, player, path, moveCost, paths, unitType,
                        MOVE_UP, wholeMap, visibility);
            }
            // Move right
            if (path.x + 1 < width) {
                mx = path.x + 1;
                my = path.y;
                checkMove(terrainCosts, map, my, mx, buildingMap, unitMap, player, path, moveCost, paths, unitType,
                        MOVE_RIGHT, wholeMap, visibility);
            }
            // Move down
            if (path.y + 1 < height) {
                mx = path.x;
                my = path.y + 1;
                checkMove(terrainCosts, map, my, mx, buildingMap, unitMap, player, path, moveCost, paths, unitType,
                        MOVE_DOWN, wholeMap, visibility);
            }
            // Move left
            if (path.x > 0) {
                mx = path.x - 1;
                my = path.y;
                checkMove(terrainCosts, map, my, mx, buildingMap, unitMap, player, path, moveCost, paths, unitType,
                        MOVE_LEFT, wholeMap, visibility);
            }
        }
    }

    /**
     * A space is a valid drop-off if the unit can move onto it (or it is a building and the unit is not naval)
     * and no unit is standing on it.
     */
    private static boolean checkDeploy(Unit unit, int x, int y, int[][] map, Building[][] buildingMap, Unit[][] unitMap) {
        return (unit.getMovement(map[y][x]) != -1 ||
                (buildingMap[y][x] != null && unit.getGroup() != Unit.GROUP_BOAT))
                && unitMap[y][x] == null;

    }

    /**
     * Creates a nice little map showing legal unload moves.
     */
    public static boolean buildUnloadMap(Unit unit, int sx, int sy, int[][] map, Building[][] buildingMap,
                                         Unit[][] unitMap, boolean[][] unloadMap, ArrayList targets) {
        // unloadMap sets the grid size and must have at least one row. Targets get Coords in the
        // order up, left, right, down, unlike the up, right, down, left order of moves.
        int height = unloadMap.length;
        int width = unloadMap[0].length;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                unloadMap[y][x] = false;
            }
        }
        boolean canDeploy = false;
        // Up
        int y = sy - 1;
        int x = sx;
        if (y >= 0 && checkDeploy(unit, x, y, map, buildingMap, unitMap)) {
            unloadMap[y][x] = true;
            canDeploy = true;
            if (targets != null) {
                targets.add(new Coord(x, y));
            }
        }
        // Left
        y = sy;
        x = sx - 1;
        if (x >= 0 && checkDeploy(unit, x, y, map, buildingMap, unitMap)) {
            unloadMap[y][x] = true;
            canDeploy = true;
            if (targets != null) {
                targets.add(new Coord(x, y));
            }
        }
        // Right
        y = sy;
        x = sx + 1;
        if (x < width && checkDeploy(unit, x, y, map, buildingMap, unitMap)) {
            unloadMap[y][x] = true;
            canDeploy = true;
            if (targets != null) {
                targets.add(new Coord(x, y));
            }
        }
        // Down
        y = sy + 1;
        x = sx;
        if (y < height && checkDeploy(unit, x, y, map, buildingMap, unitMap)) {
            unloadMap[y][x] = true;
            canDeploy = true;
            if (targets != null) {
                targets.add(new Coord(x, y));
            }
        }
        return canDeploy;
    }

    /**
     * A cell can be entered through its terrain, through a building for any unit but a boat, or
     * through a unit that can load this type. A unit there blocks only if it belongs to another
     * player and is visible, unless either unit is a spaceship. A null visibility counts every cell
     * as visible. Hidden enemies do not block here; resolveShroudedMove cuts a path back at such a
     * cell.
     */
    private void checkMove(int[] terrainCosts, int[][] map, int my, int mx, Building[][] buildingMap,
                           Unit[][] unitMap, int player, MovePath path, int moveCost, LinkedList paths, int unitType,
                           int move, boolean wholeMap, boolean[][] visibility) {
        // First, can we move through the terrain?
        if ((terrainCosts[Terrain.TYPE[map[my][mx]]] != -1 ||
                (buildingMap[my][mx] != null && Unit.GROUP[unitType] != Unit.GROUP_BOAT) ||
                (unitMap[my][mx] != null && unitMap[my][mx].canLoadUnit(unitType, player)))
                // Then, check to see if a unit is in our way and abort if it is the wrong kind of unit
                && (unitMap[my][mx] == null || unitMap[my][mx].getOwner() == player || (visibility != null && !visibility[my][mx]) ||
                    Unit.GROUP[unitType] == Unit.GROUP_SPACESHIP || Unit.GROUP[unitMap[my][mx].getType()] == Unit.GROUP_SPACESHIP)){
            int cost = path.cost + moveCost;
            // Finally, make sure we are not already here or paying more to get here
            if ((cost <= Unit.TOTAL_MOVEMENT || wholeMap) && (moveMap[my][mx] == null || moveMap[my][mx].cost > cost)) {
                moveMap[my][mx] = new MovePath(move, cost, mx, my, path);
                if (cost > Unit.TOTAL_MOVEMENT) {
                    // Beyond this turn's movement range; only mapped when the whole map is requested.
                    moveMap[my][mx].reachable = false;
                } else {
                    moveMap[my][mx].reachable = true;
                }
                paths.addLast(moveMap[my][mx]);
                // A boat may pass through a bridge but cannot end its move there.
                if (Unit.GROUP[unitType] == Unit.GROUP_BOAT && Terrain.TYPE[map[my][mx]] == Terrain.BRIDGE) {
                    moveMap[my][mx].endPoint = false;
                }
            }
        }
    }

}
