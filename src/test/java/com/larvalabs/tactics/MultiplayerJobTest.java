/*
 * Drives the multiplayer menus on the phone while the GameServer rule serves the turns, and plays
 * the other seats, bob and carol, by calling NetUtils directly. Each test starts the phone through
 * phone(), which writes the help-shown and nickname flags first. It then seeds games with fort or
 * GameServiceTest.newGame and checks both what the screen shows and what the server returns. The
 * tests cover nicknames, public and private games, joining and leaving, the colours in My Games,
 * watching turns and then winning, the alarm notification, and a turn queued while the server is
 * down.
 */
package com.larvalabs.tactics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;

import com.larvalabs.network.NetUtils;
import com.larvalabs.tactics.network.Database;
import com.larvalabs.tactics.phone.Phone;
import com.larvalabs.tactics.server.GameServer;
import com.larvalabs.tactics.ui.PickMultiplayerGameWindow;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The multiplayer jobs, on the phone, against the game-server stand-in; bob and carol play through NetUtils. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Phone.SCREEN)
public class MultiplayerJobTest {

    /** Two red Soldiers of slot 2 next to the other two Commands; slot 0 has a Factory and a Soldier's price. */
    static final String FORT = "name: Fort\ndescription: Take both Commands\nplayers: human computer human\nmoney: 20 0 0\n"
            + ".....\n.....\n.....\nbuilding 0 0 4 0\nbuilding 0 1 4 2\nbuilding 0 2 0 1\nbuilding 2 0 2 0\nunit 0 2 3 0\nunit 0 2 3 2\n";

    /**
     * As a JUnit rule field, a fresh server runs around each test. One test stops and restarts it
     * through this field.
     */
    @Rule
    public final GameServer server = new GameServer(GameServer.configuredPort());

    /** The phone with help shown; with the nickname set unless asked. */
    static Phone phone(boolean nicknameSet) {
        // These flags are written before Phone.start so the activity reads them at launch. With
        // the help flag set, these tests skip the opening button:OK that the other job tests
        // press.
        RuntimeEnvironment.getApplication().getSharedPreferences(Constants.PREFS_NAME, 0).edit()
                .putBoolean(Constants.SETTING_HAVE_SHOWN_HELP, true).putBoolean(Constants.SETTING_HAVE_SET_NICKNAME, nicknameSet).commit();
        return Phone.start(Tactics.class);
    }

    static GameService service(Phone phone) {
        return ((Tactics) phone.activity()).getBoundService();
    }

    /**
     * Posts FORT as a new game owned by user. The computer flags are passed in the same order as
     * FORT's players line, so (false, true, false) matches human, computer, human.
     */
    static String fort(String user, Boolean... computerSlots) throws Exception {
        Game map = Game.createFromMap(new ByteArrayInputStream(FORT.getBytes("UTF-8")), null);
        return NetUtils.postNewGame("Open Game", map, user, Arrays.asList(computerSlots), true);
    }

    static List<NetUtils.GameContainer> openGames() {
        // "nobody" belongs to no game, so the list is what any outsider sees, which is the public
        // games only.
        return NetUtils.getOpenGames("nobody");
    }

    /** Opens My Games and checks for new turns. */
    static void myGames(Phone phone, String expect) {
        phone.run("MENU", "menu:My Games", "button:Check for New Turns");
        // The check goes over the network, so this waits up to 20 s for the game list dialog to
        // show the expected text.
        assertTrue(phone.waitUntil(() -> phone.dialog() instanceof PickMultiplayerGameWindow && phone.screenText().contains(expect), 20000));
    }

    @Test
    public void setANickname() throws Exception {
        Phone phone = phone(false);
        String me = service(phone).getUsername();
        phone.run("MENU", "menu:My Games", "button:OK", "row:Nickname", "await:Enter Your Nickname", "type:Ace",
                "button:Set Nickname", "await:Your nickname has been set");
        // The nickname has to be held by the server for this device's user name, not just shown on
        // the phone.
        assertEquals("Ace", NetUtils.getNickname(me));
    }

    @Test
    public void createPublicAndPrivateGamesWithAComputerSlot() throws Exception {
        Phone phone = phone(true);
        String me = service(phone).getUsername();
        // The first game is made with a computer seat and left private. The second is public, and
        // its Invite Friends finds no e-mail app on the test device.
        phone.run("MENU", "menu:Create Game", "row:Three Way", "button:Computer", "button:Create Game", "await:Game Created", "button:OK");
        phone.run("MENU", "menu:Create Game", "row:Three Way", "button:Public Game", "button:Create Game", "await:Game Created",
                "button:Invite Friends");
        assertTrue(phone.saw("No e-mail application"));
        List<NetUtils.GameContainer> mine = NetUtils.getOpenGames(me);
        assertEquals(2, mine.size());
        assertEquals("only the public game is listed for others", 1, openGames().size());
        // The private game is whichever of the two is not public, because the order that
        // getOpenGames returns is not relied on.
        String privateId = mine.get(0).isPublic() ? mine.get(1).getGameId() : mine.get(0).getGameId();
        assertTrue(NetUtils.joinGame(privateId, "bob").isSuccess());
        assertTrue(NetUtils.joinGame(privateId, "carol").isSuccess());
        // Once bob and carol have both joined the private game, the next turn belongs to this
        // device's user.
        assertTrue(GameServiceTest.find(NetUtils.getAllGamesAndAllTurnsList(me, null), privateId).isNextTurn(me));

        String publicId = openGames().get(0).getGameId();
        assertTrue(NetUtils.joinGame(publicId, "bob").isSuccess());
        NetUtils.GameContainer started = GameServiceTest.find(NetUtils.getAllGamesAndAllTurnsList(me, null), publicId);
        assertEquals("the computer took the first slot's turn", GameServer.COMPUTER, started.getPendingTurns().get(0).getSubmittedByUser());
        assertTrue(started.isNextTurn(me));
    }

