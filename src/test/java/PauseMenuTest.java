import static org.junit.Assert.*;

import org.junit.Test;

/** The pause menu in play: from the left soft key, the host's pause and a hole's result. */
public class PauseMenuTest {
    @Test
    public void everyRowOfThePauseMenuWorks() throws Exception {
        MenuScreen menu = Host.startToMainMenu();
        GameScreen game = Host.game;
        Host.choose(2);
        Host.press(Host.FIRE);
        Host.waitForHole("the first hole");
        GameplayScreen hole = game.gameplay;
        Host.playUntil(() -> hole.state == 3 && !hole.showIntro);

        // A swing in progress goes back to aiming; the view is built again on resume.
        game.keyPressed(Host.FIRE);
        Host.waitUntil("the swing", () -> hole.state == 9, 5000);
        // Fire stays held while the left soft key goes down and up, so the pause lands during the
        // swing rather than after it.
        game.keyPressed(Host.SOFT_LEFT);
        game.keyReleased(Host.SOFT_LEFT);
        game.keyReleased(Host.FIRE);
        Host.waitUntil("the pause menu", () -> game.state == 6 && menu.currentMenu == menu.gameMenu, 10000);
        // Paused, the hill images are released, so the non-null check after Resume shows they were
        // built again, not kept.
        assertNull(hole.hillImages);
        Host.choose(0);
        Host.waitUntil("the hole again", () -> game.state == 9 && hole.state == 3 && Host.ready(), 10000);
        assertSame(hole, game.gameplay);
        assertNotNull(hole.hillImages);
        // No stroke counted: the swing cut short by the pause does not count.
        assertEquals(0, hole.strokes);

        // A pause on the hole's result shows it again and counts the hole once.
        Host.playUntil(() -> hole.state == 8 || hole.state == 13);
        // Either result state may come up, so the one reached is kept to be expected again after
        // Resume.
        int result = hole.state;
        assertEquals(1, GameScreen.statValues[0]);
        // The first-hole strokes of all five players are copied, so scoring the hole a second time
        // on Resume would show as a change.
        int[] dealt = new int[5];
        for (int index = 0; index < 5; index++) {
            dealt[index] = ((PlayerScore) game.players.elementAt(index)).strokes[0];
        }
        Host.press(Host.SOFT_LEFT);
        Host.waitUntil("the pause menu", () -> game.state == 6 && menu.currentMenu == menu.gameMenu, 10000);
        Host.choose(0);
        Host.waitUntil("the result again", () -> game.state == 9 && hole.state == result && Host.ready(), 10000);
        assertEquals(1, GameScreen.statValues[0]);
        for (int index = 0; index < 5; index++) {
            assertEquals(dealt[index], ((PlayerScore) game.players.elementAt(index)).strokes[0]);
        }

        // The host covers the screen, as a call does, and gives it back: the pause menu waits.
        game.hideNotify();
        // Waiting for the thread to clear makes showNotify meet a stopped game, not one still
        // running.
        Host.waitUntil("the game to stop", () -> BaseCanvas.midlet.thread == null, 5000);
        game.showNotify();
        Host.waitUntil("the pause menu", () -> game.state == 6 && menu.currentMenu == menu.gameMenu, 10000);
        // Rows 1 and 2 open submenus; the left soft key backs out of each to the pause menu.
        Host.choose(1);
        assertEquals(GameScreen.texts[44], menu.currentMenu.items[0]);
        assertTrue("no reset in play", menu.currentMenu.hidden[3]);
        Host.press(Host.SOFT_LEFT);
        Host.choose(2);
        assertEquals(GameScreen.texts[37], menu.currentMenu.items[0]);
        Host.press(Host.SOFT_LEFT);
        assertSame(menu.gameMenu, menu.currentMenu);

        // Quit Round asks, then keeps the round to continue.
        Host.choose(3);
        // The left soft key declines the question and leaves the pause menu in place; only the
        // right one quits.
        Host.press(Host.SOFT_LEFT);
        assertSame(menu.gameMenu, menu.currentMenu);
        Host.choose(3);
        Host.press(Host.SOFT_RIGHT);
        Host.waitUntil("the main menu", () -> menu.currentMenu == menu.mainMenu, 5000);
        // The hole's screen is dropped but the round is saved, so main menu row 0 shows.
        assertNull(game.gameplay);
        assertTrue(GameScreen.hasSavedRound);
        assertFalse(menu.mainMenu.hidden[0]);
    }
}
