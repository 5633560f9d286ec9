/*
 * Draws a translucent rounded panel describing one map square: an optional unit sprite and name,
 * the terrain or building image and name, and a row of shields showing its defence. setInfo stores
 * the square's state and calls doLayout, which measures the text widths, the shield row width and
 * the panel size, then lays the view out at (0, 0). onDraw reads those cached widths, so setInfo
 * must run before the panel is drawn. doLayout and onDraw each work out the shield count from the
 * same sources, so a change to one must be matched in the other.
 */
package com.larvalabs.tactics.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import com.larvalabs.tactics.Building;
import com.larvalabs.tactics.Terrain;
import com.larvalabs.tactics.Unit;

public class InfoPanel extends View {

    private static final int BACKGROUND_COLOR = 0xa0000000;
    
    public static final int MARGIN = 10;
    
    private static final int SPACING = 5;

    private Unit unit;
    private Building building;

    private boolean show;
    
    private int defenceBonus;
    
    private int defenceWidth, terrainWidth, unitWidth;
    
    private String terrainName;
    
    private String unitName;

    private int width, height;
    
    private int fontAscent;
    
    private int teamBonus = 0;
    
    private int terrain;

    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Per-character widths filled by getTextWidths. Names longer than 20 characters will not fit
     * these arrays.
     */
    float[] sizes = new float[20];
    float[] unitNameWidths = new float[20];
    
    Paint mpaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    

    public InfoPanel(Context context) {
        super(context);

        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(10);

        // Paint.ascent is negative, so it is negated to give a positive height above the baseline.
        fontAscent = -(int) paint.ascent();
    }

    public void setInfo(Unit unit, Building building, int terrain,
                        int defenceBonus, boolean show, boolean netGame) {
        this.show = show;
        // The unit is shown only when show is true. teamBonus counts only for a shown unit
        // outside a net game, and is otherwise 0.
        this.unit = show ? unit : null;
        this.building = building;
        this.terrain = terrain;
        this.defenceBonus = defenceBonus;
        if (unit != null && show && !netGame) {
            teamBonus = unit.getTeamBonus();
        } else {
            teamBonus = 0;
        }
        doLayout();
    }

    
    private void doLayout() {
        
        // The base height covers one text line, the 40-pixel tile, the shield row and the margin,
        // with the shield row pulled up 2 pixels to match onDraw.
        height = fontAscent + MARGIN + 40 + Icons.SHIELD.getHeight() - 2;
        
        int defence;
        
        if (building != null) {
            terrainName = building.getName();
            defence = building.getDefence();
        } else {
            terrainName = Terrain.NAMES[Terrain.TYPE[terrain]];
            defence = Terrain.DEFENCE[Terrain.TYPE[terrain]];
        }
        defence /= 10; // Convert from 0-100 scale to number of shields.
        
        defence += defenceBonus;
        // Width of all shields plus one-pixel gaps between the defence shields. For example,
        // defence 3 (bonus included) and teamBonus 2 with shields w pixels wide gives 5w + 2.
        defenceWidth = (Icons.SHIELD.getWidth() * (defence + teamBonus)) + (defence > 0 ? defence - 1 : 0);
        paint.getTextWidths(terrainName, sizes);
        terrainWidth = 0;
        for ( int i = 0; i < terrainName.length(); i++ ) {
            terrainWidth+=sizes[i];
        }
        // The width is at least 40 pixels, the tile width, and wide enough for both the name and
        // the shields.
        width = Math.max(Math.max(40, terrainWidth), defenceWidth);
        
        // An even width lets (width - 40) / 2 center the 40-pixel tile exactly, and adding MARGIN
        // later keeps it even.
        if (width % 2 == 1) {
            width ++;
        }
        if (unit != null) {
            // A unit adds its own name line, its 40-pixel sprite and SPACING above the terrain
            // section.
            height += fontAscent + SPACING + 40;
            unitName =unit.getName();
            paint.getTextWidths(unitName, unitNameWidths);
            unitWidth = 0;
            for ( int i = 0; i < unitName.length(); i++ ) {
                unitWidth+=unitNameWidths[i];
            }
            width = Math.max(width, unitWidth);
        } 
            
        width += MARGIN;
        
        
        layout(0, 0, width, height);
    }

