package com.larvalabs.tactics;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Information class about units.  Stores static lookup info about all unit types and then
 * provides access to it through convenience functions.
 *
 */
public class Unit implements MapItem {

    // Unit groups
    public static final int GROUP_SOLDIER = 0, GROUP_ROBOT = 1, GROUP_BOAT = 2, GROUP_SPACESHIP = 3;

    // Number of unit types
    public static final int NUM_UNITS = 17;

    // Arrays that hold various data about units, arranged by the unit type.

    /**
     * Total movement value: the points a unit may spend on moving each turn.
     */
    public static final int TOTAL_MOVEMENT = 100;

    /**
     * A comparator that orders range attack units before units without a range attack.
     */
    public static Comparator RANGE_COMPARE = new Comparator() {

        // Ranks only by range ability. Two range units, or two non-range units, compare equal, so
        // a stable sort such as Collections.sort keeps their existing order.
        @Override
        public int compare(Object u1, Object u2) {
            if (u1 == u2) {
                return 0;
            }
            else {
                int result = 0;
                // Both arguments must be Units; anything else throws ClassCastException.
                boolean u1Range = ((Unit) u1).isRangeAttack();
                boolean u2Range = ((Unit) u2).isRangeAttack();
                if (u1Range && !u2Range) {
                    result = -1;
                }
                else if (!u1Range && u2Range) {
                    result = 1;
                }
                return result;
            }
        }

    };
    /**
     * Same ordering as RANGE_COMPARE.
     */
    public static Comparator RANGE_COMPARE2 = new Comparator() {

        @Override
        public int compare(Object u1, Object u2) {
            if (u1 == u2) {
                return 0;
            }
            else {
                int result = 0;
                boolean u1Range = ((Unit) u1).isRangeAttack();
                boolean u2Range = ((Unit) u2).isRangeAttack();
                if ((u1Range && u2Range) || (!u1Range && !u2Range)) {
                    result = 0;
                }
                else {
                    if (u1Range) {
                        result = -1;
                    }
                    else {
                        result = 1;
                    }
                }
                return result;
            }
        }

    };
    /**
     * The name to display for the unit in the given index.
     *
     */
    public static final String[] NAMES = new String[]{
            "Soldier", "Elite Soldier", "SniperBot", "TransBot", "WarBot", "BombBot", "MegaBot", "RocketBot",
            "LaserBot", "TechBot", "Cargo Boat", "Attack Boat", "Gun Boat", "Doom Boat", "Combat Pod", "Battle Pod", "Flying City"
    };
    /**
     * The resource id for the given attack sound, as given by the unit's index.
     */
    public static final int[] ATTACK_SOUNDS = new int[]{R.raw.gunshots1, R.raw.rocket, R.raw.gunshots1, R.raw.gunshots1, R.raw.tankshot1, R.raw.tankshot1,
            R.raw.tankshot1, R.raw.rocket, R.raw.laser1, R.raw.laser1, R.raw.gunshots1, R.raw.tankshot1,
            R.raw.tankshot1, R.raw.tankshot1, R.raw.laser1, R.raw.laser1, R.raw.laser1};
    /**
     * The resource id for the given move sound, as given by the unit's index.
     */
    public static final int[] MOVE_SOUNDS = new int[]{R.raw.footsteps1, R.raw.footsteps1, R.raw.robotmove, R.raw.robotmove, R.raw.robotmove, R.raw.robotmove,
            R.raw.robotmove, R.raw.robotmove, R.raw.robotmove, R.raw.robotmove, R.raw.boat2, R.raw.boat2,
            R.raw.boat2, R.raw.boat2, R.raw.spaceshipmove, R.raw.spaceshipmove, R.raw.spaceshipmove};

    /**
     * The amount of movement ability that is required to move over each terrain type, organized by the unit's index.
     * If the item in this array is -1, that unit cannot move over that terrain type at all.
     */
    public static final int[][] MOVEMENT = new int[][]{
            {25, 30, -1, 50, 40, 25},
            {30, 40, -1, 50, 40, 30},
            {15, 20, -1, -1, 40, 15},
            {14, 15, -1, -1, 30, 14},
            {20, 25, -1, -1, 40, 20},
            {25, 30, -1, -1, 40, 25},
            {25, 30, -1, -1, 50, 25},
            {25, 30, -1, -1, 50, 25},
            {25, 30, -1, -1, 50, 25},
            {25, 25, 30, -1, 30, 25},
            {-1, -1, 25, -1, -1, 25},
            {-1, -1, 15, -1, -1, 15},
            {-1, -1, 20, -1, -1, 20},
            {-1, -1, 25, -1, -1, 25},
            {14, 14, 14, 14, 14, 14},
            {15, 15, 15, 15, 15, 15},
            {25, 25, 25, 25, 25, 25}
    };

