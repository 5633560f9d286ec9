/*
 * Decodes the game's images once, in the class's static initializer, and keeps them in static
 * tables and fields that the drawing code reads. Terrain, building and unit sprites sit in arrays
 * indexed by a type number. The getters return entries straight from those arrays, with no bounds
 * or null checks. Both sets of unit sprites, plain and firing, also get mirrored copies built at
 * load time, so getUnit and getFiringUnit can pick a facing without flipping anything while
 * drawing. Several bitmaps are sheets of fixed-size frames, and drawImage clips one frame out of a
 * sheet; getBuildingComplete uses it to compose a whole building.
 */
package com.larvalabs.tactics.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.larvalabs.sidekick.Util;
import com.larvalabs.tactics.R;
import com.larvalabs.tactics.Tactics;

/**
 * Utility class for loading icons.
 */
public class Icons {


    /**
     * Ground tiles indexed by the raw tile number. Entry 5 is null, so getTerrain(5) returns null,
     * and entries 8 and 9 decode the same tree image.
     */
    private static final Icon[] TERRAIN;
    /**
     * Has the same 12 slots as TERRAIN and is read with the same index. Only entries 6 to 9 have a
     * top layer; every other slot is null.
     */
    private static final Icon[] TERRAIN_TOPS;
    /**
     * Building sheets indexed by building type, with 6 entries. BUILDING_TOPS holds the matching
     * top strips in the same order, and they are drawn as 10-pixel-tall frames.
     */
    private static final Icon[] BUILDINGS;
    private static final Icon[] BUILDING_TOPS;
    /**
     * 17 unit sheets indexed by unit type. UNITS_FIRING has the same length, with null at 3, 9 and
     * 10 for units that have no firing image.
     */
    private static final Icon[] UNITS;
    private static final Icon[] UNITS_FIRING;
    public static final Bitmap SHADED;
    public static final Bitmap HIGHLIGHTED;
    public static final Bitmap ARROWS;
    public static final Bitmap FLAGS;
    public static final Bitmap STORAGE;
    public static final Bitmap TERRAIN_SHORT;
    public static final Bitmap DOT_BLUE;
    public static final Bitmap DOT_GRAY;
    /**
     * Three colored shields, which InfoPanel indexes by unit owner minus one, so it expects owners
     * 1 to 3.
     */
    public static final Bitmap SHIELDS[];
    public static final Bitmap SHIELD;
    public static final Bitmap SHIELD_BONUS;
    public static final Bitmap SHORE_1;
    public static final Bitmap SHORE_2;
    public static final Bitmap ROAD;
    public static final Bitmap TREE_OVERLAY;
    public static final Bitmap MENU_ATTACK;
    public static final Bitmap MENU_REPAIR;
    public static final Bitmap MENU_HOLD;
    public static final Bitmap MENU_CAPTURE;
    public static final Bitmap MENU_END_TURN;
    public static final Bitmap MENU_LOAD;
    public static final Bitmap MENU_UNLOAD;
    public static final Bitmap MENU_DESTROY;
    public static final Bitmap MENU_HELP;
    public static final Bitmap MENU_CONFIRM;
    public static final Icon CURSOR_SELECT;
    public static final Icon CURSOR_VIEW;
    public static final Icon CURSOR_TARGET;
    public static final Icon CURSOR_ATTACKER;
    public static final Icon ANIM_CREATED;
    public static final Icon ANIM_APPEAR;
    public static final Icon ANIM_DISAPPEAR;
    public static final int FONT_HEIGHT = 29;
    public static final int FONT_COLOR = 0xFFFF0000;
    public static final int FONT_SPACE_SIZE = 15;
    /**
     * FONT_POSITIONS and FONT_WIDTHS both have 36 entries and are read in pairs by index. They are
     * passed, with FONT_SPACE_SIZE, to the SoftFont in MessageAnimation.
     */
    public static final int FONT_POSITIONS[] = { 0, 29, 56, 84, 112, 137, 160, 191, 220, 234, 258, 288, 311, 344, 372, 403, 428, 458, 485, 511, 538, 565, 594, 631, 660, 689, 714, 739, 761, 785, 808, 832, 856, 879, 903, 926 };
    public static final int FONT_WIDTHS[] = { 29, 26, 26, 25, 23, 21, 28, 26, 11, 21, 29, 21, 29, 26, 28, 23, 29, 27, 25, 25, 26, 29, 37, 29, 29, 24, 22, 17, 22, 22, 24, 22, 22, 22, 22, 22 };
    /**
     * Unlike the other images this field is not final, so it can be reassigned after loading.
     */
    public static Bitmap ID_ABOUT_IMG;
    /**
     * Mirrored copies of UNITS and UNITS_FIRING, built in the static block. They share indexes
     * with their sources and keep the same null slots.
     */
    private static final Icon UNITS_FLIPPED[], UNITS_FIRING_FLIPPED[];
    /**
     * Frame column in the ROAD sheet that InfoPanel draws for a road square. With 40-pixel frames,
     * this column starts 400 pixels into the sheet.
     */
    public static final int ROAD_TILE = 10;
    
