/*
 * Runs the game's main loop on a thread that is restarted after each pause. A state number selects
 * the blank start screen (0), the splash screens (1 to 3), the menus (5 to 7) or play (8 and 9),
 * and a pending nextState is applied at the start of a loop pass by freeing the old state's images
 * and building the new one. Start-up resources load in numbered initStep stages, one per pass,
 * while the last splash stays on screen. Key events become a shared keyMask bitmask and one
 * released key, which the loop hands to MenuScreen or GameplayScreen and then clears. Settings,
 * statistics, challenge flags and an unfinished round persist in one record that save and loadGame
 * write and read in the same field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Top-level MIDlet canvas: owns the game state machine, text/asset loading,
 * input handling, and delegates to MenuScreen or GameplayScreen.
 */
public final class GameScreen extends BaseCanvas implements Constants {

    // Screen dimensions
    public static int screenWidth;
    public static int viewHeight;
    public static int screenHeight;
    /**
     * 0 when no store is offered, 1 for the 'static' MG_Impl value, 2 for 'wap' and 3 for
     * 'wapstatic'. The constructor sets it and falls back to 0 on any exception while reading the
     * properties.
     */
    public static int storeMode;
    /**
     * Number of products kept by the WAP setup; productUris holds two links per product, so it is
     * twice this long.
     */
    public static int productCount;
    /**
     * Selects the look of the loading overlay in paint: modes 0 and 2 clear the screen first, and
     * only mode 0 draws the two-line box with loadingText. hideNotify and showNotify set it back
     * to 0.
     */
    private static int loadingMode;
    public static int languageIdx;
    /**
     * Nineteen persisted counters. State 7 uses [1], [2], [3] for 18-hole rounds (count, best,
     * average), [4], [5], [6] the same way for 9-hole rounds, and [15], [16] for gameMode 0 rounds
     * played and won; -1024 in a best or average slot means none recorded yet.
     */
    public static int[] statValues;
    public static int difficulty;
    public static int courseIndex;
    public static int gameMode;
    public static int holeSet;
    public static int challengeIndex;
    public static int golferType;
    public static int shirtColor;
    public static int trousersColor;
    public static int skinColor;
    // Saved state of a hole in progress
    public static int[] holeState;
    /**
     * Raw key code from the latest press, or its game action for keys outside the fixed cases; it
     * is cleared on each loop pass.
     */
    private static int lastKey;
    /**
     * Key code or game action of the latest release that followed a seen press. The loop passes it
     * once to the menu or to gameplay and then sets it to 0.
     */
    private static int releasedKey;
    /**
     * Bitmask of keys currently held, one bit per key, set in keyPressed and cleared in
     * keyReleased; gameplay receives it on each pass for held input.
     */
    public static int keyMask;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    /**
     * Set when the record holds an unfinished round; it decides whether save writes, and loadGame
     * reads, the holeState and player block.
     */
    public static boolean hasSavedRound;
    public static boolean vibrateSupported;
    public static boolean subscription;
    public static boolean running;
    /**
     * Set by hideNotify and cleared by showNotify; while it is set the loop thread exits and paint
     * draws nothing.
     */
    private static boolean paused;
    /**
     * Set when the canvas is shown again after a pause. The next loop pass clears input, locks
     * keys for 200 ms and may restart the theme before normal updates go on.
     */
    private static boolean resumed;
    private static boolean loading;
    /**
     * Set when hideLoading is called before the overlay has been up for 3 seconds; the loop then
     * hides the overlay once that time has passed.
     */
    private static boolean loadingEndPending;
    public static boolean skipMusic;
    /**
     * First field of the record. Start-up stage 1 sets it once chosenLanguage has been adopted and
     * saved; while it is false and no language index is known, state 0 opens the language menu.
     */
    private static boolean recordSaved;
    private static String splashText;
    public static String loadingText;
    public static String language;
    private static String defaultLanguage;
    public static String[] courseCodes;
    /**
     * Upper-cased product ids after the WAP setup. In productUris, product i has its buy link at
     * 2i and its catalogue link at 2i + 1, either null when its property is missing or blank.
     */
    public static String[] productIds;
    public static String[] productUris;
    /**
     * The 174 strings of the current language table, read by fixed index throughout the game.
     */
    public static String[] texts;
    public static String chosenLanguage;
    /**
     * Time until which held keys are ignored, or -1 when no lock is active. Menus take a released
     * key only while this is negative, and the loop clears keyMask and resets it to -1 once the
     * time has passed.
     */
    public static long keyLockTime;
    private static long nextLoadingRepaint;
    /**
     * Loading time as counted by updateLoading; it grows by at most 500 ms per call and drives the
     * dot animation.
     */
    private static long loadingElapsed;
    private static long lastLoadingTick;
    private static long loadingStart;
    public static long splashEndTime;
    /**
     * Start-up loading stage. 8 means idle; entering state 3 sets it to 0, and the loop then runs
     * one stage per pass until stage 6 sets it back to 8.
     */
    private int initStep;
    public int state;
    /**
     * Requested state, or -1 when none; the loop applies it at the start of its next pass.
     */
    public int nextState;
    public int previousState;
    public int holeIndex;
    /**
     * Par per hole, with hole 1 at index 0, and the sum of the course's pars at index 18.
     */
    public int[] pars;
    /**
     * One-based hole number taken from holes at holeIndex; its par is read at hole - 1.
     */
    public int hole;
    /**
     * True between a press that got past the loading check and the next release; keyReleased uses
     * it so a release without a seen press reports nothing.
     */
    private boolean keyDown;
    /**
     * Cleared when the JAD names a matching language or Force-Locale starts with 'auto-'. While it
     * is set, loadGame replaces languageIdx with the stored index and state 0 may show the
     * language menu.
     */
    public boolean autoLocale;
    public Golfer[] challenges;
    private static Image logoImage;
    private static Image panelImage;
    private static Image highlightImage;
    public BitmapFont font;
    public static Animation panelStrip;
    public static Animation highlightStrip;
    private MenuScreen menu;
    public GameplayScreen gameplay;
    public static Random random;
    public PlayerScore currentResult;
    public Vector players;
    public Vector holes;
    /**
     * Lookup table built on the first call to loadFixedImage and kept for later calls.
     */
    private static int[] crcTable;