    /**
     * The group that the given unit belongs to.  The group determines what kind of vehicles
     * it can be stored in.
     */
    public static final int[] GROUP = new int[]{
            GROUP_SOLDIER, GROUP_SOLDIER, GROUP_ROBOT, GROUP_ROBOT, GROUP_ROBOT, GROUP_ROBOT,
            GROUP_ROBOT, GROUP_ROBOT, GROUP_ROBOT, GROUP_ROBOT, GROUP_BOAT, GROUP_BOAT, GROUP_BOAT,
            GROUP_BOAT, GROUP_SPACESHIP, GROUP_SPACESHIP, GROUP_SPACESHIP
    };

    /**
     * The amount of units that this unit can store, organized by index.
     */
    public static final int[] STORAGE = new int[]{
            0, 0, 0, 2, 0, 0, 0, 0, 0, 1, 3, 0, 0, 0, 0, 0, 4
    };

    /**
     * The maximum storage group that this storage unit can hold.
     */
    public static final int[] STORE_GROUPS = new int[]{
            -1, -1, -1, GROUP_SOLDIER, -1, -1, -1, -1, -1, GROUP_ROBOT, GROUP_ROBOT, -1, -1, -1, -1, -1, GROUP_ROBOT
    };

    /**
     * The amount of health the unit has, organized by index.
     */
    public static final int[] ARMOR = new int[]{
            1000, 1000, 1000, 1000, 1500, 1000, 3000, 800, 1200, 800, 1000, 1000, 1400, 2000, 1200, 1500, 2000
    };

    /**
     * The armor class of the unit, organized by index.
     */
    public static final int[] ARMOR_CLASS = new int[]{
            1, 1, 1, 2, 3, 2, 5, 1, 3, 1, 2, 2, 3, 4, 3, 3, 4
    };

    /**
     * The amount of damage this unit can do to each unit group (Soldier, Robot, Boat, Spaceship),
     * or -1 if it cannot attack that group.
     */
    public static final int[][] ATTACK = new int[][]{
            {50, 20, -1, -1},
            {30, 40, -1, 40},
            {70, 20, -1, -1},
            {-1, -1, -1, -1},
            {40, 80, -1, -1},
            {50, 90, 40, -1},
            {60, 120, -1, -1},
            {80, 140, 60, -1},
            {-1, -1, 60, 80},
            {-1, -1, -1, -1},
            {-1, -1, -1, -1},
            {-1, -1, 100, -1},
            {40, 90, 40, -1},
            {80, 130, -1, 40},
            {-1, -1, -1, 80},
            {30, 80, 50, 40},
            {60, 100, 100, -1},
    };

    /**
     * The attack class of this unit against each unit group (Soldier, Robot, Boat, Spaceship).
     */
    public static final int[][] ATTACK_CLASS = new int[][]{
            {2, 1, 0, 0},
            {1, 2, 0, 2},
            {4, 1, 0, 0},
            {0, 0, 0, 0},
            {2, 3, 0, 0},
            {3, 3, 2, 0},
            {3, 4, 0, 0},
            {4, 4, 3, 0},
            {0, 0, 2, 4},
            {0, 0, 0, 0},
            {0, 0, 0, 0},
            {0, 0, 4, 0},
            {2, 3, 2, 0},
            {3, 4, 0, 0},
            {0, 0, 0, 4},
            {2, 3, 3, 2},
            {3, 4, 4, 0},
    };

    /**
     * The cost of building this type of unit, defined by unit index.
     */
    public static final int[] COST = new int[]{
            20, 30, 40, 50, 60, 80, 150, 200, 180, 100, 80, 100, 150, 300, 125, 200, 500
    };

    /**
     * The maximum range that this unit can attack, expressed in terms of squares of distance.
     */
    public static final float[] MAX_RANGE = new float[]{
            1.f, 1.f, 1.f, 1.f, 1.f, 3.f, 1.f, 5.f, 4.5f, 1.f, 1.f, 1.f, 3.5f, 5.f, 1.f, 1.f, 4.5f
    };

    /**
     * The minimum range that this unit can attack, defined by unit index, i.e. units can start attacking
     * the range given and then further, up to the maximum range.
     */
    public static final float[] MIN_RANGE = new float[]{
            0.f, 0.f, 0.f, 0.f, 0.f, 1.1f, 0.f, 2.5f, 2.0f, 0.f, 0.f, 0.f, 1.5f, 2.5f, 0.f, 0.f, 2.f
    };

    /**
     * The repair amount made by the unit each turn.
     */
    public static final int[] REPAIR_AMOUNT = new int[]{
            0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0
    };