    /**
     * Runs once, on the first use of Icons, and decodes everything from Tactics.res, so
     * Tactics.res must already be set by then. An exception thrown here leaves the class unusable
     * for the rest of the process.
     */
    static
    {
        TERRAIN = new Icon[] {
            new Icon(BitmapFactory.decodeResource(Tactics.res, R.drawable.tilewater)),
            new Icon(BitmapFactory.decodeResource(Tactics.res, R.drawable.tilesand1)),
            new Icon(BitmapFactory.decodeResource(Tactics.res, R.drawable.tilesand2)),
            new Icon(BitmapFactory.decodeResource(Tactics.res, R.drawable.tilesand3)),
            new Icon(BitmapFactory.decodeResource(Tactics.res, R.drawable.tilesand4)),
            null,
            new Icon(BitmapFactory.decodeResource(Tactics.res, R.drawable.tilemountain)),
            new Icon(BitmapFactory.decodeResource(Tactics.res, R.drawable.tilemountain2)),
            new Icon(BitmapFactory.decodeResource(Tactics.res, R.drawable.tiletree1)),
            new Icon(BitmapFactory.decodeResource(Tactics.res, R.drawable.tiletree1)),
            new Icon(BitmapFactory.decodeResource(Tactics.res, R.drawable.tilebridgens)),
            new Icon(BitmapFactory.decodeResource(Tactics.res, R.drawable.tilebridgeew))
        };
        TERRAIN_TOPS = new Icon[] {
        		null,
        		null,
        		null,
        		null,
        		null,
        		null,
        		new Icon(BitmapFactory.decodeResource(Tactics.res, R.drawable.tilemountaintop)),
                new Icon(BitmapFactory.decodeResource(Tactics.res, R.drawable.tilemountaintop2)),
                new Icon(BitmapFactory.decodeResource(Tactics.res, R.drawable.tiletree1top)),
                new Icon(BitmapFactory.decodeResource(Tactics.res, R.drawable.tiletree1top)),
                null,
        		null,
        };
        BUILDINGS = new Icon[] {
                new Icon(BitmapFactory.decodeResource(Tactics.res, R.drawable.iconhq)),
                new Icon(BitmapFactory.decodeResource(Tactics.res, R.drawable.iconcity)),
                new Icon(BitmapFactory.decodeResource(Tactics.res, R.drawable.iconfactory)),
                new Icon(BitmapFactory.decodeResource(Tactics.res, R.drawable.iconnavyyard)),
                new Icon(BitmapFactory.decodeResource(Tactics.res, R.drawable.iconspaceport)),
                new Icon(BitmapFactory.decodeResource(Tactics.res, R.drawable.iconresearchcenter))
        };
        BUILDING_TOPS = new Icon[] {
                new Icon(BitmapFactory.decodeResource(Tactics.res, R.drawable.iconhqtop)),
                new Icon(BitmapFactory.decodeResource(Tactics.res, R.drawable.iconcitytop)),
                new Icon(BitmapFactory.decodeResource(Tactics.res, R.drawable.iconfactorytop)),
                new Icon(BitmapFactory.decodeResource(Tactics.res, R.drawable.iconnavyyardtop)),
                new Icon(BitmapFactory.decodeResource(Tactics.res, R.drawable.iconspaceporttop)),
                new Icon(BitmapFactory.decodeResource(Tactics.res, R.drawable.iconresearchcentertop))
        };
        UNITS = new Icon[] {
            new Icon(BitmapFactory.decodeResource(Tactics.res, R.drawable.unitsoldier)),
            new Icon(BitmapFactory.decodeResource(Tactics.res, R.drawable.unitelitesoldier)),
            new Icon(BitmapFactory.decodeResource(Tactics.res, R.drawable.unitsniperbot)),
            new Icon(BitmapFactory.decodeResource(Tactics.res, R.drawable.unittransbot)),
            new Icon(BitmapFactory.decodeResource(Tactics.res, R.drawable.unitwarbot)),
            new Icon(BitmapFactory.decodeResource(Tactics.res, R.drawable.unitbombbot)),
            new Icon(BitmapFactory.decodeResource(Tactics.res, R.drawable.unitmegabot)),
            new Icon(BitmapFactory.decodeResource(Tactics.res, R.drawable.unitrocketbot)),
            new Icon(BitmapFactory.decodeResource(Tactics.res, R.drawable.unitlaserbot)),
            new Icon(BitmapFactory.decodeResource(Tactics.res, R.drawable.unittechbot)),
            new Icon(BitmapFactory.decodeResource(Tactics.res, R.drawable.unitcargoboat)),
            new Icon(BitmapFactory.decodeResource(Tactics.res, R.drawable.unitattackboat)),
            new Icon(BitmapFactory.decodeResource(Tactics.res, R.drawable.unitgunboat)),
            new Icon(BitmapFactory.decodeResource(Tactics.res, R.drawable.unitdoomboat)),
            new Icon(BitmapFactory.decodeResource(Tactics.res, R.drawable.unitcombatpod)),
            new Icon(BitmapFactory.decodeResource(Tactics.res, R.drawable.unitbattlepod)),
            new Icon(BitmapFactory.decodeResource(Tactics.res, R.drawable.unitflyingcity))
        };
        
        // Sized from UNITS before UNITS_FIRING exists, then filled by the loop below.
        UNITS_FLIPPED = new Icon[UNITS.length];
        UNITS_FIRING = new Icon[] {
        	    new Icon(BitmapFactory.decodeResource(Tactics.res, R.drawable.unitsoldierfire)),
                new Icon(BitmapFactory.decodeResource(Tactics.res, R.drawable.unitelitesoldierfire)),
                new Icon(BitmapFactory.decodeResource(Tactics.res, R.drawable.unitsniperbotfire)),
                null,
                new Icon(BitmapFactory.decodeResource(Tactics.res, R.drawable.unitwarbotfire)),
                new Icon(BitmapFactory.decodeResource(Tactics.res, R.drawable.unitbombbotfire)),
                new Icon(BitmapFactory.decodeResource(Tactics.res, R.drawable.unitmegabotfire)),
                new Icon(BitmapFactory.decodeResource(Tactics.res, R.drawable.unitrocketbotfire)),
                new Icon(BitmapFactory.decodeResource(Tactics.res, R.drawable.unitlaserbotfire)),
                null,
                null,
                new Icon(BitmapFactory.decodeResource(Tactics.res, R.drawable.unitattackboatfire)),
                new Icon(BitmapFactory.decodeResource(Tactics.res, R.drawable.unitgunboatfire)),
                new Icon(BitmapFactory.decodeResource(Tactics.res, R.drawable.unitdoomboatfire)),
                new Icon(BitmapFactory.decodeResource(Tactics.res, R.drawable.unitcombatpodfire)),
                new Icon(BitmapFactory.decodeResource(Tactics.res, R.drawable.unitbattlepodfire)),
                new Icon(BitmapFactory.decodeResource(Tactics.res, R.drawable.unitflyingcityfire))
	    };
        
        UNITS_FIRING_FLIPPED = new Icon[UNITS_FIRING.length];
        
        // The loop runs over UNITS' length but reads UNITS_FIRING[k] with the same k, which holds
        // only while both arrays have the same length (17 each). Null firing slots are skipped and
        // stay null in UNITS_FIRING_FLIPPED.
        for(int k = 0; k < UNITS_FLIPPED.length; k++) {
            Bitmap b = Util.flipBitmapHorizontally(UNITS[k].bitmap);
            UNITS_FLIPPED[k] = new Icon(b);
            if (UNITS_FIRING[k] != null) {
                b = Util.flipBitmapHorizontally(UNITS_FIRING[k].bitmap);
                UNITS_FIRING_FLIPPED[k] = new Icon(b);
            }
        }

        CURSOR_SELECT = new Icon(BitmapFactory.decodeResource(Tactics.res, R.drawable.iconcursorlarge));
        CURSOR_VIEW = new Icon(BitmapFactory.decodeResource(Tactics.res, R.drawable.iconcursorview));
        CURSOR_TARGET = new Icon(BitmapFactory.decodeResource(Tactics.res, R.drawable.iconcursortarget));
        CURSOR_ATTACKER = new Icon(BitmapFactory.decodeResource(Tactics.res, R.drawable.iconcursorattacker));
        
        SHADED = BitmapFactory.decodeResource(Tactics.res, R.drawable.iconshaded);
        HIGHLIGHTED = BitmapFactory.decodeResource(Tactics.res, R.drawable.iconhighlighted);
        ARROWS = BitmapFactory.decodeResource(Tactics.res, R.drawable.iconarrows);
        FLAGS = BitmapFactory.decodeResource(Tactics.res, R.drawable.iconflags);
        STORAGE = BitmapFactory.decodeResource(Tactics.res, R.drawable.iconstorage);
        TERRAIN_SHORT = BitmapFactory.decodeResource(Tactics.res, R.drawable.iconterrainshort);
        DOT_BLUE = BitmapFactory.decodeResource(Tactics.res, R.drawable.dotblue);
        DOT_GRAY = BitmapFactory.decodeResource(Tactics.res, R.drawable.dotgray);
        SHIELD = BitmapFactory.decodeResource(Tactics.res, R.drawable.dotsmall);
        SHIELD_BONUS = BitmapFactory.decodeResource(Tactics.res, R.drawable.dotwhitesmall);
        SHIELDS = new Bitmap[] {
                BitmapFactory.decodeResource(Tactics.res, R.drawable.dotgreensmall),
                BitmapFactory.decodeResource(Tactics.res, R.drawable.dotbluesmall),
                BitmapFactory.decodeResource(Tactics.res, R.drawable.dotyellowsmall)
        };
        SHORE_1 = BitmapFactory.decodeResource(Tactics.res, R.drawable.tileshore1);
        SHORE_2 = BitmapFactory.decodeResource(Tactics.res, R.drawable.tileshore2);
        ROAD = BitmapFactory.decodeResource(Tactics.res, R.drawable.tileroad);
        TREE_OVERLAY = BitmapFactory.decodeResource(Tactics.res, R.drawable.tiletree1overlay);

        MENU_ATTACK = BitmapFactory.decodeResource(Tactics.res, R.drawable.menuattack);
        MENU_REPAIR = BitmapFactory.decodeResource(Tactics.res, R.drawable.menurepair);
        MENU_HOLD = BitmapFactory.decodeResource(Tactics.res, R.drawable.menuhold);
        MENU_CAPTURE = BitmapFactory.decodeResource(Tactics.res, R.drawable.menucapture);
        MENU_END_TURN = BitmapFactory.decodeResource(Tactics.res, R.drawable.menuendturn);
        MENU_LOAD = BitmapFactory.decodeResource(Tactics.res, R.drawable.menuload);
        MENU_UNLOAD = BitmapFactory.decodeResource(Tactics.res, R.drawable.menuunload);
        MENU_DESTROY = BitmapFactory.decodeResource(Tactics.res, R.drawable.menudestroy);
        MENU_HELP = BitmapFactory.decodeResource(Tactics.res, R.drawable.menuhelp);
        MENU_CONFIRM = BitmapFactory.decodeResource(Tactics.res, R.drawable.menuconfirm);
        
        ANIM_CREATED = new Icon(BitmapFactory.decodeResource(Tactics.res, R.drawable.animcreated), 98);
        ANIM_APPEAR = new Icon(BitmapFactory.decodeResource(Tactics.res, R.drawable.animappear));
        ANIM_DISAPPEAR = new Icon(BitmapFactory.decodeResource(Tactics.res, R.drawable.animdisappear));
        ID_ABOUT_IMG = BitmapFactory.decodeResource(Tactics.res, R.drawable.about);
    }
    
