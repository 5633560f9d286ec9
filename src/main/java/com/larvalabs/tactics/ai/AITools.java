/*
 * Static helpers that a computer player uses to score attack targets, find nearby buildings and
 * units, and choose where to move on a MoveMap. Target scoring adds up four parts: terrain or
 * building defence, attack strength, the priority tables and a simulated Combat result.
 * getBestTarget then keeps the highest score. The nearest-object searches scan every building or
 * unit in a linear pass and keep the first strict minimum. Some measure Manhattan distance and
 * others squared Euclidean distance. Route planning starts from a map built by getMoveMap, which
 * also registers the null move that doClosestPath reads. It picks an end point near a goal, walks
 * back along parent links to a reachable step, and snaps to the nearest free reachable square.
 */
package com.larvalabs.tactics.ai;

import com.larvalabs.tactics.Building;
import com.larvalabs.tactics.Combat;
import com.larvalabs.tactics.Game;
import com.larvalabs.tactics.MoveMap;
import com.larvalabs.tactics.MovePath;
import com.larvalabs.tactics.Terrain;
import com.larvalabs.tactics.Unit;

import java.util.Iterator;
import java.util.List;

public class AITools {

    /**
     * Added to the target score when the simulated combat leaves no defenders and subtracted when
     * it leaves no attackers, so if both sides are wiped out the two cancel.
     */
    private static final int KILL_BONUS = 40;
    /**
     * Every owned building outranks every neutral one: the smallest owned value is 1 + 10 = 11,
     * above the largest table value of 9.
     */
    public static final int NON_NEUTRAL_VALUE = 10;
    // indexed by unit type
    public static final int[] UNIT_PRIORITIES = new int[]{
            30,
            30,
            25,
            10,
            40,
            75,
            60,
            80,
            50,
            25,
            15,
            20,
            30,
            90,
            40,
            70,
            100,
    };
    // indexed by building type
    public static final int[] BUILDING_VALUES = new int[]{
        9,
        1,
        4,
        2,
        3,
        5,
    };

    /**
     * Higher means a more attractive target. A building's defence replaces the terrain defence,
     * and the summed parts are returned unscaled. For example, defence 20 gives dScore (50 - 20) /
     * 2 = 15 with integer division, and any defence above 50 makes dScore negative.
     */
    public static int getTargetPriority(Unit attacker, Unit target, int terrain, Building building, Game game) {
        int defence = Terrain.getDefence(terrain);
        if (building != null) {
            defence = building.getDefence();
        }
        int dScore = (50 - defence) / 2;
        // how easy to knock out
        int oScore = attacker.getAttackStrength(target.getType());
        // how dangerous if not killed
        int pScore = UNIT_PRIORITIES[target.getType()];
        // A carrier's score grows with its cargo, so a storage unit carrying two units of priority
        // 30 and 40 gains 70 on top of its own priority.
        if (target.isStorage()) {
            List units = target.getStoredUnits();
            for (int i = 0; i < units.size(); i++) {
                Unit u = (Unit) units.get(i);
                pScore += UNIT_PRIORITIES[u.getType()];
            }
        }
        int kScore = 0;
        // do I win the combat
        Combat combat = Combat.doCombat(attacker, target, terrain, building, game.getDefenceBonus(attacker), game.getDefenceBonus(
                target), game.isNetworkGame());
        // The combat is simulated with both sides' defence bonuses from the game and the
        // network-game flag, and only the surviving counts are read.
        if (combat.getDefendersLeft() == 0) {
            kScore += KILL_BONUS;
        }
        if (combat.getAttackersLeft() == 0) {
            kScore -= KILL_BONUS;
        }
        return kScore + (dScore + oScore + pScore);
    }

    /**
     * Starting from Integer.MIN_VALUE lets the first target win even with a negative score.
     * Because the comparison is strict, ties keep the earlier list entry, and an empty list
     * returns null.
     */
    public static Unit getBestTarget(Unit attacker, Game game, List targets) {
        Unit best = null;
        int bestScore = Integer.MIN_VALUE;
        for (int i = 0; i < targets.size(); i++) {
            Unit unit = (Unit) targets.get(i);
            // The terrain map is indexed row first, as [y][x], while getBuilding takes x then y.
            int p = getTargetPriority(attacker, unit,
                    game.getMap()[unit.getY()][unit.getX()],
                    game.getBuilding(unit.getX(), unit.getY()), game
            );
            if (p > bestScore) {
                best = unit;
                bestScore = p;
            }
        }
        return best;
    }

