/*
 * Shows one unit's stats as a translucent rounded panel: its name and icon, five armor dots,
 * attack bars against four unit groups, and movement counts on six terrain tiles. The constructor
 * measures the fixed labels once and stores the column widths. setInfo stores the unit and calls
 * doLayout, which sizes the view from the unit's name and lays it out at the origin. onDraw then
 * paints from top to bottom, moving a running y by the same fixed heights that doLayout adds up.
 * The font paints and the tsize buffer are shared by all three steps.
 */
package com.larvalabs.tactics.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import com.larvalabs.tactics.Unit;

public class DetailPanel extends View {
    private static final int BACKGROUND_COLOR = 0xa0ffffff;
    private static final int TERRAIN_SIZE = 45;
    public static final int MARGIN = 4;
    private static final int TEXT_SIZE_SMALLER = 14;
    private static final int TEXT_SIZE_BIGGER = 18;
    public static final int SPACING = 6;
    /**
     * Indexed by attack - 1, so attack levels 1 to 4 pick a bright fill, and STRENGTH_COLORS_DARK
     * below gives the matching border.
     */
    private static final int[] STRENGTH_COLORS = new int[] { 0xff00ff00, 0xffffff00, 0xff0000ff, 0xffff0000 };
    private static final int[] STRENGTH_COLORS_DARK = new int[] {0xff008000, 0xff808000, 0xff000080, 0xff800000 };
    private static final int BAR_HEIGHT = 5;
    private int width;
    private int height;
    private static final int DOT_SIZE = 15;
    private static final String[] UNIT_GROUPS = new String[] { "Soldier", "Robot", "Boat", "Spaceship" };
    private int defenceWidth;
    private int terrainWidth;
    private int unitWidth;
    private Unit unit = new Unit(0, 0);
    private String unitName = "Null";
    private int background = BACKGROUND_COLOR;
    Paint font = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint titleFont = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Scratch buffer for getTextWidths, which fills one width per character, so each measured
     * string has at most 20 characters.
     */
    float tsize[] = new float[20];
    int unitwidth=0;
    Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int fontAscent;
    private int titleFontAscent;
    private int armorWidth;
    private int strengthColumnWidth;
    private int strengthBarWidth;
    private int strengthWidth;
    private int movementColumnWidth;
    private int movementWidth;

    public DetailPanel(Context context) {
        super(context);
        font.setTextSize(TEXT_SIZE_SMALLER);
        font.setTypeface(Typeface.DEFAULT_BOLD);
        titleFont.setTextSize(TEXT_SIZE_BIGGER);
        titleFont.setTypeface(Typeface.DEFAULT_BOLD);
        // Paint ascent is negative, so it is negated to get a positive pixel height.
        fontAscent = -(int) font.ascent();
        titleFontAscent = -(int) titleFont.ascent();
        // Five dots with spacing between but not after them: (15 + 6) * 5 - 6 = 99 px.
        armorWidth = (DOT_SIZE + SPACING) * 5 - SPACING;

        // Find various widths for subcomponents
        int leftWidth;
        int rightWidth;
        int i;
        // Each label's width is the sum of its per-character widths, truncated to int one
        // character at a time.
        font.getTextWidths(UNIT_GROUPS[0], tsize);
        leftWidth = 0; 
        for (i = 0; i < UNIT_GROUPS[0].length(); i++) leftWidth += (int) tsize[i];
        font.getTextWidths(UNIT_GROUPS[1], tsize);
        int leftWidth2 = 0; 
        for (i = 0; i < UNIT_GROUPS[1].length(); i++) leftWidth2 += (int) tsize[i];
        leftWidth = Math.max(leftWidth, leftWidth2);

        // left and right side have about the same sized strings
        font.getTextWidths(UNIT_GROUPS[2], tsize);
        rightWidth = 0;
        for (i = 0; i < UNIT_GROUPS[2].length(); i++) rightWidth += (int) tsize[i];
        font.getTextWidths(UNIT_GROUPS[3], tsize);
        int rightWidth2 = 0;
        for (i = 0; i < UNIT_GROUPS[3].length(); i++) rightWidth2 += (int) tsize[i];
        rightWidth = Math.max(rightWidth, rightWidth2);

        // The widest of the four group names sets each strength column, and the smaller of the two
        // pair maxima caps the bar length so a full bar never overhangs the text.
        strengthColumnWidth = Math.max(leftWidth, rightWidth);
        strengthBarWidth = Math.min(leftWidth, rightWidth);
        strengthWidth = strengthColumnWidth * 2 + MARGIN;
        font.getTextWidths("8", tsize);
        // One digit, a 45 px terrain tile and 1 px, matching how onDraw places a number beside a
        // tile.
        movementColumnWidth = (int) tsize[0] + TERRAIN_SIZE + 1;
        movementWidth = movementColumnWidth * 2 + MARGIN;
    }

