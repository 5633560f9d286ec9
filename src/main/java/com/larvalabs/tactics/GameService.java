package com.larvalabs.tactics;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.larvalabs.network.NetService;
import com.larvalabs.network.NetUtils;
import com.larvalabs.network.NotificationListener;
import com.larvalabs.tactics.network.Database;
import com.larvalabs.tactics.network.GameTurnMessage;
import com.larvalabs.tactics.network.GameUpdateListener;
import com.larvalabs.tactics.network.RemotePlayer;
import com.larvalabs.tactics.receiver.SystemAlarmReceiver;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps this device's multiplayer games: fetches new turns from the game server into the Database
 * (on the UPDATE alarm, on a chat push, or when asked), posts the turns made here, and tells the
 * listeners and the user of new turns.
 */
public class GameService extends Service implements NotificationListener {

    public static final String ACTION_UPDATE = "com.larvalabs.tactics.UPDATE";

    // Chat (XMPP) server for the push of new turns; the defaults are GTalk's.
    public static final String XMPP_HOST = System.getProperty("tactics.xmpp.host", "talk.google.com");
    public static final int XMPP_PORT = Integer.getInteger("tactics.xmpp.port", 5222);
    public static final String XMPP_DOMAIN = System.getProperty("tactics.xmpp.domain", "gmail.com");
    /**
     * The game server's chat address, which learns ours from the startup message.
     */
    public static final String XMPP_SERVER_ADDRESS = System.getProperty("tactics.xmpp.server", "tactics-server@gmail.com");

    private static final String SETTING_USERNAME = "NetworkUsername";
    private static final String CHANNEL_ID = "turns";
    private static final int NOTIFICATION_ID = 1;

    private final IBinder binder = new LocalBinder();
    private final List<GameUpdateListener> listeners = new CopyOnWriteArrayList<GameUpdateListener>();
    // One thread for the chat connection, so logins run in the order asked for.
    private final ExecutorService chatThread = Executors.newSingleThreadExecutor();
    private Database database;
    private String username;
    private NetService netService;

    public class LocalBinder extends Binder {
        public GameService getService() {
            return GameService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        database = new Database(this);
        SharedPreferences settings = getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
        username = settings.getString(SETTING_USERNAME, null);
        if (username == null) {
            username = UUID.randomUUID().toString();
            settings.edit().putString(SETTING_USERNAME, username).commit();
        }
        // Look for new turns now and then, even when the game is not running.
        PendingIntent alarm = PendingIntent.getBroadcast(this, 0, new Intent(this, SystemAlarmReceiver.class), PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarm);
        login();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_UPDATE.equals(intent.getAction())) {
            checkForNewTurns();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        chatThread.execute(new Runnable() {
            public void run() {
                if (netService != null) {
                    netService.disconnect();
                }
            }
        });
        chatThread.shutdown();
        database.closeDatabase();
        super.onDestroy();
    }

    /**
     * The id of this install on the game server, made once and kept.
     */
    public String getUsername() {
        return username;
    }

    public Database getDatabase() {
        return database;
    }

    public void addGameUpdateListener(GameUpdateListener listener) {
        listeners.add(listener);
    }

    public void removeGameUpdateListener(GameUpdateListener listener) {
        listeners.remove(listener);
    }

    /**
     * Blocks on the network; call it off the UI thread.
     */
    public void updateDatabaseWithLatestTurns() {
        update();
    }

    /**
     * Posts the turns left unposted, stores the turns the server has that this device lacks, and
     * tells the listeners. Returns the number of new turns that the notification settings count.
     */
    private synchronized int update() {
        String me = getUsername();
        for (GameTurnMessage gtm : database.getTurnsToPost()) {
            if (NetUtils.postTurn(gtm.getGameID(), me, gtm.getGame(), gtm.getActionList())) {
                turnPosted(gtm.getGameID(), gtm.getTurnNumber(), gtm.getGame());
            }
        }
        Map<String, Integer> latestTurns = new HashMap<String, Integer>();
        for (String gameID : database.getAllGameIDs()) {
            GameTurnMessage gtm = database.getLatestTurnForGame(gameID, null);
            if (gtm != null) {
                latestTurns.put(gameID, gtm.getTurnNumber());
            }
        }
        List<NetUtils.GameContainer> games = NetUtils.getAllGamesAndAllTurnsList(me, latestTurns);
        if (games == null) {
            Util.debug("Could not get the latest turns.");
            return 0;
        }
        boolean onlyMyTurns = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(Constants.SETTING_NOTIFY_MINE_ONLY, true);
        int newTurns = 0;
        for (NetUtils.GameContainer gc : games) {
            String gameID = gc.getGameId();
            Game latest = null;
            // Turns are numbered by the turn their game has reached, so a game's first state is 0.
            if (!latestTurns.containsKey(gameID)) {
                latest = gc.getGame();
                setupPlayers(latest, me);
                database.addTurn(gameID, latest.getCurrentTurn(), latest, null, Database.STATUS_OLD);
            }
            int gameNewTurns = 0;
            if (gc.getPendingTurns() != null) {
                for (NetUtils.TurnContainer tc : gc.getPendingTurns()) {
                    latest = tc.getGame();
                    setupPlayers(latest, me);
                    boolean mine = me.equals(tc.getSubmittedByUser());
                    database.addTurn(gameID, latest.getCurrentTurn(), latest, tc.getActionList(), mine ? Database.STATUS_OLD : Database.STATUS_NEW);
                    if (!mine) {
                        gameNewTurns++;
                    }
                }
            }
            if (!onlyMyTurns || (latest != null && latest.isCurrentNetworkPlayer(me))) {
                newTurns += gameNewTurns;
            }
        }
        for (GameUpdateListener listener : listeners) {
            listener.gamesUpdated();
        }
        return newTurns;
    }

