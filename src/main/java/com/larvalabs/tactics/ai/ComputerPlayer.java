package com.larvalabs.tactics.ai;

import android.os.Handler;

import com.larvalabs.sidekick.Util;
import com.larvalabs.tactics.Building;
import com.larvalabs.tactics.Game;
import com.larvalabs.tactics.GameAction;
import com.larvalabs.tactics.GameActionList;
import com.larvalabs.tactics.MainWindow;
import com.larvalabs.tactics.MoveMap;
import com.larvalabs.tactics.MovePath;
import com.larvalabs.tactics.Player;
import com.larvalabs.tactics.Tactics;
import com.larvalabs.tactics.Unit;
import com.larvalabs.tactics.ui.GameView;
import com.larvalabs.tactics.ui.PauseAnimation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Random;

/**
 * A computer player that simulates intelligent behavior (in theory).
 *
 */
public class ComputerPlayer extends Player {
    private GameView gameView;
    public Tactics tactics;
    public MainWindow mainWindow;
    private int me;
    private int turn;
    private Random random;
    public Handler handler;

    /**
     * Constructs a computer player with specified name, money and unit cost reduction.
     *
     * @param financialDiscount the unit cost reduction as a percentage. So, 10 would lead to a 10% unit cost reduction.
     */
    public ComputerPlayer(Tactics tactics, Handler handler, String name, int money, int financialDiscount) {
        super(name, money, financialDiscount);
        // Mixing in the name's hash gives two players created in the same millisecond different
        // random sequences.
        this.random = new Random(System.currentTimeMillis() + name.hashCode());
        this.handler = handler;
        this.tactics = tactics;
        type = Type.COMPUTER;
    }

    /**
     * Constructs a computer player with specified name, money and unit cost reduction.
     *
     * @param financialDiscount the unit cost reduction as a percentage. So, 10 would lead to a 10% unit cost reduction.
     */
    public ComputerPlayer(String name, int money, int financialDiscount) {
        // This constructor leaves tactics and handler unset, so its turns are computed but never
        // replayed.
        super(name, money, financialDiscount);
        this.random = new Random();
    }

    public boolean isUser() {
        return false;
    }

    public void setup(GameView gameView, MainWindow mainWindow, int playerIndex) {
        this.gameView = gameView;
        this.mainWindow = mainWindow;
        // me is the player's index in the game, and the internal turn count restarts at 0.
        me = playerIndex;
        this.turn = 0;
    }

    public int getTurn() {
        return turn;
    }

    public void setTurn(int t) {
        turn = t;
    }

    // Indexed by unit type: the type to buy instead when affordable, or -1.
    public static final int[] UNIT_UPGRADES = {
            -1,
            -1,
            -1,
            -1,
            6,
            7,
            -1,
            -1,
            -1,
            -1,
            -1,
            -1,
            13,
            -1,
            -1,
            16,
            -1,
    };

    // Indexed by unit type: base chance of buying that type.
    public static final double[] UNIT_RATIOS = {
            0.7,
            0.4,
            0.3,
            0.0,
            0.6,
            0.4,
            0.3,
            0.3,
            0.5,
            0.0,
            0.0,
            0.3,
            0.5,
            0.5,
            0.3,
            0.5,
            0.2,
    };

    // Indexed by unit type: enemy unit group that must be seen before buying that type, or -1.
    public static final int[] TYPE_REQUIREMENTS = {
            -1,
            -1,
            0,
            -1,
            -1,
            -1,
            -1,
            -1,
            3,
            -1,
            -1,
            2,
            -1,
            -1,
            3,
            -1,
            -1,
    };

    public static final int UNIT_WEAK = 4; // Units below this size head for healing.
    public static final int UNIT_STRONG = 9; // Units below this size may head for healing when no enemy is closer.
    public static final int HQ_DEFEND_TURN = 4; // From this turn on, a unit is assigned to guard the HQ.

    public void startTurn(final GameActionList actionList, final Game game) {
        Util.debug("In startTurn");
        Util.debug("Game over? " + game.isOver());
        // Clone the game and take the turn on a background thread.
        final Game gameClone = game.makeCopy();
        Util.debug("Game clone over? " + gameClone.isOver());
        // The turn is played on a copy in a background thread. Every move, capture and combat
        // below changes only the copy and is recorded in actionList. The shown game is changed
        // only when the view replays that list through the handler.
        new Thread(new Runnable() {
            public void run() {
                takeTurn(actionList, gameClone);
            }
        }).start();
    }