    public void setBackground(int background) {
        this.background = background;
    }
    
    /**
     * Must be called before the panel is drawn, since width, height and unitName are only set by
     * doLayout.
     */
    public void setInfo(Unit unit) {
        this.unit = unit;
        doLayout();
    }

    private static int max(int[] values) {
        // Starting from 0 means an all-negative or empty array yields 0.
        int max = 0;
        for (int i = 0; i < values.length; i++) {
            if (values[i] > max) {
                max = values[i];
            }
        }
        return max;
    }
    private void doLayout() {
         // Five text rows with eleven gaps, three terrain rows of 45, the title, two bar heights
         // and one dot row, in the same order onDraw stacks them.
         height = fontAscent * 5 + SPACING * 11;
         height += TERRAIN_SIZE * 3;
         height += titleFontAscent + BAR_HEIGHT * 2 + DOT_SIZE;

         unitName = unit.getName();
         titleFont.getTextWidths(unitName, tsize);
         int titleWidth = 0;
         for (int i = 0; i < unitName.length(); i++) titleWidth += (int) tsize[i];
         // Title width plus one tile width plus 1 is the room the name needs beside the unit icon.
         unitwidth = titleWidth;
         titleWidth += TERRAIN_SIZE + 1;


        
        // The widest section decides the panel width, and SPACING is added on both sides.
        width = max(new int[]{titleWidth, movementWidth, strengthWidth, armorWidth});
        width += SPACING * 2;
        layout(0, 0, width, height);
    }

    /**
     * Draws one frame of a sprite sheet: the canvas is clipped to the frame box and the whole
     * bitmap is shifted so that frame lands on (x, y); frame 2 of a 40 px sheet is drawn at x -
     * 80.
     */
    void drawImage(Canvas canvas, Bitmap b, int x, int y, int xframe, int yframe, int framewidth, int frameheight) {
        canvas.save();
        canvas.clipRect(x, y, x + framewidth, y + frameheight);
        canvas.drawBitmap(b, x - xframe * framewidth, y - yframe * frameheight, null);
        canvas.restore();
    }