    /**
     * Every game arrives the same for all its players: the slot of this user becomes the local
     * player, everyone else (computer slots too, which the server plays) a remote one.
     */
    private static void setupPlayers(Game game, String me) {
        for (int i = 0; i < 4; i++) {
            Player player = game.getPlayer(i);
            if (player == null) {
                continue;
            }
            Player replacement;
            if (me.equals(player.getNetworkName())) {
                replacement = new Player(player.getName(), player.getMoney(), player.getDiscount());
                replacement.setNetworkName(me);
            } else {
                replacement = new RemotePlayer(player.getName(), player.getMoney(), player.getDiscount(), player.getNetworkName());
            }
            replacement.setActive(player.isActive());
            game.setPlayer(i, replacement);
        }
    }

    private void checkForNewTurns() {
        new Thread(new Runnable() {
            public void run() {
                int newTurns = update();
                if (newTurns > 0) {
                    showNotification(newTurns);
                }
            }
        }).start();
    }

    private void showNotification(int newTurns) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "New turns", NotificationManager.IMPORTANCE_DEFAULT));
        Intent intent = new Intent(this, Tactics.class);
        intent.putExtra(Constants.INTENT_EXTRA_SHOW_MULTI_WINDOW, true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent showGames = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.icon_notification)
                .setContentTitle(newTurns == 1 ? "New turn" : newTurns + " new turns")
                .setContentText("Tap to see your multiplayer games.")
                .setContentIntent(showGames)
                .setAutoCancel(true);
        if (prefs.getBoolean(Constants.SETTING_NOTIFY_SOUND, true)) {
            builder.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.yourturn));
        }
        if (prefs.getBoolean(Constants.SETTING_NOTIFY_BUZZ, true)) {
            builder.setDefaults(Notification.DEFAULT_VIBRATE);
        }
        if (prefs.getBoolean(Constants.SETTING_NOTIFY_FLASH, true)) {
            builder.setLights(0xff00ff00, 300, 1000);
        }
        Notification notification = builder.build();
        if (prefs.getBoolean(Constants.SETTING_NOTIFY_INSISTENT, false)) {
            notification.flags |= Notification.FLAG_INSISTENT;
        }
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * Stores the turn as made here and posts it on another thread; a turn the server did not take
     * stays LOCAL and is posted again on the next update.
     */
    public void submitTurn(final Game game, final GameActionList actionList) {
        final String gameID = game.getGameID();
        final int turnNumber = game.getCurrentTurn();
        database.addTurn(gameID, turnNumber, game, actionList, Database.STATUS_LOCAL);
        new Thread(new Runnable() {
            public void run() {
                if (NetUtils.postTurn(gameID, getUsername(), game, actionList)) {
                    turnPosted(gameID, turnNumber, game);
                }
            }
        }).start();
    }

    /**
     * A posted turn is OLD; once the final turn of a finished game is posted, the game leaves this
     * device, as it does on the other players' devices.
     */
    private void turnPosted(String gameID, int turnNumber, Game game) {
        if (game.isOver()) {
            gameEnded(gameID);
        } else {
            database.setTurnStatus(gameID, turnNumber, Database.STATUS_OLD);
        }
    }

    public void gameEnded(String gameID) {
        database.removeGame(gameID);
    }

    /**
     * Logs in to the chat server again with the stored chat login, on the chat thread.
     */
    public void login() {
        chatThread.execute(new Runnable() {
            public void run() {
                if (netService != null) {
                    netService.disconnect();
                    netService = null;
                }
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GameService.this);
                String login = prefs.getString(Constants.SETTING_GTALK_USERNAME, "");
                if (login.length() == 0) {
                    return;
                }
                NetService service = new NetService(XMPP_HOST, XMPP_PORT, getUsername(), XMPP_SERVER_ADDRESS, GameService.this);
                if (service.login(login, prefs.getString(Constants.SETTING_GTALK_PASSWORD, ""), XMPP_DOMAIN)) {
                    netService = service;
                } else {
                    service.disconnect();
                }
            }
        });
    }

    /**
     * The game server tells of a new turn by chat.
     */
    public void notificationReceived(String message) {
        checkForNewTurns();
    }
}