    /**
     * Reads the JAD properties once: subscription and vibration flags, the language, the store
     * mode with its product links, and the course codes. No game data is loaded here; the loop
     * does that from state 0 onward.
     */
    public GameScreen(TigerMIDlet tigerMidlet) {
        BaseCanvas.midlet = tigerMidlet;
        paused = false;
        resumed = false;
        running = true;
        keyLockTime = -1L;
        state = 0;
        nextState = -1;
        // 8 keeps start-up loading idle until state 3 starts it.
        initStep = 8;
        random = new Random(System.currentTimeMillis());
        subscription = false;
        try {
            // Subscription is on only when the property is exactly '1'; a missing property throws
            // inside the try and leaves it off.
            subscription = tigerMidlet.getAppProperty("Subscription_Enable").toLowerCase().compareTo("1") == 0;
        } catch (Exception ex) {}

        // Does the phone support vibration
        vibrateSupported = true;
        // Vibration stays allowed when the property is absent, since the null result throws and
        // the catch keeps the true default; any value other than 'true', in any letter case, turns
        // it off.
        try {
            if (tigerMidlet.getAppProperty("Vibrate-Support").toLowerCase().compareTo("true") != 0) {
                vibrateSupported = false;
            }
        } catch (Exception ex) {}

        // Get the required language info
        autoLocale = true;
        languageIdx = -1;
        // defaultLanguage keeps the JAD value, or 'en' when there is none, and language is reset
        // to it at the end; what this block really decides is languageIdx and autoLocale.
        defaultLanguage = language = tigerMidlet.getAppProperty("language");
        if (language == null) {
            defaultLanguage = "en";
        }
        if (language != null) {
            // Compared against the first five entries of languages; a match fixes the index and
            // turns automatic choice off, while no match leaves languageIdx at -1.
            for (int x = 0; x < 5; x++) {
                if (language.compareTo(languages[x]) == 0) {
                    autoLocale = false;
                    languageIdx = x;
                    break;
                }
            }
        } else {
            String forcedLocale = tigerMidlet.getAppProperty("Force-Locale");
            String appLang = forcedLocale;
            // For 'auto-xx' the first two letters of the device locale win when supported,
            // otherwise the xx after the prefix is tried. Example: 'auto-fr' on locale 'de-DE'
            // gives 'de', and on 'pt-BR' gives 'fr'.
            if (appLang != null && appLang.startsWith("auto-")) {
                autoLocale = false;
                if ((appLang = System.getProperty("microedition.locale")) != null) {
                    appLang = appLang.substring(0, 2);
                }
                if (!isSupportedLanguage(appLang)) {
                    appLang = forcedLocale.substring(5);
                }
            }
            if (!isSupportedLanguage(appLang)) {
                appLang = null;
            }
            // With no usable forced value the device locale is tried. The value 'menu' passes the
            // support check but becomes null here, which leaves languageIdx at -1.
            if (appLang == null) {
                if ((appLang = System.getProperty("microedition.locale")) != null) {
                    appLang = appLang.substring(0, 2);
                }
            } else if (appLang.equals("menu")) {
                appLang = null;
            }
            if (!isSupportedLanguage(appLang)) {
                appLang = null;
            }
            if (appLang != null) {
                // Only the first two letters are matched; a code not found in languages leaves
                // languageIdx at -1.
                String str = appLang.substring(0, 2);
                for (int x = 0; x < 5; x++) {
                    if (str.compareTo(languages[x]) == 0) {
                        languageIdx = x;
                        break;
                    }
                }
            }
        }
        language = defaultLanguage;

        // Set game monetisation properties
        try {
            String impl;
            // Any MG_Impl value other than 'off' goes on; a missing property throws on
            // toLowerCase, and the catch turns the store off.
            if ((impl = tigerMidlet.getAppProperty("MG_Impl").toLowerCase()) != null && impl.compareTo("off") != 0) {
                if ((productIds = extractValidIds(tigerMidlet.getAppProperty("MG_PRODUCTS").toLowerCase())) != null
                        && productIds.length != 0) {
                    // 'static' needs no links; 'wap' and 'wapstatic' gather a buy and a catalogue
                    // link per product and then choose mode 2 or 3.
                    if (impl.compareTo("static") == 0) {
                        storeMode = 1;
                    } else if (impl.compareTo("wap") == 0 || impl.compareTo("wapstatic") == 0) {
                        // Fall back to 'off' until supported products are found
                        storeMode = 0;
                        String[] ids = new String[productIds.length];
                        String[] uriSet = new String[productIds.length * 2];
                        productCount = 0;
                        // Each kept product gets an entry, with blank links stored as null.
                        // Example: products 'tet,mon' give ids TET and MON, with links from
                        // MG_BUYURI_TET, MG_CATURI_TET, MG_BUYURI_MON and MG_CATURI_MON at
                        // positions 0 to 3.
                        for (int x = 0; x < productIds.length; x++) {
                            String uristr = productIds[x].toUpperCase();
                            String buyLink = tigerMidlet.getAppProperty("MG_BUYURI_" + uristr);
                            String catLink = tigerMidlet.getAppProperty("MG_CATURI_" + uristr);
                            if (buyLink != null && (buyLink = buyLink.trim()).length() == 0) {
                                buyLink = null;
                            }
                            if (catLink != null && (catLink = catLink.trim()).length() == 0) {
                                catLink = null;
                            }
                            ids[productCount] = uristr;
                            uriSet[productCount * 2] = buyLink;
                            uriSet[(productCount * 2) + 1] = catLink;
                            productCount++;
                        }
                        if (productCount > 0) {
                            if (impl.compareTo("wapstatic") == 0) {
                                storeMode = 3;
                            } else {
                                storeMode = 2;
                            }
                            // Both arrays are cut down to exactly productCount entries.
                            productIds = new String[productCount];
                            System.arraycopy(ids, 0, productIds, 0, productCount);
                            productUris = new String[productCount * 2];
                            System.arraycopy(uriSet, 0, productUris, 0, productCount * 2);
                        } else if (impl.compareTo("wap") == 0) {
                            storeMode = 2;
                        }
                    }
                } else {
                    storeMode = 0;
                }
            } else {
                storeMode = 0;
            }
        } catch (Exception ex) {
            // Default to off
            storeMode = 0;
        }

        // Initialise course codes
        String codes = "bay,wen,peb,and,saw";
        courseCodes = null;
        Vector codeList = new Vector();
        do {
            int comPos;
            if ((comPos = codes.indexOf(',')) != -1) {
                codeList.addElement(codes.substring(0, comPos));
                codes = codes.substring(comPos + 1);
            } else {
                codeList.addElement(codes);
                codes = null;
            }
        } while (codes != null);
        courseCodes = new String[codeList.size()];
        for (int x = 0; x < courseCodes.length; x++) {
            courseCodes[x] = (String) codeList.elementAt(x);
        }
    }

    /**
     * Returns the supported product ids listed in a comma separated string.
     */
    private static String[] extractValidIds(String allProducts) {
        // Null or empty input returns null, which the constructor treats as no products.
        if (allProducts != null && !allProducts.equals("")) {
            Vector validIds = new Vector();
            do {
                // An id is kept when it occurs within the text 'tet,mon,nfs'. Example:
                // 'tet,xyz,nfs' keeps tet and nfs, in input order.
                if (allProducts.indexOf(',') != -1) {
                    String id = allProducts.substring(0, allProducts.indexOf(','));
                    if ("tet,mon,nfs".indexOf(id) != -1) {
                        validIds.addElement(id);
                    }
                    allProducts = allProducts.substring(allProducts.indexOf(',') + 1);
                } else {
                    if ("tet,mon,nfs".indexOf(allProducts) != -1) {
                        validIds.addElement(allProducts);
                    }
                    allProducts = null;
                }
            } while (allProducts != null);
            String[] ids = new String[validIds.size()];
            for (int x = 0; x < ids.length; x++) {
                ids[x] = (String) validIds.elementAt(x);
            }
            return ids;
        }
        return null;
    }

    private static boolean isSupportedLanguage(String code) {
        // Accepts the five two-letter codes tested below plus 'menu'; null is refused.
        if (code == null) {
            return false;
        }
        if (!code.equals("en") && !code.equals("fr") && !code.equals("it") && !code.equals("de") && !code.equals("es")
                && !code.equals("menu")) {
            return false;
        }
        return true;
    }

