import static org.junit.Assert.*;

import org.junit.Test;

/** Stroke Play: the holes row picks the front or back nine, which the 9-hole statistics count. */
public class StrokePlayTest {
    @Test
    public void theBackNineIsPlayedAndCountedAsANineHoleRound() throws Exception {
        MenuScreen menu = Host.startToMainMenu();
        GameScreen game = Host.game;
        Host.choose(4);
        // Three rows down reaches the holes row, where left picks the back nine.
        for (int row = 0; row < 3; row++) {
            Host.press(Host.DOWN);
        }
        Host.press(Host.LEFT);      // back 9
        Host.press(Host.FIRE);
        Host.waitForHole("the tenth hole");
        assertEquals(10, game.hole);
        assertEquals(9, game.holes.size());
        assertEquals(1, game.players.size());
        // As if the rest of the back nine were behind: this hole ends the round.
        game.holeIndex = 8;
        Host.playHole();

        assertSame(menu.scoreScreen, menu.currentMenu);
        // The tenth hole sits at index 9 in the stroke and par arrays.
        int score = game.currentResult.strokes[9] - game.pars[9];
        assertEquals(1, GameScreen.statValues[4]);
        assertEquals(score, GameScreen.statValues[5]);
        assertEquals(score, GameScreen.statValues[6]);
        // Stat 1, which a full quick round sets, stays zero: the nine-hole round is counted apart.
        assertEquals(0, GameScreen.statValues[1]);
        assertEquals(0, GameScreen.statValues[15]);
        Host.press(Host.FIRE);
        Host.waitUntil("the main menu", () -> menu.currentMenu == menu.mainMenu, 5000);
    }
}
