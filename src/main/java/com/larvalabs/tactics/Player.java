package com.larvalabs.tactics;

/**
 * A player slot of a game: name, money and unit cost discount. The base class is a human playing
 * on this device; ComputerPlayer and RemotePlayer change the type.
 */
public class Player {

    public enum Type { LOCAL, COMPUTER, REMOTE }

    /**
     * Default names, one per slot, in the slot colours.
     */
    public static final String[] NAMES = new String[]{"Red", "Green", "Blue", "Pink"};

    protected Type type = Type.LOCAL;
    /**
     * The multiplayer user name playing this slot, or null.
     */
    protected String networkName;

    private String name;
    private int money;
    private int discount;
    private boolean active = true;

    /**
     * @param discount the unit cost reduction as a percentage.
     */
    public Player(String name, int money, int discount) {
        this.name = name;
        this.money = money;
        this.discount = discount;
    }

    public Type getType() {
        return type;
    }

    /**
     * True for a human on this device.
     */
    public boolean isUser() {
        return true;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getMoney() {
        return money;
    }

    public void setMoney(int money) {
        this.money = money;
    }

    public int getDiscount() {
        return discount;
    }

    /**
     * False once the player has lost every Command.
     */
    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getNetworkName() {
        return networkName;
    }

    public void setNetworkName(String networkName) {
        this.networkName = networkName;
    }
}
