/*
 * Hosts the game screen and routes all game starts, saves and multiplayer playback through one
 * Activity. onCreate builds a MainWindow showing the title-screen map, binds GameService (full
 * package only) and creates a UI-thread Handler whose messages from playback threads reach
 * handleGameMessage. Every game, whether picked, resumed or networked, passes through startGame,
 * which rebuilds the GameView and saves at once. A network turn is played on a worker thread by
 * playRemoteTurn; remoteTurnCompleted marks it OLD and posts back to the UI thread to look up the
 * next turn, and gamesUpdated from the service restarts that chain. Two self-reposting Runnables
 * drive the cursor/terrain and watch animations.
 */
package com.larvalabs.tactics;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.larvalabs.sidekick.Util;
import com.larvalabs.sidekick.util.Base64;
import com.larvalabs.sidekick.util.GameSounds;
import com.larvalabs.tactics.ai.ComputerPlayer;
import com.larvalabs.tactics.network.Database;
import com.larvalabs.tactics.network.GameTurnMessage;
import com.larvalabs.tactics.network.GameUpdateListener;
import com.larvalabs.tactics.ui.GameView;
import com.larvalabs.tactics.ui.GuideMenu;
import com.larvalabs.tactics.ui.Icons;
import com.larvalabs.tactics.ui.PickMapForMultiplayerGameWindow;
import com.larvalabs.tactics.ui.PickMapWindow;
import com.larvalabs.tactics.ui.PickMultiplayerGameWindow;
import com.larvalabs.tactics.ui.Playback;
import com.larvalabs.tactics.ui.ShowOpenGamesWindow;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The main Activity. Hosts the MainWindow, runs the options menu, the dialogs that GameView asks
 * for by id, the animation tickers, the saves, and the Handler that background threads use to
 * touch the views.
 */
