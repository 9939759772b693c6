/*
 * Runs the game's menu screens on a MIDP Canvas: it builds the menu panels, lays out each one when
 * it is shown, paints it, and turns key presses into actions. showMenu pushes the panel being left
 * onto menuStack and computes the layout fields that paint and handleKey read, such as
 * visibleRows, firstRowY and the scroll limits. goBack and returnTo pop panels back off that
 * stack. handleKey moves focus or scroll state and passes confirm and soft keys to handleAction,
 * which changes GameScreen's static settings, sets game.nextState or opens another panel.
 * buildMenus must run before any of its panels is shown, and loadImages supplies the background
 * that paint draws first.
 */
import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds layout state for one current panel at a time, keyed by its style. Styles 0, 4, 5 and 6 are
 * row lists, 1 and 2 are scrolling text and 3 is the scorecard. Each showMenu call recomputes the
 * fields for the new panel, so values such as scrollOffset or columnScroll only have meaning while
 * a panel of the matching style is current.
 */
public final class MenuScreen implements Constants {
    /**
     * The shared GameScreen. handleAction hands control back to it by writing its state,
     * nextState, holeIndex and hole fields.
     */
    private GameScreen game;
    /**
     * Null until the first showMenu. paint returns at once while it is null, but handleKey reads
     * it without a check.
     */
    public MenuPanel currentMenu;
    /**
     * Panels left by showMenu, newest on top; goBack returns to the top one. Each panel keeps its
     * last focus in its savedFocus field.
     */
    private Stack menuStack = new Stack();
    /**
     * Screen sizes are copied once from GameScreen's statics in the constructor. viewHeight drives
     * list and text layout, while canvasHeight is used for the background fill and the soft-key
     * labels at the bottom edge.
     */
    private int screenWidth;
    private int viewHeight;
    private int canvasHeight;
    /**
     * Height of one list row, set to the font ascent plus 2. It is used both for row spacing and
     * for the height of each row's gradient.
     */
    private int rowHeight;
    private int padding;
    /**
     * Index into GameScreen.productIds. productUris holds two entries per product, at 2*index and
     * 2*index+1, which back rows 0 and 1 of a style 4 panel.
     */
    private int productIndex;
    /**
     * Text-screen scrolling: scrollOffset counts wrapped lines scrolled and stays within
     * 0..maxScroll. maxScroll is -1 when all lines fit, and paint then centres the text instead of
     * drawing a scrollbar.
     */
    private int scrollOffset;
    /**
     * For row lists this is the number of rows that fit below the header. For text screens it is
     * the number of wrapped lines that fit in the box.
     */
    private int visibleRows;
    private int totalRows;
    private int maxScroll;
    /**
     * Scorecard layout: columnWidth, visibleColumns and columnScroll size and page the hole
     * columns, and rankScroll is the first player shown in the two player rows.
     */
    private int columnWidth;
    private int scoreRowHeight;
    private int visibleColumns;
    private int columnScroll;
    private int rankScroll;
    /**
     * Tallest of the three wrapped product descriptions, so the style 4 layout does not shift when
     * the product changes.
     */
    private int descriptionHeight;
    /**
     * Records what overwriteConfirm does on confirm: 0 tournament setup, 1 stroke-play setup, 2
     * challenge list, 3 start a new game directly.
     */
    private int pendingAction;
    /**
     * Index into currentMenu.items, hidden rows included. Up and down skip hidden rows, and it is
     * copied into the panel's savedFocus after each key.
     */
    private int focusIndex;
    /**
     * Swatch colours for the appearance rows: colorTable[row][choice]. The row lengths of 3, 6 and
     * 3 match the choice counts that handleKey cycles through for style 6.
     */
    private int[][] colorTable;
    private String productDescription;
    /**
     * URI chosen on the more-games panel and opened by browserConfirm on confirm.
     */
    private String pendingUrl;
    /**
     * The three font references all point at the game's single font in the constructor. bodyText
     * is used for titles, scoreText for scorecard sizing and textRenderer for everything else.
     */
    private BitmapFont textRenderer;
    private BitmapFont bodyText;
    private BitmapFont scoreText;
    public MenuPanel mainMenu;
    public MenuPanel gameMenu;
    public MenuPanel scoreScreen;
    public MenuPanel soundPrompt;
    private MenuPanel optionsMenu;
    private MenuPanel settingsMenu;
    public MenuPanel languageMenu;
    private MenuPanel optionsLanguageMenu;
    private MenuPanel helpMenu;
    private MenuPanel statisticsMenu;
    private MenuPanel exitConfirm;
    private MenuPanel quitRoundConfirm;
    private MenuPanel resetMenu;
    private MenuPanel moreGamesMenu;
    private MenuPanel browserConfirm;
    private MenuPanel tournamentMenu;
    private MenuPanel strokePlayMenu;
    public MenuPanel challengeMenu;
    private MenuPanel challengeDetail;
    private MenuPanel appearanceMenu;
    private MenuPanel overwriteConfirm;
    private MenuPanel messageBox;
    /**
     * moreGamesImage is replaced by each loadProduct call. titleImage is dropped on every showMenu
     * and reloaded only when the main menu is laid out.
     */
    public Image moreGamesImage;
    public Image backgroundImage;
    public Image titleImage;
    /**
     * Animated golfer preview for the appearance panel. It is rebuilt with the chosen colours when
     * the panel is shown and again after the colours are saved.
     */
    private SkeletonAnimation avatar;
    private SpritePack arrowSprites;
    /**
     * While true, showing mainMenu skips playTrack(0). handleAction sets it around internal
     * returns to the main menu so the theme does not restart.
     */
    private boolean suppressTheme;

    /**
     * Leaves game, fonts, sprites and panels unset. Only menuStack is created by its initializer.
     */
    public MenuScreen() {
    }

    /**
     * Copies screen metrics and the font from the GameScreen, loads the arrow sprites and
     * precomputes the appearance colour table. Panels are built later by buildMenus.
     */
    public MenuScreen(GameScreen gameScreen) {
        this.game = gameScreen;
        this.screenWidth = GameScreen.screenWidth;
        this.viewHeight = GameScreen.viewHeight;
        this.canvasHeight = GameScreen.screenHeight;
        this.menuStack = new Stack();
        this.textRenderer = gameScreen.font;
        this.bodyText = gameScreen.font;
        this.scoreText = gameScreen.font;
        // A failed load is ignored and leaves arrowSprites null.
        try {
            this.arrowSprites = new SpritePack("arrows");
        } catch (Exception ex) {
        }
        // Each row takes one column of consecutive palettes: row 0 uses palettes 9-11 at column 5,
        // row 1 uses palettes 3-8 at column 0, and row 2 uses palettes 0-2 at column 9. For
        // example, colorTable[1][2] is loadPalettes(5)[0].
        this.colorTable = new int[3][];
        for (int row = 0; row < 3; row++) {
            int count = 0;
            int firstCol = 0;
            int base = 0;
            switch (row) {
                case 0:
                    count = 3;
                    firstCol = 5;
                    base = 9;
                    break;
                case 1:
                    count = 6;
                    firstCol = 0;
                    base = 3;
                    break;
                case 2:
                    count = 3;
                    firstCol = 9;
                    base = 0;
                    break;
            }
            this.colorTable[row] = new int[count];
            for (int col = 0; col < count; col++) {
                int[] palette = GameScreen.loadPalettes(base + col);
                this.colorTable[row][col] = palette[firstCol];
            }
        }
        // Row height includes 2 pixels of spacing over the font ascent. padding is the inset that
        // the list and text boxes use on each side.
        this.rowHeight = this.textRenderer.ascent + 2;
        this.padding = 1;
    }