    public static void getUnitsInRange(Game game, Unit unit, List targets) {
        game.getUnitsInRange(unit, targets, false);
    }

    /**
     * Appends to targets without clearing it. For each enemy the unit can attack, it finds the
     * free reachable end point (or the null move) closest to that enemy. The enemy is added only
     * if it would be in range from that square.
     */
    public static void getUnitsInDrivingRange(Game game, Unit unit,
                                              MoveMap moveMap, List targets) {
        Unit[][] unitMap = game.getUnitMap();
        for (int y = 0; y < unitMap.length; y++) {
            for (int x = 0; x < unitMap[y].length; x++) {
                if (unitMap[y][x] != null) {
                    Unit target = unitMap[y][x];
                    if (target.getOwner() != unit.getOwner()
                            && unit.canAttack(target.getType())) {

                        // The path comes from getClosestPath, so occupied squares and unreachable
                        // end points are never used as firing positions.
                        MovePath path = getClosestPath(game, moveMap, target.getX(), target.getY());
                        if (path != null && Game.isUnitInRange(unit, path.x, path.y, target)) {
                            targets.add(target);
                        }
                    }
                }
            }
        }
    }

    /**
     * Uses Manhattan distance and counts neutral buildings as well as other players' buildings.
     * Ties keep the first building in iteration order, and the result is null when the player owns
     * every building.
     */
    public static Building getNearestUnOwnedBuilding(Game game, int x, int y, int player) {
        Building closest = null;
        int bestDistance = Integer.MAX_VALUE;

        for (Iterator iterator = game.getAllBuildings().iterator(); iterator
                .hasNext();) {
            Building building = (Building) iterator.next();
            if (building.getOwner() != player) {
                int dist = Math.abs(x - building.getX())
                        + Math.abs(y - building.getY());
                if (dist < bestDistance) {
                    closest = building;
                    bestDistance = dist;
                }
            }
        }
        return closest;
    }

    public static Building getHQ(Game game, int player) {
        for (Iterator iterator = game.getAllBuildings().iterator(); iterator
                .hasNext();) {
            Building building = (Building) iterator.next();
            // Returns the first owned HQ, or null if the player has none.
            if (building.getOwner() == player && building.getType() == Building.TYPE_HQ) {
                return building;
            }
        }
        return null;
    }

    /**
     * Land units heal at HQs and cities, boats only at navy yards. All of them must be owned by
     * player.
     */
    public static boolean isHealingBuilding(Building building, int player, boolean boat) {
        if (! boat) {
            return building.getOwner() == player && ((building.getType() == Building.TYPE_CITY) || (building.getType() == Building.TYPE_HQ));
        } else {
            return building.getOwner() == player && (building.getType() == Building.TYPE_NAVY);
        }
    }

    /**
     * Buildings with a unit standing on them are skipped, so the result is a free place to heal.
     * Distance is squared Euclidean, which ranks buildings the same as true distance without a
     * square root: an offset of (3, 4) gives 25.
     */
    public static Building getNearestHealingPoint(Game game, int x, int y, int player, boolean boat) {
        Building closest = null;
        int bestDistance = Integer.MAX_VALUE;

        for (Iterator iterator = game.getAllBuildings().iterator(); iterator
                .hasNext();) {
            Building building = (Building) iterator.next();
            if (isHealingBuilding(building, player, boat) && game.getUnit(building.getX(), building.getY()) == null) {
                int dist = (x - building.getX()) * (x - building.getX()) + (y - building.getY()) * (y - building.getY());
                if (dist < bestDistance) {
                    closest = building;
                    bestDistance = dist;
                }
            }
        }
        return closest;
    }

    /**
     * Occupied buildings still count here, unlike getNearestHealingPoint. The distance is squared
     * Euclidean.
     */
    public static Building getNearestOwnedBuilding(Game game, int x, int y, int player) {
        Building closest = null;
        int bestDistance = Integer.MAX_VALUE;

        for (Iterator iterator = game.getAllBuildings().iterator(); iterator
                .hasNext();) {
            Building building = (Building) iterator.next();
            if (building.getOwner() == player) {
                int dist = (x - building.getX()) * (x - building.getX())
                        + (y - building.getY()) * (y - building.getY());
                if (dist < bestDistance) {
                    closest = building;
                    bestDistance = dist;
                }
            }
        }
        return closest;
    }