public class Tactics extends Activity implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener,
        GameUpdateListener, PickMultiplayerGameWindow.MultiplayerGamePickerListener {

    /** Set first in onCreate; Icons and the fonts load through it. */
    public static Resources res;
    /**
     * Static handle to the last created activity, set in onCreate alongside res.
     */
    public static Context context;
    /** Set by Playback while it waits for the -10 message; the handler clears it. */
    public static volatile boolean showBuildingPending;
    /** True when running as the lite package. */
    public static boolean LITE_VERSION = false;

    /**
     * Compared with getPackageName() in onCreate; a match sets LITE_VERSION, which hides
     * multiplayer, skips binding the service and fixes the quick map.
     */
    private static final String LITE_PACKAGE = "com.larvalabs.tacticslite";
    /**
     * Store page opened by showFullVersionPage from the lite victory dialog.
     */
    private static final String FULL_VERSION_URI = "market://details?id=com.larvalabs.tactics";

    // Dialog ids. 0, 2, 3 and 6 are asked for by GameView.
    private static final int DIALOG_INTRO = 0;
    /**
     * Shown from onCreate when the build has passed Constants.EXPIRY_DATE; its only button
     * finishes the activity.
     */
    private static final int DIALOG_EXPIRED = 1;
    private static final int DIALOG_CAMPAIGN_COMPLETE = 2;
    private static final int DIALOG_MAP_COMPLETE = 3;
    /**
     * Victory dialog of the lite package; it carries a button that opens the store page.
     */
    private static final int DIALOG_LITE_VICTORY = 6;

    // Options menu ids.
    private static final int MENU_QUICK = 1;
    private static final int MENU_CAMPAIGN = 2;
    private static final int MENU_RESUME = 3;
    private static final int MENU_MULTIPLAYER = 4;
    private static final int MENU_MY_GAMES = 5;
    private static final int MENU_OPEN_GAMES = 6;
    private static final int MENU_CREATE_GAME = 7;
    private static final int MENU_SETTINGS = 8;
    private static final int MENU_HELP = 9;
    private static final int MENU_ABOUT = 10;

    // Handler message codes, sent by Playback and GameView.
    private static final int MSG_SCROLL_TO_MOVE = -76;
    private static final int MSG_SCROLL_TO_COMBAT = -7;
    private static final int MSG_ATTACKER_CHANGED = -5;
    private static final int MSG_DEFENDER_CHANGED = -4;
    private static final int MSG_SHOW_BUILDING = -10;
    private static final int MSG_UNIT_BOUGHT = -8;
    private static final int MSG_TURN_OVER = -9;

    /** One watch animation frame every 50 ms. */
    private static final long WATCH_DELAY = 50;
    /** The cursor steps every 100 ms, the terrain every fourth cursor step. */
    private static final long CURSOR_DELAY = 100;
    private static final int TERRAIN_STEPS = 4;

    /**
     * Stays null when onCreate stops at the expiry dialog, so onResume, onPause, onDestroy and the
     * menu methods return early on null.
     */
    private MainWindow mainWindow;
    /**
     * The view now inside mainWindow: the title screen until startGame swaps in a game view.
     */
    private GameView gameView;
    /** The game being started; GameView's constructor asks for dialog 0 before it is shown. */
    private Game pendingGame;
    /**
     * Built in onCreate on the UI thread, so every message and Runnable posted to it runs on that
     * thread.
     */
    private Handler handler;
    private SharedPreferences prefs;
    /**
     * Read in onResume and passed only to game views built by startGame; the title screen is built
     * with it off.
     */
    private boolean shroudOn = false;

    private PickMapWindow pickMapWindow;
    /**
     * Remembers which picker is open, so onItemClick reads the matching map list.
     */
    private boolean pickingCampaign;
    /**
     * Kept so gamesUpdated can reload the list while the window is showing.
     */
    private PickMultiplayerGameWindow myGamesWindow;

    private GameService boundService;
    /**
     * Records that bindService was called, so onDestroy unbinds exactly once; the lite package
     * never binds.
     */
    private boolean bound = false;
    /**
     * Set when an intent asks for the games list before the service is connected;
     * onServiceConnected consumes it.
     */
    private boolean showMultiWindowWhenBound = false;
    /** True while a remote turn of the shown network game is being played back. */
    private volatile boolean playingRemoteTurn = false;

    /** The finished action lists of this game, for dumpAllActions. */
    private final List<GameActionList> finishedActionLists = new ArrayList<GameActionList>();

    /**
     * startWatchAnimation, stopWatchAnimation and the re-post in watchStep all hold this lock, so
     * a stop that lands during a step cannot be followed by a fresh post.
     */
    private final Object watchLock = new Object();
    private volatile boolean watching = false;
    private boolean ticking = false;
    private int tickCount = 0;

    /**
     * Steps the watch animation once and re-posts itself every WATCH_DELAY ms for as long as
     * watching stays set.
     */
    private final Runnable watchStep = new Runnable() {
        public void run() {
            if (watching && mainWindow != null) {
                mainWindow.stepWatchAnimation();
                synchronized (watchLock) {
                    // Checked again under the lock because stopWatchAnimation may have cleared the
                    // flag while stepWatchAnimation ran.
                    if (watching) {
                        handler.postDelayed(this, WATCH_DELAY);
                    }
                }
            }
        }
    };

    /**
     * Steps the cursor each tick and the terrain on every TERRAIN_STEPS-th tick: ticks 4, 8, 12…
     * so terrain moves every 400 ms and the cursor every 100 ms.
     */
    private final Runnable tick = new Runnable() {
        public void run() {
            if (ticking && mainWindow != null) {
                mainWindow.stepCursorAnimation();
                // tickCount is never reset; only its remainder by TERRAIN_STEPS matters.
                if (++tickCount % TERRAIN_STEPS == 0) {
                    mainWindow.stepAnimation();
                }
                // The chain ends once ticking is false; onPause and onDestroy also remove any
                // queued tick.
                handler.postDelayed(this, CURSOR_DELAY);
            }
        }
    };

    /**
     * Binding completes asynchronously, so boundService is null until this runs and the menu
     * refuses multiplayer until then.
     */
    private ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // LocalBinder hands out the service object itself, since the service runs in this
            // process.
            boundService = ((GameService.LocalBinder) service).getService();
            // Registers for gamesUpdated calls; onDestroy removes the listener again.
            boundService.addGameUpdateListener(Tactics.this);
            Util.debug("Service was bound successfully.");
            // Shows the games list a notification intent asked for while the binding was still
            // pending.
            if (showMultiWindowWhenBound) {
                showMultiWindowWhenBound = false;
                showMyGames();
            }
        }

        // After this, checkMultiplayerReady reports multiplayer as not ready and gamesUpdated does
        // nothing.
        public void onServiceDisconnected(ComponentName className) {
            Util.debug("Service disconnected.");
            boundService = null;
        }
    };

    /**
     * Reads a map from a raw resource, in the plain-text format described at Game.createFromMap.
     */
    public static Game loadMap(int rawId, Tactics t) throws IOException {
        // Static, so res may still be null if called before any onCreate; then the given
        // activity's resources are used.
        InputStream in = (res != null ? res : t.getResources()).openRawResource(rawId);
        try {
            // The stream is closed in the finally block whether parsing succeeds or throws.
            return Game.createFromMap(in, t);
        } finally {
            in.close();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        res = getResources();
        context = this;
        // Decides the package once per launch; it then steers the menu, binding, map choice and
        // intent handling.
        LITE_VERSION = LITE_PACKAGE.equals(getPackageName());
        // Window features must be requested before setContentView, which comes further down.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // On expiry only the dialog appears; prefs, handler and mainWindow stay null, which the
        // other methods check for.
        if (isExpired()) {
            showDialog(DIALOG_EXPIRED);
            return;
        }

        prefs = getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
        // Playback and GameView threads send their messages here, so view changes happen on the UI
        // thread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                handleGameMessage(msg);
            }
        };
        GameSounds.loadSounds(Constants.sounds);
        mainWindow = new MainWindow(this, this);
        setContentView(mainWindow);
        mainWindow.requestFocus();
        // The title screen is set up before the service is bound, so something is shown at once.
        showTitleScreen();

        if (!LITE_VERSION) {
            // BIND_AUTO_CREATE starts the service if it is not already running.
            bindService(new Intent(this, GameService.class), connection, Context.BIND_AUTO_CREATE);
            bound = true;
        }
        // Handles the extra set by the new-turn notification on a cold start; onNewIntent handles
        // it when the activity already exists.
        checkMultiWindowExtra(getIntent());

        // The help dialog is shown on first launch only; the flag is written right away, whether
        // the dialog is read or not.
        if (!prefs.getBoolean(Constants.SETTING_HAVE_SHOWN_HELP, false)) {
            showHelp();
            prefs.edit().putBoolean(Constants.SETTING_HAVE_SHOWN_HELP, true).commit();
        }
    }

    private static boolean isExpired() {
        return System.currentTimeMillis() > Constants.EXPIRY_DATE;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes getIntent return this newest intent from here on.
        setIntent(intent);
        // Nothing exists to show when onCreate stopped at the expiry dialog.
        if (!isExpired() && mainWindow != null) {
            checkMultiWindowExtra(intent);
        }
    }

    private void checkMultiWindowExtra(Intent intent) {
        // The lite package ignores the extra, as it has no multiplayer.
        if (!LITE_VERSION && intent != null && intent.getBooleanExtra(Constants.INTENT_EXTRA_SHOW_MULTI_WINDOW, false)) {
            if (boundService != null) {
                showMyGames();
            } else {
                // Deferred until onServiceConnected, which then shows the list.
                showMultiWindowWhenBound = true;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mainWindow == null) {
            return;
        }
        // The user settings, as PreferencesActivity writes them.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        GameSounds.setSoundsEnabled(settings.getBoolean(Constants.SETTING_SOUNDS, true));
        mainWindow.setShowCombat(settings.getBoolean(Constants.SETTING_COMBAT_ANIM_ON, true));
        shroudOn = settings.getBoolean(Constants.SETTING_SHROUD_ON, false);
        // Keeps the screen on during play only when the user enabled it; otherwise the flag is
        // cleared again.
        if (settings.getBoolean(Constants.SETTING_STOPSLEEP_ON, false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // Starts a single tick chain; onPause resets the flag, so a later onResume starts a fresh
        // one.
        if (!ticking) {
            ticking = true;
            handler.postDelayed(tick, CURSOR_DELAY);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mainWindow == null) {
            return;
        }
        // Saves before pausing, so the game survives if the process is killed while in the
        // background.
        save();
        pause();
        ticking = false;
        handler.removeCallbacks(tick);
    }

    @Override
    protected void onDestroy() {
        // Everything below was set up only when onCreate got past the expiry check.
        if (mainWindow != null) {
            ticking = false;
            handler.removeCallbacks(tick);
            stopWatchAnimation();
            mainWindow.stopCurrentGame();
            mainWindow.clearAnimationQueue();
            if (boundService != null) {
                // The listener is dropped before unbinding, so the service stops calling back into
                // this destroyed activity.
                boundService.removeGameUpdateListener(this);
            }
            if (bound) {
                unbindService(connection);
                bound = false;
            }
        }
        super.onDestroy();
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * Runs on the UI thread for the background threads that play back actions (Playback,
     * GameView.doActionList).
     */
    private void handleGameMessage(Message msg) {
        try {
            // The early return still reaches the finally block, which releases a waiting Playback.
            if (gameView == null) {
                return;
            }
            switch (msg.what) {
                case MSG_SCROLL_TO_MOVE:
                    // msg.obj carries the MovePath of the step being played.
                    gameView.scrollToShowMove((MovePath) msg.obj);
                    gameView.invalidate();
                    break;
                case MSG_SCROLL_TO_COMBAT:
                    // The combat message carries its Playback, which does the scrolling for the
                    // two units.
                    Playback.CombatMessage combatMessage = (Playback.CombatMessage) msg.obj;
                    combatMessage.playback.scrollToShowCombat(combatMessage.unit, combatMessage.enemy);
                    gameView.invalidate();
                    break;
                case MSG_ATTACKER_CHANGED:
                case MSG_DEFENDER_CHANGED:
                    // arg1 and arg2 hold the tile to redraw; both codes share this branch.
                    gameView.invalidateIfInBounds(msg.arg1, msg.arg2);
                    break;
                case MSG_SHOW_BUILDING:
                    // The tile arrives in the message's data bundle, not in arg1 and arg2.
                    gameView.moveCursorTo(msg.getData().getInt("x"), msg.getData().getInt("y"));
                    break;
                case MSG_UNIT_BOUGHT:
                    gameView.updateHeader();
                    gameView.invalidate();
                    break;
                case MSG_TURN_OVER:
                    // Ends the turn with true, which doEndTurn receives only from this message.
                    gameView.doEndTurn(true);
                    break;
            }
        } catch (Exception e) {
            // Any failure is logged here, so one bad message cannot crash the UI thread.
            Util.debug("Error handling message " + msg.what, e);
        } finally {
            // Runs even when gameView was null or a case threw, so the Playback thread waiting on
            // the flag is always released.
            if (msg.what == MSG_SHOW_BUILDING) {
                // Releases the Playback thread that waits on this flag.
                showBuildingPending = false;
            }
        }
    }

    private void showTitleScreen() {
        try {
            // View size is the map size capped by the screen's tile counts, e.g. a 10-wide map
            // with VIEW_TILE_WIDTH 15 gives a 10-tile view.
            Game title = loadMap(R.raw.titlescreen, this);
            gameView = new GameView(this, this, title, mainWindow, Math.min(title.getWidth(), Constants.VIEW_TILE_WIDTH),
                    Math.min(title.getHeight(), Constants.VIEW_TILE_HEIGHT), true, false);
            mainWindow.setGameView(gameView);
            mainWindow.setTitleScreenMode(true);
        } catch (IOException e) {
            Util.debug("Could not load the title screen.", e);
        }
    }

    /**
     * Every game starts here: a picked map, a resumed save or a network game.
     */
    private void startGame(Game game, boolean loadedFromSavegame) {
        // After expiry no new game can be started.
        if (isExpired()) {
            return;
        }
        Util.debug("Starting game " + game.getName());
        // Stops the old game's animations and queued work before the new view replaces it.
        stopWatchAnimation();
        mainWindow.stopCurrentGame();
        mainWindow.clearAnimationQueue();
        // The action log for dumpAllActions covers the current game only.
        finishedActionLists.clear();
        playingRemoteTurn = false;
        // Set before the GameView is built because its constructor may ask for the intro dialog,
        // and onPrepareDialog reads this field.
        pendingGame = game;
        // A computer player that moves first waits on its first animation until the view is set
        // up below, since the animations step on this thread.
        for (int i = 0; i < 4; i++) {
            if (game.getPlayer(i) instanceof ComputerPlayer) {
                ((ComputerPlayer) game.getPlayer(i)).setup(null, mainWindow, i);
            }
        }
        GameView gv = new GameView(this, this, game, mainWindow, Math.min(game.getWidth(), Constants.VIEW_TILE_WIDTH),
                Math.min(game.getHeight(), Constants.VIEW_TILE_HEIGHT), loadedFromSavegame, shroudOn);
        // Second pass: the computer players now receive the view they will act on.
        for (int i = 0; i < 4; i++) {
            if (game.getPlayer(i) instanceof ComputerPlayer) {
                ((ComputerPlayer) game.getPlayer(i)).setup(gv, mainWindow, i);
            }
        }
        // Assigned only after setup, so handler messages and saves keep using the old view until
        // now.
        gameView = gv;
        mainWindow.setGameView(gv);
        mainWindow.setTitleScreenMode(false);
        // An immediate save lets a new game be resumed at once; save skips finished and slotless
        // games.
        save();
    }

    // ---- Options menu ----

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is shown after expiry.
        if (mainWindow == null) {
            return false;
        }
        menu.add(0, MENU_QUICK, 0, "Quick Game").setIcon(R.drawable.icon_newgame);
        menu.add(0, MENU_CAMPAIGN, 0, "Campaign").setIcon(R.drawable.icon_newgame);
        menu.add(0, MENU_RESUME, 0, "Resume").setIcon(R.drawable.icon_resume);
        // Multiplayer entries exist only in the full package.
        if (!LITE_VERSION) {
            SubMenu multi = menu.addSubMenu(0, MENU_MULTIPLAYER, 0, "Multiplayer").setIcon(R.drawable.icon_newgame);
            multi.add(0, MENU_MY_GAMES, 0, "My Games");
            multi.add(0, MENU_OPEN_GAMES, 0, "Open Games");
            multi.add(0, MENU_CREATE_GAME, 0, "Create Game");
        }
        menu.add(0, MENU_SETTINGS, 0, "Settings").setIcon(R.drawable.icon_settings);
        menu.add(0, MENU_HELP, 0, "Help");
        menu.add(0, MENU_ABOUT, 0, "About");
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (mainWindow == null) {
            return false;
        }
        // Resume shows only when a single-player save exists; network games save under a separate
        // key and never make it appear.
        menu.findItem(MENU_RESUME).setVisible(prefs.getString(Constants.SETTING_SAVEGAME, null) != null);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_QUICK:
                showMapPicker(false);
                return true;
            case MENU_CAMPAIGN:
                showMapPicker(true);
                return true;
            case MENU_RESUME:
                resumeSavedGame();
                return true;
            case MENU_MY_GAMES:
                // Each multiplayer entry first checks that the service is bound and a nickname was
                // asked for.
                if (checkMultiplayerReady()) {
                    showMyGames();
                }
                return true;
            case MENU_OPEN_GAMES:
                if (checkMultiplayerReady()) {
                    showOpenGames();
                }
                return true;
            case MENU_CREATE_GAME:
                if (checkMultiplayerReady()) {
                    showCreateMultiplayerGameDialog();
                }
                return true;
            case MENU_SETTINGS:
                // onResume re-reads the settings when this screen comes back.
                startActivity(new Intent(this, PreferencesActivity.class));
                return true;
            case MENU_HELP:
                showHelp();
                return true;
            case MENU_ABOUT:
                showAbout();
                return true;
        }
        // Unhandled ids, the Multiplayer submenu item among them, return false so the framework's
        // normal handling goes on.
        return false;
    }

    private void showMapPicker(boolean campaign) {
        try {
            // Remembered for onItemClick, which picks the map list by it.
            pickingCampaign = campaign;
            // The stored campaign level is passed so the picker knows how far the campaign is
            // unlocked.
            pickMapWindow = new PickMapWindow(this, campaign, prefs.getInt(Constants.SETTING_CAMPAIGN_LEVEL, 0), this);
            pickMapWindow.show();
        } catch (IOException e) {
            Util.debug("Could not load the maps.", e);
            Toast.makeText(this, "Could not load the maps.", Toast.LENGTH_LONG).show();
        }
    }

    private void resumeSavedGame() {
        // Reached only from Resume, which is visible only when this save string exists.
        String saved = prefs.getString(Constants.SETTING_SAVEGAME, null);
        try {
            // A null game is turned into an IOException, so both failures end in the same toast.
            Game game = Game.createFromByteArray(Base64.decode(saved.getBytes()), this);
            if (game == null) {
                throw new IOException("unreadable save");
            }
            startGame(game, true);
        } catch (IOException e) {
            Util.debug("Could not load the saved game.", e);
            Toast.makeText(this, "Could not load the saved game.", Toast.LENGTH_LONG).show();
        }
    }

    private void showAbout() {
        ImageView image = new ImageView(this);
        image.setImageBitmap(Icons.ID_ABOUT_IMG);
        new AlertDialog.Builder(this).setTitle("About").setView(image).setMessage(Constants.Abouttext)
                .setPositiveButton("OK", null).show();
    }

    public void showHelp() {
        new AlertDialog.Builder(this).setTitle("Help").setMessage(Constants.HELP_TEXT)
                .setPositiveButton("OK", null).show();
    }

    public void showGameGuide() {
        // Item 0 opens the unit guide; any other item opens the building guide.
        new AlertDialog.Builder(this).setTitle("Guide").setItems(new String[]{"Unit Guide", "Building Guide"},
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            new GuideMenu(Tactics.this, which == 0, Tactics.this).show();
                        } catch (IOException e) {
                            Util.debug("Could not open the guide.", e);
                        }
                    }
                }).show();
    }

    /**
     * List clicks: -3 a map in PickMapWindow, -1 a unit and -2 a building in GuideMenu.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Dispatch is on the list view's id; position then indexes that list.
        switch (parent.getId()) {
            case -3:
                pickMapWindow.dismiss();
                try {
                    // Campaign maps index the campaign list; the lite package always loads its one
                    // quick map, whatever position was tapped.
                    int mapId = pickingCampaign ? Constants.MAP_REFS_CAMPAIGN[position]
                            : LITE_VERSION ? R.raw.quicklite : Constants.MAP_REFS[position];
                    Game game = loadMap(mapId, this);
                    // Quick maps get a negative index, so they unlock nothing in the campaign.
                    game.setMapIndex(pickingCampaign ? position : -1 - position);
                    startGame(game, false);
                } catch (IOException e) {
                    Util.debug("Could not load the map.", e);
                    Toast.makeText(this, "Could not load the map.", Toast.LENGTH_LONG).show();
                }
                break;
            case -1:
                // The unit icon is cropped to its top-left 40×40 pixels for the dialog.
                showGuideDetail(Unit.NAMES[position], Constants.UnitGuideText[position],
                        Bitmap.createBitmap(Icons.getUnit(position, true).bitmap, 0, 0, 40, 40));
                break;
            case -2:
                // Building pictures are decoded from their own resources instead of the icon
                // sheet.
                showGuideDetail(Building.NAMES[position], Constants.BuildingGuideText[position],
                        BitmapFactory.decodeResource(res, Building.GUIDE_BITMAP_IDS[position]));
                break;
        }
    }

    private void showGuideDetail(String name, String text, Bitmap picture) {
        ImageView image = new ImageView(this);
        image.setImageBitmap(picture);
        new AlertDialog.Builder(this).setTitle(name).setView(image).setMessage(text)
                .setPositiveButton("OK", null).show();
    }

    /**
     * Required by AbsListView.OnScrollListener; scrolling needs no handling.
     */
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    /**
     * Also required by the listener interface; left empty.
     */
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    // ---- Dialogs ----

    @Override
    protected Dialog onCreateDialog(int id) {
        // The framework builds each dialog once per id and reuses it, so per-game text is set in
        // onPrepareDialog.
        switch (id) {
            case DIALOG_INTRO:
                // Title and text are set in onPrepareDialog for each game.
                return new AlertDialog.Builder(this).setTitle("").setMessage("").setPositiveButton("OK", null).create();
            // Cannot be cancelled; only OK, which finishes the activity.
            case DIALOG_EXPIRED:
                return new AlertDialog.Builder(this).setTitle("Expired").setMessage("This version has expired.")
                        .setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).create();
            case DIALOG_CAMPAIGN_COMPLETE:
                return new AlertDialog.Builder(this).setTitle("Victory").setMessage(Constants.VICTORYALL_TEXT)
                        .setPositiveButton("OK", null).create();
            case DIALOG_MAP_COMPLETE:
                return new AlertDialog.Builder(this).setTitle("Victory").setMessage(Constants.VICTORY_TEXT)
                        .setPositiveButton("OK", null).create();
            case DIALOG_LITE_VICTORY:
                // The button opens the store page while the dialog stays open.
                ImageButton buy = new ImageButton(this);
                buy.setImageResource(R.drawable.buy_full_version);
                buy.setContentDescription("Buy Full Version");
                buy.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        showFullVersionPage();
                    }
                });
                return new AlertDialog.Builder(this).setTitle("Victory").setMessage(Constants.VICTORY_TEXT_LITE)
                        .setView(buy).setPositiveButton("OK", null).create();
        }
        // Unknown ids get no dialog.
        return null;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before every showing, so the reused intro dialog always names the game being
        // started.
        if (id == DIALOG_INTRO && pendingGame != null) {
            dialog.setTitle(pendingGame.getName());
            ((AlertDialog) dialog).setMessage(pendingGame.getDescription());
        }
    }

    /** Opens the store page of the full version; it unlocks nothing here. */
    private void showFullVersionPage() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(FULL_VERSION_URI));
        // Starting an intent with no matching app would throw, so the toast is shown instead.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            Toast.makeText(this, "No store is available on this device.", Toast.LENGTH_LONG).show();
        }
    }

    // ---- Saves and campaign ----

    public void save() {
        // Nothing to save before the first view exists.
        if (gameView == null) {
            return;
        }
        Game game = gameView.getGame();
        // Games without player slots and finished games are not saved, so a won game cannot be
        // resumed.
        if (game.getPlayerSlotCount() == 0 || game.isOver()) {
            return;
        }
        try {
            // Network games go to the temp key, so a network game never overwrites the
            // single-player save; each key holds one game.
            String key = game.isNetworkGame() ? Constants.SETTING_LOCALGAME : Constants.SETTING_SAVEGAME;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Game bytes come first and the action list follows; onMapSelected reads them back in
            // that order from one stream.
            bytes.write(game.toBytes());
            if (game.isNetworkGame() && gameView.getActionList() != null) {
                // The turn's actions go along, so that a turn taken up again is posted whole.
                bytes.write(gameView.getActionList().toBytes());
            }
            // Base64 because preferences store strings; commit writes synchronously.
            prefs.edit().putString(key, Base64.encodeBytes(bytes.toByteArray())).commit();
        } catch (Exception e) {
            // On any failure the previous save under that key stays as it was.
            Util.debug("Could not save the game.", e);
        }
    }

    public void eraseSave() {
        // MainWindow.gameOver calls this for network games too; they never touch this save.
        if (gameView != null && gameView.getGame().isNetworkGame()) {
            return;
        }
        // After this, Resume disappears from the menu.
        prefs.edit().remove(Constants.SETTING_SAVEGAME).commit();
    }

    public void eraseTempSave() {
        // Drops the half-played network turn kept by save.
        prefs.edit().remove(Constants.SETTING_LOCALGAME).commit();
    }

    /** Unlocks the campaign map after the one beaten. */
    public void mapCompleted(int mapIndex) {
        // Negative quick-game indexes and out-of-range indexes unlock nothing.
        if (mapIndex >= 0 && mapIndex < Constants.MAP_REFS_CAMPAIGN.length) {
            // With 5 campaign maps: beating map 2 unlocks 3; beating map 4 gives min(5, 4) = 4, so
            // the level stays at the last map.
            int next = Math.min(mapIndex + 1, Constants.MAP_REFS_CAMPAIGN.length - 1);
            // The level only ever rises; replaying an earlier map does not lower it.
            if (next > prefs.getInt(Constants.SETTING_CAMPAIGN_LEVEL, 0)) {
                prefs.edit().putInt(Constants.SETTING_CAMPAIGN_LEVEL, next).commit();
            }
        }
    }

    public void processActionList(Game game, GameActionList actionList, boolean computerPlayer) {
        Util.debug("Turn " + game.getCurrentTurn() + " of player " + game.getCurrentPlayer() + " finished with "
                + actionList.getList().size() + " actions" + (computerPlayer ? " (computer)." : "."));
        // Kept until startGame clears the list for the next game.
        finishedActionLists.add(actionList);
    }

    public void dumpAllActions() {
        Util.debug("All action lists of this game:");
        for (int i = 0; i < finishedActionLists.size(); i++) {
            finishedActionLists.get(i).writeToDebug();
        }
    }

    // ---- Pause and animation tickers ----

    public void pause() {
        // The title screen has nothing to pause.
        if (mainWindow == null || mainWindow.isTitleScreenMode()) {
            return;
        }
        // Only an active game switches to paused; other modes are left alone.
        if (mainWindow.getGameMode() == MainWindow.GAME_MODE_ACTIVE_GAME) {
            Util.debug("Pausing game.");
            stopWatchAnimation();
            mainWindow.setGameMode(MainWindow.GAME_MODE_PAUSED_GAME);
        }
    }

    public void unpause() {
        // The watch animation restarts only when MainWindow still has animations queued.
        if (mainWindow != null && mainWindow.isPaused()) {
            Util.debug("Unpausing game.");
            mainWindow.setGameMode(MainWindow.GAME_MODE_ACTIVE_GAME);
            if (mainWindow.hasAnimations()) {
                startWatchAnimation();
            }
        }
    }

    /** Called when the list of my games closes. */
    public void resume() {
        unpause();
    }

    /** Steps MainWindow.stepWatchAnimation on the UI thread until stopWatchAnimation. */
    public void startWatchAnimation() {
        // The flag guard keeps repeated starts from creating a second self-reposting chain.
        synchronized (watchLock) {
            if (!watching) {
                watching = true;
                // Removing first ensures at most one watchStep is ever queued.
                handler.removeCallbacks(watchStep);
                handler.postDelayed(watchStep, WATCH_DELAY);
            }
        }
    }

    public void stopWatchAnimation() {
        synchronized (watchLock) {
            // Cleared under the lock, matching the recheck in watchStep.
            watching = false;
            handler.removeCallbacks(watchStep);
        }
    }

    // ---- Multiplayer ----

    public GameService getBoundService() {
        return boundService;
    }

    /** The first time, asks for a nickname on the multiplayer settings screen instead. */
    private boolean checkMultiplayerReady() {
        // Also the state while the binding is still pending.
        if (boundService == null) {
            Toast.makeText(this, "Multiplayer is not ready yet, please try again.", Toast.LENGTH_SHORT).show();
            return false;
        }
        // The flag is stored when OK is tapped below, so the prompt appears until the first OK;
        // that call still returns false.
        if (prefs.getBoolean(Constants.SETTING_HAVE_SET_NICKNAME, false)) {
            return true;
        }
        new AlertDialog.Builder(this).setTitle("Choose a Nickname")
                .setMessage("Before you play with others, set the nickname they will see.")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(Constants.SETTING_HAVE_SET_NICKNAME, true).commit();
                        Intent intent = new Intent(Tactics.this, PreferencesActivity.class);
                        intent.putExtra(PreferencesActivity.SETTING_GROUP_KEY, PreferencesActivity.KEY_MULTIPLAYER_PREFS);
                        startActivity(intent);
                    }
                }).setNegativeButton("Cancel", null).show();
        return false;
    }

    private void showMyGames() {
        try {
            // The window receives the service, for its games list, and this activity as its
            // listeners.
            myGamesWindow = new PickMultiplayerGameWindow(this, "My Games", boundService, this, this, boundService.getUsername());
            myGamesWindow.show();
        } catch (IOException e) {
            Util.debug("Could not list my games.", e);
        }
    }

    private void showOpenGames() {
        try {
            ShowOpenGamesWindow window = new ShowOpenGamesWindow(this, "Open Games", boundService.getUsername(), this);
            window.show();
            // The list is fetched after the window shows.
            window.refreshGames();
        } catch (IOException e) {
            Util.debug("Could not list open games.", e);
        }
    }

    public void showCreateMultiplayerGameDialog() {
        try {
            List<Game> games = new ArrayList<Game>();
            // Every multiplayer map is loaded up front; one failure cancels the whole dialog.
            for (int i = 0; i < Constants.MULTI_MAP_REFS.length; i++) {
                games.add(loadMap(Constants.MULTI_MAP_REFS[i], this));
            }
            new PickMapForMultiplayerGameWindow(this, "Create Game", games, boundService.getUsername()).show();
        } catch (IOException e) {
            Util.debug("Could not load the multiplayer maps.", e);
        }
    }

    /** Opens a network game at its last seen state and plays the turns not yet seen. */
    public void onMapSelected(String gameID) {
        try {
            Database database = boundService.getDatabase();
            // A null result means the game cannot be opened at all.
            GameTurnMessage turn = database.getNextTurn(gameID, this);
            if (turn == null) {
                Toast.makeText(this, "Could not open this game.", Toast.LENGTH_LONG).show();
                return;
            }
            GameActionList actionsSoFar = null;
            // A null action list means no unseen turn to play back.
            if (turn.getActionList() == null) {
                // No new turn to play: open at the latest stored turn, this device's unposted one included.
                Game latest = database.getLatestTurnForGame(gameID, this).getGame();
                turn.setBeforeGame(latest);
                String saved = prefs.getString(Constants.SETTING_LOCALGAME, null);
                // The temp save matters only when it is this user's turn in the latest stored
                // state.
                if (saved != null && latest.isCurrentNetworkPlayer(boundService.getUsername())) {
                    // This device's turn, if it was left half-played, goes on from the temp save.
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(Base64.decode(saved.getBytes())));
                    // Reads the game and then its action list from the same stream, matching
                    // save's write order.
                    Game game = Game.createFromStream(in, this);
                    // A temp save of another game or another turn is ignored, e.g. one saved at
                    // turn 6 when the latest is turn 7.
                    if (gameID.equals(game.getGameID()) && game.getCurrentTurn() == latest.getCurrentTurn()) {
                        turn.setBeforeGame(game);
                        actionsSoFar = GameActionList.read(in);
                    }
                }
            }
            // startGame replaces gameView, so the actions below go into the new view.
            startGame(turn.getBeforeGame(), true);
            if (actionsSoFar != null) {
                // The actions are registered one by one without saving, then saved once.
                for (Object action : actionsSoFar.getList()) {
                    gameView.registerActionNoSave((GameAction) action);
                }
                save();
            }
            // Returns at once when the turn has no action list.
            playRemoteTurn(turn);
        } catch (IOException e) {
            Util.debug("Could not open game " + gameID, e);
        }
    }

    /** Plays a received turn on a worker thread; GameView reports back through remoteTurnCompleted. */
    private void playRemoteTurn(final GameTurnMessage turn) {
        // Nothing to play back for this turn.
        if (turn.getActionList() == null) {
            return;
        }
        Util.debug("Playing remote turn " + turn.getTurnNumber() + " of game " + turn.getGameID());
        // Captured, so the worker keeps playing on this view even if gameView changes meanwhile.
        final GameView gv = gameView;
        gv.setRemoteTurnNumber(turn.getTurnNumber());
        // GameView receives the server's resulting state for this turn.
        gv.setAfterGame(turn.getGame());
        // Holds off playNextRemoteTurn until remoteTurnCompleted posts back and clears this.
        playingRemoteTurn = true;
        new Thread(new Runnable() {
            public void run() {
                // Runs on the worker thread; view updates reach the UI thread through the handler
                // messages.
                gv.doActionList(turn.getActionList(), handler);
            }
        }).start();
    }

    public void remoteTurnCompleted(final String gameID, int turnNumber, Game afterGame) {
        Util.debug("Remote turn " + turnNumber + " of game " + gameID + " played.");
        Database database = boundService.getDatabase();
        // The turn is marked OLD as soon as playback reports it finished.
        database.setTurnStatus(gameID, turnNumber, Database.STATUS_OLD);
        // Posted so the flag is cleared and the next turn looked up on the UI thread, one turn at
        // a time.
        handler.post(new Runnable() {
            public void run() {
                playingRemoteTurn = false;
                playNextRemoteTurn(gameID);
            }
        });
    }

    /** Runs on the UI thread: the next unseen turn of the shown game, if it waits on one. */
    private void playNextRemoteTurn(String gameID) {
        // Does nothing while a turn is still playing or the service is gone.
        if (gameView == null || playingRemoteTurn || boundService == null) {
            return;
        }
        Game game = gameView.getGame();
        // Continues only for the shown, unfinished network game whose current player is computer
        // or remote, i.e. one waiting on a received turn.
        if (!game.isNetworkGame() || game.isOver() || !gameID.equals(game.getGameID())
                || !gameView.isCurrentPlayerComputerOrRemote()) {
            return;
        }
        try {
            // The next turn comes from the local database, which GameService fills.
            GameTurnMessage turn = boundService.getDatabase().getNextTurn(gameID, this);
            if (turn != null) {
                playRemoteTurn(turn);
            }
        } catch (IOException e) {
            Util.debug("Could not read the next turn of " + gameID, e);
        }
    }

    /** Called by GameService on its own thread, and by MainWindow on focus gain. */
    public void gamesUpdated() {
        // Null when onCreate stopped at expiry.
        if (handler == null) {
            return;
        }
        // GameService calls this from its own thread, so the work moves to the UI thread.
        handler.post(new Runnable() {
            public void run() {
                if (boundService == null) {
                    return;
                }
                // Refreshes the games list only while it is on screen.
                if (myGamesWindow != null && myGamesWindow.isShowing()) {
                    myGamesWindow.reloadGameList();
                }
                // Single-player games have no game id, so only network games look for new turns.
                if (gameView != null && gameView.getGame().getGameID() != null) {
                    playNextRemoteTurn(gameView.getGame().getGameID());
                }
            }
        });
    }
}
