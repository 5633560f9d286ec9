package com.larvalabs.tactics;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;

import com.larvalabs.sidekick.util.GameSounds;
import com.larvalabs.tactics.phone.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Phone.SCREEN)
public class SettingsJobTest {

    @Test
    public void settingsChangedOnTheirScreenApplyToPlay() {
        Phone phone = Phone.start(Tactics.class);
        phone.run("button:OK", "MENU", "menu:Quick Game", "row:Desert", "button:OK");
        assertTrue(Jobs.gameView(phone).isVisible(14, 8));
        assertTrue(GameSounds.isSoundsEnabled());
        assertTrue(Jobs.mainWindow(phone).isShowCombat());

        phone.run("MENU", "menu:Settings", "row:Sound FX", "row:Combat Animations", "row:Stop Phone Sleep",
                "row:Shroud of War", "BACK");
        assertTrue(phone.activity() instanceof Tactics);
        assertFalse(GameSounds.isSoundsEnabled());
        assertFalse(Jobs.mainWindow(phone).isShowCombat());
        assertTrue((phone.activity().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        // the shroud hides the far enemy Command in the next game
        phone.run("MENU", "menu:Quick Game", "row:Desert", "button:OK");
        assertFalse(Jobs.gameView(phone).isVisible(14, 8));
    }
}
