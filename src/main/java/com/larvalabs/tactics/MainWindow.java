/*
 * Root view group of the game screen: it lays out a centred game view, a full-window overlay and
 * three build menus, and routes every key and touch event according to a set of mode flags (title,
 * watch, menu, info, combat, paused). Scripted animations are queued in a FIFO that the owning
 * Tactics object steps; finished animations are removed and ended here, and a waiting thread is
 * woken once the queue drains. Combat can start on the calling thread through startCombat, or from
 * another thread through runCombat, which hands setup and teardown to a Handler and polls a
 * volatile flag until each is done. setGameView must run before input or animation stepping,
 * because those paths use the game view without a null check.
 */
package com.larvalabs.tactics;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.larvalabs.sidekick.Util;
import com.larvalabs.tactics.ui.Animation;
import com.larvalabs.tactics.ui.BorderContainer;
import com.larvalabs.tactics.ui.CombatView;
import com.larvalabs.tactics.ui.FadeAnimation;
import com.larvalabs.tactics.ui.GameMenu;
import com.larvalabs.tactics.ui.GameMenuItem;
import com.larvalabs.tactics.ui.GameView;
import com.larvalabs.tactics.ui.Icons;
import com.larvalabs.tactics.ui.MenuListener;
import com.larvalabs.tactics.ui.MoveAnimation;
import com.larvalabs.tactics.ui.TargetAnimation;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/*
 * The root viewgroup of the entire application, hosts the Game and Combat views.
 * Also handles application lifecycle callbacks from the main Activity.
 */

public class MainWindow extends ViewGroup implements MenuListener, KeyEvent.Callback, GestureDetector.OnGestureListener {

    /**
     * FIFO of Animation objects; the head is the one being stepped. Queue, peek, clear and dequeue
     * lock this object while touching it, and waitForAnimations waits on the same monitor until it
     * empties.
     */
    private LinkedList animationQueue;
    /**
     * Pixel position of the game view inside this window, set in onLayout; touch coordinates
     * subtract it before being divided into tiles.
     */
    private int gameViewOffsetX;
    private int gameViewOffsetY;

    /**
     * Tile under the finger at the last down or move event; handleMove measures each drag step
     * from here, and it is set back to -1 once a drag scroll completes.
     */
    private int startMoveX = -1;
    private int startMoveY = -1;
    /**
     * Running total of the scroll actually applied during the current drag; on ACTION_UP it moves
     * the cursor by the same amount and is reset to 0.
     */
    private int amountMoveX = 0;
    private int amountMoveY = 0;
    /**
     * Set once a drag crosses a tile boundary, so ACTION_UP ends the scroll instead of being
     * treated as a tap.
     */
    private boolean didScrollMapByTouch = false;
    /**
     * Marks that a long press just opened the detail panel, so the ACTION_UP of that same touch
     * does not close it again.
     */
    private boolean longPressThisEvent = false;

    /**
     * Starts true; while set, touch, the centre key and the info keys are ignored. queueAnimation
     * sets it, an emptied queue clears it, and setTitleScreenMode copies the title flag into it.
     */
    private boolean watchMode = true;
    private boolean remoteMode = false;
    /**
     * True while currentMenu is shown; the d-pad then drives the menu and a tap or back cancels
     * it.
     */
    private boolean menuMode = false;
    private boolean combatMode = false;
    /**
     * True while the detail panel is shown; a d-pad press, a tap or back closes the panel instead
     * of doing its usual action.
     */
    private boolean infoMode = false;

    public static final int GAME_MODE_NO_GAME = 0;
    public static final int GAME_MODE_ACTIVE_GAME = 1;
    public static final int GAME_MODE_PAUSED_GAME = 2;

    // Handler message codes
    private static final int MSG_CLEAR_COMBAT_VIEW = -84;
    private static final int MSG_POST_COMBAT = -96;

    /**
     * Starts as an active game; only PAUSED changes what input is accepted and what the overlay
     * draws.
     */
    private int gameMode = GAME_MODE_ACTIVE_GAME;

    /**
     * While set, the overlay draws the splash screen and buttonPressed does nothing.
     */
    private boolean titleScreenMode = true;

    /**
     * Non-null only between setupCombat and the clear message or endCombat; combatViewParent is
     * the bordered wrapper that is actually added to the game view.
     */
    private CombatView combatView = null;
    private View combatViewParent = null;

    /**
     * Set by a back key-down with repeat count 0 and consumed by the matching key-up, so a back
     * release acts only after a press this view saw.
     */
    private boolean trackingBackButton = false;

    /**
     * The menu shown most recently; showMenu replaces it, and hideMenu and the d-pad act on it
     * whatever menu they are given.
     */
    private GameMenu currentMenu;

    // Click
    float newX = 0;
    /**
     * Tile the cursor was last moved to by a tap. Locals with the same names in handleMove,
     * handleTouchEvent and onTouchEvent shadow these fields.
     */
    float newY = 0;

