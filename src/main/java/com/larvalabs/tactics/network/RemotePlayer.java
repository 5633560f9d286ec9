/*
 * Player subclass whose constructor passes name, money and discount to Player, stores networkName
 * and sets type to Type.REMOTE, and whose isUser always returns false.
 */
package com.larvalabs.tactics.network;

import com.larvalabs.tactics.Player;

public class RemotePlayer extends Player {


    public RemotePlayer(String name, int money, int discount, String networkName) {
        super(name, money, discount);
        this.networkName = networkName;
        this.type = Type.REMOTE;
    }

    @Override
    public boolean isUser() {
        return false;
    }
}
