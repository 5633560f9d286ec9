/*
 * Tests the multiplayer rules of the server, as NetUtils sees them, and GameService's handling of
 * them, each test against its own GameServer. The static helpers are also used by the job tests.
 * newGame posts a game on the three-player map, latest gives the game as it now stands from a
 * user's pending turns, pass ends the current turn with no actions, and waitFor polls a condition.
 * The later tests drive GameService directly: updateDatabaseWithLatestTurns pulls turns into its
 * Database, submitTurn queues a turn for posting, and onStartCommand with ACTION_UPDATE runs an
 * update that may raise a notification.
 */
package com.larvalabs.tactics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.larvalabs.network.NetUtils;
import com.larvalabs.tactics.network.Database;
import com.larvalabs.tactics.network.GameTurnMessage;
import com.larvalabs.tactics.network.RemotePlayer;
import com.larvalabs.tactics.server.GameServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the multiplayer jobs rest on: the game-server stand-in as NetUtils sees it, and
 * GameService's update, notification and posting.
 */
@RunWith(RobolectricTestRunner.class)
public class GameServiceTest {

    /**
     * JUnit builds a new test instance for each test, and so a new server.
     */
    @Rule
    public final GameServer server = new GameServer(GameServer.configuredPort());

    /** A game on the three-player map, created by user with the given computer slots. */
    static String newGame(String user, boolean isPublic, Boolean... computerSlots) throws Exception {
        // computerSlots has one flag for each slot: (false, false, true) leaves two human slots
        // and makes the third a computer.
        Game map = Game.createFromMap(RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.multithree), null);
        return NetUtils.postNewGame("Open Game", map, user, Arrays.asList(computerSlots), isPublic);
    }

    /**
     * A linear search by game ID that returns null when the list lacks the game; the tests use
     * that null to show a game is not listed.
     */
    static NetUtils.GameContainer find(List<NetUtils.GameContainer> games, String id) {
        for (NetUtils.GameContainer gc : games) {
            if (gc.getGameId().equals(id)) {
                return gc;
            }
        }
        return null;
    }

    /** The game as it now stands on the server, as one of its players gets it. */
    static Game latest(String user, String id) {
        NetUtils.GameContainer gc = find(NetUtils.getAllGamesAndAllTurnsList(user, null), id);
        List<NetUtils.TurnContainer> turns = gc.getPendingTurns();
        // Each pending turn carries the game after it, so the last one is the current state; with
        // none pending, the container's own game is the current state.
        return turns.isEmpty() ? gc.getGame() : turns.get(turns.size() - 1).getGame();
    }

    /** Ends the turn of the player to move with no actions, as that player's device would. */
    static boolean pass(String user, String id) {
        Game game = latest(user, id);
        // The action list takes the player and turn before endTurn moves them on, so it names the
        // turn being ended.
        GameActionList actions = new GameActionList(null, game.getCurrentPlayer(), game.getCurrentTurn());
        game.endTurn();
        // Returns the server's answer, which is false when it refuses the turn, as when it is not
        // this user's turn.
        return NetUtils.postTurn(id, user, game, actions);
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Checks up to 200 times 100 ms apart, about 20 seconds in all; the final assert then
        // fails if the condition never came true.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.call());
    }

    @Test
    public void openGamesAreJoinedAndLeftUntilTheHumanSlotsAreFilled() throws Exception {
        String open = newGame("alice", true, false, false, true);
        String invite = newGame("carol", false, false, false, false);
        assertNotNull(find(NetUtils.getOpenGames("bob"), open));
        assertNull("a private game is listed only for its players", find(NetUtils.getOpenGames("bob"), invite));
        // The creator of the private game sees both that game and the open one.
        assertEquals(2, NetUtils.getOpenGames("carol").size());

        assertTrue(NetUtils.joinGame(invite, "bob").isSuccess());
        assertEquals(Arrays.asList("carol", "bob"), find(NetUtils.getOpenGames("bob"), invite).getPlayers());
        assertTrue(NetUtils.leaveGame(invite, "bob"));
        // The second leave has no seat to leave, so it fails.
        assertFalse(NetUtils.leaveGame(invite, "bob"));
        // The creator already holds a seat in the game, so joining it fails.
        assertFalse(NetUtils.joinGame(open, "alice").isSuccess());
        // The game has not started yet, so its creator gets no games or turns.
        assertTrue(NetUtils.getAllGamesAndAllTurnsList("alice", null).isEmpty());

        NetUtils.setNickname("bob", "Bobby");
        assertTrue(NetUtils.joinGame(open, "bob").isSuccess());
        // The third slot is a computer, so the second human fills the game and starts it, after
        // which it is gone from the open list and closed to others.
        assertNull("started", find(NetUtils.getOpenGames("dave"), open));
        assertFalse(NetUtils.joinGame(open, "dave").isSuccess());
        NetUtils.GameContainer gc = find(NetUtils.getAllGamesAndAllTurnsList("bob", null), open);
        // The creator set no nickname, so its entry is empty.
        assertEquals(Arrays.asList("", "Bobby"), gc.getNicknames());
        assertTrue(gc.isNextTurn("alice"));
        Game game = gc.getGame();
        assertTrue(game.isNetworkGame());
        assertEquals(open, game.getGameID());
        assertEquals("alice", game.getPlayer(0).getNetworkName());
        assertEquals("bob", game.getPlayer(1).getNetworkName());
        assertNull(game.getPlayer(2).getNetworkName());
    }

    @Test
    public void turnsFollowTheSubmittedGamesAndComputerSlotsPlayOnTheServer() throws Exception {
        String id = newGame("alice", true, false, false, true);
        NetUtils.joinGame(id, "bob");
        // The creator moves first, so the joiner's pass is refused.
        assertFalse("not his turn", pass("bob", id));
        Game game = latest("alice", id);
        GameActionList actions = new GameActionList(null, 0, 0);
        game.endTurn();
        assertTrue(NetUtils.postTurn(id, "alice", game, actions));
        assertTrue("a turn posted again is taken once", NetUtils.postTurn(id, "alice", game, actions));
        // After the joiner's turn, the server plays the computer slot itself, which gives the
        // three turns checked below, numbered 1 to 3.
        assertTrue(pass("bob", id));

        NetUtils.GameContainer gc = find(NetUtils.getAllGamesAndAllTurnsList("alice", null), id);
        List<String> submitters = new ArrayList<String>();
        for (NetUtils.TurnContainer tc : gc.getPendingTurns()) {
            submitters.add(tc.getSubmittedByUser());
        }
        assertEquals(Arrays.asList("alice", "bob", GameServer.COMPUTER), submitters);
        assertEquals(3, gc.getLastTurnNumber());
        assertEquals(3, NetUtils.getAllTurnsList(id, "alice").size());
        assertTrue(gc.isNextTurn("alice"));
        assertEquals(0, latest("alice", id).getCurrentPlayer());
        // With turn 2 given as the device's last, only turn 3 is sent.
        gc = find(NetUtils.getAllGamesAndAllTurnsList("alice", Collections.singletonMap(id, 2)), id);
        assertEquals("only the turns after the device's last", 1, gc.getPendingTurns().size());
    }

    @Test
    public void theGameIsOverWhenOnePlayerIsLeft() throws Exception {
        String id = newGame("alice", true, false, false, false);
        NetUtils.joinGame(id, "bob");
        NetUtils.joinGame(id, "carol");
        Game game = latest("alice", id);
        // Marking both other players out of play before posting leaves one player, which ends the
        // game.
        game.getPlayer(1).setActive(false);
        game.getPlayer(2).setActive(false);
        game.endTurn();
        assertTrue(NetUtils.postTurn(id, "alice", game, new GameActionList(null, 0, 0)));

        // Asked with no known turns, the joiner gets nothing; asked with turn 0 as its last, it
        // gets the final turn along with the result.
        assertTrue("sent only to a device that lacks its last turns", NetUtils.getAllGamesAndAllTurnsList("bob", null).isEmpty());
        NetUtils.GameContainer gc = find(NetUtils.getAllGamesAndAllTurnsList("bob", Collections.singletonMap(id, 0)), id);
        assertTrue(gc.isGameOver());
        assertEquals("alice", gc.getWinner());
        assertEquals(1, gc.getPendingTurns().size());
        game.endTurn();
        // A finished game refuses further turns.
        assertFalse("over", NetUtils.postTurn(id, "alice", game, new GameActionList(null, 0, 1)));
    }

    @Test
    public void updateStoresOthersTurnsAsNewWithTheSlotsSetForThisDevice() throws Exception {
        GameService service = Robolectric.setupService(GameService.class);
        String me = service.getUsername();
        final Database db = service.getDatabase();
        final int[] updates = new int[1];
        // Counts update events; the two update calls below lead to 2 of them.
        service.addGameUpdateListener(() -> updates[0]++);
        String id = newGame(me, true, false, false, true);
        NetUtils.joinGame(id, "bob");

        // The first update stores the game with the slots set for this device: its own slot local,
        // and the other human and the computer slot remote.
        service.updateDatabaseWithLatestTurns();
        Game game = db.getNextTurn(id, null).getBeforeGame();
        assertEquals(Player.Type.LOCAL, game.getPlayer(0).getType());
        assertTrue(game.isCurrentNetworkPlayer(me));
        assertEquals("bob", ((RemotePlayer) game.getPlayer(1)).getNetworkName());
        assertTrue("the computer slot is played by the server", game.getPlayer(2) instanceof RemotePlayer);

        GameActionList actions = new GameActionList(null, 0, 0);
        game.endTurn();
        service.submitTurn(game, actions);
        // submitTurn leaves the turn in the database's queue of turns to post, so the test waits
        // for the queue to empty before the next player passes.
        waitFor(() -> db.getTurnsToPost().isEmpty());
        assertTrue(pass("bob", id));
        service.updateDatabaseWithLatestTurns();
        // The joiner's turn and the server's computer turn both arrive as new.
        assertEquals(2, db.getNewTurnsForGame(id, null).size());
        GameTurnMessage next = db.getNextTurn(id, null);
        assertEquals(2, next.getTurnNumber());
        // The next turn to show is the joiner's, number 2, since this device's own turn was number
        // 1; the game before it has seen one endTurn, so it is in turn 1.
        assertEquals(1, next.getBeforeGame().getCurrentTurn());
        assertEquals(2, updates[0]);
        assertEquals(Collections.singleton(id), db.getGamesWithUpdates());
    }

    @Test
    public void theNotificationFollowsTheSettings() throws Exception {
        GameService service = Robolectric.setupService(GameService.class);
        String me = service.getUsername();
        NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent update = new Intent(service, GameService.class).setAction(GameService.ACTION_UPDATE);
        String id = newGame("bob", true, false, false, false);
        NetUtils.joinGame(id, me);
        NetUtils.joinGame(id, "carol");
        service.updateDatabaseWithLatestTurns();

        pass("bob", id);
        // The update runs through the service's start command, and the test polls for its result.
        service.onStartCommand(update, 0, 1);
        waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1);
        // After the creator's pass it is this user's turn, and with default settings the
        // notification has the app's small icon, a sound, the default vibration and the lights.
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(R.drawable.icon_notification, notification.getSmallIcon().getResId());
        assertNotNull(notification.sound);
        assertEquals(Notification.DEFAULT_VIBRATE, notification.defaults);
        assertTrue((notification.flags & Notification.FLAG_SHOW_LIGHTS) != 0);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // The tap intent carries the flag that asks for the multiplayer window.
        assertTrue(tap.getBooleanExtra(Constants.INTENT_EXTRA_SHOW_MULTI_WINDOW, false));

        nm.cancelAll();
        pass(me, id);
        pass("carol", id);
        service.onStartCommand(update, 0, 2);
        waitFor(() -> service.getDatabase().getNewTurnsForGame(id, null).size() == 2);
        // No notification is expected here, so there is nothing to poll for; the pause gives one
        // time to appear if it were raised.
        Thread.sleep(500);
        assertEquals("bob's turn is next: not mine", 0, shadowOf(nm).getAllNotifications().size());

        // With only-my-turns off and sound, buzz and flash off, another player's turn now raises a
        // notification without any of them.
        PreferenceManager.getDefaultSharedPreferences(service).edit().putBoolean("notifyOnlyOfMyTurns", false)
                .putBoolean("notifyTurnSound", false).putBoolean("notifyTurnBuzz", false).putBoolean("notifyTurnFlash", false).commit();
        pass("bob", id);
        // After these two passes the third player is to move, not this user.
        pass(me, id);
        service.onStartCommand(update, 0, 3);
        waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1);
        notification = shadowOf(nm).getAllNotifications().get(0);
        assertNull(notification.sound);
        assertEquals(0, notification.defaults);
        assertEquals(0, notification.flags & Notification.FLAG_SHOW_LIGHTS);
    }
}