	/**
	 * Returns the array entry as it is. An index outside 0 to 11 throws
	 * ArrayIndexOutOfBoundsException, and index 5 yields null.
	 */
	public static Icon getTerrain(int tile)
	{
		return TERRAIN[tile];
	}

	/**
	 * Returns null for every tile except 6 to 9, so callers must check the result before using its
	 * bitmap.
	 */
	public static Icon getTerrainTop(int tile)
	{
		return TERRAIN_TOPS[tile];
	}

	/**
	 * Valid types are 0 to 5. Both building arrays cover that range, so getBuildingTop never
	 * returns null for a valid type.
	 */
	public static Icon getBuilding(int type)
	{
		return BUILDINGS[type];
	}

	public static Icon getBuildingTop(int type)
	{
		return BUILDING_TOPS[type];
	}
	
	/**
	 * Draws one frame of a sprite sheet. It clips to a framewidth by frameheight box at (x, y),
	 * then shifts the whole sheet so that frame (xframe, yframe) lands inside the box. With xframe
	 * 0, yframe 1 and 40 by 40 frames, the sheet is drawn at (x, y - 40), so its pixel rows 40 to
	 * 79 show. save and restore stop the clip from affecting later drawing on the same canvas.
	 */
	private static void drawImage(Canvas canvas,Bitmap b,int x,int y,int xframe,int yframe,int framewidth,int frameheight) {
		  canvas.save();
		  canvas.clipRect(x,y,x+framewidth,y+frameheight);
		  Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		  canvas.drawBitmap(b,x-xframe*framewidth,y-yframe*frameheight,paint);
		  canvas.restore();
	}

