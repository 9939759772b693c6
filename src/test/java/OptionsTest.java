/*
 * Opens Options with an added JAD line and flips each row through Host.choose and its confirm
 * prompts. It then restarts the MIDlet on the same record store to check that the language,
 * vibration and cleared statistics come back.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Options: sound, vibration, language, reset and the subscription row, kept over a restart. */
public class OptionsTest {
    @Test
    public void everyOptionWorksAndIsKept() throws Exception {
        // The property is written into the temporary JAD, so the options page shows row 4.
        MenuScreen menu = Host.startToMainMenu("Subscription_Enable: 1");
        GameScreen game = Host.game;
        Host.choose(7);
        MenuPanel options = menu.currentMenu;
        assertEquals(GameScreen.texts[44], options.items[0]);
        assertFalse("the subscription row shows", options.hidden[4]);

        // Sound starts off because the prompt was answered with the left key, so the first pick
        // turns it on.
        Host.choose(0);
        assertTrue(GameScreen.soundEnabled);
        assertEquals(1, options.selected[0]);
        Host.choose(0);
        assertFalse(GameScreen.soundEnabled);

        // Italian: the texts and every menu are built again.
        Host.choose(2);
        Host.choose(2);
        // Picking a language rebuilds the texts and menus, so input waits until loading ends.
        Host.waitUntil("the options again", Host::ready, 10000);
        assertEquals(2, GameScreen.languageIdx);
        assertEquals("it", GameScreen.language);
        String quickPlay = GameScreen.texts[22];
        assertNotEquals("Quick Play", quickPlay);
        assertEquals(quickPlay, menu.mainMenu.items[1]);
        // Read again, as every menu is built anew.
        options = menu.currentMenu;
        assertEquals(GameScreen.texts[44], options.items[0]);

        // Reset asks first, then clears the statistics and the challenge marks.
        GameScreen.statValues[0] = 7;
        game.challenges[0].completed = true;
        Host.choose(3);
        // The left key declines the prompt and leaves the value; the right key confirms.
        Host.press(Host.SOFT_LEFT);
        assertEquals(7, GameScreen.statValues[0]);
        Host.choose(3);
        Host.press(Host.SOFT_RIGHT);
        assertEquals(0, GameScreen.statValues[0]);
        assertFalse(game.challenges[0].completed);
        assertSame(options, menu.currentMenu);

        Host.choose(1);
        assertFalse(GameScreen.vibrationEnabled);
        assertEquals(0, options.selected[1]);

        Host.choose(4);
        assertSame(menu.mainMenu, menu.currentMenu);

        Host.restart();
        assertEquals(2, GameScreen.languageIdx);
        assertEquals(quickPlay, GameScreen.texts[22]);
        assertFalse(GameScreen.vibrationEnabled);
        assertEquals(0, GameScreen.statValues[0]);
    }
}
