import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

/**
 * Starts the MIDlet in MicroEmulator's headless mode, as the phone does, with the game's JAD plus
 * extra properties, and presses keys on its canvas.
 */
final class Host {
    /**
     * Digit keys use their character codes ('2', '4', '5', '6', '8'); soft keys use negative
     * codes.
     */
    static final int UP = 50, LEFT = 52, FIRE = 53, RIGHT = 54, DOWN = 56, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static GameScreen game;
    private static String[] arguments;

    /** Starts the game with its record store in a home folder of this test's own. */
    static void start(String... properties) throws Exception {
        // A new user.home per start gives an empty file record store. restart keeps it, so saved
        // state carries over.
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        File jad = File.createTempFile("golf", ".jad");
        jad.deleteOnExit();
        try (FileWriter out = new FileWriter(jad)) {
            for (String line : Files.readAllLines(Paths.get("golf.jad"))) {
                // Every golf.jad line must hold a colon, or substring throws. A property with the
                // same key drops that line and is written after the rest.
                String key = line.substring(0, line.indexOf(':'));
                boolean replaced = false;
                for (String property : properties) {
                    replaced |= property.startsWith(key + ":");
                }
                if (!replaced) {
                    out.write(line + "\n");
                }
            }
            for (String property : properties) {
                out.write(property + "\n");
            }
        }
        // A 240x320 screen and a file-backed record store. The system class loader lets this test
        // read the same static fields the MIDlet sets.
        arguments = new String[] {"--usesystemclassloader", "--rms", "file", "--resizableDevice", "240", "320",
                "--propertiesjad", jad.getPath(), "TigerMIDlet"};
        launch();
    }

    private static void launch() throws Exception {
        // The canvas appears later, so it is waited for.
        org.microemu.app.Headless.main(arguments);
        waitUntil("the canvas", () -> TigerMIDlet.canvas != null, 10000);
        game = TigerMIDlet.canvas;
    }

    private static void waitForSoundPrompt() throws InterruptedException {
        waitUntil("the sound prompt", () -> game.state == 5 && menu().currentMenu == menu().soundPrompt, 20000);
    }

    /** Closes the game as the phone does and starts it again, up to the sound prompt. */
    static MenuScreen restart() throws Exception {
        // The thread is taken before running is cleared, as clearing it ends the game loop.
        Thread thread = BaseCanvas.midlet.thread;
        GameScreen.running = false;
        thread.join(5000);
        // Cleared so that launch waits for the new canvas, not the old one.
        TigerMIDlet.canvas = null;
        launch();
        waitForSoundPrompt();
        return menu();
    }

    /** Moves the focus to a row of the menu shown and selects it with 5. */
    static void choose(int row) throws InterruptedException {
        waitUntil("input", Host::ready, 15000);
        assertFalse("row " + row + " is hidden", menu().currentMenu.hidden[row]);
        // Steps one row at a time until focus lands on the row. A hidden row is asserted against
        // above.
        while ((Integer) get(menu(), "focusIndex") != row) {
            press((Integer) get(menu(), "focusIndex") < row ? DOWN : UP);
        }
        press(FIRE);
    }

    /** The first start: picks the first language, then answers the sound prompt with the left key. */
    static MenuScreen startToMainMenu(String... properties) throws Exception {
        start(properties);
        waitUntil("the language menu", () -> menu() != null && menu().currentMenu == menu().languageMenu, 10000);
        press(FIRE);
        waitForSoundPrompt();
        press(SOFT_LEFT);
        waitUntil("the main menu", () -> menu().currentMenu == menu().mainMenu, 5000);
        return menu();
    }

    /** Quick Play from the main menu, up to the first hole. */
    static void quickPlay() throws InterruptedException {
        press(FIRE);
        waitForHole("the first hole");
    }

    /** Waits until a hole is in play. */
    static void waitForHole(String which) throws InterruptedException {
        waitUntil(which, () -> game.state == 9 && game.gameplay != null, 10000);
    }