    /**
     * With full false only the two language panels are built; every other panel keeps its previous
     * value, which is null on the first call. A language change calls this again with true to
     * rebuild every panel from the newly loaded texts. The updateLoading calls are placed between
     * groups of panels.
     */
    public final void buildMenus(boolean full) {
        // Both language panels have the same five rows. languageMenu is the startup chooser, and
        // optionsLanguageMenu is opened from the options and settings panels.
        this.languageMenu = new MenuPanel(8, new short[]{2, 3, 4, 5, 6}, -1, -1, 0);
        this.optionsLanguageMenu = new MenuPanel(46, new short[]{2, 3, 4, 5, 6}, 12, 16, 0);
        if (!full) {
            return;
        }
        // The position of each id in this array is the action number that handleAction's mainMenu
        // branch tests, so reordering the ids changes which branch each row reaches. Row 12 and
        // the left soft key both open exitConfirm.
        this.mainMenu = new MenuPanel(8, new short[]{21, 22, 23, 29, 30, 48, 31, 35, 36, 8, 49, 54, 43}, 15, 9, 0);
        // A true hidden flag hides a row: it leaves the layout count and up/down skip it. Row 0
        // shows only with a saved round, row 3 only when there are challenges, row 11 only when
        // storeMode is not 0, and row 9 never shows.
        this.mainMenu.hidden[0] = !GameScreen.hasSavedRound;
        this.mainMenu.hidden[3] = this.game.challenges.length == 0;
        this.mainMenu.hidden[6] = false;
        this.mainMenu.hidden[11] = GameScreen.storeMode == 0;
        this.mainMenu.hidden[9] = true;
        GameScreen.updateLoading();
        // One id array is shared by both panels. Their rows map in handleAction to 0 sound, 1
        // vibration, 2 language, 3 reset and 4 goBack, whatever the ids read.
        short[] sharedIds = {44, 45, 46, 47, 59};
        this.optionsMenu = new MenuPanel(35, sharedIds, 12, 9, 0);
        // Row 2 is hidden when autoLocale is false, row 4 when subscription is false.
        this.optionsMenu.hidden[2] = !this.game.autoLocale;
        this.optionsMenu.hidden[4] = !GameScreen.subscription;
        this.settingsMenu = new MenuPanel(35, sharedIds, 12, 9, 0);
        this.settingsMenu.hidden[2] = !this.game.autoLocale;
        // The in-game settings copy never offers rows 3 and 4, so reset and that back row are
        // reachable only from the main menu's options.
        this.settingsMenu.hidden[3] = true;
        this.settingsMenu.hidden[4] = true;
        // Value labels for the option rows: texts 160-161, 103-105, 106-108, and course names from
        // text 128 on, one per course code. handleAction reads the chosen indices back into
        // golferType, courseIndex, difficulty and holeSet.
        String[] golferTexts = new String[2];
        for (int i = 0; i < 2; i++) {
            golferTexts[i] = GameScreen.texts[i + 160];
        }
        String[] difficultyTexts = new String[3];
        for (int i = 0; i < 3; i++) {
            difficultyTexts[i] = GameScreen.texts[i + 103];
        }
        String[] holeSetTexts = new String[3];
        for (int i = 0; i < 3; i++) {
            holeSetTexts[i] = GameScreen.texts[i + 106];
        }
        // One course name per entry of courseCodes, read from consecutive texts starting at 128.
        // The scorecard heading indexes the same block with courseIndex.
        String[] courseNames = new String[GameScreen.courseCodes.length];
        for (int i = 0; i < courseNames.length; i++) {
            courseNames[i] = GameScreen.texts[i + 128];
        }
        // strokePlayMenu and tournamentMenu share the first three value lists; only strokePlayMenu
        // has a fourth row.
        this.strokePlayMenu = new MenuPanel(30, new short[]{24, 25, 26, 27}, 12, 18, 5);
        this.strokePlayMenu.values[0] = golferTexts;
        this.strokePlayMenu.values[1] = courseNames;
        this.strokePlayMenu.values[2] = difficultyTexts;
        this.strokePlayMenu.values[3] = holeSetTexts;
        this.tournamentMenu = new MenuPanel(23, new short[]{24, 25, 26}, 12, 18, 5);
        this.tournamentMenu.values[0] = golferTexts;
        this.tournamentMenu.values[1] = courseNames;
        this.tournamentMenu.values[2] = difficultyTexts;
        // Initial choices are zero, but showMenu overwrites all three from the saved colours each
        // time this panel is shown.
        this.appearanceMenu = new MenuPanel(31, new short[]{32, 33, 34}, 12, 167, 6);
        this.appearanceMenu.selected[0] = 0;
        this.appearanceMenu.selected[1] = 0;
        this.appearanceMenu.selected[2] = 0;
        String[] challengeNames = new String[this.game.challenges.length];
        for (int i = 0; i < challengeNames.length; i++) {
            challengeNames[i] = this.game.challenges[i].name;
        }
        // One row per challenge; showMenu sets each checkbox from completed.
        this.challengeMenu = new MenuPanel(29, challengeNames, 12, 9, 0);
        // Its title and items[0] are filled with the chosen challenge's name and description by
        // handleAction just before it is shown.
        this.challengeDetail = new MenuPanel(8, 8, 12, 18);
        this.helpMenu = new MenuPanel(36, new short[]{37, 39, 26, 38, 40, 41}, 12, 9, 0);
        this.gameMenu = new MenuPanel(50, new short[]{51, 35, 36, 42}, 12, 9, 0);
        this.moreGamesMenu = new MenuPanel(54, new short[]{55, 56}, 12, 9, 4);
        GameScreen.updateLoading();
        // Style 2 makes showMenu rebuild items[0] from GameScreen.statValues each time, so the
        // figures are current on every visit.
        this.statisticsMenu = new MenuPanel(48, 8, 12, -1);
        this.statisticsMenu.style = 2;
        this.scoreScreen = new MenuPanel(8, 8, 13, 11);
        this.scoreScreen.style = 3;
        // Confirmation panels. handleAction treats the left soft key as cancel and the right soft
        // key or fire as confirm for each of them.
        this.browserConfirm = new MenuPanel(54, 61, 17, 16);
        this.soundPrompt = new MenuPanel(44, 75, 17, 16);
        this.exitConfirm = new MenuPanel(43, 71, 17, 16);
        this.quitRoundConfirm = new MenuPanel(42, 72, 17, 16);
        this.resetMenu = new MenuPanel(47, 73, 17, 16);
        this.overwriteConfirm = new MenuPanel(8, 168, 17, 16);
        // Its items[0] is set to a result text when a tournament ends.
        this.messageBox = new MenuPanel(8, 8, 8, 11);
        GameScreen.updateLoading();
    }

    /**
     * A missing image is ignored and the field keeps its previous value. showMenu clears
     * titleImage again on every call.
     */
    public final void loadImages() {
        try {
            this.backgroundImage = Image.createImage("/main_bg.png");
            this.titleImage = Image.createImage("/title.png");
        } catch (Exception ex) {
        }
    }

