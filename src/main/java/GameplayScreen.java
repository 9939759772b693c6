/*
 * Runs one golf hole. startHole reads a packed tile map and a point list from two resource files,
 * builds the images and places the ball on the tee. After that, update, handleInput and paint
 * share one integer state machine. handleInput and update request a change by setting nextState;
 * the next update runs that state's entry code, commits it and, for some states, stores resume
 * data in GameScreen.holeState. While nextState is -1, update instead steps the current state once
 * per 40 ms tick. Ball flight, bouncing, rolling and putting use integer fixed-point physics on a
 * 256-step angle circle, and paint draws only frames that update has marked dirty.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen that loads, simulates and draws a single golf hole.
 */
public final class GameplayScreen implements Constants {
    /**
     * Owning screen: supplies the font, challenge list and player scores, and takes game.nextState
     * requests and save() calls from this class.
     */
    private GameScreen game;
    /**
     * Sine lookup indexed by a 0..255 angle. The code treats each entry as a fraction of 256: it
     * multiplies by it and shifts right by 8. It is filled outside this class and must be set
     * before the constructor runs, because the constructor simulates every club through launch and
     * stepBall.
     */
    public static int[] sinTable;
    /**
     * angleBetween searches indexes 0..63 of this table against dy/dx scaled by 256, so entry i is
     * compared with the slope ratio for angle i.
     */
    public static int[] angleTable;
    /**
     * Height of the play area: the canvas height less a bottom bar of font height plus 4 pixels.
     * The map buffers and all views are sized to it.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Full canvas height. When repaintBar is set, paint fills the band between screenHeight and
     * bottomY with hudLabel and subtitle.
     */
    private int bottomY;
    private int tileH;
    private int tileW;
    /**
     * Columns needed to cover the screen width: one more than the whole tiles that fit. redrawMap
     * adds another when the view starts part-way into a tile.
     */
    private int tileCols;
    private int tileRows;
    /**
     * Top-down map prerendered for the scroll position (lastScrollX, lastScrollY). On entry to
     * states 4 to 8 it is overwritten with a repeated tile pattern and used as the putting
     * background. It is recreated on demand when null.
     */
    public Image buffer;
    /**
     * Gradient strip 10 pixels shorter than swingMeterImage; drawSwingMeter reveals it from the
     * bottom up in proportion to the meter.
     */
    private Image meterImage;
    /**
     * Scratch image: redrawMap copies the shifted buffer into it and back, so the buffer is never
     * drawn onto itself.
     */
    public Image scrollBuffer;
    /**
     * Indexed by terrain 0..5. Only kinds that occur in the map file are loaded, so redrawMap
     * depends on the map never referencing a slot left null.
     */
    private Image[] terrainImages;
    private Image skyImage;
    private Image swingMeterImage;
    /**
     * The forty perspective strips, nearest first, built by buildPerspective around baseAim. A
     * null value tells update to rebuild them before the swing states 9 and 10.
     */
    public Image[] hillImages;
    /**
     * One pixel per map tile, coloured with column 3 of GameData.terrain, drawn at the top right
     * during aiming.
     */
    private Image minimap;
    /**
     * Bird crossing the sky of the perspective view. baseX is in pixels shifted left 8; it wraps
     * to the right after leaving the left edge.
     */
    private Animation birdSprite;
    private Animation cursorSprite;
    private Animation spinSprite;
    private SpritePack guiSpinSheet;
    private SpritePack birdSheet;
    private SpritePack cursorSheet;
    private SpritePack windSheet;
    private SpritePack flagSheet;
    private SpritePack clubSheet;
    private SpritePack ballSheet;
    private SpritePack ballBigSheet;
    private SpritePack ballLieSheet;
    private SpritePack tileSheet;
    private SpritePack treeSheet;
    private BitmapFont textRenderer;
    /**
     * Golfer animation. Its group and frameIndex follow the swing meter. State 10 waits until
     * golfer.looping is false before handing over to the ball flight.
     */
    private SkeletonAnimation golfer;
    /**
     * Planned shot length. In full shots camTarget lies this far from the tee along aimIndex. In
     * putting it is the length in the putting frame, and the meter release scales it by shotPower.
     */
    private long powerDistance;
    /**
     * Distance from ball or tee to the cup, taken on entry to states 2, 7 and 12. It caps
     * powerDistance when clubs are changed in state 3.
     */
    private long targetDistance;
    private long nextBirdTime;
    /**
     * -1 when unused. In the swing meter it holds the gameTime at which the meter first reached
     * 100. In state 3 it holds the deadline after which pushing the aim past its limit opens the
     * overhead view.
     */
    private long holdTimer;
    /**
     * States as the code uses them: 0 flyover, 1 free panning after it, 2 overhead aiming, 3
     * perspective aiming, 4 putt aiming, 5 putt meter, 6 putt rolling, 7 message before the next
     * putt, 8 and 13 hole result, 9 swing meter, 10 swing with a preview ball, 11 ball flight, 12
     * message before the next full shot. -1 before the first commit.
     */
    public int state;
    /**
     * -1 means no change is pending; any other value makes the next update run that state's entry
     * code and commit it.
     */
    public int nextState;
    /**
     * The state taken when play resumes from the pause menu: -1, so that the entry code of the
     * pending nextState runs again and rebuilds the images freed during the pause.
     */
    public int savedState = -1;
    /**
     * Pixels the message box is pushed to the right. It starts at screenWidth when a message opens
     * and drops by 6 per tick, so the box slides in from the right edge.
     */
    private int messageOffset;
    /**
     * Shot direction on the 256-step circle. It can leave 0..255, since sin and cos mask their
     * argument.
     */
    private int aimIndex;
    /**
     * Terrain under the ball, as returned by terrainAt, or -1 for a shot from the starting tee. -1
     * is the only lie that allows club 0 freely, and it enables the drive statistics in state 11.
     */
    public int lie;
    /**
     * Lie before the last full shot. It is restored when that shot ended in terrain 4 or 5 and the
     * ball was put back.
     */
    private int lastLie;
    /**
     * 0..13. Club 13 is forced for putts on entry to state 4; its carry table is never simulated
     * and stays 0.
     */
    private int clubIndex;
    public int strokes;
    /**
     * 12 for normal play, or the challenge's limit. Reaching it ends the hole with outOfStrokes.
     */
    private int maxStrokes;
    /**
     * Meter percentage the player should stop at, drawn as the red mark. A putt release compares
     * shotPower with it.
     */
    private int targetPower;
    /**
     * Putt length as (distance >> 8) / 12, kept for the longest-putt statistic.
     */
    private int puttLength;
    /**
     * 0..7. Shifting left by 5 turns it into an angle in eighths of the 256-step circle.
     */
    private int windDirection;
    private int clubNameWidth;
    private int distanceWidth;
    private int barHeight;
    private int holeLabelWidth;
    private int course;
    private int holeNumber;
    private int par;
    private int messageWidth;
    private int messageHeight;
    /**
     * Grows by spinStep each flight tick while spin is set, and returns to 0 after passing 100 <<
     * 8.
     */
    private int spinPhase;
    private int spinStep;
    /**
     * Meter percentage at release. The putt release then rewrites it as a multiplier between 40
     * and 200; a full swing passes it to launch.
     */
    private int shotPower;
    /**
     * Total height of the forty strips; see the constructor.
     */
    private int horizonHeight;
    /**
     * Depth reached by the last strip in buildPerspective. project returns null for points farther
     * than this.
     */
    private int viewDepth;
    private int stripHeight;
    /**
     * Aim for which hillImages were built. The perspective aim may move 14 either side of it
     * before state 2 is offered.
     */
    private int baseAim;
    /**
     * 0..28, with 14 meaning the aim equals baseAim. It pans the wide strips, the sky and the
     * trees sideways.
     */
    private int aimOffset;
    /**
     * Offset of the first visible tile, from -(tileW - 1) to 0. tileEndCol and tileEndRow are
     * exclusive bounds in map tiles.
     */
    private int tileOffsetX;
    private int tileOffsetY;
    private int tileEndCol;
    private int tileEndRow;
    /**
     * Scroll position the buffer was last drawn for. redrawMap compares it with scrollX and
     * scrollY to find how far to shift.
     */
    private int lastScrollX;
    private int lastScrollY;
    private int pathIndex;
    private int scrollX;
    private int scrollY;
    /**
     * Map size in world units, as converted by toWorld; used to clamp camTarget and to scale
     * positions onto the minimap.
     */
    private int mapWidth;
    private int mapHeight;
    private int tileSize;
    private int mapCols;
    private int mapRows;
    /**
     * Per-tile type bytes packed four to an int: the low nibble is the terrain, the high nibble a
     * draw transform for redrawMap.
     */
    private int[] tileIds;
    /**
     * Second byte of each tile, packed the same way. It selects the tile-high row of the terrain
     * image in redrawMap, and in stepBall it is compared with GameData.slopeLimits.
     */
    private int[] tileHeights;
    public String[] strings;
    private String hudLabel;
    private String subtitle;
    private String infoLine;
    private String promptText;
    private String messageText;
    /**
     * Current flyover waypoint, or in state 12 the point the next shot is aimed at.
     */
    private Tween aimTarget;
    /**
     * angle comes from record 0 of the data file and speed is 12 times (difficulty + 1). During a
     * putt, vx and vy hold the per-step drift, and x and y hold the drift added so far.
     */
    private Tween greenSlope;
    /**
     * Fixed (0, 0) point, used to measure the length and direction of a velocity or of a point in
     * the putting frame.
     */
    private Tween origin;
    private Tween flyoverCamera;
    /**
     * speed is the figure shown in the HUD. x and y are added to an airborne ball's velocity on
     * every third step.
     */
    private Tween windVector;
    /**
     * Spin input. x and y are the cursor offset; angle and speed are derived from them while
     * active. The first bounce clears active, and speed then decays with bounce and roll.
     */
    private Tween cursorPos;
    /**
     * x is the meter level in percent shifted left 8; vx is its growth per tick.
     */
    private Tween swingMeter;
    /**
     * Starting point of the current shot. The key handler for state 12 moves it to the ball before
     * each new shot.
     */
    public Tween tee;
    private Tween camTarget;
    private Tween holeCup;
    /**
     * Cup in the putting frame: the ball starts at the origin and the cup on the +y axis, at angle
     * 64.
     */
    public Tween puttCup;
    /**
     * In world units for full shots. In states 4 to 8 it is in putting-frame units, and angle then
     * keeps the world heading of that frame.
     */
    public Tween ball;
    private Tween previewBall;
    private Golfer challenge;
    /**
     * Flyover waypoints from the data file, always ending with holeCup.
     */
    private Vector path;
    private Vector trees;
    private Vector birds;
    /**
     * The last eight ball positions, drawn as dots that grow and change colour from oldest to
     * newest.
     */
    private Vector trail;
    public boolean showIntro;
    /**
     * Set while a rolling putt is within 12000 of the cup; the views then switch to the close-up.
     */
    private boolean ballNear;
    /**
     * Set while buildPerspective runs, so the bottom bar is repainted without its text.
     */
    private boolean rebuilding;
    private boolean challengeWon;
    private Curve[] clubs;
    /**
     * A value of 0 or less makes the next update treat its frame as the first: no time is added
     * and the whole screen repaints.
     */
    public long lastFrameTime;
    /**
     * gameTime after which update counts a tick and marks the screen dirty again; it is moved 40
     * ms ahead each time.
     */
    private long nextRedrawTime;
    /**
     * Held keys act again only once gameTime passes this, set 40 ms ahead after each repeat.
     */
    private long nextInputTime;
    /**
     * Sum of frame times measured by update. Time spent paused is left out because pausing resets
     * lastFrameTime.
     */
    private long gameTime;
    /**
     * A putt is judged 500 ms after the ball stops, which gives the close-up view time to show it.
     */
    private long puttJudgeTime;
    /**
     * dirty lets paint draw a frame. repaintAll and repaintBar also redraw the HUD bars and the
     * bottom text bar; each is cleared once drawn.
     */
    private boolean dirty;
    private boolean repaintAll;
    private boolean repaintBar;
    private boolean outOfStrokes;
    private Random random;

    /**
     * Builds what does not depend on a hole: the club carry tables, the HUD text widths and the
     * strip height total. startHole must run before update or paint, because the views and the
     * state machine are set up there.
     */
    public GameplayScreen(GameScreen game) {
        this.game = game;
        screenWidth = GameScreen.screenWidth;
        bottomY = GameScreen.screenHeight;
        // Reserves the bottom bar: font height plus 2 pixels of padding above and below.
        screenHeight = bottomY - game.font.height - 2 - 2;
        random = new Random(System.currentTimeMillis());
        // origin and cursorPos must exist before the club loop: launch and stepBall read origin,
        // and stepBall changes cursorPos when a simulated ball touches the ground.
        origin = new Tween(0, 0);
        textRenderer = game.font;
        strings = GameScreen.texts;
        cursorPos = new Tween(0, 0);
        windVector = new Tween(0, 0);
        clubs = new Curve[14];
        clubNameWidth = 0;
        for (int club = 0; club < 14; club++) {
            // Club names come from strings 114 to 127. Clubs 0 to 2 use icon group 0, club 13
            // group 2, and the rest group 1.
            clubs[club] = new Curve(strings[club + 114]);
            if (club >= 0 && club <= 2) {
                clubs[club].iconIndex = 0;
            } else if (club == 13) {
                clubs[club].iconIndex = 2;
            } else {
                clubs[club].iconIndex = 1;
            }
            clubs[club].power = GameData.clubSpecs[club][0];
            clubs[club].loft = GameData.clubSpecs[club][1];
            clubs[club].distances = new int[10];
            // simulate a shot at every tenth of full power to find the carry distance
            for (int step = 0; step < 10; step++) {
                // Step 0 gives 10 percent and step 9 gives 100 percent.
                int percent = 100 * (step + 1) / 10;
                int range = 0;
                if (club != 13) {
                    // The loop stops at the first step whose height is no longer positive;
                    // stepBall pins z to 0 at that contact, so the table holds carry without
                    // bounce or roll. Preview mode skips wind, terrain and the cup, and lie -1
                    // makes launch skip its random power loss, so every figure is the same on each
                    // run.
                    Tween probe = new Tween(origin.x, origin.y, 1);
                    launch(probe, 64, club, percent, -1);
                    while (probe.z > 0) {
                        stepBall(probe, true);
                    }
                    // At least 1, so every club except 13 shows a non-zero range.
                    range = Math.max((int) distance(probe, origin), 1);
                }
                clubs[club].distances[step] = range;
            }
            // Range at full power; selectClub and the club-choice loops compare distances against
            // it.
            clubs[club].maxDistance = clubs[club].distances[9];
            int width;
            if ((width = textRenderer.measureWidth(clubs[club].name) + 4) > clubNameWidth) {
                clubNameWidth = width;
            }
        }
        // Room for a three-digit distance with its unit text.
        distanceWidth = textRenderer.measureWidth("000" + GameScreen.texts[111]) + 4;
        barHeight = textRenderer.height + 4;
        holeLabelWidth = textRenderer.measureWidth(strings[109] + " 00");
        horizonHeight = 0;
        // 13 strips of 3 pixels, 13 of 2 and 14 of 1 give horizonHeight 39 + 26 + 14 = 79.
        // buildPerspective uses the same heights, so 79 is the full height of the strips above the
        // bottom of the view.
        for (int strip = 0; strip < 40; strip++) {
            if (strip < 13) {
                stripHeight = 3;
            } else if (strip < 26) {
                stripHeight = 2;
            } else {
                stripHeight = 1;
            }
            horizonHeight += stripHeight;
        }
        hudLabel = "";
        subtitle = "";
        // The aiming tutorial box is shown only on the first hole and never in game mode 2.
        if (game.holeIndex == 0 && GameScreen.gameMode != 2) {
            showIntro = true;
        }
    }