    @Test
    public void listJoinAndLeaveOpenGames() throws Exception {
        NetUtils.setNickname("bob", "Bobby");
        // The open-game row shows bob under his nickname, Bobby.
        String id = GameServiceTest.newGame("bob", true, false, false, false);
        Phone phone = phone(true);
        phone.run("MENU", "menu:Open Games", "await:1/3 players joined. Players in game: Bobby.", "row:Three Way", "button:Yes",
                "await:Game Joined", "button:OK");
        // After the join, the row counts two of three players and names this device as (You).
        assertTrue(phone.waitUntil(() -> phone.screenText().contains("2/3 players joined. Players in game: Bobby, (You)."), 20000));
        assertEquals(2, openGames().get(0).getPlayers().size());
        // Choosing the row again and answering Yes leaves the game, so bob is back alone.
        phone.run("row:Three Way", "button:Yes");
        assertTrue(phone.waitUntil(() -> phone.screenText().contains("1/3 players joined"), 20000));
        assertEquals(Collections.singletonList("bob"), GameServiceTest.find(openGames(), id).getPlayers());
    }

    @Test
    public void myGamesShowWhoseTurnAndPendingTurns() throws Exception {
        Phone phone = phone(true);
        String me = service(phone).getUsername();
        // waiting is bob's three-seat game, which bob has already passed, so its next turn is
        // carol's. mine is a Fort game where this user holds slot 0 and moves first.
        String waiting = GameServiceTest.newGame("bob", true, false, false, false);
        NetUtils.joinGame(waiting, "carol");
        NetUtils.joinGame(waiting, me);
        GameServiceTest.pass("bob", waiting);
        String mine = fort(me, false, true, false);
        NetUtils.joinGame(mine, "bob");
        myGames(phone, "Turn #1");

        ListView list = (ListView) phone.dialog().findViewById(-3);
        // The cyan row 0 is the game that waits on this user, and it must sort before Three Way.
        // Three Way shows white while carol still owes her turn.
        assertEquals(Color.CYAN, opaque(list, 0));
        assertTrue("Fort waits on me", phone.screenText().indexOf("Fort") < phone.screenText().indexOf("Three Way"));
        assertEquals("a pending turn", Color.WHITE, opaque(list, 1));
        GameServiceTest.pass("carol", waiting);
        phone.run("button:Check for New Turns");
        assertTrue(phone.waitUntil(() -> phone.screenText().contains("Turn #2"), 20000));
        // Once carol passes, Three Way's row also turns cyan, because its next turn is now this
        // user's.
        assertEquals(Color.CYAN, opaque((ListView) phone.dialog().findViewById(-3), 1));
    }

    private static int opaque(ListView list, int row) {
        // OR-ing 0xff000000 forces the alpha byte to full, so a translucent background compares
        // equal to the opaque Color constant with the same RGB. For example, 0x8000ffff becomes
        // 0xff00ffff, which is Color.CYAN. The cast fails unless the row's background is a
        // ColorDrawable.
        return ((ColorDrawable) list.getAdapter().getView(row, null, list).getBackground()).getColor() | 0xff000000;
    }