    /**
     * Lays out and activates a panel, saving the old panel's focus and pushing it so goBack can
     * return to it. Each call pushes exactly one panel when one is current, and goBack and
     * returnTo rely on this. Styles 1 and 2 get wrapped text and scroll limits, style 3 gets
     * scorecard columns, and the row-list styles get row widths, a vertical position and the first
     * focusable row.
     */
    public final void showMenu(MenuPanel menu) {
        if (this.currentMenu != null) {
            this.currentMenu.savedFocus = this.focusIndex;
            this.menuStack.push(this.currentMenu);
        }
        // Blocks key input for 200 ms after the switch, so the key that opened this panel does not
        // also act on it.
        GameScreen.keyLockTime = System.currentTimeMillis() + 200L;
        this.currentMenu = menu;
        this.focusIndex = 0;
        // The title image is released and garbage collection is requested, keeping memory free
        // while other panels are up. Only the mainMenu layout below reloads it.
        this.titleImage = null;
        System.gc();
        // Checkbox rows show the live sound and vibration settings each time the panel opens, not
        // the value stored when it was last left.
        if (menu.equals(this.optionsMenu)) {
            this.optionsMenu.selected[0] = GameScreen.soundEnabled ? 1 : 0;
            // The second checkbox is synced only when vibrateSupported; otherwise it keeps its last
            // value.
            if (GameScreen.vibrateSupported) {
                this.optionsMenu.selected[1] = GameScreen.vibrationEnabled ? 1 : 0;
            }
        } else if (menu.equals(this.settingsMenu)) {
            this.settingsMenu.selected[0] = GameScreen.soundEnabled ? 1 : 0;
            if (GameScreen.vibrateSupported) {
                this.settingsMenu.selected[1] = GameScreen.vibrationEnabled ? 1 : 0;
            }
        } else if (menu.equals(this.challengeMenu)) {
            for (int i = 0; i < this.game.challenges.length; i++) {
                menu.selected[i] = this.game.challenges[i].completed ? 1 : 0;
            }
        } else if (menu.equals(this.mainMenu)) {
            menu.hidden[0] = !GameScreen.hasSavedRound;
        }
        // The appearance choices always start from the saved colours, discarding any unsaved
        // cycling from a previous visit.
        if (menu.style == 6) {
            menu.selected[0] = GameScreen.skinColor;
            menu.selected[1] = GameScreen.shirtColor;
            menu.selected[2] = GameScreen.trousersColor;
        }
        // The title is stored back wrapped to the screen width less 4. titleHeight becomes its height
        // plus 4 and is the header space above the list.
        if (menu.title != null) {
            char[] chars = this.bodyText.wrapText(menu.title, this.screenWidth - 4);
            menu.title = new String(chars);
            menu.titleHeight = this.bodyText.measureHeight(chars) + 4;
        }
        // Styles 1, 2 and 3 are text or table screens. Styles 0, 4, 5 and 6 go to the row-list
        // layout in the else branch.
        if (menu.style != 0 && menu.style != 4 && menu.style != 5 && menu.style != 6) {
            if (menu.style == 1 || menu.style == 2) {
                if (menu.style == 2) {
                    // Builds 17 "label value" cells, where each label is texts[77+i], joined by
                    // "||". Entries 8, 10 and 16 are integer percentages of statValues 17, 18 and
                    // 15, and they show 0% when the divisor is not positive. For example, raw 3 of
                    // 12 gives 25%. Entries 7 and 9 get unit suffixes, and other values of -1024
                    // or less show as "--".
                    String report = "";
                    for (int i = 0; i < 17; i++) {
                        int pct = 0;
                        int raw = GameScreen.statValues[i];
                        String cell;
                        switch (i) {
                            case 7 -> cell = Integer.toString(raw) + GameScreen.texts[111];
                            case 8 -> {
                                if (GameScreen.statValues[17] > 0) {
                                    pct = raw * 100 / GameScreen.statValues[17];
                                }
                                cell = Integer.toString(pct) + "%";
                            }
                            case 9 -> cell = Integer.toString(raw) + GameScreen.texts[112];
                            case 10 -> {
                                if (GameScreen.statValues[18] > 0) {
                                    pct = raw * 100 / GameScreen.statValues[18];
                                }
                                cell = Integer.toString(pct) + "%";
                            }
                            case 16 -> {
                                if (GameScreen.statValues[15] > 0) {
                                    pct = raw * 100 / GameScreen.statValues[15];
                                }
                                cell = Integer.toString(pct) + "%";
                            }
                            default -> {
                                cell = raw <= -1024 ? "--" : Integer.toString(raw);
                            }
                        }
                        report = report + GameScreen.texts[i + 77] + cell;
                        if (i < 16) {
                            report = report + "||";
                        }
                    }
                    menu.items[0] = report;
                }
                // The box is inset by padding on each side plus 8, and the text is wrapped a
                // further 11 pixels narrower to leave room for the scrollbar. For a 176-pixel
                // screen, wrapW is 166 and the text is wrapped at 155.
                int wrapW = this.screenWidth - (this.padding << 1) - 8;
                char[] chars = this.textRenderer.wrapText(menu.items[0], wrapW - 3 - 8);
                GameScreen.updateLoading();
                menu.items[0] = new String(chars);
                GameScreen.updateLoading();
                // The measured width is not stored.
                this.textRenderer.measureWidth(menu.items[0]);
                GameScreen.updateLoading();
                // Lines are spaced ascent+1 apart. totalRows rounds the text height up to whole
                // lines, and maxScroll stays -1 unless the text needs more lines than fit. For
                // example, with 11-pixel lines, a height of 105 gives 10 rows, and with 8 visible
                // rows maxScroll becomes 2.
                int headerH = 2 + this.bodyText.ascent;
                int boxH = this.viewHeight - headerH - (this.padding << 1) - 8;
                this.maxScroll = -1;
                this.visibleRows = boxH / (this.textRenderer.ascent + 1);
                int textH = this.textRenderer.measureHeight(menu.items[0].toCharArray());
                this.totalRows = textH / (this.textRenderer.ascent + 1);
                if (textH % (this.textRenderer.ascent + 1) != 0) {
                    this.totalRows++;
                }
                if (this.totalRows > this.visibleRows) {
                    this.maxScroll = this.totalRows - this.visibleRows;
                }
                this.scrollOffset = 0;
                GameScreen.updateLoading();
            } else if (menu.style == 3) {
                // A hole column holds two digits plus 4 pixels. The width left after an 8-pixel
                // margin, the 36-pixel label column and two arrows is split among at most 9
                // columns, which share the leftover.
                int colW = this.scoreText.measureWidth("00") + 4;
                this.scoreRowHeight = this.scoreText.ascent + 4;
                int avail = this.screenWidth - 8 - 36 - (this.arrowSprites.width << 1);
                this.visibleColumns = avail / colW;
                if (this.visibleColumns > 9) {
                    this.visibleColumns = 9;
                }
                // The leftover width is spread over the columns. For example, with a 120-pixel
                // space and 16-pixel columns, 7 columns fit and each becomes 17 pixels wide.
                this.columnWidth = avail / this.visibleColumns;
                this.columnScroll = 0;
                this.rankScroll = 0;
                // Scrolls so the current hole sits mid-table where possible. With 5 columns and
                // hole 6 of 10 the scroll is min(6-2, 10-5) = 4.
                if (this.game.holeIndex > (this.visibleColumns >> 1)) {
                    this.columnScroll = Math.min(this.game.holeIndex - (this.visibleColumns >> 1),
                            this.game.holes.size() - this.visibleColumns);
                }
            }
        } else {
            // maxLabel collects the widest row and maxValue the widest option value with its
            // arrows. Both start at zero for each layout.
            int maxLabel = 0;
            int maxValue = 0;
            if (menu.style == 5) {
                // Option rows with a single value are disabled and hidden from navigation, but
                // paint still draws them as read-only text. The value column width (widest value
                // plus both arrows, plus 4) is kept in menu.valueWidth.
                for (int idx = 0; idx < menu.items.length; idx++) {
                    if (menu.values[idx].length > 1) {
                        menu.enabled[idx] = true;
                    } else {
                        menu.enabled[idx] = false;
                    }
                    menu.hidden[idx] = !menu.enabled[idx];
                    for (int k = 0; k < menu.values[idx].length; k++) {
                        int w;
                        if ((w = this.textRenderer.measureLine(menu.values[idx][k])
                                + (this.arrowSprites.width << 1)) > maxValue) {
                            maxValue = w;
                        }
                    }
                }
                menu.valueWidth = maxValue + 4;
            } else if (menu.style == 6) {
                // A new preview animation is created on every visit to a style 6 panel, using the
                // saved colours.
                this.avatar = new SkeletonAnimation("male", GameScreen.skinColor, GameScreen.shirtColor,
                        GameScreen.trousersColor);
                menu.selected[0] = GameScreen.skinColor;
                menu.selected[1] = GameScreen.shirtColor;
                menu.selected[2] = GameScreen.trousersColor;
                // Colour-row value column: 8-pixel swatch, two arrows and 4 pixels, kept in
                // menu.valueWidth.
                menu.valueWidth = 8 + (this.arrowSprites.width << 1) + 4;
            }
            // rowCount counts rows that take layout space; hidden rows still count in styles 4 and
            // 5. maxRowWidth becomes the widest row: label plus value column, or plus 12 for a
            // checkbox row (selected >= 0).
            menu.rowCount = 0;
            for (int idx = 0; idx < menu.items.length; idx++) {
                if (!menu.hidden[idx]) {
                    menu.rowCount++;
                    int labelW = this.textRenderer.measureLine(menu.items[idx]);
                    if (menu.style == 5) {
                        labelW += maxValue + 4;
                    } else if (menu.style == 6) {
                        labelW += menu.valueWidth + 4;
                    } else if (menu.selected[idx] >= 0) {
                        labelW += 12;
                    }
                    maxLabel = Math.max(labelW, maxLabel);
                } else if (menu.style == 5 || menu.style == 4) {
                    menu.rowCount++;
                }
            }
            menu.maxRowWidth = maxLabel;
            // Every row starts at the same x, centring the widest row on the screen.
            int x = (this.screenWidth >> 1) - (maxLabel >> 1);
            for (int k = 0; k < menu.rowX.length; k++) {
                menu.rowX[k] = x;
            }
            // contentH is the header height above the list: the product area for style 4, the
            // title image for the main menu, the wrapped title height for other titled panels, or
            // 0.
            int contentH = 0;
            // loadProduct writes to currentMenu, which is already menu here. It must run before
            // contentH, which uses moreGamesImage's height and the tallest of texts 62-64 wrapped.
            if (menu.style == 4) {
                loadProduct(this.productIndex);
                this.descriptionHeight = 0;
                for (int m = 0; m < 3; m++) {
                    char[] wrapped = this.textRenderer.wrapText(GameScreen.texts[m + 62],
                            this.screenWidth - (this.arrowSprites.width << 1) - 4);
                    this.descriptionHeight = Math.max(this.textRenderer.measureHeight(wrapped), this.descriptionHeight);
                }
                contentH = this.moreGamesImage.getHeight() + menu.titleHeight + 8 + (this.padding << 1)
                        + this.descriptionHeight;
                menu.rowCount = 0;
                for (int m = 0; m < menu.hidden.length; m++) {
                    menu.rowCount++;
                }
            } else if (menu.equals(this.mainMenu)) {
                try {
                    this.titleImage = Image.createImage("/title.png");
                    contentH = this.titleImage.getHeight() + 8;
                } catch (Exception ex2) {
                    contentH = 4;
                }
            } else if (menu.title.length() > 0) {
                contentH = menu.titleHeight;
            }
            // Rows that fit below the header with a 4-pixel margin.
            this.visibleRows = (this.viewHeight - contentH - 4) / this.rowHeight;
            int rows = menu.rowCount;
            // When a style 5 row is wider than the screen less 8, paint draws its label and value
            // on two lines, so the space needed for centring is doubled.
            if (menu.style == 5 && maxLabel > this.screenWidth - 8) {
                rows <<= 1;
            }
            int space = this.viewHeight - contentH;
            // When the rows overflow, visibleRows is recomputed without the 4-pixel margin and the
            // block is centred as if only that many rows existed.
            if (rows > this.visibleRows) {
                this.visibleRows = (this.viewHeight - contentH) / this.rowHeight;
                rows = this.visibleRows;
            }
            // The centre of the first row is placed so that the block of rows sits centred in the
            // space below the header. For example, with viewHeight 200, contentH 40, 5 rows and
            // rowHeight 12, firstRowY is 40 + 80 - 30 + 6 = 96.
            menu.firstRowY = contentH + (space >> 1) - ((0 + rows * this.rowHeight) >> 1)
                    + (this.rowHeight >> 1);
            // Focus moves to the first row that is both visible and enabled. If there is none, it
            // falls back to row 0.
            while (this.focusIndex < menu.hidden.length
                    && (menu.hidden[this.focusIndex] || !menu.enabled[this.focusIndex])) {
                this.focusIndex++;
            }
            if (this.focusIndex >= menu.hidden.length) {
                this.focusIndex = 0;
            }
            // Reloads product 0, which resets productIndex, focusIndex, rowCount and maxRowWidth to that
            // product's values.
            if (menu.style == 4) {
                loadProduct(0);
            }
        }
        // Entering the main menu starts music track 0 unless a caller set suppressTheme; every
        // other panel only refreshes the display.
        if (menu.equals(this.mainMenu) && !this.suppressTheme) {
            GameScreen.playTrack(0);
        } else {
            Display.refresh();
        }
    }

    /**
     * showMenu pushes the panel being left, so after it shows the popped panel, the second pop
     * discards that entry again. The net effect removes one level. Focus is then restored from the
     * returned panel's savedFocus and moved past hidden or disabled rows. Nothing happens when the
     * stack is empty.
     */
    private void goBack() {
        if (this.menuStack.size() > 0) {
            showMenu((MenuPanel) this.menuStack.pop());
            this.menuStack.pop();
            if (this.currentMenu != null) {
                this.focusIndex = this.currentMenu.savedFocus;
            }
            // The restored focus may point at a row that has since been hidden, such as the resume
            // row after a saved round ends.
            while (this.focusIndex < this.currentMenu.hidden.length
                    && (this.currentMenu.hidden[this.focusIndex] || !this.currentMenu.enabled[this.focusIndex])) {
                this.focusIndex++;
            }
            if (this.focusIndex >= this.currentMenu.hidden.length) {
                this.focusIndex = 0;
            }
        }
    }

    /**
     * Unwinds the stack without laying out the intermediate panels, stopping when menu is current
     * or the stack runs out. If menu is never found, the stack ends up empty. It then shows menu
     * with full layout and removes the entry that showMenu pushed, leaving the stack exactly as it
     * was below menu.
     */
    public final void returnTo(MenuPanel menu) {
        while (!this.currentMenu.equals(menu) && this.menuStack.size() > 0) {
            if (this.menuStack.size() > 0) {
                this.currentMenu = (MenuPanel) this.menuStack.pop();
                if (this.currentMenu != null) {
                    this.focusIndex = this.currentMenu.savedFocus;
                }
            }
        }
        // focusIndex holds the savedFocus of the panel the loop stopped on. It is stored back
        // because showMenu resets focusIndex to 0.
        menu.savedFocus = this.focusIndex;
        showMenu(menu);
        this.menuStack.pop();
        this.focusIndex = menu.savedFocus;
        while (this.focusIndex < menu.hidden.length
                && (menu.hidden[this.focusIndex] || !menu.enabled[this.focusIndex])) {
            this.focusIndex++;
        }
        if (this.focusIndex >= menu.hidden.length) {
            this.focusIndex = 0;
        }
    }

