package com.larvalabs.tactics;

import android.graphics.Bitmap;

import com.larvalabs.sidekick.Util;
import com.larvalabs.tactics.ai.AITools;
import com.larvalabs.tactics.ai.ComputerPlayer;
import com.larvalabs.tactics.network.RemotePlayer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.StringTokenizer;

/**
 * The state of one game and its rules: the map, buildings, units and the four player slots.
 * The three grids are indexed [y][x] and are changed in place, never replaced, since views keep
 * references to them.
 */
public class Game {

    /**
     * One colour per player slot (red, green, blue, pink).
     */
    public static final int[] PLAYER_COLORS = new int[]{0xFFD30F0F, 0xFF88BF1E, 0xFF3256DB, 0xFFDC6ECB};

    /**
     * Map file characters for the tile indices 0..11 (see Terrain.TYPE).
     */
    private static final String TILE_CHARS = "~.,`'#^nTt|=";

    // Mini map colours per tile index.
    private static final int[] TILE_COLORS = new int[]{
            0xFF2D6BC8, 0xFFD8C27A, 0xFFD2BA70, 0xFFDCC684, 0xFFCFB66C, 0xFF8C8C8C,
            0xFF8A6A44, 0xFF7E6040, 0xFF2E7D32, 0xFF2E7D32, 0xFF9A7A4E, 0xFF9A7A4E
    };

    // Start of every serialized game; bump the low bits when the layout changes.
    private static final int FORMAT = 0x54414301;

    // The defence bonus counts owned Research centres, up to this, so Combat's defence stays
    // below 100% (Command 50 + team 10 + 3 * 10).
    private static final int MAX_DEFENCE_BONUS = 3;

    private static final int KIND_LOCAL = 0, KIND_COMPUTER = 1, KIND_REMOTE = 2;

    private int width, height;
    private int[][] map;
    private Unit[][] unitMap;
    private Building[][] buildingMap;
    private ArrayList<Building> buildings = new ArrayList<Building>();
    private Player[] players = new Player[4];
    private int[] defenceBonus = new int[4];
    private int currentPlayer;
    private int currentTurn;
    private boolean over;
    private boolean networkGame;
    private String gameID;
    private String name = "";
    private String description = "";
    private int mapIndex = -1;

    private Game(int width, int height) {
        this.width = width;
        this.height = height;
        map = new int[height][width];
        unitMap = new Unit[height][width];
        buildingMap = new Building[height][width];
    }

