/*
 * Records one player action (build, move, capture, load, unload, recycle, destroy, combat or
 * repair) as public fields filled by static factory methods, then tests it against a shroud grid
 * and sends or stores it through write and read. Which fields matter depends on the type. A build
 * action puts the unit type in index and the building cell in x,y. The other factories carry the
 * acting unit's start cell and a MovePath; combat and repair add the target's cell, and unload
 * adds two parallel lists. write and read must keep the same field order, because the stream
 * carries no field tags.
 */
package com.larvalabs.tactics;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class GameAction
{
    /**
     * Indexed by actionType in toString, so the names keep the order of the TYPE_ constants. read
     * also uses its length to reject codes outside 0 to 8.
     */
    public static final String[] TYPES = new String[]{
        "BUILD", "MOVE", "CAPTURE", "LOAD", "UNLOAD", "RECYCLE", "DESTROY", "COMBAT", "REPAIR"
    };

    public int actionType;

    /**
     * Only createBuildAction sets this, to the unit type; the other factories leave it 0.
     */
    public int index;

    public int x,y;
    /**
     * Set only by createCombatAction and createRepairAction, from the target unit's cell at the
     * moment of creation.
     */
    public int targetX,targetY;

    /**
     * This is the end spot of the move; earlier spots are reached through parent links until null.
     */
    public MovePath path;

    /**
     * Parallel lists: the Integer at position i of unloadIndices belongs with the Coord at
     * position i of unloadCoords. Both stay null unless createUnloadAction or read sets them.
     */
    public ArrayList unloadCoords;
    public ArrayList unloadIndices;

    public static final int TYPE_BUILD = 0;
    public static final int TYPE_MOVE = 1;
    public static final int TYPE_CAPTURE = 2;
    public static final int TYPE_LOAD = 3;
    public static final int TYPE_UNLOAD = 4;
    public static final int TYPE_RECYCLE = 5;
    public static final int TYPE_DESTROY = 6;
    public static final int TYPE_COMBAT = 7;
    public static final int TYPE_REPAIR = 8;

    public String toString()
    {
        String s = GameAction.TYPES[actionType] + "-> i: " + index + "  x,y:" + x + "," + y + "  targetX,Y:" + targetX + ","
            + targetY + "  path:" + path;
        if (unloadCoords != null)
        {
            s += " Unloads:";
            for (int i =0; i < unloadCoords.size(); i++)
            {
                Coord coord = (Coord) unloadCoords.get(i);
                Integer index = (Integer) unloadIndices.get(i);
                s += index + " " + coord + " ";
            }
        }
        return s;
    }

    /**
     * The cell is the building's own and no path is set, so write sends false for the path flag.
     */
    public static GameAction createBuildAction(Building building, int unitType)
    {
        GameAction gameAction = new GameAction();
        gameAction.x = building.getX();
        gameAction.y = building.getY();
        gameAction.index = unitType;
        gameAction.actionType = GameAction.TYPE_BUILD;
        return gameAction;
    }

    public static GameAction createMoveAction(int unitX, int unitY, MovePath pathSpot)
    {
        GameAction gameAction = new GameAction();
        gameAction.path = pathSpot;
        gameAction.x = unitX;
        gameAction.y = unitY;
        gameAction.actionType = GameAction.TYPE_MOVE;
        return gameAction;
    }

    public static GameAction createCaptureAction(int unitX, int unitY, MovePath pathSpot)
    {
        GameAction gameAction = new GameAction();
        gameAction.path = pathSpot;
        gameAction.x = unitX;
        gameAction.y = unitY;
        gameAction.actionType = GameAction.TYPE_CAPTURE;
        return gameAction;
    }

    public static GameAction createLoadAction(int unitX, int unitY, MovePath pathSpot)
    {
        GameAction gameAction = new GameAction();
        gameAction.path = pathSpot;
        gameAction.x = unitX;
        gameAction.y = unitY;
        gameAction.actionType = GameAction.TYPE_LOAD;
        return gameAction;
    }

    /**
     * Keeps the two list references as given, not copies. Both lists need the same length for
     * toString and write.
     */
    public static GameAction createUnloadAction(int unitX, int unitY, MovePath pathSpot, ArrayList unloadIndices, ArrayList unloadCoords)
    {
        GameAction gameAction = new GameAction();
        gameAction.path = pathSpot;
        gameAction.x = unitX;
        gameAction.y = unitY;
        gameAction.actionType = GameAction.TYPE_UNLOAD;
        gameAction.unloadCoords = unloadCoords;
        gameAction.unloadIndices = unloadIndices;
        return gameAction;
    }

    public static GameAction createDestroyAction(int unitX, int unitY, MovePath pathSpot)
    {
        GameAction gameAction = new GameAction();
        gameAction.path = pathSpot;
        gameAction.x = unitX;
        gameAction.y = unitY;
        gameAction.actionType = GameAction.TYPE_DESTROY;
        return gameAction;
    }

    public static GameAction createCombatAction(int unitX, int unitY, MovePath pathSpot, Unit enemy)
    {
        GameAction gameAction = new GameAction();
        gameAction.path = pathSpot;
        gameAction.x = unitX;
        gameAction.y = unitY;
        gameAction.targetX = enemy.getX();
        gameAction.targetY = enemy.getY();
        gameAction.actionType = GameAction.TYPE_COMBAT;
        return gameAction;
    }

    public static GameAction createRepairAction(int unitX, int unitY, MovePath pathSpot, Unit target)
    {
        GameAction gameAction = new GameAction();
        gameAction.path = pathSpot;
        gameAction.x = unitX;
        gameAction.y = unitY;
        gameAction.targetX = target.getX();
        gameAction.targetY = target.getY();
        gameAction.actionType = GameAction.TYPE_REPAIR;
        return gameAction;
    }

    /**
     * Returns true when shroud is true at any cell the action touches: the start, the target, any
     * spot on the path, or any unload cell. The grid is indexed [y][x], so a move from (3,5)
     * checks shroud[5][3] first.
     */
    public boolean isVisible(boolean[][] shroud)
    {
        boolean visible = false;
        if (shroud[y][x])
        {
            visible = true;
        } else if (shroud[targetY][targetX])
        {
            visible = true;
        } else
        {
            // Check all spots moved through
            MovePath pathSpot = path;
            // Walks from the end spot back through parent until null, stopping at the first
            // visible spot.
            while (true)
            {
                if (pathSpot == null)
                {
                    break;
                }
                if (shroud[pathSpot.y][pathSpot.x])
                {
                    visible = true;
                    break;
                }
                pathSpot = pathSpot.parent;
            }

            // If not visible after move, check for a visible unload location
            if (!visible && unloadCoords != null)
            {
                // Only reached when nothing else was visible, so a unit unloaded into view still
                // reveals the action.
                for (Iterator iterator = unloadCoords.iterator(); iterator.hasNext();)
                {
                    Coord pos = (Coord) iterator.next();
                    if (shroud[pos.y][pos.x])
                    {
                        visible = true;
                        break;
                    }
                }
            }
        }
        return visible;
    }

    /**
     * Layout is six ints, then a path flag followed by the path when present, then an unload count
     * and x, y, index for each unload. With no path and no unloads that comes to 6 x 4 + 1 + 4 =
     * 29 bytes.
     */
    public void write(DataOutputStream out) throws IOException
    {
        out.writeInt(actionType);
        out.writeInt(index);
        out.writeInt(x);
        out.writeInt(y);
        out.writeInt(targetX);
        out.writeInt(targetY);
        if (path == null)
        {
            out.writeBoolean(false);
        } else
        {
            out.writeBoolean(true);
            path.write(out);
        }
        if (unloadCoords != null)
        {
            int numUnloads = unloadCoords.size();
            out.writeInt(numUnloads);
            for (int i = 0; i < numUnloads; i++)
            {
                Coord unloadCoord = (Coord) unloadCoords.get(i);
                out.writeInt(unloadCoord.x);
                out.writeInt(unloadCoord.y);
                // Unboxes the Integer, so unloadIndices needs at least as many entries as
                // unloadCoords.
                out.writeInt((Integer) unloadIndices.get(i));
            }
        } else
        {
            out.writeInt(0);
        }
    }

    /**
     * Reads fields in the order write emits them. MovePath.read is called where write sent the
     * path flag, so it must consume that flag too. A count of zero or less leaves both lists null,
     * so an action written with empty non-null lists reads back with null ones.
     */
    public static GameAction read(DataInputStream in) throws IOException
    {
        GameAction action = new GameAction();
        action.actionType = in.readInt();
        if (action.actionType < 0 || action.actionType >= TYPES.length)
        {
            throw new IOException("Unknown action type: " + action.actionType);
        }
        action.index = in.readInt();
        action.x = in.readInt();
        action.y = in.readInt();
        action.targetX = in.readInt();
        action.targetY = in.readInt();
        action.path = MovePath.read(in);
        int numUnloads = in.readInt();
        if (numUnloads > 0)
        {
            action.unloadCoords = new ArrayList();
            action.unloadIndices = new ArrayList();
            for (int i = 0; i < numUnloads; i++)
            {
                int x = in.readInt();
                int y = in.readInt();
                action.unloadCoords.add( new Coord(x,y));
                action.unloadIndices.add(Integer.valueOf(in.readInt()));
            }
        }
        return action;
    }
}
