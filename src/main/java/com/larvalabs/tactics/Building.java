/*
 * Holds one map building's owner, type and grid cell, and reads its name, defence and visibility
 * from static tables indexed by type. canBuild maps the three producing types to the unit groups
 * they make.
 */
package com.larvalabs.tactics;

public class Building implements MapItem
{

    /**
     * Type codes are the indices into every table below, so each table keeps six entries in this
     * order. A type outside 0 to 5 makes the table lookups throw ArrayIndexOutOfBoundsException.
     */
    public static final int TYPE_HQ = 0;
    public static final int TYPE_CITY = 1;
    public static final int TYPE_FACTORY = 2;
    public static final int TYPE_NAVY = 3;
    public static final int TYPE_SPACEPORT = 4;
    public static final int TYPE_RESEARCH = 5;

    public static final String NAMES[] = new String[]{
            "Command", "City", "Factory", "Navy", "Spaceport", "Research"
    };

    public static final float VISIBILITY[] = new float[]{
            2, 1.5f, 1.5f, 1.5f, 2, 3
    };

    public static final int EARNINGS[] = new int[]{
            20, 10, 10, 10, 10, 10
    };

    /**
     * Combat uses this value in place of terrain defence for a unit on a building. A defender in
     * the HQ therefore starts from 50 percent before research and team bonuses are added.
     */
    public static final int DEFENCE[] = new int[]{
            50,30,30,30,30,30
    };

    public static final int GUIDE_BITMAP_IDS[] = new int[]{
            R.drawable.buildingguidehq, R.drawable.buildingguidecity, R.drawable.buildingguidefactory, R.drawable.buildingguidenavy, R.drawable.buildingguidespaceport, R.drawable.buildingguideresearch
    };

    /**
     * The value -1 marks a neutral building, which is the value isNeutral tests.
     */
    private int owner;
    private int type;
    private int x, y;

    public Building(int owner, int type, int x, int y)
    {
        this.owner = owner;
        this.type = type;
        this.x = x;
        this.y = y;
    }

    public String getName()
    {
        return NAMES[type];
    }

    public boolean isNeutral()
    {
        return owner == -1;
    }

    public int getOwner()
    {
        return owner;
    }

    public void setOwner(int owner)
    {
        this.owner = owner;
    }

    public int getType()
    {
        return type;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public int getX()
    {
        return x;
    }

    public void setX(int x)
    {
        this.x = x;
    }

    public int getY()
    {
        return y;
    }

    public void setY(int y)
    {
        this.y = y;
    }

    public int getDefence()
    {
        return DEFENCE[type];
    }

    public float getVisibility()
    {
        return VISIBILITY[type];
    }

    /**
     * Is this building capable of building this type of unit.
     */
    public boolean canBuild(int unitType)
    {
        // Factory accepts the soldier and robot groups, Navy accepts boats and Spaceport accepts
        // spaceships. HQ, City and Research return false for every unit. unitType must be a valid
        // index into Unit.GROUP.
        if (type == TYPE_FACTORY)
        {
            return Unit.GROUP[unitType] == Unit.GROUP_SOLDIER || Unit.GROUP[unitType] == Unit.GROUP_ROBOT;
        } else if (type == TYPE_NAVY)
        {
            return Unit.GROUP[unitType] == Unit.GROUP_BOAT;
        } else if (type == TYPE_SPACEPORT)
        {
            return Unit.GROUP[unitType] == Unit.GROUP_SPACESHIP;
        }
        return false;
    }
}