    public void onDraw(Canvas pen) {
        backgroundPaint.setAlpha(127);
        backgroundPaint.setColor(background);
        // Corner radius 6 over the whole laid-out size.
        pen.drawRoundRect(new RectF(0,0,width,height), 6, 6, backgroundPaint);

        titleFont.setColor(0xffffffff);
        font.setColor(0xffffffff);

        int y = SPACING;
        
        int x = SPACING;

        int unitOwnerIndex = unit.getOwner();
        // A 40x40 icon at the top-right corner; the sheet row is the owner index, so each owner
        // has its own row of frames.
        drawImage(pen, Icons.getUnit(unit.getType(), true).bitmap, width - 40 - SPACING, y, 0, unitOwnerIndex, 40,40);

        UIUtils.outlineText(pen, titleFont, unitName, x, y + titleFontAscent, 2f);

        y += titleFontAscent + SPACING;

        UIUtils.outlineText(pen, font, "ARMOR", x, y + fontAscent, 2f);
        y += fontAscent + SPACING + 4;
        // Centers the 99 px dot row in the panel.
        x = (width - armorWidth) / 2;
        int armor = Unit.ARMOR_CLASS[unit.getType()];
        // The first armor dots are blue and the rest gray, so armor 3 gives three blue and two
        // gray.
        for (int i = 0; i < 5; i++) {
            if (i < armor) {
                pen.drawBitmap(Icons.DOT_BLUE, x, y, font);
            } else {
                pen.drawBitmap(Icons.DOT_GRAY, x, y, font);
            }
            x += DOT_SIZE + SPACING;
        }

        y += DOT_SIZE + MARGIN * 2;
        x = SPACING;
        

        UIUtils.outlineText(pen, font, "STRENGTH VS.", x, y + fontAscent, 2f);
        y += fontAscent + SPACING + SPACING;

        // x1 and x2 are the left edges of two strength columns separated by MARGIN and centered as
        // a block.
        int x1 = (width - strengthWidth) / 2;
        int x2 = x1 + strengthColumnWidth + MARGIN;
        for (int i = 0; i < 4; i++) {
            // Groups 0 and 1 share the first row and groups 2 and 3 the second; even indexes go
            // left, odd indexes go right.
            if (i == 2) {
                y += fontAscent + BAR_HEIGHT + SPACING;
            }
            boolean canAttack = true;
            int attack = Unit.ATTACK_CLASS[unit.getType()][i];
            if (attack == 0) {
                canAttack = false;
            }
            int c = i % 2 == 0 ? x1 : x2;
            int barAdj = -2;
            if (canAttack) {
                // Bars scale in quarters, so with a 40 px cap, attack 3 draws 30 px, centered in
                // its column.
                int barWidth = strengthBarWidth * attack / 4;
                x = c + (strengthColumnWidth - barWidth) / 2;
                // A 2 px dark stroke and then a bright fill of the same rectangle give the bar a
                // border; style and color are reset afterwards because the text paint is reused.
                font.setStrokeWidth(2f);
                font.setStyle(Paint.Style.STROKE);
                font.setColor(STRENGTH_COLORS_DARK[attack - 1]);
                pen.drawRect(x, y + barAdj, x + barWidth, y + barAdj + BAR_HEIGHT, font);
                font.setStyle(Paint.Style.FILL);
                font.setColor(STRENGTH_COLORS[attack - 1]);
                pen.drawRect(x, y + barAdj, x + barWidth, y + barAdj + BAR_HEIGHT, font);
                font.setColor(0xffffffff);
            } else {
                // Groups with zero attack get no bar, and their label is drawn gray.
                font.setColor(0xff888888);
            }

            float[] siz = new float[20];
            int wid = 0;
            font.getTextWidths(UNIT_GROUPS[i], siz);
            for (int j = 0; j < UNIT_GROUPS[i].length(); j ++) wid += (int) siz[j];

            x = c + (strengthColumnWidth - wid) / 2;
            UIUtils.outlineText(pen, font, UNIT_GROUPS[i], x, y + BAR_HEIGHT + fontAscent, 2f);
        }
        y += fontAscent + BAR_HEIGHT + SPACING + SPACING;

        x = SPACING;
        font.setColor(0xffffffff);
        UIUtils.outlineText(pen, font, "MOVEMENT", x, y + fontAscent, 2f);
        y += fontAscent;

        boolean leftColumn;
        int c;
        int movement;
        // The two movement columns are centered as a block and shifted right by MARGIN.
        x1 = (width - movementWidth) / 2 + MARGIN;
        x2 = x1 + movementColumnWidth + MARGIN;
        // One digit's width, used to place the tile after the number in the left column.
        float digitWidth = font.measureText("3");
        // Six terrain frames in three rows of two, with frame i of TERRAIN_SHORT drawn for slot i.
        for (int i = 0; i < 6; i++) {
            leftColumn = (i % 2 == 0);
            c = leftColumn ? x1 : x2;

            if (leftColumn) {
                movement = getMovement(unit.getType(), i);
                String m = "-";
                if (movement > 0)
                    m = "" + movement;
                // The number's baseline sits at the tile's bottom edge; in the left column the
                // tile follows one digit width plus 2 px.
                UIUtils.outlineText(pen, font, m, c, y+ TERRAIN_SIZE - 1, 2f);
                drawImage(pen, Icons.TERRAIN_SHORT, (int)(c + digitWidth+3) -1, y, i, 0, 40, TERRAIN_SIZE);

            } else {
                drawImage(pen, Icons.TERRAIN_SHORT, c, y, i, 0, 40, TERRAIN_SIZE);

                movement = getMovement(unit.getType(), i);
                String m = "-";
                if (movement > 0)
                    m = "" + movement;
                UIUtils.outlineText(pen, font, m, c + 40 + 3, y+ TERRAIN_SIZE - 1, 2f);
            }
            // y advances only after the right-hand slot, so each pair shares a row.
            if (i % 2 == 1) {
                y += TERRAIN_SIZE;
            }
        }
    }

    /**
     * Shows TOTAL_MOVEMENT / cost, so cost 50 shows 2, cost 100 shows 1, and any cost over 100
     * shows "-".
     * Display slots 2 and 4 read MOVEMENT columns 4 and 2, following the frame order of
     * TERRAIN_SHORT. A zero cost throws ArithmeticException.
     */
    private int getMovement(int type, int index) {
        int movement;
        switch (index) {
        case 0:
            movement = Unit.TOTAL_MOVEMENT / Unit.MOVEMENT[type][0];
            break;
        case 1:
            movement = Unit.TOTAL_MOVEMENT / Unit.MOVEMENT[type][1];
            break;
        case 2:
            movement = Unit.TOTAL_MOVEMENT / Unit.MOVEMENT[type][4];
            break;
        case 3:
            movement = Unit.TOTAL_MOVEMENT / Unit.MOVEMENT[type][3];
            break;
        case 4:
            movement = Unit.TOTAL_MOVEMENT / Unit.MOVEMENT[type][2];
            break;
        case 5:
            movement = Unit.TOTAL_MOVEMENT / Unit.MOVEMENT[type][5];
            break;
        // Indexes outside 0 to 5 give 0, which onDraw shows as "-".
        default:
            movement = 0;
        break;
        }
        return movement;
    }
}