    /**
     * Reads a map resource. Plain text, one item per line:
     * <pre>
     * name: First Steps
     * description: Capture the enemy Command
     * players: human computer           (slots 0..3: human, computer or - for empty)
     * money: 100 100                    (starting money per slot)
     * ~~..##..                          (one line per map row, a character per tile index 0..11:
     *                                    ~ water . , ` ' sand # road ^ n hills T t forest
     *                                    | north-south bridge = east-west bridge)
     * building 0 1 2 3                  (type as Building.TYPE_*, owner -1..3, x, y)
     * unit 0 1 4 3                      (type as the index in Unit.NAMES, owner 0..3, x, y)
     * </pre>
     */
    public static Game createFromMap(InputStream in, Tactics t) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        String name = "", description = "";
        String[] slots = new String[0];
        int[] money = new int[4];
        ArrayList<String> rows = new ArrayList<String>();
        ArrayList<int[]> items = new ArrayList<int[]>();
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.length() == 0) {
                continue;
            }
            if (line.startsWith("name:")) {
                name = line.substring(5).trim();
            } else if (line.startsWith("description:")) {
                description = line.substring(12).trim();
            } else if (line.startsWith("players:")) {
                slots = line.substring(8).trim().split("\\s+");
            } else if (line.startsWith("money:")) {
                StringTokenizer st = new StringTokenizer(line.substring(6));
                for (int i = 0; i < 4 && st.hasMoreTokens(); i++) {
                    money[i] = Integer.parseInt(st.nextToken());
                }
            } else if (line.startsWith("building ") || line.startsWith("unit ")) {
                StringTokenizer st = new StringTokenizer(line);
                int[] item = new int[5];
                item[0] = st.nextToken().equals("unit") ? 1 : 0;
                for (int i = 1; i < 5; i++) {
                    item[i] = Integer.parseInt(st.nextToken());
                }
                items.add(item);
            } else {
                rows.add(line);
            }
        }
        if (rows.isEmpty() || slots.length > 4) {
            throw new IOException("Bad map");
        }
        Game game = new Game(rows.get(0).length(), rows.size());
        game.name = name;
        game.description = description;
        for (int y = 0; y < game.height; y++) {
            String row = rows.get(y);
            for (int x = 0; x < game.width; x++) {
                game.map[y][x] = row.length() == game.width ? TILE_CHARS.indexOf(row.charAt(x)) : -1;
                if (game.map[y][x] < 0) {
                    throw new IOException("Bad map row " + y);
                }
            }
        }
        for (int i = 0; i < slots.length; i++) {
            String playerName = Player.NAMES[i];
            if (slots[i].equals("human")) {
                game.players[i] = new Player(playerName, money[i], 0);
            } else if (slots[i].equals("computer")) {
                game.players[i] = makeComputerPlayer(t, playerName, money[i], 0, i);
            } else if (!slots[i].equals("-")) {
                throw new IOException("Bad player slot " + slots[i]);
            }
        }
        for (int[] item : items) {
            if (item[0] == 0) {
                game.addBuilding(new Building(item[2], item[1], item[3], item[4]));
            } else {
                game.placeUnit(game.newUnit(item[1], item[2]), item[3], item[4]);
            }
        }
        game.startGame();
        return game;
    }

    private static ComputerPlayer makeComputerPlayer(Tactics t, String name, int money, int discount, int slot) {
        ComputerPlayer cp = new ComputerPlayer(t, t == null ? null : t.getHandler(), name, money, discount);
        cp.setup(null, null, slot);
        return cp;
    }

    private void addBuilding(Building b) throws IOException {
        if (b.getType() < 0 || b.getType() >= Building.NAMES.length || b.getOwner() < -1 || b.getOwner() > 3
                || !isOnMap(b.getX(), b.getY()) || buildingMap[b.getY()][b.getX()] != null) {
            throw new IOException("Bad building " + b.getType() + " at " + b.getX() + "," + b.getY());
        }
        buildings.add(b);
        buildingMap[b.getY()][b.getX()] = b;
    }

    private Unit newUnit(int type, int owner) throws IOException {
        if (type < 0 || type >= Unit.NUM_UNITS || owner < 0 || owner > 3) {
            throw new IOException("Bad unit " + type + " of " + owner);
        }
        return new Unit(owner, type);
    }

    private void placeUnit(Unit unit, int x, int y) throws IOException {
        if (!isOnMap(x, y) || unitMap[y][x] != null) {
            throw new IOException("Bad unit place " + x + "," + y);
        }
        unit.setX(x);
        unit.setY(y);
        unitMap[y][x] = unit;
    }

    private boolean isOnMap(int x, int y) {
        return x >= 0 && y >= 0 && x < width && y < height;
    }

    // ---------------------------------------------------------------- serialization

    public void export(DataOutputStream out) throws IOException {
        out.writeInt(FORMAT);
        out.writeUTF(name);
        out.writeUTF(description);
        out.writeInt(mapIndex);
        out.writeInt(width);
        out.writeInt(height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                out.writeByte(map[y][x]);
            }
        }
        out.writeInt(buildings.size());
        for (Building b : buildings) {
            out.writeInt(b.getType());
            out.writeInt(b.getOwner());
            out.writeInt(b.getX());
            out.writeInt(b.getY());
        }
        for (int i = 0; i < 4; i++) {
            Player p = players[i];
            out.writeBoolean(p != null);
            if (p != null) {
                out.writeInt(p.getType() == Player.Type.COMPUTER ? KIND_COMPUTER : p.getType() == Player.Type.REMOTE ? KIND_REMOTE : KIND_LOCAL);
                out.writeUTF(p.getName());
                out.writeInt(p.getMoney());
                out.writeInt(p.getDiscount());
                out.writeBoolean(p.isActive());
                writeString(out, p.getNetworkName());
                out.writeInt(p instanceof ComputerPlayer ? ((ComputerPlayer) p).getTurn() : 0);
            }
        }
        out.writeInt(currentPlayer);
        out.writeInt(currentTurn);
        out.writeBoolean(over);
        out.writeBoolean(networkGame);
        writeString(out, gameID);
        Collection<Unit> units = getAllUnits();
        out.writeInt(units.size());
        for (Unit unit : units) {
            writeUnit(out, unit);
        }
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
        out.writeBoolean(s != null);
        if (s != null) {
            out.writeUTF(s);
        }
    }

    private static String readString(DataInputStream in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }

    private static void writeUnit(DataOutputStream out, Unit unit) throws IOException {
        out.writeInt(unit.getType());
        out.writeInt(unit.getOwner());
        out.writeInt(unit.getX());
        out.writeInt(unit.getY());
        out.writeInt(unit.getHealth());
        out.writeBoolean(unit.hasMoved());
        List cargo = unit.getStoredUnits();
        out.writeInt(cargo == null ? 0 : cargo.size());
        for (int i = 0; cargo != null && i < cargo.size(); i++) {
            writeUnit(out, (Unit) cargo.get(i));
        }
    }

    // Reads a unit written by writeUnit. A carried unit is loaded into carrier and takes its place.
    private void readUnit(DataInputStream in, Unit carrier) throws IOException {
        Unit unit = newUnit(in.readInt(), in.readInt());
        int x = in.readInt();
        int y = in.readInt();
        unit.setHealth(in.readInt());
        unit.setMoved(in.readBoolean());
        if (carrier == null) {
            placeUnit(unit, x, y);
        } else if (carrier.canLoadUnit(unit)) {
            carrier.loadUnit(unit);
            unit.setX(carrier.getX());
            unit.setY(carrier.getY());
        } else {
            throw new IOException("Bad cargo");
        }
        int cargo = in.readInt();
        for (int i = 0; i < cargo; i++) {
            readUnit(in, unit);
        }
    }

    public byte[] toBytes() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            export(new DataOutputStream(baos));
        } catch (IOException e) {
            Util.debug("Could not write game", e);
        }
        return baos.toByteArray();
    }

    /**
     * Reads a game written by export or toBytes. t may be null; it is handed to computer players.
     */
    public static Game createFromStream(DataInputStream in, Tactics t) throws IOException {
        if (in.readInt() != FORMAT) {
            throw new IOException("Not a game");
        }
        String name = in.readUTF();
        String description = in.readUTF();
        int mapIndex = in.readInt();
        int width = in.readInt();
        int height = in.readInt();
        if (width < 1 || height < 1 || width > 256 || height > 256) {
            throw new IOException("Bad game size");
        }
        Game game = new Game(width, height);
        game.name = name;
        game.description = description;
        game.mapIndex = mapIndex;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int tile = in.readByte();
                if (tile < 0 || tile >= TILE_CHARS.length()) {
                    throw new IOException("Bad tile");
                }
                game.map[y][x] = tile;
            }
        }
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            int type = in.readInt();
            int owner = in.readInt();
            game.addBuilding(new Building(owner, type, in.readInt(), in.readInt()));
        }
        for (int i = 0; i < 4; i++) {
            if (!in.readBoolean()) {
                continue;
            }
            int kind = in.readInt();
            String playerName = in.readUTF();
            int money = in.readInt();
            int discount = in.readInt();
            boolean active = in.readBoolean();
            String networkName = readString(in);
            int aiTurn = in.readInt();
            Player p;
            if (kind == KIND_COMPUTER) {
                ComputerPlayer cp = makeComputerPlayer(t, playerName, money, discount, i);
                cp.setTurn(aiTurn);
                p = cp;
            } else if (kind == KIND_REMOTE) {
                p = new RemotePlayer(playerName, money, discount, networkName);
            } else {
                p = new Player(playerName, money, discount);
            }
            p.setNetworkName(networkName);
            p.setActive(active);
            game.players[i] = p;
        }
        game.currentPlayer = in.readInt();
        if (game.currentPlayer < 0 || game.currentPlayer > 3) {
            throw new IOException("Bad current player");
        }
        game.currentTurn = in.readInt();
        game.over = in.readBoolean();
        game.networkGame = in.readBoolean();
        game.gameID = readString(in);
        count = in.readInt();
        for (int i = 0; i < count; i++) {
            game.readUnit(in, null);
        }
        game.updateDefenceBonuses();
        return game;
    }

    /**
     * Returns null when the bytes are not a game.
     */
    public static Game createFromByteArray(byte[] bytes, Tactics t) throws IOException {
        try {
            return createFromStream(new DataInputStream(new ByteArrayInputStream(bytes)), t);
        } catch (IOException | RuntimeException e) {
            Util.debug("Could not read game", e);
            return null;
        }
    }

    /**
     * A deep copy, players included, for a computer player to think on.
     */
    public Game makeCopy() {
        try {
            return createFromStream(new DataInputStream(new ByteArrayInputStream(toBytes())), null);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The parity check of a network turn: same tiles, building owners, units (type, owner, place
     * and cargo) and active players. Money, health, moved flags and the turn are left out, since
     * the sender takes its copy after ending the turn.
     */
    public boolean isSameGame(Game other) {
        if (other == null || other.width != width || other.height != height) {
            return false;
        }
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (map[y][x] != other.map[y][x] || !sameUnit(unitMap[y][x], other.unitMap[y][x])) {
                    return false;
                }
                Building b = buildingMap[y][x], ob = other.buildingMap[y][x];
                if ((b == null) != (ob == null) || (b != null && (b.getType() != ob.getType() || b.getOwner() != ob.getOwner()))) {
                    return false;
                }
            }
        }
        for (int i = 0; i < 4; i++) {
            Player p = players[i], op = other.players[i];
            if ((p == null) != (op == null) || (p != null && p.isActive() != op.isActive())) {
                return false;
            }
        }
        return true;
    }

    private static boolean sameUnit(Unit u, Unit o) {
        if (u == null || o == null) {
            return u == o;
        }
        if (u.getType() != o.getType() || u.getOwner() != o.getOwner() || u.getX() != o.getX() || u.getY() != o.getY()) {
            return false;
        }
        List cargo = u.getStoredUnits(), otherCargo = o.getStoredUnits();
        if (cargo == null) {
            return true;
        }
        if (cargo.size() != otherCargo.size()) {
            return false;
        }
        for (int i = 0; i < cargo.size(); i++) {
            if (((Unit) cargo.get(i)).getType() != ((Unit) otherCargo.get(i)).getType()) {
                return false;
            }
        }
        return true;
    }

    /**
     * A small picture of the map, pixelsPerTile pixels a tile: terrain colours, buildings in
     * their owner's colour (white when neutral).
     */
    public Bitmap createBitmap(int pixelsPerTile) {
        int[] pixels = new int[width * pixelsPerTile * height * pixelsPerTile];
        for (int y = 0; y < height * pixelsPerTile; y++) {
            for (int x = 0; x < width * pixelsPerTile; x++) {
                Building b = buildingMap[y / pixelsPerTile][x / pixelsPerTile];
                int color = TILE_COLORS[map[y / pixelsPerTile][x / pixelsPerTile]];
                if (b != null) {
                    color = b.isNeutral() ? 0xFFFFFFFF : PLAYER_COLORS[b.getOwner()];
                }
                pixels[y * width * pixelsPerTile + x] = color;
            }
        }
        return Bitmap.createBitmap(pixels, width * pixelsPerTile, height * pixelsPerTile, Bitmap.Config.ARGB_8888);
    }

    // ---------------------------------------------------------------- turns

    /**
     * Makes a freshly loaded game ready for its first turn: turn 0, every player in play, the
     * first present slot to move. No income is paid for turn 0; players start with the map's
     * money.
     */
    public void startGame() {
        currentTurn = 0;
        over = false;
        currentPlayer = 0;
        for (int i = 3; i >= 0; i--) {
            if (players[i] != null) {
                players[i].setActive(true);
                currentPlayer = i;
            }
        }
        for (Unit unit : getAllUnits()) {
            setMoved(unit, false);
        }
        updateDefenceBonuses();
    }

    /**
     * Passes the turn to the next player in play, clears the moved flags, then pays that player
     * the earnings of its buildings and heals its units standing on its own Command or City
     * (boats: Navy) by 2 points.
     */
    public void endTurn() {
        currentPlayer = nextPlayer(currentPlayer);
        currentTurn++;
        for (Unit unit : getAllUnits()) {
            setMoved(unit, false);
        }
        Player p = players[currentPlayer];
        if (p == null) {
            return;
        }
        int income = 0;
        for (Building b : buildings) {
            if (b.getOwner() == currentPlayer) {
                income += Building.EARNINGS[b.getType()];
                Unit unit = unitMap[b.getY()][b.getX()];
                if (unit != null && unit.getOwner() == currentPlayer
                        && AITools.isHealingBuilding(b, currentPlayer, unit.getGroup() == Unit.GROUP_BOAT)) {
                    unit.setHealth(Math.min(unit.getMaxHealth(), unit.getHealth() + 2 * unit.getMaxHealth() / 10));
                }
            }
        }
        p.setMoney(p.getMoney() + income);
    }

    private static void setMoved(Unit unit, boolean moved) {
        unit.setMoved(moved);
        List cargo = unit.getStoredUnits();
        for (int i = 0; cargo != null && i < cargo.size(); i++) {
            setMoved((Unit) cargo.get(i), moved);
        }
    }

    // The next present, active slot after p, or p itself when there is none.
    private int nextPlayer(int p) {
        for (int i = 1; i <= 4; i++) {
            int next = (p + i) % 4;
            if (players[next] != null && players[next].isActive()) {
                return next;
            }
        }
        return p;
    }

    /**
     * The player who moves in the given turn, counting forward from the current one.
     */
    public Player getPlayerForTurn(int turn) {
        int p = currentPlayer;
        for (int t = currentTurn; t < turn; t++) {
            p = nextPlayer(p);
        }
        return players[p];
    }

    public boolean isCurrentNetworkPlayer(String username) {
        Player p = players[currentPlayer];
        return p != null && p.getNetworkName() != null && p.getNetworkName().equals(username);
    }

    // ---------------------------------------------------------------- units

    private int getUnitCost(Player p, int unitType) {
        return Unit.COST[unitType] * (100 - p.getDiscount()) / 100;
    }

    public boolean canAffordUnit(Player p, int unitType) {
        return p.getMoney() >= getUnitCost(p, unitType);
    }

    /**
     * Buys a unit for the current player at one of its buildings. The new unit cannot move this
     * turn.
     */
    public boolean buildUnit(int unitType, Building building) {
        if (building == null || building.getOwner() != currentPlayer || !building.canBuild(unitType)
                || unitMap[building.getY()][building.getX()] != null) {
            return false;
        }
        Player p = players[currentPlayer];
        if (p == null || !canAffordUnit(p, unitType)) {
            return false;
        }
        p.setMoney(p.getMoney() - getUnitCost(p, unitType));
        Unit unit = new Unit(currentPlayer, unitType);
        unit.setX(building.getX());
        unit.setY(building.getY());
        unit.setMoved(true);
        unitMap[unit.getY()][unit.getX()] = unit;
        return true;
    }

    /**
     * Puts the unit at x, y. Fails when another unit stands there. Does not mark it moved.
     */
    public boolean moveUnitTo(Unit unit, int x, int y) {
        if (unit == null || (unitMap[y][x] != null && unitMap[y][x] != unit)) {
            return false;
        }
        removeUnit(unit);
        unit.setX(x);
        unit.setY(y);
        unitMap[y][x] = unit;
        return true;
    }

    /**
     * Takes the unit off the map; its x and y are kept.
     */
    public void removeUnit(Unit unit) {
        if (isOnMap(unit.getX(), unit.getY()) && unitMap[unit.getY()][unit.getX()] == unit) {
            unitMap[unit.getY()][unit.getX()] = null;
        }
    }

    /**
     * Loads the unit into the carrier standing at x, y.
     */
    public boolean loadUnit(Unit unit, int x, int y) {
        Unit carrier = unitMap[y][x];
        if (carrier == null || !carrier.canLoadUnit(unit)) {
            return false;
        }
        removeUnit(unit);
        carrier.loadUnit(unit);
        unit.setX(x);
        unit.setY(y);
        return true;
    }

    /**
     * Puts the carrier's unit number index at x, y; it cannot move again this turn.
     */
    public void unloadUnit(Unit carrier, int index, int x, int y) {
        Unit unit = carrier.unloadUnit(index);
        unit.setX(x);
        unit.setY(y);
        unit.setMoved(true);
        unitMap[y][x] = unit;
    }

    /**
     * Applies a fight: both units lose the damage Combat works out, and a unit left without
     * health is removed, with any units it carries. terrain is the tile under the defender.
     */
    public void doCombat(Unit attacker, Unit defender, int terrain) {
        Combat combat = Combat.doCombat(attacker, defender, terrain, getBuilding(defender.getX(), defender.getY()),
                getDefenceBonus(attacker), getDefenceBonus(defender), networkGame);
        defender.setHealth(Math.max(0, defender.getHealth() - combat.getAttackerDamage()));
        attacker.setHealth(Math.max(0, attacker.getHealth() - combat.getDefenderDamage()));
        if (defender.getHealth() <= 0) {
            removeUnit(defender);
        }
        if (attacker.getHealth() <= 0) {
            removeUnit(attacker);
        }
    }

    /**
     * True when target is within unit's attack range, measured from x, y: the squared distance
     * lies between the squared minimum and maximum range.
     */
    public static boolean isUnitInRange(Unit unit, int x, int y, Unit target) {
        return isInRange(unit, x, y, target.getX(), target.getY());
    }

    public static boolean isUnitInRange(Unit unit, Unit target) {
        return isUnitInRange(unit, unit.getX(), unit.getY(), target);
    }

    private static boolean isInRange(Unit unit, int x, int y, int tx, int ty) {
        int d = (tx - x) * (tx - x) + (ty - y) * (ty - y);
        return d >= unit.getMinRange() * unit.getMinRange() && d <= unit.getMaxRange() * unit.getMaxRange();
    }

    /**
     * Manhattan distance.
     */
    public static int getDistance(int x1, int y1, int x2, int y2) {
        return Math.abs(x1 - x2) + Math.abs(y1 - y2);
    }

    /**
     * Marks in range every tile the unit could attack from where it stands.
     */
    public void getRangeForUnit(Unit unit, boolean[][] range) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                range[y][x] = isInRange(unit, unit.getX(), unit.getY(), x, y);
            }
        }
    }

    /**
     * Adds to targets the units in range: enemies the unit can attack, or with repair its own
     * damaged units (itself included).
     */
    public void getUnitsInRange(Unit unit, List targets, boolean repair) {
        for (Unit target : getAllUnits()) {
            if (isUnitInRange(unit, target)) {
                if (repair ? target.getOwner() == unit.getOwner() && target.getHealth() < target.getMaxHealth()
                        : target.getOwner() != unit.getOwner() && unit.canAttack(target.getType())) {
                    targets.add(target);
                }
            }
        }
    }

    /**
     * Puts out of play every player left without a Command: its units are removed and its
     * buildings turn neutral. The game is over when fewer than two players remain.
     */
    public void checkHQandKillUnitsAndBuildings() {
        int[] counts = new int[4];
        for (Building b : buildings) {
            if (b.getType() == Building.TYPE_HQ && b.getOwner() >= 0) {
                counts[b.getOwner()]++;
            }
        }
        int left = 0;
        for (int i = 0; i < 4; i++) {
            Player p = players[i];
            if (p != null && p.isActive()) {
                if (counts[i] == 0) {
                    p.setActive(false);
                    for (Unit unit : getAllUnits()) {
                        if (unit.getOwner() == i) {
                            removeUnit(unit);
                        }
                    }
                    for (Building b : buildings) {
                        if (b.getOwner() == i) {
                            b.setOwner(-1);
                        }
                    }
                } else {
                    left++;
                }
            }
        }
        updateDefenceBonuses();
        if (left < 2) {
            over = true;
        }
    }

    /**
     * Each player's defence bonus is the number of Research centres it owns, at most
     * MAX_DEFENCE_BONUS.
     */
    public void updateDefenceBonuses() {
        int[] bonus = new int[4];
        for (Building b : buildings) {
            if (b.getType() == Building.TYPE_RESEARCH && b.getOwner() >= 0) {
                bonus[b.getOwner()] = Math.min(MAX_DEFENCE_BONUS, bonus[b.getOwner()] + 1);
            }
        }
        defenceBonus = bonus;
    }

    public int getDefenceBonus(int owner) {
        return owner >= 0 && owner < 4 ? defenceBonus[owner] : 0;
    }

    public int getDefenceBonus(Unit unit) {
        return getDefenceBonus(unit.getOwner());
    }

    // ---------------------------------------------------------------- state

    public int[][] getMap() {
        return map;
    }

    public Unit[][] getUnitMap() {
        return unitMap;
    }

    public Building[][] getBuildingMap() {
        return buildingMap;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * The tile index at x, y (see Terrain.TYPE).
     */
    public int getTerrain(int x, int y) {
        return map[y][x];
    }

    public Unit getUnit(int x, int y) {
        return unitMap[y][x];
    }

    public Building getBuilding(int x, int y) {
        return buildingMap[y][x];
    }

    public Collection<Building> getAllBuildings() {
        return buildings;
    }

    /**
     * A new list of the units standing on the map (not those carried), row by row.
     */
    public Collection<Unit> getAllUnits() {
        ArrayList<Unit> units = new ArrayList<Unit>();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (unitMap[y][x] != null) {
                    units.add(unitMap[y][x]);
                }
            }
        }
        return units;
    }

    public Player getPlayer(int i) {
        return players[i];
    }

    public Player[] getPlayers() {
        return players;
    }

    public void setPlayer(int i, Player p) {
        players[i] = p;
    }

    /**
     * The number of player slots in use, whether or not those players are still in play.
     */
    public int getPlayerSlotCount() {
        int count = 0;
        for (Player p : players) {
            if (p != null) {
                count++;
            }
        }
        return count;
    }

    public int getCurrentPlayer() {
        return currentPlayer;
    }

    public int getCurrentTurn() {
        return currentTurn;
    }

    public boolean isOver() {
        return over;
    }

    public void setOver(boolean over) {
        this.over = over;
    }

    public boolean isNetworkGame() {
        return networkGame;
    }

    public void setNetworkGame(boolean networkGame) {
        this.networkGame = networkGame;
    }

    public String getGameID() {
        return gameID;
    }

    public void setGameID(String gameID) {
        this.gameID = gameID;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The campaign position of the map; negative for other maps.
     */
    public int getMapIndex() {
        return mapIndex;
    }

    public void setMapIndex(int mapIndex) {
        this.mapIndex = mapIndex;
    }
}