    private Tactics tactics;
    private GestureDetector gestureDetector;

    /**
     * Build menus filled in the constructor by unit group; setGameView re-adds them after the game
     * view so they draw above it.
     */
    private GameMenu factoryMenu;
    private GameMenu boatMenu;
    private GameMenu spaceshipMenu;
    private GameView gameView;
    private boolean showCombat = true;
    Context context;
    /**
     * Full-window child added after the game view, so it draws on top; it paints the fade, title
     * and pause layers.
     */
    OverlayView overlayView;

    // Synchronization
    volatile boolean waitingForCombat = true;
    /**
     * A no-argument Handler binds to the Looper of the thread that constructs this window, so the
     * view changes below run on that thread and not on the thread that called runCombat.
     */
    Handler combatHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Teardown after runCombat: hide and detach the wrapper, drop the combat references,
            // leave combat mode and repaint the overlay.
            if (msg.what == MSG_CLEAR_COMBAT_VIEW) {
                combatViewParent.setVisibility(INVISIBLE);
                gameView.removeView(combatViewParent);
                combatMode = false;
                combatView = null;
                combatViewParent = null;
                overlayView.invalidate();
            } else if (msg.what == MSG_POST_COMBAT) {
                // Builds the combat view with notifyWhenDone false; runCombat then drives it on
                // its own thread.
                CombatRequest request = (CombatRequest) msg.obj;
                setupCombat(request.attacker, request.attackerTerrain, request.attackerBuilding, request.defender,
                                request.defenderTerrain, request.defenderBuilding, request.combat, false, request.game);
            }
            // Cleared after either branch, which releases whichever poll loop in runCombat is
            // waiting.
            waitingForCombat = false;
        }
    };

    /**
     * Carries the setupCombat arguments from runCombat's thread to the handler inside Message.obj.
     */
    public class CombatRequest {
        Unit attacker;
        Building attackerBuilding;
        int attackerTerrain;
        Unit defender;
        Building defenderBuilding;
        int defenderTerrain;
        Combat combat;
        Game game;
    }

    /**
     * Transparent layer the size of the window that paints the fade bitmap, the splash screen and
     * the pause screen above the game view.
     */
    public class OverlayView extends View {

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float[] textSizes = new float[40];
        int len = 0;

        public OverlayView(Context context) {
            super(context);
        }

        @Override
        public void onDraw(Canvas pen) {
            try {
                // A FadeAnimation's bitmap is stretched over the whole window,
                // beneath the title or pause overlay.
                if (peekAnimation() != null && peekAnimation().getType() == Animation.TYPE_FADE) {
                    FadeAnimation fade = (FadeAnimation) peekAnimation();
                    Bitmap fadeMap = fade.getBitmap();
                    fillWithDrawable(pen, new BitmapDrawable(fadeMap));
                }
                // The title screen takes precedence over the pause screen. The splash is centred:
                // a 480-pixel-wide view with a 320-pixel-wide drawable gives x = (480 - 320) / 2 =
                // 80.
                if (titleScreenMode) {
                    Util.debug("In title");
                    Util.debug("*********************************");
                    Drawable drawable = getResources().getDrawable(R.drawable.splashscreen);
                    int x = (getWidth() - drawable.getIntrinsicWidth()) / 2;
                    int y = (getHeight() - drawable.getIntrinsicHeight()) / 2;
                    drawable.setBounds(x, y,
                            drawable.getIntrinsicWidth() + x,
                            drawable.getIntrinsicHeight() + y);
                    drawable.draw(pen);
                    String text = "Press Menu to Start";
                    Util.paintTextInGreySquare(pen, text, 116, 205, Constants.DIALOG_FONT);
                } else if (gameMode == GAME_MODE_PAUSED_GAME) {
                    // Paused: a full-window fade drawable, then the message centred relative to
                    // the game view.
                    fillWithDrawable(pen, getResources().getDrawable(R.drawable.fade3));
                    String text = "Paused - Press Menu to Resume";
                    Util.paintTextInGreySquare(pen, text, Util.Location.CENTER, gameView, Constants.DIALOG_FONT);
                }

            } catch (Exception e) {
                Util.debug("error in OverlayView onDraw:" + e.toString());
                Util.debug("error in OverlayView onDraw:", e);
            }
        }
    }

    public void showTurnIcon(Game game) {
    }


    /**
     * Builds the animation queue and menus. The view has not been laid out yet, so getHeight() is
     * 0 for each menu made here.
     */
    public MainWindow(Context context, Tactics tactics) {
        super(context);
        Util.debug("In MainWindow Constructor");

        try {
            this.tactics = tactics;
            this.context = context;
            animationQueue = new LinkedList();
            // A failure here is only logged; currentMenu stays null and construction goes on.
            try {
                currentMenu = new GameMenu(context, getHeight(), this, this);
            } catch (Exception e) {
                Util.debug("Exception in creategamemenu  " + e.toString());
            }
            ArrayList factoryList = new ArrayList();
            ArrayList boatList = new ArrayList();
            ArrayList spaceshipList = new ArrayList();
            // Each unit index i becomes one item whose id is i, later used to index Unit.COST and
            // passed to buyUnit. GROUP_BOAT goes to the boat menu, GROUP_SPACESHIP to the
            // spaceship menu, and every other group to the factory menu. Items start disabled;
            // showBuildMenu enables them.
            for (int i = 0; i < Unit.NAMES.length; i++) {
                GameMenuItem item = new GameMenuItem(Unit.NAMES[i], "" + Unit.COST[i], Icons.getUnit(i, true).bitmap, i, false);
                if (Unit.GROUP[i] == Unit.GROUP_BOAT) {
                    boatList.add(item);
                } else if (Unit.GROUP[i] == Unit.GROUP_SPACESHIP) {
                    spaceshipList.add(item);
                } else {
                    factoryList.add(item);
                }
            }
            factoryMenu = new GameMenu(context, getHeight(), this, this);
            factoryMenu.setItems(factoryList);
            boatMenu = new GameMenu(context, getHeight(), this, this);
            boatMenu.setItems(boatList);
            spaceshipMenu = new GameMenu(context, getHeight(), this, this);
            spaceshipMenu.setItems(spaceshipList);
        } catch (Exception e) {
            Util.debug("Exception in MainWindow->" + e.toString());
        }
        Util.debug("Exiting MainWindow Constructor");

        // Focusable so key events reach this view; setWillNotDraw(false) lets the group's own
        // onDraw run, which a ViewGroup skips by default.
        setFocusable(true);
        overlayView = new OverlayView(context);
        // The listener methods below return false, so this detector acts only through onLongPress.
        gestureDetector = new GestureDetector(this);
        setWillNotDraw(false);

    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {

        Util.debug("in viewgroup layout");
        if (overlayView != null) {
            overlayView.layout(0, 0, getWidth(), getHeight());
        }

        if (gameView != null) {
            int gvWidth = Math.min(gameView.getGameWidth() * Constants.TILE_SIZE, Constants.VIEW_TILE_WIDTH
                    * Constants.TILE_SIZE);
            int gvHeight = Math.min(gameView.getGameHeight() * Constants.TILE_SIZE, Constants.VIEW_TILE_HEIGHT
                    * Constants.TILE_SIZE);
            Util.debug("Setting game view size to " + gvWidth + ", " + gvHeight);
            gameViewOffsetX = (getWidth() - gvWidth) / 2;
            gameViewOffsetY = (getHeight() - gvHeight) / 2;
            gameView.layout(gameViewOffsetX, gameViewOffsetY, gameViewOffsetX + gvWidth,
                    gameViewOffsetY + gvHeight);
        }
        Util.debug("exit viewgroup layout");
    }

    @Override
    protected void onDraw(Canvas canvas) {
    }

    protected void onDeactivate() {
    }

    /**
     * Pauses through Tactics every time; no enable flag is checked here.
     */
    public void pauseIfEnabled() {
        tactics.pause();
    }

    public void disablePause() {
    }

    public void enablePause() {
    }

    public boolean isPaused() {
        return gameMode == GAME_MODE_PAUSED_GAME;
    }

    public int getGameMode() {
        return gameMode;
    }

    /**
     * postInvalidate rather than invalidate, so this may be called from a non-UI thread; the
     * overlay then redraws the pause screen or removes it.
     */
    public void setGameMode(int gameMode) {
        Util.debug("in setGameMode gamemode" + gameMode);
        this.gameMode = gameMode;
        overlayView.postInvalidate();
    }

    public boolean isWatchMode() {
        return watchMode;
    }

    public void setWatchMode(boolean watchMode) {
        this.watchMode = watchMode;
    }

    public boolean isTitleScreenMode() {
        return titleScreenMode;
    }

    /**
     * Watch mode follows the title flag, so input stays blocked on the title screen and becomes
     * available when it is left.
     */
    public void setTitleScreenMode(boolean titleScreenMode) {
        this.titleScreenMode = titleScreenMode;
        watchMode = titleScreenMode;
    }

    public boolean isRemoteMode() {
        return remoteMode;
    }

    public void setRemoteMode(boolean remoteMode) {
        this.remoteMode = remoteMode;
    }

    public boolean isCombatMode() {
        return combatMode;
    }

    public boolean isMenuMode() {
        return menuMode;
    }

    /**
     * Replaces the hosted game view and rebuilds the child order. Later children draw on top, so
     * the overlay and menus are re-added after the new game view.
     */
    public void setGameView(GameView gameView) {
        Util.debug("In setGameView()");
        // Remove old gameView if necessary.
        if (this.gameView != null) {
            removeView(this.gameView);
        }
        // Removing before adding keeps each of these children present once when a new game view
        // replaces an old one.
        removeView(factoryMenu);
        removeView(boatMenu);
        removeView(spaceshipMenu);
        removeView(overlayView);
        // Add new gameView
        this.gameView = gameView;
        addView(gameView);
        gameView.requestLayout();
        gameView.updateHeader();
        addView(overlayView);
        // Laid out now so it covers the window before the next onLayout pass.
        overlayView.layout(0, 0, getWidth(), getHeight());
        overlayView.setVisibility(VISIBLE);
        addView(factoryMenu);
        addView(boatMenu);
        addView(spaceshipMenu);

        // Set modes.
        remoteMode = false;
        menuMode = false;
        combatMode = false;
        infoMode = false;
        gameMode = GAME_MODE_ACTIVE_GAME;
        overlayView.invalidate();

        Util.debug("In setGameView()");
    }

    public void processActionList(Game game, GameActionList actionList, boolean computerPlayer) {
        tactics.processActionList(game, actionList, computerPlayer);
    }

    /**
     * The item id is the unit index, bought at the current cursor tile.
     */
    public void menuItemSelected(GameMenu menu, GameMenuItem item) {
        Util.debug("Menu item pressed: " + item);
        gameView.buyUnit(item.id, gameView.getCursorX(), gameView.getCursorY());
        gameView.processBuyUnit(item.id);
    }

    public void menuCancelled(GameMenu menu) {
        Util.debug("Menu cancelled.");
    }

    public void showMenu(GameMenu menu) {
        // If already a menu up, hide it.
        if (menuMode) {
            currentMenu.setVisibility(INVISIBLE);
        }

        Util.debug("in showmenu " + menu.toString());
        currentMenu = menu;
        menuMode = true;
        menu.setVisibility(VISIBLE);
    }

    public void hideMenu(GameMenu menu) {
        // Hides currentMenu whatever menu is passed in.
        currentMenu.setVisibility(INVISIBLE);
        menuMode = false;
    }

    public void showBuildMenu(GameMenu menu, int funds, int player) {
        // An item is enabled when its cost is at most funds: with funds 300, a unit costing 300 is
        // enabled and one costing 350 is not. The icon offset grows with the player index, so
        // player 2 gives 80.
        List items = menu.getItems();
        for (int i = 0; i < items.size(); i++) {
            GameMenuItem item = (GameMenuItem) items.get(i);
            item.enabled = (Unit.COST[item.id]) <= funds;
        }
        menu.centerMenu(this);
        menu.setIconYOffset(player * 40);
        showMenu(menu);
    }

    public void showFactoryMenu(int funds, int player) {
        showBuildMenu(factoryMenu, funds, player);
    }

    public void showBoatMenu(int funds, int player) {
        showBuildMenu(boatMenu, funds, player);
    }

    public void showSpaceshipMenu(int funds, int player) {
        showBuildMenu(spaceshipMenu, funds, player);
    }

    public void pauseIfNecessary() {
        // Only watch or combat mode leads to a pause.
        if (watchMode || combatMode) setGameMode(GAME_MODE_PAUSED_GAME);
    }

    /**
     * Returning false from these callbacks leaves the gesture unconsumed, so onTouchEvent still
     * handles the raw event.
     */
    public boolean onDown(MotionEvent motionEvent) {
        return false;
    }

    public void onShowPress(MotionEvent motionEvent) {
    }

    public boolean onSingleTapUp(MotionEvent motionEvent) {
        return false;
    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    /**
     * Uses the tile from the last ACTION_DOWN plus the view origin to get a map tile. If that tile
     * is visible and a panel is shown, it enters info mode and marks this touch so its release is
     * ignored.
     */
    public void onLongPress(MotionEvent motionEvent) {
        Util.debug("GestureDetector: Long Press");
        Util.debug("SMX: " + startMoveX + ", SMY: " + startMoveY);
        gameView.moveCursorTo(startMoveX + gameView.getViewX(), startMoveY + gameView.getViewY());
        if (gameView.isVisible(startMoveX + gameView.getViewX(), startMoveY + gameView.getViewY())) {
            if (gameView.showDetailPanel()) {
                longPressThisEvent = true;
                infoMode = true;
            }
        }
    }

    public GameView getGameView() {
        return gameView;
    }

    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }


    public void removeGameView() {
        removeView(gameView);
        gameView = null;
    }

    private void fillWithDrawable(Canvas pen, Drawable drawable) {
        // Stretches the drawable over 0..getRight() and 0..getBottom() of the canvas.
        drawable.setBounds(0, 0, getRight(), getBottom());
        drawable.draw(pen);
    }

    synchronized public void clearAnimationQueue() {
        // notify wakes one thread in waitForAnimations, which sees the empty queue and returns.
        animationQueue.clear();
        notify();
    }

    synchronized public void queueAnimation(Animation a) {
        Util.debug("In queueAnimation size=" + animationQueue.size());
        // Queuing always enters watch mode; the watch timer in Tactics is started only when the
        // game is not paused.
        animationQueue.addLast(a);
        setWatchMode(true);
        if (gameMode != GAME_MODE_PAUSED_GAME) {
            tactics.startWatchAnimation();
        }
        Util.debug("Exit queueAnimation ");
    }

    public synchronized void waitForAnimations() {
        // Returns once dequeueAnimation or clearAnimationQueue leaves the queue empty; an
        // interrupt ends the wait early and may leave animations pending.
        while (!animationQueue.isEmpty()) {
            try {
                wait();
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    public synchronized Animation peekAnimation() {
        return animationQueue.isEmpty() ? null : (Animation) animationQueue.getFirst();
    }

    public boolean hasAnimations() {
        return !animationQueue.isEmpty();
    }

    public void dequeueAnimation() {
        // The head is removed under the lock, but watchAnimationEnded runs without holding it, so
        // other threads can queue or peek meanwhile. notify then lets a waiter re-check, and an
        // empty queue leaves watch mode and stops the timer.
        Animation ended = null;
        synchronized (this) {
            if (!animationQueue.isEmpty()) {
                ended = (Animation) animationQueue.removeFirst();
            }
        }
        if (ended != null) {
            watchAnimationEnded(ended);
            synchronized (this) {
                notify();
            }
        }
        synchronized (this) {
            if (animationQueue.isEmpty()) {
                setWatchMode(false);
                tactics.stopWatchAnimation();
            }
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only back is tracked here; a repeat count of 0 keeps auto-repeats of a held key from
        // re-arming it.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            trackingBackButton = true;
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Returning false leaves the menu key unhandled by this view.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return false;
        }
        try {
            if (keyCode == KeyEvent.KEYCODE_BACK && trackingBackButton) {
                Util.debug("*** Calling on backPressed");
                trackingBackButton = false;
                return onBackPressed();
            }

            // Stop tracking back while a computer or remote player is moving.
            if (gameView.isCurrentPlayerComputerOrRemote()) {
                trackingBackButton = false;
            }

            // In menu mode the d-pad calls the menu's own move methods, and any other mode moves
            // the cursor one tile.
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (menuMode) moveDown(10);
                    else moveDown(1);
                    return true;
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (menuMode) moveUp(10);
                    else moveUp(1);
                    return true;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (menuMode) moveLeft(10);
                    else moveLeft(1);
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (menuMode) moveRight(10);
                    else moveRight(1);
                    return true;
                // Toggles the detail panel, only when not watching, not in a menu and not paused.
                case KeyEvent.KEYCODE_I:
                case KeyEvent.KEYCODE_X:
                case KeyEvent.KEYCODE_Z:
                    if (!watchMode && !menuMode && gameMode != GAME_MODE_PAUSED_GAME) {
                        if (infoMode) {
                            endInfoMode();
                        } else {
                            if (gameView.showDetailPanel()) {
                                infoMode = true;
                            }
                        }
                    }
                    return true;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    // The centre key selects unless watching or paused.
                    if (!watchMode && gameMode != GAME_MODE_PAUSED_GAME) {
                        buttonPressed();
                    }
                    return true;
            }
        } catch (Exception e) {
            Util.debug("Error handling keycode:", e);
        }
        return true;
    }

    public boolean onBackPressed() {
        Util.debug("Back button pressed.");
        // The order of these checks decides what back does. For example, when paused with a menu
        // open it asks to exit instead of closing the menu. With no menu, panel, combat or watch
        // active, it cancels the pending action and asks to exit only if there was nothing to
        // cancel.
        if (gameMode == GAME_MODE_PAUSED_GAME) {
            checkIfReallyExit();
        } else if (menuMode) {
            hideMenu(currentMenu);
            currentMenu.menuCancelled();
        } else if (infoMode) {
            endInfoMode();
        } else if (gameView.isCurrentPlayerComputerOrRemote() && combatMode) {
            // Do nothing here.
        } else if (combatMode) {
            endCombat();
        } else if (watchMode) {
            checkIfReallyExit();
        } else {
            // Game mode
            if (!gameView.cancelAction()) {
                checkIfReallyExit();
            }
        }
        return true;
    }

    private void moveRight(int amount) {
        // All four move helpers share one order: menu first; in info mode, close the panel without
        // moving; otherwise move the cursor.
        if (menuMode) {
            currentMenu.moveRight();
        } else if (infoMode) {
            endInfoMode();
        } else {
            gameView.moveCursorBy(amount, 0);
        }
    }

    public void gameOver() {
        tactics.eraseSave();
    }

    public void beginHumanTurn(Game game) {
    }

    private void moveLeft(int amount) {
        if (menuMode) {
            currentMenu.moveLeft();
        } else if (infoMode) {
            endInfoMode();
        } else {
            gameView.moveCursorBy(-amount, 0);
        }
    }

    private void moveDown(int amount) {
        if (menuMode) {
            currentMenu.moveDown();
        } else if (infoMode) {
            endInfoMode();
        } else {
            gameView.moveCursorBy(0, amount);
        }
    }

    private void moveUp(int amount) {
        if (menuMode) {
            currentMenu.moveUp();
        } else if (infoMode) {
            endInfoMode();
        } else {
            gameView.moveCursorBy(0, -amount);
        }
    }

    public void setInfoMode() {
        infoMode = true;
    }

    /**
     * Converts pixels to cells by dividing by TILE_SIZE and scrolls against the finger.
     * Example: start cell 3, finger now at x=200 gives cell 5, so movex is -2. Only the scroll
     * actually applied is added to amountMoveX/Y.
     */
    public void handleMove(float x, float y) {


        // The float-to-int cast truncates toward zero, so points up to one tile left of or above
        // the game view also map to tile 0.
        int newY = (int) (y / Constants.TILE_SIZE);
        int newX = (int) (x / Constants.TILE_SIZE);

        int movex = -(newX - startMoveX);
        int movey = -(newY - startMoveY);
        boolean didTryToMove = !(movex == 0 && movey == 0);
        if (didTryToMove) {
            didScrollMapByTouch = true;
        }
        Util.debug("Trying to move by " + movex + ", " + movey);
        Point movedAmt = gameView.scrollByAmount(movex, movey);
        Util.debug("--Actually moved " + movedAmt.x + ", " + movedAmt.y);
        // The map may scroll less than requested at its edge; only the returned amount is added to
        // the running totals.
        amountMoveX += movedAmt.x;
        amountMoveY += movedAmt.y;

        // Moving the reference to the new tile makes each move event scroll only by the change
        // since the previous one.
        startMoveX = newX;
        startMoveY = newY;

    }

    public void handleTouchEvent(float x, float y) {
        // A tap cancels an open menu. Otherwise, unless watching or in combat, a tap on a
        // different tile moves the cursor there, and a tap on the cursor's tile acts like the
        // centre key unless paused or showing the panel.
        int newX = (int) (x / Constants.TILE_SIZE);
        int newY = (int) (y / Constants.TILE_SIZE);
        if (menuMode) {
            hideMenu(currentMenu);
            currentMenu.menuCancelled();
        } else if (!watchMode && !combatMode) {
            if (newX != gameView.getCurX() || newY != gameView.getCurY()) {
                gameView.moveCursorBy(newX - gameView.getCurX(), newY - gameView.getCurY());
                this.newX = newX;
                this.newY = newY;
            } else {
                if (!watchMode && gameMode != GAME_MODE_PAUSED_GAME && !infoMode) {
                    buttonPressed();
                }
            }
        }
    }

    /**
     * Synchronized on the same monitor as the animation queue. All touches are ignored while
     * watching or in combat. With every listener callback returning false, each event also reaches
     * the switch below.
     */
    synchronized public boolean onTouchEvent(MotionEvent event) {
        if (watchMode || combatMode) return true;
        if (gestureDetector.onTouchEvent(event)) {
            // Consume.
        } else {
            // Coordinates relative to the game view, matching the tiles used by handleMove and
            // handleTouchEvent.
            float x = event.getX() - gameViewOffsetX;
            float y = event.getY() - gameViewOffsetY;
            if (gameView.isCurrentPlayerComputerOrRemote()) {
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    int newX = (int) (x / Constants.TILE_SIZE);
                    int newY = (int) (y / Constants.TILE_SIZE);
                    Util.debug("  This is the start of the move: " + newX + ", " + newY);
                    startMoveX = newX;
                    startMoveY = newY;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!menuMode && !infoMode) {
                        handleMove(x, y);
                        invalidate();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // When the panel is open, the release of the long press that opened it is
                    // swallowed and any later release closes the panel. After a drag, the cursor
                    // follows the scrolled amount without scrolling again, and the drag state
                    // resets.
                    if (!infoMode) {
                        if (didScrollMapByTouch) {
                            Util.debug("Completed touch scrolling: " + amountMoveX + ", " + amountMoveY);
                            didScrollMapByTouch = false;
                            gameView.moveCursorByAmountNoScroll(amountMoveX, amountMoveY);
                            startMoveX = -1;
                            startMoveY = -1;
                            amountMoveX = 0;
                            amountMoveY = 0;
                        } else {
                            Util.debug("No movement, so process touch.");
                            handleTouchEvent(x, y);
                        }
                    } else {
                        if (longPressThisEvent) {
                            longPressThisEvent = false;
                        } else {
                            endInfoMode();
                        }
                    }
                    break;
            }
        }
        return true;
    }

    private void checkIfReallyExit() {
        // Uses the Tactics activity as dialog context; OK finishes it and Cancel just closes the
        // dialog.
        new AlertDialog.Builder(tactics).setIcon(R.drawable.icon).setTitle(
                "Exit Game?").setMessage("Do you want to exit the game?").setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        tactics.finish();

                    }
                }).setNegativeButton("Cancel", null).create().show();
    }

    private void endInfoMode() {
        gameView.hideDetailPanel();
        infoMode = false;
    }

    public void buttonPressed() {
        Util.debug("In Button Pressed");
        // Ignored on the title screen. In a menu, the menu is hidden only when it accepts the
        // press, and its listeners are dispatched after menuMode is already false.
        if (!titleScreenMode) {
            if (menuMode) {
                if (currentMenu.buttonPressed()) {
                    currentMenu.setVisibility(INVISIBLE);
                    menuMode = false;
                    currentMenu.dispatchToListeners();

                }
            } else {
                if (infoMode) {
                    endInfoMode();
                } else {
                    gameView.select();
                }
            }
            Util.debug("Exit Button Pressed");
        }
    }


    public void suspend() {
    }

    public void resume() {

    }

    public void stepAnimation() {
        // Each tick goes to the combat view during combat and to the game view otherwise.
        if (combatMode) {
            if (gameView != null) {
                combatView.stepAnimation();
            }
        } else {
            if (gameView != null) {
                gameView.stepAnimation();
            }
        }
    }

    public void stepWatchAnimation() {
        // Look at the top of the queue.
        Animation animation = peekAnimation();
        // There is something to step.
        if (animation != null) {
            // If not started, call started.
            if (!animation.isStarted()) {
                boolean ready = watchAnimationStarted(animation);
                animation.setStarted(ready);
            }
            // Call step and check for false to pull next off.
            boolean gotFrame = false;
            while (!gotFrame) {
                gotFrame = animation.step();
                if (!gotFrame) {
                    dequeueAnimation();
                    animation = peekAnimation();
                    // If watch mode is done, then we're done.
                    if (animation == null) {
                        setWatchMode(false);
                        overlayView.invalidate();
                        return;
                    }
                } else {
                    if (animation.getType() == Animation.TYPE_UNIT_MOVE) {
                        gameView.stepMove((MoveAnimation) animation);
                    } else if (animation.getType() == Animation.TYPE_TARGET) {
                        TargetAnimation ta = (TargetAnimation) animation;
                        // Target frames are slowed five times for the game view: frame 12 gives
                        // step 2.
                        gameView.stepTarget(ta.getAttacker(), ta.getTarget(), ta.getFrame() / 5);
                    } else if (animation.getType() != Animation.TYPE_PAUSE && animation.getType() != Animation.TYPE_VIEW) {
                        overlayView.invalidate();
                    }
                }
            }
        }
    }

    public boolean watchAnimationStarted(Animation animation) {
        // Returns false, with no other effect, when the animation reports it cannot start yet.
        boolean readyToStart = animation.start();

        if (!readyToStart) {
            return false;
        }

        // A MoveAnimation's unit is handed to the game view while it moves.
        if (animation.getType() == Animation.TYPE_UNIT_MOVE) {
            MoveAnimation ma = (MoveAnimation) animation;
            gameView.setAnimatingUnit(ma.getAnimatingUnit());
        }
        return true;
    }

    /**
     * A TargetAnimation that is not user-driven clears the target display with frame -1. Combat
     * then starts only for the local player.
     */
    public void watchAnimationEnded(Animation animation) {
        // The animation is stopped before the game view is told the move or target has ended.
        animation.stop();
        if (animation.getType() == Animation.TYPE_UNIT_MOVE) {
            gameView.moveEnded();
        } else if (animation.getType() == Animation.TYPE_TARGET) {
            TargetAnimation ta = (TargetAnimation) animation;
            if (!ta.isUser()) {
                gameView.stepTarget(null, null, -1);
            }
            if (gameView.isLocalPlayer()) {
                gameView.startCombat();
            }
        }
    }

    public void stepCursorAnimation() {
        // Drives the menu's animation while a menu is up, and the map cursor otherwise.
        if (menuMode) {
            if (currentMenu != null) {
                currentMenu.stepAnimation();
            }
        } else if (gameView != null) {
            gameView.stepCursorAnimation();
        }
    }

    public boolean isShowCombat() {
        return showCombat;
    }

    public void setShowCombat(boolean showCombat) {
        this.showCombat = showCombat;
    }

    /**
     * Runs combat on the calling thread: setup with notifyWhenDone true, then runCombat on the
     * view itself.
     */
    public void startCombat(Unit attacker, int attackerTerrain, Building attackerBuilding, Unit defender,
                            int defenderTerrain, Building defenderBuilding, Combat combat, Game game) {
        Util.debug("In Start Combat");
        setupCombat(attacker, attackerTerrain, attackerBuilding, defender, defenderTerrain, defenderBuilding,
                    combat, true, game);
        combatView.runCombat();
        overlayView.invalidate();
        Util.debug("Exit Start Combat");
    }

    private void setupCombat(Unit attacker, int attackerTerrain, Building attackerBuilding, Unit defender,
                             int defenderTerrain, Building defenderBuilding, Combat combat, boolean notifyWhenDone, Game game) {
        Util.debug("In setupCombat");
        combatView =
                new CombatView(context, attacker, attackerTerrain, attackerBuilding, defender, defenderTerrain,
                               defenderBuilding, combat, this, notifyWhenDone, game);

        combatViewParent = new BorderContainer(context, combatView, 1, Color.GRAY);

        int x = (gameView.getWidth() - combatViewParent.getWidth()) / 2;
        int y = (gameView.getHeight() - combatViewParent.getHeight()) / 2;
        Util.debug("CombatView Xl=" + x + "  Yl=" + y + " Xr=" + combatViewParent.getWidth() + "  Yr" +
                   combatViewParent.getHeight());
        gameView.addView(combatViewParent);
        combatViewParent.layout(x, y, combatViewParent.getWidth() + x, combatViewParent.getHeight() + y);
        combatViewParent.setVisibility(VISIBLE);
        combatMode = true;

        Util.debug("Exit setupCombat");
    }

    /**
     * Must be called off the handler's thread: the poll loops wait for handleMessage, which cannot
     * run on a thread stuck sleeping here. The combat runs on this thread between the setup and
     * teardown handshakes, each polled every 10 ms.
     */
    public void runCombat(Unit attacker, int attackerTerrain, Building attackerBuilding, Unit defender,
                          int defenderTerrain, Building defenderBuilding, Combat combat, Game game) {
        CombatRequest request = new CombatRequest();
        request.attacker = attacker;
        request.attackerBuilding = attackerBuilding;
        request.attackerTerrain = attackerTerrain;
        request.combat = combat;
        request.defender = defender;
        request.defenderTerrain = defenderTerrain;
        request.defenderBuilding = defenderBuilding;
        request.game = game;
        Message msg = new Message();
        msg.obj = request;
        msg.what = MSG_POST_COMBAT;

        Util.debug("In runCombat");
        waitingForCombat = true;
        combatHandler.sendMessage(msg);
        while (waitingForCombat) {                    // wait for combat to be setup
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Util.debug("Interruped.", e);
            }
        }
        combatView.run();
        // Reset before sending, so the second poll cannot see the false left by the setup message.
        waitingForCombat = true;
        combatHandler.sendEmptyMessage(MSG_CLEAR_COMBAT_VIEW);
        while (waitingForCombat) {                    // wait for combat view to be removed
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Util.debug("Interruped.", e);
            }
        }
    }


    public void endCombat() {

        if (combatView == null) {
            Util.debug("CombatView is null, cancelling end combat calls.");
        } else {
            combatView.setCancel(true);
            if (combatViewParent != null) {
                combatViewParent.setVisibility(INVISIBLE);
                gameView.removeView(combatViewParent);
            } else {
                Util.debug("WARNING: combatViewParent already null?");
            }
            combatMode = false;
            combatView = null;
            combatViewParent = null;
            gameView.doCombat();
        }
    }

    public void blowout() {
        tactics.dumpAllActions();
    }

    public boolean mapCompleted(int mapIndex) {
        tactics.mapCompleted(mapIndex);
        // True for the last campaign map: with 5 map refs, only index 4 returns true.
        return mapIndex == Constants.MAP_REFS_CAMPAIGN.length - 1;
    }

    public void showHelp() {
        tactics.showHelp();
    }

    public void stopCurrentGame() {
        Util.debug("Stop game called, setting to over.");
        if (gameView != null) {
            // Marks the hosted game over before clearing the view; without a game view it does
            // nothing.
            gameView.getGame().setOver(true);
            gameView.clear();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        Util.debug("FOCUS CHANGE: " + hasWindowFocus);
        // Focus loss pauses only an active, unpaused game. Each focus gain, including a return
        // from a dialog, unpauses and refreshes the games list before the superclass call.
        if (!hasWindowFocus && !isPaused() && gameMode == GAME_MODE_ACTIVE_GAME) {
            Util.debug("Pausing game due to focus loss.");
            tactics.pause();
        } else if (hasWindowFocus) {
            Util.debug("Unpausing due to focus gain.");
            tactics.unpause();
            tactics.gamesUpdated();
        }
        super.onWindowFocusChanged(hasWindowFocus);
    }
}
