/*
 * Drives the game through Host key presses from the main menu into a tournament and checks the
 * chosen golfer, course and difficulty and the five-player field. It then sets the hole index to
 * the last hole, so playing one hole ends the round. After that it checks the score screen: stroke
 * limits, score order, two statistic values, scrolling, and the closing message chosen by rank.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Tournament: the chosen golfer, course and difficulty against four computer golfers. */
public class TournamentTest {
    @Test
    public void aRoundAgainstFourGolfersEndsWithTheResult() throws Exception {
        MenuScreen menu = Host.startToMainMenu();
        GameScreen game = Host.game;
        Host.choose(2);
        Host.press(Host.RIGHT);     // the custom golfer
        Host.press(Host.DOWN);
        Host.press(Host.RIGHT);     // the second course
        Host.press(Host.DOWN);
        Host.press(Host.LEFT);      // hard
        Host.press(Host.FIRE);
        Host.waitForHole("the first hole");
        assertEquals(1, GameScreen.golferType);
        assertEquals(1, GameScreen.courseIndex);
        assertEquals(2, GameScreen.difficulty);
        assertEquals(5, game.players.size());
        // The gameplay object's course field is read by name through Host.get and must match the
        // course index chosen above.
        assertEquals(1, Host.get(game.gameplay, "course"));
        // As if the first seventeen holes were behind: this hole ends the round.
        game.holeIndex = 17;
        Host.playHole();

        assertSame(menu.scoreScreen, menu.currentMenu);
        for (int index = 0; index < 5; index++) {
            PlayerScore player = (PlayerScore) game.players.elementAt(index);
            // Only players with a slot of zero or more are held to the hard-difficulty stroke
            // range.
            if (player.slot >= 0) {
                // Hard: par minus two to par.
                assertTrue(player.strokes[0] >= game.pars[0] - 2 && player.strokes[0] <= game.pars[0]);
            }
            // Index 0 has no predecessor, and each later player must score no lower than the one
            // before.
            assertTrue("sorted by score", index == 0
                    || ((PlayerScore) game.players.elementAt(index - 1)).score <= player.score);
        }
        assertEquals(1, GameScreen.statValues[15]);
        // Stat 16 must be 1 exactly when the current result has rank 1.
        assertEquals(game.currentResult.rank == 1 ? 1 : 0, GameScreen.statValues[16]);
        int columns = (Integer) Host.get(menu, "columnScroll");
        Host.press(Host.LEFT);
        assertEquals(columns - 1, Host.get(menu, "columnScroll"));
        Host.press(Host.DOWN);
        assertEquals(1, Host.get(menu, "rankScroll"));

        Host.press(Host.FIRE);
        Host.waitUntil("the result message", () -> menu.currentMenu.style == 1, 5000);
        // Text 150 is expected for first place and 151 for any other rank.
        assertEquals(GameScreen.texts[game.currentResult.rank == 1 ? 150 : 151], menu.currentMenu.items[0]);
    }
}