    /**
     * Fills the current panel, which must be a style 4 panel, with one product. The product's code
     * picks one of three text variants; an unrecognised code uses variant 0. Row 1's label comes
     * from texts 56+variant and the description from texts 62+variant. Rows with no backing URI
     * are hidden, and rowCount, maxRowWidth and the right soft key are recomputed from the rows
     * that remain.
     */
    private void loadProduct(int index) {
        int productVariant = 0;
        this.productIndex = index;
        String code;
        if ((code = GameScreen.productIds[index].toLowerCase()).compareTo("tet") == 0) {
            productVariant = 0;
        } else if (code.compareTo("mon") == 0) {
            productVariant = 1;
        } else if (code.compareTo("nfs") == 0) {
            productVariant = 2;
        }
        this.currentMenu.items[1] = GameScreen.texts[productVariant + 56];
        this.productDescription = GameScreen.texts[productVariant + 62];
        this.productDescription = new String(this.textRenderer.wrapText(this.productDescription,
                this.screenWidth - (this.arrowSprites.width << 1) - 4));
        this.focusIndex = 0;
        this.currentMenu.hidden[0] = false;
        // Without a first URI, row 0 is hidden and focus starts on row 1.
        if (GameScreen.productUris == null || GameScreen.productUris[index << 1] == null) {
            this.currentMenu.hidden[0] = true;
            this.focusIndex = 1;
        }
        this.currentMenu.hidden[1] = false;
        // The second URI decides row 1's visibility only in storeMode 2; in other store modes row
        // 1 always shows.
        if (GameScreen.storeMode == 2 && GameScreen.productUris[(index << 1) + 1] == null) {
            this.currentMenu.hidden[1] = true;
        } else if (GameScreen.storeMode == 2) {
        }
        this.currentMenu.rowCount = 0;
        this.currentMenu.maxRowWidth = 0;
        // The right soft key gets text 9 only while at least one row is visible. Otherwise it is
        // -1, which hides the label and stops handleAction's final re-dispatch.
        this.currentMenu.softKeyRight = -1;
        for (int k = 0; k < this.currentMenu.items.length; k++) {
            if (!this.currentMenu.hidden[k]) {
                this.currentMenu.softKeyRight = 9;
                this.currentMenu.rowCount++;
                int w;
                if ((w = this.textRenderer.measureLine(this.currentMenu.items[k]) + 4) > this.currentMenu.maxRowWidth) {
                    this.currentMenu.maxRowWidth = w;
                }
            }
        }
        try {
            // Each product has its own image, named from its code in lower case. If the load
            // fails, the previous product's image stays.
            this.moreGamesImage = Image.createImage("/moregames_" + code + ".png");
        } catch (Exception ex) {
        }
    }

