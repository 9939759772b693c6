import static org.junit.Assert.*;

import org.junit.Test;

/** The start as the phone runs it: language menu, splash screens, sound prompt, main menu. */
public class StartTest {
    @Test
    public void firstStartReachesTheMainMenu() throws Exception {
        MenuScreen menu = Host.startToMainMenu();
        assertEquals("English", GameScreen.texts[2]);
        assertEquals(5, Host.game.state);
        // The sound prompt on the way in leaves sound off.
        assertFalse(GameScreen.soundEnabled);
        // Rows: the saved round is hidden without one, quick play shows.
        assertTrue(menu.mainMenu.hidden[0]);
        assertFalse(menu.mainMenu.hidden[1]);
        assertEquals(GameScreen.texts[22], menu.mainMenu.items[1]);
    }
}