    @Test
    public void watchTheOtherTurnsThenWinTheGame() throws Exception {
        Phone phone = phone(true);
        String me = service(phone).getUsername();
        // bob holds slot 0 here, with the Factory and 20 money, and the computer holds slot 1.
        // This device joins as slot 2, which owns the two Soldiers.
        String id = fort("bob", false, true, false);
        NetUtils.joinGame(id, me);
        // bob builds a Soldier and destroys it
        Game bobs = GameServiceTest.latest("bob", id);
        // The action list and the direct changes to bobs describe the same build and destroy: the
        // list is what the other seats watch, and bobs is the state that gets posted.
        GameActionList actions = new GameActionList(null, 0, bobs.getCurrentTurn());
        actions.addAction(GameAction.createBuildAction(bobs.getBuilding(2, 0), 0));
        actions.addAction(GameAction.createDestroyAction(2, 0, new MovePath(-1, 0, 2, 0, null)));
        bobs.buildUnit(0, bobs.getBuilding(2, 0));
        bobs.removeUnit(bobs.getUnit(2, 0));
        bobs.endTurn();
        assertTrue(NetUtils.postTurn(id, "bob", bobs, actions));
        myGames(phone, "Turn #2");
        phone.run("row:Fort");
        Database db = service(phone).getDatabase();
        // Waiting ends when no game has unread updates, player 2 (this device) is current, and no
        // replay is still animating. The limit is 30 s because the computer seat also moves.
        assertTrue("bob's and the computer's turns watched", phone.waitUntil(() -> db.getGamesWithUpdates().isEmpty()
                && Jobs.game(phone).getCurrentPlayer() == 2 && !Jobs.mainWindow(phone).hasAnimations(), 30000));
        // bob's 20 money went on the Soldier, so slot 0 shows 0 here as well.
        assertEquals(0, Jobs.game(phone).getPlayer(0).getMoney());
        assertNull("bob's Soldier is gone here too", Jobs.game(phone).getUnit(2, 0));
        // Each Soldier in column 3, rows 0 and 2, runs the same key order as Jobs.winLastStand:
        // select, step right onto the Command, confirm, wait, then confirm the capture. The second
        // settle lets the capture finish before the next Soldier moves.
        for (int y : new int[] {0, 2}) {
            Jobs.cursorTo(phone, 3, y);
            phone.run("CENTER", "RIGHT", "CENTER");
            Jobs.settle(phone);
            phone.run("CENTER");
            Jobs.settle(phone);
        }
        assertTrue(Jobs.game(phone).isOver());
        // The finishing turn goes out from the database queue, and only an empty queue shows that
        // the server has received it.
        assertTrue(phone.waitUntil(() -> db.getTurnsToPost().isEmpty(), 20000));
        NetUtils.GameContainer gc = GameServiceTest.find(NetUtils.getAllGamesAndAllTurnsList("bob", Collections.singletonMap(id, 2)), id);
        assertTrue(gc.isGameOver());
        assertEquals(me, gc.getWinner());
        phone.run("MENU", "menu:My Games");
        assertFalse("the won game has left this device too", phone.screenText().contains("Fort"));
    }

    @Test
    public void theAlarmUpdateNotifies() throws Exception {
        Phone phone = phone(true);
        String id = GameServiceTest.newGame("bob", true, false, false, true);
        NetUtils.joinGame(id, service(phone).getUsername());
        GameServiceTest.pass("bob", id);
        // Idling for 900000 ms, fifteen minutes, lets the update alarm fire. Tapping its
        // notification must open the game list.
        phone.run("idle:900000", "await:NOTIFICATION: New turn", "notification:New turn");
        assertTrue(phone.dialog() instanceof PickMultiplayerGameWindow);
        assertTrue(phone.screenText().contains("Turn #1"));
    }

    @Test
    public void aTurnMadeWhileTheServerIsDownIsPostedOnTheNextUpdate() throws Exception {
        Phone phone = phone(true);
        String me = service(phone).getUsername();
        // This device owns slot 0 of Fort, with 20 money and the Factory at (2, 0).
        String id = fort(me, false, true, false);
        NetUtils.joinGame(id, "bob");
        myGames(phone, "Turn #0");
        phone.run("row:Fort");
        Jobs.cursorTo(phone, 2, 0);
        // This builds a Soldier at the Factory. HOME then leaves with the turn unfinished, and the
        // fresh start must still show that Soldier.
        phone.run("CENTER", "CENTER");
        Jobs.settle(phone);
        phone.home();
        phone = Phone.start(Tactics.class);
        phone.run("MENU", "menu:My Games", "row:Fort");
        assertNotNull("the Soldier built before HOME", Jobs.game(phone).getUnit(2, 0));
        // With the server stopped, the turn ended at (2, 1) can only be queued, so exactly one
        // turn waits in getTurnsToPost.
        server.stop();
        Jobs.cursorTo(phone, 2, 1);
        phone.run("CENTER", "CENTER");
        Database db = service(phone).getDatabase();
        // The 2 s wait gives the failed post time to land in the queue.
        phone.run("wait:2000");
        assertEquals(1, db.getTurnsToPost().size());
        phone.run("MENU", "menu:My Games", "row:Fort");
        // Reopening has to start at turn 1, after the queued turn, and not replay turn 0.
        assertEquals("reopened at the finished turn, not before it", 1, Jobs.game(phone).getCurrentTurn());
        server.start();
        // After the restart, the next check posts the queued turn. Turn #2, with bob next, shows
        // that both that turn and the computer's have gone through.
        myGames(phone, "Turn #2");
        assertTrue(db.getTurnsToPost().isEmpty());
        NetUtils.GameContainer gc = GameServiceTest.find(NetUtils.getAllGamesAndAllTurnsList("bob", null), id);
        assertTrue(gc.isNextTurn("bob"));
        assertEquals("the build went out with the turn", 1, gc.getPendingTurns().get(0).getActionList().getList().size());
    }
}
