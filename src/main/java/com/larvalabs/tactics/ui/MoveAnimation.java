/*
 * Turns a unit's move path into a frame-by-frame slide from tile to tile. The constructor flattens
 * the MovePath chain into an ordered array of tile coordinates and sets the frame count to four
 * frames per step. doCoordsForFrame then maps the current frame to the pair of tiles being crossed
 * and to a pixel offset within the view.
 */
package com.larvalabs.tactics.ui;

import com.larvalabs.tactics.Coord;
import com.larvalabs.tactics.MovePath;
import com.larvalabs.tactics.Unit;

public class MoveAnimation extends Animation {

    public static final int FRAMES_PER_TILE = 4;

    private Unit animatingUnit;
    private Coord[] moves;

    public MoveAnimation(MovePath movePath, Unit animatingUnit) {
        super(Animation.TYPE_UNIT_MOVE);
        this.animatingUnit = animatingUnit;
        int moveCount = 0;
        MovePath current = movePath;
        // The chain runs from the last step back through its parents, and the node whose move is
        // -1 is the starting tile. A two-step path counts 2, so it yields 3 coordinates and 8
        // frames.
        while (current.move != -1) {
            moveCount++;
            current = current.parent;
        }
        moves = new Coord[moveCount + 1];
        setMaxFrames(moveCount * FRAMES_PER_TILE);
        current = movePath;
        // Fills the array from the end backwards, so moves[0] ends up as the start tile and
        // moves[moveCount] as the destination.
        while (current.move != -1) {
            moves[moveCount] = new Coord(current.x, current.y);
            current = current.parent;
            moveCount--;
        }
        moves[moveCount] = new Coord(current.x, current.y);
    }

    public Unit getAnimatingUnit() {
        return animatingUnit;
    }

    /**
     * Returns if the unit is currently partially visible in this frame.
     * coords[0] is where the unit came from, coords[1] is where the unit is going.
     */
    public boolean doCoordsForFrame(int viewX, int viewY, Coord[] coords, boolean[][] visibility) {
        // Frame 6 gives tile 1 and tileFrame 2. Moving from (3,5) to (4,5) with the view at (0,0)
        // puts x at 3*40 + 2*40*1/4, which is 140 pixels.
        int tile = getFrame() / FRAMES_PER_TILE;
        int tileFrame = getFrame() % FRAMES_PER_TILE;

        Coord from = moves[tile];
        Coord to = moves[tile + 1];
        coords[0] = from;
        coords[1] = to;

        // Now the pixel location
        Coord topLeft = coords[2];
        topLeft.x = (from.x - viewX) * 40;
        topLeft.y = (from.y - viewY) * 40;

        topLeft.x += (tileFrame * 40) * (to.x - from.x) / FRAMES_PER_TILE;
        topLeft.y += (tileFrame * 40) * (to.y - from.y) / FRAMES_PER_TILE;

        // visibility is indexed [y][x]. The unit counts as visible when either end tile is
        // visible, or when no grid is given.
        if (visibility == null) {
            return true;
        } else if (visibility[from.y][from.x] || visibility[to.y][to.x]) {
            return true;
        } else {
            return false;
        }

    }

}
