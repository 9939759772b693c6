/*
 * Starts at the main menu through Host, opens each page by its row index with Host.choose, and
 * checks the MenuScreen panel fields and the static GameScreen values they show. My Golfer is
 * checked on the avatar's pixels, which the contains helper matches against loaded palettes. Exit
 * is confirmed last, as it stops the game thread.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Statistics, Help, About, My Golfer and Exit from the main menu. */
public class MenusTest {
    @Test
    public void theMainMenuPagesWorkAndExitEndsTheGame() throws Exception {
        MenuScreen menu = Host.startToMainMenu();
        GameScreen game = Host.game;

        // Set before the page opens, so its first row must begin with text 77, then 12 and a line
        // break.
        GameScreen.statValues[0] = 12;
        Host.choose(5);
        assertEquals(2, menu.currentMenu.style);
        assertTrue(menu.currentMenu.items[0].startsWith(GameScreen.texts[77] + "12|"));
        Host.press(Host.DOWN);
        assertEquals(1, Host.get(menu, "scrollOffset"));
        Host.press(Host.SOFT_LEFT);
        assertSame(menu.mainMenu, menu.currentMenu);

        Host.choose(8);
        assertEquals(GameScreen.texts[38], menu.currentMenu.items[3]);
        Host.choose(3);
        assertEquals(GameScreen.texts[38], menu.currentMenu.title);
        // Compared without spaces and line breaks, since the panel wraps the help text to the
        // screen.
        assertEquals(Host.words(GameScreen.texts[67]), Host.words(menu.currentMenu.items[0]));
        Host.press(Host.SOFT_LEFT);
        Host.press(Host.SOFT_LEFT);

        Host.choose(10);
        assertTrue(Host.words(menu.currentMenu.items[0]).contains("1.0.0"));
        Host.press(Host.SOFT_LEFT);

        // My Golfer: skin 2, shirt 4, then the custom golfer wears them.
        Host.choose(6);
        assertEquals(6, menu.currentMenu.style);
        Host.press(Host.LEFT);
        Host.press(Host.DOWN);
        Host.press(Host.LEFT);
        Host.press(Host.LEFT);
        Host.press(Host.FIRE);
        assertEquals(2, GameScreen.skinColor);
        assertEquals(4, GameScreen.shirtColor);
        assertEquals(0, GameScreen.trousersColor);
        int[] skin = GameScreen.loadPalettes(11);
        int[] shirt = GameScreen.loadPalettes(7);
        SkeletonAnimation golfer = (SkeletonAnimation) Host.get(menu, "avatar");
        // getRGB fills one int per pixel, row by row, for the whole image.
        int[] colours = new int[golfer.image.getWidth() * golfer.image.getHeight()];
        golfer.image.getRGB(colours, 0, golfer.image.getWidth(), 0, 0, golfer.image.getWidth(), golfer.image.getHeight());
        assertTrue(contains(colours, skin, 5, 8) && contains(colours, shirt, 0, 4));
        Host.press(Host.SOFT_LEFT);

        // Exit asks first; yes ends the MIDlet.
        Host.choose(12);
        Host.press(Host.SOFT_LEFT);
        assertSame(menu.mainMenu, menu.currentMenu);
        // Kept before confirming, since the thread field is cleared once the game stops.
        Thread thread = BaseCanvas.midlet.thread;
        Host.choose(12);
        Host.press(Host.SOFT_RIGHT);
        thread.join(5000);
        assertFalse(thread.isAlive());
        assertFalse(GameScreen.running);
    }

    /** Whether some pixel has one of the palette's colours first..last. */
    private static boolean contains(int[] pixels, int[] palette, int first, int last) {
        for (int pixel : pixels) {
            for (int entry = first; entry <= last; entry++) {
                // getRGB gives ARGB values, so the alpha byte is masked off before the compare:
                // 0xFF336699 becomes 0x336699.
                if ((pixel & 0xffffff) == palette[entry]) {
                    return true;
                }
            }
        }
        return false;
    }
}