    /**
     * Draws the current panel over a black fill and the centred background image, using the layout
     * fields set by showMenu and the scroll or focus state changed by handleKey. Row lists, text
     * screens and the scorecard each have their own branch. The soft-key labels are drawn last for
     * every style.
     */
    public final void paint(Graphics graphics) {
        if (this.currentMenu == null) {
            return;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.screenWidth, this.canvasHeight);
        // Anchor 3 is HCENTER|VCENTER, so the background is centred on the canvas.
        graphics.drawImage(this.backgroundImage, this.screenWidth >> 1, this.canvasHeight >> 1, 3);
        if (this.currentMenu.style == 0 || this.currentMenu.style == 4 || this.currentMenu.style == 5
                || this.currentMenu.style == 6) {
            if (this.currentMenu.equals(this.mainMenu)) {
                int centerX = this.screenWidth >> 1;
                if (this.titleImage != null) {
                    graphics.drawImage(this.titleImage, centerX, 0, 17);
                }
            } else if (this.currentMenu.title.length() > 0 && !this.currentMenu.title.equals(GameScreen.texts[8])) {
                int centerX = this.screenWidth >> 1;
                this.bodyText.drawString(graphics, this.currentMenu.title, centerX, 2, 1);
            }
            if (this.currentMenu.style == 4) {
                // The product image is centred vertically in the space between the header and the
                // list, after the description's height is removed. The description is drawn just
                // below the image's centre line.
                int spare = this.currentMenu.firstRowY - 8 - this.bodyText.ascent - this.descriptionHeight;
                int imgY = this.bodyText.ascent + 2 + (spare >> 1);
                graphics.drawImage(this.moreGamesImage, this.screenWidth >> 1, imgY, 3);
                this.textRenderer.drawString(graphics, this.productDescription, this.screenWidth >> 1,
                        imgY + (this.moreGamesImage.getHeight() >> 1) + 2, 17);
                // The product arrows appear only when there is more than one product to cycle
                // through.
                if (GameScreen.productIds.length > 1) {
                    this.arrowSprites.draw(graphics, 2, imgY, 0, 0, 6);
                    this.arrowSprites.draw(graphics, this.screenWidth - 2, imgY, 0, 1, 10);
                }
            }
            int itemY = this.currentMenu.firstRowY;
            int count;
            if ((count = this.currentMenu.rowCount) > 0) {
                // The list is at least three fifths of the screen wide, or the widest row plus 8.
                // For example, a 176-pixel screen gives at least 105 pixels.
                int itemW = Math.max(this.currentMenu.maxRowWidth + 8, this.screenWidth * 3 / 5);
                int itemX = (this.screenWidth >> 1) - (itemW >> 1);
                int itemTop = itemY - (this.rowHeight >> 1) - 2 - this.padding;
                int listH = Math.min(this.visibleRows, count) * this.rowHeight + 4 + (this.padding << 1);
                if (this.currentMenu.style == 4) {
                    itemW = (this.screenWidth << 2) / 5;
                    itemX = (this.screenWidth >> 1) - (itemW >> 1);
                }
                if (this.currentMenu.style == 6) {
                    // For style 6 the list is pushed right by half the avatar's width, and the
                    // avatar is drawn just left of it at mid-height.
                    int swatchW = (this.avatar.frameWidth >> 1) + this.currentMenu.maxRowWidth + 8;
                    itemW = this.currentMenu.maxRowWidth + 8;
                    itemX = (this.screenWidth >> 1) - (swatchW >> 1) + (this.avatar.frameWidth >> 1) + 2;
                    this.avatar.paint(graphics, itemX - 8, this.viewHeight >> 1, 3);
                }
                // firstVisible skips leading hidden rows so that the window starts on a drawn row.
                // Style 5 draws hidden rows, so it skips none. The scan gives up and uses 0 once
                // it reaches the second-to-last row.
                int firstVisible = 0;
                while (this.currentMenu.hidden[firstVisible] && this.currentMenu.style != 5) {
                    firstVisible++;
                    if (firstVisible >= this.currentMenu.hidden.length - 1) {
                        firstVisible = 0;
                        break;
                    }
                }
                // seen is the focused row's position among visible rows, used to centre the window
                // on it. For example, with 10 rows, 6 visible and seen 9, startRow becomes
                // max(9-3, 0) = 6, which is clamped to 10-6 = 4, so endRow is 10.
                int seen = 0;
                for (int k = 0; k < this.focusIndex; k++) {
                    if (!this.currentMenu.hidden[k]) {
                        seen++;
                    }
                }
                int startRow = 0;
                int endRow = count;
                if (count > this.visibleRows) {
                    if ((startRow = Math.max(seen - (this.visibleRows >> 1), 0)) > count - this.visibleRows) {
                        startRow = count - this.visibleRows;
                    }
                    endRow = Math.min(startRow + this.visibleRows, count);
                }
                // Each hidden row met inside the window extends endRow by one, so the window still
                // draws endRow-startRow visible rows.
                for (int idx = startRow + firstVisible; idx < endRow + firstVisible; idx++) {
                    if (this.currentMenu.hidden[idx] && idx < this.currentMenu.hidden.length - 1
                            && this.currentMenu.style != 5) {
                        endRow++;
                    } else {
                        // Checkbox rows (selected >= 0) draw their label left-aligned from labelX.
                        // Other rows draw it centred at valueX.
                        int labelX = itemX + this.padding + 2;
                        int valueX = itemX + (itemW >> 1);
                        int align = 3;
                        if (this.currentMenu.selected[idx] >= 0) {
                            valueX = labelX;
                            align = 6;
                        }
                        int innerW = itemW - (this.padding << 1);
                        // The clip is saved so that the strip can be clipped to the row's inner
                        // width and then restored before any text is drawn.
                        int clipX = graphics.getClipX();
                        int clipY = graphics.getClipY();
                        int clipWidth = graphics.getClipWidth();
                        int clipHeight = graphics.getClipHeight();
                        // The focused row uses the highlight strip and every other row the plain
                        // panel strip. Both are shared GameScreen animations whose frameIndex is
                        // changed here.
                        Animation sprite = GameScreen.panelStrip;
                        if (idx == this.focusIndex) {
                            sprite = GameScreen.highlightStrip;
                        }
                        int spriteH = sprite.frameHeight;
                        int sliceX = itemX + this.padding;
                        // left cap, repeated middle slices, right cap
                        graphics.setClip(itemX + this.padding, itemY - (spriteH >> 1), innerW, spriteH);
                        sprite.frameIndex = 0;
                        sprite.paint(graphics, sliceX, itemY, 6);
                        int px = sliceX + sprite.frameWidth;
                        sprite.frameIndex = 1;
                        while (px < itemX + this.padding + innerW - sprite.frameWidth) {
                            sprite.paint(graphics, px, itemY, 6);
                            px += sprite.frameWidth;
                        }
                        sprite.frameIndex = 2;
                        sprite.paint(graphics, itemX + this.padding + innerW, itemY, 10);
                        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                        // The focused and unfocused rows get different two-colour gradients. A
                        // style 5 row that is too wide for the screen draws its gradient one line
                        // lower, because its text takes two lines.
                        if (idx == this.focusIndex && !this.currentMenu.hidden[idx]) {
                            if (this.currentMenu.maxRowWidth > this.screenWidth - 8 && this.currentMenu.style == 5) {
                                GameScreen.drawGradient(graphics, itemX + this.padding,
                                        itemY - (this.rowHeight >> 1) + this.rowHeight - 2, innerW - 1, this.rowHeight,
                                        4764456, 1987854);
                            } else {
                                GameScreen.drawGradient(graphics, itemX + this.padding,
                                        itemY - (this.rowHeight >> 1), innerW - 1, this.rowHeight, 4764456, 1987854);
                            }
                        } else if (!this.currentMenu.hidden[idx]) {
                            if (this.currentMenu.maxRowWidth > this.screenWidth - 8 && this.currentMenu.style == 5) {
                                GameScreen.drawGradient(graphics, itemX + this.padding,
                                        itemY - (this.rowHeight >> 1) + this.rowHeight - 2, innerW - 1, this.rowHeight,
                                        1386770, 398597);
                            } else {
                                GameScreen.drawGradient(graphics, itemX + this.padding,
                                        itemY - (this.rowHeight >> 1), innerW - 1, this.rowHeight, 1386770, 398597);
                            }
                        }
                        // Style 5 rows are drawn in one of three layouts. A row wider than the
                        // screen gets its label and value centred on two lines, which moves itemY
                        // down by one ascent. A hidden single-value row is drawn as "label :
                        // value" centred one row higher. Any other row has its label at the left
                        // and its value centred in the value column.
                        if (this.currentMenu.style == 5) {
                            int arrowL = labelX + this.currentMenu.maxRowWidth - this.currentMenu.valueWidth;
                            int arrowR = labelX + this.currentMenu.maxRowWidth;
                            if (this.currentMenu.maxRowWidth > this.screenWidth - 8) {
                                this.textRenderer.drawString(graphics, this.currentMenu.items[idx],
                                        itemX + (itemW >> 1), itemY, 3);
                                itemY += this.textRenderer.ascent;
                                this.textRenderer.drawString(graphics,
                                        this.currentMenu.values[idx][this.currentMenu.selected[idx]],
                                        itemX + (itemW >> 1), itemY, 3);
                                arrowL = itemX + (itemW >> 1) - (this.currentMenu.valueWidth >> 1);
                                arrowR = itemX + (itemW >> 1) + (this.currentMenu.valueWidth >> 1);
                            } else if (this.currentMenu.hidden[idx]) {
                                int startX = (this.screenWidth
                                        - this.textRenderer.measureLine(this.currentMenu.items[idx])
                                        - this.textRenderer.measureLine(":")
                                        - this.textRenderer.measureLine(
                                                this.currentMenu.values[idx][this.currentMenu.selected[idx]])
                                        - 4)
                                        >> 1;
                                int rowTop = itemY - this.rowHeight;
                                this.textRenderer.drawString(graphics, this.currentMenu.items[idx], startX, rowTop, 6);
                                int colonX = startX + (this.textRenderer.measureLine(this.currentMenu.items[idx]) + 2);
                                this.textRenderer.drawString(graphics, ":", colonX, rowTop, 6);
                                int valueStart = colonX + (this.textRenderer.measureLine(":") + 2);
                                this.textRenderer.drawString(graphics,
                                        this.currentMenu.values[idx][this.currentMenu.selected[idx]], valueStart, rowTop,
                                        6);
                            } else {
                                this.textRenderer.drawString(graphics, this.currentMenu.items[idx], labelX, itemY, 6);
                                this.textRenderer.drawString(graphics,
                                        this.currentMenu.values[idx][this.currentMenu.selected[idx]],
                                        labelX + this.currentMenu.maxRowWidth - (this.currentMenu.valueWidth >> 1), itemY, 3);
                            }
                            // Value arrows appear only on rows that have more than one value.
                            if (this.currentMenu.enabled[idx]) {
                                this.arrowSprites.draw(graphics, arrowL, itemY, 0, 0, 6);
                                this.arrowSprites.draw(graphics, arrowR, itemY, 0, 1, 10);
                            }
                        } else if (this.currentMenu.style == 6) {
                            this.textRenderer.drawString(graphics, this.currentMenu.items[idx], itemX + 2, itemY, 6);
                            int swatchX = itemX + this.currentMenu.maxRowWidth - (this.currentMenu.valueWidth >> 1) - 4;
                            // The swatch colour comes from colorTable using the row and its
                            // current choice, with a white outline and arrows on both sides.
                            graphics.setColor(this.colorTable[idx][this.currentMenu.selected[idx]]);
                            graphics.fillRect(swatchX, itemY - 4, 8, 8);
                            graphics.setColor(16777215);
                            graphics.drawRect(swatchX, itemY - 4, 8, 8);
                            this.arrowSprites.draw(graphics, swatchX - 2, itemY, 0, 0, 10);
                            this.arrowSprites.draw(graphics, swatchX + 8 + 2, itemY, 0, 1, 6);
                        } else if (!this.currentMenu.hidden[idx]) {
                            this.textRenderer.drawString(graphics, this.currentMenu.items[idx], valueX, itemY, align);
                        }
                        // Checkbox rows get an 8-pixel white box, which is filled when selected is
                        // 1 or more.
                        if (this.currentMenu.style != 5 && this.currentMenu.style != 6
                                && this.currentMenu.selected[idx] >= 0) {
                            int checkX = valueX + (this.currentMenu.maxRowWidth - 8 - 2);
                            graphics.setColor(16777215);
                            graphics.drawRect(checkX, itemY - 4, 8, 8);
                            if (this.currentMenu.selected[idx] >= 1) {
                                graphics.fillRect(checkX + 2, itemY - 4 + 2, 5, 5);
                            }
                        }
                        itemY += this.rowHeight;
                    }
                }
                // The list scrollbar is sized in proportion to the window. For example, with listH
                // 80, startRow 4 and 10 rows, 6 of them visible, the thumb starts 32 pixels down
                // and is 48 pixels tall.
                if (count > this.visibleRows) {
                    int scrollX = itemX + itemW + 2;
                    int thumbY = (listH) * startRow / count;
                    int thumbH = Math.max(listH * this.visibleRows / count, 1);
                    graphics.setColor(0);
                    graphics.fillRect(scrollX, itemTop, 3, listH);
                    graphics.setColor(16777215);
                    graphics.fillRect(scrollX, itemTop + thumbY, 3, thumbH + 1);
                    graphics.setColor(16777215);
                    graphics.drawRect(scrollX, itemTop, 3, listH - 1);
                }
            }
        } else if (this.currentMenu.style == 1 || this.currentMenu.style == 2) {
            if (this.currentMenu.title.length() > 0 && !this.currentMenu.title.equals(GameScreen.texts[8])) {
                int centerX = this.screenWidth >> 1;
                this.bodyText.drawString(graphics, this.currentMenu.title, centerX, 2, 1);
            }
            int headerH = 2 + this.bodyText.ascent;
            int boxH = this.viewHeight - headerH - 4;
            int boxY = headerH + 2;
            int boxW = this.screenWidth - 4;
            graphics.setColor(16777215);
            graphics.fillRect(2, boxY, boxW, boxH);
            graphics.setColor(0);
            graphics.fillRect(3, boxY + 1, boxW - 2, boxH - 2);
            graphics.setClip(2, boxY, boxW, boxH);
            // Text that fits is centred vertically in the box. Statistics are left-aligned and
            // other text screens centred.
            if (this.maxScroll < 0) {
                if (this.currentMenu.style == 2) {
                    this.textRenderer.drawString(graphics, this.currentMenu.items[0], 4,
                            boxY + (boxH >> 1), 6);
                } else {
                    this.textRenderer.drawString(graphics, this.currentMenu.items[0], this.screenWidth >> 1,
                            boxY + (boxH >> 1), 3);
                }
            } else {
                int textY = boxY + this.padding + 2;
                int barX = 2 + this.padding + boxW - (this.padding << 1) - 4 - 3;
                int barH;
                // The thumb is proportional to the line counts. For example, with a 100-pixel bar,
                // scrollOffset 2, 10 lines and 8 visible, the thumb sits at 20 and is 80 pixels
                // tall.
                int thumbY = (barH = boxH - (this.padding << 1) - 4) * this.scrollOffset / this.totalRows;
                int thumbH = Math.max(barH * this.visibleRows / this.totalRows, 1);
                graphics.setColor(0);
                graphics.fillRect(barX, textY, 3, barH);
                graphics.setColor(16777215);
                graphics.fillRect(barX, textY + thumbY, 3, thumbH + 1);
                graphics.setColor(16777215);
                graphics.drawRect(barX, textY, 3, barH);
                // The clip limits drawing to the visible lines, and the text is shifted up by one
                // line height per scrolled line.
                graphics.setClip(2 + this.padding, boxY + this.padding + 2,
                        boxW - (this.padding << 1),
                        this.visibleRows * (this.textRenderer.ascent + 1));
                this.textRenderer.drawString(graphics, this.currentMenu.items[0],
                        2 + this.padding + 2,
                        boxY + this.padding + 2 - (this.textRenderer.ascent + 1) * this.scrollOffset, 20);
                // items[1] is drawn right-aligned against the scrollbar with the same scroll
                // shift.
                this.textRenderer.drawString(graphics, this.currentMenu.items[1], barX - 2,
                        boxY + this.padding + 2 - (this.textRenderer.ascent + 1) * this.scrollOffset, 24);
            }
        } else if (this.currentMenu.style == 3) {
            // At most two players are shown at a time, starting at rankScroll. The box holds a
            // course-name bar, a ranking table of header plus players, and a hole table of header,
            // par and players.
            int shown = Math.min(this.game.players.size(), 2);
            int rows = 3 + (shown << 1);
            int boxW = this.screenWidth - 4;
            int boxH = this.scoreRowHeight * rows + (this.scoreRowHeight + 1) + 4;
            int boxX = (this.screenWidth >> 1) - (boxW >> 1);
            int boxY = Math.max((this.viewHeight >> 1) - (boxH >> 1), 2);
            graphics.setColor(0);
            graphics.fillRoundRect(boxX, boxY - 1, boxW, this.scoreRowHeight + 2, 8, 8);
            graphics.setColor(5592405);
            graphics.fillRoundRect(boxX + 1, boxY, boxW - 2, this.scoreRowHeight, 8, 8);
            // The heading is the course name picked into courseIndex, from texts 128 on.
            this.textRenderer.drawString(graphics, GameScreen.texts[128 + GameScreen.courseIndex],
                    boxX + (boxW >> 1), boxY + (this.scoreRowHeight >> 1), 3);
            int rowY = boxY + this.scoreRowHeight + 2 + 1;
            graphics.setColor(0);
            graphics.fillRoundRect(boxX, rowY - 1, boxW, boxH - this.scoreRowHeight + 2, 8, 8);
            graphics.setColor(3355443);
            graphics.fillRoundRect(boxX + 1, rowY, boxW - 2, boxH - this.scoreRowHeight, 8, 8);
            graphics.setClip(boxX, rowY, boxW, boxH - this.scoreRowHeight);
            int stripe = 1;
            // The ranking table has a 36-pixel name column, and the rank and score columns share
            // the rest equally.
            int colW = (boxW - 36) / 2;
            int rowTotal = shown + 1;
            for (int row = 0; row < rowTotal; row++) {
                if (row == 0) {
                    graphics.setColor(9934743);
                    graphics.fillRoundRect(boxX + 1, rowY, boxW - 2, this.scoreRowHeight, 8, 8);
                } else if (stripe != 0) {
                    graphics.setColor(3359829);
                    graphics.fillRect(boxX + 1, rowY, boxW - 2, this.scoreRowHeight);
                }
                // stripe alternates between rows, so every other row gets the lighter stripe. It
                // carries on into the hole table.
                stripe = stripe == 0 ? 1 : 0;
                // An up arrow on the first player row shows that players above are scrolled off.
                if (this.game.players.size() > 1 && row == 1 && this.rankScroll > 0) {
                    this.arrowSprites.draw(graphics, boxX + boxW - this.arrowSprites.width - 2, rowY, 0, 2, 20);
                }
                int x = boxX;
                for (int col = 0; col < 3; col++) {
                    PlayerScore entry;
                    String text = "";
                    if (row == 0) {
                        text = GameScreen.texts[col + 143];
                    } else {
                        // Data rows read players from rankScroll on, one row per entry.
                        entry = (PlayerScore) this.game.players.elementAt(row + this.rankScroll - 1);
                        switch (col) {
                            case 0 -> {
                                // Slot n gives texts[146+n], except that slot 0 gives texts[162]
                                // when golferType is not 0. A negative slot gives
                                // texts[162+golferType].
                                if (entry.slot >= 0) {
                                    if (GameScreen.golferType != 0 && entry.slot == 0) {
                                        text = GameScreen.texts[162];
                                    } else {
                                        text = GameScreen.texts[146 + entry.slot];
                                    }
                                } else {
                                    text = GameScreen.texts[162 + GameScreen.golferType];
                                }
                            }
                            case 1 -> text = Integer.toString(entry.rank);
                            case 2 -> text = Integer.toString(entry.score);
                        }
                    }
                    if (col == 0) {
                        this.textRenderer.drawString(graphics, text, x + 2, rowY + (this.scoreRowHeight >> 1), 6);
                        x += 36;
                    } else {
                        this.textRenderer.drawString(graphics, text, x + (colW >> 1), rowY + (this.scoreRowHeight >> 1),
                                3);
                        x += colW;
                    }
                }
                rowY += this.scoreRowHeight;
            }
            // Lower table: a header of hole numbers, a row of pars, then one row per shown
            // result.
            int bottomRows = shown + 2;
            for (int bRow = 0; bRow < bottomRows; bRow++) {
                if (bRow == 0) {
                    graphics.setColor(9934743);
                    graphics.fillRect(boxX + 1, rowY, boxW - 2, this.scoreRowHeight);
                    // Left and right arrows show when more hole columns lie off that side.
                    if (this.columnScroll > 0) {
                        this.arrowSprites.draw(graphics, boxX + 36 - 2, rowY + (this.scoreRowHeight >> 1), 0, 0, 6);
                    }
                    if (this.columnScroll < this.game.holes.size() - this.visibleColumns) {
                        this.arrowSprites.draw(graphics, boxX + boxW - 2, rowY + (this.scoreRowHeight >> 1), 0, 1, 10);
                    }
                } else if (stripe != 0) {
                    graphics.setColor(3359829);
                    graphics.fillRect(boxX + 1, rowY, boxW - 2, this.scoreRowHeight);
                }
                stripe = stripe == 0 ? 1 : 0;
                // A down arrow on the last row shows that more players remain below rankScroll+2.
                if (this.game.players.size() > 1 && bRow == bottomRows - 1
                        && this.rankScroll < this.game.players.size() - 2) {
                    this.arrowSprites.draw(graphics, boxX + boxW - this.arrowSprites.width - 2,
                            rowY + this.scoreRowHeight - this.arrowSprites.height, 0, 3, 20);
                }
                PlayerScore entry = null;
                String text;
                switch (bRow) {
                    case 0 -> text = GameScreen.texts[109];
                    case 1 -> text = GameScreen.texts[137];
                    default -> {
                        if ((entry = (PlayerScore) this.game.players.elementAt(bRow + this.rankScroll - 2))
                                .slot >= 0) {
                            if (GameScreen.golferType != 0 && entry.slot == 0) {
                                text = GameScreen.texts[162];
                            } else {
                                text = GameScreen.texts[146 + entry.slot];
                            }
                        } else {
                            text = GameScreen.texts[162 + GameScreen.golferType];
                        }
                    }
                }
                this.textRenderer.drawString(graphics, text, boxX + 2, rowY + (this.scoreRowHeight >> 1), 6);
                // Hole columns start after the 36-pixel name column, a 2-pixel gap and room for
                // the left arrow.
                int cx = boxX + (38 + this.arrowSprites.width);
                for (int k = 0; k < this.visibleColumns && this.columnScroll + k < this.game.holes.size(); k++) {
                    int idx = this.columnScroll + k;
                    String val = "";
                    // holes values are 1-based hole numbers: value - 1 indexes pars and
                    // each entry's stats. Zero stats draw blank.
                    int value = (Integer) this.game.holes.elementAt(idx);
                    if (bRow == 0) {
                        val = Integer.toString(value);
                    } else if (bRow == 1) {
                        val = Integer.toString(this.game.pars[value - 1]);
                    } else {
                        int count;
                        if ((count = entry.strokes[value - 1]) > 0) {
                            val = Integer.toString(count);
                        }
                    }
                    this.textRenderer.drawString(graphics, val, cx + (this.columnWidth >> 1),
                            rowY + (this.scoreRowHeight >> 1), 3);
                    cx += this.columnWidth;
                }
                rowY += this.scoreRowHeight;
            }
        }
        // Earlier branches narrow the clip, so it is reset before the soft-key labels. softKeyLeft
        // holds the left soft-key text id and softKeyRight the right one; -1 means none.
        graphics.setClip(0, 0, this.screenWidth, this.canvasHeight);
        int leftKeyText = this.currentMenu.softKeyLeft;
        int rightKeyText = this.currentMenu.softKeyRight;
        if (leftKeyText != -1) {
            this.textRenderer.drawString(graphics, GameScreen.texts[leftKeyText], 2, this.canvasHeight, 36);
        }
        if (rightKeyText != -1) {
            this.textRenderer.drawString(graphics, GameScreen.texts[rightKeyText], this.screenWidth - 2,
                    this.canvasHeight, 40);
        }
    }