    /**
     * Loads the text table for a language, falling back to the default language.
     */
    public final void loadStrings(String name, boolean formatChallenges) {
        // Reads exactly 174 UTF strings from '/<name>.bin' into a new texts array. A missing
        // resource or short file throws, and the catch retries once with defaultLanguage; the
        // retry cannot repeat, because name then equals defaultLanguage.
        try {
            InputStream in = midlet.getClass().getResourceAsStream("/" + name + ".bin");
            DataInput input = new DataInputStream(in);
            texts = new String[174];
            for (int x = 0; x < 174; x++) {
                texts[x] = input.readUTF();
            }
            in.close();
            // With formatChallenges false, as in state 0 before any challenges exist, only the
            // plain table is loaded.
            if (formatChallenges) {
                String version;
                if ((version = midlet.getAppProperty("MIDlet-Version")) != null) {
                    // The first '%' of entry 65 is replaced by the MIDlet-Version property when it
                    // is present.
                    texts[65] = formatString(texts[65], version);
                }
                // Names and descriptions are built from the table, so this block must run again
                // after every language change. challenges must already be loaded.
                for (int x = 0; x < challenges.length; x++) {
                    int type = challenges[x].type;
                    // number counts challenges within each type, giving names like "<type name> 2".
                    challenges[x].name = texts[type + 154] + " " + Integer.toString(challenges[x].number);
                    // details is the course name, '|', then the hole label and number, and it
                    // fills the first '%' of the type's template. Example: course 1, hole 7 gives
                    // texts[129] + '|' + texts[109] + '7'.
                    String details = texts[128 + challenges[x].course] + "|" + texts[109] + challenges[x].hole;
                    String description = formatString(texts[type + 157], details);
                    // Types 0 and 1 fill one more '%' with the stroke limit, type 2 fills two as
                    // noted below, and the result is stored as the challenge's description.
                    switch (type) {
                        case 0:
                        case 1:
                            description = formatString(description, Integer.toString(challenges[x].maxStrokes));
                            break;
                        case 2:
                            // Type 2 fills the first '%' with targetFeet and the second with maxStrokes.
                            // Each formatString call replaces only the leftmost '%'.
                            description = formatString(formatString(description, Integer.toString(challenges[x].targetFeet)),
                                    Integer.toString(challenges[x].maxStrokes));
                            break;
                        default:
                            break;
                    }
                    challenges[x].description = description;
                }
            }
            return;
        } catch (Exception ex) {
            if (name.compareTo(defaultLanguage) != 0) {
                loadStrings(defaultLanguage, formatChallenges);
            }
            return;
        }
    }

    /**
     * Replaces the first '%' in the text with the given value.
     */
    public static String formatString(String text, String value) {
        int pos;
        // Only the leftmost '%' is replaced. Example: ('Hole % of %', '3') gives 'Hole 3 of %'; a
        // text without '%' comes back unchanged.
        if ((pos = text.indexOf('%')) >= 0) {
            return text.substring(0, pos) + value + text.substring(pos + 1);
        }
        return text;
    }

    /**
     * Records a press as a bit in keyMask and in lastKey. Presses during loading are dropped
     * entirely, keyDown included, so their releases are not reported either.
     */
    public final void keyPressed(int keyCode) {
        if (loading) {
            return;
        }
        // Codes 6 and 7 are handled as -6 and -7, so both forms set the same bit; keyReleased does
        // the same.
        if (keyCode == 6 || keyCode == 7) {
            keyCode = -keyCode;
        }
        keyDown = true;
        lastKey = keyCode;
        switch (keyCode) {
            // -1024 sets no bit, although keyDown and lastKey have already been updated.
            case -1024:
                return;
            // Fixed codes have their own bits: -8 is 0x40, digits 0 to 9 are 0x80 to 0x10000
            // doubling per digit, -6 is 0x20000, -7 is 0x40000, star is 0x80000 and pound is
            // 0x100000.
            case -8:
                keyMask |= 0x40;
                return;
            case -7:
                keyMask |= 0x40000;
                return;
            case -6:
                keyMask |= 0x20000;
                return;
            case KEY_POUND:
                keyMask |= 0x100000;
                return;
            case KEY_STAR:
                keyMask |= 0x80000;
                return;
            case KEY_NUM0:
                keyMask |= 0x80;
                return;
            case KEY_NUM1:
                keyMask |= 0x100;
                return;
            case KEY_NUM2:
                keyMask |= 0x200;
                return;
            case KEY_NUM3:
                keyMask |= 0x400;
                return;
            case KEY_NUM4:
                keyMask |= 0x800;
                return;
            case KEY_NUM5:
                keyMask |= 0x1000;
                return;
            case KEY_NUM6:
                keyMask |= 0x2000;
                return;
            case KEY_NUM7:
                keyMask |= 0x4000;
                return;
            case KEY_NUM8:
                keyMask |= 0x8000;
                return;
            case KEY_NUM9:
                keyMask |= 0x10000;
                return;
            default:
                {
                    // Other codes go through getGameAction; lastKey then holds the action, and up,
                    // down, left, right and fire take bits 2, 4, 8, 0x10 and 0x20.
                    int gameAction;
                    lastKey = gameAction = getGameAction(keyCode);
                    switch (gameAction) {
                        case UP:
                            keyMask |= 2;
                            return;
                        case LEFT:
                            keyMask |= 8;
                            return;
                        case RIGHT:
                            keyMask |= 0x10;
                            return;
                        case DOWN:
                            keyMask |= 4;
                            return;
                        case FIRE:
                            keyMask |= 0x20;
                            break;
                        default:
                            break;
                    }
                    return;
                }
        }
    }

    /**
     * Clears the bit that keyPressed set for the same code and reports the key in releasedKey. The
     * decimal masks equal keyPressed's hex ones; for example 262144 is 0x40000 for -7.
     */
    public final void keyReleased(int keyCode) {
        if (keyCode == 6 || keyCode == 7) {
            keyCode = -keyCode;
        }
        // key starts as the raw code and becomes the game action for codes outside the fixed
        // cases; -1024 is reported as itself.
        int key = keyCode;
        switch (keyCode) {
            case -1024:
                break;
            case -8:
                clearKey(64);
                break;
            case -7:
                clearKey(262144);
                break;
            case -6:
                clearKey(131072);
                break;
            case KEY_POUND:
                clearKey(1048576);
                break;
            case KEY_STAR:
                clearKey(524288);
                break;
            case KEY_NUM0:
                clearKey(128);
                break;
            case KEY_NUM1:
                clearKey(256);
                break;
            case KEY_NUM2:
                clearKey(512);
                break;
            case KEY_NUM3:
                clearKey(1024);
                break;
            case KEY_NUM4:
                clearKey(2048);
                break;
            case KEY_NUM5:
                clearKey(4096);
                break;
            case KEY_NUM6:
                clearKey(8192);
                break;
            case KEY_NUM7:
                clearKey(16384);
                break;
            case KEY_NUM8:
                clearKey(32768);
                break;
            case KEY_NUM9:
                clearKey(65536);
                break;
            default:
                {
                    int gameAction;
                    key = gameAction = getGameAction(keyCode);
                    switch (gameAction) {
                        case UP:
                            clearKey(2);
                            break;
                        case LEFT:
                            clearKey(8);
                            break;
                        case RIGHT:
                            clearKey(16);
                            break;
                        case DOWN:
                            clearKey(4);
                            break;
                        case FIRE:
                            clearKey(32);
                            break;
                        default:
                            break;
                    }
                    break;
                }
        }
        // Only report a release for a key whose press was seen
        if (!keyDown) {
            key = 0;
        }
        keyDown = false;
        // getGameAction gives 0 for a key with no action; such a release leaves an earlier
        // unreported release in place.
        if (key != 0) {
            releasedKey = key;
        }
    }

    private static void clearKey(int mask) {
        // Turns off the given bits; bits that are not set stay as they are.
        if ((keyMask & mask) != 0) {
            keyMask &= ~mask;
        }
    }

    /**
     * Clears all input. On the first call of a pause it also locks keys for 200 ms, passes -6 with
     * an empty mask to gameplay while a hole is on screen, and sets paused so the loop thread
     * exits on its next pass.
     */
    public final void hideNotify() {
        lastLoadingTick = -1L;
        lastKey = 0;
        releasedKey = 0;
        keyMask = 0;
        if (!paused) {
            keyLockTime = System.currentTimeMillis() + 200L;
            if (gameplay != null && state == 9) {
                gameplay.handleInput(-6, 0);
            }
            resumed = false;
            paused = true;
            loadingMode = 0;
            super.hideNotify();
        }
    }

    /**
     * Clears input, locks keys for 200 ms and marks the return from a pause. The thread test runs
     * under the midlet lock, the same lock run holds when it clears midlet.thread and exits, so
     * the start here and that exit cannot interleave.
     */
    public final void showNotify() {
        super.showNotify();
        lastLoadingTick = -1L;
        lastKey = 0;
        releasedKey = 0;
        keyMask = 0;
        keyLockTime = System.currentTimeMillis() + 200L;
        loadingMode = 0;
        if (paused) {
            resumed = true;
        }
        synchronized (midlet) {
            paused = false;
            if (midlet.thread == null) {
                midlet.thread = new Thread(TigerMIDlet.canvas);
                midlet.thread.start();
            }
        }
    }