    /**
     * The maximum visibility allowed by the unit at one elevation.
     */
    public static final float[] VISIBILITY = new float[]{
            2.f, 2.5f, 2.5f, 4.f, 2.5f, 2.f, 2.f, 3.f, 5.5f, 2.f, 3.f, 3.f, 3.5f, 5.f, 3.5f, 2.5f, 5.f
    };

    /**
     * Index of owner of the unit (match up to the player array index of the owning player).
     */
    private int owner;

    /**
     * Index of the type (Soldier, Elite Soldier, etc) of the unit.
     */
    private int type;

    /**
     * If this unit is a vehicle, this contains the list of units that are stored in it.
     */
    private ArrayList units;

    /**
     * Current x coord of the unit in the map grid.
     */
    private int x;

    /**
     * Current y coord of the unit in the map grid.
     */
    private int y;

    /**
     * Current health of this unit, using the same numbering system as the static health values
     * for all units.
     */
    private int health;

    /**
     * Flag to tell if this unit has moved during the current turn.
     */
    private boolean moved;

    /**
     * Create a unit of the given type owned by the given player.
     */
    public Unit(int player, int unitType) {
        this.owner = player;
        this.type = unitType;
        if (isStorage()) {
            // Only carriers get a list, sized to their capacity. Other units keep null, so
            // getStoredUnits returns null for them and loadUnit throws NullPointerException.
            units = new ArrayList<Unit>(STORAGE[unitType]);
        }
        else {
            units = null;
        }
        // Coordinates stay -1 until setX and setY place the unit.
        x = -1;
        y = -1;
        // Units start at full strength, which getSize reports as 10.
        health = ARMOR[unitType];
        this.moved = false;
    }

    /**
     * Get the team attack bonus.
     *
     * @return Positive bonus of 1, or 0.
     */
    public int getTeamBonus() {
        int bonus = 0;
        // The owner index picks the favoured group: 1 robots, 2 boats, 3 spaceships. Owner 0 and
        // any other index get no bonus.
        switch (owner) {
            case 1:
                if (getGroup() == GROUP_ROBOT) {
                    bonus = 1;
                }
                break;
            case 2:
                if (getGroup() == GROUP_BOAT) {
                    bonus = 1;
                }
                break;
            case 3:
                if (getGroup() == GROUP_SPACESHIP) {
                    bonus = 1;
                }
                break;
        }
        return bonus;
    }

    /**
     * Flag that tells whether or not the unit has moved this turn.
     *
     * @return True if the unit has moved, false otherwise.
     */
    public boolean hasMoved() {
        return moved;
    }

    /**
     * Set whether the unit has moved this turn.
     */
    public void setMoved(boolean hasMoved) {
        this.moved = hasMoved;
    }

    /**
     * Returns the current soldier count for the unit.  Note that the concept of "health"
     * internally expresses this, but we're showing it to the user as a soldier count.
     *
     * @return Number of soldier in the unit.
     */
    public int getSize() {
        // Size is health scaled to 0-10 and rounded up. With ARMOR 1000, health 450 gives
        // 4500/1000 = 4 remainder 500, so 5. Any health above 0 shows at least 1.
        return getSizeForHealth(health);
    }

    /**
     * Can calculate the size count for any health value.
     */
    public int getSizeForHealth(int health) {
        // todo: fix so that getHealth is percent of full health, and getSize is calculated
        return (health * 10 % ARMOR[type]) != 0 ? (health * 10 / ARMOR[type] + 1) : (health * 10 / ARMOR[type]);
    }

    /**
     * For the given unit, get the amount of soldiers that it will effectively attack
     * with, based on the given health of the unit.
     */
    public int getAttackSize(int health) {
        int size = getSizeForHealth(health);
        // Half the size, rounded up. Size 10 attacks with 5, size 5 with 3, size 1 with 1, size 0
        // with 0.
        return ((size + 1) / 2);
    }

    @Override
    public int getOwner() {
        return owner;
    }

