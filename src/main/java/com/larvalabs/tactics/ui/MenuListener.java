package com.larvalabs.tactics.ui;

/**
 * Told when an item of a GameMenu is chosen or the menu is dismissed.
 */
public interface MenuListener {

    public void menuItemSelected(GameMenu menu, GameMenuItem item);

    public void menuCancelled(GameMenu menu);

}