    public void takeTurn(GameActionList actionList, Game game) {
        try {
            // The counter is raised first, so the first turn after setup is turn 1, and HQ defence
            // starts on this player's fourth turn.
            ++turn;
            if (mainWindow != null) {
                mainWindow.queueAnimation(new PauseAnimation());
                // This blocks until queued animations finish, so it must only run on the
                // background thread.
                mainWindow.waitForAnimations();
            }
            Util.debug("wait over");
            // Get all the units, sorted by range.
            ArrayList units = new ArrayList(game.getAllUnits());
            // A copy is iterated because moves, combat and captures below change the game while
            // the loop runs. Later units see the positions left by earlier ones.
            Collections.sort(units, Unit.RANGE_COMPARE);
            ArrayList targets = new ArrayList();
            Unit hqDefender = null;
            int hqX = 0, hqY = 0;
            if (turn >= HQ_DEFEND_TURN) {
                Building hq = AITools.getHQ(game, me);
                if (hq != null) {
                    hqX = hq.getX();
                    hqY = hq.getY();
                    // A unit already on the HQ tile is kept as defender. Otherwise the nearest
                    // friendly non-naval unit is sent there.
                    hqDefender = game.getUnit(hqX, hqY);
                    if (hqDefender == null) {
                        hqDefender = AITools.getNearestFriendlyNonNavalUnit(game, hqX, hqY, me);
                    }
                }
            }
            for (Iterator iterator = units.iterator(); iterator.hasNext();) {
                Unit unit = (Unit) iterator.next();
                int x = unit.getX();
                int y = unit.getY();
                boolean rangeAttack = unit.isRangeAttack();
    
                if (unit.getOwner() == me && !unit.hasMoved()) {
                    targets.clear();
                    MoveMap moveMap = AITools.getMoveMap(game, unit);
                    
                    // The HQ defender only looks at targets in range from where it stands. It
                    // skips capture, healing and general advance. While walking to the HQ it never
                    // attacks, because that move sets didOrders.
                    boolean hqDefendAttempt = unit == hqDefender;
    
                    // Get the units this one could potentially attack.
                    if (rangeAttack || hqDefendAttempt) {
                        // Ranged units and the HQ defender only consider targets they can hit
                        // without moving. Other units consider targets reachable through the move
                        // map.
                        AITools.getUnitsInRange(game, unit, targets);
                    } else {
                        AITools.getUnitsInDrivingRange(game, unit, moveMap, targets);
                    }

                    // Get nearest enemy unit.
                    Unit nearestEnemyUnit = AITools.getNearestTargetableEnemyUnit(game, unit);
                    // MAX_VALUE stands for "no enemy". A unit with a heal point then always counts
                    // the heal point as nearer. A missing heal point keeps MAX_VALUE, but the
                    // healing branch also requires a non-null heal point.
                    int distanceToNearestEnemyUnit = Integer.MAX_VALUE;
                    if (nearestEnemyUnit != null) {
                        distanceToNearestEnemyUnit = Game.getDistance(x, y, nearestEnemyUnit.getX(), nearestEnemyUnit.getY());
                    }

                    // Get the nearest friendly healing point for this unit.
                    int distanceToNearestHealPoint = Integer.MAX_VALUE;
                    // Boats count as naval when choosing where to heal.
                    boolean naval = unit.getGroup() == Unit.GROUP_BOAT;
                    Building nearestHealPoint = AITools.getNearestHealingPoint(game, x, y, me, naval);
                    if (nearestHealPoint != null) {
                        distanceToNearestHealPoint = Game.getDistance(x, y, nearestHealPoint.getX(), nearestHealPoint.getY());
                    }
                    // A healing building under the unit replaces the nearest heal point as the
                    // target, so a unit already healing is not sent elsewhere.
                    Building under = game.getBuilding(x, y);
                    if (under != null) {
                        if (AITools.isHealingBuilding(under, me, naval)) {
                            nearestHealPoint = under;
                        }
                    }
                    // At most one order is given per unit. The branches run in priority order: HQ
                    // defence, capture, healing, attack, then advance. Each one is skipped once an
                    // earlier branch sets this flag.
                    boolean didOrders = false;

                    // Move the HQ defender toward the HQ.
                    if (!didOrders && hqDefendAttempt && (x != hqX || y != hqY)) {
                        // Get the closest reachable spot to the HQ.
                        MovePath route = AITools.getClosestPath(game, moveMap, hqX, hqY);
                        if (route != null) {
                            int moveFromX = unit.getX();
                            int moveFromY = unit.getY();

                            if (!(moveFromX == route.x && moveFromY == route.y)) {
                                // Move to the location.
                                game.moveUnitTo(unit, route.x, route.y);
                                actionList.addAction(GameAction.createMoveAction(moveFromX, moveFromY, route));
                            }

                            // This is set even when the closest spot is the current tile, so a
                            // defender that cannot get nearer also does not attack this turn.
                            didOrders = true;
                        }
                    }

                    // Capture a building if one can be reached (soldiers only).
                    if (!didOrders && !hqDefendAttempt && unit.getGroup() == Unit.GROUP_SOLDIER) {
                        Building capture = AITools.getBestInvadableBuilding(game, moveMap, x, y, me);
                        if (capture != null) {
                            int capX = capture.getX();
                            int capY = capture.getY();
                            boolean canReach = false;
                            // Get a movement path to the capture point and make sure it's reachable and we dont have
                            // a unit on the same tile.
                            MovePath movePath = moveMap.getMovePath(capX, capY);
                            // The capture tile must be both reachable and a valid end point, and
                            // no unit may stand on it.
                            if (movePath != null && movePath.reachable && movePath.endPoint) {
                                if (game.getUnit(capX, capY) == null) {
                                    canReach = true;
                                }
                            }
                            if (canReach) {
                                // Move onto the building and capture it.
                                int moveFromX = unit.getX();
                                int moveFromY = unit.getY();

                                game.moveUnitTo(unit, movePath.x, movePath.y);
                                // Ownership changes at once, so capture completes in a single
                                // move. It must be set before the two calls below, which work from
                                // the new owner.
                                game.getBuilding(movePath.x, movePath.y).setOwner(unit.getOwner());

                                // Apply the effects of the capture and refresh defence bonuses.
                                game.checkHQandKillUnitsAndBuildings();
                                game.updateDefenceBonuses();

                                // Add to action list.
                                actionList.addAction(GameAction.createCaptureAction(moveFromX, moveFromY, movePath));

                                didOrders = true;
                            }
                        }
                    }

                    // If weak, or not strong with healing closer than the nearest enemy and nothing to attack,
                    // head for healing instead of doing anything else.
                    if (!didOrders && !hqDefendAttempt && nearestHealPoint != null &&
                            (unit.getSize() < UNIT_WEAK ||
                                    (unit.getSize() < UNIT_STRONG && distanceToNearestHealPoint < distanceToNearestEnemyUnit && targets.isEmpty()))) {
                        // Move toward the heal point.
                        Building underUnit = game.getBuilding(x, y);
                        int moveFromX = unit.getX();
                        int moveFromY = unit.getY();

                        // Stay still if we are healing, we dont need to attack.
                        if (underUnit != null && AITools.isHealingBuilding(underUnit, me, naval)) {
                            // The unit stays put on its healing building, and setting the flag
                            // means it also gives up any attack this turn.
                            didOrders = true;
                        } else {
                            MovePath route = AITools.getClosestPath(game, moveMap, nearestHealPoint.getX(), nearestHealPoint.getY());
                            // Without a route the unit falls through to the attack and advance
                            // branches.
                            if (route != null) {
                                // Move to the location.
                                game.moveUnitTo(unit, route.x, route.y);
                                actionList.addAction(GameAction.createMoveAction(moveFromX, moveFromY, route));
                                didOrders = true;
                            }
                        }
                    }

                    // If there's anything in our attack range, attack it.
                    if (!didOrders && !targets.isEmpty()) {
                        Unit bestTarget = AITools.getBestTarget(unit, game, targets);

                        // Melee units move next to the target before fighting. If no route exists,
                        // no combat happens and the unit falls through to the advance branch.
                        if (!rangeAttack && !hqDefendAttempt) {
                            // Get the best route to attack the enemy unit by any means.
                            MovePath route = AITools.getClosestPath(game, moveMap, bestTarget.getX(), bestTarget.getY());
                            if (route != null) {
                                int moveFromX = unit.getX();
                                int moveFromY = unit.getY();

                                // Move to the location and combat.
                                game.moveUnitTo(unit, route.x, route.y);
                                Util.debug("COMBAT!!");

                                game.doCombat(unit, bestTarget, game.getMap()[bestTarget.getY()][bestTarget.getX()]);
                                // A move of -1 marks a route that never leaves the start tile, so
                                // the action is recorded without a path.
                                if (route.move == -1) {
                                    // can't move
                                    actionList.addAction(GameAction.createCombatAction(moveFromX, moveFromY, null, bestTarget));
                                } else {
                                    actionList.addAction(GameAction.createCombatAction(moveFromX, moveFromY, route, bestTarget));
                                }
                                didOrders = true;
                            }
                        } else {
                            // Attack from the current position.
                            Util.debug("COMBAT!!");

                            game.doCombat(unit, bestTarget, game.getMap()[bestTarget.getY()][bestTarget.getX()]);

                            actionList.addAction(GameAction.createCombatAction(unit.getX(), unit.getY(), null, bestTarget));
                            didOrders = true;
                        }
                    }

                    // If we haven't already done some general orders, route to a target to the nearest of
                    // (a ready building I can capture, an enemy).
                    if (!didOrders && !hqDefendAttempt) {
                        Building targetBuilding = null;
                        // Only soldiers look for buildings. Other groups advance on the
                        // nearest enemy.
                        if (unit.getGroup() == Unit.GROUP_SOLDIER) {
                            targetBuilding = AITools.getNearestUnOwnedBuilding(game, x, y, me);
                        }
                        // No (available) target at all.
                        if (targetBuilding == null && nearestEnemyUnit == null) {
                        } else {
                            // Work out the target of choice.
                            if (targetBuilding == null && nearestEnemyUnit != null) {
                                // No capturable building
                            } else if (targetBuilding != null && nearestEnemyUnit == null) {
                                // No enemy
                            } else {
                                // Both possible, get closest one.
                                if (AITools.getDistance(x, y, targetBuilding.getX(), targetBuilding.getY()) <
                                        AITools.getDistance(x, y, nearestEnemyUnit.getX(), nearestEnemyUnit.getY())) {
                                    // On equal distance the enemy is chosen, because the test is
                                    // strict.
                                    nearestEnemyUnit = null;
                                } else {
                                    targetBuilding = null;
                                }
                            }
                            MovePath route = null;
                            if (targetBuilding != null) {
                                if (unit.isRangeAttack()) {
                                    // Ranged units route to a spot within max range of the target,
                                    // worked out from their current tile.
                                    route = AITools.getBestRouteRange(game, moveMap,
                                            targetBuilding.getX(), targetBuilding.getY(), x, y, unit.getMaxRange());
                                } else {
                                    route = AITools.getBestRoute(game, moveMap, targetBuilding.getX(), targetBuilding.getY());
                                }
                            } else {
                                // getNearestEnemyUnit must not be null here
                                if (unit.isRangeAttack()) {
                                    route = AITools.getBestRouteRange(game, moveMap,
                                            nearestEnemyUnit.getX(), nearestEnemyUnit.getY(), x, y, unit.getMaxRange());
                                } else {
                                    route = AITools.getBestRoute(game, moveMap, nearestEnemyUnit.getX(), nearestEnemyUnit.getY());
                                }
                            }

                            if (route != null) {
                                int currentX = unit.getX();
                                int currentY = unit.getY();
                                // No move action is recorded when the route ends where the unit
                                // stands.
                                if (currentX == route.x && currentY == route.y) {
                                    // Already at the end of the route; stay here.
                                } else {
                                    int moveFromX = unit.getX();
                                    int moveFromY = unit.getY();
                                    game.moveUnitTo(unit, route.x, route.y);
                                    actionList.addAction(GameAction.createMoveAction(moveFromX, moveFromY, route));
                                }

                            } else {
                                // Ignore this Unit for now as no routes avail.
                            }

                        }
                    }
                }
            }

            // Count my units by type.
            int[] turnUnits = new int[Unit.NUM_UNITS];
            // Units are counted after this turn's moves and combat. The counts are not raised as
            // units are bought, so every building in this turn rolls against the same numbers.
            for (Iterator allUnitIterator = game.getAllUnits().iterator();
                 allUnitIterator.hasNext();) {
                Unit unit = (Unit) allUnitIterator.next();
                if (unit.getOwner() == me) {
                    turnUnits[unit.getType()] += 1;
                }
            }

            // Get the buildings at my disposal.
            // Skip buildings that already have a unit on them.
            ArrayList buildings = new ArrayList();
            int totalMyBuildings = 0;
            for (Iterator iterator = game.getAllBuildings().iterator(); iterator.hasNext();) {
                Building building = (Building) iterator.next();
                if (building.getOwner() == me) {
                    totalMyBuildings++;
                    int x = building.getX();
                    int y = building.getY();
                    // Occupied buildings are skipped, since a new unit needs the tile free.
                    if (game.getUnit(x, y) == null) {
                        buildings.add(building);
                    }
                }
            }


            // Note which unit groups the enemy has.
            Collection allUnits = game.getAllUnits();
            // This assumes unit groups 0 to 3. Any other group value would be out of bounds.
            boolean[] seenGroup = new boolean[4];
            for (Iterator allUnitIterator = allUnits.iterator(); allUnitIterator.hasNext();) {
                Unit unit = (Unit) allUnitIterator.next();
                if (unit.getOwner() != me) {
                    seenGroup[unit.getGroup()] = true;
                }
            }

            // Buy units according to the ratios, at most one per building.
            for (Iterator iterator = buildings.iterator(); iterator.hasNext();) {
                Building building = (Building) iterator.next();

                for (int i = 0; i < Unit.NUM_UNITS; ++i) {
                    if (building.canBuild(i)) {
                        // Check units that require them.
                        if (TYPE_REQUIREMENTS[i] == -1 || seenGroup[TYPE_REQUIREMENTS[i]]) {
                            // Buy chance is the base ratio divided by one more than the number of
                            // that type already owned. For example, ratio 0.7 with 2 owned gives
                            // 0.7/3, about 0.23. A ratio of 0.0 means the type is never bought.
                            if (UNIT_RATIOS[i] / (turnUnits[i] + 1) > random.nextDouble()) {
                                int unitToBuild = i;
                                // The upgrade is bought with the base type's roll and count, and
                                // only when the upgrade is affordable. Otherwise the base type is
                                // attempted.
                                if (UNIT_UPGRADES[i] != -1 && game.canAffordUnit(this, UNIT_UPGRADES[i])) {
                                    unitToBuild = UNIT_UPGRADES[i];
                                }
                                if (game.buildUnit(unitToBuild, building)) {
                                    // Successfully bought a new unit.
                                    Util.debug("building units");
                                    actionList.addAction(GameAction.createBuildAction(building, unitToBuild));
                                }
                                // The loop stops at the first type that passes the roll, even if
                                // buildUnit fails. Lower type indices are tried first, so each
                                // building buys at most one unit.
                                break;
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            Util.debug("Exception in compuer player:", e);
        } finally {
            try {
                // endTurn runs on the copy. The over check below looks at the view's own game
                // before replaying the actions.
                game.endTurn();
                if (gameView != null) {
                    Util.debug("is game over" + gameView.getGame().isOver());
                    if(!gameView.getGame().isOver()) {
                        Util.debug("game not over");
                        // Without a handler the recorded actions are never replayed.
                        if(handler != null)
                        gameView.doActionList(actionList, handler);
                    }
                }
            } catch (Exception e) {
                Util.debug("Exception in the end turn block.", e);
            }
        }
        Util.debug("exit CP");
    }

    private void moveTowardEnemy(Game game, MoveMap moveMap, Unit enemy, Unit unit, GameActionList actionList) {
        MovePath route = AITools.getClosestPath(game, moveMap, enemy.getX(), enemy.getY());
        if (route != null) {
            int moveFromX = unit.getX();
            int moveFromY = unit.getY();
            game.moveUnitTo(unit, route.x, route.y);
            // can we attack afterwards?
            if (unit.isRangeAttack() || !Game.isUnitInRange(unit, enemy)) {
                actionList.addAction(GameAction.createMoveAction(moveFromX, moveFromY, route));
            } else {
                game.doCombat(unit, enemy, game.getMap()[enemy.getY()][enemy.getX()]);
                if (route.move == -1) {
                    // can't move
                    actionList.addAction(GameAction.createCombatAction(moveFromX, moveFromY, null, enemy));
                } else {
                    actionList.addAction(GameAction.createCombatAction(moveFromX, moveFromY, route, enemy));
                }
            }
        }
    }
}