    /**
     * Vibration happens only if the JAD allows it and vibrationEnabled is set.
     */
    public static void vibrate(int duration) {
        if (vibrateSupported && vibrationEnabled) {
            BaseCanvas.startVibration(duration);
        }
    }

    /**
     * Only the theme loops. Nothing plays while soundEnabled is false.
     */
    public static void playTrack(int trackID) {
        if (soundEnabled) {
            switch (trackID) {
                // Track 0 is the theme, 1 the swing sound and 2 the cup sound; other ids play
                // nothing.
                case 0:
                    BaseCanvas.playSound("theme", true);
                    return;
                case 1:
                    BaseCanvas.playSound("swing", false);
                    return;
                case 2:
                    BaseCanvas.playSound("cup", false);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Reads only the recordSaved flag from the record store.
     */
    private static boolean readRecordSaved() {
        // Only the first boolean of record 1 is read; a missing store or record leaves recordSaved
        // false. State 0 uses it to decide whether the language menu is still needed.
        try {
            RecordStore rms = RecordStore.openRecordStore("rs_tiger09", false);
            byte[] allrecords = rms.getRecord(1);
            DataInputStream encS = new DataInputStream(new ByteArrayInputStream(allrecords));
            recordSaved = encS.readBoolean();
            rms.closeRecordStore();
        } catch (Exception ex) {
            recordSaved = false;
        }
        return true;
    }

    /**
     * Reads the record written by save() in the same field order. On any failure (no store, short
     * record, bad data), defaults are restored and written back, so the next start finds a valid
     * record. challenges must already be loaded, because one flag is read per challenge.
     */
    private boolean loadGame() {
        // restore state from record store
        resetGame();
        // resetGame runs first, so fields absent from a valid record keep their defaults, and the
        // catch resets them again if reading stops midway.
        try {
            RecordStore rms = RecordStore.openRecordStore("rs_tiger09", false);
            byte[] allrecords = rms.getRecord(1);
            rms.closeRecordStore();
            DataInputStream encS = new DataInputStream(new ByteArrayInputStream(allrecords));
            recordSaved = encS.readBoolean();
            // The stored index replaces languageIdx only while automatic choice is on; language
            // then takes that index's code, or entry 0 when the index is -1.
            byte tLang = encS.readByte();
            if (autoLocale) {
                languageIdx = tLang;
            }
            language = languages[Math.max(languageIdx, 0)];
            vibrationEnabled = encS.readBoolean();
            gameMode = encS.readByte();
            difficulty = encS.readByte();
            courseIndex = encS.readByte();
            holeSet = encS.readByte();
            golferType = encS.readByte();
            shirtColor = encS.readByte();
            trousersColor = encS.readByte();
            skinColor = encS.readByte();
            challengeIndex = encS.readByte();
            statValues = new int[19];
            for (int x = 0; x < 19; x++) {
                statValues[x] = encS.readShort();
            }
            // One flag is read per entry of challenges, so later fields line up only when ch.bin
            // lists as many challenges as when the record was written.
            for (int y = 0; y < challenges.length; y++) {
                challenges[y].completed = encS.readBoolean();
            }
            if (hasSavedRound = encS.readBoolean()) {
                holeState = new int[9];
                for (int x = 0; x < 9; x++) {
                    holeState[x] = encS.readShort();
                }
                // Each player is a short id followed by 18 stroke bytes, one per hole whether
                // played or not; the id goes to the PlayerScore constructor.
                byte noPlayers = encS.readByte();
                players = new Vector();
                for (int r = 0; r < noPlayers; r++) {
                    short playerId = encS.readShort();
                    PlayerScore player = new PlayerScore(playerId);
                    player.strokes = new int[18];
                    for (int h = 0; h < 18; h++) {
                        player.strokes[h] = encS.readByte();
                    }
                    players.addElement(player);
                }
            }
            return true;
        } catch (Exception ex) {
            resetGame();
            save();
            return false;
        }
    }

    /**
     * Reset game parameters to defaults.
     */
    public final void resetGame() {
        // Defaults for every persisted field; challenges must already be loaded, because each
        // challenge's completed flag is cleared.
        vibrationEnabled = true;
        soundEnabled = false;
        hasSavedRound = false;
        gameMode = 0;
        courseIndex = 0;
        difficulty = 0;
        holeSet = 0;
        // holeSet is 0 here, so every hole is picked and a fresh player list is built.
        setupHoles(holeSet, true);
        golferType = 0;
        shirtColor = 0;
        trousersColor = 0;
        skinColor = 0;
        challengeIndex = 0;
        statValues = new int[19];
        for (int x = 0; x < 19; x++) {
            statValues[x] = 0;
        }
        // -1024 marks the best and average slots for 18 and 9 holes as empty. State 7 replaces a
        // best still at -1024, and the old average is multiplied by a round count of 0, so the
        // marker does not skew the first average.
        statValues[2] = -1024;
        statValues[5] = -1024;
        statValues[3] = -1024;
        statValues[6] = -1024;
        // holeState gets its nine slots, all zero.
        holeState = new int[9];
        for (int v = 0; v < challenges.length; v++) {
            challenges[v].completed = false;
        }
    }

    /**
     * Write out the current state of the game to persistent storage.
     */
    public final void save() {
        byte[] bEnc = null;
        ByteArrayOutputStream encB = new ByteArrayOutputStream();
        DataOutputStream encS = new DataOutputStream(encB);
        try {
            // Field order must match loadGame exactly. Example size: with 20 challenges and no
            // saved round the record is 1 + 11 + 38 + 20 + 1 = 71 bytes, and a saved round with
            // five players adds 18 + 1 + 5 * 20 = 119.
            encS.writeBoolean(recordSaved);
            encS.writeByte(languageIdx);
            encS.writeBoolean(vibrationEnabled);
            encS.writeByte(gameMode);
            encS.writeByte(difficulty);
            encS.writeByte(courseIndex);
            encS.writeByte(holeSet);
            encS.writeByte(golferType);
            encS.writeByte(shirtColor);
            encS.writeByte(trousersColor);
            encS.writeByte(skinColor);
            encS.writeByte(challengeIndex);
            for (int x = 0; x < 19; x++) {
                encS.writeShort(statValues[x]);
            }
            for (int y = 0; y < challenges.length; y++) {
                encS.writeBoolean(challenges[y].completed);
            }
            encS.writeBoolean(hasSavedRound);
            // The saved round block is present only when hasSavedRound is set. loadGame reads it under the
            // same flag.
            if (hasSavedRound) {
                for (int x = 0; x < 9; x++) {
                    encS.writeShort(holeState[x]);
                }
                encS.writeByte(players.size());
                for (int y = 0; y < players.size(); y++) {
                    PlayerScore player = (PlayerScore) players.elementAt(y);
                    // The id written is player.slot; loadGame passes it back to the PlayerScore
                    // constructor.
                    encS.writeShort(player.slot);
                    for (int h = 0; h < 18; h++) {
                        encS.writeByte(player.strokes[h]);
                    }
                }
            }
            bEnc = encB.toByteArray();
            encS.close();
            encB.close();
        } catch (Exception e) {}
        try {
            RecordStore rms;
            // A new store gets the data through addRecord, which gives the first record id 1;
            // later saves overwrite record 1, the one that loadGame and readRecordSaved read.
            if ((rms = RecordStore.openRecordStore("rs_tiger09", true)).getNumRecords() == 0) {
                rms.addRecord(bEnc, 0, bEnc.length);
            } else {
                rms.setRecord(1, bEnc, 0, bEnc.length);
            }
            rms.closeRecordStore();
            return;
        } catch (RecordStoreException e) {
            return;
        }
    }

    /**
     * Sleep for given period
     */
    public static void sleepFor(long sleepPeriod) {
        try {
            Thread.sleep(sleepPeriod);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Builds the list of holes to play (1 = front nine, 2 = back nine, else all)
     * and loads the pars of the current course.
     */
    public final void setupHoles(int type, boolean fresh) {
        // Example: type 2 gives holes 10 to 18, so holeIndex 0 starts at hole 10; a type other
        // than 1 or 2, such as 0, keeps all 18 holes.
        holes = new Vector();
        for (int x = 1; x <= 18; x++) {
            boolean include = true;
            switch (type) {
                case 1:
                    if (x > 9) {
                        include = false;
                    }
                    break;
                case 2:
                    if (x <= 9) {
                        include = false;
                    }
                    break;
                default:
                    break;
            }
            if (include) {
                holes.addElement(new Integer(x));
            }
        }
        holeIndex = 0;
        hole = ((Integer) holes.elementAt(holeIndex)).intValue();
        // Entries not read from the course file stay 0, including all of them when the file is
        // missing, since the catch is silent.
        pars = new int[20];
        try {
            InputStream in = getClass().getResourceAsStream("/" + courseCodes[courseIndex] + ".bin");
            DataInputStream reader = new DataInputStream(in);
            // The file starts with a short hole count followed by one unsigned par byte per hole,
            // and the pars are summed into index 18. Example: pars 4, 3, 5 give a total of 12.
            short holeCount = reader.readShort();
            int parSum = 0;
            for (int x = 0; x < holeCount; x++) {
                pars[x] = reader.readUnsignedByte();
                parSum += pars[x];
            }
            pars[18] = parSum;
            in.close();
        } catch (Exception ex) {}
        // A fresh list always puts the human player, id -1, at index 0. The non-fresh branch
        // relies on that position. Four opponents with ids 0 to 3 are added only when gameMode is
        // 0.
        if (fresh) {
            players = new Vector();
            currentResult = new PlayerScore(-1);
            players.addElement(currentResult);
            if (gameMode == 0) {
                for (int x = 0; x < 4; x++) {
                    players.addElement(new PlayerScore(x));
                }
            }
        } else {
            currentResult = (PlayerScore) players.elementAt(0);
        }
    }

    public final void paint(Graphics graphics) {
        // Draws only while not paused, and after a resume only while the loading overlay is up;
        // the loop clears resumed on its next pass.
        if ((!resumed || loading) && !paused) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            if (loading) {
                // The overlay is centred within viewHeight, not the full screenHeight.
                int centerX = screenWidth >> 1;
                int centerY = viewHeight >> 1;
                switch (loadingMode) {
                    case 0:
                    case 2:
                        graphics.setColor(4155447);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        break;
                    default:
                        break;
                }
                int barHeight = viewHeight >> 2;
                // Mode 0 sizes the bar to the wrapped loadingText plus one and a half lines and 4
                // pixels; other modes use a quarter of viewHeight. Example: viewHeight 280 gives a
                // 70 pixel bar.
                if (loadingMode == 0) {
                    barHeight = font.measureHeight(loadingText.toCharArray()) + font.lineHeight + (font.lineHeight >> 1) + 4;
                }
                // The bar is filled and then edged at its top and bottom with two pairs of lines
                // in two colours.
                graphics.setColor(4671303);
                graphics.fillRect(0, centerY - (barHeight >> 1), screenWidth, barHeight);
                graphics.setColor(15198183);
                graphics.drawLine(0, centerY - (barHeight >> 1), screenWidth, centerY - (barHeight >> 1));
                graphics.drawLine(0, centerY + (barHeight >> 1) - 1, screenWidth, centerY + (barHeight >> 1) - 1);
                graphics.setColor(8487297);
                graphics.drawLine(0, centerY - (barHeight >> 1) + 1, screenWidth, centerY - (barHeight >> 1) + 1);
                graphics.drawLine(0, centerY + (barHeight >> 1), screenWidth, centerY + (barHeight >> 1));
                // Animated dots, one more each second
                String dots = " ";
                // Example: 2600 ms elapsed gives dotCount 2 and the text ' . . '; at 4000 ms the
                // count wraps back to 0 and only a space remains.
                int dotCount = (int) (loadingElapsed / 1000L) % 4;
                for (int x = 0; x < dotCount; x++) {
                    dots = dots + ". ";
                }
                // Mode 0 draws the title at the top of the bar and loadingText one and a half
                // lines below it; other modes draw the title alone, centred on the bar.
                if (loadingMode == 0) {
                    font.drawString(graphics, texts[7] + dots, centerX, centerY - (barHeight >> 1) + 2, 17);
                    font.drawString(graphics, loadingText, centerX,
                            centerY - (barHeight >> 1) + 2 + font.lineHeight + (font.lineHeight >> 1), 17);
                    return;
                }
                font.drawString(graphics, texts[7] + dots, centerX, centerY, 3);
                return;
            }
            // State 0 is a blank white screen while the font and text load; states 1 to 3 show a
            // centred logo with wrapped text at the bottom; states 8 and others without a case
            // draw nothing here.
            switch (state) {
                case 0:
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    return;
                case 1:
                case 2:
                case 3:
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    if (logoImage != null) {
                        // Anchor 3 is Graphics.HCENTER | Graphics.VCENTER, so the logo is centred
                        // on the screen.
                        graphics.drawImage(logoImage, screenWidth >> 1, screenHeight >> 1, 3);
                    }
                    font.drawString(graphics, splashText, screenWidth >> 1, screenHeight - 2, 33);
                    return;
                case 5:
                case 6:
                case 7:
                    if (menu != null) {
                        menu.paint(graphics);
                        return;
                    }
                    break;
                case 9:
                    if (gameplay != null) {
                        gameplay.paint(graphics);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public final void redraw() {
        // Repaints and waits for the paint to finish with serviceRepaints, unless paused; the loop
        // and updateLoading use it to paint synchronously.
        if (!paused) {
            repaint();
            serviceRepaints();
        }
    }

    public final void run() {
        while (running) {
            // Taken at the start of each pass; the deferred loading check near the end compares
            // against it.
            long currentTimeMillis = System.currentTimeMillis();
            synchronized (midlet) {
                // Exiting under the midlet lock pairs with showNotify, which starts a new thread
                // only when it finds the field null.
                if (paused) {
                    midlet.thread = null;
                    return;
                }
            }
            if (!paused) {
                // Staged start-up loading
                if (initStep != 8) {
                    switch (initStep) {
                        case 0:
                            // An empty array is set first, so a missing or bad ch.bin still leaves
                            // a usable empty list for loadGame, save and loadStrings.
                            challenges = new Golfer[0];
                            try {
                                InputStream in = getClass().getResourceAsStream("/ch.bin");
                                DataInputStream stream = new DataInputStream(in);
                                short challengeCount = stream.readShort();
                                int[] typeCounts = new int[3];
                                for (int x = 0; x < 3; x++) {
                                    typeCounts[x] = 0;
                                }
                                challenges = new Golfer[challengeCount];
                                // Each record is nine bytes: type, course, hole, two shorts for
                                // the tee position, stroke limit and target distance. number
                                // counts challenges of the same type so far; example: types 0, 1,
                                // 0 get numbers 1, 1, 2.
                                for (int x = 0; x < challengeCount; x++) {
                                    challenges[x] = new Golfer();
                                    int type = stream.readUnsignedByte();
                                    // A type byte outside 0..2 throws here, and the challenge list is
                                    // then left empty.
                                    typeCounts[type]++;
                                    challenges[x].type = type;
                                    challenges[x].number = typeCounts[type];
                                    challenges[x].course = stream.readUnsignedByte();
                                    challenges[x].hole = stream.readUnsignedByte();
                                    challenges[x].teeX = stream.readShort();
                                    challenges[x].teeY = stream.readShort();
                                    challenges[x].maxStrokes = stream.readUnsignedByte();
                                    challenges[x].targetFeet = stream.readUnsignedByte();
                                }
                                stream.close();
                                // loadGame can run only now, because it reads one completed flag
                                // per challenge.
                                loadGame();
                            } catch (Exception ex) {
                                challenges = new Golfer[0];
                            }
                            initStep++;
                            break;
                        case 1:
                            {
                                loadGame();
                                // A language adopted from chosenLanguage is written at once with
                                // recordSaved set, so the next start skips the language menu.
                                if (autoLocale && !recordSaved && chosenLanguage != null) {
                                    language = chosenLanguage;
                                    recordSaved = true;
                                    save();
                                }
                                initStep++;
                                break;
                            }
                        case 2:
                            // The table is loaded again with challenge names and descriptions, now
                            // that the challenges and the saved language are known.
                            loadStrings(language, true);
                            initStep++;
                            break;
                        case 3:
                            try {
                                InputStream in = midlet.getClass().getResourceAsStream("/math.bin");
                                DataInputStream stream = new DataInputStream(in);
                                // math.bin starts with a short that is skipped, followed by 256
                                // sine entries and 256 angle entries, each a short.
                                stream.readShort();
                                GameplayScreen.sinTable = new int[256];
                                GameplayScreen.angleTable = new int[256];
                                for (int x = 0; x < 256; x++) {
                                    GameplayScreen.sinTable[x] = stream.readShort();
                                }
                                for (int x = 0; x < 256; x++) {
                                    GameplayScreen.angleTable[x] = stream.readShort();
                                }
                                stream.close();
                            } catch (Exception ex) {}
                            initStep++;
                            break;
                        case 4:
                            initStep++;
                            break;
                        case 5:
                            try {
                                // The strips load here only when languageIdx is set or the JAD
                                // fixed the language; state 0 loads the same images when it opens
                                // the language menu.
                                if (languageIdx >= 0 || !autoLocale) {
                                    panelImage = Image.createImage("/panel.png");
                                    panelStrip = new Animation(panelImage, 3);
                                    highlightImage = Image.createImage("/highlight.png");
                                    highlightStrip = new Animation(highlightImage, 3);
                                }
                            } catch (Exception ex) {}
                            initStep++;
                            break;
                        case 6:
                            {
                                menu = new MenuScreen(this);
                                // buildMenus(true) builds the full menu set; the language-menu
                                // path in state 0 calls it with false.
                                menu.buildMenus(true);
                                initStep = 8;
                                hideLoading();
                                break;
                            }
                        default:
                            break;
                    }
                    redraw();
                    continue;
                }
                // State change: release the old state's resources, then set up the new one
                if (nextState != -1) {
                    // previousState is kept so the entry code below can tell where the change came
                    // from.
                    previousState = state;
                    state = nextState;
                    switch (previousState) {
                        case 1:
                        case 2:
                        case 3:
                            logoImage = null;
                            break;
                        case 5:
                        case 6:
                        case 7:
                            {
                                menu.backgroundImage = null;
                                menu.titleImage = null;
                                menu.moreGamesImage = null;
                                System.gc();
                                break;
                            }
                        case 9:
                            // Leaving play for the main menu (5) drops the whole GameplayScreen;
                            // any other target keeps it but frees its large image buffers.
                            if (nextState == 5) {
                                gameplay = null;
                            } else {
                                gameplay.buffer = null;
                                gameplay.hillImages = null;
                                gameplay.scrollBuffer = null;
                            }
                            // The loading overlay goes up when leaving play, and the entry code
                            // below hides it.
                            showLoading(0);
                            break;
                        default:
                            break;
                    }
                    System.gc();
                    switch (state) {
                        case 1:
                            try {
                                logoImage = Image.createImage("/easports.png");
                            } catch (Exception ex) {}
                            // Splash text is wrapped to the screen width less 4 pixels, and each
                            // splash lasts 3 seconds, timed by its case in the loop.
                            splashText = new String(font.wrapText(texts[0], screenWidth - 4));
                            splashEndTime = System.currentTimeMillis() + 3000L;
                            break;
                        case 2:
                            try {
                                logoImage = Image.createImage("/licensor.png");
                            } catch (Exception ex) {}
                            splashEndTime = System.currentTimeMillis() + 3000L;
                            break;
                        case 3:
                            try {
                                logoImage = Image.createImage("/splash.png");
                                splashText = new String(font.wrapText(texts[1], screenWidth - 4));
                                // Entering the third splash starts staged loading, which must
                                // reach 8 before state 3 can move on.
                                initStep = 0;
                            } catch (Exception ex) {}
                            splashEndTime = System.currentTimeMillis() + 3000L;
                            break;
                        case 5:
                            menu.loadImages();
                            // Arriving from the last splash shows the sound prompt first, arriving
                            // from play in challenge mode returns to the challenge menu, and other
                            // arrivals only reload the menu images.
                            if (previousState == 3) {
                                menu.showMenu(menu.soundPrompt);
                                break;
                            }
                            // gameMode 2 returns to the challenge menu after a round.
                            if (previousState == 9 && gameMode == 2) {
                                menu.returnTo(menu.challengeMenu);
                            }
                            break;
                        case 6:
                            menu.loadImages();
                            menu.showMenu(menu.gameMenu);
                            break;
                        case 7:
                            {
                                // Score of each player relative to par of the holes played
                                for (int x = 0; x < players.size(); x++) {
                                    PlayerScore player = (PlayerScore) players.elementAt(x);
                                    int total = 0;
                                    // Example: strokes 4, 5, 3 on pars 4, 4, 3 with no other holes
                                    // played give total 12, parTotal 11 and score +1; holes with 0
                                    // strokes add to neither sum.
                                    int parTotal = 0;
                                    for (int h = 0; h < 18; h++) {
                                        total += player.strokes[h];
                                        if (player.strokes[h] > 0) {
                                            parTotal += pars[h];
                                        }
                                    }
                                    player.rank = -1;
                                    player.score = total - parTotal;
                                }
                                // Sort by score, lowest first
                                for (int x = 0; x < players.size(); x++) {
                                    // Each later player with a lower score is moved to position x,
                                    // so after the pass for x the lowest remaining score sits
                                    // there; equal scores are not moved.
                                    PlayerScore player = (PlayerScore) players.elementAt(x);
                                    for (int y = x + 1; y < players.size(); y++) {
                                        PlayerScore other;
                                        if ((other = (PlayerScore) players.elementAt(y)).score < player.score) {
                                            players.removeElementAt(y);
                                            players.insertElementAt(other, x);
                                            player = (PlayerScore) players.elementAt(x);
                                        }
                                    }
                                }
                                // Assign ranks, tied scores share a rank
                                int rank = 1;
                                int lastScore = 0;
                                // Example: scores -2, 1, 1, 3 give ranks 1, 2, 2, 4. The x > 0
                                // test keeps the first player at rank 1 even when its score equals
                                // the starting lastScore of 0.
                                for (int x = 0; x < players.size(); x++) {
                                    PlayerScore player;
                                    if ((player = (PlayerScore) players.elementAt(x)).score != lastScore && x > 0) {
                                        rank = x + 1;
                                    }
                                    player.rank = rank;
                                    lastScore = player.score;
                                }
                                // Stats are updated only after the last picked hole, and the
                                // saved round is then cleared.
                                if (holeIndex >= holes.size() - 1) {
                                    hasSavedRound = false;
                                    if (holes.size() == 18) {
                                        int rounds = statValues[1];
                                        int average = statValues[3];
                                        // Example: 2 rounds averaging +3 and a new score of -1
                                        // give (6 - 1) / 3 = 1 with integer division. On the first
                                        // round the count is 0, so the -1024 marker is multiplied
                                        // away.
                                        statValues[3] = (rounds * average + currentResult.score) / (rounds + 1);
                                        statValues[1]++;
                                        if (currentResult.score < statValues[2] || statValues[2] == -1024) {
                                            statValues[2] = currentResult.score;
                                        }
                                    } else if (holes.size() == 9) {
                                        int rounds = statValues[4];
                                        int average = statValues[6];
                                        statValues[6] = (rounds * average + currentResult.score) / (rounds + 1);
                                        statValues[4]++;
                                        if (currentResult.score < statValues[5] || statValues[5] == -1024) {
                                            statValues[5] = currentResult.score;
                                        }
                                    }
                                    if (gameMode == 0) {
                                        statValues[15]++;
                                        // A win is rank 1, which includes a tie for first.
                                        if (currentResult.rank == 1) {
                                            statValues[16]++;
                                        }
                                    }
                                    save();
                                }
                                menu.loadImages();
                                // Play is dropped once scores are computed, and the score screen
                                // opens.
                                gameplay = null;
                                System.gc();
                                menu.showMenu(menu.scoreScreen);
                                break;
                            }
                        case 8:
                        case 9:
                            showLoading(0);
                            // The record is saved each time play is entered.
                            save();
                            if (gameplay != null) {
                                gameplay.strings = texts;
                            }
                            // From the pause menu (6) the existing GameplayScreen resumes at its
                            // savedState, which is then cleared to -1; from the score screen (7) a
                            // new one starts at the current hole.
                            if (previousState == 6) {
                                gameplay.state = gameplay.savedState;
                                gameplay.savedState = -1;
                            } else if (previousState == 7) {
                                gameplay = new GameplayScreen(this);
                                gameplay.startHole(courseIndex, hole, pars[hole - 1]);
                            } else {
                                // State 8 restores the hole saved in holeState. Positions are
                                // stored in whole units and shifted left by 8 into the fixed-point
                                // form used by gameplay. holeState[6] holds strokes, [7] the lie
                                // and [8] the ball's heading.
                                hole = ((Integer) holes.elementAt(holeIndex)).intValue();
                                gameplay = new GameplayScreen(this);
                                gameplay.startHole(courseIndex, hole, pars[hole - 1]);
                                if (state == 8) {
                                    // Resume a saved hole in progress
                                    gameplay.showIntro = false;
                                    gameplay.ball.x = holeState[2] << 8;
                                    gameplay.ball.y = holeState[3] << 8;
                                    gameplay.ball.angle = holeState[8];
                                    gameplay.strokes = holeState[6];
                                    // The tee is moved to the ball so the view centres where play
                                    // resumes.
                                    gameplay.tee.x = gameplay.ball.x;
                                    gameplay.tee.y = gameplay.ball.y;
                                    gameplay.centerOn(gameplay.tee);
                                    gameplay.lie = holeState[7];
                                    // A round left after a putt (state 7) has the ball and the cup in
                                    // putting coordinates and goes on putting. Play re-enters through the
                                    // state's entry code, which rebuilds the view.
                                    if (holeState[1] == 7) {
                                        gameplay.nextState = 4;
                                        gameplay.puttCup = new Tween(holeState[4] << 8, holeState[5] << 8);
                                    } else {
                                        gameplay.nextState = 12;
                                    }
                                    // Switching to state 9 makes the loop update and draw the
                                    // restored hole.
                                    state = 9;
                                }
                                initStep = 8;
                            }
                            hideLoading();
                            break;
                        default:
                            break;
                    }
                    hideLoading();
                    // Clearing nextState ends the change; the continue starts a new pass, where
                    // the paused check runs first.
                    nextState = -1;
                    continue;
                }
                // After a pause, one pass only resets input and the 200 ms lock; the theme
                // restarts only when the main menu is showing.
                if (resumed) {
                    resumed = false;
                    lastKey = 0;
                    releasedKey = 0;
                    keyMask = 0;
                    keyLockTime = System.currentTimeMillis() + 200L;
                    if (state == 5 && menu != null && menu.currentMenu.equals(menu.mainMenu)) {
                        playTrack(0);
                    }
                    continue;
                }
                switch (state) {
                    case 0:
                        redraw();
                        try {
                            font = new BitmapFont("font", 0);
                        } catch (Exception ex) {}
                        // The screen size is fixed at 240 by 320, with a 280 pixel view height
                        // used to centre the loading overlay.
                        screenWidth = 240;
                        screenHeight = 320;
                        viewHeight = 280;
                        // Text loads without challenge formatting, because challenges do not exist
                        // until start-up stage 0.
                        loadStrings(language, false);
                        // With no language known yet, only the recordSaved flag is read, to see
                        // whether a language was saved before.
                        if (languageIdx < 0 && autoLocale) {
                            readRecordSaved();
                        }
                        // No language chosen yet: show the language menu first
                        if (!recordSaved && languageIdx < 0 && autoLocale) {
                            try {
                                panelImage = Image.createImage("/panel.png");
                                panelStrip = new Animation(panelImage, 3);
                                highlightImage = Image.createImage("/highlight.png");
                                highlightStrip = new Animation(highlightImage, 3);
                            } catch (Exception ex) {}
                            menu = new MenuScreen(this);
                            menu.buildMenus(false);
                            menu.showMenu(menu.languageMenu);
                            // The language menu is shown at once and the splashes are skipped;
                            // nextState 5 then runs the menu entry code.
                            nextState = 5;
                            break;
                        }
                        nextState = 1;
                        break;
                    case 1:
                        // Each splash waits until the splashEndTime set on entry has passed.
                        if (System.currentTimeMillis() > splashEndTime) {
                            nextState = 2;
                        }
                        break;
                    case 2:
                        if (System.currentTimeMillis() > splashEndTime) {
                            nextState = 3;
                        }
                        break;
                    case 3:
                        // The last splash also waits for staged loading to reach 8.
                        if (initStep == 8 && System.currentTimeMillis() > splashEndTime) {
                            nextState = 5;
                        }
                        break;
                    case 5:
                    case 6:
                    case 7:
                        // Menus take a release only after the key lock has expired and been reset
                        // to -1.
                        if (releasedKey != 0 && keyLockTime < 0L) {
                            menu.handleKey(releasedKey);
                        }
                        break;
                    case 9:
                        // Gameplay is updated with the current time and then given the release and
                        // the held-key mask, without waiting for the key lock.
                        gameplay.update(System.currentTimeMillis());
                        gameplay.handleInput(releasedKey, keyMask);
                        break;
                    default:
                        break;
                }
                // Each press and release is offered for one pass only.
                lastKey = 0;
                releasedKey = 0;
                // Once the lock time has passed, keys held since the pause are dropped and the
                // lock ends; a resume or pause also clears them.
                if (resumed || paused || keyLockTime > 0L && System.currentTimeMillis() > keyLockTime) {
                    keyMask = 0;
                    keyLockTime = -1L;
                }
                // A hide that came too early is completed here once 3 seconds have passed since
                // showLoading.
                if (loadingEndPending && currentTimeMillis - loadingStart > 3000L) {
                    loadingEndPending = false;
                    loadingStart = 0L;
                    hideLoading();
                    redraw();
                }
                // A pass with no pending state change repaints; after a change, the next pass
                // does.
                if (!resumed && nextState == -1) {
                    redraw();
                }
            }
        }
        // When running goes false the loop ends, stops sound and destroys the MIDlet.
        BaseCanvas.stopSound();
        midlet.notifyDestroyed();
    }

    public static byte[] readResource(String name) {
        // One read into a 10240-byte buffer; the result holds the bytes that call returned. A
        // missing resource throws and returns null.
        try {
            byte[] buffer = new byte[10240];
            InputStream in;
            int read = (in = midlet.getClass().getResourceAsStream(name)).read(buffer);
            in.close();
            byte[] data = new byte[read];
            System.arraycopy(buffer, 0, data, 0, read);
            return data;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Creates an image from PNG data, first recomputing the CRC of the PLTE
     * chunk so a patched palette is accepted.
     */
    public static Image loadFixedImage(byte[] data) {
        // Finds the PLTE chunk by its four type bytes and rewrites its CRC, because a palette
        // changed by applyPalette would otherwise fail the PNG checksum. A PNG chunk is laid out as
        // a 4-byte big-endian length, a 4-byte type, the data, then a 4-byte CRC. The CRC covers
        // the type and the data but not the length.
        try {
            int chunkStart = 0;
            // Scans for the chunk's four type bytes; its length field sits 4 bytes earlier. If
            // none is found, chunkStart stays 0 and the data is decoded unchanged.
            for (int x = 0; x < data.length - 4; x++) {
                if (data[x] == 80 && data[x + 1] == 76 && data[x + 2] == 84 && data[x + 3] == 69) {
                    chunkStart = x - 4;
                    break;
                }
            }
            if (chunkStart > 0) {
                // Big-endian length. Example: bytes 00 00 00 30 give 48, a 16-colour palette, so
                // 52 bytes, type plus data, are checksummed and the CRC is written at chunkStart +
                // 56.
                int chunkLength = (data[chunkStart] & 0xff) << 24 | (data[chunkStart + 1] & 0xff) << 16
                        | (data[chunkStart + 2] & 0xff) << 8 | data[chunkStart + 3] & 0xff;
                int dataStart;
                int crcPos = (dataStart = chunkStart + 8) + chunkLength;
                int remaining = chunkLength + 4;
                int crcStart = dataStart - 4;
                if (crcTable == null) {
                    // Builds the standard CRC-32 table with the reflected polynomial 0xedb88320
                    // that PNG uses.
                    crcTable = new int[256];
                    for (int n = 0; n < 256; n++) {
                        int c = n;
                        for (int k = 8; k > 0; k--) {
                            if ((c & 1) == 1) {
                                c = c >>> 1 ^ 0xedb88320;
                            } else {
                                c >>>= 1;
                            }
                        }
                        crcTable[n] = c;
                    }
                }
                int pos = crcStart;
                // The CRC starts at all ones and is inverted at the end, as PNG requires; the loop
                // runs exactly remaining times because the count is tested before it is
                // decremented.
                int crc = -1;
                while (true) {
                    int count = remaining;
                    remaining = count - 1;
                    if (count == 0) {
                        break;
                    }
                    crc = crcTable[(crc ^ data[pos++]) & 0xff] ^ crc >>> 8;
                }
                int result = ~crc;
                // The four CRC bytes are stored big-endian right after the chunk data.
                data[crcPos++] = (byte) (result >> 24);
                data[crcPos++] = (byte) (result >> 16);
                data[crcPos++] = (byte) (result >> 8);
                data[crcPos] = (byte) result;
            }
            // The patched array is decoded by the platform, and any failure returns null.
            return Image.createImage(data, 0, data.length);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Writes colours into the PLTE chunk of PNG data.
     */
    public static byte[] applyPalette(byte[] data, int[] colors, int first, int count) {
        int chunkStart = 0;
        for (int x = 0; x < data.length - 4; x++) {
            if (data[x] == 80 && data[x + 1] == 76 && data[x + 2] == 84 && data[x + 3] == 69) {
                chunkStart = x - 4;
                break;
            }
        }
        // Palette entries are three bytes, red, green and blue, starting right after the type.
        // Example: first 2, count 1 writes colors[2] at paletteStart + 6, and 0x336699 becomes
        // bytes 0x33, 0x66, 0x99. The array is changed in place, so loadFixedImage must then
        // recompute the CRC.
        int paletteStart = chunkStart + 8;
        for (int x = 0; x < count; x++) {
            int pos = paletteStart + 3 * (x + first);
            int color = colors[x + first];
            data[pos++] = (byte) (color >> 16);
            data[pos++] = (byte) (color >> 8);
            data[pos] = (byte) color;
        }
        return data;
    }

    public static int[] loadPalettes(int index) {
        try {
            // pals.bin holds palettes back to back, each a colour-count byte followed by that many
            // RGB triples. The first index palettes are skipped by their counts; example: index 1
            // with a first palette of 4 colours skips 1 + 12 bytes. Colours come back as 0xRRGGBB
            // ints, or null on failure.
            InputStream in = midlet.getClass().getResourceAsStream("/pals.bin");
            DataInputStream stream = new DataInputStream(in);
            for (int x = 0; x < index; x++) {
                stream.skipBytes(stream.readUnsignedByte() * 3);
            }
            int colorCount;
            int[] colors = new int[colorCount = stream.readUnsignedByte()];
            for (int x = 0; x < colorCount; x++) {
                colors[x] = stream.readUnsignedByte() << 16 | stream.readUnsignedByte() << 8 | stream.readUnsignedByte();
            }
            stream.close();
            return colors;
        } catch (Exception ex) {
            return null;
        }
    }

    public static void showLoading(int mode) {
        // Starts the 3-second minimum timer, clears input, resets the animation and paints the
        // overlay once through updateLoading, with sound paused before that paint and stopped
        // after it.
        loadingStart = System.currentTimeMillis();
        loading = true;
        loadingMode = mode;
        releasedKey = 0;
        lastKey = 0;
        keyMask = 0;
        loadingElapsed = 0L;
        // -1 makes the first updateLoading repaint at once, since an elapsed time of 0 exceeds it.
        nextLoadingRepaint = -1L;
        BaseCanvas.pauseSound();
        updateLoading();
        BaseCanvas.stopSound();
    }

    /**
     * Advances the loading animation and repaints at most every 500 ms.
     */
    public static void updateLoading() {
        if (loading) {
            long currentTimeMillis = System.currentTimeMillis();
            // lastLoadingTick is -1 after a notify, so the first call after one only records the
            // time. Capping each step at 500 ms keeps a long stall from jumping the animation;
            // example: calls at 1000 and 2500 ms add 500, not 1500.
            if (lastLoadingTick > 0L) {
                int step = Math.min((int) (currentTimeMillis - lastLoadingTick), 500);
                loadingElapsed += step;
            }
            lastLoadingTick = currentTimeMillis;
            // A repaint is due once elapsed passes the mark, which then moves 500 ms ahead.
            if (loadingElapsed > nextLoadingRepaint) {
                nextLoadingRepaint = loadingElapsed + 500L;
                TigerMIDlet.canvas.redraw();
            }
        }
    }

    /**
     * Hides the loading screen once it has been shown for at least 3 seconds.
     */
    public static void hideLoading() {
        // Called early, it only sets loadingEndPending; the loop calls it again after 3 seconds,
        // when it clears the overlay and any input pressed during it.
        if (System.currentTimeMillis() - loadingStart < 3000L) {
            loadingEndPending = true;
            return;
        }
        loading = false;
        lastKey = 0;
        releasedKey = 0;
        keyMask = 0;
        loadingText = "";
    }

    /**
     * Fills a rectangle with a vertical gradient between two colours.
     */
    public static void drawGradient(Graphics graphics, int x, int y, int width, int height, int fromColor, int toColor) {
        int top = y;
        int bottom = y + height;
        int fromRed = fromColor >> 16 & 0xff;
        int fromGreen = fromColor >> 8 & 0xff;
        int fromBlue = fromColor & 0xff;
        int toRed = toColor >> 16 & 0xff;
        int toGreen = toColor >> 8 & 0xff;
        int toBlue = toColor & 0xff;
        // Each row gets each channel interpolated by integer division, so the last row stops one
        // step short of toColor. Example: 0x000000 to 0x0000ff over 4 rows gives blue 0, 63, 127,
        // 191. A height of 0 draws nothing, so span is never used as a zero divisor.
        int span = bottom - top;
        for (int line = top; line < bottom; line++) {
            graphics.setColor(fromRed + (line - top) * (toRed - fromRed) / span << 16
                    | fromGreen + (line - top) * (toGreen - fromGreen) / span << 8
                    | fromBlue + (line - top) * (toBlue - fromBlue) / span);
            // Each line spans width + 1 pixels, since drawLine includes both end points.
            graphics.drawLine(x, line, x + width, line);
        }
    }
}