    /**
     * The building type indexes BUILDING_VALUES directly. For example, a type 0 building is worth
     * 9 when neutral and 19 when owned by anyone.
     */
    public static int getBuildingValue(Building building) {
        int value = BUILDING_VALUES[building.getType()];
        if (!building.isNeutral()) {
            value += NON_NEUTRAL_VALUE;
        }
        return value;
    }

    /**
     * Only buildings whose move path is a reachable end point are considered. Because every value
     * is at least 1 and bestScore starts at 0, any such building can win. Ties keep the first
     * building found, and the result is null if none qualifies.
     */
    public static Building getBestInvadableBuilding(Game game, MoveMap moves, int x, int y, int player) {
        Building best = null;
        int bestScore = 0;

        for (Iterator iterator = game.getAllBuildings().iterator(); iterator
                .hasNext();) {
            Building building = (Building) iterator.next();
            if (building.getOwner() != player) {
                MovePath path = moves.getMovePath(building.getX(), building.getY());
                if (path != null && path.endPoint && path.reachable) {
                    int score = getBuildingValue(building);
                    if (score > bestScore) {
                        bestScore = score;
                        best = building;
                    }
                }
            }
        }
        return best;
    }

    /**
     * Any unit not owned by player counts, whether or not it can be attacked. Distance is squared
     * Euclidean.
     */
    public static Unit getNearestEnemyUnit(Game game, int x, int y, int player) {
        Unit closest = null;
        int bestDistance = Integer.MAX_VALUE;

        for (Iterator iterator = game.getAllUnits().iterator(); iterator
                .hasNext();) {
            Unit unit = (Unit) iterator.next();
            if (unit.getOwner() != player) {
                int dist = (x - unit.getX()) * (x - unit.getX()) + (y - unit.getY()) * (y - unit.getY());
                if (dist < bestDistance) {
                    closest = unit;
                    bestDistance = dist;
                }
            }
        }
        return closest;
    }

    public static Unit getNearestFriendlyNonNavalUnit(Game game, int x, int y, int player) {
        Unit closest = null;
        int bestDistance = Integer.MAX_VALUE;

        for (Iterator iterator = game.getAllUnits().iterator(); iterator
                .hasNext();) {
            Unit unit = (Unit) iterator.next();
            if (unit.getOwner() == player) {
                // Boats are never returned.
                if (unit.getGroup() != Unit.GROUP_BOAT) {
                    int dist = (x - unit.getX()) * (x - unit.getX()) + (y - unit.getY()) * (y - unit.getY());
                    if (dist < bestDistance) {
                        closest = unit;
                        bestDistance = dist;
                    }
                }
            }
        }
        return closest;

    }

    /**
     * The search centre and owner are taken from the attacker, and only unit types the attacker
     * can attack are counted.
     */
    public static Unit getNearestTargetableEnemyUnit(Game game, Unit attacker) {
        Unit closest = null;
        int bestDistance = Integer.MAX_VALUE;

        int x = attacker.getX();
        int y = attacker.getY();
        int player = attacker.getOwner();
        for (Iterator iterator = game.getAllUnits().iterator(); iterator
                .hasNext();) {
            Unit unit = (Unit) iterator.next();
            if (unit.getOwner() != player && attacker.canAttack(unit.getType())) {
                int dist = (x - unit.getX()) * (x - unit.getX()) + (y - unit.getY()) * (y - unit.getY());
                if (dist < bestDistance) {
                    closest = unit;
                    bestDistance = dist;
                }
            }
        }
        return closest;
    }

    /**
     * Computes moves from the unit's square, type and owner over the terrain, unit and building
     * maps. It then registers staying put as the null move, which doClosestPath compares against
     * every candidate end point.
     */
    public static MoveMap getMoveMap(Game game, Unit unit) {
        MoveMap map = new MoveMap(game.getWidth(), game.getHeight());
        map.computeMoveMap(unit.getX(), unit.getY(), unit.getType(), game.getMap(), game.getUnitMap(), game.getBuildingMap(), unit.getOwner(), true, null);
        map.addNullMove(unit.getX(), unit.getY());
        return map;
    }

    /**
     * Restricted to unoccupied squares whose end point is reachable this turn.
     */
    public static MovePath getClosestPath(Game game, MoveMap moves, int x, int y) {
        return doClosestPath(game, moves, x, y, false);
    }