    /**
     * Maps a key to the current panel's style: up and down move focus or scroll, left and right
     * cycle values, products or hole columns, and fire or 5 confirms. The soft keys map to actions
     * -1 and -2, and confirm on a text or score screen maps to -4. Focus is saved into the panel
     * after every key.
     */
    public final void handleKey(int key) {
        // -6 and -7 are the left and right soft keys
        if (key == -6) {
            handleAction(this.currentMenu, -1);
            return;
        }
        if (key == -7) {
            handleAction(this.currentMenu, -2);
            return;
        }
        switch (this.currentMenu.style) {
            case 0, 4, 5, 6 -> {
                // Key 8 is Canvas.FIRE and 53 is KEY_NUM5, so both act on the focused row.
                if (key != 8 && key != 53) {
                    if ((key == Canvas.UP || key == Canvas.KEY_NUM2) && this.currentMenu.items.length > 1) {
                        int index;
                        // Up moves to the nearest visible row above. If none is visible, focus
                        // stays where it is. Disabled rows that are not hidden can still take
                        // focus.
                        for (index = this.focusIndex - 1; index >= 0 && this.currentMenu.hidden[index]; index--) {
                        }
                        if (index >= 0) {
                            this.focusIndex = index;
                        }
                    } else if ((key == Canvas.DOWN || key == Canvas.KEY_NUM8) && this.currentMenu.items.length > 1) {
                        int index;
                        for (index = this.focusIndex + 1; index < this.currentMenu.items.length
                                && this.currentMenu.hidden[index]; index++) {
                        }
                        if (index < this.currentMenu.items.length) {
                            this.focusIndex = index;
                        }
                    }
                } else {
                    handleAction(this.currentMenu, this.focusIndex);
                }
                // Left and right wrap the focused row's choice within its count: the row's value
                // list for style 5, or the 3, 6 and 3 colour counts for style 6. For example,
                // choice 2 of 3 plus RIGHT becomes 0. Key 2 is Canvas.LEFT and 52 is KEY_NUM4.
                if (this.currentMenu.style == 6 || this.currentMenu.style == 5) {
                    int index = 0;
                    if (this.currentMenu.style == 5) {
                        index = this.currentMenu.values[this.focusIndex].length;
                    } else {
                        switch (this.focusIndex) {
                            case 0 -> index = 3;
                            case 1 -> index = 6;
                            case 2 -> index = 3;
                        }
                    }
                    if (key != 2 && key != 52) {
                        if ((key == Canvas.RIGHT || key == Canvas.KEY_NUM6)
                                && ++this.currentMenu.selected[this.focusIndex] >= index) {
                            this.currentMenu.selected[this.focusIndex] = 0;
                        }
                    } else if (--this.currentMenu.selected[this.focusIndex] < 0) {
                        this.currentMenu.selected[this.focusIndex] = index - 1;
                    }
                }
                // Left and right wrap around the products, and loadProduct then refreshes the
                // rows, description and image.
                if (this.currentMenu.style == 4) {
                    int changed = 0;
                    if (key != 2 && key != 52) {
                        if (key == Canvas.RIGHT || key == Canvas.KEY_NUM6) {
                            if (++this.productIndex >= GameScreen.productIds.length) {
                                this.productIndex = 0;
                            }
                            changed = 1;
                        }
                    } else {
                        if (--this.productIndex < 0) {
                            this.productIndex = GameScreen.productIds.length - 1;
                        }
                        changed = 1;
                    }
                    if (changed != 0) {
                        loadProduct(this.productIndex);
                    }
                }
            }
            // Up and down scroll one line at a time within 0..maxScroll, and only when the text
            // overflows.
            case 1, 2 -> {
                if (key != 8 && key != 53) {
                    if (this.maxScroll > 0) {
                        if (key == Canvas.UP || key == Canvas.KEY_NUM2) {
                            if (--this.scrollOffset < 0) {
                                this.scrollOffset = 0;
                            }
                        } else if ((key == Canvas.DOWN || key == Canvas.KEY_NUM8) && ++this.scrollOffset > this.maxScroll) {
                            this.scrollOffset = this.maxScroll;
                        }
                    }
                } else {
                    handleAction(this.currentMenu, -4);
                }
            }
            case 3 -> {
                if (key != 8 && key != 53) {
                    if (key == Canvas.LEFT || key == Canvas.KEY_NUM4) {
                        if (--this.columnScroll < 0) {
                            this.columnScroll = 0;
                        }
                    } else if (key == Canvas.RIGHT || key == Canvas.KEY_NUM6) {
                        // Clamped so the last hole column stays at the right edge. rankScroll
                        // stops two rows before the end of players.
                        int limit = Math.max(this.game.holes.size() - this.visibleColumns, 0);
                        if (++this.columnScroll >= limit) {
                            this.columnScroll = limit;
                        }
                    } else if ((key == Canvas.UP || key == Canvas.KEY_NUM2)) {
                        if (--this.rankScroll < 0) {
                            this.rankScroll = 0;
                        }
                    } else if ((key == Canvas.DOWN || key == Canvas.KEY_NUM8) && this.game.players.size() > 1) {
                        if (++this.rankScroll >= this.game.players.size() - 2) {
                            this.rankScroll = this.game.players.size() - 2;
                        }
                    }
                } else {
                    handleAction(this.currentMenu, -4);
                }
            }
        }
        // Keeps the panel's savedFocus current, so returning to it later restores the same row.
        if (this.currentMenu != null) {
            this.currentMenu.savedFocus = this.focusIndex;
        }
    }

