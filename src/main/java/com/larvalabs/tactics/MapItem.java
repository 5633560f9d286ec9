package com.larvalabs.tactics;

/**
 * Something that stands on a map tile and can see around it: a unit or a building.
 */
public interface MapItem {
    int getOwner();

    int getX();

    void setX(int x);

    int getY();

    void setY(int y);

    /**
     * How far, in tiles, this item sees.
     */
    float getVisibility();
}