    /**
     * The same frame clipper as the private one in Icons. yframe selects a sheet row, which onDraw
     * takes from the owner.
     */
    void drawImage(Canvas canvas,Bitmap b,int x,int y,int xframe,int yframe,int framewidth,int frameheight) {
    	  canvas.save();
    	  canvas.clipRect(x,y,x+framewidth,y+frameheight);
    	  Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    	  canvas.drawBitmap(b,x-xframe*framewidth,y-yframe*frameheight,paint);
    	  canvas.restore();
    }
    
    @Override
    public void onDraw(Canvas canvas) {
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setColor(BACKGROUND_COLOR);
        canvas.drawRoundRect(new RectF(0, 0, width, height), 5, 5, paint);//left, top, right, bottom, rx, ry
        
        paint.setColor(Color.WHITE);
        int y = 5;
    
        if (unit != null) {
            int x = (width - 40) / 2;
            int unitOwnerIndex = unit.getOwner();
            // Always uses the right-facing sprite, with the sheet row chosen by the unit's owner
            // index.
            drawImage(canvas, Icons.getUnit(unit.getType(), true).bitmap, x, (y + fontAscent),0, unitOwnerIndex, 40, 40 );
            x = (width - unitWidth) / 2;
            UIUtils.outlineText(canvas, paint, unitName, x, y + fontAscent, 2);
            y += fontAscent + 40 + SPACING;
        }
        int x = (width - 40) / 2;
        int type = Terrain.TYPE[terrain];
        int defence = Terrain.DEFENCE[type];
        if (type == Terrain.ROAD) {
        	// A road is drawn from the road sheet at frame column ROAD_TILE rather than from
        	// the terrain table.
        	drawImage(canvas, Icons.ROAD, x, (y + fontAscent),Icons.ROAD_TILE, 0, 40, 40 );
        } else {
        	drawImage(canvas,Icons.getTerrain(terrain).bitmap, x, (y + fontAscent), 0, 0, 40, 40 );
        	if (type == Terrain.FOREST) {
        		drawImage(canvas, Icons.TREE_OVERLAY, x, (y + fontAscent), 0, 0, 40, 40);
        	}
        }
        if (building != null) {
            defence = building.getDefence();
            // Building rows are offset by one from the owner, and row 0 is used when show is
            // false.
            int buildingOwnerIndex = building.getOwner() + 1;
            if (!show) buildingOwnerIndex = 0;
            drawImage(canvas, Icons.getBuilding(building.getType()).bitmap, x, (y + fontAscent), 0, buildingOwnerIndex, 40, 40);
            
            Icon buildingTop = Icons.getBuildingTop(building.getType());
            if (buildingTop != null) {
            	// The top strip sits 10 pixels above the tile, in the same owner row as the
            	// building.
            	drawImage(canvas, buildingTop.bitmap, x, (y+fontAscent-10), 0, buildingOwnerIndex, 40, 10);
            }
        }
        
        x = (width - terrainWidth) / 2;
        UIUtils.outlineText(canvas, paint, terrainName, x, y + fontAscent, 2);
        
        // defence is rebuilt here the same way as in doLayout, so the drawn shields match
        // defenceWidth.
        defence /= 10; // Convert from 0-100 scale to number of shields.
        
        
        y += fontAscent + 40 - 2;
        x = (width - defenceWidth) / 2;
        // Shields are drawn in order: plain ones for base defence, then SHIELD_BONUS for
        // defenceBonus, then owner-colored ones for teamBonus. With defence 2, bonus 1 and
        // teamBonus 2, indexes 0 and 1 are plain, index 2 is a bonus shield, and 3 and 4 use
        // SHIELDS[owner - 1].
        for (int i = 0; i < (defence + defenceBonus + teamBonus); i++) {
            Bitmap shield = Icons.SHIELD;
            if (i >= defence + defenceBonus) {
                if (unit != null)
                    canvas.drawBitmap(Icons.SHIELDS[unit.getOwner() - 1], x, y, null);
            } else if (i >= defence) {
                shield = Icons.SHIELD_BONUS;
                canvas.drawBitmap(shield, x, y, null);
            } else
                canvas.drawBitmap(shield, x, y, null);
            x += Icons.SHIELD.getWidth() + 1;
        }
    }
}