    public void setOwner(int owner) {
        this.owner = owner;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public void setX(int x) {
        this.x = x;
    }

    @Override
    public int getY() {
        return y;
    }

    @Override
    public void setY(int y) {
        this.y = y;
    }

    public int getMaxHealth() {
        return ARMOR[type];
    }

    public int getHealth() {
        return health;
    }

    public void setHealth(int health) {
        this.health = health;
    }

    public int[] getMovement() {
        // Returns the shared static row, so writing to it changes movement costs for every unit of
        // this type.
        return MOVEMENT[type];
    }

    /**
     * Generate a simple string representation of the unit for debugging purposes.
     *
     * @return String with information about the unit.
     */
    @Override
    public String toString() {
        return "Type: " + type + ", Owner: " + owner + " [" + x + ", " + y + "].";
    }

    /**
     * Tells whether or not this unit is able to attack the given unit type.
     *
     * @return True if the unit can attack the group of the given unit type.
     */
    public boolean canAttack(int otherType) {
        // Looks up the column for the other type's group. A -1 in ATTACK means no attack is
        // possible.
        return ATTACK[type][GROUP[otherType]] != -1;
    }

    /**
     * Tells whether or not this unit is able to attack at all.
     *
     * @return True if the unit is able to attack, false otherwise.
     */
    public boolean canAttack() {
        // True when any of the four group columns is not -1. The TransBot, TechBot and Cargo Boat
        // rows are all -1.
        return (ATTACK[type][GROUP_SOLDIER] != -1 || ATTACK[type][GROUP_ROBOT] != -1 || ATTACK[type][GROUP_BOAT] != -1
                || ATTACK[type][GROUP_SPACESHIP] != -1);
    }

    /**
     * The amount of attack strength this unit can dish out when attacking the given unit type.
     *
     * @return Amount of attack strength, or -1 if this unit cannot attack the given unit type.
     */
    public int getAttackStrength(int otherType) {
        // -1 is passed through when the group cannot be attacked, so check canAttack before using
        // this as damage.
        return ATTACK[type][GROUP[otherType]];
    }

    /**
     * Determine whether or not this unit has a range attack, i.e. its minimum attack range
     * is not 0.
     *
     * @return True if this is a range attack.
     */
    public boolean isRangeAttack() {
        // A nonzero minimum is what marks range units, e.g. BombBot attacks from 1.1 to 3.0. The
        // exact float compare works because melee rows hold the literal 0.f.
        return MIN_RANGE[type] != 0;
    }

    /**
     * Determine whether or not this unit makes repairs each turn.
     *
     * @return True if this unit has a repair amount.
     */
    public boolean isRepair() {
        return REPAIR_AMOUNT[type] > 0;
    }

    public float getMinRange() {
        return MIN_RANGE[type];
    }

    public float getMaxRange() {
        return MAX_RANGE[type];
    }

    @Override
    public float getVisibility() {
        return VISIBILITY[type];
    }

    /**
     * For the given unit, get the repair amount it makes each turn, if any.
     */
    public int getRepairAmount() {
        return REPAIR_AMOUNT[type];
    }

    public int getMovement(int tile) {
        // Rows are unit types and columns follow the Terrain constants (ROAD 0 through BRIDGE 5).
        // The argument is a tile index mapped through Terrain.TYPE. -1 means impassable: a Soldier
        // pays 25 on road and 50 on hills but cannot enter water.
        return MOVEMENT[type][Terrain.TYPE[tile]];
    }

    public int getGroup() {
        return GROUP[type];
    }

    public boolean isStorage() {
        return STORAGE[type] > 0;
    }

    /**
     * Returns the number of units the storage for the given transport type can hold.
     *
     * @return the number of units the storage for the given transport type can hold.
     */
    public int getCapacity() {
        return STORAGE[type];
    }

    public boolean hasSpace() {
        // Checked first so the null list of non-carriers is never touched.
        if (STORAGE[type] == 0) {
            return false;
        }
        return units.size() < STORAGE[type];
    }

    public boolean canLoadUnit(Unit unit) {
        int unitType = unit.type;
        int unitOwner = unit.owner;
        // Also refuses to load a unit into itself; the int overload has no such check.
        return STORAGE[type] > 0 && unit != this && canLoadUnit(unitType, unitOwner);
    }

    public boolean canLoadUnit(int unitType, int unitOwner) {
        // The carrier must have space, accept the type's group and share the owner.
        return hasSpace() && canStoreType(unitType) && owner == unitOwner;
    }

    public boolean canStoreType(int unitType) {
        // Relies on group numbering. STORE_GROUPS holds the highest group accepted, so a
        // GROUP_ROBOT carrier also takes soldiers, while -1 accepts nothing.
        return STORE_GROUPS[type] >= GROUP[unitType];
    }

    public List getStoredUnits() {
        // Returns the unit's own list, or null for non-carriers. Changes made through it bypass
        // the capacity checks.
        return units;
    }

    public void loadUnit(Unit unit) {
        // No capacity, group or owner check here, so call canLoadUnit first.
        units.add(unit);
    }

    /**
     * Unload the kth unit.
     */
    public Unit unloadUnit(int k) {
        // k must be 0 to size-1. Later units shift down one index, so unloading several by index
        // should go from the highest.
        return (Unit) units.remove(k);
    }

    public String getName() {
        return NAMES[type];
    }

    public int getAttackSoundID() {
        return ATTACK_SOUNDS[type];
    }

    public int getMoveSoundID() {
        return MOVE_SOUNDS[type];
    }

}
