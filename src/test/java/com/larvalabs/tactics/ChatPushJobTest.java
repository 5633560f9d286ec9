/*
 * Drives the chat login setting and the delivery of turns by push on a Robolectric phone against a
 * GameServer rule. Each test posts a three-slot game, joins this device's user as the second
 * player, and has the creator pass. It then checks whether that turn reached the device's
 * database, which depends on whether the chat login succeeded.
 */
package com.larvalabs.tactics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.larvalabs.network.NetUtils;
import com.larvalabs.tactics.phone.Phone;
import com.larvalabs.tactics.server.GameServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The chat login and the push of new turns, through the chat server that stubs/start-prosody.sh starts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Phone.SCREEN)
public class ChatPushJobTest {

    @Rule
    public final GameServer server = new GameServer(GameServer.configuredPort());

    @Test
    public void logInThroughTheGTalkLoginSetting() throws Exception {
        Phone phone = MultiplayerJobTest.phone(true);
        GameService service = MultiplayerJobTest.service(phone);
        String me = service.getUsername();
        String id = GameServiceTest.newGame("bob", true, false, false, true);
        NetUtils.joinGame(id, me);
        // DOWN moves from the username field to the password field. So the second visit below
        // types only a new password, and the saved username is the one typed here.
        phone.run("MENU", "menu:Settings", "row:Multiplayer Preferences", "row:GTalk Login", "type:alice", "DOWN", "type:wrong",
                "button:OK", "wait:3000");
        // A wrong password leaves the server with no chat address for this user.
        assertNull("no login", server.chatAddressOf(me));
        GameServiceTest.pass("bob", id);
        phone.run("wait:2000");
        // Two seconds after the creator's pass, the database still holds no game, so no push came
        // in without a login.
        assertTrue("no push", service.getDatabase().getAllGameIDs().isEmpty());

        phone.run("row:GTalk Login", "DOWN", "type:alicepw", "button:OK");
        assertTrue(phone.waitUntil(() -> server.chatAddressOf(me) != null, 20000));
        assertEquals("alice", PreferenceManager.getDefaultSharedPreferences(service).getString("gtalkUsername", null));
    }

    @Test
    public void aTurnOfTheOtherPlayerArrivesAsAPush() throws Exception {
        // The credentials are stored before the phone starts, so the login happens without going
        // through the settings screen.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("gtalkUsername", "alice").putString("gtalkPassword", "alicepw").commit();
        Phone phone = MultiplayerJobTest.phone(true);
        GameService service = MultiplayerJobTest.service(phone);
        String me = service.getUsername();
        String id = GameServiceTest.newGame("bob", true, false, false, true);
        NetUtils.joinGame(id, me);
        assertTrue(phone.waitUntil(() -> server.chatAddressOf(me) != null, 20000));
        GameServiceTest.pass("bob", id);
        phone.run("await:NOTIFICATION: New turn");
        assertEquals(1, service.getDatabase().getNewTurnsForGame(id, null).size());
    }
}