    // action: item index, -1 left soft key, -2 right soft key, -4 fire on a text screen
    private void handleAction(MenuPanel menu, int action) {
        // Each main menu row number matches its position in buildMenus' id array. Rows that open a
        // panel push the main menu, so a later back returns here.
        if (menu.equals(this.mainMenu)) {
            // Item 12 and the left soft key open exitConfirm, whose confirm clears running.
            if (action == -1 || action == 12) {
                showMenu(this.exitConfirm);
                return;
            }
            if (action == 0) {
                // With gameMode 2, challengeMenu is shown first, so it is on the stack under the
                // next screen.
                if (GameScreen.gameMode == 2) {
                    showMenu(this.challengeMenu);
                }
                // The round resumes at the saved hole index, and nextState then hands control from
                // the menus to the game.
                this.game.setupHoles(GameScreen.holeSet, false);
                // holeState[1] of 13 or 8 selects next screen 7, otherwise 8. Both start at hole
                // index holeState[0].
                if (GameScreen.holeState[1] != 13 && GameScreen.holeState[1] != 8) {
                    this.game.holeIndex = GameScreen.holeState[0];
                    this.game.nextState = 8;
                } else {
                    this.game.nextState = 7;
                    this.game.holeIndex = GameScreen.holeState[0];
                }
            } else if (action == 1) {
                // With a saved round, items 1-4 first ask in overwriteConfirm. pendingAction records
                // what to do on confirm: 3 new game, 0 tournamentMenu, 2 challengeMenu, 1 strokePlayMenu.
                if (GameScreen.hasSavedRound) {
                    this.pendingAction = 3;
                    showMenu(this.overwriteConfirm);
                } else {
                    // Without a saved round, item 1 starts a game at once from the first hole.
                    GameScreen.gameMode = 1;
                    GameScreen.holeSet = 0;
                    GameScreen.golferType = 0;
                    this.game.holeIndex = 0;
                    this.game.setupHoles(0, true);
                    this.game.nextState = 9;
                }
            } else if (action == 2) {
                if (GameScreen.hasSavedRound) {
                    this.pendingAction = 0;
                    showMenu(this.overwriteConfirm);
                } else {
                    showMenu(this.tournamentMenu);
                }
            } else if (action == 3) {
                if (GameScreen.hasSavedRound) {
                    this.pendingAction = 2;
                    showMenu(this.overwriteConfirm);
                } else {
                    showMenu(this.challengeMenu);
                }
            } else if (action == 4) {
                if (GameScreen.hasSavedRound) {
                    this.pendingAction = 1;
                    showMenu(this.overwriteConfirm);
                } else {
                    showMenu(this.strokePlayMenu);
                }
            } else if (action == 5) {
                showMenu(this.statisticsMenu);
            } else if (action == 6) {
                showMenu(this.appearanceMenu);
            } else if (action == 7) {
                showMenu(this.optionsMenu);
            } else if (action == 8) {
                showMenu(this.helpMenu);
            } else if (action != 10) {
                if (action != 9) {
                    if (action == 11) {
                        this.productIndex = 0;
                        if (GameScreen.productCount == 0 && GameScreen.storeMode == 2) {
                            showMenu(new MenuPanel(54, 76, 12, -1));
                        } else {
                            showMenu(this.moreGamesMenu);
                        }
                    }
                }
            } else {
                // The loading display is shown while the text page is wrapped and laid out, then
                // hidden.
                GameScreen.showLoading(0);
                GameScreen.updateLoading();
                showMenu(new MenuPanel(49, 65, 12, -1));
                GameScreen.hideLoading();
            }
        } else {
            // On confirm, the confirm panel is popped without restarting the theme, and then the
            // recorded choice runs. The left soft key goes back. Any other action is ignored,
            // because every branch here returns before the shared fallbacks at the end.
            if (menu.equals(this.overwriteConfirm)) {
                if (action == -2 || action == -4) {
                    this.suppressTheme = true;
                    goBack();
                    this.suppressTheme = false;
                    switch (this.pendingAction) {
                        case 0:
                            showMenu(this.tournamentMenu);
                            return;
                        case 1:
                            showMenu(this.strokePlayMenu);
                            return;
                        case 2:
                            showMenu(this.challengeMenu);
                            break;
                        case 3:
                            GameScreen.gameMode = 1;
                            GameScreen.golferType = 0;
                            this.game.holeIndex = 0;
                            this.game.setupHoles(GameScreen.holeSet, true);
                            this.game.nextState = 9;
                            return;
                    }
                    return;
                }
                if (action == -1) {
                    goBack();
                    return;
                }
                return;
            }
            if (menu.equals(this.strokePlayMenu) || menu.equals(this.tournamentMenu)) {
                // Confirm or any row starts play: row 0 goes to golferType, row 1 (course) to
                // courseIndex, row 2 to difficulty. tournamentMenu sets gameMode 0 and all holes;
                // strokePlayMenu sets gameMode 1 with row 3 as holeSet.
                if (action == -2 || action >= 0) {
                    GameScreen.golferType = menu.selected[0];
                    GameScreen.difficulty = menu.selected[2];
                    GameScreen.courseIndex = menu.selected[1];
                    if (menu.equals(this.tournamentMenu)) {
                        GameScreen.gameMode = 0;
                        GameScreen.holeSet = 0;
                    } else {
                        GameScreen.gameMode = 1;
                        GameScreen.holeSet = menu.selected[3];
                    }
                    this.game.setupHoles(GameScreen.holeSet, true);
                    this.game.nextState = 9;
                    return;
                }
            } else if (menu.equals(this.challengeMenu)) {
                // A row selects that challenge: challengeIndex records it, and the detail page
                // shows its name and description.
                if (action >= 0) {
                    GameScreen.challengeIndex = action;
                    this.challengeDetail.title = this.game.challenges[action].name;
                    this.challengeDetail.items[0] = this.game.challenges[action].description;
                    showMenu(this.challengeDetail);
                }
            } else if (menu.equals(this.challengeDetail)) {
                // Confirm plays the chosen challenge's course as a one-hole list with gameMode 2.
                if (action == -2 || action == -4) {
                    Golfer challenge = this.game.challenges[GameScreen.challengeIndex];
                    GameScreen.courseIndex = challenge.course;
                    GameScreen.gameMode = 2;
                    // The pars of the challenge's course; a saved challenge is found again in
                    // the full list of holes.
                    GameScreen.holeSet = 0;
                    this.game.setupHoles(0, true);
                    this.game.holes.removeAllElements();
                    this.game.holes.addElement(new Integer(challenge.hole));
                    GameScreen.difficulty = 0;
                    this.game.holeIndex = 0;
                    this.game.hole = challenge.hole;
                    this.game.nextState = 9;
                    return;
                }
            } else if (menu.equals(this.appearanceMenu)) {
                // Saving happens on a row action or fire, and also on the right soft key through
                // the final re-dispatch. The preview is rebuilt with the saved colours. The left
                // soft key leaves without saving through the final goBack.
                if (action >= 0 || action == -4) {
                    GameScreen.skinColor = menu.selected[0];
                    GameScreen.shirtColor = menu.selected[1];
                    GameScreen.trousersColor = menu.selected[2];
                    this.game.save();
                    this.avatar = new SkeletonAnimation("male", GameScreen.skinColor, GameScreen.shirtColor,
                            GameScreen.trousersColor);
                }
            } else if (menu.equals(this.gameMenu)) {
                // Row 0 and the left soft key both resume or go back.
                if (action == 0 || action == -1) {
                    // In state 6, resume returns to play, and gameplay states 3, 9 and 10
                    // also set skipMusic. Elsewhere it goes back.
                    if (this.game.state == 6) {
                        if (this.game.gameplay.state == 3 || this.game.gameplay.state == 9
                                || this.game.gameplay.state == 10) {
                            GameScreen.skipMusic = true;
                        }
                        this.game.nextState = 9;
                        return;
                    }
                    goBack();
                    return;
                }
                if (action == 1) {
                    showMenu(this.settingsMenu);
                } else if (action == 2) {
                    showMenu(this.helpMenu);
                } else if (action == 3) {
                    showMenu(this.quitRoundConfirm);
                }
            } else {
                if (menu.equals(this.quitRoundConfirm)) {
                    if (action == -1) {
                        goBack();
                        return;
                    }
                    if (action == -2 || action == -4) {
                        // Quitting drops the gameplay object, sets state 5 and unwinds to the main
                        // menu, which restarts the theme.
                        this.game.gameplay = null;
                        System.gc();
                        this.game.state = 5;
                        returnTo(this.mainMenu);
                    }
                    return;
                }
                // The left soft key opens the pause menu over the scorecard, and returning from it
                // comes back here through the stack.
                if (menu.equals(this.scoreScreen)) {
                    if (action == -1) {
                        showMenu(this.gameMenu);
                        return;
                    }
                    if (action == -2 || action == -4) {
                        // Confirm moves to the next hole while any remain. After the last it
                        // unwinds to the main menu without playTrack(0). With gameMode 0 it then
                        // shows texts[150] for outcome 1, else texts[151].
                        if (++this.game.holeIndex < this.game.holes.size()) {
                            this.game.hole = (Integer) this.game.holes.elementAt(this.game.holeIndex);
                            this.game.nextState = 9;
                            return;
                        }
                        this.game.gameplay = null;
                        System.gc();
                        this.game.state = 5;
                        this.suppressTheme = true;
                        returnTo(this.mainMenu);
                        this.suppressTheme = false;
                        if (GameScreen.gameMode == 0) {
                            if (this.game.currentResult.rank == 1) {
                                this.messageBox.items[0] = GameScreen.texts[150];
                            } else {
                                this.messageBox.items[0] = GameScreen.texts[151];
                            }
                            showMenu(this.messageBox);
                        }
                    }
                    return;
                }
                if (menu.equals(this.messageBox)) {
                    // The message box closes only on confirm, by unwinding to the main menu. The
                    // left soft key returns without reaching the final goBack.
                    if (action != -1) {
                        if (action == -2 || action == -4) {
                            returnTo(this.mainMenu);
                        }
                        return;
                    }
                    return;
                }
                if (menu.equals(this.exitConfirm)) {
                    if (action == -1) {
                        goBack();
                        return;
                    }
                    if (action == -2 || action == -4) {
                        // Clearing running is the only exit path here.
                        GameScreen.running = false;
                    }
                    return;
                }
                if (menu.equals(this.resetMenu)) {
                    if (action == -1) {
                        goBack();
                        return;
                    }
                    if (action == -2 || action == -4) {
                        // After a reset the progress is saved and the panel goes back to options.
                        this.game.resetGame();
                        this.game.save();
                        goBack();
                    }
                    return;
                }
                if (menu.equals(this.optionsMenu) || menu.equals(this.settingsMenu)) {
                    // The left soft key saves and then, through the final fallback, goes back.
                    if (action == -1) {
                        this.game.save();
                    }
                    if (action >= 0) {
                        if (action == 0) {
                            GameScreen.soundEnabled = !GameScreen.soundEnabled;
                            menu.selected[0] = GameScreen.soundEnabled ? 1 : 0;
                            // Turning sound on plays track 1 as an audible check. Input is then
                            // blocked for 200 ms again.
                            if (GameScreen.soundEnabled) {
                                GameScreen.playTrack(1);
                            } else {
                                Display.refresh();
                            }
                            GameScreen.keyLockTime = System.currentTimeMillis() + 200L;
                        } else if (action == 1) {
                            GameScreen.vibrationEnabled = !GameScreen.vibrationEnabled;
                            menu.selected[1] = GameScreen.vibrationEnabled ? 1 : 0;
                            // Pauses 400 ms after a vibration toggle before saving.
                            GameScreen.sleepFor(400);
                            this.game.save();
                        } else if (action == 2) {
                            showMenu(this.optionsLanguageMenu);
                        } else if (action == 3) {
                            showMenu(this.resetMenu);
                            this.game.save();
                        } else if (action == 4) {
                            this.suppressTheme = true;
                            goBack();
                            this.suppressTheme = false;
                        }
                    }
                } else {
                    // Either answer records the sound setting and opens the main menu. The prompt
                    // stays on the stack beneath it.
                    if (menu.equals(this.soundPrompt)) {
                        if (action == -1) {
                            GameScreen.soundEnabled = false;
                            this.optionsMenu.selected[0] = 0;
                            showMenu(this.mainMenu);
                            return;
                        }
                        if (action == -2 || action == -4) {
                            GameScreen.soundEnabled = true;
                            this.optionsMenu.selected[0] = 1;
                            showMenu(this.mainMenu);
                        }
                        return;
                    }
                    // Each help row builds a new text page from a fixed title and body text id,
                    // under a loading display.
                    if (menu.equals(this.helpMenu)) {
                        if (action >= 0) {
                            GameScreen.showLoading(0);
                            GameScreen.updateLoading();
                            switch (action) {
                                case 0 -> showMenu(new MenuPanel(37, 66, 12, -1));
                                case 1 -> showMenu(new MenuPanel(39, 68, 12, -1));
                                case 2 -> showMenu(new MenuPanel(26, 153, 12, -1));
                                case 3 -> showMenu(new MenuPanel(38, 67, 12, -1));
                                case 4 -> showMenu(new MenuPanel(40, 69, 12, -1));
                                case 5 -> showMenu(new MenuPanel(41, 70, 12, -1));
                            }
                            GameScreen.hideLoading();
                        }
                    } else if (menu.equals(this.moreGamesMenu)) {
                        // Acts only if loadProduct left some row visible.
                        if (menu.rowCount > 0) {
                            if (action == 0) {
                                this.pendingUrl = GameScreen.productUris[this.productIndex << 1];
                                showMenu(this.browserConfirm);
                            } else if (action == 1) {
                                // && binds tighter than ||, so storeMode 1 always shows the text
                                // page, and storeMode 3 shows it only when the product has no
                                // second URI.
                                if (GameScreen.storeMode == 1 || GameScreen.storeMode == 3
                                        && GameScreen.productUris[(this.productIndex << 1) + 1] == null) {
                                    showMenu(new MenuPanel(54, 76, 12, -1));
                                } else {
                                    this.pendingUrl = GameScreen.productUris[(this.productIndex << 1) + 1];
                                    showMenu(this.browserConfirm);
                                }
                            }
                        }
                    } else {
                        // Confirm opens the stored URI and stays on this panel. Cancel goes back
                        // to the product.
                        if (menu.equals(this.browserConfirm)) {
                            if (action == -1) {
                                goBack();
                                return;
                            }
                            if (action == -2 || action == -4) {
                                Display.openUrl(this.pendingUrl);
                            }
                            return;
                        }
                        // Both soft keys are ignored here, so this chooser can only be left by
                        // picking a row.
                        if (menu.equals(this.languageMenu)) {
                            if (action == -1 || action == -2) {
                                return;
                            }
                            if (action >= 0) {
                                // At startup the choice also sets chosenLanguage and moves to screen
                                // 1. Later it reloads texts, rebuilds all menus and continues to
                                // soundPrompt.
                                if (this.game.previousState == 0) {
                                    GameScreen.languageIdx = action;
                                    // Math.max keeps the index at 0 or above before it is used on
                                    // GameData.languages.
                                    GameScreen.chosenLanguage = GameScreen.language = GameData.languages[Math
                                            .max(action, 0)];
                                    this.game.nextState = 1;
                                } else {
                                    GameScreen.showLoading(2);
                                    GameScreen.languageIdx = action;
                                    GameScreen.language = GameData.languages[Math.max(action, 0)];
                                    this.game.save();
                                    this.game.loadStrings(GameScreen.language, true);
                                    buildMenus(true);
                                    showMenu(this.soundPrompt);
                                    GameScreen.hideLoading();
                                }
                            }
                        } else if (menu.equals(this.optionsLanguageMenu) && action >= 0) {
                            // buildMenus replaces every panel, so the stack is cleared and the
                            // path rebuilt from the new panels. The path is the main menu, then
                            // challengeMenu for gameMode 2 outside state 5, then the game or score
                            // screens by state, ending on a settings panel.
                            GameScreen.showLoading(2);
                            GameScreen.languageIdx = action;
                            GameScreen.language = GameData.languages[Math.max(action, 0)];
                            this.game.save();
                            this.game.loadStrings(GameScreen.language, true);
                            buildMenus(true);
                            this.menuStack.removeAllElements();
                            this.suppressTheme = true;
                            showMenu(this.mainMenu);
                            this.suppressTheme = false;
                            // A challenge in progress puts challengeMenu on the path beneath the
                            // game screens, matching the stack that a main menu start builds.
                            if (GameScreen.gameMode == 2 && this.game.state != 5) {
                                showMenu(this.challengeMenu);
                            }
                            if (this.game.state == 6) {
                                showMenu(this.gameMenu);
                                showMenu(this.settingsMenu);
                            } else if (this.game.state == 7) {
                                showMenu(this.scoreScreen);
                                showMenu(this.gameMenu);
                                showMenu(this.settingsMenu);
                            } else {
                                showMenu(this.optionsMenu);
                            }
                            GameScreen.hideLoading();
                        }
                    }
                }
            }
        }
        // Fallbacks for branches that did not return: the left soft key goes back. The right soft
        // key repeats the action for the focused row when the panel has a right label. For
        // example, on strokePlayMenu it starts play just as selecting a row would.
        if (action == -1) {
            goBack();
            return;
        }
        if (action == -2 && this.currentMenu.softKeyRight != -1) {
            handleAction(menu, this.focusIndex);
        }
    }
}
