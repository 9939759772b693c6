import static org.junit.Assert.*;

import org.junit.Test;

/** A round left mid-hole is saved and continues where it was, also after the game is closed. */
public class SavedRoundTest {
    @Test
    public void aRoundLeftOnTheSecondHoleContinuesThere() throws Exception {
        MenuScreen menu = Host.startToMainMenu();
        GameScreen game = Host.game;
        Host.quickPlay();
        Host.playHole();
        assertSame(menu.scoreScreen, menu.currentMenu);
        int firstHole = game.currentResult.strokes[0];
        Host.press(Host.FIRE);
        Host.waitForHole("the second hole");

        // After the drive, waiting for the next shot: left through the pause menu.
        GameplayScreen hole = game.gameplay;
        Host.playUntil(() -> hole.strokes == 1 && hole.state == 12);
        // The shift drops the low 8 fraction bits, so the ball is compared to the whole unit.
        int x = hole.ball.x >> 8, y = hole.ball.y >> 8, lie = hole.lie;
        quitRound(menu);
        assertFalse("Continue Round shows", menu.mainMenu.hidden[0]);

        // Continued at once: the ball where it lay, the stroke counted, the next shot to aim.
        Host.choose(0);
        Host.waitUntil("the hole again", () -> game.state == 9 && game.gameplay != null
                && game.gameplay.state == 12 && Host.ready(), 10000);
        GameplayScreen again = game.gameplay;
        assertEquals(2, game.hole);
        assertEquals(x, again.ball.x >> 8);
        assertEquals(y, again.ball.y >> 8);
        assertEquals(1, again.strokes);
        assertEquals(lie, again.lie);
        // The first hole's strokes come back too, not only the current hole.
        assertEquals(firstHole, game.currentResult.strokes[0]);

        // On to a putt that stops short, then the game is closed.
        Host.playUntil(() -> again.state == 4);
        Host.swing(40);
        Host.playUntil(() -> again.state == 7);
        int strokes = again.strokes;
        // Distance to the cup in whole units, integer-divided by 12 to compare with puttLength: 36
        // and 48 apart gives 60, so 5.
        int left = (int) Math.hypot((again.ball.x - again.puttCup.x) >> 8, (again.ball.y - again.puttCup.y) >> 8) / 12;
        quitRound(menu);
        // After the restart the round can come only from storage, and Continue Round must still
        // show.
        MenuScreen restarted = Host.restart();
        Host.press(Host.SOFT_LEFT);
        Host.waitUntil("the main menu", () -> restarted.currentMenu == restarted.mainMenu, 5000);
        assertFalse(restarted.mainMenu.hidden[0]);
        Host.choose(0);
        // Read after the restart, not reused from before it.
        GameScreen after = Host.game;
        Host.waitUntil("the putt again", () -> after.state == 9 && after.gameplay != null
                && after.gameplay.state == 4 && Host.ready(), 10000);
        assertEquals(2, after.hole);
        assertEquals(strokes, after.gameplay.strokes);
        assertEquals(1, after.gameplay.lie);
        assertEquals(firstHole, after.currentResult.strokes[0]);
        // The putt left is the one that was left: within the rounding of the saved positions.
        assertTrue(Math.abs(left - (Integer) Host.get(after.gameplay, "puttLength")) <= 1);
    }

    /**
     * Leaves by the pause menu's fourth row, confirmed with the right soft key, so the round stays
     * saved.
     */
    private static void quitRound(MenuScreen menu) throws Exception {
        Host.press(Host.SOFT_LEFT);
        Host.waitUntil("the pause menu", () -> menu.currentMenu == menu.gameMenu, 10000);
        Host.choose(3);
        Host.press(Host.SOFT_RIGHT);
        Host.waitUntil("the main menu", () -> menu.currentMenu == menu.mainMenu, 5000);
    }
}
