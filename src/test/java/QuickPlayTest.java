import static org.junit.Assert.*;

import org.junit.Test;

/** Quick Play: a stroke-play round from the main menu, hole by hole. */
public class QuickPlayTest {
    @Test
    public void holesArePlayedFromTeeToCupUntilTheRoundEnds() throws Exception {
        MenuScreen menu = Host.startToMainMenu();
        GameScreen game = Host.game;
        Host.quickPlay();
        assertEquals(1, game.hole);
        assertEquals(1, game.players.size());
        Host.playHole();

        assertSame(menu.scoreScreen, menu.currentMenu);
        assertEquals(7, game.state);
        PlayerScore you = game.currentResult;
        assertTrue(you.strokes[0] > 0);
        // The score is relative to par: 5 strokes on a par 4 gives 1.
        assertEquals(you.strokes[0] - game.pars[0], you.score);
        assertEquals(1, GameScreen.statValues[0]);
        assertTrue("putts counted", GameScreen.statValues[18] > 0);
        assertTrue("the round is kept to continue", GameScreen.hasSavedRound);
        // The pause menu is one key away, and Resume comes back to the scorecard.
        Host.press(Host.SOFT_LEFT);
        assertSame(menu.gameMenu, menu.currentMenu);
        Host.choose(0);
        assertSame(menu.scoreScreen, menu.currentMenu);

        Host.press(Host.FIRE);
        Host.waitForHole("the second hole");
        assertEquals(2, game.hole);

        // As if the holes up to the seventeenth were behind: this hole ends the round.
        game.holeIndex = 17;
        Host.playHole();
        // Two holes played, so the total is both strokes minus both pars: 4 + 5 - 4 - 3 = 2.
        int score = you.strokes[0] + you.strokes[1] - game.pars[0] - game.pars[1];
        assertEquals(score, you.score);
        assertEquals(1, GameScreen.statValues[1]);
        assertEquals(you.score, GameScreen.statValues[2]);
        assertEquals(you.score, GameScreen.statValues[3]);
        // A finished quick round leaves stat 15 at zero, where a tournament round sets it to one.
        assertEquals(0, GameScreen.statValues[15]);
        assertFalse("a finished round is not kept", GameScreen.hasSavedRound);
        Host.press(Host.FIRE);
        Host.waitUntil("the main menu", () -> menu.currentMenu == menu.mainMenu, 5000);
        assertEquals(5, game.state);
    }
}