	/**
	 * Builds a new 40 by 50 image on every call. Row 1 of the top strip fills pixel rows 0 to 9,
	 * and row 1 of the building sheet fills rows 10 to 49 below it. Row 1 is the row InfoPanel
	 * draws for a building whose getOwner() is 0. The type must be 0 to 5.
	 */
	public static Bitmap getBuildingComplete(int type) {
		Bitmap bottom = getBuilding(type).bitmap,top = getBuildingTop(type).bitmap;
		Bitmap building = Bitmap.createBitmap(40,50,Bitmap.Config.ARGB_8888);
		Canvas pen = new Canvas(building);
		drawImage(pen,top,0,0,0,1,40,10);
		drawImage(pen,bottom,0,10,0,1,40,40);
		return building;
	}
	
	/**
	 * Returns the mirrored copy when faceRight is false. Both arrays share indexes 0 to 16.
	 */
	public static Icon getUnit(int type, boolean faceRight) {
	    if (!faceRight)
	        return UNITS_FLIPPED[type];
	    else
	        return UNITS[type];
	}
	
	/**
	 * Makes the same facing choice as getUnit, but returns null for types 3, 9 and 10 in either
	 * direction, because they have no firing image.
	 */
	public static Icon getFiringUnit(int type, boolean faceRight) {
        if (!faceRight)
            return UNITS_FIRING_FLIPPED[type];
        else
            return UNITS_FIRING[type];
    }
}
