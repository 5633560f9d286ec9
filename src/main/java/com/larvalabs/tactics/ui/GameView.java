/*
 * Draws a scrolling window of 40-pixel tiles over a larger game map and runs the local player's
 * side of a turn. Each Tile child draws the map cell at its screen position plus (viewX, viewY),
 * with terrain, building, unit, shading and markers. OverlayView draws move arrows and the sprite
 * of a unit being animated, and Header shows the current player's name and money. Input from
 * select, moveCursorBy, cancelAction and the MenuListener callbacks is routed by the `mode` field
 * together with selectedUnit, moveStartX/Y, moveMap and attackTargets. Each finished order becomes
 * a GameAction in actionList, which is handed on when the turn ends. When shroud is on, `visible`
 * is rebuilt from the local player's units and buildings after each change.
 */
package com.larvalabs.tactics.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import com.larvalabs.sidekick.Util;
import com.larvalabs.sidekick.util.GameSounds;
import com.larvalabs.tactics.Building;
import com.larvalabs.tactics.Combat;
import com.larvalabs.tactics.Constants;
import com.larvalabs.tactics.Coord;
import com.larvalabs.tactics.Game;
import com.larvalabs.tactics.GameAction;
import com.larvalabs.tactics.GameActionList;
import com.larvalabs.tactics.MainWindow;
import com.larvalabs.tactics.MapItem;
import com.larvalabs.tactics.MoveMap;
import com.larvalabs.tactics.MovePath;
import com.larvalabs.tactics.Player;
import com.larvalabs.tactics.R;
import com.larvalabs.tactics.Tactics;
import com.larvalabs.tactics.Terrain;
import com.larvalabs.tactics.Unit;
import com.larvalabs.tactics.ai.ComputerPlayer;
import com.larvalabs.tactics.network.RemotePlayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class GameView extends ViewGroup implements MenuListener {


    /**
     * Player colours indexed by player number 0 to 3. They are used for the header gradient, the
     * turn-start message and the victory message. COLOR_DARK holds the matching darker shade at
     * the same index.
     */
    public static final int[] COLOR = {Color.rgb(211, 15, 15), Color.rgb(136, 191, 30), Color.rgb(50, 86, 219), Color.rgb(220, 110, 203)};
    public static final int[] COLOR_DARK = {Color.rgb(192, 14, 14), Color.rgb(125, 175, 27), Color.rgb(45, 77, 197), Color.rgb(204, 102, 188)};

    /**
     * Diagonal neighbour offsets for the four tile corners in the order top-left, top-right,
     * bottom-left, bottom-right. CORNER_OFFSET gives the pixel origin of the matching 20x20
     * quarter. paintShore uses one index for both arrays and also as the frame row of the shore
     * image.
     */
    private static final int[][] SHORE_NEIGHBORS = {{-1, -1}, {1, -1}, {-1, 1}, {1, 1}};
    private static final int[][] CORNER_OFFSET = {{0, 0}, {20, 0}, {0, 20}, {20, 20}};

    /**
     * Number of tiles scrollToVisible and scrollRectToVisible keep between a point of interest and
     * the edge of the view.
     */
    private static final int VIEW_MARGIN = 2;
    /**
     * Pixel height of the damage bar drawn by paintDamage. It is also added to headerHeight.
     */
    private static final int DAMAGE_HEIGHT = 6;
    private static final int HEADER_ARC_RADIUS = 3;

    private static final int HEADER_PADDING = 2;

    /**
     * Ids handed to the GameMenuItem constructors. menuItemSelected tells items apart by comparing
     * object identity, except for unload-menu items, whose id is the index of a stored unit.
     */
    private static final int MENU_ID_ATTACK = 1;
    private static final int MENU_ID_HOLD = 2;
    private static final int MENU_ID_CAPTURE = 3;
    private static final int MENU_ID_LOAD = 4;
    private static final int MENU_ID_UNLOAD = 5;
    private static final int MENU_ID_END_TURN = 6;
    private static final int MENU_ID_DESTROY = 7;
    private static final int MENU_ID_REPAIR = 8;
    private static final int MENU_ID_HELP = 9;
    private static final int MENU_ID_CONFIRM = 10;

    /**
     * Sound resources that the constructor loads with GameSounds.loadSounds.
     */
    public static int[] soundIDs = {
            R.raw.build1shorter,
            R.raw.explosion1,
            R.raw.boat2,
            R.raw.gunshots1,
            R.raw.laser1,
            R.raw.laser1,
            R.raw.footsteps1,
            R.raw.tankshot1,
            R.raw.robotmove,
            R.raw.rocket,
            R.raw.spaceshipmove,
            R.raw.boos1,
            R.raw.cheer1,
            R.raw.load
    };

    public static final int GAME_MODE_NO_GAME = 0;
    public static final int GAME_MODE_ACTIVE_GAME = 1;
    public static final int GAME_MODE_PAUSED_GAME = 2;

    private boolean watchMode = true;
    private boolean remoteMode = false;
    private boolean menuMode = false;
    private boolean combatMode = false;
    private boolean infoMode = false;
    private int gameMode = GAME_MODE_ACTIVE_GAME;
    private boolean titleScreenMode = true;

    /**
     * Values of `mode`. VIEW has no order in progress. MOVE has a selected unit choosing a
     * destination from moveMap. TARGET cycles through attackTargets for an attack or a repair.
     * UNLOAD cycles through unloadTargets for one stored unit. RANGE shades validTileMap for the
     * unit under the cursor.
     */
    public static final int MODE_VIEW = 1;
    public static final int MODE_MOVE = 2;
    public static final int MODE_TARGET = 3;
    public static final int MODE_UNLOAD = 4;
    public static final int MODE_RANGE = 5;
    /**
     * Bit values for a road neighbour above, right, below and left. paintRoad adds them into a
     * frame index.
     */
    private static final int[] ROAD_INDICES = {1, 2, 4, 8};

    /** Header text and whether to draw it on the left or right. */
    private String headerText = null;
    /**
     * True while the cursor is in the right half of the view. Header and info panel then sit on
     * the left side, so they stay on the side opposite the cursor.
     */
    private boolean drawHeaderLeft = false;
    /**
     * Derived once in the constructor from mpaint at text size 20.
     */
    private int headerBaseline;
    private int headerWidth;
    /**
     * Pixel height of the header: text ascent plus descent plus DAMAGE_HEIGHT.
     */
    private int headerHeight;
    /**
     * Whole tile rows covered by the header, found by integer division by 40; a height of 45 gives
     * 1 and a height of 30 gives 0. invalidateHeader repaints that many top rows.
     */
    private int headerTilesY;

    private GameMenuItem attackItem;
    private GameMenuItem repairItem;
    private GameMenuItem holdItem;
    private GameMenuItem captureItem;
    private GameMenuItem unloadItem;
    private GameMenuItem loadItem;
    private GameMenuItem destroyItem;
    private GameMenuItem endTurnItem;
    private GameMenuItem confirmItem;
    private GameMenuItem helpItem;

    private InfoPanel infoPanel;
    private DetailPanel detailPanel;
    private int viewWidth;
    private int viewHeight;
    private int gameWidth; // the full game map
    private int gameHeight;
    /**
     * Map coordinates of the top-left visible tile. Scrolling changes only these two values; each
     * Tile reads its cell through them.
     */
    private int viewX, viewY;
    /**
     * Cursor position in map coordinates, not screen tiles; getCurX and getCurY give the screen
     * form.
     */
    private int cursorX, cursorY;
    /**
     * Index of the player whose turn it is. It is copied from game.getCurrentPlayer in the
     * constructor and in doEndTurn.
     */
    private int currentPlayer = 0;
    /**
     * Tile the selected unit stood on when it was picked. cancelAction returns the cursor here,
     * menuCancelled can put the unit back here, and every recorded GameAction starts from it.
     */
    private int moveStartX, moveStartY;
    private TileCursor cursor;
    /**
     * Screen tiles indexed [row][column], viewHeight by viewWidth, created once in the constructor
     * and never moved.
     */
    Tile[][] tiles;
    private Header header;
    /** A 2D array of booleans that are true if the corresponding tile is visible (when shroud is in use). */
    private boolean[][] visible;
    /**
     * Terrain codes indexed [y][x], taken from the game in the constructor together with
     * buildingMap and unitMap.
     */
    private int[][] map;
    private Building[][] buildingMap;
    private Unit[][] unitMap;
    /**
     * For each map cell, the attack or repair target standing there, or null. doPostMove rebuilds
     * it, and Tile reads it in MODE_TARGET.
     */
    private Unit[][] targetMap;
    /**
     * Per-cell flags filled by showRange for MODE_RANGE and by MoveMap.buildUnloadMap for
     * MODE_UNLOAD. Tile reads them to shade or highlight cells.
     */
    private boolean[][] validTileMap;

    /**
     * Parallel lists holding the stored-unit index and the drop tile for each unload done during
     * one move. The Unload item creates them fresh, and they are recorded together in one unload
     * action.
     */
    private ArrayList unloadIndices;
    private ArrayList unloadCoords;
    /** Units that can be attacked or repaired from the selected unit's position. */
    private ArrayList attackTargets = new ArrayList();
    /**
     * Index into attackTargets. doPostMove resets it to 0, and moveCursorBy cycles it with
     * wraparound.
     */
    private int currentTarget = 0;
    /**
     * Coords of cells where the unit chosen in the unload menu may be dropped, filled by
     * buildUnloadMap in menuItemSelected.
     */
    private ArrayList unloadTargets = new ArrayList();
    private int unloadTarget = 0;
    private Game game;
    /**
     * Actions of the local turn in progress. doEndTurn creates a fresh list only when a local
     * human player's turn starts.
     */
    private GameActionList actionList;
    /**
     * Combat prediction computed by setTarget for the target under the cursor. paintDamage reads
     * it to size the red bar.
     */
    private Combat currentCombat = null;
    /**
     * Unit size the target would have after a repair, computed by setTarget. paintDamage reads it
     * to size the green bar.
     */
    private int currentRepairHealth = 0;
    private Unit selectedUnit = null;
    private GameMenu currentMenu;
    private GameMenu unitMoveMenu;
    private GameMenu gameMenu;
    private GameMenu loadMenu;
    private GameMenu unloadMenu;
    private GameMenu confirmMenu;
    Tactics tactics;
    /**
     * Set in select when resolveShroudedMove cuts a move short. moveEnded then records the move at
     * once instead of opening the unit menu.
     */
    private boolean ambushed = false;

    Paint mpaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Frame counter advanced by stepAnimation. Every animated image takes its frame as
     * animationIndex modulo that image's frame count.
     */
    private int animationIndex = 0;

    /**
     * Three Coords filled each frame by MoveAnimation.doCoordsForFrame. Entries 0 and 1 are map
     * cells that stepMove repaints and OverlayView checks for bridges; entry 2 is the pixel
     * position of the sprite. The array is null when no move is animating: stepMove allocates it
     * and moveEnded clears it.
     */
    private Coord[] moveCoords = null;
    /**
     * Set when a load animation is queued, so that the following moveEnded does not open the
     * post-move menu.
     */
    private boolean unitIsLoading = false;
    private Game afterGame;
    private Unit unloadingUnit;
    /**
     * Index, in selectedUnit's stored list, of the unit being placed in MODE_UNLOAD. It is set to
     * -1 once the unit has been dropped.
     */
    private int unloadingUnitID;
    /**
     * True once at least one unit has been dropped in the current unload session. Cancelling the
     * unload menu records an unload action only in that case.
     */
    private boolean haveUnloaded = false;
    /**
     * Tells select, setTarget and paintDamage that MODE_TARGET is picking a repair target rather
     * than an attack target.
     */
    private boolean repairTarget = false;
    /**
     * Markers for a TargetAnimation, set by stepTarget. Tiles at these cells draw attacker and
     * target cursor frames chosen by targetStep.
     */
    private Coord attackCoord = null;
    private Coord targetCoord = null;
    private int targetStep = 0;
    private MoveMap moveMap;
    Context context;
    private MainWindow mainWindow;
    private int mode;
    private Unit animatingUnit = null;
    /**
     * Whether fog of war is on. removeShroud turns it off for the rest of the game.
     */
    private boolean shroud;
    /** my player index in this game. */
    private int me;
    private int remoteTurnNumber;
    /**
     * True while the current frame of a move animation falls in shrouded cells. OverlayView then
     * skips the sprite.
     */
    private boolean shroudMove;
    private CombatView combatView = null;
    private View combatViewParent = null;
    OverlayView overlayView = null;


    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    public GameView(Tactics tactics, Context context, Game game, MainWindow mainWindow, int viewWidth, int viewHeight, boolean loadedFromSavegame, boolean shroud) {
        super(context);
        GameSounds.loadSounds(soundIDs);
        // Holds one measured width per character for setHeader, allocated once so that header
        // updates do not allocate.
        widths = new float[200];
        this.shroud = shroud;
        // Runs on the thread that built this view. A message with what -8 removes the View in obj
        // and -9 adds it. The handler is passed to each MessageAnimation.
        viewHandler = new Handler() {

            @Override
            public void handleMessage(Message m) {
                if (m.what == -8)
                    removeView((View) (m.obj));
                else if (m.what == -9)
                    addView((View) (m.obj));

            }
        };
        overlayView = new OverlayView(context);
        this.context = context;
        this.tactics = tactics;
        this.game = game;
        this.mainWindow = mainWindow;
        map = game.getMap();
        buildingMap = game.getBuildingMap();
        unitMap = game.getUnitMap();
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        // A game with no player slots is treated as a title screen: no info panel and no cursor
        // view are added, and remote mode is set instead of a turn being started.
        boolean titleScreen = game.getPlayerSlotCount() == 0;

        // Playback has to exist before resume, since resume starts it and does nothing while it is
        // null.
        playback = new Playback(context, game, this, mainWindow);
        resume();
        gameWidth = game.getWidth();
        gameHeight = game.getHeight();
        // Per-cell working arrays are sized from the game, indexed [y][x].
        moveMap = new MoveMap(gameWidth, gameHeight);
        targetMap = new Unit[gameHeight][gameWidth];
        visible = new boolean[gameHeight][gameWidth];
        validTileMap = new boolean[gameHeight][gameWidth];
        mode = MODE_VIEW;
        viewX = 0;
        viewY = 0;
        cursorX = 0;
        cursorY = 0;
        cursor = new TileCursor(context, Icons.CURSOR_SELECT);
        cursor.setVisibility(VISIBLE);
        cursor.placeAt(0, 0);
        // Each tile is laid out at column times 40 and row times 40. Only the map offsets change
        // when the view scrolls, so the tiles themselves never move.
        tiles = new Tile[viewHeight][viewWidth];
        for (int y = 0; y < viewHeight; y++) {
            for (int x = 0; x < viewWidth; x++) {
                tiles[y][x] = new Tile(context, x, y);
                tiles[y][x].setVisibility(VISIBLE);
                addView(tiles[y][x]);
                tiles[y][x].layout(x * 40,
                        y * 40,
                        (x + 1) * 40,
                        (y + 1) * 40);
            }
        }
        mpaint.setTypeface(Typeface.SANS_SERIF);
        mpaint.setTextSize(20);
        // ascent is negative, so flip it to get the baseline offset
        headerBaseline = (int) -mpaint.ascent();
        headerHeight = headerBaseline + (int) mpaint.descent() + DAMAGE_HEIGHT;
        headerTilesY = headerHeight / 40;
        headerWidth = 0;
        header = new Header(context);
        addView(header);
        setVisibility(VISIBLE);
        invalidate();
        infoPanel = new InfoPanel(context);
        detailPanel = new DetailPanel(context);
        addView(detailPanel);
        // The overlay is added after the tiles, so it draws over them, and it is laid out to cover
        // the whole tile area.
        addView(overlayView);
        overlayView.layout(0, 0, viewWidth * 40, viewHeight * 40);
        // The info panel exists only in a real game; updateInfoPanel positions it before it is
        // shown.
        if (!titleScreen) {
            addView(infoPanel);
            updateInfoPanel();
            showInfoPanel();
        }
        attackItem = new GameMenuItem("Attack", null, Icons.MENU_ATTACK, MENU_ID_ATTACK, true);
        repairItem = new GameMenuItem("Repair", null, Icons.MENU_REPAIR, MENU_ID_REPAIR, true);
        holdItem = new GameMenuItem("Hold", null, Icons.MENU_HOLD, MENU_ID_HOLD, true);
        captureItem = new GameMenuItem("Capture", null, Icons.MENU_CAPTURE, MENU_ID_CAPTURE, true);
        loadItem = new GameMenuItem("Load", null, Icons.MENU_LOAD, MENU_ID_LOAD, true);
        unloadItem = new GameMenuItem("Unload", null, Icons.MENU_UNLOAD, MENU_ID_UNLOAD, true);
        destroyItem = new GameMenuItem("Destroy", null, Icons.MENU_DESTROY, MENU_ID_DESTROY, true);
        unitMoveMenu = new GameMenu(context, getHeight(), this, mainWindow);
        addView(unitMoveMenu);
        endTurnItem = new GameMenuItem("End Turn", null, Icons.MENU_END_TURN, MENU_ID_END_TURN, true);
        helpItem = new GameMenuItem("Help", null, Icons.MENU_HELP, MENU_ID_HELP, true);
        gameMenu = new GameMenu(context, getHeight(), this, mainWindow);
        addView(gameMenu);
        confirmItem = new GameMenuItem("Confirm", null, Icons.MENU_CONFIRM, MENU_ID_CONFIRM, true);
        confirmMenu = new GameMenu(context, getHeight(), this, mainWindow);
        ArrayList confirmMenuItems = new ArrayList();
        confirmMenuItems.add(confirmItem);
        confirmMenu.setItems(confirmMenuItems);
        addView(confirmMenu);

        // The game menu always holds End Turn and Help, and the load menu holds only Load. The
        // unit move menu and the unload menu get their items from doPostMove for each move.
        ArrayList gameMenuItems = new ArrayList();
        gameMenuItems.add(endTurnItem);
        gameMenuItems.add(helpItem);
        gameMenu.setItems(gameMenuItems);
        loadMenu = new GameMenu(context, getHeight(), this, mainWindow);
        ArrayList loadMenuItems = new ArrayList();
        loadMenuItems.add(loadItem);
        loadMenu.setItems(loadMenuItems);
        addView(loadMenu);
        unloadMenu = new GameMenu(context, getHeight(), this, mainWindow);
        addView(unloadMenu);

        currentPlayer = game.getCurrentPlayer();

        // make sure cursor gets on top
        if (!titleScreen)
            addView(cursor);

        // find out which player is "me"
        me = -1;
        // Checks the four player slots; the first with a LOCAL player becomes `me`, which stays -1
        // if there is none.
        for (int i = 0; i < 4; i++) {
            Player p = game.getPlayer(i);
            if (p != null && (p.getType() == Player.Type.LOCAL)) {
                me = i;
                break;
            }
        }

        // updateShroud needs `me`, so it runs only after the search above.
        updateShroud();

        // Starts the current player's turn without the turn-start animation.
        if (!titleScreen) {
            doEndTurn(false);
        } else {
            mainWindow.setRemoteMode(true);
        }

        // game loaded, check if we need to show intro dialog
        if (!"".equals(game.getName()) && !"".equals(game.getDescription()) && !loadedFromSavegame && !game.isNetworkGame())
            tactics.showDialog(0);

    }

    /** Turn number passed along when a remote turn has been played back. */
    public void setRemoteTurnNumber(int turnNumber) {
        this.remoteTurnNumber = turnNumber;
    }

    /** Game state passed along when a remote turn has been played back. */
    public void setAfterGame(Game afterGame) {
        this.afterGame = afterGame;
    }

    public void stepCursorAnimation() {
        cursor.stepAnimation();
    }

    /** Invoked when an animation creating a unit completes. */
    public void makeCreatedUnitAppear() {
        // Clearing animatingUnit lets Tile draw the new unit again on the next repaint.
        animatingUnit = null;
        invalidate();
    }

    /**
     * Hands player 0's HQs to player 1. checkHQs then finds player 0 with none,
     * eliminates that player, and gives defeat if the local player is 0.
     */
    public void forcePlayerLose() {
        // Only HQs owned by player 0 change hands; every other building keeps its owner.
        Collection buildings = game.getAllBuildings();
        for (Iterator iterator = buildings.iterator(); iterator.hasNext();) {
            Building building = (Building) iterator.next();
            if (building.getType() == Building.TYPE_HQ && building.getOwner() == 0) {
                Util.debug("  Setting a player HQ to player 1");
                building.setOwner(1);
            }
        }
        checkHQs();
    }

    /**
     * Transparent layer over the tiles. It draws path arrows in MODE_MOVE and the moving unit's
     * sprite, and on each draw it decides whether the cursor is shown.
     */
    public class OverlayView extends View {

        private Paint arrowPaint = new Paint();

        public OverlayView(Context context) {
            super(context);
            // Arrows are drawn partly transparent so the terrain beneath stays visible.
            arrowPaint.setAlpha(180);
        }

        public void onDraw(Canvas pen) {

            // The cursor is hidden while watching, while a menu is open, while choosing a move,
            // while paused, in combat, or when the current player is a computer.
            if (mainWindow.isWatchMode() || mainWindow.isMenuMode() || mode == MODE_MOVE || mainWindow.isPaused() || combatMode || game.getPlayer(currentPlayer) instanceof ComputerPlayer) {
                cursor.setVisibility(INVISIBLE);
            } else {
                cursor.setVisibility(VISIBLE);
            }

            if (mode == MODE_MOVE && !mainWindow.isMenuMode()) {
                // Walks from the cursor's path node back through parent links toward the unit's
                // start and draws one arrow per cell.
                MovePath path = moveMap.getMovePath(cursorX, cursorY);
                // don't draw arrows at unit start position
                if (path != null && path.parent != null) {
                    int prevDirection = -1;
                    int[] coords = new int[2];
                    while (path != null) {
                        // coords receives the frame of the arrow image for this step
                        MoveMap.doCoordsForArrows(path.move, prevDirection, coords);
                        int sx = getScreenX(path.x);
                        int sy = getScreenY(path.y);
                        drawImage(pen, Icons.ARROWS, sx, sy, coords[0], coords[1], 40, 40, arrowPaint);
                        // The path is walked from the cursor backwards, so prevDirection holds the
                        // direction of the step after this one when the next frame is chosen.
                        prevDirection = path.move;
                        path = path.parent;
                    }
                }
            }
            if (moveCoords != null) {
                // the moving unit is not drawn while it is hidden by the shroud
                if (!shroudMove) {
                    // Sprite column is the animation frame and row is the owner, drawn at the
                    // pixel position in moveCoords[2].
                    Icon unit = Icons.getUnit(animatingUnit.getType(), true);

                    int animIndex = animationIndex % unit.frames;
                    drawImage(pen, unit.bitmap, moveCoords[2].x, moveCoords[2].y, animIndex,
                            animatingUnit.getOwner(), 40, 40, null);

                    // Boats pass under bridges. Those tiles and any unit on them are
                    // drawn again over the moving unit.
                    if (animatingUnit.getGroup() == Unit.GROUP_BOAT) {
                        // draw the terrain over the ship if on a bridge
                        for (int i = 0; i < 2; i++) {
                            if (Terrain.TYPE[map[moveCoords[i].y][moveCoords[i].x]] == Terrain.BRIDGE) {
                                Icon terIcon = Icons.getTerrain(map[moveCoords[i].y][moveCoords[i].x]);
                                // Converts the map cell to a tile index so the redraw uses that
                                // tile's pixel origin.
                                int tx = moveCoords[i].x - viewX;
                                int ty = moveCoords[i].y - viewY;
                                drawImage(pen, terIcon.bitmap, tiles[ty][tx].getLeft(), tiles[ty][tx].getTop(), animationIndex % terIcon.frames, 0, 40, 40, null);
                                // if another unit is on the bridge, it needs to show over the terrain
                                if (unitMap[moveCoords[i].y][moveCoords[i].x] != null) {
                                    Unit otherUnit = unitMap[moveCoords[i].y][moveCoords[i].x];
                                    Icon buildingIcon = Icons.getUnit(otherUnit.getType(), true);
                                    drawImage(pen, buildingIcon.bitmap, tiles[ty][tx].getLeft(), tiles[ty][tx].getTop(), animationIndex % buildingIcon.frames, 0, 40, 40, null);
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * One 40x40 child per screen cell. It draws whatever map cell currently lies under it and
     * keeps no map state of its own.
     */
    public class Tile extends View {

        public int x, y; // position of this tile in the view, in tiles
        /**
         * Receives the measured width of the unit-size label.
         */
        float[] wid = new float[2];
        Paint sizePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint damage = new Paint(Paint.ANTI_ALIAS_FLAG);

        protected Tile(Context context, int x, int y) {
            super(context);
            setTile(x, y);
        }

        public void setTile(int x, int y) {
            this.x = x;
            this.y = y;
        }

        public void onDraw(Canvas pen) {
            // Map cell shown by this tile, found by adding the view offset.
            int mx = x + viewX;
            int my = y + viewY;

            boolean hidden = !isVisible(mx, my);
            // Guards against a view larger than the map; tiles past the map edge draw nothing.
            if (my < map.length && mx < map[my].length) {
                // paint terrain
                if (Terrain.TYPE[map[my][mx]] == Terrain.ROAD) {
                    paintRoad(pen, mx, my);
                } else if (Terrain.TYPE[map[my][mx]] == Terrain.BRIDGE) {
                    // Bridge tiles start with a water frame. The whole strip is shifted left by 40
                    // pixels per frame, and the tile's bounds clip it to one frame.
                    Icon terrIcon = Icons.getTerrain(Terrain.TILE_WATER);
                    pen.drawBitmap(terrIcon.bitmap, -40 * (animationIndex % terrIcon.frames), 0, null);
                } else {
                    Icon terrIcon = Icons.getTerrain(map[my][mx]);
                    drawImage(pen, terrIcon.bitmap, 0, 0, animationIndex % terrIcon.frames, 0, 40, 40, null);
                }
                // Bridges are drawn over water: frame 0 of the water tile is painted first, then
                // shore, then the tile's own image on top.
                if (Terrain.TYPE[map[my][mx]] == Terrain.WATER || Terrain.TYPE[map[my][mx]] == Terrain.BRIDGE) {
                    paintShore(pen, mx, my);
                }
                if (Terrain.TYPE[map[my][mx]] == Terrain.BRIDGE) {
                    Icon bridgeIcon = Icons.getTerrain(map[my][mx]);
                    pen.drawBitmap(bridgeIcon.bitmap, -40 * (animationIndex % bridgeIcon.frames), 0, null);
                }

                // paint building
                Building building = buildingMap[my][mx];
                if (building != null) {
                    Icon buildingIcon = Icons.getBuilding(building.getType());
                    // row 0 is used for unowned or hidden buildings, then one row per player
                    int yIndex = building.getOwner() + 1;
                    if (hidden) {
                        yIndex = 0;
                    }
                    drawImage(pen, buildingIcon.bitmap, 0, 0, animationIndex % buildingIcon.frames, yIndex, 40, 40, null);
                }

                // paint unit, unless it is being animated elsewhere
                Unit unit = unitMap[my][mx];
                if (unit != null && unit != animatingUnit && !hidden) {
                    Icon unitIcon = Icons.getUnit(unit.getType(), true);
                    // Rows 0 to 3 are owners before moving and rows 4 to 7 after moving; player
                    // 2's unit that has already moved uses row 6.
                    int yIndex = (unit.getOwner() + (unit.hasMoved() ? 4 : 0));
                    drawImage(pen, unitIcon.bitmap, 0, 0, animationIndex % unitIcon.frames, yIndex, 40, 40, null);
                }

                // paint the tree overlay graphic on top of the unit, if forest
                if (Terrain.TYPE[map[my][mx]] == Terrain.FOREST) {
                    // Drawn after the unit, so trees cover the lower part of the unit sprite.
                    pen.drawBitmap(Icons.TREE_OVERLAY, 0, 0, null);
                }

                // draw the part of the tile below that goes above this tile
                if (my + 1 < gameHeight) {

                    // painting terrain half of tile above the unit
                    Icon terrainIcon = Icons.getTerrainTop(map[my + 1][mx]);
                    if (terrainIcon != null) {
                        // Drawn at y 30, so the top of the cell below overlaps this tile's bottom
                        // 10 pixels and the unit drawn in it.
                        pen.drawBitmap(terrainIcon.bitmap, -40 * (animationIndex % terrainIcon.frames), 30, null);
                    }

                    // painting building half of tile above the unit
                    Building belowBuilding = buildingMap[my + 1][mx];
                    if (belowBuilding != null) {
                        Icon buildingIcon = Icons.getBuildingTop(belowBuilding.getType());
                        if (buildingIcon != null) {
                            int yIndex = belowBuilding.getOwner() + 1;
                            // Hidden cells use row 0, the same as unowned buildings, so ownership
                            // is not shown through the shroud.
                            if (shroud && !visible[my + 1][mx])
                                yIndex = 0;
                            drawImage(pen, buildingIcon.bitmap, 0, 30, animationIndex % buildingIcon.frames, yIndex,
                                    40, 10, null);
                        }
                    }
                }

                // draw unit size when damaged
                if (unit != null && unit != animatingUnit && unit.getSize() < 10 && !hidden) {
                    // The size digit is drawn twice, first as a black 2-pixel stroke and then as a
                    // white fill, which gives an outline. Only the first character's width is used
                    // to right-align it, so size 7 starts at 40 minus that width minus 1.
                    sizePaint.setColor(Color.BLACK);
                    sizePaint.setStyle(Paint.Style.STROKE);
                    sizePaint.setTextSize(10);
                    sizePaint.setTypeface(Typeface.DEFAULT_BOLD);
                    sizePaint.setStrokeWidth(2);
                    sizePaint.getTextWidths("" + unit.getSize(), wid);
                    int damwidth = (int) wid[0];
                    pen.drawText("" + unit.getSize(), 40 - damwidth - 1, 40 - 1, sizePaint);
                    sizePaint.setStyle(Paint.Style.FILL);
                    sizePaint.setColor(Color.WHITE);
                    pen.drawText("" + unit.getSize(), 40 - damwidth - 1, 40 - 1, sizePaint);
                }

                // On odd frames a storage unit shows a badge whose row is its stored count minus
                // one, so the badge blinks; an empty unit shows none.
                if (unit != null && unit != animatingUnit && unit.isStorage()) {
                    if (animationIndex % 2 == 1 && !hidden) {
                        int index = unit.getStoredUnits().size() - 1;
                        if (index >= 0)
                            drawImage(pen, Icons.STORAGE, 0, 0, 0, index, 40, 40, null);
                    }
                }

                // shade in the tile according to mode
                if (mode == MODE_MOVE) {
                    MovePath path = moveMap.getMovePath(mx, my);
                    if (shroud) {
                        if (path != null) {
                            pen.drawBitmap(Icons.HIGHLIGHTED, 0, 0, null);
                        }
                    } else {
                        if (path == null) {
                            pen.drawBitmap(Icons.SHADED, 0, 0, null);
                        }
                    }
                } else if (mode == MODE_TARGET) {
                    if (selectedUnit != unit) {
                        if (shroud) {
                            if (targetMap[my][mx] != null)
                                pen.drawBitmap(Icons.HIGHLIGHTED, 0, 0, null);
                        } else {
                            if (targetMap[my][mx] == null)
                                pen.drawBitmap(Icons.SHADED, 0, 0, null);
                        }
                    }
                } else if (mode == MODE_UNLOAD || mode == MODE_RANGE) {
                    if (selectedUnit != unit) {
                        if (shroud) {
                            if (validTileMap[my][mx]) {
                                pen.drawBitmap(Icons.HIGHLIGHTED, 0, 0, null);
                            }
                        } else {
                            if (!validTileMap[my][mx]) {
                                pen.drawBitmap(Icons.SHADED, 0, 0, null);
                            }
                        }
                    }
                } else if (mainWindow.isCombatMode()) {
                    pen.drawBitmap(Icons.SHADED, 0, 0, null);
                }

                // Shroud shading is applied last among the overlays, on top of any mode shading.
                if (hidden)
                    pen.drawBitmap(Icons.SHADED, 0, 0, null);

                // draw intended damage on target enemy unit
                if (!mainWindow.isWatchMode() && !mainWindow.isMenuMode() && mode != MODE_MOVE && mx == cursorX && my == cursorY &&
                        mode == MODE_TARGET && (animationIndex % 2) == 0) {
                    paintDamage(pen, unit);
                }

                // Frames step with targetStep from stepTarget, not with animationIndex.
                if (attackCoord != null && mx == attackCoord.x && my == attackCoord.y) {
                    drawImage(pen, Icons.CURSOR_ATTACKER.bitmap, 0, 0, targetStep % Icons.CURSOR_ATTACKER.frames, 0, 40, 40, null);
                }
                if (targetCoord != null && mx == targetCoord.x && my == targetCoord.y) {
                    drawImage(pen, Icons.CURSOR_TARGET.bitmap, 0, 0, targetStep % Icons.CURSOR_TARGET.frames, 0, 40, 40, null);
                }
            }
        }

        /**
         * Draws a 40-pixel bar at y 17: black outline, white inside, then a red or green fill. For
         * an attack the fill is attackerDamage times 38 over the target's health, capped at 38;
         * damage 3 against health 6 gives 19 pixels. For a repair it is the repaired size out of
         * 10, so size 5 gives 19.
         */
        private void paintDamage(Canvas pen, Unit unit) {

            int fullWidth = 40 - 2;
            int yOffset = 40 - 23;

            int barWidth;
            if (repairTarget) {
                barWidth = currentRepairHealth * fullWidth / 10;
            } else {
                barWidth = currentCombat.getAttackerDamage() * fullWidth / unit.getHealth();
                if (barWidth > fullWidth)
                    barWidth = fullWidth;
            }

            damage.setColor(Color.BLACK);
            pen.drawRect(0, yOffset, 40, yOffset + DAMAGE_HEIGHT, damage);
            damage.setColor(Color.WHITE);
            pen.drawRect(1, yOffset + 1, 40 - 1, yOffset + DAMAGE_HEIGHT - 1, damage);
            if (repairTarget)
                damage.setColor(Color.GREEN);
            else
                damage.setColor(Color.RED);
            pen.drawRect(1, yOffset + 1, barWidth + 1, yOffset + DAMAGE_HEIGHT - 1, damage);

        }

        /**
         * Builds a 4-bit mask of road neighbours: 1 above, 2 right, 4 below, 8 left. Bridges
         * also link roads. The mask is the frame index, so roads above and below give frame 5.
         */
        private void paintRoad(Canvas pen, int x, int y) {
            int roadIndex = 0;
            if (y > 0 && (Terrain.TYPE[map[y - 1][x]] == Terrain.ROAD || Terrain.TYPE[map[y - 1][x]] == Terrain.BRIDGE))
                roadIndex += ROAD_INDICES[0];
            if (x < gameWidth - 1 && (Terrain.TYPE[map[y][x + 1]] == Terrain.ROAD || Terrain.TYPE[map[y][x + 1]] == Terrain.BRIDGE))
                roadIndex += ROAD_INDICES[1];
            if (y < gameHeight - 1 && (Terrain.TYPE[map[y + 1][x]] == Terrain.ROAD || Terrain.TYPE[map[y + 1][x]] == Terrain.BRIDGE))
                roadIndex += ROAD_INDICES[2];
            if (x > 0 && (Terrain.TYPE[map[y][x - 1]] == Terrain.ROAD || Terrain.TYPE[map[y][x - 1]] == Terrain.BRIDGE))
                roadIndex += ROAD_INDICES[3];
            drawImage(pen, Icons.ROAD, 0, 0, roadIndex, 0, 40, 40, null);
        }

        /**
         * Paints up to four 20x20 corner pieces. For each corner it checks the horizontal
         * neighbour, the vertical neighbour and the diagonal, treating water and bridge alike, and
         * picks a shape index; nothing is painted when the index stays -1.
         */
        private void paintShore(Canvas pen, int x, int y) {
            for (int corner = 0; corner < 4; corner++) {
                int nx = x + SHORE_NEIGHBORS[corner][0];
                int ny = y + SHORE_NEIGHBORS[corner][1];
                int index = -1;
                // find out where to paint corner
                if (nx < 0 || nx >= gameWidth) {
                    if (ny < 0 || ny >= gameHeight) {
                        // no corner to paint, outside the bounds of the map
                    } else {
                        if (Terrain.TYPE[map[ny][x]] != Terrain.WATER && Terrain.TYPE[map[ny][x]] != Terrain.BRIDGE) {
                            index = 2;
                        }
                    }

                } else {
                    // A vertical neighbour off the map counts as water, so land beside gives shape
                    // 1.
                    if (ny < 0 || ny >= gameHeight) {
                        if (Terrain.TYPE[map[y][nx]] != Terrain.WATER && Terrain.TYPE[map[y][nx]] != Terrain.BRIDGE) {
                            index = 1;
                        }
                    } else {
                        // Shapes: 0 means both sides are water but the diagonal is land, 1 means
                        // land beside and water above or below, 2 means the reverse, and 3 means
                        // land on both sides. Water and bridges both count as water here.
                        if (Terrain.TYPE[map[y][nx]] == Terrain.WATER || Terrain.TYPE[map[y][nx]] == Terrain.BRIDGE) {
                            if (Terrain.TYPE[map[ny][x]] == Terrain.WATER || Terrain.TYPE[map[ny][x]] == Terrain.BRIDGE) {
                                if (Terrain.TYPE[map[ny][nx]] == Terrain.WATER || Terrain.TYPE[map[ny][nx]] == Terrain.BRIDGE) {
                                    // no corner to paint because all surrounding tiles are water
                                } else {
                                    index = 0;
                                }
                            } else {
                                index = 2;
                            }
                        } else {
                            if (Terrain.TYPE[map[ny][x]] == Terrain.WATER || Terrain.TYPE[map[ny][x]] == Terrain.BRIDGE) {
                                index = 1;
                            } else {
                                index = 3;
                            }
                        }
                    }
                }
                if (index != -1) {
                    // The shore uses the first image for three animation steps and the second for two
                    Bitmap shore = (animationIndex % 5) >= 3 ? Icons.SHORE_2 : Icons.SHORE_1;
                    // Column is the shape and row is the corner.
                    drawImage(pen, shore, CORNER_OFFSET[corner][0], CORNER_OFFSET[corner][1], index, corner, 20, 20, null);
                }
            }

        }

    }

    /**
     * Banner in the top corner opposite the cursor, showing text from setHeader over a white
     * rounded box with a gradient in the current player's colour.
     */
    public class Header extends View {

        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        RectF rect = new RectF();
        Paint mpaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        protected Header(Context context) {
            super(context);
        }

        public void onDraw(Canvas pen) {

            // white rounded background, player colored gradient over it, then the text
            if (headerText != null) {

                mpaint.setColor(Color.WHITE);
                // On the left side the box starts 2 pixels off-canvas so its left and top edges
                // are cut off. On the right side it fills the laid-out width.
                if (drawHeaderLeft) {
                    rect.set(-HEADER_PADDING,
                            -HEADER_PADDING,
                            headerWidth,
                            headerHeight);
                    pen.drawRoundRect(rect, HEADER_ARC_RADIUS, HEADER_ARC_RADIUS, mpaint);
                } else {
                    rect.set(0, 0,
                            headerWidth,
                            headerHeight);
                    pen.drawRoundRect(rect, HEADER_ARC_RADIUS, HEADER_ARC_RADIUS, mpaint);
                }
                float gradX = rect.left + 20;
                float gradY = rect.top;
                float gradRadius = (rect.right - rect.left) / 2;

                // Centred 20 pixels in from the box's left edge on its top edge, with a radius of
                // half the box width, fading from COLOR to COLOR_DARK.
                RadialGradient radialGradient = new RadialGradient(gradX, gradY, gradRadius, COLOR[currentPlayer], COLOR_DARK[currentPlayer], Shader.TileMode.CLAMP);
                LinearGradient gradient = new LinearGradient(rect.left, rect.top,
                        rect.right, rect.bottom, COLOR_DARK[currentPlayer],
                        COLOR[currentPlayer], Shader.TileMode.CLAMP);
                mpaint.setShader(radialGradient);
                if (drawHeaderLeft) {
                    rect.set(-HEADER_PADDING,
                            -HEADER_PADDING,
                            headerWidth - HEADER_PADDING,
                            headerHeight - HEADER_PADDING);
                    pen.drawRoundRect(rect, HEADER_ARC_RADIUS, HEADER_ARC_RADIUS, mpaint);
                } else {
                    // On the right side the gradient box extends past the view's right edge, so
                    // its rounded right corners are clipped off.
                    rect.set(HEADER_PADDING,
                            -HEADER_PADDING - 1,
                            headerWidth + 6 + HEADER_ARC_RADIUS,
                            headerHeight - HEADER_PADDING);
                    pen.drawRoundRect(rect, HEADER_ARC_RADIUS, HEADER_ARC_RADIUS, mpaint);
                }

                mpaint.setShader(null);

                textPaint.setColor(Color.WHITE);
                textPaint.setShadowLayer(1, 1, 1, Color.GRAY);
                textPaint.setTypeface(Typeface.SANS_SERIF);
                textPaint.setTextSize(18);
                // Text starts 4 pixels from the left, on the baseline worked out in the
                // constructor plus the padding.
                pen.drawText(headerText, 2 + HEADER_PADDING, headerBaseline + HEADER_PADDING, textPaint);

            }

        }

    }

    Handler viewHandler;
    /**
     * Replays recorded actions. resume starts it, suspend stops it, and clear drops it.
     */
    Playback playback;


    public void startGame() {
    }

    public void resume() {
        if (playback != null)
            playback.start();

    }


    /**
     * Gives the building under the cursor to the current player and drops any selection. checkHQs
     * runs because the building may be an HQ. Nothing happens on a cell without a building.
     */
    public void invadeBuilding() {
        Building building = buildingMap[cursorY][cursorX];
        if (building != null) {
            // take over the building
            building.setOwner(currentPlayer);

            selectedUnit = null;
            mode = MODE_VIEW;
            // player HQ captured, check for end of game
            checkHQs();
        }
    }


    public void suspend() {
        if (playback != null)
            playback.stop();
    }


    /**
     * Draws one frame of a sprite sheet. It clips to the frame rectangle at (x, y) and shifts the
     * bitmap up and left by the frame index times the frame size. For xframe 2, yframe 1 with
     * 40x40 frames at (0, 0), the bitmap goes to (-80, -40), so its pixels 80 to 119 by 40 to 79
     * fill the clip. save and restore keep the clip from affecting later draws.
     */
    void drawImage(Canvas canvas, Bitmap b, int x, int y, int xframe, int yframe, int framewidth, int frameheight, Paint paint) {

        canvas.save();
        canvas.clipRect(x, y, x + framewidth, y + frameheight);
        canvas.drawBitmap(b, x - (xframe * framewidth), y - (yframe * frameheight), paint);
        canvas.restore();
    }

    /**
     * Returns input to the local player with the select cursor icon and no selection.
     * postInvalidate lets it be called off the UI thread.
     */
    private void clearRemoteMode() {
        mainWindow.setRemoteMode(false);
        cursor.setCursor(Icons.CURSOR_SELECT);
        mode = MODE_VIEW;
        selectedUnit = null;
        postInvalidate();
    }

    /**
     * Shows the view cursor icon; in remote mode select only toggles range display.
     */
    public void setRemoteMode() {
        mainWindow.setRemoteMode(true);
        cursor.setCursor(Icons.CURSOR_VIEW);
        mode = MODE_VIEW;
        postInvalidate();
    }


    /**
     * Marks every cell visible and turns shroud off, so isVisible returns true from then on. It
     * does nothing if shroud is already off.
     */
    public void removeShroud() {
        if (shroud) {
            shroud = false;

            for (int y = 0; y < gameHeight; y++)
                for (int x = 0; x < gameWidth; x++) {
                    visible[y][x] = true;
                }

            overlayView.postInvalidate();
        }
    }

    /**
     * Cells off the map count as visible, so tiles past the edge are never shroud-shaded.
     */
    public boolean isVisible(int x, int y) {
        if (!shroud) {
            return true;
        } else {
            // if off map, count as visible
            if (x < 0 || x >= gameWidth || y < 0 || y >= gameHeight) {
                return true;
            } else {
                return visible[y][x];
            }
        }
    }

    /**
     * Clears every cell, then marks the view discs of the local player's buildings and units. It
     * does nothing without shroud, and with no local player everything stays hidden.
     */
    public void updateShroud() {
        if (shroud) {
            // clear all
            for (int y = 0; y < gameHeight; y++)
                for (int x = 0; x < gameWidth; x++) {
                    visible[y][x] = false;
                }
            if (me == -1) {
                Util.debug("Couldn't make shroud-- no local player!?");
            } else {
                // find all buildings to make shown
                Collection buildings = game.getAllBuildings();
                doVisibilityChecks(me, buildings.iterator(), false);
                // find all units to make shown
                Collection units = game.getAllUnits();
                doVisibilityChecks(me, units.iterator(), true);
            }
            overlayView.postInvalidate();
        }
    }

    private void makeVisible(int x, int y) {
        if (x >= 0 && x < gameWidth && y >= 0 && y < gameHeight) {
            visible[y][x] = true;
        }
    }

    /**
     * Marks a disc of cells around each item owned by `me`; items owned by anyone else are
     * skipped. Units other than spaceships add the visibility bonus of the terrain they stand on.
     */
    private void doVisibilityChecks(int me, Iterator items, boolean units) {
        while (items.hasNext()) {
            MapItem item = (MapItem) items.next();
            if (item.getOwner() == me) {
                int bx = item.getX();
                int by = item.getY();
                // get visibility (in tiles)
                float vis = item.getVisibility();
                // add visibility of terrain if possible for units
                if (units && ((Unit) item).getGroup() != Unit.GROUP_SPACESHIP) {
                    // Only units other than spaceships get the terrain bonus, and it is read from
                    // the tile the unit stands on.
                    vis += Terrain.VISIBILITY[Terrain.TYPE[game.getTerrain(bx, by)]];
                }
                // Cells with dx squared plus dy squared up to vis squared are marked. For vis 2.5
                // the limit is 3 and the bound is 6.25, so offset (2,1), giving 5, is seen, while
                // (2,2), giving 8, and (3,0), giving 9, are not. makeVisible drops cells off the
                // map.
                int limit = (int) Math.ceil(vis);
                float vis2 = vis * vis;
                for (int y = -limit; y <= limit; y++) {
                    for (int x = -limit; x <= limit; x++) {
                        if (y * y + x * x <= vis2) {
                            makeVisible(bx + x, by + y);
                        }
                    }
                }
            }
        }
    }

    /**
     * Converts a map cell to a screen tile and repaints it only if it is inside the view.
     */
    public void invalidateIfInBounds(int mapX, int mapY) {
        int screenX = mapX - viewX;
        int screenY = mapY - viewY;
        if (screenX >= 0 && screenX < viewWidth && screenY >= 0 && screenY < viewHeight)
            tiles[screenY][screenX].invalidate();
    }

    /**
     * Repaints every cell on the path from the cursor back to the start. moveCursorTo calls it
     * before and after a move in MODE_MOVE, so both the old and the new path are redrawn.
     */
    private void invalidatePath() {
        MovePath t = moveMap.getMovePath(cursorX, cursorY);
        while (t != null) {
            invalidateIfInBounds(t.x, t.y);
            t = t.parent;
        }
    }

    public void setAnimatingUnit(Unit animatingUnit) {
        this.animatingUnit = animatingUnit;
    }

    /**
     * Pixel offset of a map column within the view; mapx 12 with viewX 5 gives 280. Negative or
     * overlarge values mean the cell is off-screen.
     */
    public int getScreenX(int mapx) {
        return (mapx - viewX) * 40;
    }

    public int getScreenY(int mapy) {
        return (mapy - viewY) * 40;
    }

    /**
     * Acts on the cursor cell according to `mode`. In remote mode it only switches range display
     * on or off. Otherwise it commits a move or load, finishes a repair or starts an attack, drops
     * a stored unit, or from MODE_VIEW picks a unit, opens a purchase menu or opens the game menu.
     */
    public void select() {
        if (mainWindow.isRemoteMode()) {
            if (mode == MODE_RANGE) {
                mode = MODE_VIEW;
                selectedUnit = null;
                invalidate();
            } else if (mode == MODE_VIEW) {
                showRange();
            }
            // normal local mode
        } else if (mode == MODE_RANGE) {
            mode = MODE_VIEW;
            selectedUnit = null;
            invalidate();
        } else if (mode == MODE_MOVE) {
            // move selected unit or show load menu
            if (selectedUnit.getOwner() == currentPlayer) {
                // attempt to load the unit
                // don't load unit onto eachother
                if (unitMap[cursorY][cursorX] != null && unitMap[cursorY][cursorX] != selectedUnit && (!shroud || visible[cursorY][cursorX])) {
                    // Another visible unit on the target cell is a load target; the load menu
                    // opens only if that unit can carry the selected one. With shroud a hidden
                    // unit is not treated this way, and the move branch below may then be cut
                    // short by it.
                    Unit storageUnit = unitMap[cursorY][cursorX];
                    if (storageUnit.canLoadUnit(selectedUnit)) {
                        loadMenu.placeMenu(this, (cursorX - viewX) * 40, (cursorY - viewY) * 40);
                        mainWindow.showMenu(loadMenu);
                        overlayView.invalidate();
                    }
                } else {
                    // Only endpoint nodes are legal destinations; selecting any other cell does
                    // nothing.
                    MovePath path = moveMap.getMovePath(cursorX, cursorY);
                    if (path != null && path.endPoint) {
                        // A move of -1 means the cursor is on the start cell, so the menu opens at
                        // once without an animation.
                        if (path.move != -1) {
                            if (shroud) {
                                // regenerate the path
                                MovePath shortenedPath = moveMap.resolveShroudedMove(path, unitMap, me, visible);
                                // if the move was cut short, report that we were ambushed
                                if (shortenedPath != null) {
                                    Util.debug("Move shortened by shroud!");
                                    // use the shortened path
                                    path = shortenedPath;
                                    // go backwards until we find a tile that's an endpoint
                                    while (true) {
                                        if (path.endPoint)
                                            break;
                                        if (path.parent != null)
                                            path = path.parent;
                                        else
                                            break;
                                    }
                                    // The cursor jumps to where the shortened move stops, and the
                                    // view scrolls to it.
                                    cursorX = path.x;
                                    cursorY = path.y;
                                    scrollToVisible(cursorX, cursorY);
                                    ambushed = true;
                                }
                            }
                            // set the unit's new position
                            game.moveUnitTo(selectedUnit, path.x, path.y);
                            animatingUnit = selectedUnit;
                            MoveAnimation moveAnimation = new MoveAnimation(path, selectedUnit);
                            moveAnimation.setStartSoundID((selectedUnit.getMoveSoundID()));
                            mainWindow.queueAnimation(moveAnimation);
                            mode = MODE_VIEW;
                            overlayView.invalidate();
                        } else {
                            // don't show the move animation because we didn't move anywhere
                            doPostMove(true);
                            mode = MODE_VIEW;
                            overlayView.invalidate();
                        }
                    }
                }
            }
        } else if (mode == MODE_TARGET) {
            // complete attack or complete repair
            if (repairTarget) {
                // Repair adds repairAmount times maxHealth over 10, capped at maxHealth. With
                // repair 3, max 100 and health 80 that is 30, giving 110, capped to 100.
                Unit target = (Unit) attackTargets.get(currentTarget);
                int health = target.getHealth();
                int maxHealth = target.getMaxHealth();
                int healthRepaired = selectedUnit.getRepairAmount() * maxHealth / 10;
                health += healthRepaired;
                if (health > maxHealth)
                    health = maxHealth;
                target.setHealth(health);
                AnimationView anim = new AnimationView(context, Icons.ANIM_APPEAR, this, getScreenX(target.getX()), getScreenY(target.getY()), 40, 40);

                mainWindow.queueAnimation(anim.getViewAnimation());

                // The path is read before selectedUnit is cleared, because the recorded action
                // needs the start cell and the route.
                MovePath path = moveMap.getMovePath(selectedUnit.getX(), selectedUnit.getY());
                invalidateIfInBounds(selectedUnit.getX(), selectedUnit.getY());
                invalidateIfInBounds(target.getX(), target.getY());
                selectedUnit.setMoved(true);
                moveCursorTo(selectedUnit.getX(), selectedUnit.getY());
                selectedUnit = null;
                mode = MODE_VIEW;
                overlayView.invalidate();
                registerAction(GameAction.createRepairAction(moveStartX, moveStartY, path, target));
            } else {
                // show the target animation
                Unit target = (Unit) attackTargets.get(currentTarget);
                // Only the target animation is queued here, and the action is recorded without
                // saving. The results are applied by doCombat, which saves.
                TargetAnimation ta = new TargetAnimation(new Coord(selectedUnit.getX(), selectedUnit.getY()), new Coord(target.getX(), target.getY()), true);
                mainWindow.queueAnimation(ta);
                MovePath path = moveMap.getMovePath(selectedUnit.getX(), selectedUnit.getY());
                // A path with no parent means the unit did not move, and it is recorded as null.
                if (path.parent == null)
                    path = null;
                registerActionNoSave(GameAction.createCombatAction(moveStartX, moveStartY, path, target));
            }
        } else if (mode == MODE_UNLOAD) {
            // The unit is placed in the game at once, and its index and cell are added to the
            // session lists for the single unload action recorded later.
            game.unloadUnit(selectedUnit, unloadingUnitID, cursorX, cursorY);
            unloadCoords.add(new Coord(cursorX, cursorY));
            unloadIndices.add(Integer.valueOf(unloadingUnitID));
            unloadingUnit.setMoved(true);
            unloadingUnitID = -1;
            unloadingUnit = null;
            GameSounds.playSound(Tactics.context, Constants.sounds[12], false);
            // update the unload menu
            ArrayList items = new ArrayList();
            // Rebuilds the menu from what is still stored. If some unit can still be dropped the
            // menu reopens; otherwise the carrier's move ends and all drops are recorded as one
            // action.
            boolean anyOk = buildUnloadMenu(items);
            mode = MODE_VIEW;
            if (anyOk) {
                haveUnloaded = true;
                unloadMenu.setItems(items);
                unloadMenu.placeMenu(this, (cursorX - viewX) * 40, (cursorY - viewY) * 40);
                mainWindow.showMenu(unloadMenu);
            } else {
                // nothing more can be unloaded, finish the move
                selectedUnit.setMoved(true);
                MovePath path = moveMap.getMovePath(selectedUnit.getX(), selectedUnit.getY());
                registerAction(GameAction.createUnloadAction(moveStartX, moveStartY, path, unloadIndices, unloadCoords));
                updateShroud();
                selectedUnit = null;
            }
            overlayView.invalidate();
        } else {
            /* * MODE_VIEW * */
            // show unit range or buy menu
            boolean menuShown = false;
            // An enemy unit shows its range. The current player's unit that has not moved enters
            // MODE_MOVE. A unit that has already moved falls through to the game menu.
            if (unitMap[cursorY][cursorX] != null) {
                Unit u = unitMap[cursorY][cursorX];
                // if the unit is not owned by the current player, show control area
                if (u.getOwner() != currentPlayer) {
                    showRange();
                    menuShown = true;
                } else {
                    // the unit is owned by current player, compute its move map if hasn't moved
                    if (!u.hasMoved()) {
                        selectedUnit = unitMap[cursorY][cursorX];
                        moveStartX = cursorX;
                        moveStartY = cursorY;
                        mode = MODE_MOVE;
                        // With shroud the move map is built only from what the local player can
                        // see.
                        moveMap.computeMoveMap(cursorX, cursorY, unitMap[cursorY][cursorX].getType(),
                                map, unitMap, buildingMap, selectedUnit.getOwner(), false, (shroud ? visible : null));
                        menuShown = true;
                        overlayView.invalidate();
                    }
                }
            } else {
                boolean menuOk = false;
                // tile is empty; show the buy menu, if appropriate
                if (buildingMap[cursorY][cursorX] != null) {
                    // Buildings owned by someone else, and cells without a building, fall through
                    // to the game menu.
                    Building b = buildingMap[cursorY][cursorX];
                    if (b.getOwner() == currentPlayer) {
                        menuOk = true;
                        // Only factories, navy yards and spaceports open a purchase menu. Any other
                        // building falls through to the game menu.
                        switch (b.getType()) {
                            case Building.TYPE_FACTORY:
                                mainWindow.showFactoryMenu(game.getPlayer(currentPlayer).getMoney(), currentPlayer);
                                break;

                            case Building.TYPE_NAVY:
                                mainWindow.showBoatMenu(game.getPlayer(currentPlayer).getMoney(), currentPlayer);
                                break;

                            case Building.TYPE_SPACEPORT:
                                mainWindow.showSpaceshipMenu(game.getPlayer(currentPlayer).getMoney(), currentPlayer);
                                break;

                            // no menu for anything else
                            default:
                                menuOk = false;
                        }
                    }
                }
                if (menuOk)
                    menuShown = true;
            }
            // The game menu is the fallback when nothing else opened.
            if (!menuShown) {
                gameMenu.placeMenu(this, (cursorX - viewX) * 40, (cursorY - viewY) * 40);
                mainWindow.showMenu(gameMenu);
            }
        }
    }

    /**
     * Selects the unit under the cursor and fills validTileMap with its reach. For range attackers
     * the game supplies the attack range. For other units a separate MoveMap is built, so the
     * field moveMap used by any pending move is left alone. On an empty cell it only clears
     * selectedUnit.
     */
    private void showRange() {
        selectedUnit = unitMap[cursorY][cursorX];
        if (selectedUnit != null) {
            // build move map
            if (selectedUnit.isRangeAttack())
                game.getRangeForUnit(selectedUnit, validTileMap);
            else {
                MoveMap moveMap = new MoveMap(gameWidth, gameHeight);
                moveMap.computeMoveMap(cursorX, cursorY, unitMap[cursorY][cursorX].getType(),
                        map, unitMap, buildingMap, selectedUnit.getOwner(), false, (shroud ? visible : null));
                moveMap.buildRangeMap(validTileMap, (selectedUnit.canAttack()));
            }
            // show the unit selected as valid
            validTileMap[cursorY][cursorX] = true;
            mode = MODE_RANGE;
            overlayView.invalidate();
        }
    }

    /** Starts combat between the selected unit and the current target. */
    public void startCombat() {
        // Does nothing with no targets. Otherwise it works out the combat for the current target
        // and either hands it to the combat screen or applies it at once through doCombat.
        if (attackTargets.size() != 0) {
            Unit target = (Unit) attackTargets.get(currentTarget);

            // Queued animations are awaited before the combat is worked out.
            mainWindow.waitForAnimations();

            Combat combat = Combat.doCombat(selectedUnit, target,
                    map[target.getY()][target.getX()], buildingMap[target.getY()][target.getX()],
                    game.getDefenceBonus(selectedUnit), game.getDefenceBonus(target), game.isNetworkGame());

            Util.debug("Local combat");

            if (mainWindow.isShowCombat()) {

            mainWindow.startCombat(selectedUnit, map[selectedUnit.getY()][selectedUnit.getX()], buildingMap[selectedUnit.getY()][selectedUnit.getX()],
                    target, map[target.getY()][target.getX()], buildingMap[target.getY()][target.getX()], combat, game);

            } else{
                doCombat();
            }
        }
    }
    /**
     * Applies the attack between selectedUnit and the current target through game.doCombat, then
     * queues an explosion for each unit left with no health, repaints both cells, marks the
     * attacker moved, saves and refreshes the shroud. It expects selectedUnit and currentTarget to
     * be set as they were when the target was chosen.
     */
    public void doCombat() {
        // apply the combat results, remove destroyed units
        Unit target = (Unit) attackTargets.get(currentTarget);

        game.doCombat(selectedUnit, target,
                map[target.getY()][target.getX()]);
        boolean explodeSound = false;
        // The explosion image is taller than a tile, so it is raised by its height minus 40 to
        // align its bottom with the cell; a 100-pixel image starts 60 pixels above.
        if (target.getHealth() <= 0) {
            AnimationView anim = new AnimationView(context, Icons.ANIM_DISAPPEAR, this, getScreenX(target.getX()), getScreenY(target.getY()) - (Icons.ANIM_DISAPPEAR.bitmap.getHeight() - 40), 40, Icons.ANIM_DISAPPEAR.bitmap.getHeight());
            mainWindow.queueAnimation(anim.getViewAnimation());
            explodeSound = true;
        }
        if (selectedUnit.getHealth() <= 0) {
            AnimationView anim = new AnimationView(context, Icons.ANIM_DISAPPEAR, this, getScreenX(selectedUnit.getX()), getScreenY(selectedUnit.getY()) - (Icons.ANIM_DISAPPEAR.bitmap.getHeight() - 40), 40, Icons.ANIM_DISAPPEAR.bitmap.getHeight());
            mainWindow.queueAnimation(anim.getViewAnimation());
            explodeSound = true;
        }
        if (explodeSound) {
            GameSounds.playSound(Tactics.context, Constants.sounds[1], false);
        }
        // repaint both units
        invalidateIfInBounds(selectedUnit.getX(), selectedUnit.getY());
        invalidateIfInBounds(target.getX(), target.getY());
        selectedUnit.setMoved(true);
        moveCursorTo(selectedUnit.getX(), selectedUnit.getY());
        selectedUnit = null;
        mode = MODE_VIEW;
        overlayView.invalidate();
        tactics.save(); // save the game state
        updateShroud();
    }

    /**
     * Runs after a unit reaches its destination. It refreshes the shroud, rebuilds attackTargets
     * and targetMap, and opens the unit move menu with only the actions allowed from this cell.
     */
    private void doPostMove(boolean repaint) {
        // select this unit for attack/targeting use
        // make the target map
        updateShroud();
        boolean canRepair = selectedUnit.isRepair();
        attackTargets.clear();
        currentTarget = 0;
        for (int y = 0; y < gameHeight; y++) {
            for (int x = 0; x < gameWidth; x++) {
                targetMap[y][x] = null;
            }
        }
        // repaint is true only when the unit did not move, so a range attacker gets targets only
        // if it stays where it started.
        if (!selectedUnit.isRangeAttack() || repaint) {
            game.getUnitsInRange(selectedUnit, attackTargets, canRepair);
        }

        // remove from the target list anything not visible
        if (shroud) {
            for (Iterator iterator = attackTargets.iterator(); iterator.hasNext();) {
                Unit u = (Unit) iterator.next();
                if (!visible[u.getY()][u.getX()])
                    iterator.remove();
            }
        }

        // targetMap gets a unit only at the cells of the targets left after the shroud filter.
        for (int i = 0; i < attackTargets.size(); i++) {
            Unit unit = (Unit) attackTargets.get(i);
            targetMap[unit.getY()][unit.getX()] = unit;
        }
        // move the menu to where the selected unit is
        ArrayList items = new ArrayList();
        // The Unload item appears only when a stored unit has at least one legal drop cell. The
        // unload menu items are built here either way.
        if (selectedUnit.isStorage() && selectedUnit.getStoredUnits().size() > 0) {
            // add the unload item, only if at least one of the units stored is movable
            // to at least one tile
            ArrayList unloadItems = new ArrayList();
            boolean anyOk = buildUnloadMenu(unloadItems);
            unloadMenu.setItems(unloadItems);
            // Adjust the unload menu's icon y offset so it's displayed the appropriate color
            unloadMenu.setIconYOffset(currentPlayer * 40);
            if (anyOk)
                items.add(unloadItem);
        }
        // Only soldiers can capture, and only on a building their owner does not already
        // hold.
        if (selectedUnit.getGroup() == Unit.GROUP_SOLDIER) {
            if (buildingMap[cursorY][cursorX] != null) {
                Building building = buildingMap[cursorY][cursorX];
                if (building.getOwner() != selectedUnit.getOwner()) {
                    items.add(captureItem);
                }
            }
        }
        // Repair units offer Repair instead of Attack, and either appears only when there is a
        // target.
        if (!attackTargets.isEmpty()) {
            if (canRepair)
                items.add(repairItem);
            else
                items.add(attackItem);
        }
        // Hold and Destroy are offered after every move.
        items.add(holdItem);
        items.add(destroyItem);
        unitMoveMenu.setItems(items);
        unitMoveMenu.placeMenu(this, (cursorX - viewX) * 40, (cursorY - viewY) * 40);
        mainWindow.showMenu(unitMoveMenu);
    }

    /**
     * Adds one item per stored unit, with the list index as its id, enabled when buildUnloadMap
     * finds a drop cell. validTileMap is overwritten for each unit, so it ends with the last
     * unit's map. Returns whether any item is enabled.
     */
    private boolean buildUnloadMenu(ArrayList items) {
        boolean anyOk = false;
        for (int i = 0; i < selectedUnit.getStoredUnits().size(); i++) {
            Unit u = (Unit) selectedUnit.getStoredUnits().get(i);
            boolean ok = MoveMap.buildUnloadMap(u, selectedUnit.getX(), selectedUnit.getY(),
                    map, buildingMap, unitMap, validTileMap, null);
            // The item is disabled when ok is false, and a size label is added only when the unit
            // has fewer than 10.
            GameMenuItem item = new GameMenuItem(u.getName(), null, Icons.getUnit(u.getType(), true).bitmap, i, ok);
            if (u.getSize() < 10) {
                item.damage = "" + u.getSize();
            }
            items.add(item);
            if (ok)
                anyOk = true;
        }
        return anyOk;
    }

    public int getViewWidth() {
        return viewWidth;
    }

    public int getViewHeight() {
        return viewHeight;
    }

    public int getGameWidth() {
        return gameWidth;
    }

    public int getGameHeight() {
        return gameHeight;
    }

    public int getViewX() {
        return viewX;
    }

    public void setViewX(int viewX) {
        this.viewX = viewX;
    }

    public int getViewY() {
        return viewY;
    }

    public void setViewY(int viewY) {
        this.viewY = viewY;
    }

    /**
     * Called for each frame of a MoveAnimation. It repaints the previous cell, asks the animation
     * for new coordinates and repaints the two cells the sprite now covers.
     */
    public void stepMove(MoveAnimation moveAnimation) {
        if (moveCoords == null) {
            moveCoords = new Coord[3];
            for (int i = 0; i < 3; i++)
                moveCoords[i] = new Coord(-1, -1);
        }
        invalidateIfInBounds(moveCoords[0].x, moveCoords[0].y);
        // Only other players' units can be hidden by shroud; the local player's own moves always
        // show.
        boolean checkShroud = shroud && animatingUnit.getOwner() != me;
        shroudMove = !moveAnimation.doCoordsForFrame(viewX, viewY, moveCoords, checkShroud ? visible : null);
        invalidateIfInBounds(moveCoords[0].x, moveCoords[0].y);
        invalidateIfInBounds(moveCoords[1].x, moveCoords[1].y);
    }

    /**
     * A step of -1 ends the animation: both markers are cleared and their cells repainted, which
     * expects an earlier call to have set targetCoord. Any other step shows the markers and
     * repaints only when the step changes.
     */
    public void stepTarget(Coord attackCoord, Coord targetCoord, int targetStep) {
        if (targetStep == -1) {
            if (this.attackCoord != null)
                invalidateIfInBounds(this.attackCoord.x, this.attackCoord.y);
            invalidateIfInBounds(this.targetCoord.x, this.targetCoord.y);
            this.attackCoord = null;
            this.targetCoord = null;
        } else {
            // if shrouded, don't show attack coord
            if (shroud && !isVisible(attackCoord.x, attackCoord.y))
                this.attackCoord = null;
            else
                this.attackCoord = attackCoord;
            this.targetCoord = targetCoord;
            // A repeat of the same step does not repaint.
            if (targetStep != this.targetStep) {
                this.targetStep = targetStep;
                if (this.attackCoord != null)
                    invalidateIfInBounds(attackCoord.x, attackCoord.y);
                invalidateIfInBounds(targetCoord.x, targetCoord.y);
            }
        }
    }

    private boolean isUser() {
        return game.getPlayer(currentPlayer).isUser();
    }

    /**
     * Called when a move animation finishes. Only for a user player it finishes a load, ends an
     * ambushed move or opens the post-move menu. The moving unit is drawn by its tile again
     * afterwards in every case.
     */
    public void moveEnded() {
        moveCoords = null;
        invalidateIfInBounds(cursorX, cursorY);
        // For computer or remote players, nothing beyond clearing the animation state happens
        // here.
        if (isUser()) {
            if (unitIsLoading)
                unitIsLoading = false;
            else {
                if (ambushed) {
                    // don't do post move, finish the move right away

                    updateShroud();
                    finishMove();

                } else
                    doPostMove(false);
                ambushed = false; // reset this, since we don't need it anymore
            }
        }
        animatingUnit = null;
    }

    /**
     * Steps back one stage and returns whether anything was cancelled. MOVE drops the selection,
     * TARGET reopens the unit menu, UNLOAD reopens the unload menu and RANGE clears the range
     * display. TARGET and UNLOAD keep selectedUnit.
     */
    public boolean cancelAction() {
        // return true if an action was cancelled
        boolean result;
        // cancel move
        if (mode == MODE_MOVE) {
            // In MODE_MOVE the unit has not been moved in the game yet, so only the cursor goes
            // back.
            moveCursorTo(moveStartX, moveStartY);
            mode = MODE_VIEW;
            selectedUnit = null;
            scrollToVisible(cursorX, cursorY);

            overlayView.invalidate();
            result = true;

            // go back to the unit move menu
        } else if (mode == MODE_TARGET) {
            moveCursorTo(moveStartX, moveStartY);
            scrollToVisible(cursorX, cursorY);
            mode = MODE_VIEW;
            mainWindow.showMenu(unitMoveMenu);
            overlayView.invalidate();
            result = true;
            // cancel unload mode and show unload menu again
        } else if (mode == MODE_UNLOAD) {
            moveCursorTo(moveStartX, moveStartY);
            scrollToVisible(cursorX, cursorY);
            mode = MODE_VIEW;
            mainWindow.showMenu(unloadMenu);
            overlayView.invalidate();
            result = true;
        } else if (mode == MODE_RANGE) {
            mode = MODE_VIEW;
            selectedUnit = null;
            overlayView.invalidate();
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Advances the shared frame counter and repaints only tiles that animate: water and bridge
     * tiles, tiles with units, and the cursor tile.
     */
    public void stepAnimation() {
        animationIndex++;
        try {
            for (int y = 0; y < viewHeight; y++) {
                for (int x = 0; x < viewWidth; x++) {
                    if ((Terrain.TYPE[map[viewY + y][viewX + x]] == Terrain.WATER || Terrain.TYPE[map[viewY + y][viewX + x]] == Terrain.BRIDGE)) {
                        tiles[y][x].invalidate();
                    } else if (unitMap[viewY + y][viewX + x] != null) {
                        tiles[y][x].invalidate();
                    } else if (viewY + y == cursorY && viewX + x == cursorX) {
                        tiles[y][x].invalidate();
                    }
                }
            }
        } catch (Exception ex) {
            // tiles outside the map are skipped
        }
        overlayView.invalidate();
    }

    /**
     * Moves the cursor by a raw amount without clamping, scrolling or a header side change, and
     * refuses while targeting or unloading.
     */
    public void moveCursorByAmountNoScroll(int xAmount, int yAmount) {
        if (mode == MODE_TARGET || mode == MODE_UNLOAD)
            Util.debug("Denying scroll when targetting or unloading");
        else {
            cursorX += xAmount;
            cursorY += yAmount;
            invalidateIfInBounds(cursorX - xAmount, cursorY - yAmount);
            invalidateIfInBounds(cursorX, cursorY);
            updateInfoPanel();
        }
    }

    /**
     * While targeting or unloading, the sign of xAmount plus yAmount cycles through the choices
     * instead of moving freely. Otherwise it moves the cursor by the amount through moveCursorTo.
     */
    public void moveCursorBy(int xAmount, int yAmount) {
        if (mode == MODE_TARGET) {
            // With 3 targets, stepping back from index 0 gives (-1 + 3) % 3 = 2; the list must not
            // be empty.
            if (xAmount + yAmount > 0)
                currentTarget = (currentTarget + 1) % attackTargets.size();
            else
                currentTarget = ((currentTarget - 1) + attackTargets.size()) % attackTargets.size();
            setTarget((Unit) attackTargets.get(currentTarget));
        } else if (mode == MODE_UNLOAD) {
            if (xAmount + yAmount > 0)
                unloadTarget = (unloadTarget + 1) % unloadTargets.size();
            else
                unloadTarget = ((unloadTarget - 1) + unloadTargets.size()) % unloadTargets.size();
            Coord c = (Coord) unloadTargets.get(unloadTarget);
            moveCursorTo(c.x, c.y);
        } else {
            int newX = cursorX + xAmount;
            int newY = cursorY + yAmount;
            moveCursorTo(newX, newY);
        }
    }

    /**
     * Clamps the request to the map, refuses cells with no path in MODE_MOVE, switches the header
     * side when the cursor crosses the view's middle, scrolls to keep VIEW_MARGIN, places the
     * cursor view and refreshes the info panel. A request for the current cell changes nothing.
     */
    public void moveCursorTo(int newX, int newY) {
        Util.debug("in moveCursorTo " + newX + " " + newY);
        // bound cursor requests
        if (newX < 0)
            newX = 0;
        else if (newX >= gameWidth)
            newX = gameWidth - 1;
        if (newY < 0)
            newY = 0;
        else if (newY >= gameHeight)
            newY = gameHeight - 1;


        if (newX != cursorX || newY != cursorY) {
            if (mode == MODE_MOVE) {
                // In MODE_MOVE the cursor cannot leave the reachable area.
                if (moveMap.getMovePath(newX, newY) == null) {
                    return;
                }
                invalidatePath();
            }

            // move the cursor
            invalidateIfInBounds(cursorX, cursorY);

            // With viewWidth 12, a cursor 5 tiles from the view's left is under 6, so the header
            // goes to the right.
            if ((newX - viewX) < (viewWidth / 2)) {
                if (drawHeaderLeft) {
                    invalidateHeader();
                    drawHeaderLeft = false;
                    header.layout(getWidth() - headerWidth, 0, getWidth(), headerHeight);
                }
            } else {
                if (!drawHeaderLeft) {
                    invalidateHeader();
                    drawHeaderLeft = true;
                    header.layout(0, 0, headerWidth, headerHeight);
                }
            }

            cursorX = newX;
            cursorY = newY;

            if (mode == MODE_MOVE)
                invalidatePath();

            // If the view did not scroll, only the cursor's new cell is repainted.
            if (!scrollToVisible(cursorX, cursorY))
                tiles[cursorY - viewY][cursorX - viewX].invalidate();
            cursor.placeAt((cursorX - viewX) * 40, (cursorY - viewY) * 40);


            updateInfoPanel();
        }
        Util.debug("exit moveCursorTo " + newX + " " + newY);
    }

    public int getCurX() {
        return cursorX - viewX;
    }

    public int getCurY() {
        return cursorY - viewY;
    }

    public int getCursorY() {
        return cursorY;
    }

    public int getCursorX() {
        return cursorX;
    }

    public TileCursor getCursor() {
        return cursor;
    }

    /**
     * Shows the cell under the cursor. The bonus passed is that of the standing unit's owner, or 0
     * on an empty cell, and the flag says whether the cell is visible. The panel sits at the
     * bottom, 10 pixels in, on the same side as the header.
     */
    public void updateInfoPanel() {
        // update the info panel
        if (cursorX >= 0 && cursorX < gameWidth && cursorY >= 0 && cursorY < gameHeight) {
            infoPanel.setInfo(unitMap[cursorY][cursorX], buildingMap[cursorY][cursorX], map[cursorY][cursorX],
                    (unitMap[cursorY][cursorX] == null ? 0 : game.getDefenceBonus(unitMap[cursorY][cursorX].getOwner())),
                    (!shroud || visible[cursorY][cursorX]), game.isNetworkGame());
            if (drawHeaderLeft)
                infoPanel.layout(10, getHeight() - infoPanel.getHeight() - 10, infoPanel.getWidth() + 10, getHeight() - infoPanel.getHeight() - 10 + infoPanel.getHeight());
            else
                infoPanel.layout(getWidth() - infoPanel.getWidth() - 10, getHeight() - infoPanel.getHeight() - 10, getWidth() - infoPanel.getWidth() - 10 + infoPanel.getWidth(), getHeight() - infoPanel.getHeight() - 10 + infoPanel.getHeight());
        }
    }

    public void showInfoPanel() {
        infoPanel.setVisibility(VISIBLE);
    }

    public void hideInfoPanel() {
        infoPanel.setVisibility(INVISIBLE);
    }

    public void hideDetailPanel() {
        detailPanel.setVisibility(INVISIBLE);
        infoPanel.setVisibility(VISIBLE);
        mode = MODE_VIEW;
        selectedUnit = null;
        header.setVisibility(VISIBLE);
        cursor.setVisibility(VISIBLE);
        overlayView.invalidate();
    }

    /**
     * Works only on a visible cell in MODE_VIEW. It also shows the unit's range behind the panel,
     * and returns true only when there was a unit to show.
     */
    public boolean showDetailPanel() {
        // nothing to show on a shrouded tile
        if (!isVisible(cursorX, cursorY))
            return false;
        // only allow detail panel when viewing (not when targetting, etc...)
        if (mode == MODE_VIEW) {
            // build move map
            showRange();
            Unit u = unitMap[cursorY][cursorX];
            if (u != null) {
                detailPanel.setInfo(u);
                if (drawHeaderLeft)
                    detailPanel.layout(6, 6, detailPanel.getWidth() + 6, detailPanel.getHeight() + 6);
                else
                    detailPanel.layout(getWidth() - detailPanel.getWidth() - 4, 6, getWidth() - 4, detailPanel.getHeight() + 6);
                detailPanel.setVisibility(VISIBLE);
                infoPanel.setVisibility(INVISIBLE);
                header.setVisibility(INVISIBLE);
                cursor.setVisibility(INVISIBLE);
                return true;
            }
        }
        return false;
    }

    /**
     * Scrolls so the bounding box of the path's nodes, found by walking parent links, fits in the
     * view with margin.
     */
    public boolean scrollToShowMove(MovePath move) {
        // scroll such that the rectangle around the whole move path will be visible
        Util.debug("In scrollToShowMove");
        int startX, startY, endX, endY;
        startX = endX = move.x;
        startY = endY = move.y;
        while (move.parent != null) {
            if (move.x < startX)
                startX = move.x;
            else if (move.x > endX)
                endX = move.x;
            if (move.y < startY)
                startY = move.y;
            else if (move.y > endY)
                endY = move.y;
            move = move.parent;
        }
        Util.debug("Exit scrollToShowMove");
        return scrollRectToVisible(startX, startY, endX, endY);
    }

    /**
     * Scrolls so the rectangle spanning both units fits in the view with margin.
     */
    public boolean scrollToShowCombat(Unit attacker, Unit defender) {
        int startX, startY, endX, endY;
        if (attacker.getX() < defender.getX()) {
            startX = attacker.getX();
            endX = defender.getX();
        } else {
            startX = defender.getX();
            endX = attacker.getX();
        }
        if (attacker.getY() < defender.getY()) {
            startY = attacker.getY();
            endY = defender.getY();
        } else {
            endY = attacker.getY();
            startY = defender.getY();
        }
        return scrollRectToVisible(startX, startY, endX, endY);
    }

    /**
     * Shifts the view so the rectangle lies VIEW_MARGIN tiles inside it, clamped to the map, and
     * returns whether it moved. postInvalidate allows calls off the UI thread.
     */
    public boolean scrollRectToVisible(int startX, int startY, int endX, int endY) {
        Util.debug("In scrollRectToVisible");
        int endMX = viewX + viewWidth - VIEW_MARGIN - 1;
        int endMY = viewY + viewHeight - VIEW_MARGIN - 1;

        // With viewX 10, viewWidth 15 and margin 2, endMX is 22. endX 25 gives xInRight 3 and newX
        // 13, while startX 11 gives xInLeft 1 and newX 9.
        int xInLeft = viewX - startX + VIEW_MARGIN;
        int xInRight = endX - endMX;
        int yInTop = viewY - startY + VIEW_MARGIN;
        int yInBottom = endY - endMY;

        int newX = viewX;
        int newY = viewY;
        // When both the left and right sides are out, the left wins, and the same holds for top
        // over bottom.
        if (xInLeft > 0)
            newX = viewX - xInLeft;
        else if (xInRight > 0)
            newX = viewX + xInRight;
        if (yInTop > 0)
            newY = viewY - yInTop;
        else if (yInBottom > 0)
            newY = viewY + yInBottom;

        // ensure the view is within the boundaries of the map
        if ((viewWidth + newX) > gameWidth)
            newX = gameWidth - viewWidth;
        if (newX < 0)
            newX = 0;
        if ((viewHeight + newY) > gameHeight)
            newY = gameHeight - viewHeight;
        if (newY < 0)
            newY = 0;

        Util.debug("Exit scrollRectToVisible");
        if (newX != viewX || newY != viewY) {
            viewX = newX;
            viewY = newY;
            overlayView.postInvalidate();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Scroll the main view such that the given coordinates are at the top-left corner.
     */
    public void scrollToPosition(int x, int y) {
        // No clamping is done; callers must pass an origin that keeps the view on the map.
        viewX = x;
        viewY = y;
        overlayView.postInvalidate();
    }

    /**
     * Point form of scrollRectToVisible, using invalidate, so it is for the UI thread. With viewX
     * 0, viewWidth 10 and margin 2, marginR is 7, and x 9 moves viewX to 2 unless the map is
     * narrower than 12.
     */
    public boolean scrollToVisible(int x, int y) {
        int marginL = viewX + VIEW_MARGIN;
        int marginR = viewX + viewWidth - VIEW_MARGIN - 1;
        int marginT = viewY + VIEW_MARGIN;
        int marginB = viewY + viewHeight - VIEW_MARGIN - 1;

        int newX = viewX;
        int newY = viewY;
        if (marginL - x > 0)
            newX -= (marginL - x);
        else if (x - marginR > 0)
            newX += (x - marginR);
        if (marginT - y > 0)
            newY -= (marginT - y);
        else if (y - marginB > 0)
            newY += (y - marginB);

        // ensure the view is within the boundaries of the map
        if ((viewWidth + newX) > gameWidth)
            newX = gameWidth - viewWidth;
        if (newX < 0)
            newX = 0;
        if ((viewHeight + newY) > gameHeight)
            newY = gameHeight - viewHeight;
        if (newY < 0)
            newY = 0;

        boolean result;
        if (newX != viewX || newY != viewY) {
            viewX = newX;
            viewY = newY;
            overlayView.invalidate();
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Scrolls by the given tiles, clamped to the map, and returns the shift actually made. It
     * returns (0, 0) when refused in target or unload mode or when the clamp leaves the view where
     * it was; with viewX 0, a request of -3 gives 0.
     */
    public Point scrollByAmount(int xAmount, int yAmount) {
        Point result;
        if (mode == MODE_TARGET || mode == MODE_UNLOAD) {
            Util.debug("Denying scroll during touch move because of target or unload mode");
            result = new Point(0, 0);
        } else {
            int newX = viewX + xAmount;
            int newY = viewY + yAmount;

            // ensure the view is within the boundaries of the map
            if ((viewWidth + newX) > gameWidth)
                newX = gameWidth - viewWidth;
            if (newX < 0)
                newX = 0;
            if ((viewHeight + newY) > gameHeight)
                newY = gameHeight - viewHeight;
            if (newY < 0)
                newY = 0;
            if (newX == viewX && newY == viewY) {
                result = new Point(0, 0);
            } else {
                result = new Point(newX - viewX, newY - viewY);
                viewX = newX;
                viewY = newY;
                overlayView.invalidate();
            }
        }
        return result;
    }


    /* EVENT HANDLERS FOR MENU INTERFACE */

    public void menuCancelled(GameMenu menu) {
        // Cancelling the post-move menu without shroud puts the unit back at its start and returns
        // to MODE_MOVE to choose again. With shroud the move is recorded as it stands.
        if (menu == unitMoveMenu) {
            if (shroud) {
                // done!
                finishMove();
            } else {
                game.moveUnitTo(selectedUnit, moveStartX, moveStartY);
                mode = MODE_MOVE;
                updateInfoPanel();
                overlayView.invalidate();
            }
        } else if (menu == unloadMenu) {
            // If something was dropped, the carrier's move ends and all drops are recorded.
            // Otherwise the unit move menu comes back.
            if (haveUnloaded) {
                haveUnloaded = false;
                mode = MODE_VIEW;
                selectedUnit.setMoved(true);
                MovePath path = moveMap.getMovePath(selectedUnit.getX(), selectedUnit.getY());
                registerAction(GameAction.createUnloadAction(moveStartX, moveStartY, path, unloadIndices, unloadCoords));
                selectedUnit = null;
                overlayView.invalidate();
            } else {
                mainWindow.showMenu(unitMoveMenu);
                overlayView.invalidate();
            }
        } else if (menu == confirmMenu) {
            mainWindow.showMenu(unitMoveMenu);
            overlayView.invalidate();
        }
    }

    /**
     * Adds the action without saving the game; the attack path uses this, and doCombat saves
     * afterwards.
     */
    public void registerActionNoSave(GameAction action) {
        actionList.addAction(action);
    }

    /**
     * Adds the action and then saves the game.
     */
    public void registerAction(GameAction action) {
       actionList.addAction(action);
        tactics.save(); // save the game state
    }

    /**
     * Carries out a chosen menu item for selectedUnit, for the current player, or for the unload
     * session.
     */
    public void menuItemSelected(GameMenu menu, GameMenuItem item) {
        Util.debug("Menu: " + item);


        if (menu == unloadMenu) {
            // Unload items carry the stored unit's index as id. Drop cells are rebuilt for that
            // unit, and the cursor starts on the first one, so the item must have been enabled.
            unloadingUnitID = item.id;
            unloadingUnit = (Unit) selectedUnit.getStoredUnits().get(unloadingUnitID);
            // bring up the target selection box, start on the first target
            unloadTargets = new ArrayList();
            unloadTarget = 0;
            MoveMap.buildUnloadMap(unloadingUnit, selectedUnit.getX(), selectedUnit.getY(), map, buildingMap, unitMap, validTileMap, unloadTargets);
            mode = MODE_UNLOAD;
            Coord s = (Coord) unloadTargets.get(unloadTarget);
            moveCursorTo(s.x, s.y);
        } else if (item == holdItem) {
            finishMove();
        } else if (item == destroyItem) {
            // Destroy only opens a confirmation; the unit is removed when Confirm is chosen.
            confirmMenu.placeMenu(this, (cursorX - viewX) * 40, (cursorY - viewY) * 40);
            mainWindow.showMenu(confirmMenu);
        } else if (item == confirmItem) {
            // destroy the unit
            MovePath path = moveMap.getMovePath(selectedUnit.getX(), selectedUnit.getY());
            // The path is read before the unit is removed from the game.
            game.removeUnit(selectedUnit);
            AnimationView anim = new AnimationView(context, Icons.ANIM_DISAPPEAR, this, getScreenX(selectedUnit.getX()), getScreenY(selectedUnit.getY()) - (Icons.ANIM_DISAPPEAR.bitmap.getHeight() - 40), 40, Icons.ANIM_DISAPPEAR.bitmap.getHeight());
            Animation a = anim.getViewAnimation();
            a.setStartSoundID(Constants.sounds[1]);
            mainWindow.queueAnimation(a);
            registerAction(GameAction.createDestroyAction(moveStartX, moveStartY, path));
            selectedUnit = null;
            mode = MODE_VIEW;
            updateShroud();
        } else if (item == attackItem) {
            // Enters target mode on the current target; setTarget computes the damage or repair
            // preview shown on the cursor cell.
            mode = MODE_TARGET;
            repairTarget = false;
            Unit u = (Unit) attackTargets.get(currentTarget);
            moveCursorTo(u.getX(), u.getY());
            setTarget(u);
            overlayView.invalidate();
        } else if (item == repairItem) {
            mode = MODE_TARGET;
            repairTarget = true;
            Unit u = (Unit) attackTargets.get(currentTarget);
            moveCursorTo(u.getX(), u.getY());
            setTarget(u);
            overlayView.invalidate();
        } else if (item == captureItem) {
            // done!
            buildingMap[cursorY][cursorX].setOwner(selectedUnit.getOwner());
            // The unit stands on the cursor cell, so the building there takes the unit's owner.
            // checkHQs runs in case it was an HQ.
            selectedUnit.setMoved(true);
            MovePath path = moveMap.getMovePath(selectedUnit.getX(), selectedUnit.getY());
            registerAction(GameAction.createCaptureAction(moveStartX, moveStartY, path));
            selectedUnit = null;
            mode = MODE_VIEW;
            updateShroud();
            checkHQs();
            GameSounds.playSound(Tactics.context, Constants.sounds[11], false);
        } else if (item == endTurnItem) {
            // The finished turn's actions go to mainWindow before the game advances, and doEndTurn
            // then starts the next player's turn with its animation.
            mainWindow.processActionList(game, actionList, false);
            game.endTurn();

            doEndTurn(true);
            // doEndTurn replaces actionList only when the next player is a local human, so
            // otherwise the list submitted here is the finished turn's list.
            if (game.isNetworkGame()) {
                tactics.save();
                Util.debug("** Sending turn to server for game " + game.getGameID());
                tactics.getBoundService().submitTurn(game, actionList);
            }
        } else if (item == helpItem) {
            tactics.showGameGuide();
        } else if (item == loadItem) {
            // The unit joins the carrier in the game at once; the animation and the recorded
            // action follow only for an endpoint path.
            boolean done = game.loadUnit(selectedUnit, cursorX, cursorY);
            if (done) {
                //animate
                MovePath path = moveMap.getMovePath(cursorX, cursorY);
                if (path != null && path.endPoint) {
                    animatingUnit = selectedUnit;
                    MoveAnimation moveAnimation = new MoveAnimation(path, selectedUnit);
                    moveAnimation.setStartSoundID(selectedUnit.getMoveSoundID());
                    moveAnimation.setEndSoundID(Constants.sounds[12]);
                    mainWindow.queueAnimation(moveAnimation);
                    // This makes the following moveEnded skip the post-move menu.
                    unitIsLoading = true;
                    registerAction(GameAction.createLoadAction(moveStartX, moveStartY, path));
                    selectedUnit = null;
                    mode = MODE_VIEW;
                    updateShroud();
                    overlayView.invalidate();
                }
            }
        } else if (item == unloadItem) {
            // A fresh unload session begins. Its menu items were set by doPostMove.
            unloadCoords = new ArrayList();
            unloadIndices = new ArrayList();
            Util.debug("Showing unload menu.");
            // show the unload menu
            unloadMenu.placeMenu(this, (cursorX - viewX) * 40, (cursorY - viewY) * 40);
            mainWindow.showMenu(unloadMenu);
            haveUnloaded = false;
            overlayView.invalidate();
        }
    }

    /**
     * Marks the unit moved and records a plain move from moveStartX/Y, using the path to its
     * current cell. selectedUnit must be set.
     */
    private void finishMove() {
        selectedUnit.setMoved(true);
        MovePath path = moveMap.getMovePath(selectedUnit.getX(), selectedUnit.getY());
        registerAction(GameAction.createMoveAction(moveStartX, moveStartY, path));
        selectedUnit = null;
        mode = MODE_VIEW;
    }

    /**
     * Attempt to buy the given unit.
     * <p/>
     * Returns true if the unit was bought, false otherwise.
     */
    public boolean buyUnit(int unitType, int x, int y) {
        // Builds the unit at the building on (x, y) and returns whether the game accepted it; any
        // exception counts as failure.
        boolean result;
        try {
            Util.debug("IN buyUnit");
            boolean done = game.buildUnit(unitType, buildingMap[y][x]);
            if (done) {
                if (!shroud || visible[y][x]) {
                    // The appear animation plays only on a visible cell, centred horizontally over
                    // it; an 80-pixel animation starts 20 pixels left of the cell.
                    AnimationView anim = new AnimationView(context, Icons.ANIM_CREATED, this, getScreenX(x) - ((Icons.ANIM_CREATED.size) - 40) / 2, getScreenY(y), Icons.ANIM_CREATED.size, Icons.ANIM_CREATED.bitmap.getHeight());
                    anim.getViewAnimation().setStartSoundID(Constants.sounds[2]);

                    // The new unit stays hidden from Tile until makeCreatedUnitAppear clears this.
                    animatingUnit = unitMap[y][x];
                    mainWindow.queueAnimation(anim.getAppearAnimation(this, 3));
                }
                Util.debug("Exit buyUnit");
                // The header refresh is posted to the UI thread.
                post(new Runnable() {
                    public void run() {
                        updateHeader();
                    }
                });
                result = true;
            } else {
                result = false;
            }
        } catch (Exception ex) {
            Util.debug("Exception in buyunit " + ex.toString());
            ex.printStackTrace();
            result = false;
        }
        return result;
    }


    /**
     * Records the purchase at the building under the cursor and refreshes the shroud for the new
     * unit.
     */
    public void processBuyUnit(int unitType) {

        registerAction(GameAction.createBuildAction(buildingMap[cursorY][cursorX], unitType));
        // update the shroud
        updateShroud();
    }

    public Game getGame() {
        return game;
    }

    /** The actions of the latest local turn, so far. */
    public GameActionList getActionList() {
        return actionList;
    }

    /**
     * Drops the playback and window references.
     */
    public void clear() {
        playback = null;
        mainWindow = null;
    }

    /** Eliminates players without HQs and checks whether the game is over. */
    public void checkHQs() {
        // update defence bonuses
        game.updateDefenceBonuses();
        // HQs are counted per owner. A player left with none is eliminated.
        Collection buildings = game.getAllBuildings();
        //check and see if players have lost all their HQs
        int myHQCount = 0;
        // HQs are counted per owner, and the local player's are also counted separately.
        int totalPlayerCount = game.getPlayerSlotCount();
        int[] counts = new int[4];
        for (Iterator iterator = buildings.iterator(); iterator.hasNext();) {
            Building b = (Building) iterator.next();
            if (b.getType() == Building.TYPE_HQ) {
                if (b.getOwner() == me) {
                    myHQCount++;
                }
                counts[b.getOwner()]++;
            }
        }
        // eliminate player if they have no HQs
        for (int i = 0; i < 4; i++) {
            Player p = game.getPlayer(i);
            if (p != null && p.isActive()) {
                // An active player with no HQ is deactivated, loses every unit with an explosion
                // each, and has every building set to owner -1.
                if (counts[i] == 0) {
                    p.setActive(false);
                    // destroy the player's units
                    ArrayList boomViews = new ArrayList();
                    // Units are iterated from a copy, so removing them from the game does not
                    // disturb the loop.
                    Collection units=new ArrayList(game.getAllUnits());
                    for (Iterator iterator = units.iterator(); iterator.hasNext();) {
                        Unit unit = (Unit) iterator.next();
                        if (unit.getOwner() == i) {
                            game.removeUnit(unit);
                            AnimationView anim = new AnimationView(context, Icons.ANIM_DISAPPEAR, this, getScreenX(unit.getX()), getScreenY(unit.getY()) - (Icons.ANIM_DISAPPEAR.bitmap.getHeight() - 40), 40, Icons.ANIM_DISAPPEAR.bitmap.getHeight());
                            mainWindow.queueAnimation(anim.getViewAnimation());

                            Util.debug("Added explosion animation for player's unit at " + getScreenX(unit.getX()) + ", " + getScreenY(unit.getY()));

                        }
                    }

                    for (Iterator iterator = buildings.iterator(); iterator.hasNext();) {
                        Building b = (Building) iterator.next();
                        if (b.getOwner() == i) {
                            b.setOwner(-1);
                            AnimationView anim = new AnimationView(context, Icons.ANIM_DISAPPEAR, this, getScreenX(b.getX()), getScreenY(b.getY()) - (Icons.ANIM_DISAPPEAR.bitmap.getHeight() - 40), 40, Icons.ANIM_DISAPPEAR.bitmap.getHeight());
                            mainWindow.queueAnimation(anim.getViewAnimation());
                        }
                    }
                    if (boomViews.size() > 0) {
                        Animation bulkAnim = AnimationView.getBulkAnimation((AnimationView[]) boomViews.toArray(new AnimationView[0]));
                        mainWindow.queueAnimation(bulkAnim);
                    }
                }
            }
        }

        // determine if the game is over and send the appropriate message if so
        boolean isNet = game.isNetworkGame();


        // The local player loses with no HQs left. The game is marked over, input is blocked by
        // remote mode and the defeat message is queued.
        if (myHQCount == 0) //has lost
        {
            Util.debug("Game over: LOSE");

            // stop the game from running so the user can't do anything
            game.setOver(true);
            // show game over animation
            MessageAnimation a = new MessageAnimation(context, "Defeat", Color.GRAY, this, viewHandler);
            mainWindow.queueAnimation(a);
            mainWindow.disablePause();
            //stop cursor
            setRemoteMode();
            mainWindow.setGameMode(MainWindow.GAME_MODE_NO_GAME);
            mainWindow.gameOver();


        } else if (myHQCount == totalPlayerCount) //has won
        {

            // Victory needs the local player to own as many HQs as there are player slots; with 3
            // slots that means holding 3 HQs.
            Util.debug("Game over: WIN");

            game.setOver(true);
            // show winning animation
            MessageAnimation a = new MessageAnimation(context, "Victory", COLOR[me], this,viewHandler);
            mainWindow.queueAnimation(a);
            mainWindow.disablePause();

            setRemoteMode();
            if (!isNet) {
                // Outside network games the map is marked completed, and the result decides which
                // dialog follows.
                boolean complete = mainWindow.mapCompleted(game.getMapIndex());
                if (Tactics.LITE_VERSION) {
                    tactics.showDialog(6);
                }
                // user maps have a negative index
                if (game.getMapIndex() >= 0) {
                    // if this completes the campaign
                    if (complete) {
                        tactics.showDialog(2);
                    } else {
                        tactics.showDialog(3);
                    }
                }
            }

            mainWindow.setGameMode(MainWindow.GAME_MODE_NO_GAME);
            mainWindow.gameOver();
        }
        // Once over, the shroud is lifted. Network games then either submit the final turn or
        // report the end, and local games erase their save.
        if (game.isOver()) {
            removeShroud(); // remove the shroud
            if (isNet) {
                // if it's this player's turn, send the final turn
                if (currentPlayer == me) {
                    // On the local player's own turn the game is advanced and the turn submitted.
                    // Otherwise the service is told the game ended.
                    Util.debug("Sending final turn to server.");
                    game.endTurn();
                    tactics.getBoundService().submitTurn(game, actionList);
                } else {
                    Util.debug("Game is over, remove from DB.");
                    tactics.getBoundService().gameEnded(game.getGameID());
                }
                // erase the temp save game we're always making
                tactics.eraseTempSave();
            } else {
                tactics.eraseSave(); // erase the saved game after it's over
            }
        }
    }

    /**
     * Moves the cursor onto the target and computes the preview. For a repair that is the size
     * after adding repairAmount tenths of max health, capped. For an attack it is a full combat
     * prediction kept in currentCombat.
     */
    public void setTarget(Unit currentTarget) {
        moveCursorTo(currentTarget.getX(), currentTarget.getY());
        if (repairTarget) {
            int newHealth = currentTarget.getHealth();
            int maxHealth = currentTarget.getMaxHealth();
            int healthRepaired = selectedUnit.getRepairAmount() * maxHealth / 10;
            newHealth += healthRepaired;
            if (newHealth > maxHealth)
                newHealth = maxHealth;
            // The repaired health is turned into a size, which paintDamage draws out of 10.
            currentRepairHealth = currentTarget.getSizeForHealth(newHealth);
        } else {
            currentCombat = Combat.doCombat(selectedUnit, currentTarget,
                    map[currentTarget.getY()][currentTarget.getX()], buildingMap[currentTarget.getY()][currentTarget.getX()],
                    game.getDefenceBonus(selectedUnit), game.getDefenceBonus(currentTarget), game.isNetworkGame());
        }
    }

    /**
     * Sets the header to the current player's name and money joined by " - ". A missing player
     * leaves the text unchanged, but the header is still repainted.
     */
    public void updateHeader() {
        Player current = game.getPlayer(currentPlayer);
        if (current != null) {
            String header = current.getName() + " - " + current.getMoney();
            setHeader(header);
            Util.debug("Header now: " + header);
        } else {
            Util.debug("Header not updated, player null.");
        }
        invalidateHeader();

    }

    /** Text width measurement array for the setHeader method, avoids lots of allocation. */
    float[] widths;

    /**
     * Sums the width of each character into headerWidth, lays the header out on the current side
     * and repaints it. null text gives zero width.
     */
    public void setHeader(String text) {
        Util.debug("IN setHeader Text=" + text);
        this.headerText = text;
        // compute width
        headerWidth = 0;
        if (text != null) {
            mpaint.getTextWidths(text, widths);
            for (int i = 0; i < text.length(); i++) {
                headerWidth += widths[i];
            }
        } else {
            headerWidth = 0;
        }
        Util.debug("Header width= " + headerWidth);

        // position the header on the current side
        if (!drawHeaderLeft)
            header.layout(getWidth() - headerWidth, 0, getWidth(), headerHeight);
        else
            header.layout(0, 0, headerWidth, headerHeight);
        invalidateHeader();
    }

    /**
     * Repaints the top headerTilesY tile rows as well as the header, so cells it moved off are
     * redrawn.
     */
    private void invalidateHeader() {
        invalidateTiles(0, 0, viewWidth, headerTilesY);
        header.invalidate();
    }

    public boolean isCurrentPlayerComputerOrRemote() {
        if (game.getPlayer(currentPlayer) instanceof ComputerPlayer || game.getPlayer(currentPlayer) instanceof RemotePlayer) {
            return true;
        } else {
            return false;
        }
    }

    // endX and endY are exclusive
    private void invalidateTiles(int startX, int startY, int endX, int endY) {
        for (int y = startY; y < endY; y++) {
            for (int x = startX; x < endX; x++) {
                tiles[y][x].invalidate();
            }
        }
    }

    /**
     * Moves the cursor to the first HQ of the local player in row order. It stops at that HQ even
     * when the HQ is shrouded, leaving the cursor where it was.
     */
    public void goToMyHQ() {
        for (int y = 0; y < gameHeight; y++) {
            for (int x = 0; x < gameWidth; x++) {
                if (buildingMap[y][x] != null
                        && buildingMap[y][x].getType() == Building.TYPE_HQ
                        && buildingMap[y][x].getOwner() == me) {
                    // don't show your HQ if it's shrouded
                    if (shroud && !visible[y][x])
                        Util.debug("Not showing HQ-- shrouded.");
                    else {
                        Util.debug("Showing HQ.");
                        moveCursorTo(x, y); // move the selection cursor over the HQ
                    }
                    return;
                }
            }
        }
    }

    /**
     * Same search as goToMyHQ, but for the player whose turn it is.
     */
    private void goToPlayerHQ() {
        for (int y = 0; y < gameHeight; y++) {
            for (int x = 0; x < gameWidth; x++) {
                if (buildingMap[y][x] != null
                        && buildingMap[y][x].getType() == Building.TYPE_HQ
                        && buildingMap[y][x].getOwner() == currentPlayer) {
                    // don't show the HQ if it's shrouded
                    if (shroud && !visible[y][x])
                        Util.debug("Not showing HQ-- shrouded.");
                    else {
                        Util.debug("Showing HQ.");
                        moveCursorTo(x, y); // move the selection cursor over the HQ
                    }
                    return;
                }
            }
        }
    }

    /**
     * Starts the turn of game.getCurrentPlayer(): refreshes the header, moves the cursor to that
     * player's HQ and optionally queues the turn-start message, then sets up by player type.
     */
    public void doEndTurn(boolean animate) {
        currentPlayer = game.getCurrentPlayer();
        updateHeader();
        goToPlayerHQ();
        if (animate) {
            startTurnAnimation();
        }

        Player player = game.getPlayer(currentPlayer);

        // A computer turn gets a fresh action list and starts at once, with the info panel hidden.
        if (player instanceof ComputerPlayer) {
            clearRemoteMode();
            ComputerPlayer computer = (ComputerPlayer) game.getPlayer(currentPlayer);
            GameActionList computerActions = new GameActionList(null, currentPlayer, game.getCurrentTurn());
            computer.startTurn(computerActions, game);
            hideInfoPanel();

        } else if (player instanceof RemotePlayer) {
            // disable cursor during other players turns
            Util.debug("* Waiting on remote turn.");
            // A remote turn only blocks local input until playback arrives.
            setRemoteMode();

        } else {
            Util.debug("* Ready for local turn.");
            // human player

            mainWindow.beginHumanTurn(game);


            showInfoPanel();
            // A local human turn gets a fresh actionList, and the game is saved at its start.
            actionList = new GameActionList(null, currentPlayer, game.getCurrentTurn());
            clearRemoteMode(); // turn remote mode off

            mainWindow.showTurnIcon(game);
            tactics.save();
        }
        invalidate();
    }

    /**
     * Adds money to the current player and refreshes the header.
     */
    public void givePlayerCash(int money) {
        game.getPlayer(currentPlayer).setMoney(game.getPlayer(currentPlayer).getMoney() + money);
        updateHeader();
    }

    public boolean isLocalPlayer() {
        Player p = game.getPlayer(currentPlayer);
        return p.isUser();
    }

    /**
     * Queues a message with the player's name in that player's colour. The start sound is added
     * only for player 0's turn.
     */
    private void startTurnAnimation() {

        Util.debug("IN startTurnAnimation() currentPlayer=" + currentPlayer);
        Player p = game.getPlayer(currentPlayer);
        MessageAnimation animation;

        animation = new MessageAnimation(context, p.getName(), COLOR[currentPlayer], this,viewHandler);


        // only the first player's turn start plays this sound
        if (currentPlayer == 0) {
            animation.setStartSoundID(Constants.sounds[13]);
        }
        mainWindow.queueAnimation(animation);
    }

    /**
     * Replays another player's action list through playback, stopping early if the game ends. With
     * shroud each action gets a flag for whether it shows. Then it checks the result against any
     * test game, and if the game goes on it ends the turn, signals the handler and posts
     * doPostActionList to it.
     */
    public void doActionList(GameActionList actionList, final Handler handleTurnComplete) {
        // once all the action visualizations are processed, end the turn

        // play back all the actions
        ArrayList actions = actionList.getList();
        Util.debug("in doActionLis list size=" + actions.size());
        for (int i = 0; i < actions.size(); i++) {
            if (game.isOver()) {
                Util.debug("Game over -- quit action list.");
                break;
            }
            GameAction action = (GameAction) actions.get(i);

            if (playback != null) {
                // Without shroud every action counts as visible.
                boolean visible = !shroud || action.isVisible(this.visible);
                playback.processAction(action, handleTurnComplete, visible);

                // update the shroud
                updateShroud();
            }
        }
        Util.debug("Processing finished");

        // if there's a test game state communicated, check to ensure parity
        if (actionList.getTestGame() != null) {
            // A mismatch with the expected game state is reported through mainWindow.blowout.
            boolean same = game.isSameGame(actionList.getTestGame());
            if (!same) {
                Util.debug("------------------   B L O W O U T   ---------------");
                mainWindow.blowout();
            }
        }

        // if the game is not over, perform the next turn
        if (!game.isOver()) {
            // The game is advanced here, after replay, only when it is not over.
            game.endTurn();


            Util.debug("ENDTURN: Sending.");
            // The message is queued before the runnable below, so the handler sees it first.
            handleTurnComplete.sendEmptyMessage(-9);


            // finish up on the handler's thread

            handleTurnComplete.post(  new Runnable()   {


                public void run() {


                    doPostActionList();


                    }
                    });


        }

    }



    /**
     * Starts a background thread so the notification to the multiplayer service does not run on
     * the caller's thread.
     */
    public void doPostActionList() {

        new Thread(

                new Runnable() {
                    public void run() {
                        // notify the multiplayer server that the action list has been processed
                        // (only for network games)
                        if (game.isNetworkGame() && !game.isOver()) {
                            // Reports the turn number and game state set earlier through
                            // setRemoteTurnNumber and setAfterGame.
                            Util.debug("Network game, calling remote turn over method.");
                            tactics.remoteTurnCompleted(game.getGameID(), remoteTurnNumber, afterGame);
                        }
                    }
                }

        ).start();


    }


}
