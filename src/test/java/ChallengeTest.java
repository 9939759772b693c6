import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.Test;

/** Challenges: one hole of one course from the challenge's tee, with its goal and stroke limit. */
public class ChallengeTest {
    @Test
    public void aChallengeIsWonAndLostAndItsMarkIsKept() throws Exception {
        MenuScreen menu = Host.startToMainMenu();
        GameScreen game = Host.game;
        assertFalse(menu.mainMenu.hidden[3]);
        Golfer first = game.challenges[0];
        assertEquals(0, first.type);
        // The last round was played on another course.
        GameScreen.courseIndex = 2;
        game.setupHoles(0, true);
        Host.choose(3);
        assertSame(menu.challengeMenu, menu.currentMenu);
        // The first challenge's mark is 0 until it is won and 1 after.
        assertEquals(0, menu.challengeMenu.selected[0]);
        Host.press(Host.FIRE);
        assertEquals(first.name, menu.currentMenu.title);
        assertTrue(menu.currentMenu.items[0].startsWith(GameScreen.texts[128 + first.course]));

        // Lost: a weak shot stops short of the green, and the one stroke allowed is gone.
        Host.press(Host.FIRE);
        Host.waitForHole("the challenge hole");
        assertEquals(first.hole, game.hole);
        // Starting the challenge takes the course from the challenge, not from the last round
        // played.
        assertEquals(first.course, GameScreen.courseIndex);
        // The course file starts with a short, skipped here, then holds one unsigned par byte per
        // hole.
        DataInputStream course = new DataInputStream(getClass().getResourceAsStream("/bay.bin"));
        course.readShort();
        for (int hole = 0; hole < 18; hole++) {
            assertEquals(course.readUnsignedByte(), game.pars[hole]);
        }
        // Fifty under the proposed power stops short, so the failure text 100 is shown.
        assertEquals(GameScreen.texts[100], shoot(game.gameplay, -50));
        assertFalse(first.completed);

        // Won: a shot at the proposed power lands on the green.
        Host.press(Host.FIRE);
        Host.press(Host.FIRE);
        Host.waitForHole("the challenge hole");
        // Short of the proposed power, as the ball rolls on after landing.
        assertEquals(GameScreen.texts[99], shoot(game.gameplay, -8));
        assertTrue(first.completed);
        assertEquals(1, menu.challengeMenu.selected[0]);
        assertFalse("a finished challenge is not kept", GameScreen.hasSavedRound);

        // The mark must come back from the record store after a restart.
        Host.restart();
        assertTrue(Host.game.challenges[0].completed);
    }

    /** Plays the one shot the challenge allows, in calm air, and returns to the list. */
    private static String shoot(GameplayScreen hole, int power) throws Exception {
        Host.waitUntil("the aim", () -> hole.state == 12 && Host.ready(), 10000);
        Host.press(Host.FIRE);
        Host.waitUntil("the swing view", () -> hole.state == 3 && Host.ready(), 10000);
        Host.calm();
        // Power is clamped at 20, so a large negative offset still gives a swing.
        Host.swing(Math.max((Integer) Host.get(hole, "targetPower") + power, 20));
        Host.waitUntil("the result", () -> hole.state == 13, 20000);
        // The challenge allows a single stroke, so the result follows the first shot.
        assertEquals(1, hole.strokes);
        String message = (String) Host.get(hole, "messageText");
        // One press leaves the result message, the next returns to the list.
        Host.press(Host.FIRE);
        Host.press(Host.FIRE);
        MenuScreen menu = Host.menu();
        Host.waitUntil("the challenge list", () -> Host.game.state == 5 && menu.currentMenu == menu.challengeMenu, 10000);
        return message;
    }
}