    static MenuScreen menu() {
        return (MenuScreen) get(game, "menu");
    }

    static Object get(Object owner, String name) {
        try {
            // A Class as owner reads a static field, with a null instance.
            Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner instanceof Class ? null : owner);
        } catch (ReflectiveOperationException e) {
            // A wrong field name fails the test as an assertion.
            throw new AssertionError(e);
        }
    }

    static boolean ready() {
        // Input is taken only when nothing loads, the key lock is negative and no state change is
        // pending.
        return !(Boolean) get(GameScreen.class, "loading") && GameScreen.keyLockTime < 0
                && game.nextState == -1;
    }

    /** Presses and releases a key once the game takes input, and waits until it is read. */
    static void press(int key) throws InterruptedException {
        hold(key, 30);
    }

    static void hold(int key, long millis) throws InterruptedException {
        waitUntil("input", Host::ready, 15000);
        game.keyPressed(key);
        // The hold gives the game loop time to see the key down before the release.
        Thread.sleep(millis);
        game.keyReleased(key);
        // releasedKey goes back to 0 once the game has handled the release.
        waitUntil("the key read", () -> (Integer) get(GameScreen.class, "releasedKey") == 0, 5000);
        Thread.sleep(20);
    }

    /** Plays the hole in progress as a player does, releasing 5 at the power the game proposes. */
    static void playHole() throws InterruptedException {
        // The condition never holds, so play goes on until the game leaves state 9.
        playUntil(() -> false);
    }

    /** Plays on until the hole ends or the condition holds while the game waits for a key. */
    static void playUntil(BooleanSupplier condition) throws InterruptedException {
        // A two-minute cap makes a hole that never ends fail instead of hang.
        long end = System.currentTimeMillis() + 120000;
        while (game.state == 9) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the hole did not end");
            }
            GameplayScreen hole = game.gameplay;
            // Nothing is pressed while the hole changes state or the game takes no input.
            if (hole.nextState != -1 || !ready()) {
                Thread.sleep(20);
                continue;
            }
            if (condition.getAsBoolean()) {
                return;
            }
            switch (hole.state) {
                case 0, 1, 7, 8, 12, 13 -> press(FIRE);
                // In states 3 and 4 an intro is dismissed first. Otherwise the proposed power is
                // swung.
                case 3, 4 -> {
                    if (hole.showIntro) {
                        press(FIRE);
                    } else {
                        swing((Integer) get(hole, "targetPower"));
                    }
                }
                default -> Thread.sleep(20);
            }
        }
        waitUntil("the screen after the hole", Host::ready, 15000);
    }

    /** Stills the wind of the hole in progress, so that a shot flies the same every time. */
    static void calm() {
        Tween wind = (Tween) get(game.gameplay, "windVector");
        wind.x = 0;
        wind.y = 0;
        wind.speed = 0;
    }

    /** Holds 5 until the swing meter reaches the power, then lets go. */
    static void swing(int power) throws InterruptedException {
        GameplayScreen hole = game.gameplay;
        Tween meter = (Tween) get(hole, "swingMeter");
        game.keyPressed(FIRE);
        // The meter runs in state 5 or 9, so it is read only after one of them starts.
        waitUntil("the swing meter", () -> hole.state == 5 || hole.state == 9, 5000);
        // The meter has 8 fraction bits: power 60 is reached at x of 15360 or more.
        waitUntil("the power", () -> meter.x >> 8 >= power, 5000);
        game.keyReleased(FIRE);
        // Leaving states 5 and 9 means the swing was taken.
        waitUntil("the swing", () -> hole.state != 5 && hole.state != 9, 5000);
    }

    /** The text without its line breaks and spaces, as menus wrap it to the screen. */
    static String words(String text) {
        return text.replace("|", "").replace(" ", "");
    }

    static void waitUntil(String what, BooleanSupplier condition, long millis) throws InterruptedException {
        // Polls every 10 ms and fails, naming what was awaited, once the time is up.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }
}