    /**
     * With wholeMap true, occupied squares and unreachable end points also qualify. This lets a
     * route aim at a goal beyond this turn's reach before adjustMoveForReachability trims it.
     */
    private static MovePath doClosestPath(Game game, MoveMap moves, int x, int y, boolean wholeMap) {
        MovePath closest = null;
        int bestDistance = Integer.MAX_VALUE;

        for (int ty = 0; ty < game.getHeight(); ty++) {
            for (int tx = 0; tx < game.getWidth(); tx++) {
                if (game.getUnitMap()[ty][tx] == null || wholeMap) {
                    if (moves.getMovePath(tx, ty) != null && moves.getMovePath(tx, ty).endPoint) {
                        if (moves.getMovePath(tx, ty).reachable || wholeMap) {
                            int dist = Math.abs(tx - x) + Math.abs(ty - y);
                            if (dist < bestDistance) {
                                bestDistance = dist;
                                closest = moves.getMovePath(tx, ty);
                            }
                        }
                    }
                }
            }
        }
        // check null move
        MovePath nullMove = moves.getNullMove();
        // The null move wins only if it is strictly closer than the best end point. When no end
        // point qualified, bestDistance is still Integer.MAX_VALUE, so the null move is returned.
        int dist = Math.abs(nullMove.x - x) + Math.abs(nullMove.y - y);
        if (dist < bestDistance) {
            closest = nullMove;
        }
        return closest;
    }

    /**
     * Works in two stages. It keeps end points within range of the goal (x, y), comparing squared
     * distance with range squared. Among those it picks the one nearest the unit at (ux, uy) by
     * Manhattan distance. For range 1.5, f is 2.25: a diagonal neighbour (distance 2) qualifies,
     * but a square two steps away (distance 4) does not. There is no null-move fallback, so the
     * result can be null.
     */
    private static MovePath doClosestPathRange(Game game, MoveMap moves, int x, int y, int ux, int uy, float range, boolean wholeMap) {
        MovePath closest = null;
        float f = range * range;
        int bestDistance = Integer.MAX_VALUE;

        for (int ty = 0; ty < game.getHeight(); ty++) {
            for (int tx = 0; tx < game.getWidth(); tx++) {
                if (game.getUnitMap()[ty][tx] == null || wholeMap) {
                    if (moves.getMovePath(tx, ty) != null && moves.getMovePath(tx, ty).endPoint) {
                        if (moves.getMovePath(tx, ty).reachable || wholeMap) {
                            int dist = (tx - x) * (tx - x) + (ty - y) * (ty - y);
                            if (dist <= f) {
                                // deterministic ai - pick closest
                                dist = Math.abs(ux - tx) + Math.abs(uy - ty);
                                if (dist < bestDistance) {
                                    bestDistance = dist;
                                    closest = moves.getMovePath(tx, ty);
                                }
                            }
                        }
                    }
                }
            }
        }
        return closest;
    }

    public static int getDistance(int x1, int y1, int x2, int y2) {
        return Math.abs(x1 - x2) + Math.abs(y1 - y2);
    }

    /**
     * If no end point lies within range of the goal, it falls back to the plain closest route
     * toward (x, y).
     */
    public static MovePath getBestRouteRange(Game game, MoveMap moves, int x, int y, int ux, int uy, float range) {
        MovePath best = doClosestPathRange(game, moves, x, y, ux, uy, range, true);
        if (best == null) {
            return getBestRoute(game, moves, x, y);
        } else {
            return adjustMoveForReachability(game, moves, best);
        }
    }

    /**
     * The search covers the whole map, so the chosen end point may lie beyond this turn's
     * movement. The adjustment step then pulls it back to somewhere the unit can reach now.
     */
    public static MovePath getBestRoute(Game game, MoveMap moves, int x, int y) {
        MovePath best = doClosestPath(game, moves, x, y, true);
        if (best == null) {
            return null;
        } else {
            return adjustMoveForReachability(game, moves, best);
        }
    }

    /**
     * Returns null if no step on the path back toward the start is reachable.
     */
    private static MovePath adjustMoveForReachability(Game game, MoveMap moves, MovePath best) {
        // walk back along the path to the last reachable step
        while (! best.reachable) {
            best = best.parent;
            if (best == null) {
                return null;
            }
        }
        // The reachable step may be occupied, so it is snapped to the nearest free reachable end
        // point. That is the step itself when it is free, otherwise a nearby square or the null
        // move.
        return AITools.getClosestPath(game, moves, best.x, best.y);
    }

}