    /**
     * Loads hole hole of course course and puts play back at the tee. References to the previous
     * hole are dropped and System.gc is called before any new image is allocated. Any exception
     * ends the method where it happened.
     */
    public final void startHole(int course, int hole, int par) {
        this.course = course;
        this.holeNumber = hole;
        this.par = par;
        maxStrokes = 12;
        tileHeights = null;
        tileIds = null;
        terrainImages = null;
        buffer = null;
        scrollBuffer = null;
        hillImages = null;
        minimap = null;
        trees = null;
        golfer = null;
        treeSheet = null;
        flagSheet = null;
        clubSheet = null;
        windSheet = null;
        ballLieSheet = null;
        ballBigSheet = null;
        System.gc();
        try {
            // Resource base name: the course code followed by a two-digit hole number, so hole 7
            // gives the suffix 07 and hole 12 gives 12.
            String name = GameScreen.courseCodes[course] + (hole < 10 ? "0" : "") + Integer.toString(hole);
            InputStream mapStream = game.getClass().getResourceAsStream("/" + name + ".bin");
            DataInputStream stream = new DataInputStream(mapStream);
            // Header: two unused bytes, then the tile size in pixels, the column count and the row
            // count.
            stream.readByte();
            stream.readByte();
            tileSize = stream.readByte();
            mapCols = stream.readShort();
            mapRows = stream.readShort();
            boolean[] usedTerrain = new boolean[6];
            // Two bytes per tile are packed four to an int. For example 40 columns by 30 rows
            // gives 1200 tiles and 301 ints per array.
            int packedLength = mapCols * mapRows / 4 + 1;
            tileHeights = new int[packedLength];
            tileIds = new int[packedLength];
            for (int tile = 0; tile < mapCols * mapRows; tile++) {
                int typeByte;
                int terrain;
                // Only terrains below 6 mark their image for loading; larger values are drawn as a
                // flat colour by redrawMap.
                if ((terrain = (typeByte = stream.readUnsignedByte()) & 0xf) < 6) {
                    usedTerrain[terrain] = true;
                }
                int heightByte = stream.readUnsignedByte();
                setByte(tileIds, tile, typeByte);
                setByte(tileHeights, tile, heightByte);
                // Updates the loading display every tenth tile.
                if (tile % 10 == 0) {
                    GameScreen.updateLoading();
                }
            }
            stream.close();
            System.gc();
            InputStream dataStream = game.getClass().getResourceAsStream("/" + name + "_data.bin");
            DataInputStream data = new DataInputStream(dataStream);
            // Records are x and y in map pixels plus one kind byte. Record 0 is the cup, whose
            // kind becomes the green's slope angle. Records 1 to 3 are tees, and only the one
            // whose position matches the difficulty is kept. Later records are trees when kind is
            // below 5, otherwise flyover waypoints.
            short count = data.readShort();
            trees = new Vector();
            path = new Vector();
            greenSlope = new Tween(0, 0);
            greenSlope.speed = 12 * (GameScreen.difficulty + 1);
            for (int index = 0; index < count; index++) {
                short pointX = data.readShort();
                short pointY = data.readShort();
                int kind = data.readUnsignedByte();
                if (index == 0) {
                    // Shifting left 8 and then calling toWorld converts a map pixel into world
                    // units.
                    holeCup = new Tween(toWorld(pointX << 8), toWorld(pointY << 8));
                    greenSlope.angle = kind;
                } else if (index >= 1 && index <= 3 && index - 1 == GameScreen.difficulty) {
                    tee = new Tween(toWorld(pointX << 8), toWorld(pointY << 8));
                } else if (index >= 4) {
                    Tween point = new Tween(toWorld(pointX << 8), toWorld(pointY << 8));
                    if (kind < 5) {
                        point.kind = kind;
                        trees.addElement(point);
                    } else {
                        path.addElement(point);
                    }
                }
            }
            data.close();
            // Appending the cup makes the flyover end there, and state 12 falls back to it as its
            // aim point.
            path.addElement(holeCup);
            System.gc();
            GameScreen.updateLoading();
            buffer = Image.createImage(screenWidth, screenHeight);
            scrollBuffer = Image.createImage(screenWidth, screenHeight);
            terrainImages = new Image[6];
            // Loads the images of used terrains only, in a fixed order of file names.
            for (int terrain = 0; terrain < 6; terrain++) {
                if (usedTerrain[terrain]) {
                    switch (terrain) {
                        case 0:
                            terrainImages[terrain] = Image.createImage("/mt_fairway.png");
                            break;
                        case 1:
                            terrainImages[terrain] = Image.createImage("/mt_green.png");
                            break;
                        case 2:
                            terrainImages[terrain] = Image.createImage("/mt_sandtrap.png");
                            break;
                        case 3:
                            terrainImages[terrain] = Image.createImage("/mt_rough.png");
                            break;
                        case 4:
                            terrainImages[terrain] = Image.createImage("/mt_water.png");
                            break;
                        case 5:
                            terrainImages[terrain] = Image.createImage("/mt_oob.png");
                            break;
                        default:
                            break;
                    }
                }
                GameScreen.updateLoading();
            }
            tileH = tileSize;
            tileW = tileSize;
            // Enough tiles to cover the screen, plus one for a partial tile at the edge.
            tileCols = screenWidth / tileSize + 1;
            tileRows = screenHeight / tileSize + 1;
            // Map size in world units. For example a 45-pixel-wide map gives 45 << 8 = 11520 and
            // toWorld(11520) = 16384.
            mapWidth = toWorld((mapCols * tileW) << 8);
            mapHeight = toWorld((mapRows * tileH) << 8);
            int cols = mapCols;
            int rows = mapRows;
            // One pixel per tile, coloured from column 3 of GameData.terrain.
            minimap = Image.createImage(cols, rows);
            Graphics mapGraphics = minimap.getGraphics();
            mapGraphics.setColor(0);
            mapGraphics.fillRect(0, 0, minimap.getWidth(), minimap.getHeight());
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < cols; col++) {
                    int terrain;
                    if (col >= 0 && col < mapCols && row >= 0 && row < mapRows
                            && (terrain = getByte(tileIds, col + row * mapCols) & 0xf) < 6) {
                        mapGraphics.setColor(GameData.terrain[terrain][3]);
                        mapGraphics.drawLine(col, row, col, row);
                    }
                }
            }
            GameScreen.updateLoading();
            // The sky image is chosen per course and is shared by the perspective and putting
            // views.
            skyImage = Image.createImage("/" + GameScreen.courseCodes[course] + "_sky.png");
            switch (GameScreen.golferType) {
                case 0:
                    golfer = new SkeletonAnimation("tw", 12);
                    break;
                default:
                    golfer = new SkeletonAnimation("male", GameScreen.skinColor, GameScreen.shirtColor,
                            GameScreen.trousersColor);
                    break;
            }
            golfer.frameDelay = 40;
            // Starts group 0 looping; -1 is passed where later calls pass 1 for a single run.
            golfer.playGroup(0, -1);
            treeSheet = new SpritePack("trees");
            flagSheet = new SpritePack("flag");
            clubSheet = new SpritePack("clubs");
            windSheet = new SpritePack("wind");
            ballLieSheet = new SpritePack("ball_lie");
            ballBigSheet = new SpritePack("ball_big");
            ballSheet = new SpritePack("ball");
            swingMeterImage = Image.createImage("/swing_meter.png");
            // The gradient image is 10 pixels shorter than the meter frame; drawSwingMeter places
            // it 5 pixels inside the frame.
            meterImage = Image.createImage(swingMeterImage.getWidth(), swingMeterImage.getHeight() - 10);
            GameScreen.drawGradient(meterImage.getGraphics(), 0, 0, swingMeterImage.getWidth(),
                    swingMeterImage.getHeight(), 16469257, 16776960);
            guiSpinSheet = new SpritePack("gui_spin");
            spinSprite = new Animation(guiSpinSheet);
            spinSprite.frameDelay = 60;
            cursorSheet = new SpritePack("cursor");
            cursorSprite = new Animation(cursorSheet);
            cursorSprite.frameDelay = 60;
            cursorSprite.restart();
            birdSheet = new SpritePack("birds");
            birds = new Vector();
            nextBirdTime = -1L;
            for (int birdIndex = 0; birdIndex < 3; birdIndex++) {
                Animation bird = new Animation(birdSheet);
                bird.frameDelay = 60;
                // Math.abs(random.nextInt() % 20) is 0..19, so each bird starts at one of twenty
                // evenly spaced lanes across the map.
                bird.baseX = mapWidth * Math.abs(random.nextInt() % 20) / 20;
                bird.baseY = mapHeight * Math.abs(random.nextInt() % 20) / 20;
                bird.restart();
                birds.addElement(bird);
            }
            birdSprite = new Animation(birdSheet);
            birdSprite.frameDelay = 60;
            birdSprite.restart();
            // Starts the sky bird two screen widths to the right, so it drifts in from off screen.
            birdSprite.baseX = (screenWidth << 1) << 8;
            tileSheet = new SpritePack("tiles");
            // -1 marks a shot from the starting tee. In challenge type 0 the ball starts as if
            // teed; other types take the terrain under the challenge's tee.
            lie = -1;
            if (GameScreen.gameMode == 2) {
                challengeWon = false;
                challenge = game.challenges[GameScreen.challengeIndex];
                tee = new Tween(toWorld(challenge.teeX << 8), toWorld(challenge.teeY << 8));
                maxStrokes = challenge.maxStrokes;
                if (challenge.type == 0) {
                    lie = -1;
                } else {
                    lie = terrainAt(toPixels(tee.x >> 8), toPixels(tee.y >> 8));
                }
            }
            // New wind per hole, set from the random direction and speed below.
            windVector = new Tween(0, 0);
            camTarget = new Tween(tee.x, tee.y);
            ball = new Tween(tee.x, tee.y);
            strokes = 0;
            stripHeight = 2;
            // state -1 with a pending nextState makes the first update run the entry code of the
            // flyover (0), or in challenge mode of the shot message (12).
            state = -1;
            nextState = 0;
            if (GameScreen.gameMode == 2) {
                nextState = 12;
            }
            gameTime = 0L;
            lastFrameTime = -1L;
            nextRedrawTime = -1L;
            nextInputTime = -1L;
            outOfStrokes = false;
            swingMeter = new Tween(0, 0);
            // Example: difficulty 1 with random values 2 and 3 gives speed 5 + 3 = 8 and angle 2
            // << 5 = 64, a quarter turn, so all the wind goes into +y.
            windDirection = Math.abs(random.nextInt()) % 8;
            int windSpeed = 5 * GameScreen.difficulty + Math.abs(random.nextInt()) % 5;
            windVector.speed = windSpeed;
            windVector.x = cos(windDirection << 5) * windSpeed >> 8;
            windVector.y = sin(windDirection << 5) * windSpeed >> 8;
            // Places the tee centred horizontally and three quarters of the way down the screen.
            scrollX = (toPixels(tee.x) >> 8) - (screenWidth >> 1);
            scrollY = (toPixels(tee.y) >> 8) - screenHeight * 3 / 4;
            flyoverCamera = new Tween(scrollX, scrollY);
            // A full screen away from any non-negative scroll, so the next redrawMap finds nothing
            // it can reuse and draws every visible tile.
            lastScrollX = -screenWidth;
            lastScrollY = -bottomY;
            redrawMap();
            GameScreen.updateLoading();
            trail = new Vector();
        } catch (Exception ex) {
            return;
        }
    }

    /** Stores one byte into an int array holding four bytes per element. */
    private static void setByte(int[] packed, int index, int value) {
        if (index / 4 < packed.length && index >= 0) {
            int word = packed[index / 4];
            int shifted = value << 8 * (index % 4);
            packed[index / 4] = word & ~(255 << (index % 4 << 3)) | shifted;
        }
    }

    /** Reads one byte from an int array holding four bytes per element. */
    private static int getByte(int[] packed, int index) {
        if (index / 4 < packed.length && index >= 0) {
            // Example: index 6 reads bits 16 to 23 of packed[1]. Indexes outside the array read as
            // 0, which is terrain 0 in the low nibble.
            return packed[index / 4] >> 8 * (index % 4) & 0xff;
        }
        return 0;
    }

    /** Scrolls the map buffer and draws the tiles that became visible. */
    private void redrawMap() {
        // The buffer is dropped when a new hole starts, and its first use in states 4 to 8
        // overwrites it. Recreating it here also resets lastScroll so every tile is drawn.
        if (buffer == null) {
            buffer = Image.createImage(screenWidth, screenHeight);
            scrollBuffer = Image.createImage(screenWidth, screenHeight);
            lastScrollX = -screenWidth;
            lastScrollY = -bottomY;
        }
        // Example: scrollX 37 with 16-pixel tiles gives offset -5 and first column 2. The offset
        // is non-zero, so one more column is needed on the right.
        tileOffsetX = -scrollX % tileW;
        tileOffsetY = -scrollY % tileH;
        tileEndCol = scrollX / tileW + tileCols;
        tileEndRow = scrollY / tileH + tileRows;
        if (tileOffsetX != 0) {
            tileEndCol++;
        }
        if (tileOffsetY != 0) {
            tileEndRow++;
        }
        if (scrollX != lastScrollX || scrollY != lastScrollY) {
            // A positive shift means the view moved left or up, so old pixels move right or down
            // by that amount.
            int shiftX = lastScrollX - scrollX;
            int shiftY = lastScrollY - scrollY;
            Graphics graphics = buffer.getGraphics();
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(2644251);
            // The buffer goes through scrollBuffer, so the buffer is not copied onto itself.
            scrollBuffer.getGraphics().drawImage(buffer, shiftX, shiftY, 20);
            graphics.drawImage(scrollBuffer, 0, 0, 20);
            int keepLeft = 0;
            int keepRight = screenWidth - tileW;
            int keepTop = 0;
            int keepBottom = screenHeight - tileH;
            // The keep region holds the top-left corners of tiles that still show correct pixels
            // after the shift. For example, scrolling right by 5 leaves shiftX -5, so the right
            // limit drops by 5 and the rightmost column is redrawn.
            if (shiftX > 0) {
                keepLeft = shiftX;
            } else {
                keepRight += shiftX;
            }
            if (shiftY > 0) {
                keepTop = shiftY;
            } else {
                keepBottom += shiftY;
            }
            int drawX = tileOffsetX;
            int drawY = tileOffsetY;
            int row = scrollY / tileSize;
            while (row < tileEndRow) {
                int rowStart = row * mapCols;
                int col = scrollX / tileSize;
                while (col < tileEndCol) {
                    // Tiles whose corner falls outside the keep region were exposed by the scroll.
                    if (drawX < keepLeft || drawX > keepRight || drawY < keepTop || drawY > keepBottom) {
                        int terrain = 5;
                        int transform = 0;
                        int height = 0;
                        // Positions off the map are drawn as terrain 5.
                        if (row >= 0 && col >= 0 && row < mapRows && col < mapCols) {
                            int tile = col + rowStart;
                            // Same unpacking as getByte, written inline: low nibble terrain, high
                            // nibble transform, and a separate byte selecting the image row.
                            terrain = tileIds[tile / 4] >> 8 * (tile % 4) & 0xff & 0xf;
                            transform = (tileIds[tile / 4] >> 8 * (tile % 4) & 0xff) >> 4;
                            height = tileHeights[tile / 4] >> 8 * (tile % 4) & 0xff;
                        }
                        // The clip limits drawing to one tile, so only that row of the tall
                        // terrain image shows.
                        graphics.setClip(drawX, drawY, tileW, tileH);
                        if (terrain < 6) {
                            if (transform != 0) {
                                int sourceY = height * tileH;
                                DrawUtils.drawRegion(graphics, terrainImages[terrain], 0, sourceY, drawX, drawY, tileW,
                                        tileH, transform);
                            } else {
                                graphics.drawImage(terrainImages[terrain], drawX, drawY - height * tileH, 20);
                            }
                        } else {
                            graphics.setColor(16711935);
                            graphics.fillRect(drawX, drawY, tileW, tileH);
                        }
                    }
                    col++;
                    drawX += tileW;
                }
                row++;
                drawX = tileOffsetX;
                drawY += tileH;
            }
            // Records what the buffer now shows, so the next call shifts relative to it.
            lastScrollX = scrollX;
            lastScrollY = scrollY;
        }
    }

    /**
     * Scrolls so target is centred and keeps the view inside the map, then redraws the map buffer.
     */
    public final void centerOn(Tween target) {
        scrollX = (toPixels(target.x) >> 8) - (screenWidth >> 1);
        scrollY = (toPixels(target.y) >> 8) - (screenHeight >> 1);
        // For maps narrower than the screen, the upper bound becomes 0 and the view stays at the
        // left edge.
        int maxX = Math.max(mapCols * tileW, screenWidth);
        if (scrollX < 0) {
            scrollX = 0;
        } else if (scrollX > maxX - screenWidth) {
            scrollX = maxX - screenWidth;
        }
        if (scrollY < 0) {
            scrollY = 0;
        } else if (scrollY > mapRows * tileH - screenHeight) {
            scrollY = mapRows * tileH - screenHeight;
        }
        redrawMap();
    }

    /** Distance between two points, using an integer Newton square root. */
    private long distance(Tween from, Tween to) {
        // Fractional bits are dropped first. The Newton loop converges on the square root of
        // squared << 16, so the result comes back in the same shifted-by-8 scale. Example: offsets
        // 3 << 8 and 4 << 8 give squared 25 and a result of 1280, which is 5 << 8.
        int dx = (from.x - to.x) >> 8;
        int dy = (from.y - to.y) >> 8;
        long squared = dx * dx + dy * dy;
        long scaled = squared << 8;
        // The starting guess lies above the root, and each step halves the error. Equal points
        // drive root down to 0, and the break comes before the next division could divide by zero.
        long root = scaled + 256L >> 1;
        for (int iteration = 0; iteration < 16; iteration++) {
            long previous = root;
            if ((root = root + (scaled << 8) / previous >> 1) == 0L) {
                break;
            }
        }
        return (int) root;
    }

    /**
     * Takes pixel coordinates. Anything off the map, and any stored terrain above 5, comes back as
     * 5.
     */
    private int terrainAt(int px, int py) {
        int terrain = 5;
        if (px >= 0 && px < mapCols * tileSize && py >= 0 && py < mapRows * tileSize) {
            int col = px / tileSize;
            int row = py / tileSize;
            int index = col + mapCols * row;
            terrain = getByte(tileIds, index) & 0xf;
        }
        return Math.min(terrain, 5);
    }

    /** Converts pixel fixed-point units to world units. */
    private static int toWorld(int value) {
        // Example: 45 << 8 = 11520 gives (11520 << 8) / 180 = 16384, and toPixels(16384) = 16384 *
        // 180 >> 8 = 11520 again. Small values can lose a unit to truncation on the way back.
        return (value << 8) / 180;
    }

    /** Converts world units to pixel fixed-point units. */
    private static int toPixels(int value) {
        return value * 180 >> 8;
    }

    /**
     * Returns false and changes nothing when club is out of range. Club 13 only switches the
     * golfer pose. Other clubs shorten powerDistance to their full range and take the meter mark
     * from clubs[club].powerFor.
     */
    private boolean selectClub(int club) {
        if (club >= 0 && club < 14) {
            this.clubIndex = club;
            repaintAll = true;
            if (club == 13) {
                golfer.setGroup(3);
            } else {
                powerDistance = Math.min(powerDistance, clubs[club].maxDistance);
                targetPower = clubs[club].powerFor(powerDistance);
                golfer.setGroup(0);
            }
            return true;
        }
        return false;
    }

    /**
     * Wraps to the screen width less 8. The box size adds 4 pixels of padding to the measured
     * text.
     */
    private void setMessage(String text) {
        char[] wrapped = textRenderer.wrapText(text, screenWidth - 8);
        messageText = new String(wrapped);
        messageWidth = textRenderer.measureWidth(messageText) + 4;
        messageHeight = textRenderer.measureHeight(wrapped) + 4;
    }

    /**
     * Advances game time by one frame and then does one of two things. If a change is pending in
     * nextState, it runs the entry code of the new state and commits it. Otherwise it runs the
     * per-frame work of the current state. Either way it then moves the sprites and birds and
     * decides whether the next paint should draw.
     */
    public final void update(long now) {
        // Only a positive lastFrameTime adds elapsed time, so the frame after startHole or after a
        // pause reset adds none and instead forces a full repaint.
        if (this.lastFrameTime > 0L) {
            int elapsed = (int) (now - this.lastFrameTime);
            gameTime += elapsed;
        } else {
            dirty = true;
            repaintAll = true;
            repaintBar = true;
        }
        this.lastFrameTime = now;
        boolean tick = false;
        // nextRedrawTime is pushed 40 ms ahead at the end, so ticks come at most once per 40 ms of
        // game time. All stepped motion below waits for a tick, which keeps speeds independent of
        // the frame rate.
        if (gameTime > nextRedrawTime) {
            tick = true;
        }
        if (nextState == -1) {
            switch (state) {
                // In the flyover, flyoverCamera steers toward the current waypoint by at most 3 angle
                // units per tick.
                case 0:
                    if (tick) {
                        // The camera turns at most 3 units a tick. Example: angle 10 with heading
                        // 20 gives turn -10, so the angle becomes 13; a difference of 3 or less
                        // snaps straight to the heading.
                        int heading = angleBetween(flyoverCamera, aimTarget);
                        int turn;
                        if (Math.abs(turn = flyoverCamera.angle - heading) <= 3) {
                            flyoverCamera.angle = heading;
                        } else if (turn > 0) {
                            flyoverCamera.angle -= 3;
                        } else {
                            flyoverCamera.angle += 3;
                        }
                        int remaining = (int) distance(flyoverCamera, aimTarget);
                        // Speed rises by 160 a tick, up to 4000, only while the camera faces
                        // within 32 units of the waypoint and is at least 26000 away. Otherwise it
                        // falls toward 1, so the camera slows for each turn.
                        if (Math.abs(turn) <= 32 && remaining >= 26000) {
                            flyoverCamera.speed = Math.min(flyoverCamera.speed + 160, 4000);
                        } else {
                            flyoverCamera.speed = Math.max(flyoverCamera.speed - 160, 1);
                        }
                        flyoverCamera.x += cos(flyoverCamera.angle) * flyoverCamera.speed >> 8;
                        flyoverCamera.y += sin(flyoverCamera.angle) * flyoverCamera.speed >> 8;
                        centerOn(flyoverCamera);
                        // On the last waypoint, which is the cup, the camera snaps to the cup only
                        // once within 4000 and then moves to state 1. The break skips the waypoint
                        // advance below.
                        if (pathIndex >= path.size() - 1) {
                            if (remaining < 4000) {
                                flyoverCamera.x = holeCup.x;
                                flyoverCamera.y = holeCup.y;
                                nextState = 1;
                            }
                            break;
                        }
                        // Within 26000 of an earlier waypoint, the camera starts heading for the
                        // next one.
                        if (remaining < 26000) {
                            aimTarget = (Tween) path.elementAt(++pathIndex);
                        }
                    }
                    break;
                case 1:
                    // State 1 only re-centres; handleInput moves flyoverCamera with the keys.
                    centerOn(flyoverCamera);
                    break;
                case 2:
                    // Aim point: the tee plus powerDistance along aimIndex, clamped to the map so
                    // the cursor and the minimap line stay on it.
                    camTarget.x = tee.x + (int) (cos(aimIndex) * powerDistance >> 8);
                    camTarget.y = tee.y + (int) (sin(aimIndex) * powerDistance >> 8);
                    camTarget.x = Math.min(Math.max(camTarget.x, 0), mapWidth);
                    camTarget.y = Math.min(Math.max(camTarget.y, 0), mapHeight);
                    centerOn(camTarget);
                    break;
                case 3:
                    camTarget.x = tee.x + (int) (cos(aimIndex) * powerDistance >> 8);
                    camTarget.y = tee.y + (int) (sin(aimIndex) * powerDistance >> 8);
                    camTarget.x = Math.min(Math.max(camTarget.x, 0), mapWidth);
                    camTarget.y = Math.min(Math.max(camTarget.y, 0), mapHeight);
                    break;
                case 4:
                    // In the putting frame the ball is at the origin, so the aim point is the
                    // offset alone.
                    camTarget.x = (int) (cos(aimIndex) * powerDistance >> 8);
                    camTarget.y = (int) (sin(aimIndex) * powerDistance >> 8);
                    break;
                case 5:
                case 9:
                    // Example while the key is held from 0: x runs 0, 320, 960, 1920 and then
                    // grows 1024 (4 percent) per tick. It reaches 100 percent on the 28th tick,
                    // about 1.1 s.
                    if (tick && ((GameScreen.keyMask & 0x20) != 0 || (GameScreen.keyMask & 0x1000) != 0)) {
                        swingMeter.x = Math.min(swingMeter.x + swingMeter.vx, 100 << 8);
                        swingMeter.vx = Math.min(swingMeter.vx + 320, 1024);
                        int level;
                        // holdTimer records when the meter first hit 100; releasing in state 9
                        // compares against it.
                        if ((level = swingMeter.x >> 8) >= 100 && holdTimer < 0L) {
                            holdTimer = gameTime;
                        }
                        // Clubs 0 to 9 spread the whole backswing over the meter. Clubs 10 to 12
                        // use only frames 0 to 3, and club 13 leaves the frame alone.
                        if (this.clubIndex <= 9) {
                            shotPower = level * 100 / 100;
                            golfer.frameIndex = (golfer.frameCount - 1) * Math.min(level, 100) / 100;
                            break;
                        }
                        shotPower = level * 100 / 100;
                        if (this.clubIndex >= 10 && this.clubIndex <= 12) {
                            golfer.frameIndex = 3 * Math.min(level, 100) / 100;
                        }
                    }
                    break;
                case 6:
                    // The ball waits until the golfer's stroke passes frame 2.
                    if (tick && golfer.frameIndex > 2) {
                        if (ball.moving) {
                            ball.update();
                            // drawGreenView clears visible once the ball passes the horizon; the
                            // rest of its motion is then run at once.
                            if (!ball.visible) {
                                while (ball.moving) {
                                    ball.update();
                                }
                            }
                            // ballSpeed is the current speed, the length of (vx, vy).
                            int ballSpeed = (int) distance(origin, new Tween(ball.vx, ball.vy));
                            // The slope drift is added to the target only while ball.active is set
                            // and its total length stays under 920 * (difficulty + 1) / 3, which
                            // is 306, 613 or 920 for difficulty 0, 1 or 2. The y part is added
                            // only while the target is still ahead of the ball.
                            if (ball.active) {
                                greenSlope.x += greenSlope.vx;
                                greenSlope.y += greenSlope.vy;
                                if (distance(origin, new Tween(greenSlope.x, greenSlope.y))
                                        < 920 * (GameScreen.difficulty + 1) / 3) {
                                    ball.targetX += greenSlope.x;
                                    if (ball.targetY < ball.y) {
                                        ball.targetY += greenSlope.y;
                                    }
                                }
                            }
                            if (!ball.moving) {
                                // The stopped ball is judged 500 ms later.
                                puttJudgeTime = gameTime + 500L;
                            }
                            int toCup;
                            // Within 12000 the close-up view is used.
                            if ((toCup = (int) distance(ball, puttCup)) < 12000) {
                                ballNear = true;
                                // Inside 1500, a single decision is made and then ball.active is
                                // cleared so it is not repeated. A ball with speed 800 or more has
                                // its target pushed further from the cup on the side it is passing
                                // and its step count doubled. A slower ball is drawn into the cup
                                // over 3 steps.
                                if (toCup < 1500 && ball.active) {
                                    if (ballSpeed >= 800) {
                                        int deflect = cos(64) * toCup >> 8;
                                        ball.targetX += ball.x > puttCup.x ? deflect : -deflect;
                                        ball.steps <<= 1;
                                    } else {
                                        ball.moveTo(puttCup.x, puttCup.y, 3);
                                    }
                                    ball.active = false;
                                }
                                break;
                            }
                            ballNear = false;
                            break;
                        }
                        int toCup;
                        // A ball resting exactly on the cup disappears. In challenge mode that
                        // wins at once, and the first win is saved.
                        if ((toCup = (int) distance(ball, puttCup)) == 0) {
                            ball.visible = false;
                            if (GameScreen.gameMode == 2) {
                                challengeWon = true;
                                if (!challenge.completed) {
                                    challenge.completed = true;
                                    game.save();
                                }
                                nextState = 8;
                                break;
                            }
                        }
                        // Each finished putt costs a stroke. Stopping within 1500 of the cup
                        // counts as holed and updates the longest-putt record. Otherwise the hole
                        // ends at maxStrokes, or continues with state 7.
                        if (gameTime > puttJudgeTime) {
                            strokes++;
                            GameScreen.statValues[18]++;
                            angleBetween(ball, puttCup);
                            // The frame was built with the cup at angle 64, so adding the cup's
                            // new bearing minus 64 keeps ball.angle as the world heading for the
                            // next putt frame and its slope.
                            ball.angle += angleBetween(ball, puttCup) - 64;
                            if (toCup < 1500) {
                                GameScreen.statValues[10]++;
                                if (puttLength > GameScreen.statValues[9]) {
                                    GameScreen.statValues[9] = puttLength;
                                }
                                nextState = 8;
                            } else if (strokes >= maxStrokes) {
                                outOfStrokes = true;
                                nextState = 8;
                            } else {
                                nextState = 7;
                            }
                            game.save();
                        }
                    }
                    break;
                case 7:
                case 8:
                case 12:
                case 13:
                    // Example: on a 176-pixel-wide screen the box needs 30 ticks, about 1.2 s, to
                    // slide fully in.
                    if (tick && messageOffset > 0) {
                        messageOffset = Math.max(messageOffset - 6, 0);
                    }
                    break;
                case 10:
                    if (tick) {
                        // From golfer frame 4 on, the preview ball flies, without wind or terrain,
                        // and leaves a trail of up to 8 points.
                        if (golfer.frameIndex >= 4) {
                            trail.addElement(new Tween(previewBall.x, previewBall.y, previewBall.z));
                            while (trail.size() > 8) {
                                trail.removeElementAt(0);
                            }
                            stepBall(previewBall, true);
                        }
                        // Moves to the real flight once the golfer's single run has ended and the
                        // preview ball is falling or has passed the top of the strips.
                        if (!golfer.looping && (previewBall.vz < 0 || previewBall.y >> 8 >= horizonHeight)) {
                            nextState = 11;
                        }
                    }
                    break;
                case 11:
                    if (tick) {
                        trail.addElement(new Tween(ball.x, ball.y, ball.z));
                        while (trail.size() > 8) {
                            trail.removeElementAt(0);
                        }
                        stepBall(ball, false);
                        centerOn(ball);
                        int spin;
                        // Example: cursor speed 12800, half of the 100 << 8 maximum, gives spin
                        // 2250, spinStep 2750 and an arrow frame delay of 400 - 180 = 220 ms. No
                        // spin gives a delay of 400.
                        if ((spin = cursorPos.speed * 4500 / (100 << 8)) > 0) {
                            spinStep = spin + 500;
                            spinPhase += spinStep;
                            if (spinPhase > 100 << 8) {
                                spinPhase = 0;
                            }
                        } else {
                            spinPhase = 0;
                        }
                        spinSprite.frameDelay = 400 - cursorPos.speed * 360 / (100 << 8);
                        if (spin > 0 && !spinSprite.looping) {
                            spinSprite.restart();
                        } else if (spin <= 0) {
                            spinSprite.looping = false;
                        }
                        // pick the spin arrow frame nearest to the spin direction
                        if (Math.abs(cursorPos.angle) <= 21) {
                            // The right angles 0, 64, 128 and 192 are tested first, so they win
                            // where windows overlap: angle 50 lies within 21 of both 64 and 32 and
                            // takes group 0. Angle 224 uses a 32-wide window that reaches 255.
                            spinSprite.groupIndex = 2;
                        } else if (Math.abs(cursorPos.angle - 192) <= 21) {
                            spinSprite.groupIndex = 1;
                        } else if (Math.abs(cursorPos.angle - 64) <= 21) {
                            spinSprite.groupIndex = 0;
                        } else if (Math.abs(cursorPos.angle - 128) <= 21) {
                            spinSprite.groupIndex = 3;
                        } else if (Math.abs(cursorPos.angle - 32) <= 21) {
                            spinSprite.groupIndex = 6;
                        } else if (Math.abs(cursorPos.angle - 96) <= 21) {
                            spinSprite.groupIndex = 4;
                        } else if (Math.abs(cursorPos.angle - 160) <= 21) {
                            spinSprite.groupIndex = 5;
                        } else if (Math.abs(cursorPos.angle - 224) <= 32) {
                            spinSprite.groupIndex = 7;
                        }
                        // The shot ends when every velocity component is zero; stepBall keeps vx
                        // at 1 while a ball slides to a tile centre.
                        if (ball.vx == 0 && ball.vy == 0 && ball.vz == 0) {
                            strokes++;
                            trail.removeAllElements();
                            int toCup = (int) distance(ball, holeCup);
                            // Landing terrain is read at the ball's pixel position; off the map
                            // reads as 5.
                            int landed = terrainAt(toPixels(ball.x >> 8), toPixels(ball.y >> 8));
                            lastLie = lie;
                            if (GameScreen.gameMode == 2) {
                                // Challenge goals: type 0 must land on terrain 1, type 1 must stop
                                // within 250 of the cup, and type 2 must stop within
                                // targetFeet (in >> 8 units). Stopping within 250 always
                                // counts.
                                switch (challenge.type) {
                                    case 0:
                                        challengeWon = landed == 1;
                                        break;
                                    case 1:
                                        challengeWon = toCup < 250;
                                        break;
                                    case 2:
                                        challengeWon = (int) (distance(ball, holeCup) >> 8) <= challenge.targetFeet;
                                        break;
                                    default:
                                        break;
                                }
                                if (toCup <= 250) {
                                    challengeWon = true;
                                }
                                if (challengeWon) {
                                    if (!challenge.completed) {
                                        challenge.completed = true;
                                        game.save();
                                    }
                                    nextState = 13;
                                    break;
                                }
                            } else if (toCup <= 250) {
                                // Outside challenge mode, stopping within 250 of the cup snaps the
                                // ball into it and ends the hole.
                                ball.x = holeCup.x;
                                ball.y = holeCup.y;
                                nextState = 13;
                                break;
                            }
                            // Terrain 4 (the mt_water image) and 5 send the ball back to the
                            // shot's start and cost a second stroke. Other landings update the
                            // drive statistics, but only for shots from lie -1.
                            if (landed != 4 && landed != 5) {
                                boolean statsChanged = false;
                                if (lie == -1) {
                                    // Drive length is the distance shifted down 8 and divided by
                                    // 3; only clubs 0 to 2 count as drives.
                                    int driveLength = (int) (distance(tee, ball) >> 8) / 3;
                                    if (this.clubIndex <= 2) {
                                        statsChanged = true;
                                        GameScreen.statValues[17]++;
                                        if (driveLength > GameScreen.statValues[7]) {
                                            GameScreen.statValues[7] = driveLength;
                                        }
                                    }
                                    if (landed == 0) {
                                        statsChanged = true;
                                        GameScreen.statValues[8]++;
                                    }
                                }
                                if (statsChanged) {
                                    game.save();
                                }
                            } else {
                                ball.x = tee.x;
                                ball.y = tee.y;
                                strokes++;
                            }
                            // lie becomes 4 or 5 here too; the key handler for state 12 then
                            // restores lastLie.
                            lie = landed;
                            if (strokes >= maxStrokes) {
                                outOfStrokes = true;
                                nextState = 13;
                                break;
                            }
                            nextState = 12;
                        }
                    }
                    break;
                default:
                    break;
            }
        } else {
            // Entry code for nextState. It runs once per change, and again on resume, when state
            // is -1.
            dirty = true;
            repaintAll = true;
            repaintBar = true;
            hudLabel = strings[13];
            subtitle = "";
            boolean save = false;
            // Only a live transition (state >= 0) counts a finished hole. Entering a result state
            // again after a pause or a resume (state -1) shows it without counting it again.
            boolean live = state >= 0;
            // Swing states need the strips. When images freed during a pause are rebuilt, the old
            // baseAim is reused; otherwise the current aim becomes the new centre.
            if (hillImages == null && (nextState == 9 || nextState == 10)) {
                if (state < 0) {
                    aimIndex = baseAim;
                } else {
                    baseAim = aimIndex;
                    aimOffset = 14;
                }
                buildPerspective(toPixels(tee.x), toPixels(tee.y), aimIndex);
            }
            // Putting states paint a tile pattern over the map buffer as their background. Each
            // column is half a tile wide and the loop runs one step past the right edge.
            if (nextState >= 4 && nextState <= 8) {
                if (this.buffer == null) {
                    this.buffer = Image.createImage(screenWidth, screenHeight);
                }
                Graphics graphics = this.buffer.getGraphics();
                int stepX = tileSheet.width >> 1;
                int stepY = tileSheet.height;
                for (int py = 0; py < screenHeight; py += stepY) {
                    for (int px = 0; px < screenWidth + stepX; px += stepX) {
                        tileSheet.draw(graphics, px, py, 1, 0, 17);
                    }
                }
            }
            switch (nextState) {
                case 0:
                case 1:
                    // The text before | names the course; it is followed by hole number and par,
                    // and by a prompt wrapped to the screen width.
                    infoLine = strings[128 + course] + "|";
                    infoLine = infoLine + strings[109] + holeNumber + " " + strings[137] + " " + par;
                    promptText = new String(textRenderer.wrapText(GameScreen.texts[164], screenWidth - 4));
                    subtitle = strings[18];
                    // Only a fresh flyover restarts from the tee at speed 0; state 1 keeps the
                    // camera where it stopped.
                    if (nextState == 0) {
                        pathIndex = 0;
                        aimTarget = (Tween) path.elementAt(pathIndex);
                        flyoverCamera.x = tee.x;
                        flyoverCamera.y = tee.y;
                        flyoverCamera.angle = angleBetween(flyoverCamera, aimTarget);
                        flyoverCamera.speed = 0;
                    }
                    centerOn(flyoverCamera);
                    break;
                case 2:
                    // The cup distance from the tee sets the cap for later club changes.
                    targetDistance = distance(tee, holeCup);
                    camTarget.x = tee.x + (int) (cos(aimIndex) * powerDistance >> 8);
                    camTarget.y = tee.y + (int) (sin(aimIndex) * powerDistance >> 8);
                    camTarget.x = Math.min(Math.max(camTarget.x, 0), mapWidth);
                    camTarget.y = Math.min(Math.max(camTarget.y, 0), mapHeight);
                    centerOn(camTarget);
                    subtitle = strings[19];
                    break;
                case 3:
                    // Coming back from a cancelled swing (state 9) keeps the strips as they are;
                    // from other states they are rebuilt around the current aim.
                    if (state != 9) {
                        if (state < 0) {
                            aimIndex = baseAim;
                        } else {
                            baseAim = aimIndex;
                            aimOffset = 14;
                        }
                        buildPerspective(toPixels(tee.x), toPixels(tee.y), aimIndex);
                    }
                    centerOn(tee);
                    swingMeter.x = 0;
                    golfer.setGroup(0);
                    subtitle = strings[20];
                    if (showIntro) {
                        setMessage(strings[165]);
                    }
                    break;
                case 4: {
                    // Sets up the putt: club 13, a meter mark of 70, and a fresh frame with the
                    // ball at the origin and the cup on +y. The frame is stored for resuming.
                    selectClub(13);
                    golfer.setGroup(3);
                    swingMeter.x = 0;
                    targetPower = 70;
                    int puttDistance = (int) distance(ball, puttCup);
                    puttCup = new Tween(0, puttDistance);
                    ball.x = 0;
                    ball.y = 0;
                    ball.visible = true;
                    puttLength = (puttDistance >> 8) / 12;
                    clubs[13].maxDistance = puttDistance >> 8;
                    powerDistance = puttDistance;
                    aimIndex = angleBetween(ball, puttCup);
                    baseAim = aimIndex;
                    ballNear = false;
                    GameScreen.holeState[4] = puttCup.x >> 8;
                    GameScreen.holeState[5] = puttCup.y >> 8;
                    GameScreen.holeState[2] = ball.x >> 8;
                    GameScreen.holeState[3] = ball.y >> 8;
                    save = true;
                    break;
                }
                case 5:
                case 9:
                    // The full swing re-centres on the tee; the putt meter resets its mark to 70.
                    // Both start with an empty meter and no hold time.
                    if (nextState == 9) {
                        centerOn(tee);
                    } else {
                        targetPower = 70;
                    }
                    swingMeter.x = 0;
                    shotPower = 0;
                    swingMeter.vx = 0;
                    holdTimer = -1L;
                    if (this.clubIndex != 13) {
                        golfer.setGroup(1);
                        golfer.frameIndex = 0;
                    }
                    break;
                case 7: {
                    subtitle = strings[11];
                    targetDistance = distance(ball, puttCup);
                    // Example: a distance of 30 after the shift gives 30 / 12 = 2 and 2 / 3 = 0,
                    // so strings[113] is used with 30. A distance of 100 gives 8 and then 2, so
                    // strings[111] is used with 2.
                    int smallUnits = (int) (targetDistance >> 8);
                    int mediumUnits = smallUnits / 12;
                    int largeUnits = mediumUnits / 3;
                    String length = Integer.toString(largeUnits) + strings[111];
                    if (largeUnits < 1) {
                        if (mediumUnits < 3) {
                            length = Integer.toString(smallUnits) + strings[113];
                        } else {
                            length = Integer.toString(mediumUnits) + strings[112];
                        }
                    }
                    // strings[96] is filled in order with hole number, par, distance text and the
                    // number of the coming stroke.
                    setMessage(GameScreen.formatString(GameScreen.formatString(GameScreen.formatString(
                            GameScreen.formatString(strings[96], Integer.toString(holeNumber)), Integer.toString(par)),
                            length), Integer.toString(strokes + 1)));
                    messageOffset = screenWidth;
                    break;
                }
                case 8:
                case 13: {
                    if (nextState == 13) {
                        centerOn(ball);
                    }
                    subtitle = strings[11];
                    String prefix = strings[97];
                    String space = "";
                    // Language 1 puts a space before the closing exclamation mark, and language 4
                    // adds one after the prefix.
                    if (GameScreen.languageIdx == 1) {
                        space = " ";
                    }
                    // Result precedence is a won challenge, then out of strokes, then a single
                    // stroke, then the score against par.
                    int overPar = strokes - par;
                    String result;
                    if (challengeWon) {
                        result = strings[99];
                    } else if (outOfStrokes) {
                        if (GameScreen.gameMode == 2) {
                            result = strings[100];
                        } else {
                            result = strings[98];
                        }
                    } else if (strokes == 1) {
                        if (live) {
                            GameScreen.statValues[14]++;
                        }
                        if (GameScreen.languageIdx == 4) {
                            prefix = prefix + "!";
                        }
                        result = prefix + strings[133] + space + "!";
                    } else if (overPar >= -3 && overPar <= 3) {
                        if (GameScreen.languageIdx == 4) {
                            prefix = prefix + "!";
                        }
                        // Example: one under par, overPar -1, uses strings[135 + 1] =
                        // strings[136]. Only live entries count eagles and birdies.
                        result = prefix + strings[135 + (overPar + 2)] + space + "!";
                        switch (live ? overPar : 0) {
                            case -3:
                                GameScreen.statValues[13]++;
                                break;
                            case -2:
                                GameScreen.statValues[12]++;
                                break;
                            case -1:
                                GameScreen.statValues[11]++;
                                break;
                            default:
                                break;
                        }
                    } else if (overPar <= -3) {
                        if (GameScreen.languageIdx == 4) {
                            prefix = prefix + "!";
                        }
                        result = prefix + GameScreen.formatString(strings[142], Integer.toString(overPar)) + space + "!";
                    } else {
                        if (GameScreen.languageIdx == 4) {
                            prefix = prefix + "!";
                        }
                        result = prefix + GameScreen.formatString(strings[141], Integer.toString(overPar)) + space + "!";
                    }
                    setMessage(result);
                    if (live) {
                        GameScreen.statValues[0]++;
                    }
                    save = true;
                    messageOffset = screenWidth;
                    break;
                }
                case 10:
                    centerOn(ball);
                    previewBall = new Tween(0, 0);
                    // The preview always uses direction 64, full power and the current lie.
                    launch(previewBall, 64, this.clubIndex, 100, lie);
                    trail.removeAllElements();
                    break;
                case 11:
                    subtitle = strings[166];
                    // Only a live entry launches the real ball and resets spin; on resume the ball
                    // keeps its saved state.
                    if (state >= 0) {
                        trail.removeAllElements();
                        cursorPos.active = true;
                        cursorPos.x = 0;
                        cursorPos.y = 0;
                        spinPhase = 0;
                        launch(ball, aimIndex, this.clubIndex, shotPower, lie);
                    }
                    centerOn(ball);
                    break;
                case 12: {
                    subtitle = strings[11];
                    targetDistance = distance(ball, holeCup);
                    int club;
                    // Takes the first club whose full range does not exceed the distance. Example:
                    // ranges 60000, 50000 and 45000 with 48000 to go pass over clubs 0 and 1 and
                    // pick club 2. Club 0 is kept only from the tee or terrain 5, and nothing
                    // beyond 12 is chosen.
                    for (club = 0; club < 14 && clubs[club].maxDistance > targetDistance; club++) {
                    }
                    if (club == 0 && lie != -1 && lie != 5) {
                        club = 1;
                    } else if (club >= 13) {
                        club = 12;
                    }
                    powerDistance = targetDistance;
                    selectClub(club);
                    aimTarget = (Tween) path.elementAt(path.size() - 1);
                    // aim at the first waypoint that is in range and nearer to the cup
                    if (clubs[0].maxDistance < targetDistance) {
                        // Waypoints are tried in path order.
                        for (int index = 0; index < path.size(); index++) {
                            Tween point = (Tween) path.elementAt(index);
                            long fromBall = distance(ball, point);
                            if (distance(point, holeCup) < targetDistance && clubs[0].maxDistance >= fromBall) {
                                aimTarget = point;
                                break;
                            }
                        }
                    }
                    aimIndex = angleBetween(ball, aimTarget);
                    camTarget.x = tee.x + (int) (cos(aimIndex) * powerDistance >> 8);
                    camTarget.y = tee.y + (int) (sin(aimIndex) * powerDistance >> 8);
                    // Coming from the flyover, the shot message is skipped.
                    if (state != 0 && state != 1) {
                        centerOn(ball);
                        int smallUnits = (int) (targetDistance >> 8);
                        int largeUnits = smallUnits / 3;
                        String length = Integer.toString(largeUnits) + strings[111];
                        // Below 3 large units, the small count is shown with strings[112].
                        if (largeUnits <= 2) {
                            length = Integer.toString(smallUnits) + strings[112];
                        }
                        String text;
                        if (lie == 5) {
                            text = GameScreen.formatString(strings[94], Integer.toString(strokes + 1));
                        } else if (lie == 4) {
                            text = GameScreen.formatString(strings[95], Integer.toString(strokes + 1));
                        } else {
                            text = GameScreen.formatString(GameScreen.formatString(GameScreen.formatString(
                                    GameScreen.formatString(strings[96], Integer.toString(holeNumber)),
                                    Integer.toString(par)), length), Integer.toString(strokes + 1));
                        }
                        setMessage(text);
                        redrawMap();
                        messageOffset = screenWidth;
                        break;
                    }
                    // This return skips the commit below. state stays 0 or 1, and state 3 becomes
                    // pending; its entry code runs on the next update.
                    nextState = 3;
                    return;
                }
                default:
                    break;
            }
            // The state is committed before the resume save, so GameScreen.holeState[1] holds the new state.
            state = nextState;
            nextState = -1;
            // Only these states are resume points; GameScreen.holeState[0] stores the hole
            // position.
            if (state == 0 || state == 12 || state == 7 || state == 13 || state == 8) {
                GameScreen.hasSavedRound = true;
                if (GameScreen.gameMode == 2) {
                    GameScreen.holeState[0] = holeNumber - 1;
                } else {
                    GameScreen.holeState[0] = game.holeIndex;
                }
                GameScreen.holeState[1] = state;
                GameScreen.holeState[7] = lie;
                GameScreen.holeState[6] = strokes;
                GameScreen.holeState[8] = ball.angle;
                if (state == 7) {
                    GameScreen.holeState[4] = puttCup.x >> 8;
                    GameScreen.holeState[5] = puttCup.y >> 8;
                }
                GameScreen.holeState[2] = ball.x >> 8;
                GameScreen.holeState[3] = ball.y >> 8;
                if (state == 13 || state == 8) {
                    // Only a live result records scores. Entries with a negative slot take this
                    // hole's strokes. The others get par plus a random offset from
                    // GameData.scoreSpread for the difficulty, at least 1; for example, par 4 with
                    // a spread of -1 to 2 gives 3 to 6.
                    for (int index = 0; live && index < game.players.size(); index++) {
                        PlayerScore player;
                        if ((player = (PlayerScore) game.players.elementAt(index)).slot < 0) {
                            player.strokes[holeNumber - 1] = strokes;
                        } else {
                            int low = GameData.scoreSpread[GameScreen.difficulty << 1];
                            int high = GameData.scoreSpread[(GameScreen.difficulty << 1) + 1];
                            int score = par + low + Math.abs(random.nextInt() % (high - low + 1));
                            player.strokes[holeNumber - 1] = Math.max(score, 1);
                        }
                    }
                    if (GameScreen.gameMode == 2) {
                        // A finished challenge hole leaves no round to resume.
                        GameScreen.hasSavedRound = false;
                    }
                }
                save = true;
            }
            if (save) {
                game.save();
            }
        }
        cursorSprite.advance(gameTime);
        spinSprite.advance(gameTime);
        birdSprite.advance(gameTime);
        if (tick) {
            // The sky bird moves toPixels(200) = 140 units left each tick, and wraps back to two
            // screen widths once fully past the left edge.
            birdSprite.baseX -= toPixels(200);
            if (birdSprite.baseX >> 8 < -birdSprite.frameWidth) {
                birdSprite.baseX = (screenWidth << 1) << 8;
            }
        }
        for (int index = birds.size() - 1; index >= 0; index--) {
            Animation bird = (Animation) birds.elementAt(index);
            bird.advance(gameTime);
            if (tick) {
                bird.baseX -= 200;
                if (bird.baseX >> 8 < toWorld(bird.elapsed)) {
                    birds.removeElementAt(index);
                }
            }
        }
        // At most three map birds. When fewer remain, one enters at the right map edge in a random
        // lane, then no other for 5000 ms.
        if (birds.size() < 3 && gameTime > nextBirdTime) {
            Animation bird = new Animation(birdSheet);
            bird.frameDelay = 60;
            bird.restart();
            int lane = Math.abs(random.nextInt()) % 20;
            bird.baseX = mapWidth;
            bird.baseY = mapHeight * lane / 20;
            birds.addElement(bird);
            nextBirdTime = gameTime + 5000L;
        }
        golfer.advance(gameTime);
        // The frame is marked for painting only on ticks.
        if (gameTime > nextRedrawTime) {
            dirty = true;
            nextRedrawTime = gameTime + 40L;
        }
    }

    /**
     * keyCode is the key just pressed and keys a mask of keys held. Presses mostly request a state
     * through nextState, and held keys repeat every 40 ms through nextInputTime.
     */
    public final void handleInput(int keyCode, int keys) {
        // Asks the owner for its state 6 and resets lastFrameTime so the paused time is not
        // counted. A swing meter in progress is cancelled back to aiming; otherwise the current
        // state is queued again, so its entry code rebuilds anything freed meanwhile.
        if (keyCode == -6) {
            game.nextState = 6;
            lastFrameTime = -1L;
            if (state == 9) {
                nextState = 3;
            }
            if (state == 5) {
                nextState = 4;
            }
            if (nextState == -1) {
                nextState = state;
            }
            return;
        }
        switch (state) {
            case 0:
                // Keys -7, 8 and 53 end the flyover early with the shot message.
                if (keyCode != -7 && keyCode != 8 && keyCode != 53) {
                    break;
                }
                nextState = 12;
                return;
            case 1:
                if (keyCode == -7 || keyCode == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
                    nextState = 12;
                }
                if (gameTime > nextInputTime) {
                    if ((keys & 8) != 0 || (keys & 0x800) != 0) {
                        // Held keys pan the camera 4000 world units per repeat, limited to the
                        // map.
                        flyoverCamera.x = Math.max(flyoverCamera.x - 4000, 0);
                        nextInputTime = gameTime + 40L;
                    }
                    if ((keys & 0x10) != 0 || (keys & 0x2000) != 0) {
                        flyoverCamera.x = Math.min(flyoverCamera.x + 4000, mapWidth);
                        nextInputTime = gameTime + 40L;
                    }
                    if ((keys & 2) != 0 || (keys & 0x200) != 0) {
                        flyoverCamera.y = Math.max(flyoverCamera.y - 4000, 0);
                        nextInputTime = gameTime + 40L;
                    }
                    if ((keys & 4) == 0 && (keys & 0x8000) == 0) {
                        break;
                    }
                    flyoverCamera.y = Math.min(flyoverCamera.y + 4000, mapHeight);
                    nextInputTime = gameTime + 40L;
                    return;
                }
                break;
            case 2: {
                if (keyCode == -7 || keyCode == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
                    nextState = 3;
                }
                camTarget.vx = 0;
                camTarget.vy = 0;
                boolean changed = false;
                if (gameTime > nextInputTime) {
                    // On terrain 1 the distance is fixed; only the aim turns.
                    if (lie != 1) {
                        if ((keys & 2) != 0 || (keys & 0x200) != 0) {
                            powerDistance += 780L;
                            changed = true;
                            nextInputTime = gameTime + 40L;
                        }
                        if ((keys & 4) != 0 || (keys & 0x8000) != 0) {
                            powerDistance = Math.max(powerDistance - 780L, 0L);
                            changed = true;
                            nextInputTime = gameTime + 40L;
                        }
                        // After a change, the highest-numbered club among 0 to 12 whose range
                        // reaches powerDistance is chosen, then powerDistance is cut to that
                        // range. For example 47000, with clubs 1 and 2 reaching 50000 and 45000,
                        // gives club 1. Club 0 is allowed only on the tee.
                        if (changed) {
                            int club;
                            for (club = 12; club > 0 && powerDistance > clubs[club].maxDistance; club--) {
                            }
                            if (club == 0 && lie != -1) {
                                club = 1;
                            }
                            selectClub(club);
                            powerDistance = Math.min(powerDistance, clubs[club].maxDistance);
                        }
                    }
                    if ((keys & 8) != 0 || (keys & 0x800) != 0) {
                        aimIndex--;
                        nextInputTime = gameTime + 40L;
                    }
                    if ((keys & 0x10) == 0 && (keys & 0x2000) == 0) {
                        break;
                    }
                    aimIndex++;
                    nextInputTime = gameTime + 40L;
                    return;
                }
                break;
            }
            case 3: {
                if (keyCode == -7) {
                    nextState = 2;
                }
                // While the intro box shows, only keys 8 and 53 act, and they only close it.
                if (showIntro) {
                    if (keyCode != 8 && keyCode != 53) {
                        break;
                    }
                    showIntro = false;
                    return;
                }
                if ((keys & 0x20) != 0 || (keys & 0x1000) != 0) {
                    showIntro = false;
                    nextState = 9;
                }
                // Stepping up to club 0 is allowed only from lie -1. The new club's range, capped
                // at the cup distance, resets powerDistance and the meter mark.
                if ((keyCode == Canvas.UP || keyCode == Canvas.KEY_NUM2) && (clubIndex > 1 || lie == -1)) {
                    selectClub(clubIndex - 1);
                    powerDistance = Math.min(clubs[clubIndex].maxDistance, targetDistance);
                    targetPower = clubs[clubIndex].powerFor(powerDistance);
                }
                if ((keyCode == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) && clubIndex < 12) {
                    selectClub(clubIndex + 1);
                    powerDistance = Math.min(clubs[clubIndex].maxDistance, targetDistance);
                    targetPower = clubs[clubIndex].powerFor(powerDistance);
                }
                int turn = 0;
                if (gameTime > nextInputTime) {
                    if ((keys & 8) != 0 || (keys & 0x800) != 0) {
                        turn = -1;
                        nextInputTime = gameTime + 40L;
                    }
                    if ((keys & 0x10) != 0 || (keys & 0x2000) != 0) {
                        turn = 1;
                        nextInputTime = gameTime + 40L;
                    }
                    int offset;
                    // Aim stays within 14 of baseAim, the edge of the perspective view. Pushing
                    // past it for 500 ms, with holdTimer reused as the timer, opens the overhead
                    // view; returning from it rebuilds the strips around the new aim.
                    if (Math.abs(offset = aimIndex + turn - baseAim) <= 14) {
                        holdTimer = -1L;
                        aimIndex += turn;
                        camTarget.x = tee.x + (int) (cos(aimIndex) * powerDistance >> 8);
                        camTarget.y = tee.y + (int) (sin(aimIndex) * powerDistance >> 8);
                    } else if (holdTimer < 0L) {
                        holdTimer = gameTime + 500L;
                    } else if (holdTimer > 0L && gameTime > holdTimer) {
                        nextState = 2;
                    }
                    // Example: baseAim 100 and aimIndex 105 give aimOffset 19. At 114 a further
                    // press leaves the aim alone, starts the 500 ms timer and pins aimOffset at
                    // 28.
                    aimOffset = offset + 14;
                    aimOffset = Math.min(Math.max(aimOffset, 0), 28);
                    return;
                }
                break;
            }
            case 4:
                if ((keys & 0x20) != 0 || (keys & 0x1000) != 0) {
                    nextState = 5;
                }
                if (gameTime > nextInputTime) {
                    if ((keys & 8) != 0 || (keys & 0x800) != 0) {
                        aimIndex--;
                        // The putt aim stays within 32 of the cup direction.
                        if (aimIndex < baseAim - 32) {
                            aimIndex = baseAim - 32;
                        }
                        nextInputTime = gameTime + 40L;
                    }
                    if ((keys & 0x10) != 0 || (keys & 0x2000) != 0) {
                        aimIndex++;
                        if (aimIndex > baseAim + 32) {
                            aimIndex = baseAim + 32;
                        }
                        nextInputTime = gameTime + 40L;
                    }
                    if ((keys & 2) != 0 || (keys & 0x200) != 0) {
                        // The putt length can grow to the cup distance, or to 260 << 8 if that is
                        // more, which matches the range drawGreenView scales by.
                        int puttDistance = (int) distance(origin, puttCup);
                        int maxDistance = Math.max(puttDistance, 260 << 8);
                        powerDistance += 250L;
                        if (powerDistance > maxDistance) {
                            powerDistance = maxDistance;
                        }
                        nextInputTime = gameTime + 40L;
                    }
                    if ((keys & 4) == 0 && (keys & 0x8000) == 0) {
                        break;
                    }
                    powerDistance -= 250L;
                    if (powerDistance < 1500L) {
                        powerDistance = 1500L;
                    }
                    nextInputTime = gameTime + 40L;
                    return;
                }
                break;
            case 5:
                if ((keys & 0x20) == 0 && (keys & 0x1000) == 0) {
                    // A release at 15 percent or less cancels. Otherwise shotPower becomes a
                    // multiplier based on the error against the mark. Example with mark 70: 72
                    // gives 100, a perfect putt; 80 gives 100 + 20 = 120; 50 stays 50; 30 is
                    // raised to 40; the multiplier never exceeds 200.
                    if (swingMeter.x >> 8 > 15) {
                        golfer.playGroup(4, 1);
                        if (swingMeter.x >> 8 > 100) {
                            GameScreen.vibrate(400);
                            shotPower = 100;
                            swingMeter.x = 100 << 8;
                        }
                        int error;
                        if (Math.abs(error = shotPower - targetPower) <= 3) {
                            shotPower = 100;
                        } else if (error > 0) {
                            shotPower = Math.min((error << 1) + 100, 200);
                        } else {
                            shotPower = Math.max(shotPower, 40);
                        }
                        // Never shorter than 2048. The ball heads for the scaled point over 25
                        // steps.
                        powerDistance = Math.max(powerDistance * shotPower / 100L, 2048L);
                        ball.targetX = (int) (cos(aimIndex) * powerDistance >> 8);
                        ball.targetY = (int) (sin(aimIndex) * powerDistance >> 8);
                        ball.step = 0;
                        ball.steps = 25;
                        ball.moving = true;
                        // The slope angle is measured from the frame's world heading, so the drift
                        // turns with the frame.
                        int slopeAngle = (ball.angle + greenSlope.angle) % 256;
                        greenSlope.x = 0;
                        greenSlope.y = 0;
                        greenSlope.vx = cos(slopeAngle) * greenSlope.speed >> 8;
                        greenSlope.vy = sin(slopeAngle) * greenSlope.speed >> 8;
                        ball.active = true;
                        ball.visible = true;
                        nextInputTime = gameTime;
                        nextState = 6;
                        return;
                    }
                    // Writing state directly skips the entry code of state 4, so the putt frame
                    // and aim are kept.
                    state = 4;
                    swingMeter.x = 0;
                    return;
                }
                break;
            case 7:
                if (keyCode != 8 && keyCode != 53 && keyCode != -7) {
                    break;
                }
                // The first press finishes the slide-in and the second moves on.
                if (messageOffset != 0) {
                    messageOffset = 0;
                    return;
                }
                nextState = 4;
                return;
            case 8:
            case 13:
                if (keyCode != 8 && keyCode != 53 && keyCode != -7) {
                    break;
                }
                if (messageOffset != 0) {
                    messageOffset = 0;
                    return;
                }
                // Mode 2 asks the owner for its state 5, other modes for 7.
                if (GameScreen.gameMode == 2) {
                    game.nextState = 5;
                    return;
                }
                game.nextState = 7;
                return;
            case 9:
                if ((keys & 0x20) == 0 && (keys & 0x1000) == 0) {
                    // The downswing continues from the frame reached on the backswing. A full
                    // meter keeps power 100 only if released within 300 ms of reaching 100.
                    // Example: full at 1000 ms, released at 1250, gives 100; released at 1350,
                    // gives 70.
                    if (swingMeter.x >> 8 > 15) {
                        GameScreen.playTrack(1);
                        int frame = golfer.frameIndex;
                        golfer.playGroup(2, 1);
                        golfer.frameIndex = frame;
                        if (swingMeter.x >> 8 >= 100) {
                            shotPower = 100;
                            // holding the meter at full too long weakens the shot
                            if (gameTime - holdTimer > 300L) {
                                shotPower = 70;
                            } else {
                                GameScreen.vibrate(400);
                            }
                            swingMeter.x = shotPower << 8;
                        }
                        nextState = 10;
                        return;
                    }
                    nextState = 3;
                    return;
                }
                break;
            case 11:
                if (keyCode == -7) {
                    // Key -7 runs the rest of the flight at once.
                    while (ball.vx != 0 || ball.vy != 0 || ball.vz != 0) {
                        stepBall(ball, false);
                    }
                    trail.removeAllElements();
                }
                if (gameTime > nextInputTime) {
                    // The extra key bits also move the spin cursor diagonally, 1800 units per
                    // repeat on each axis.
                    if ((keys & 8) != 0 || (keys & 0x800) != 0 || (keys & 0x100) != 0 || (keys & 0x4000) != 0) {
                        cursorPos.x = cursorPos.x - 1800;
                        nextInputTime = gameTime + 40L;
                    }
                    if ((keys & 0x10) != 0 || (keys & 0x2000) != 0 || (keys & 0x400) != 0 || (keys & 0x10000) != 0) {
                        cursorPos.x = cursorPos.x + 1800;
                        nextInputTime = gameTime + 40L;
                    }
                    if ((keys & 2) != 0 || (keys & 0x200) != 0 || (keys & 0x100) != 0 || (keys & 0x400) != 0) {
                        cursorPos.y = cursorPos.y - 1800;
                        nextInputTime = gameTime + 40L;
                    }
                    if ((keys & 4) != 0 || (keys & 0x8000) != 0 || (keys & 0x4000) != 0 || (keys & 0x10000) != 0) {
                        cursorPos.y = cursorPos.y + 1800;
                        nextInputTime = gameTime + 40L;
                    }
                }
                if (keyCode == Canvas.KEY_NUM0) {
                    cursorPos.x = 0;
                    cursorPos.y = 0;
                }
                // Once the first bounce clears active, key moves no longer change the spin.
                if (cursorPos.active) {
                    cursorPos.angle = angleBetween(new Tween(0, 0), new Tween(cursorPos.x, cursorPos.y));
                    cursorPos.speed = Math.min((int) distance(new Tween(0, 0), new Tween(cursorPos.x, cursorPos.y)), 100 << 8);
                }
                break;
            case 12: {
                if (keyCode != 8 && keyCode != 53 && keyCode != -7) {
                    break;
                }
                if (messageOffset != 0) {
                    messageOffset = 0;
                    return;
                }
                // The next shot starts where the ball lies.
                tee.x = ball.x;
                tee.y = ball.y;
                // On course 3, terrain 1 that is 25000 or more from the cup is played as terrain
                // 0, with a full swing instead of a putt.
                if (course == 3 && lie == 1 && (int) distance(tee, holeCup) >= 25000) {
                    lie = 0;
                }
                if (lie == 4 || lie == 5) {
                    lie = lastLie;
                }
                // On terrain 1, putting starts: the frame places the ball at the origin and the
                // cup at twelve times the map distance along +y, keeping the world heading in
                // ball.angle.
                if (lie == 1) {
                    nextState = 4;
                    int puttDistance = (int) distance(ball, holeCup);
                    int heading = angleBetween(ball, holeCup);
                    ball = new Tween(0, 0);
                    ball.angle = heading;
                    puttCup = new Tween(0, puttDistance * 12);
                    return;
                }
                long remaining = distance(ball, holeCup);
                int club;
                for (club = 0; club < 14 && clubs[club].maxDistance > remaining; club++) {
                }
                // Same club choice as the entry code for state 12, except that terrain 5 does not
                // allow club 0. powerDistance is then capped at the remaining distance.
                if (club == 0 && lie != -1) {
                    club = 1;
                } else if (club >= 13) {
                    club = 12;
                }
                selectClub(club);
                if (powerDistance > remaining) {
                    powerDistance = remaining;
                }
                camTarget.x = tee.x + (int) (cos(aimIndex) * powerDistance >> 8);
                camTarget.y = tee.y + (int) (sin(aimIndex) * powerDistance >> 8);
                nextState = 3;
                return;
            }
            default:
                break;
        }
    }

    /** Sets the starting velocity of a ball hit with the given club, angle and power. */
    private void launch(Tween target, int angle, int club, int power, int lieType) {
        int accuracy = 100;
        if (lieType >= 0) {
            accuracy = GameData.terrain[lieType][2];
        }
        if (100 - accuracy > 0) {
            power = power * (accuracy + Math.abs(random.nextInt()) % (100 - accuracy)) / 100;
        }
        int effective = power * 100 / 100;
        if (club >= 10) {
            effective = power;
        }
        // Launch speed is the club's power scaled by the percentage, then split by the club's loft
        // into upward and ground speed, and the ground part by the shot angle. The step counters
        // are reset for stepBall.
        int speed = clubs[club].power * effective / 100;
        int loft = clubs[club].loft;
        int horizontal = cos(loft);
        int vertical = sin(loft);
        int dirX = cos(angle);
        int dirY = sin(angle);
        target.vz = vertical * speed >> 8;
        target.vx = (horizontal * speed >> 8) * dirX >> 8;
        target.vy = (horizontal * speed >> 8) * dirY >> 8;
        target.ticks = 0;
        target.step = 0;
        target.steps = 0;
        target.rolling = false;
    }

    /** Advances a ball by one physics step; a preview ball ignores wind, terrain and the cup. */
    private void stepBall(Tween target, boolean preview) {
        // A real ball on the ground within 300 of the cup is held in it, with no velocity and no
        // step counted.
        if (!preview && distance(target, holeCup) < 300L && target.z <= 0) {
            target.vx = 0;
            target.vy = 0;
            target.vz = 0;
            target.x = holeCup.x;
            target.y = holeCup.y;
            target.z = 0;
            return;
        }
        target.x += target.vx;
        target.y += target.vy;
        target.z += target.vz;
        if (target.z > 0) {
            // Gravity takes 42 per airborne step. Wind is added on every third step, and only to
            // real balls.
            target.vz -= 42;
            if (!preview && target.ticks % 3 == 0) {
                target.vx += windVector.x;
                target.vy += windVector.y;
            }
        } else if (target.z <= 0) {
            target.z = 0;
            int terrain = 1;
            // Preview balls always use terrain 1 values.
            if (!preview) {
                terrain = terrainAt(toPixels(target.x >> 8), toPixels(target.y >> 8));
            }
            // Column 0 of GameData.terrain is the bounce percentage and column 1 the roll
            // percentage.
            int bounce = GameData.terrain[terrain][0];
            int roll = GameData.terrain[terrain][1];
            // A landing reverses vz and scales all motion and spin by bounce. It also ends spin
            // input. A rebound of 42 or less would not lift the ball past gravity, so it stops
            // there and the ball rolls.
            if (target.vz != 0) {
                target.vz = -(target.vz * bounce / 100);
                target.vx = target.vx * bounce / 100;
                target.vy = target.vy * bounce / 100;
                cursorPos.active = false;
                cursorPos.speed = cursorPos.speed * bounce / 100;
                if (Math.abs(target.vz) <= 42) {
                    target.vz = 0;
                }
            } else {
                cursorPos.speed = cursorPos.speed * roll / 100;
            }
            // Spin pushes the ball relative to its travel. Cursor angle 192 (cursor pushed up)
            // pushes along the travel, and 64 pushes against it. Example: velocity (1024, 0) and
            // cursor speed 12800 give spinAmount 50 and push 2048 * 50 / 100 = 1024. Spin also
            // applies to preview balls.
            int spinAngle = angleBetween(origin, new Tween(target.vx, target.vy)) + (cursorPos.angle - 192);
            int spinAmount = Math.min(cursorPos.speed >> 8, 100);
            int push = ((int) distance(origin, new Tween(target.vx, target.vy)) << 1) * spinAmount / 100;
            target.vx += cos(spinAngle) * push >> 8;
            target.vy += sin(spinAngle) * push >> 8;
            // While sliding to a tile centre, the Tween's own update moves the ball. vx is held at
            // 1 so callers waiting for zero velocity keep stepping, and both parts are cleared
            // once target.moving is false.
            if (target.rolling) {
                if (target.moving) {
                    target.update();
                    target.vx = 1;
                } else {
                    target.vx = 0;
                    target.vy = 0;
                }
            } else {
                target.vx = target.vx * roll / 100;
                target.vy = target.vy * roll / 100;
                // A slow real ball on the map stops. If its tile byte reaches a non-negative
                // GameData.slopeLimits value for the terrain, it slides to the tile centre over 50
                // steps.
                if (!preview && Math.abs(target.vx) + Math.abs(target.vy) < 100) {
                    int px = toPixels(target.x >> 8);
                    int py = toPixels(target.y >> 8);
                    if (px >= 0 && px < mapCols * tileSize && py >= 0 && py < mapRows * tileSize) {
                        target.vx = 0;
                        target.vy = 0;
                        int col = px / tileSize;
                        int row = py / tileSize;
                        int index = col + mapCols * row;
                        // on a steep enough tile the ball rolls to the tile centre
                        if (getByte(tileHeights, index) >= GameData.slopeLimits[terrain]
                                && GameData.slopeLimits[terrain] >= 0) {
                            target.moveTo(toWorld((col * tileW + (tileW >> 1)) << 8),
                                    toWorld((row * tileH + (tileH >> 1)) << 8), 50);
                            target.rolling = true;
                            target.vx = 1;
                        }
                    }
                }
            }
        }
        target.ticks++;
    }

    /**
     * Draws only after update has marked the frame dirty, and only once a state has been
     * committed. The default clip leaves out both HUD bars; full-screen states widen it
     * themselves.
     */
    public final void paint(Graphics graphics) {
        if (state >= 0 && dirty) {
            boolean drawHud = true;
            boolean drawMinimap = false;
            graphics.setClip(0, barHeight - 1, screenWidth, screenHeight - (barHeight << 1) + 1);
            switch (state) {
                case 0:
                // The flyover hides the HUD and blinks the prompt every 500 ms.
                case 1: {
                    drawHud = false;
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    drawMap(graphics);
                    textRenderer.drawString(graphics, infoLine, 2, 2, 20);
                    if (gameTime / 500L % 2L == 0L) {
                        textRenderer.drawString(graphics, promptText, screenWidth >> 1, screenHeight - 2, 33);
                    }
                    break;
                }
                case 2: {
                    drawMinimap = true;
                    drawMap(graphics);
                    // The cursor marks camTarget. Near the bottom of the map it is pinned just
                    // above the lower bar, so it stays visible.
                    int cursorX = toPixels(camTarget.x) >> 8;
                    int cursorY = toPixels(camTarget.y) >> 8;
                    int drawY = Math.max(cursorY - scrollY, barHeight);
                    if (cursorY >= (toPixels(mapHeight) >> 8) - (clubSheet.height + 2)) {
                        drawY = screenHeight - barHeight - (cursorSprite.frameHeight >> 1);
                    }
                    cursorSprite.paint(graphics, cursorX - scrollX, drawY, 17);
                    break;
                }
                case 3:
                case 5:
                case 9:
                case 10: {
                    // When lie is 1 the green view stands in for the strips.
                    if (lie == 1) {
                        drawGreenView(graphics, false, false);
                    } else {
                        drawMinimap = true;
                        graphics.setColor(GameData.skyColors[course]);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        int stripY = screenHeight;
                        for (int strip = 0; strip < 40; strip++) {
                            // Strips are drawn bottom-up, each panned by aimOffset across its
                            // extra width. Example: a 176-pixel screen gives strip 39 a width of
                            // 261, so an extra 85; aimOffset 14 shifts it 42 pixels and 28 shifts
                            // it 85.
                            int extra = hillImages[strip].getWidth() - screenWidth;
                            int shift = aimOffset * extra / 28;
                            graphics.drawImage(hillImages[strip], -shift, stripY, 36);
                            stripY -= hillImages[strip].getHeight();
                        }
                        int skyX;
                        for (int px = skyX = -(aimOffset * (skyImage.getWidth() >> 1) / 28); px < screenWidth;
                                px += skyImage.getWidth()) {
                            graphics.drawImage(skyImage, px, stripY, 36);
                        }
                        int birdX;
                        // The bird moves with the sky, and every layer of the bird is drawn.
                        if ((birdX = (birdSprite.baseX >> 8) + skyX) >= -birdSprite.frameWidth && birdX < screenWidth) {
                            for (int layer = 0; layer < birdSprite.groupCount; layer++) {
                                birdSprite.groupIndex = layer;
                                birdSprite.paint(graphics, birdX, barHeight + 2, 20);
                            }
                        }
                        for (int index = 0; index < trees.size(); index++) {
                            Tween tree;
                            // Only trees projected within 14 of baseAim are drawn. Their sprite
                            // column grows with screen y, so nearer trees use later columns.
                            if ((tree = (Tween) trees.elementAt(index)).projection != null
                                    && Math.abs(tree.projection.angle - baseAim) < 14) {
                                int shift = -(aimOffset * (tree.projection.vx - screenWidth) / 28);
                                int lastColumn = treeSheet.groupCount - 1;
                                int column = Math.min(tree.projection.y * lastColumn / (screenHeight >> 1),
                                        lastColumn - 1);
                                treeSheet.draw(graphics, tree.projection.x + shift, tree.projection.y, column,
                                        tree.kind, 33);
                            }
                        }
                        Tween flag;
                        // The flag's frame row and pole height, 10 to 40 pixels, grow with its
                        // depth below the horizon. On the green the last row is used.
                        if (Math.abs(angleBetween(tee, holeCup) - baseAim) < 14 && (flag = project(holeCup)) != null) {
                            int depth;
                            int row = Math.min((depth = flag.y - (screenHeight - horizonHeight)) * flagSheet.framesPerGroup
                                    / (horizonHeight >> 1), flagSheet.framesPerGroup - 1);
                            int poleHeight = 10 + Math.min(depth * 30 / (horizonHeight >> 1), 30);
                            if (lie == 1) {
                                row = flagSheet.framesPerGroup - 1;
                            }
                            int height;
                            for (height = 0; height < poleHeight; height += flagSheet.heights[1][row]) {
                                flagSheet.draw(graphics, flag.x, flag.y - height, 1, row, 36);
                            }
                            flagSheet.draw(graphics, flag.x, flag.y - height, 0, row, 36);
                        }
                        graphics.setClip(0, barHeight, screenWidth, screenHeight - (barHeight << 1));
                    }
                    drawSwingMeter(graphics);
                    int ballX = screenWidth >> 1;
                    int ballY = screenHeight - barHeight - 6;
                    int lift = 0;
                    // The preview ball rises up the screen in proportion to its distance over
                    // viewDepth, lifted by twice its height.
                    if (state == 10) {
                        for (int index = 0; index < trail.size(); index++) {
                            graphics.setColor(255 << 16 | index * 255 / trail.size() << 8);
                            Tween point = (Tween) trail.elementAt(index);
                            graphics.fillArc(ballX - 1, ballY - (toPixels(point.y) >> 8) * horizonHeight
                                    / (viewDepth >> 8) - (toPixels(point.z) >> 8 << 1) - 1, 2, 2, 0, 360);
                        }
                        ballY -= (toPixels(previewBall.y) >> 8) * horizonHeight / (viewDepth >> 8);
                        lift = toPixels(previewBall.z) >> 8 << 1;
                    }
                    ballSheet.draw(graphics, ballX, ballY - lift, 0, 0, 3);
                    golfer.paint(graphics, screenWidth >> 1, screenHeight - barHeight, 33);
                    break;
                }
                case 4:
                case 6:
                    if (state == 6) {
                        drawHud = false;
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                    }
                    // The putting view draws the aim grid only while aiming, in state 4.
                    drawGreenView(graphics, state == 4, ballNear);
                    if (state == 4) {
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        drawSwingMeter(graphics);
                    }
                    if (!ballNear && state != 4) {
                        golfer.paint(graphics, screenWidth >> 1, screenHeight - barHeight, 33);
                    }
                    break;
                case 7:
                case 8:
                case 12:
                case 13: {
                    drawHud = false;
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    // The message box is at least half the screen wide and a quarter high,
                    // centred, and shifted right by messageOffset as it slides in.
                    int boxW = Math.max(messageWidth + 4, screenWidth >> 1);
                    int boxH = Math.max(messageHeight + 4, screenHeight >> 2);
                    int boxY = (screenHeight >> 1) - (boxH >> 1);
                    int boxX = (screenWidth >> 1) - (boxW >> 1) + messageOffset;
                    if (state == 8) {
                        drawGreenView(graphics, false, true);
                    } else if (state == 7) {
                        drawGreenView(graphics, false, ballNear);
                        if (!ballNear) {
                            golfer.paint(graphics, screenWidth >> 1, screenHeight - barHeight, 33);
                        }
                    } else {
                        drawMap(graphics);
                    }
                    graphics.setClip(boxX - 1, boxY - 1, boxW + 2, boxH + 2);
                    graphics.setColor(16777215);
                    graphics.fillRect(boxX - 1, boxY - 1, boxW + 2, boxH + 2);
                    graphics.setColor(0);
                    graphics.fillRect(boxX, boxY, boxW, boxH);
                    textRenderer.drawString(graphics, messageText, boxX + (boxW >> 1), boxY + (boxH >> 1), 3);
                    break;
                }
                case 11: {
                    drawHud = false;
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    drawMap(graphics);
                    // Shows the large ball, with the spin arrow only while spin input is active
                    // and animating.
                    int iconX = screenWidth - (ballLieSheet.width >> 1);
                    int iconY = screenHeight - (ballLieSheet.height >> 1);
                    ballBigSheet.draw(graphics, iconX, iconY, 0, 0, 3);
                    if (cursorPos.active && spinSprite.looping) {
                        spinSprite.paint(graphics, iconX, iconY, 3);
                    }
                    break;
                }
                default:
                    break;
            }
            if (drawHud) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                // The bars and their text are redrawn only on full repaints; the club icon, ball
                // and wind arrow are drawn on every frame.
                if (repaintAll) {
                    graphics.setColor(3421236);
                    graphics.fillRect(0, -1, screenWidth, barHeight);
                    graphics.setColor(6710886);
                    graphics.fillRect(0, barHeight >> 1, screenWidth + 2, (barHeight >> 1) - 1);
                    graphics.setColor(3421236);
                    graphics.fillRect(0, screenHeight - barHeight, screenWidth, barHeight);
                    graphics.setColor(6710886);
                    graphics.fillRect(0, screenHeight - barHeight + (barHeight >> 1), screenWidth, (barHeight >> 1) - 1);
                    textRenderer.drawString(graphics, strings[109] + Integer.toString(holeNumber), 2, 2, 20);
                    textRenderer.drawString(graphics, strings[137] + " " + Integer.toString(par), holeLabelWidth + 4, 2,
                            20);
                    textRenderer.drawString(graphics, clubs[clubIndex].name, clubSheet.width, screenHeight, 36);
                    // For club 13 the putt length is shown in the same three units as the message
                    // in state 7.
                    if (clubIndex == 13) {
                        int smallUnits;
                        int mediumUnits;
                        int value = (mediumUnits = (smallUnits = clubs[clubIndex].maxDistance) / 12) / 3;
                        String unit = strings[111];
                        if (value < 1) {
                            if (mediumUnits < 3) {
                                value = smallUnits;
                                unit = strings[113];
                            } else {
                                value = mediumUnits;
                                unit = strings[112];
                            }
                        }
                        textRenderer.drawString(graphics, Integer.toString(value) + unit,
                                clubNameWidth + clubSheet.width + 2 + (distanceWidth >> 1), screenHeight, 33);
                    } else {
                        // Full clubs show their full range divided by 3 and shifted down 8.
                        int value = clubs[clubIndex].maxDistance / 3 >> 8;
                        textRenderer.drawString(graphics, Integer.toString(value) + strings[111],
                                clubNameWidth + clubSheet.width + 2 + (distanceWidth >> 1), screenHeight, 33);
                    }
                }
                clubSheet.draw(graphics, 2, screenHeight, 0, clubs[clubIndex].iconIndex, 36);
                if (repaintAll && (state == 3 || state == 9 || state == 2)) {
                    // Lie -1 takes frame 0. Lies with no frame of their own, up to 5, show a
                    // square in their minimap colour.
                    if (lie < ballLieSheet.framesPerGroup - 1) {
                        ballLieSheet.draw(graphics, screenWidth, screenHeight, 0, lie + 1, 40);
                    } else if (lie < 6) {
                        graphics.setColor(GameData.terrain[lie][3]);
                        graphics.fillRect(screenWidth - ballLieSheet.width,
                                screenHeight - (ballLieSheet.height >> 1), ballLieSheet.width,
                                ballLieSheet.height);
                    }
                }
                ballBigSheet.draw(graphics, screenWidth - (ballLieSheet.width >> 1),
                        screenHeight - (ballLieSheet.height >> 1), 0, 0, 3);
                // Wind is hidden on the green.
                if (lie != 1) {
                    if (repaintAll) {
                        textRenderer.drawString(graphics, Integer.toString(windVector.speed) + strings[110],
                                screenWidth - windSheet.width - 2, 2, 24);
                    }
                    windSheet.draw(graphics, screenWidth, 0, 0, 0, 24);
                    if (windVector.speed > 0) {
                        // With the dial and eight arrow rows, the arrow is drawn directly.
                        if (windSheet.framesPerGroup >= 9) {
                            windSheet.draw(graphics, screenWidth, 0, 0, this.windDirection + 1, 24);
                        } else {
                            // fewer arrow frames: derive the other directions by transforming them
                            int transform = 0;
                            // With fewer arrow frames, the eight directions are made from rows 1
                            // and 2 with the transform codes passed to drawRotated.
                            int row = 1;
                            switch (this.windDirection) {
                                case 1:
                                    row = 2;
                                    break;
                                case 2:
                                    transform = 5;
                                    break;
                                case 3:
                                    row = 2;
                                    transform = 5;
                                    break;
                                case 4:
                                    transform = 3;
                                    break;
                                case 5:
                                    row = 2;
                                    transform = 3;
                                    break;
                                case 6:
                                    transform = 6;
                                    break;
                                case 7:
                                    row = 2;
                                    transform = 6;
                                    break;
                                default:
                                    break;
                            }
                            windSheet.drawRotated(graphics, screenWidth, 0, 0, row, 24, transform);
                        }
                    }
                }
                repaintAll = false;
            }
            if (drawMinimap) {
                // The minimap moves to the left edge when the overhead cursor would pass under it.
                int frameW = minimap.getWidth() + 2;
                int frameH = minimap.getHeight() + 2;
                int mapX = screenWidth - frameW - 2;
                int mapY = 8 + windSheet.height;
                if (state == 2 && (toPixels(camTarget.x) >> 8) - scrollX > mapX) {
                    mapX = 2;
                }
                graphics.setColor(0);
                graphics.fillRect(mapX - 1, mapY - 1, frameW, frameH);
                graphics.drawImage(minimap, mapX, mapY, 20);
                // The cup, tee and aim point are scaled from world units to minimap pixels.
                int flagX = mapX + holeCup.x * minimap.getWidth() / mapWidth;
                int flagY = mapY + holeCup.y * minimap.getHeight() / mapHeight;
                graphics.setColor(16711680);
                graphics.fillRect(flagX, flagY - 4, 3, 2);
                graphics.setColor(0);
                graphics.drawLine(flagX, flagY, flagX, flagY - 4);
                int teeX = tee.x * minimap.getWidth() / mapWidth;
                int teeY = tee.y * minimap.getHeight() / mapHeight;
                int aimX = camTarget.x * minimap.getWidth() / mapWidth;
                int aimY;
                if ((aimY = camTarget.y * minimap.getHeight() / mapHeight) >= minimap.getHeight()) {
                    aimY -= 2;
                }
                graphics.setColor(2686760);
                graphics.setClip(mapX, mapY, minimap.getWidth(), minimap.getHeight());
                graphics.drawLine(mapX + teeX, mapY + teeY, mapX + aimX, mapY + aimY);
                graphics.setColor(9471);
                graphics.drawLine(mapX + aimX - 1, mapY + aimY + 1, mapX + aimX + 1, mapY + aimY + 1);
                graphics.drawLine(mapX + aimX, mapY + aimY - 1 + 1, mapX + aimX, mapY + aimY + 1 + 1);
            }
            if (state == 3 && showIntro) {
                int boxW = Math.max(messageWidth + 4, screenWidth >> 1);
                int boxH = Math.max(messageHeight + 4, screenHeight >> 2);
                int boxY = (screenHeight >> 1) - (boxH >> 1);
                int boxX = (screenWidth >> 1) - (boxW >> 1) + messageOffset;
                graphics.setClip(boxX, boxY, boxW, boxH);
                graphics.setColor(16777215);
                graphics.fillRect(boxX, boxY, boxW, boxH);
                graphics.setColor(0);
                graphics.fillRect(boxX + 1, boxY + 1, boxW - 2, boxH - 2);
                textRenderer.drawString(graphics, messageText, boxX + (boxW >> 1), boxY + (boxH >> 1), 3);
            }
            if (repaintBar) {
                graphics.setClip(0, screenHeight, screenWidth, bottomY - screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, screenHeight, screenWidth, bottomY - screenHeight);
                // During a strip rebuild the bar stays blank.
                if (!rebuilding) {
                    textRenderer.drawString(graphics, hudLabel, 2, bottomY - 2, 36);
                    textRenderer.drawString(graphics, subtitle, screenWidth - 2, bottomY - 2, 40);
                }
                repaintBar = false;
            }
            dirty = false;
        }
    }

    /** Draws the top-down map with ball, trail, flag, trees and birds. */
    private void drawMap(Graphics graphics) {
        // The buffer must match the current scroll; centerOn keeps it in step.
        graphics.drawImage(buffer, 0, 0, 20);
        int ballX = toPixels(ball.x) >> 8;
        int ballY = toPixels(ball.y) >> 8;
        int ballZ = toPixels(ball.z) >> 8;
        int cupX = (toPixels(holeCup.x) >> 8) - scrollX;
        int cupY = (toPixels(holeCup.y) >> 8) - scrollY;
        // A ball higher than 12 is drawn over the trees; a lower one is drawn under them.
        if (ballZ > 12) {
            for (int index = 0; index < trees.size(); index++) {
                Tween tree = (Tween) trees.elementAt(index);
                int treeX = (toPixels(tree.x) >> 8) - scrollX;
                int treeY = (toPixels(tree.y) >> 8) - scrollY;
                if (treeX >= -(treeSheet.width >> 1) && treeX <= screenWidth + (treeSheet.width >> 1)
                        && treeY >= -(treeSheet.height >> 1) && treeY <= screenHeight + (treeSheet.height >> 1)) {
                    treeSheet.draw(graphics, treeX, treeY, 0, tree.kind, 3);
                }
            }
        }
        graphics.setColor(0);
        graphics.fillArc(ballX - scrollX - 2, ballY - scrollY - 2, 4, 4, 0, 360);
        // A falling ball is drawn before the trail and a rising one after it. Either way the
        // sprite frame grows with height up to 50, above a black ground shadow.
        if (ball.vz < 0) {
            int frame = Math.min(ballZ, 50) * (ballSheet.framesPerGroup - 1) / 50;
            ballSheet.draw(graphics, ballX - scrollX, ballY - ballZ - scrollY, 0, frame, 3);
        }
        for (int index = 0; index < trail.size(); index++) {
            graphics.setColor(255 << 16 | index * 255 / trail.size() << 8);
            Tween point = (Tween) trail.elementAt(index);
            int pointX = (toPixels(point.x) >> 8) - scrollX;
            int pointY = (toPixels(point.y) >> 8) - (toPixels(point.z) >> 8) - scrollY;
            int pointZ = point.z >> 8;
            if (pointX > 0 && pointX < screenWidth && pointY > 0 && pointY < screenHeight) {
                // Older trail points are smaller: the dot size scales with the point's position in
                // the trail.
                int size = index * Math.max(4 + (Math.min(pointZ, 50) << 1) / 50, 1) / trail.size();
                graphics.fillArc(pointX - (size >> 1), pointY - (size >> 1), size, size, 0, 360);
            }
        }
        if (ball.vz >= 0) {
            int frame = Math.min(ballZ, 50) * (ballSheet.framesPerGroup - 1) / 50;
            ballSheet.draw(graphics, ballX - scrollX, ballY - ballZ - scrollY, 0, frame, 3);
        }
        if (cupX >= -(flagSheet.width >> 1) && cupX <= screenWidth + (flagSheet.width >> 1)
                && cupY >= -(flagSheet.height >> 1) && cupY <= screenHeight + (flagSheet.height >> 1)) {
            // The pole is drawn first, then the flag on top of it.
            flagSheet.draw(graphics, cupX, cupY, 1, 0, 36);
            flagSheet.draw(graphics, cupX, cupY - flagSheet.heights[1][0], 0, 0, 36);
        }
        if (ballZ <= 12) {
            for (int index = 0; index < trees.size(); index++) {
                Tween tree = (Tween) trees.elementAt(index);
                int treeX = (toPixels(tree.x) >> 8) - scrollX;
                int treeY = (toPixels(tree.y) >> 8) - scrollY;
                if (treeX >= -(treeSheet.width >> 1) && treeX <= screenWidth + (treeSheet.width >> 1)
                        && treeY >= -(treeSheet.height >> 1) && treeY <= screenHeight + (treeSheet.height >> 1)) {
                    treeSheet.draw(graphics, treeX, treeY, 0, tree.kind, 3);
                }
            }
        }
        for (int index = 0; index < birds.size(); index++) {
            Animation bird = (Animation) birds.elementAt(index);
            int birdX = (toPixels(bird.baseX) >> 8) - scrollX;
            int birdY = (toPixels(bird.baseY) >> 8) - scrollY;
            // Map birds are culled against the screen and drawn with every layer.
            if (birdX >= -bird.frameWidth && birdY >= -bird.frameWidth && birdX <= screenWidth && birdY <= screenHeight) {
                for (int layer = 0; layer < bird.groupCount; layer++) {
                    bird.groupIndex = layer;
                    bird.paint(graphics, birdX, birdY, 20);
                }
            }
        }
    }

    /** Draws the putting view; with closeUp set, only the zoomed cup and ball are shown. */
    private void drawGreenView(Graphics graphics, boolean aiming, boolean closeUp) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int centerX = screenWidth >> 1;
        int baseY = screenHeight - barHeight - 6;
        if (closeUp) {
            // The close-up draws the cup rings at screen centre and the ball at twice its offset
            // from the cup.
            graphics.drawImage(buffer, 0, 0, 20);
            int cupX = screenWidth >> 1;
            int cupY = screenHeight >> 1;
            graphics.setColor(6047272);
            graphics.fillArc(cupX - 8, cupY - 8, 16, 16, 0, 360);
            graphics.setColor(15856113);
            graphics.fillArc(cupX - 7, cupY - 7, 15, 15, 0, 360);
            graphics.setColor(1319190);
            graphics.fillArc(cupX - 7, cupY - 7, 14, 14, 0, 360);
            int ballX = cupX + (((puttCup.x >> 8) - (ball.x >> 8)) << 1);
            int ballY = cupY + (((puttCup.y >> 8) - (ball.y >> 8)) << 1);
            ballSheet.draw(graphics, ballX, ballY, 0, ballSheet.framesPerGroup - 1, 3);
            return;
        }
        // Sky above the horizon, and the prepared buffer below it only; the caller's clip is
        // restored afterwards.
        int horizonY = screenHeight - horizonHeight;
        graphics.setColor(GameData.skyColors[course]);
        graphics.fillRect(0, 0, screenWidth, horizonY);
        for (int px = -(aimOffset * skyImage.getWidth() / 28); px < screenWidth; px += skyImage.getWidth()) {
            graphics.drawImage(skyImage, px, horizonY, 36);
        }
        graphics.clipRect(0, horizonY, screenWidth, screenHeight - horizonY);
        graphics.drawImage(buffer, 0, 0, 20);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        int depth = (screenHeight - horizonY - barHeight - 4 - 4) << 8;
        int puttDistance = (int) distance(origin, puttCup);
        // The view spans at least 260 << 8. Example: a putt of 520 << 8 gives 4 + 2 = 6 rows and 6
        // columns; 10 is the most of either.
        int range = Math.max(puttDistance, 260 << 8);
        int columns = Math.min(4 + range / (260 << 8), 10);
        int rows = Math.min(4 + range / (260 << 8), 10);
        if (aiming) {
            // perspective grid whose moving dots show the slope of the green
            int nearWidth = screenWidth - 8;
            int farWidth = (screenWidth >> 1) - 8;
            int gridHeight = screenHeight - horizonY - barHeight - 8;
            int bottom = screenHeight - barHeight - 2;
            int rowStep = gridHeight / rows;
            // The dots drift by the slope relative to the frame heading: the x part moves dots
            // along rows, the y part along columns.
            int slopeAngle = ball.angle + greenSlope.angle + 128;
            int slopeX = cos(slopeAngle) * greenSlope.speed >> 8;
            int slopeY = sin(slopeAngle) * greenSlope.speed >> 8;
            // The dot cycle time is 20000 ms at difficulty 0, 13334 at 1 and 6667 at 2. A stronger
            // slope component shortens it, never below 4000, and a negative component reverses the
            // dots. greenSlope.speed is at least 12, so the divisions below are defined.
            int span = 20000 - 20000 * GameScreen.difficulty / 3;
            for (int row = 0; row <= rows; row++) {
                int width = farWidth + (nearWidth - farWidth) * (rows - row) / rows;
                int left = (screenWidth >> 1) - (width >> 1);
                int right = (screenWidth >> 1) + (width >> 1);
                int lineY = bottom - rowStep * row;
                graphics.setColor(9103422);
                graphics.drawLine(left, lineY, right, lineY);
                graphics.setColor(16777215);
                for (int column = 0; column < columns; column++) {
                    int period;
                    // The dots in a row sit one step apart, so they are evenly spaced and wrap
                    // every period.
                    int step = (period = Math.max(span - Math.abs(slopeX) * span / greenSlope.speed, 4000)) / columns;
                    int lineWidth = right - left;
                    int position = step * column + (int) (gameTime % step);
                    if (slopeX < 0) {
                        position = step * column + step - (int) (gameTime % step);
                    }
                    int dotX = left + position * lineWidth / period;
                    graphics.drawLine(dotX, lineY, dotX, lineY);
                }
            }
            int top = bottom - rowStep * rows;
            for (int column = 0; column <= columns; column++) {
                int topX = (screenWidth >> 1) - (farWidth >> 1) + farWidth * column / columns;
                int bottomX = (screenWidth >> 1) - (nearWidth >> 1) + nearWidth * column / columns;
                graphics.setColor(9103422);
                graphics.drawLine(topX, top, bottomX, bottom);
                graphics.setColor(16777215);
                for (int row = 0; row < rows; row++) {
                    int period;
                    int step = (period = Math.max(span - Math.abs(slopeY) * span / greenSlope.speed, 4000)) / rows;
                    int lineDx = bottomX - topX;
                    int lineDy = bottom - top;
                    int position = step * row + (int) (gameTime % step);
                    if (slopeY < 0) {
                        position = step * row + step - (int) (gameTime % step);
                    }
                    int dotX = topX + position * lineDx / period;
                    int dotY = top + position * lineDy / period;
                    graphics.drawLine(dotX, dotY, dotX, dotY);
                }
            }
        }
        // Points are scaled so that range fills the depth, then placed from the bottom centre
        // along their angle. Angle 64 points straight up the screen.
        int cupReach = (int) (distance(origin, puttCup) * depth / range);
        int cupAngle = angleBetween(origin, puttCup);
        int cupX = centerX - ((cos(cupAngle) * cupReach >> 8) >> 8);
        int cupY = baseY - ((sin(cupAngle) * cupReach >> 8) >> 8);
        int cupW;
        // The cup is 8 pixels wide at the ball, narrowing to 6 at full depth, and half as tall.
        int cupH = (cupW = 8 - cupReach * 2 / depth) >> 1;
        graphics.setColor(0);
        graphics.fillArc(cupX - (cupW >> 1), cupY - (cupH >> 1), cupW, cupH, 0, 360);
        if (aiming) {
            graphics.setClip(0, barHeight, screenWidth, screenHeight - (barHeight << 1));
            int aimReach = (int) (powerDistance * depth / range);
            int aimX = centerX - ((cos(aimIndex) * aimReach >> 8) >> 8);
            int aimY = baseY - ((sin(aimIndex) * aimReach >> 8) >> 8);
            cursorSprite.paint(graphics, aimX, aimY, 3);
        }
        if (ball.visible) {
            int ballReach = (int) (distance(origin, ball) * depth / range);
            int ballAngle = angleBetween(origin, ball);
            int ballX = centerX - ((cos(ballAngle) * ballReach >> 8) >> 8);
            int ballY;
            // A ball that passes above the horizon is hidden; state 6 then finishes its motion at
            // once.
            if ((ballY = baseY - ((sin(ballAngle) * ballReach >> 8) >> 8)) >= horizonY) {
                ballSheet.draw(graphics, ballX, ballY, 0, 0, 3);
                return;
            }
            ball.visible = false;
        }
    }

    /**
     * Draws the meter at the left above the lower bar, filled to the swing level, with the target
     * mark and both percentages. Example: a 60-pixel meter at 50 percent shows 30 filled pixels,
     * and mark 70 sits 42 pixels up.
     */
    private void drawSwingMeter(Graphics graphics) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int width = swingMeterImage.getWidth();
        int meterHeight = swingMeterImage.getHeight() - 10;
        int top = screenHeight - barHeight - swingMeterImage.getHeight() - 2;
        graphics.setColor(0);
        graphics.fillRect(0, top + 5, width, meterHeight);
        int filled = (swingMeter.x >> 8) * meterHeight / 100;
        graphics.setClip(0, top + 5 + meterHeight - filled, width, filled);
        graphics.drawImage(meterImage, 0, top + 5, 20);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(swingMeterImage, 0, top, 20);
        int mark = targetPower * meterHeight / 100;
        graphics.setColor(9634563);
        graphics.fillRect(0, top + 5 + meterHeight - mark - 1, width, 3);
        graphics.setColor(16711680);
        graphics.drawLine(0, top + 5 + meterHeight - mark, width, top + 5 + meterHeight - mark);
        textRenderer.drawString(graphics, Integer.toString(targetPower) + "%", width + 2, top + 5 + meterHeight - mark, 6);
        textRenderer.drawString(graphics, Integer.toString(swingMeter.x >> 8) + "%", 2, top - 2, 36);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /** Renders the 40 perspective strips of terrain seen from the given point and direction. */
    private void buildPerspective(int originX, int originY, int aim) {
        // The HUD labels are blanked behind a loading screen while the strips are rebuilt, and
        // restored at the end. Track 1 plays unless skipMusic asks to skip it once.
        rebuilding = true;
        dirty = true;
        GameScreen.showLoading(1);
        if (!GameScreen.skipMusic) {
            GameScreen.playTrack(1);
        } else {
            GameScreen.skipMusic = false;
        }
        repaintBar = true;
        String savedLabel = this.hudLabel;
        String savedSubtitle = this.subtitle;
        this.hudLabel = "";
        this.subtitle = "";
        hillImages = null;
        System.gc();
        int tileStep = tileSheet.width >> 1;
        int growth = 0;
        viewDepth = 0;
        int textureY = 0;
        hillImages = new Image[40];
        for (int strip = 0; strip < 40; strip++) {
            // Depth steps grow with the strip index, so strips 0 to 4 sample at depths 0, 0, 4, 16
            // and 41, and farther strips cover more ground.
            viewDepth += growth;
            if (strip < 13) {
                stripHeight = 3;
            } else if (strip < 26) {
                stripHeight = 2;
            } else {
                stripHeight = 1;
            }
            growth += strip * 174 / 40;
            // Each strip is up to half a screen wider than the one before, so turning can pan it.
            // Across its width the sampled angle runs from aim - 14 to aim + 14.
            int stripWidth = screenWidth + (screenWidth >> 1) * strip / 40;
            hillImages[strip] = Image.createImage(stripWidth, stripHeight);
            Graphics graphics = hillImages[strip].getGraphics();
            int middle = stripWidth >> 1;
            int middleAngle = aim - 14 + middle * 28 / stripWidth;
            int middleTerrain = terrainAt((originX + (cos(middleAngle) * viewDepth >> 8)) >> 8,
                    (originY + (sin(middleAngle) * viewDepth >> 8)) >> 8);
            // Working outward from the middle in stripHeight steps, a tile is stamped when the
            // terrain changes or when tileStep - stripHeight pixels have passed since the last
            // stamp.
            tileSheet.draw(graphics, middle, -textureY, middleTerrain, 0, 17);
            int rightX = middle + (tileStep >> 1);
            int rightTerrain = -1;
            int rightDrawn = rightX;
            while (rightDrawn <= stripWidth + tileStep) {
                int angle = aim - 14 + rightX * 28 / stripWidth;
                int terrain = terrainAt((originX + (cos(angle) * viewDepth >> 8)) >> 8,
                        (originY + (sin(angle) * viewDepth >> 8)) >> 8);
                if (rightX - rightDrawn >= tileStep - stripHeight || terrain != rightTerrain) {
                    rightDrawn = rightX;
                    rightTerrain = terrain;
                    tileSheet.draw(graphics, rightX, -textureY, terrain, 0, 17);
                }
                rightX += stripHeight;
            }
            int leftX = middle - (tileStep >> 1);
            int leftTerrain = -1;
            int leftDrawn = leftX;
            while (leftDrawn >= -tileStep) {
                int angle = aim - 14 + leftX * 28 / stripWidth;
                int terrain = terrainAt((originX + (cos(angle) * viewDepth >> 8)) >> 8,
                        (originY + (sin(angle) * viewDepth >> 8)) >> 8);
                if (leftDrawn - leftX >= tileStep - stripHeight || terrain != leftTerrain) {
                    leftDrawn = leftX;
                    leftTerrain = terrain;
                    tileSheet.draw(graphics, leftX, -textureY, terrain, 0, 17);
                }
                leftX -= stripHeight;
            }
            // The texture offset moves down each strip and wraps before the tile's bottom edge.
            textureY = (textureY + stripHeight) % (tileSheet.height - stripHeight);
        }
        // Tree positions are projected once per rebuild and reused by paint.
        for (int index = 0; index < trees.size(); index++) {
            Tween tree = (Tween) trees.elementAt(index);
            tree.projection = project(tree);
        }
        GameScreen.hideLoading();
        rebuilding = false;
        this.hudLabel = savedLabel;
        this.subtitle = savedSubtitle;
    }

    /** Projects a map point into the perspective view, or returns null when it is too far. */
    private Tween project(Tween point) {
        // Walks depth steps like those of buildPerspective, with smaller steps on the green,
        // moving up a strip at a time until the point's distance is covered, then interpolates
        // inside that strip. The angle from baseAim gives x across the panned strip width. A point
        // off the strip spreads over several strip widths.
        Tween screen;
        (screen = new Tween(screenWidth >> 1, screenHeight)).z = point.z >> 8 << 2;
        int heading = angleBetween(tee, point);
        screen.angle = heading;
        int offset = heading - baseAim;
        long pointDistance;
        if ((pointDistance = distance(tee, point)) > viewDepth) {
            return null;
        }
        int growth = 174;
        if (lie == 1) {
            growth = 90;
        }
        int stepSize = 1;
        long covered = 0L;
        int strip;
        for (strip = 0; strip < 40; strip++) {
            covered += stepSize;
            stepSize += growth * strip / 40;
            screen.y -= hillImages[strip].getHeight();
            if (covered >= pointDistance) {
                screen.y = (int) (screen.y + (covered - pointDistance) * hillImages[strip].getHeight() / stepSize);
                break;
            }
        }
        int stripIndex = Math.min(strip, 39);
        if (Math.abs(offset) < 14) {
            screen.vx = hillImages[stripIndex].getWidth();
            int slot = heading - baseAim + 14;
            int extra = screen.vx - screenWidth;
            screen.x = -(aimOffset * extra / 28) + screen.vx * slot / 28;
        } else {
            int spans = Math.abs(offset) / 14;
            screen.vx = hillImages[stripIndex].getWidth() * spans;
            int slot = heading - baseAim + (spans * 28 >> 1);
            screen.x = -(aimOffset * (screen.vx - screenWidth) / (spans * 28)) + screen.vx * slot / (spans * 28);
        }
        return screen;
    }

    /** Direction from one point to another as a 0..255 angle, looked up in the tangent table. */
    private int angleBetween(Tween from, Tween to) {
        // An exact vertical line returns 64 or 192, and equal points return 0.
        int fromX = from.x;
        int fromY = from.y;
        int toX = to.x;
        int toY = to.y;
        int dx;
        if ((dx = Math.abs(fromX - toX)) == 0) {
            if (toY > fromY) {
                return 64;
            }
            if (toY < fromY) {
                return 192;
            }
            return 0;
        }
        int dy = Math.abs(fromY - toY);
        // The search stops when the error stops shrinking, at index 63 at most. Example: equal dx
        // and dy give ratio 256. Other quadrants then mirror the result: up-right becomes 256
        // minus it, up-left 128 plus it, down-left 128 minus it.
        int ratio = (dy << 8) / dx;
        int best = 0;
        int bestError = Integer.MAX_VALUE;
        int target = Math.abs(ratio);
        int error;
        for (int index = 0; index < 64 && (error = Math.abs(target - angleTable[index])) < bestError; index++) {
            bestError = error;
            best = index;
        }
        int angle = best;
        if (toX >= fromX && toY <= fromY) {
            angle = 256 - angle;
        } else if (toX < fromX && toY <= fromY) {
            angle += 128;
        } else if (toX < fromX && toY > fromY) {
            angle = 128 - angle;
        }
        // The mask turns 256, from a mirrored 0, into 0.
        return angle & 0xff;
    }

    private static int sin(int angle) {
        return sinTable[0xff & angle];
    }

    /**
     * A quarter turn, 64, shifts sine into cosine.
     */
    private static int cos(int angle) {
        return sinTable[0xff & 64 - angle];
    }
}
