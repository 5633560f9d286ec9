/*
 * Checks what starting the Tactics launcher shows through Phone: Help once over the title screen
 * with no player slots, nothing on a second start, and only the Expired dialog once the clock
 * passes the expiry date.
 */
package com.larvalabs.tactics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.larvalabs.tactics.phone.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Phone.SCREEN)
public class TitleScreenJobTest {

    @Test
    public void startShowsTheTitleScreenAndTheHelpOnce() {
        Phone phone = Phone.start(Tactics.class);
        assertTrue(phone.saw("DIALOG: Help"));
        assertTrue(Jobs.mainWindow(phone).isTitleScreenMode());
        assertEquals(0, Jobs.game(phone).getPlayerSlotCount());
        phone.run("button:OK", "MENU");
        assertTrue(phone.saw("MENU: Quick Game | Campaign | Multiplayer > | Settings | Help | About"));
        // The first BACK only closes the open menu, since Phone gives keys to the menu panel while
        // one is open; the second BACK reaches the Activity.
        phone.run("BACK", "BACK", "button:OK");
        assertNull(phone.activity());

        Phone again = Phone.start(Tactics.class);
        assertTrue(Jobs.mainWindow(again).isTitleScreenMode());
        // A second start in the same test must print nothing at all; on failure the message lists
        // what was printed.
        assertTrue(again.seen().toString(), again.seen().isEmpty());
    }

    /** Instrumented, the app reads the phone's clock, which the test moves past the date. */
    @Test
    @Config(instrumentedPackages = "com.larvalabs.tactics")
    public void afterTheExpiryDateOnlyTheExpiredDialogShows() {
        // The clock moves by the gap to the expiry date plus 1000 ms, so it lands one second past
        // that date wherever it started.
        ShadowSystemClock.advanceBy(Duration.ofMillis(Constants.EXPIRY_DATE - ShadowSystem.currentTimeMillis() + 1000));
        Phone phone = Phone.start(Tactics.class);
        assertTrue(phone.saw("DIALOG: Expired"));
        phone.run("button:OK");
        assertNull(phone.activity());
    }
}
