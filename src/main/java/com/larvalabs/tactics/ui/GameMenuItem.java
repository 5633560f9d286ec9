package com.larvalabs.tactics.ui;

import android.graphics.Bitmap;

/**
 * One entry of a GameMenu. price is null for commands; damage, when set, is shown as the
 * expected damage of an attack.
 */
public class GameMenuItem {

    public String label;
    public String price;
    public Bitmap icon;
    public int id;
    public boolean enabled;
    public String damage;

    public GameMenuItem(String label, String price, Bitmap icon, int id, boolean enabled) {
        this.label = label;
        this.price = price;
        this.icon = icon;
        this.id = id;
        this.enabled = enabled;
    }

}
