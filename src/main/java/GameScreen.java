/*
 * Runs a racing stage seen from behind the player's car. runLoadStep is a step-by-step loader: it
 * reads the track file and creates markers, scenery models, racers placed on the map and, in boss
 * stages, a boss. After that, updateFrame advances one tick: effects, sprites, ranks, collisions,
 * camera, countdown and the lap finish. paint then projects the road and the objects from that
 * camera and draws the top bar, the controls bar and the result overlay. Most state is static and
 * is shared with the other game classes through public fields and GameScreen.instance. The loader
 * must reach step 100 before updateFrame or paint run, because both read the track arrays, the
 * player and the draw lists it creates. finishRound switches to mode 3, where updateFrame and
 * drawResults run the results sequence, and saveProgress and initTables write and read one shared
 * byte layout.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

// Gameplay screen: stage loading, per-frame update and rendering.
public final class GameScreen implements Constants {

    // ---- level data ----
    public static int slot;
    private static int theme;        // sky/ground image and colour index
    public static int rivalLevel;
    public static int lapCount = -1; // laps to finish; -1 disables the lap finish
    public static int backgroundColor;

    // ---- camera / track ----
    private int tickCount;
    /**
     * Player speed in display units, recomputed each gameplay tick.
     */
    private int speed;
    /**
     * Sum of speed over the ticks spent in mode 0; reset by resetRound.
     */
    private int distanceTravelled;
    /**
     * Counts ticks spent in mode 0, as tickCount does.
     */
    private int frameCount;
    public static int cameraX;
    public static int cameraY;
    public static int cameraZ;
    /**
     * Holds the camera height from the previous tick, not a heading; camTilt eases by comparing
     * against it.
     */
    private int lastHeading;
    /**
     * Player heading copied each tick; it drives the camera rotation and the horizon scroll.
     */
    private int heading;
    /**
     * Camera distance behind the player, set to 36 each tick; the player's projected depth is zoom
     * << 10 = 36864.
     */
    private int zoom;
    public int segment;              // current track segment
    private int flashTimer;          // frames of hit shake
    public static int shakeOffset;   // horizontal shake offset
    public static int mode;          // 0 racing, 1 start countdown, 3 finished

    /**
     * Tiled sky and ground images for the current theme, both scrolled by drawHorizon.
     */
    private GameEngine skyLayer;
    private GameEngine groundLayer;

    // ---- track geometry ----
    public static int[][] trackPoints;     // [i] x,z centerline
    /**
     * Height byte per track point, shifted left 10 for world height; values 1 and 11 mark covered
     * segments where rain is not drawn.
     */
    public static short[] trackHeights;
    /**
     * Road width per track point; each road edge is drawn half of this from the centre line.
     */
    public static short[] trackWidths;
    private byte[] trackFlags;

    // ---- objects ----
    public static GameObject[][] segmentObjects; // per-segment object lists
    /**
     * Number of boss and weapon racers created by the loader; racers holds this many plus the
     * player.
     */
    private static int objectCount = 0;
    /**
     * Fill counts of the eight draw lists, cleared at the start of each gameplay tick.
     */
    private byte[] segmentObjectCounts;
    private static GameObject[][] visibleObjects; // per-segment draw lists

    public static Racer2 player;
    /**
     * Set when a round ends; mode 2 clears it again once the player's lap count is above 0.
     */
    public boolean crashed;
    private static RaceSprite boss;   // boss in boss stages
    /**
     * Racers in the order they joined. Slots stay null until a racer placed on the map joins, and
     * the rank sort counts empty slots as ahead.
     */
    public static Car[] racers = new Car[0];
    /**
     * Everything ticked and projected each frame: racers and their seven parts or weapons, in
     * insertion order.
     */
    private static GameObject[] sprites = new GameObject[200];
    private int spriteCount;
    /**
     * Holds the distance to the nearby rival found each tick, or -1.
     */
    private int targetIndex;
    public static Trail[] effects;       // active effects
    public static int effectCount;

    /**
     * Milliseconds left in the start countdown (3200 at reset), reused as a 5000 finish timer in
     * mode 3.
     */
    public int timer;
    /**
     * True from resetRound until the countdown ends.
     */
    public boolean running;
    /**
     * True while the countdown runs; cleared when the start sound plays.
     */
    private boolean timerActive;
    /**
     * rankOrder[r - 1] is the racers index of the car in place r, or -1 before the first rank sort
     * fills it.
     */
    private int[] rankOrder;

    /**
     * Slot of the stage whose data is loaded, or -1; a match makes runLoadStep take its quick
     * reload path.
     */
    private int pendingState = -1;

    public static GameScreen instance;

    // ---- fonts / icons ----
    public static Font2 titleFont;  // large font
    public static Font2 bodyFont;
    private static GameEngine cursorImage;
    /**
     * Keeps the hint cursor blinking in the controls bar until cooldown runs out.
     */
    public static boolean hintVisible = false;
    /**
     * Strip of seven equal slot images that drawControls cuts into columns.
     */
    public static GameEngine hudBar;       // bottom bar
    private static GameEngine ammoIcon;
    private static GameEngine barIcon;
    public static GameEngine weaponIcon;
    private static GameEngine meterIcon;   // drawn at the top of the power meter

    // ---- input ----
    private static int selectedSlot = -1;
    /**
     * Counts paint calls; blinking elements test frameTick % 6 < 3 or frameTick & 3.
     */
    private static int frameTick = 0;
    /**
     * Last action passed to handleKey: 0 none, 1 press, 2 release.
     */
    private static int inputState = 0;

    // ---- HUD strings ----
    private int[] counters = new int[6];
    public String[] rankLabels = new String[9];
    public String levelName;

    // ---- game over / results ----
    public static int gameType;        // 1 power meter stage, 2 boss stage
    /**
     * Outcome set by finishRound and read by the result-screen logic.
     */
    private static boolean victory;
    private String winText;
    private String loseText;
    /**
     * Failure message wrapped once by wrapText into three arrays, drawn by drawResults.
     */
    private char[][] rowsText;
    /**
     * Milliseconds since the finish; it drives the result-screen phases and is reset when scores
     * are computed.
     */
    public static int playTime;
    private String[] resultLabels;
    /**
     * Seven values shown on the result panel, in the same order as resultLabels.
     */
    private int[] resultScores;
    /**
     * Power collected this round, compared with column 12 of the level record.
     */
    static int powerLevel;
    static int comboCount;
    static int hitBonus;
    static int timeBonus;
    static int distancePenalty;
    private static int shownScore;     // score counted up on the result screen
    /**
     * Score accumulated across stages; it is saved as four bytes and clamped to 0 after each
     * scored round.
     */
    static int totalScore;

    // ---- end-of-stage flags ----
    public static boolean scoreShown;
    /**
     * Set by finishRound when a new score threshold is crossed; the matching index fields below
     * hold which one.
     */
    static boolean checkpointReached;
    static boolean markerCrossed;
    static boolean bonusCrossed;
    static boolean weaponUnlocked;
    static boolean hasMissile;
    static int checkpointIndex;
    static int markerIndex;
    static int bonusIndex;
    static int missileSlot;

    // ---- cached strings ----
    public static String titleText;
    public static String pauseText;
    public static String helpText;
    public static String buttonText;
    public static String hintText;
    private static String warningText;
    private static String cheerText;
    private static String failText;

    /**
     * Floating messages above the player. Only the first flag that is set is shown, and only while
     * messageTimer is above 0.
     */
    public static boolean showWarning;
    public static boolean showCheer;
    public static boolean showFail;
    public static int messageTimer;

    public static String[] levelNames;
    public static String[] menuItems;

    // ---- save data ----
    static byte[] starRatings;     // best race rating per stage
    static byte[] medalRatings;    // best power-stage rating per stage
    static byte completedMask;     // bitmask of beaten boss stages
    static int totalRating;        // collected rating total
    static byte extraFlag;
    static byte[] attempts;
    static byte saveVersion;
    static byte[] unlockFlags;     // per-stage bits of cleared modes

    // scrolling in results popup
    private int maxScroll = 0;
    /**
     * Result panel scroll position: 0 shows the top, and negative values move toward -2 *
     * maxScroll.
     */
    private int scrollOffset = 0;

    // ---- state flags ----
    static boolean initialized;
    /**
     * showingDialog and showingResult each pause the gameplay tick until their timeout or a key.
     */
    static boolean showingDialog;
    /**
     * True until the first dialog closes; that close then opens a second message.
     */
    static boolean loadingScreen;
    static boolean transitionPending;
    static boolean showingResult;

    /**
     * Milliseconds since the last reset; the 2000 and 4000 dialog timeouts test it.
     */
    static int frameAccumulator;
    /**
     * Millisecond gate for showMessage: a message opens only when this is 10000 or more.
     */
    static int hintTimer;
    static int startSoundIndex;
    /**
     * Set per level from column 0 of its record.
     */
    private static boolean raining = false;
    /**
     * True while the camera segment is covered, which hides the rain.
     */
    private static boolean covered = false;
    /**
     * Frames left of the whole-screen shake applied in paint.
     */
    public static int shakeFrames = 0;

    // ---- model data ----
    static int[] modelVertexCount = new int[150];
    /**
     * Model tables indexed by model number, 150 entries each, filled on demand by loadModel and
     * replaced by empty ones in releaseResources.
     */
    private static int[] modelEdgeCount = new int[150];
    static int[][] modelEdgeData = new int[150][];
    static int[] modelPolyCount = new int[150];
    static int[][][] modelPolygons = new int[150][][];
    static int[] modelPartCount = new int[150];
    static int[][][] modelParts = new int[150][][];
    private static int[] modelAnimCount = new int[150];
    private static int[][][] modelAnimKeys = new int[150][][];
    private static int[] modelBoneCount = new int[150];
    private static int[][][] modelBones = new int[150][][];
    static int[] modelVersion = new int[150];
    static int[][][] modelVertices = new int[150][][];
    static int[][] colorPairs = new int[256][2];
    static int[] sortKeysA = new int[64];
    static int[] sortKeysB = new int[64];

    // ---- HUD strings ----
    private static String lapLabel;
    /**
     * The lap, rank and speed texts are rebuilt in place in these buffers and drawn by paint.
     */
    private static StringBuffer lapText = new StringBuffer();
    private static String rankLabel;
    private static StringBuffer rankText = new StringBuffer();
    private static String speedUnit;
    private static StringBuffer speedText = new StringBuffer();
    private static String goText;

    // ---- segments holding boss / weapon racers ----
    private static int[] specialObjectSlots = new int[8];
    /**
     * Number of entries in use in specialObjectSlots.
     */
    private static int specialObjectCount;

    // ---- camera matrix ----
    static int cosCamera;
    /**
     * Camera sine and cosine from the last gameplay tick; paint uses them to project the road with
     * the same rotation.
     */
    static int sinCamera;

    /**
     * Right margin of the health bar, screenWidth / 8, set during the first load.
     */
    private int hudOffset;

    /**
     * redrawHud asks paint to redraw the top bar and needsRepaint the bottom controls bar; paint
     * clears both after each frame.
     */
    public static boolean redrawHud;
    public static boolean needsRepaint;

    /**
     * Ticks since the top bar was last forced to redraw.
     */
    private static int hudRefreshTick;
    /**
     * Frames left before hintVisible is cleared; it only counts down while the hint is shown.
     */
    public static int cooldown;
    public static boolean godMode;

    /**
     * True until the first full load finishes; it guards the one-time string and Loader setup.
     */
    private boolean firstRun = true;
    /**
     * After the countdown this stays between -2048 and 2048.
     */
    private int camTilt;   // vertical camera offset

    /**
     * Registers this object as the shared instance and as the game that GameObject instances refer
     * to.
     */
    public GameScreen() {
        instance = this;
        GameObject.game = this;
    }

    // Starts loading the current level; the slot is level * 2, plus 1 in boss stages.
    public final void startLoad() throws IOException {
        // Any key still pending from before the load is dropped.
        GameEngine.pendingKey = -1;
        // Example: level 2 in a boss stage gives (2 << 1) + 1 = 5. The slot selects the level file
        // and is remembered at step 80.
        slot = (GameEngine.currentLevel << 1) + (gameType == 2 ? 1 : 0);
        runLoadStep(slot);
    }

    // Incremental loader: each call advances GameEngine.loadStep and does one batch of work.
    public final void runLoadStep(int step) throws IOException {
        // The current loadStep picks one branch, and that branch raises loadStep to the next
        // threshold. Successive calls therefore visit 1, 4, 5, 6, 8, 9, 10, 15, 19, 20, 25 and so
        // on up to 85, 90 and 100. Branches that only set loadStep do no other work. The step
        // argument is the stage slot, not a load step.
        if (GameEngine.loadStep < 1) {
            scoreShown = false;
            GameEngine.loadStep = 1;
            // pendingState equals the slot only after an earlier load of this stage reached step
            // 80 and before releaseResources. Restarting the same stage therefore skips file and
            // image loading.
            if (pendingState == step) {
                // Stage already loaded: only reset the racers and objects,
                // then jump to the end of the step chain.
                for (int index = 0; index < spriteCount; index++) {
                    // Only the player and its seven parts are re-added. Racers placed on the map
                    // drop out of the sprite list and racers until paint reaches their segment
                    // again.
                    sprites[index] = null;
                }
                spriteCount = 0;
                // Sized for the player plus every boss and weapon racer counted during the earlier
                // load.
                racers = new Car[objectCount + 1];
                player.reset();
                hintVisible = false;
                addActor(player);
                for (int index = 0; index < 7; index++) {
                    addEntity(player.parts[index]);
                }
                // Boss and weapon racers still sit in their segment lists, so the kind 9 and 10
                // objects in the recorded segments are reset in place.
                for (int index = 0; index < specialObjectCount; index++) {
                    for (int inner = 0; inner < segmentObjects[specialObjectSlots[index]].length; inner++) {
                        if (segmentObjects[specialObjectSlots[index]][inner].kind == 10 || segmentObjects[specialObjectSlots[index]][inner].kind == 9) {
                            segmentObjects[specialObjectSlots[index]][inner].reset();
                        }
                    }
                }
                selectedSlot = -1;
                inputState = 0;
                player.parts[3].timer = 0;
                player.parts[2].counter = 0;
                for (int index = 0; index < 7; index++) {
                    player.parts[index].setState(-1);
                }
                zoom = 36;
                // Setting loadStep to 100 leaves the chain in the same finished state a full load
                // reaches.
                GameEngine.loadStep = 100;
                resetRound();
                return;
            }
            // A full load starts by clearing the engine caches. Rain is switched on when column 0
            // of the level record is 1.
            GameEngine.clearCaches();
            if (Levels.levelRecords[GameEngine.currentLevel][0] == 1) raining = true;
            else raining = false;
        } else if (GameEngine.loadStep < 4) {
            GameEngine.loadStep = 4;
            // saveProgress reads starRatings and the other save arrays, so initTables must have
            // run before any load.
            saveProgress();
        } else if (GameEngine.loadStep < 5) {
            GameEngine.loadStep = 5;
        } else if (GameEngine.loadStep < 6) {
            GameEngine.loadStep = 6;
            // Work guarded by firstRun happens only on the first full load. Later loads reuse the
            // Loader, hudOffset and all the strings fetched below.
            if (firstRun) {
                new Loader();
                hudOffset = GameEngine.screenWidth >> 3;
            }
        } else if (GameEngine.loadStep < 8) {
            GameEngine.loadStep = 8;
        } else if (GameEngine.loadStep < 9) {
            GameEngine.loadStep = 9;
            if (firstRun) {
                winText = GameEngine.getString(570360100);
                loseText = GameEngine.getString(570360109);
                // The failure text is wrapped once to the screen width minus 6 pixels and stored
                // as arrays that drawResults draws line by line.
                rowsText = GameEngine.font.wrapText(GameEngine.getString(570360139), GameEngine.screenWidth - 6);
                titleText = GameEngine.getString(570360104);
                pauseText = GameEngine.getString(570360318);
                buttonText = GameEngine.getString(570360381);
                hintText = GameEngine.getString(570360319);
                helpText = GameEngine.getString(570360326);
                // Row captions of the result panel, in the same order as resultScores.
                resultLabels = new String[7];
                resultLabels[0] = GameEngine.getString(570360222);
                resultLabels[1] = GameEngine.getString(570360174);
                resultLabels[2] = GameEngine.getString(570360232);
                resultLabels[3] = GameEngine.getString(570360347);
                resultLabels[4] = GameEngine.getString(570360137);
                resultLabels[5] = GameEngine.getString(570360089);
                resultLabels[6] = GameEngine.getString(570360160);
                lapLabel = GameEngine.getString(570360142);
                rankLabel = GameEngine.getString(570360198);
                speedUnit = GameEngine.getString(570360230);
                GameEngine.getString(570360265);
                warningText = GameEngine.getString(570360281);
                cheerText = GameEngine.getString(570360195);
                failText = GameEngine.getString(570360221);
            }
        } else if (GameEngine.loadStep < 10) {
            GameEngine.loadStep = 10;
            // Clearing Levels.loaded makes Levels.load() read the level table again; the current
            // level's record is then selected.
            Levels.loaded = false;
            Levels.load();
            Levels.selectLevel(GameEngine.currentLevel);
            if (firstRun) {
                goText = GameEngine.getString(570360080);
                // levelNames is sized to the level count, but this loop fills only the first five
                // entries.
                levelNames = new String[Levels.levelCount];
                for (int index = 0; index < 5; index++) {
                    levelNames[index] = GameEngine.getString(Levels.levelNameIds[index]);
                }
                menuItems = new String[5];
                for (int index = 0; index < menuItems.length; index++) {
                    menuItems[index] = GameEngine.getString(Constants.menuItemIds[index]);
                }
            }
        } else if (GameEngine.loadStep < 15) {
            GameEngine.loadStep = 15;
            GameEngine.loadAssets();
        } else if (GameEngine.loadStep < 19) {
            GameEngine.loadStep = 19;
        } else if (GameEngine.loadStep < 20) {
            GameEngine.loadStep = 20;
            // Each showScreen call installs a copy of the default palette into one numbered slot;
            // releaseResources clears the same slot numbers.
            showScreen(0);
        } else if (GameEngine.loadStep < 25) {
            GameEngine.loadStep = 25;
            showScreen(8);
        } else if (GameEngine.loadStep < 30) {
            GameEngine.loadStep = 30;
            showScreen(20);
        } else if (GameEngine.loadStep < 34) {
            GameEngine.loadStep = 34;
        } else if (GameEngine.loadStep < 35) {
            GameEngine.loadStep = 35;
            showScreen(1);
        } else if (GameEngine.loadStep < 36) {
            GameEngine.loadStep = 36;
            showScreen(2);
        } else if (GameEngine.loadStep < 39) {
            GameEngine.loadStep = 39;
        } else if (GameEngine.loadStep < 40) {
            GameEngine.loadStep = 40;
            showScreen(3);
        } else if (GameEngine.loadStep < 41) {
            GameEngine.loadStep = 41;
        } else if (GameEngine.loadStep < 42) {
            GameEngine.loadStep = 42;
            showScreen(4);
        } else if (GameEngine.loadStep < 44) {
            GameEngine.loadStep = 44;
        } else if (GameEngine.loadStep < 45) {
            GameEngine.loadStep = 45;
            showScreen(5);
        } else if (GameEngine.loadStep < 46) {
            GameEngine.loadStep = 46;
            showScreen(6);
        } else if (GameEngine.loadStep < 49) {
            GameEngine.loadStep = 49;
        } else if (GameEngine.loadStep < 50) {
            GameEngine.loadStep = 50;
            // These icons load only when null, so they are kept between stages until
            // releaseResources drops them.
            if (ammoIcon == null) {
                ammoIcon = new GameEngine(GameEngine.loadBytes(33554869));
            }
            if (barIcon == null) {
                barIcon = new GameEngine(GameEngine.loadBytes(33554779));
            }
            if (cursorImage == null) {
                cursorImage = new GameEngine(GameEngine.loadBytes(33554876));
            }
            titleFont = GameEngine.largeFont;
            bodyFont = GameEngine.font;
            for (int index = 0; index < 6; index++) {
                counters[index] = 0;
            }
            rankLabels[0] = GameEngine.getString(570360162);
            rankLabels[1] = GameEngine.getString(570360292);
            rankLabels[2] = GameEngine.getString(570360366);
            rankLabels[3] = GameEngine.getString(570360135);
            rankLabels[4] = GameEngine.getString(570360205);
            rankLabels[5] = GameEngine.getString(570360280);
            rankLabels[6] = GameEngine.getString(570360088);
            rankLabels[7] = GameEngine.getString(570360164);
            rankLabels[8] = GameEngine.getString(570360228);
            // Boss stages load the weapon icon, the five-column boss portrait sheet and the beaten
            // icon used by drawBossHealth. Power-meter stages load the icon drawn on the meter.
            if (gameType == 2) {
                levelName = GameEngine.getString(Constants.levelTitleIds[GameEngine.currentLevel]);
                weaponIcon = new GameEngine(GameEngine.loadBytes(33554956));
                GameEngine.bossPortraits = new GameEngine(GameEngine.loadBytes(33554806));
                GameEngine.bossBeatenIcon = new GameEngine(GameEngine.loadBytes(33554715));
            } else if (gameType == 1) {
                meterIcon = new GameEngine(GameEngine.loadBytes(587137288));
            }
        } else if (GameEngine.loadStep < 54) {
            GameEngine.loadStep = 54;
        } else if (GameEngine.loadStep < 55) {
            GameEngine.loadStep = 55;
            showScreen(15 + GameEngine.themeIndex);
        } else if (GameEngine.loadStep < 59) {
            GameEngine.loadStep = 59;
        } else if (GameEngine.loadStep < 60) {
            GameEngine.loadStep = 60;
            // The player's palette slot, 10 plus the theme index, is filled just before the Racer2
            // is built; releaseResources clears that slot again.
            GameEngine.setPalette(10 + GameEngine.themeIndex, 0, null);
            player = new Racer2(7, 10 + GameEngine.themeIndex, GameEngine.themeIndex);
        } else if (GameEngine.loadStep < 64) {
            GameEngine.loadStep = 64;
        } else if (GameEngine.loadStep < 65) {
            GameEngine.loadStep = 65;
            DataInputStream stream;
            short count;
            // The level file starts with a short point count. Each point holds two ints for x and
            // z, then one unsigned byte each for height, width and flags.
            trackPoints = new int[count = (stream = GameEngine.openStream(Constants.levelFiles[step])).readShort()][2];
            trackHeights = new short[count];
            trackWidths = new short[count];
            trackFlags = new byte[count];
            segmentObjects = new GameObject[count][];
            for (int index = 0; index < count; index++) {
                trackPoints[index][0] = stream.readInt();
                trackPoints[index][1] = stream.readInt();
                trackHeights[index] = (short) stream.read();
                trackWidths[index] = (short) stream.read();
                trackFlags[index] = (byte) stream.read();
            }
            // Two count bytes follow, then that many shorts, which are read and dropped. After
            // that comes one object list per track point.
            DataInputStream segmentStream = stream;
            int segmentCount = trackPoints.length;
            int heightCount = segmentStream.read();
            int widthCount = segmentStream.read();
            for (int index = 0; index < heightCount; index++) {
                segmentStream.readShort();
            }
            for (int index = 0; index < widthCount; index++) {
                segmentStream.readShort();
            }
            for (int index = 0; index < segmentCount; index++) {
                // Each object record holds kind, param and bias bytes, and kinds below 64 add
                // subType and scale bytes. bias is stored offset by 100, so a byte of 120 gives 20
                // and 80 gives -20.
                int objCount = segmentStream.read();
                int firstObj = 0;

                // Column 14 of the level record names the segment that holds the boss; column 13
                // picks its palette slot as 15 plus that value.
                if (gameType == 2 && index == Levels.levelRecords[GameEngine.currentLevel][14]) {
                    // One extra slot for the boss.
                    segmentObjects[index] = new GameObject[(objCount += 1)];
                    int[] tints = new int[Constants.defaultPalette.length];
                    System.arraycopy(Constants.defaultPalette, 0, tints, 0, Constants.defaultPalette.length);
                    GameEngine.setPalette(15 + Levels.levelRecords[GameEngine.currentLevel][13], 0, tints);
                    (boss = new RaceSprite()).resetSpeed();
                    segmentObjects[index][0] = boss;
                    objectCount++;
                    // Starting at 1 lets the file's objects fill slots 1 to objCount, after
                    // objCount was raised by one for the boss in slot 0.
                    firstObj = 1;
                    // These segment indexes let the quick reload path find and reset boss and
                    // weapon racers without re-reading the file. The array has eight entries.
                    specialObjectSlots[specialObjectCount++] = index;
                } else {
                    segmentObjects[index] = new GameObject[objCount];
                }

                for (; firstObj < objCount; firstObj++) {
                    int kind = segmentStream.read() & 0xff;
                    int param = segmentStream.read();
                    int bias = (segmentStream.read() & 0xff) - 100;
                    int subType = 0;
                    int scale = 100;

                    if (kind < 64) {
                        subType = segmentStream.read() & 0xff;
                        scale = segmentStream.read() & 0xff;
                    }
                    if (kind < 64) {
                        // Kind 0 is a marker whose subType 0 to 5 gives marker kinds 11, 12, 13,
                        // 16, 14 and 15. Any other subType, or a kind below 64 not handled here,
                        // leaves the slot null, and the draw loops skip null slots.
                        if (kind == 0) {
                            if (subType == 0) {
                                segmentObjects[index][firstObj] = new Marker(11, kind, index, param, bias, subType, true);
                            } else if (subType == 1) {
                                segmentObjects[index][firstObj] = new Marker(12, kind, index, param, bias, subType, true);
                            } else if (subType == 4) {
                                segmentObjects[index][firstObj] = new Marker(14, kind, index, param, bias, subType, true);
                            } else if (subType == 5) {
                                segmentObjects[index][firstObj] = new Marker(15, kind, index, param, bias, subType, true);
                            } else if (subType == 3) {
                                segmentObjects[index][firstObj] = new Marker(16, kind, index, param, bias, subType, true);
                            } else if (subType == 2) {
                                segmentObjects[index][firstObj] = new Marker(13, kind, index, param, bias, subType, true);
                            }
                        } else if (kind >= 15 && kind <= 19) {
                            int[] tints = new int[Constants.defaultPalette.length];
                            System.arraycopy(Constants.defaultPalette, 0, tints, 0, Constants.defaultPalette.length);
                            int spawnSlot = 15 + GameEngine.themeIndex;
                            WeaponRacer weapon = new WeaponRacer(9, spawnSlot, kind - 15);
                            if (scale == 250) {
                                // scale 250 marks a boosting racer at normal speed.
                                weapon.boosting = true;
                                scale = 100;
                            }
                            // scale is a percentage of top speed and acceleration; a scale byte of
                            // 80 turns a top speed of 1000 into 800.
                            weapon.topSpeed = weapon.topSpeed * scale / 100;
                            weapon.acceleration = weapon.acceleration * scale / 100;
                            weapon.resetSpeed();
                            segmentObjects[index][firstObj] = weapon;
                            objectCount++;
                            specialObjectSlots[specialObjectCount++] = index;
                        } else if (kind == 8) {
                            segmentObjects[index][firstObj] = new Marker(18, kind, index, param, bias, subType, false);
                        }
                    } else {
                        // Kinds from 64 up are scenery models.
                        segmentObjects[index][firstObj] = new WireModel(17, kind - 64, index, param, bias);
                    }
                }
            }
            segmentStream.close();
            stream.close();
        } else if (GameEngine.loadStep < 75) {
            GameEngine.loadStep = 75;
            // racers is sized only now, after every boss and weapon racer has been counted. The
            // player takes the first slot and its seven parts join the sprite list.
            racers = new Car[objectCount + 1];
            addActor(player);
            for (int index = 0; index < 7; index++) {
                addEntity(player.parts[index]);
            }
        } else if (GameEngine.loadStep < 80) {
            GameEngine.loadStep = 80;
            // The theme is the slot halved, so a level's race stage and boss stage share sky and
            // ground images; slots 4 and 5 both give theme 2.
            theme = step >> 1;
            skyLayer = new GameEngine(GameEngine.loadBytes(Constants.skyImageIds[theme]));
            groundLayer = new GameEngine(GameEngine.loadBytes(Constants.groundImageIds[theme]));
            // Eight draw lists, one per segment distance ahead of the camera, each holding up to
            // 72 objects.
            segmentObjectCounts = new byte[8];
            visibleObjects = new GameObject[8][72];
            // Recording the slot here lets a later load of the same stage take the quick path at
            // the top.
            pendingState = step;
        } else if (GameEngine.loadStep < 85) {
            GameEngine.loadStep = 85;
            Trail.initPool();
        } else if (GameEngine.loadStep < 90) {
            GameEngine.loadStep = 90;
        } else if (GameEngine.loadStep < 100) {
            GameEngine.loadStep = 100;
            GameEngine.messageBuffer.clear();
            firstRun = false;
            // resetRound needs the player, the track and the effect pool created by the earlier
            // steps.
            resetRound();
        }
        // Runs after every branch except the quick reload, which returns before reaching it.
        GameEngine.collectGarbage();
    }

    private static void showScreen(int step) {
        // A copy is passed, so the shared Constants.defaultPalette array itself is not the one
        // handed to setPalette.
        int[] tints = new int[Constants.defaultPalette.length];
        System.arraycopy(Constants.defaultPalette, 0, tints, 0, Constants.defaultPalette.length);
        GameEngine.setPalette(step, 0, tints);
    }

    public static void setLapStatus(int value) {
        // The text reads the label, the value and lapCount; with lapCount 3 and value 2 it ends in
        // "2/3". redrawHud makes the next paint show it.
        redrawHud = true;
        lapText.delete(0, lapText.length());
        lapText.append(lapLabel).append(" ").append(value).append("/").append(lapCount);
    }

    private static void setRankStatus(int value) {
        redrawHud = true;
        // The total is objectCount + 1, every racer including the player; with two rivals, first
        // place ends in "1/3".
        rankText.delete(0, rankText.length());
        rankText.append(rankLabel).append(" ").append(value).append("/").append(objectCount + 1);
    }

    // Reset per-stage runtime state while keeping loaded resources.
    private void resetRound() {
        // Raising both repaint flags redraws both bars. loadingScreen starts true so that closing
        // the first dialog in updateFrame chains a second message.
        needsRepaint = true;
        redrawHud = true;
        initialized = true;
        loadingScreen = true;
        transitionPending = true;
        showingDialog = false;
        showingResult = false;
        hintVisible = false;
        setLapStatus(1);
        // The player starts in last place, objectCount + 1.
        setRankStatus(objectCount + 1);
        powerLevel = 0;
        comboCount = 0;
        hitBonus = 0;
        timeBonus = 0;
        distancePenalty = 0;
        playTime = 0;
        flashTimer = 0;
        shakeFrames = 0;
        // Effects still listed are returned to their idle flags before the list is replaced.
        // addEffect marks an effect active by setting alive to false, so alive true is the idle
        // state.
        for (int index = 0; index < effectCount; index++) {
            effects[index].alive = true;
            effects[index].stopped = false;
            effects[index].visible = true;
        }
        effectCount = 0;
        effects = new Trail[30];
        for (int index = 0; index < spriteCount; index++) {
            sprites[index].reset();
        }
        // The countdown lasts 3200 ms. paint shows timer / 1000, so 3 appears first and the go
        // text shows once the timer is under 1000.
        timer = 3200;
        running = true;
        timerActive = true;
        crashed = false;
        mode = 1;
        selectedSlot = -1;
        distanceTravelled = 0;
        frameCount = 0;
        tickCount = 0;
        speed = 0;
        GameEngine.frameAdvance = 0;
        player.reset();
        // The player starts on the second-to-last track point with lateral offset 15.
        player.setPosition(trackPoints.length - 2, 15);
        zoom = 36;
        // One entry per racer, all -1 until the first rank sort fills them.
        rankOrder = new int[objectCount + 1];
        for (int index = 0; index <= objectCount; index++) rankOrder[index] = -1;
        // A zero-length tick places the camera and fills the draw lists, so the first paint has
        // data.
        updateFrame(0);
    }

    /**
     * Undoes the loader. It clears the palette slot numbers the loader filled and drops the
     * images, track arrays, objects and player. It replaces the model tables with empty ones, so
     * loadModel reads models again. pendingState becomes -1, so the next load runs the full chain.
     */
    public final void releaseResources() {
        GameEngine.clearSlot(0, 0);
        GameEngine.clearSlot(1, 0);
        GameEngine.clearSlot(2, 0);
        GameEngine.clearSlot(3, 0);
        GameEngine.clearSlot(4, 0);
        GameEngine.clearSlot(5, 0);
        GameEngine.clearSlot(6, 0);
        GameEngine.clearSlot(20, 0);
        GameEngine.clearSlot(8, 0);
        for (int index = 0; index < 5; index++) {
            GameEngine.clearSlot(index + 15, 0);
        }
        GameEngine.clearSlot(10 + GameEngine.themeIndex, 0);
        ammoIcon = null;
        barIcon = null;
        cursorImage = null;
        weaponIcon = null;
        meterIcon = null;
        boss = null;
        pendingState = -1;
        trackPoints = null;
        trackHeights = null;
        trackWidths = null;
        trackFlags = null;
        segmentObjects = null;
        player = null;
        racers = new Car[0];
        for (int index = 0; index < spriteCount; index++) {
            sprites[index] = null;
        }
        spriteCount = 0;
        for (int index = 0; index < effectCount; index++) {
            effects[index].alive = true;
            effects[index].stopped = false;
            effects[index].visible = true;
        }
        effectCount = 0;
        effects = new Trail[30];
        objectCount = 0;
        skyLayer = null;
        groundLayer = null;
        segmentObjectCounts = null;
        visibleObjects = null;
        effects = null;
        initialized = true;
        loadingScreen = true;
        modelVertexCount = null;
        modelEdgeCount = null;
        modelEdgeData = null;
        modelPolyCount = null;
        modelPolygons = null;
        modelPartCount = null;
        modelParts = null;
        modelAnimCount = null;
        modelAnimKeys = null;
        modelBoneCount = null;
        modelBones = null;
        modelVersion = null;
        modelVertices = null;
        modelVertexCount = new int[150];
        modelEdgeCount = new int[150];
        modelEdgeData = new int[150][];
        modelPolyCount = new int[150];
        modelPolygons = new int[150][][];
        modelPartCount = new int[150];
        modelParts = new int[150][][];
        modelAnimCount = new int[150];
        modelAnimKeys = new int[150][][];
        modelBoneCount = new int[150];
        modelBones = new int[150][][];
        modelVersion = new int[150];
        modelVertices = new int[150][][];
        specialObjectSlots = null;
        specialObjectSlots = new int[8];
        specialObjectCount = 0;
        GameEngine.messageBuffer.clear();
    }

    /**
     * The car goes into the first empty racers slot, so indexes follow joining order with the
     * player first after a load. It is also added to the sprite list that is ticked and projected.
     */
    private void addActor(Car car) {
        int index;
        for (index = 0; index < objectCount + 1 && racers[index] != null; index++) {
        }
        racers[index] = car;
        addEntity(car);
    }

    /**
     * Appends to the 200-entry sprite list. Only the load, quick-reload and release paths clear
     * this list.
     */
    private void addEntity(GameObject entity) {
        sprites[spriteCount++] = entity;
    }

    // Effect list, at most 30 entries.
    public static void addEffect(Trail trail) {
        // When 30 effects are listed the new one is ignored. Adding sets alive to false, which is
        // the active state here; removal sets it back to true.
        if (effectCount < 30) {
            int effectIndex = effectCount;
            effects[effectIndex] = trail;
            effects[effectIndex].alive = false;
            effectCount++;
        }
    }

    /**
     * Restores the effect's idle flags, then shifts later entries down one place to keep the list
     * packed; slot 29 is cleared instead of reading past the array. Example: with 4 effects,
     * removing index 1 moves entries 2 and 3 to 1 and 2, and the count becomes 3.
     */
    private static void removeEffectAt(int index) {
        effects[index].alive = true;
        effects[index].stopped = false;
        effects[index].visible = true;
        effects[index] = null;
        for (; index < effectCount; index++) {
            if (index == 29) {
                effects[index] = null;
            } else {
                effects[index] = effects[index + 1];
            }
        }
        effectCount--;
    }

    public static void removeEffect(Trail trail) {
        // Removes the first entry that is the same object as trail; an unlisted trail changes
        // nothing.
        for (int index = 0; index < effectCount; index++) {
            if (effects[index] == trail) {
                removeEffectAt(index);
                return;
            }
        }
    }

    // One gameplay tick of `delta` time.
    public final void updateFrame(int delta) {
        // With Game.cheatEnabled, three keys act. One toggles godMode. One forces a loss by
        // entering mode 3 without finishRound, so no scores are computed. One forces a win by
        // setting rank 1, meeting the power target or zeroing boss health, then calling
        // finishRound.
        if (Game.cheatEnabled) {
            if (GameEngine.keyPressed(1048576)) godMode = !godMode;
            else if (GameEngine.keyPressed(1024)) {
                mode = 3;
                crashed = true;
                timer = 5000;
                victory = false;
                GameEngine.lastSound = 0;
                GameEngine.stopAllSounds();
                GameEngine.playSound(184549749, false);
            } else if (GameEngine.keyPressed(512)) {
                player.rank = 1;
                if (gameType == 1) powerLevel = Levels.levelRecords[GameEngine.currentLevel][12];
                if (gameType == 2) boss.health = 0;
                finishRound();
            }
        }
        // The top bar is redrawn at least every sixth tick, so the speed figure stays current.
        if (++hudRefreshTick > 5) {
            redrawHud = true;
            hudRefreshTick = 0;
        }
        if (hintVisible && --cooldown <= 0) hintVisible = false;
        // frameAccumulator times the dialog and result waits. hintTimer gates showMessage and
        // stops growing after the finish.
        frameAccumulator += delta;
        if (mode != 3) hintTimer += delta;
        // While a dialog is up, the tick does nothing else. The dialog closes after 2000 ms or on
        // key 32768. The first close during the intro opens a second message, with hintTimer set
        // to 10000 so showMessage accepts it.
        if (showingDialog) {
            if (frameAccumulator >= 2000 || GameEngine.keyPressed(32768)) {
                GameEngine.resetInputState();
                showingDialog = false;
                if (loadingScreen) {
                    showingDialog = true;
                    showMessage(GameEngine.getString(570360122));
                    loadingScreen = false;
                    hintTimer = 10000;
                }
            }
            return;
        }
        // A result popup blocks the tick for 4000 ms or until the same key is pressed.
        if (showingResult) {
            if (frameAccumulator >= 4000 || GameEngine.keyPressed(32768)) {
                GameEngine.resetInputState();
                showingResult = false;
            }
            return;
        }
        if (frameAccumulator >= 2000) GameEngine.resetInputState();
        if (mode == 3) playTime += delta;
        // limit is the playTime after which the results accept input: 3000, or 5000 in boss stages
        // to leave room for the win or lose message shown between 3000 and 5000.
        int limit = 3000;
        if (mode == 3 && gameType == 2) {
            limit = 5000;
            // dialogOpen keeps the message from reopening while it is on screen. When neither
            // message applies, playTime jumps to 5000 to skip this phase.
            if (playTime >= 3000 && playTime < 5000 && !GameEngine.dialogOpen) {
                hintTimer = 10000;
                if (victory) showMessage(GameEngine.getString(Constants.winTextIds[GameEngine.currentLevel]));
                else if (boss.health > 0) showMessage(GameEngine.getString(Constants.loseTextIds[GameEngine.currentLevel]));
                else playTime = 5000;
            }
        }
        if (mode == 3 && playTime > limit) {
            // Result screen input.
            if (victory) {
                // After a win, soft-key set 1 is shown except in type 3; after a loss, set 3 is
                // shown.
                if (gameType != 3) {
                    GameEngine.setSoftKeyLabels(1);
                    GameEngine.lastSound = 0;
                }
            } else {
                GameEngine.setSoftKeyLabels(3);
                GameEngine.lastSound = 0;
            }
            if (victory) {
                if (gameType == 3) {
                    GameEngine.changeScreen(19);
                    return;
                }
                // A confirm key leaves the results once the count-up has finished; pressed
                // earlier, it skips straight to the final total.
                if (GameEngine.keyPressed(4194304) || GameEngine.keyPressed(16777216) || GameEngine.keyPressed(32768)) {
                    if (shownScore >= resultScores[5]) {
                        // Recount the collected ratings.
                        totalRating = 0;
                        for (int index = 0; index < starRatings.length; index++) {
                            totalRating = (totalRating += starRatings[index]) + medalRatings[index];
                            if ((completedMask & 1 << index) != 0) {
                                if (index < starRatings.length - 2) totalRating += 4;
                                else totalRating += 5;
                            }
                        }
                        // This check runs only while musicEnabled is set, and it clears that flag
                        // when it passes, so the reward text is built once. To pass, every level
                        // needs stars 5, a medal and its boss bit.
                        if (GameEngine.musicEnabled) {
                            int unlocked = 1;
                            for (int index = 0; index < starRatings.length; index++) {
                                if (starRatings[index] != 5 || medalRatings[index] == 0 || (completedMask & 1 << index) == 0) {
                                    unlocked = 0;
                                    break;
                                }
                            }
                            if (unlocked != 0) {
                                GameEngine.unlockedFlag = true;
                                GameEngine.musicEnabled = false;
                                GameEngine.bonusImage = GameEngine.font.wrapText(GameEngine.getString(570360379), GameEngine.screenWidth - 12 - (GameEngine.hudPadding << 2));
                            }
                        }
                        GameEngine.resetFlags();
                        GameEngine.resetProgress();
                        // GameEngine.spawnMissile runs only when finishRound set hasMissile on a
                        // first power-stage win.
                        if (gameType == 1 && hasMissile) GameEngine.spawnMissile();
                        GameEngine.changeScreen(45);
                        GameEngine.roundOver = true;
                        // When unlockedFlag is set, the record is written again so the cleared
                        // music flag is saved.
                        if (GameEngine.unlockedFlag) saveProgress();
                        return;
                    }
                    // Skip the score count-up.
                    shownScore = resultScores[5];
                    // Setting playTime to limit + 5000 makes drawResults show every row and the
                    // total once the next tick adds its delta. The record is saved with the new
                    // total.
                    playTime = limit + 5000;
                    saveProgress();
                    return;
                } else {
                    if (shownScore >= resultScores[5] && maxScroll > 0) {
                        // Scrolling moves one text row, the font height plus 5. Up moves toward 0
                        // while the offset is negative; down moves toward -2 * maxScroll, because
                        // -maxScroll << 1 parses as (-maxScroll) << 1.
                        int step = bodyFont.height() + 5;
                        if (GameEngine.keyPressed(256)) {
                            if (scrollOffset < 0) scrollOffset += step;
                        } else if (GameEngine.keyPressed(128) && scrollOffset > -maxScroll << 1) scrollOffset -= step;
                    }
                }
            } else {
                // After a loss, the confirm keys go to screen 100. Key 2097152 goes to screen 19
                // in type 3 and to screen 45 otherwise.
                if (GameEngine.keyPressed(4194304) || GameEngine.keyPressed(16777216) || GameEngine.keyPressed(32768)) GameEngine.changeScreen(100);
                else if (GameEngine.keyPressed(2097152)) {
                    if (gameType == 3) GameEngine.changeScreen(19);
                    else {
                        GameEngine.resetFlags();
                        GameEngine.changeScreen(45);
                        GameEngine.roundOver = true;
                    }
                }
                return;
            }
            return;
        }
        // ---- gameplay frame ----
        for (int index = 0; index < 8; index++) segmentObjectCounts[index] = 0;
        int sideA = 0;
        int sideB = 0;

        // step effects
        for (int index = effectCount - 1; index >= 0; index--) {
            Trail trail;
            (trail = effects[index]).update();
            if (trail.stopped && trail.fresh) removeEffectAt(index);
        }
        // step sprites
        for (int index = 0; index < spriteCount; index++) {
            sprites[index].tick(delta);
        }
        // rank sort (only while racing)
        if (mode != 3) {
            int previousRank = player.rank;
            for (int index = 0; index < objectCount + 1 && racers[index] != null; index++) {
                Car car;
                (car = racers[index]).rank = 1;
                for (int other = 0; other < objectCount + 1; other++) {
                    if (index != other) {
                        Car otherCar;
                        if ((otherCar = racers[other]) != null && otherCar.lap <= car.lap) {
                            if (otherCar.lap == car.lap && (otherCar.trackIndex > car.trackIndex || otherCar.trackIndex == car.trackIndex && otherCar.remaining < car.remaining)) car.rank++;
                        } else car.rank++;
                    }
                }
                // Cars with equal keys get the same rank, and the later one overwrites the
                // rankOrder entry.
                rankOrder[car.rank - 1] = index;
            }
            // The rank text is rebuilt only when the player's place changes.
            if (previousRank != player.rank) setRankStatus(player.rank);
        }
        // distance to the first rival close to the player, or -1
        int rivalDistance;
        // Finds the first racer in slot order that is on the player's segment or the one before
        // it, within player.size sideways, and at most 49152 away by MathUtils.distance. Its
        // distance, not its index, goes into targetIndex, and a match sets 512 in player.hitFlags.
        int rivalIndex = 0;
        while (true) {
            Car rival;
            if (rivalIndex >= objectCount + 1 || (rival = racers[rivalIndex]) == null) {
                rivalDistance = -1;
                break;
            }
            int dist;
            if (rival != player && (rival.trackIndex == player.trackIndex || rival.trackIndex == GameObject.prevIndex(player.trackIndex)) && Math.abs(rival.offset - player.offset) <= player.size && (dist = MathUtils.distance(player, rival)) <= 49152) {
                rivalDistance = dist;
                break;
            }
            rivalIndex++;
        }
        targetIndex = rivalDistance;
        if (targetIndex != -1) player.hitFlags |= 512;
        // collisions for racers near the player
        Car racer;
        // Only racers from 6 segments behind the camera segment to 8 ahead are checked, and the
        // window wraps. With 100 track points, segment 3 gives lo -3, so indexes 96 and up also
        // count. Segment 95 gives hi 103 and wrap 4, so indexes 0 to 4 count.
        for (int index = 0; index < objectCount + 1 && (racer = racers[index]) != null; index++) {
            int inWindow = 0;
            int hi = segment + 8;
            int lo = segment - 6;

            if (racer.trackIndex >= lo && racer.trackIndex <= hi) inWindow = 1;
            else if (lo < 0) {
                int wrap = lo + trackPoints.length;
                if (racer.trackIndex >= wrap) inWindow = 1;
            } else if (hi >= trackPoints.length - 1) {
                int wrap = hi - (trackPoints.length - 1);
                if (racer.trackIndex >= 0 && racer.trackIndex <= wrap) inWindow = 1;
            }
            // Each visible pair of racers is tested once, because inner starts after index. Then
            // every visible sprite that is not itself kind 7, 9 or 10 is tested against racers of
            // those kinds, and those racers check the markers they pass.
            if (inWindow != 0 && racer.visible) {
                Car other;
                for (int inner = index + 1; inner < racers.length && (other = racers[inner]) != null; inner++) {
                    if (other.visible) racer.collidesWith(other);
                }
                for (int inner = 0; inner < spriteCount; inner++) {
                    GameObject entity;
                    if ((entity = sprites[inner]).kind != 7 && entity.kind != 9 && entity.kind != 10 && (racer.kind == 9 || racer.kind == 10 || racer.kind == 7) && entity.visible) entity.collidesWith(racer);
                }
                if (racer.kind == 7 || racer.kind == 9 || racer.kind == 10) racer.checkMarkers();
            }
        }
        // camera placement behind the player
        segment = player.trackIndex - 1;
        if (segment < 0) {
            segment += trackPoints.length - 1;
        }
        covered = false;
        if (trackHeights[segment] == 1 || trackHeights[segment] == 11) covered = true;
        zoom = 36;
        heading = player.heading;
        // The camera sits 36 units behind the player along its heading and 30720 above its height,
        // which is 30 on the 1024 scale used for heights.
        int camX = player.posX - zoom * MathUtils.sin(heading);
        int camAngle = player.height + 30720;
        int camY = player.posY + zoom * MathUtils.cos(heading);

        // During the countdown the camera starts raised by (timer / 67) << 10; 3200 gives 47 << 10
        // = 48128, which shrinks to 0 as the timer runs out. Afterwards camTilt moves 256 per tick
        // against each change of height, up to 2048 either way. It eases back to 0 when the height
        // holds steady.
        if (mode == 1) {
            camTilt = timer / 67 << 10;
            if (camTilt < 0) camTilt = 0;
        } else if (lastHeading < camAngle) {
            camTilt -= 256;
            if (camTilt < -2048) camTilt = -2048;
        } else if (lastHeading > camAngle) {
            camTilt += 256;
            if (camTilt > 2048) camTilt = 2048;
        } else if (camTilt > 0) camTilt -= 256;
        else if (camTilt < 0) camTilt += 256;
        lastHeading = camAngle;
        cameraX = camX;
        cameraZ = camY;
        cameraY = camAngle + camTilt;
        // Cached for paint, which projects the road with the same rotation.
        cosCamera = MathUtils.cos(heading);
        sinCamera = MathUtils.sin(heading);

        // project sprites near the camera
        for (int index = 0; index < spriteCount; index++) {
            GameObject entity;
            // Sprites from the camera segment to 7 segments ahead are projected, counting the
            // wrap. The first test catches sprites past the wrap point: with 100 points and
            // segment 97, index 5 gives 5 + 2 = 7 < 8.
            if ((entity = sprites[index]).trackIndex + (trackPoints.length - 1 - segment) < 8 || entity.trackIndex < segment + 8 && entity.trackIndex >= segment) {
                int dx = entity.posX - cameraX;
                int dz = cameraZ - entity.posY;
                // screenXRaw is the sideways offset in camera space and phase is the depth. Depth
                // is clamped to at least 1024 so the divisions stay bounded. The player's depth is
                // fixed at zoom << 10.
                int screenXRaw = dx * MathUtils.cos(heading) - dz * MathUtils.sin(heading) >> 10;

                if (entity == player) entity.phase = zoom << 10;
                else {
                    entity.phase = dx * MathUtils.sin(heading) + dz * MathUtils.cos(heading) >> 10;
                    if (entity.phase < 1024) entity.phase = 1024;
                }

                int dy = cameraY - entity.elevation;
                // Perspective projection with scale factors 150 across and 140 down. A sideways
                // offset of 2048 at depth 4096 lands 75 pixels right of centerX.
                entity.screenX = screenXRaw * 150 / entity.phase + Constants.centerX;
                entity.screenY = dy * 140 / entity.phase + Constants.centerY;
                int slotIndex;

                // The draw slot is the segment distance ahead minus one, clamped to 0. An object k
                // segments ahead goes to slot k - 1, so it is drawn in the pass for segment + k -
                // 1; k = 0 also uses slot 0.
                if ((slotIndex = entity.trackIndex - segment) < 0) {
                    slotIndex += trackPoints.length - 1;
                }

                if (--slotIndex < 0) {
                    slotIndex = 0;
                }

                // insert into the segment's draw list, farthest first
                {
                    byte count = segmentObjectCounts[slotIndex];

                    placeBlock: {
                        // Objects of kind above 5 are inserted by descending phase, so farther
                        // ones draw first; a list with depths 5000 and 3000 receives 4000 at
                        // position 1. Kinds 0 to 5, and objects nearer than everything listed, are
                        // appended at the end.
                        if (entity.kind > 5) {
                            for (int inner = 0; inner < count; inner++) {
                                if (entity.phase > visibleObjects[slotIndex][inner].phase) {
                                    System.arraycopy(visibleObjects[slotIndex], inner, visibleObjects[slotIndex], inner + 1, count - inner);
                                    visibleObjects[slotIndex][inner] = entity;
                                    segmentObjectCounts[slotIndex]++;
                                    break placeBlock;
                                }
                            }
                        }
                        visibleObjects[slotIndex][segmentObjectCounts[slotIndex]++] = entity;
                    }
                }
                entity.updateEffects();
            }
        }
        // start countdown and its sound
        if (timerActive) {
            if (timer <= 0) {
                timerActive = false;
                startSoundIndex = MathUtils.nextRandomAbs(2);

                if (Constants.soundIds[startSoundIndex] != 0) {
                    GameEngine.playSound(Constants.soundIds[startSoundIndex], true);
                } else {
                    GameEngine.playSound(184549870, true);
                }
            }
            timer -= delta;
        }
        // mode timers / states
        if (mode == 1) {
            // The end of the countdown starts racing: running goes false, the camera drops to its
            // normal height and mode becomes 0.
            if (timer <= 0) {
                running = false;
                camTilt = 0;
                timer = 0;
                mode = 0;
            }
        } else if (mode == 2) {
            // Mode 2 returns to racing once the player's lap count is above 0.
            if (player.lap > 0) {
                crashed = false;
                mode = 0;
            }
        } else if (mode == 3) {
            // After the finish the timer keeps counting down from 5000; once it reaches 0, the
            // speed figures below are skipped.
            timer -= delta;
            if (timer <= 0) return;
        }
        // A player.speed of 12288 gives 200, the same figure the top bar shows (12288 * 200 / 12
        // >> 10 = 200).
        speed = Math.abs(player.speed * 200 / 12288);
        if (mode == 0) {
            tickCount++;
            distanceTravelled += speed;
            frameCount++;
            // With lapCount 3 the round finishes when the player's lap reaches 4; a lapCount of -1
            // or 0 never triggers this.
            if (lapCount > 0 && player.lap >= lapCount + 1) finishRound();
        }
    }

    // ---- save data ----
    public static void saveProgress() {
        // Packs score, ratings and settings into one record of 4n + 8 bytes for n levels. For n =
        // 5 that is 28 bytes: 0 to 3 the score high byte first, 4 to 8 stars, 9 to 13 medals, 14
        // completedMask, 15 extraFlag, 16 to 20 attempts, 21 to 25 unlockFlags, 26 saveVersion and
        // 27 the settings byte. initTables reads the same order.
        int index = 0;
        byte[] data;
        data = new byte[4 + (starRatings.length << 1) + 2 + 2 + attempts.length + unlockFlags.length];
        // index advances once per score byte, so the rating loops start at 4.
        index++;
        data[0] = (byte) (totalScore >> 24);
        index++;
        data[1] = (byte) (totalScore >> 16);
        index++;
        data[2] = (byte) (totalScore >> 8);
        index++;
        data[3] = (byte) totalScore;
        for (int index2 = 0; index2 < starRatings.length; index2++) {
            data[index++] = starRatings[index2];
        }
        for (int index2 = 0; index2 < medalRatings.length; index2++) {
            data[index++] = medalRatings[index2];
        }
        data[index++] = completedMask;
        data[index++] = extraFlag;
        for (int index2 = 0; index2 < attempts.length; index2++) {
            data[index++] = attempts[index2];
        }
        for (int index2 = 0; index2 < unlockFlags.length; index2++) {
            data[index++] = unlockFlags[index2];
        }
        data[index++] = saveVersion;
        // Settings byte: 1 is set when sound is off and 2 when music is off.
        byte flags = (byte) (GameEngine.soundEnabled ? 0 : 1);
        if (!GameEngine.musicEnabled) flags |= 2;
        data[index] = flags;
        GameEngine.writeRecord(1, 1, data);
    }

    // Nearest opponent in the current rank order, or -1.
    public final int findChaseTarget() {
        int result = -1;
        // A leader scans from last place up to second place for a racer whose MathUtils.trackGap
        // to the player is 1 to 7. Any other player starts the scan at its own place and walks
        // toward the leader, returning -1 at an unfilled entry. The result is an index into
        // racers.
        if (player.rank < 2) {
            for (int index = objectCount; index > 0; index--) {
                int dist;
                if ((dist = MathUtils.trackGap(racers[rankOrder[index]], player, false)) < 8 && dist > 0) return rankOrder[index];
            }
            return result;
        }
        for (int index = player.rank - 1; index >= 0; index--) {
            if (rankOrder[index] == -1) {
                result = -1;
                break;
            }
            int dist;
            if ((dist = MathUtils.trackGap(racers[rankOrder[index]], player, false)) < 8 && dist > 0) {
                result = rankOrder[index];
                break;
            }
        }
        return result;
    }

    public final int findTargetFor(int index) {
        // index is a place in rankOrder, 0 for the leader. The first two places search from last
        // place upward for a racer whose trackGap from theirs is 1 to 7. Other places return the
        // racer two places ahead: index 4, fifth place, returns rankOrder[2], the third-placed
        // racer.
        if (index < 2) {
            int result = -1;
            for (int other = objectCount; other > 0; other--) {
                int dist;
                if ((dist = MathUtils.trackGap(racers[rankOrder[other]], racers[rankOrder[index]], false)) < 8 && dist > 0) {
                    result = rankOrder[other];
                    break;
                }
            }
            return result;
        }
        return rankOrder[index - 2];
    }

    // End of round: decide the result, update records and scores.
    public final void finishRound() {
        // Mode 3 with timer 5000 starts the results sequence in updateFrame and paint.
        mode = 3;
        GameEngine.setSoftKeyLabels(0);
        crashed = true;
        timer = 5000;
        victory = false;
        scrollOffset = 0;

        // Power stages (type 1) need a top-three place and powerLevel at least column 12 of the
        // level record. Boss stages (type 2) need the boss at 0 health and set the stage's bit in
        // completedMask. Types 0 and 3 need a top-three place, and only type 0 stores a rating.
        if (gameType != 0 && gameType != 3) {
            if (gameType == 1) {
                if (player.rank <= 3 && powerLevel >= Levels.levelRecords[GameEngine.currentLevel][12]) {
                    victory = true;
                    int rating = 0;

                    // Ratings are 5, 2 and 1 for first, second and third; only a better rating
                    // replaces the stored one.
                    if (player.rank == 3) rating = 1;
                    else if (player.rank == 2) rating = 2;
                    else if (player.rank == 1) rating = 5;

                    if (medalRatings[GameEngine.currentLevel] < rating) medalRatings[GameEngine.currentLevel] = (byte) rating;
                }
            } else if (gameType == 2) {
                if (boss.health <= 0) {
                    victory = true;
                    completedMask |= 1 << GameEngine.currentLevel;
                }
                // Cleared so the boss win or lose message waits until updateFrame sets hintTimer
                // to 10000 at 3000 ms of playTime.
                hintTimer = 0;
            }
        } else if (player.rank <= 3) {
            victory = true;
            if (gameType == 0) {
                int rating = 0;

                if (player.rank == 3) rating = 1;
                else if (player.rank == 2) rating = 2;
                else if (player.rank == 1) rating = 5;

                if (starRatings[GameEngine.currentLevel] < rating) starRatings[GameEngine.currentLevel] = (byte) rating;
            }
        }

        if (victory && gameType != 3) {
            // Entries: 0 the base award from the level record (column 7 in boss stages, columns 3
            // to 5 for first to third place otherwise); 1 the power and combo bonus; 2 hits; 3
            // time; 4 the negated distance penalty; 5 their sum; 6 the running total.
            resultScores = new int[7];
            if (gameType == 2) resultScores[0] = Levels.levelRecords[GameEngine.currentLevel][7];
            else resultScores[0] = Levels.levelRecords[GameEngine.currentLevel][3 + player.rank - 1];

            // Example: powerLevel 300 and 2 combos give 150 + 200 = 350.
            resultScores[1] = powerLevel / 2 + 100 * comboCount;
            resultScores[2] = hitBonus;
            resultScores[3] = timeBonus;
            resultScores[4] = -distancePenalty;
            resultScores[5] = resultScores[0] + resultScores[1] + resultScores[2] + resultScores[3] + resultScores[4];
            // Entry 6 shows the old total first; drawResults swaps in the new total once the
            // count-up finishes.
            resultScores[6] = totalScore;

            int previousTotal = totalScore;
            int newTotal = totalScore += resultScores[5];

            // first level whose score threshold was just crossed
            int stage = 1;
            while (stage < Levels.levelCount) {
                if (newTotal < Levels.levelRecords[stage][2] || previousTotal >= Levels.levelRecords[stage][2]) {
                    stage++;
                    continue;
                }
                if (!GameEngine.flags[2] || GameEngine.bonusValue <= 0 || GameEngine.bonusTimer * 3 < GameEngine.bonusValue) {
                    checkpointReached = true;
                    checkpointIndex = stage;
                }
                break;
            }

            if (gameType == 0 || gameType == 1) {
                // The first win of a stage in type 0 or 1 sets bit 1 << gameType in its
                // unlockFlags. A first power-stage win also grants that stage's weapon and wraps
                // its name for display.
                if ((unlockFlags[GameEngine.currentLevel] & 1 << gameType) == 0) {
                    weaponUnlocked = true;
                    unlockFlags[GameEngine.currentLevel] = (byte) (unlockFlags[GameEngine.currentLevel] | 1 << gameType);
                    if (gameType == 1) {
                        hasMissile = true;
                        missileSlot = GameEngine.currentLevel;
                        GameEngine.missileIcon = GameEngine.largeFont.wrapText(GameEngine.getString(Constants.weaponIds[missileSlot]), GameEngine.screenWidth - 12 - (GameEngine.hudPadding << 2));
                    }
                }
            }
            // Car records hold score thresholds in columns 6, 7 and 8. The first car whose
            // threshold the new total just crossed is flagged, scanning from index 1 for column 6
            // and from 0 for columns 7 and 8.
            for (int index = 1; index < Levels.carCount; index++) {
                if (newTotal >= Levels.carRecords[index][6] && previousTotal < Levels.carRecords[index][6]) {
                    markerCrossed = true;
                    markerIndex = index;
                    break;
                }
            }
            for (int index = 0; index < Levels.carCount; index++) {
                if (newTotal >= Levels.carRecords[index][7] && previousTotal < Levels.carRecords[index][7]) {
                    bonusCrossed = true;
                    bonusIndex = index;
                    break;
                } else if (newTotal >= Levels.carRecords[index][8] && previousTotal < Levels.carRecords[index][8]) {
                    bonusCrossed = true;
                    bonusIndex = index;
                    break;
                }
            }

            // A large distance penalty can push the total below 0, so it is clamped. playTime
            // restarts at 0 so the result screen begins with its banner.
            if (totalScore < 0) totalScore = 0;
            shownScore = 0;
            playTime = 0;
        }

        // All sounds stop before the win or loss sound starts.
        GameEngine.stopAllSounds();
        if (victory) GameEngine.playSound(184549874, false);
        else GameEngine.playSound(184549749, false);
    }

    // ---- rendering ----
    public final void paint(Graphics graphics) {
        // Counts paint calls; tests of frameTick % 6 < 3 are true on three of every six frames.
        if (frameTick++ >= Integer.MAX_VALUE) frameTick = 0;
        // While shakeFrames is positive, the whole frame shifts 3 pixels on odd counts, except in
        // engine state 30.
        if (shakeFrames > 0 && GameEngine.state != 30) {
            graphics.translate((shakeFrames & 1) * 3, 0);
            shakeFrames--;
        }
        // The 3D view is clipped to start below the 20-pixel top bar.
        graphics.setClip(0, 20, GameEngine.screenWidth, Constants.hudClipTop);
        graphics.setColor(backgroundColor);
        graphics.fillRect(0, 20, GameEngine.screenWidth, Constants.hudClipBottom - 20);
        // sky horizon
        int horizonY = 20;
        // A sky image shorter than 140 pixels is placed so its bottom stays at y 160, and the gap
        // above is filled with the sky colour; a height of 100 puts it at y 60.
        if (skyLayer.getHeight2() < 140) {
            horizonY = 20 + (140 - skyLayer.getHeight2());
            graphics.setColor(Constants.skyColors[theme]);
            graphics.fillRect(0, 20, GameEngine.screenWidth, horizonY - 20);
        }
        drawHorizon(graphics, skyLayer, horizonY, GameEngine.screenWidth);
        // The ground image's bottom follows the camera height. cameraY 30720, the player at height
        // 0 with no tilt, gives 160 + ((30 - 30 + 16) >> 2) = 164.
        int groundY = 160 + ((cameraY >> 10) - 30 + 16 >> 2);
        graphics.setColor(backgroundColor);
        graphics.fillRect(0, groundY, GameEngine.screenWidth, Constants.hudClipBottom - groundY);
        drawHorizon(graphics, groundLayer, groundY - groundLayer.getHeight2(), GameEngine.screenWidth << 1);

        // hit shake
        if ((player.hitFlags & 2) != 0) flashTimer = 3;
        if (flashTimer > 0 && flashTimer-- > 0) {
            if (shakeOffset < 0) shakeOffset = 2;
            else shakeOffset = -2;
        } else shakeOffset = 0;
        if (GameEngine.state == 30) shakeOffset = 0;

        int prevLeftX = 0;
        int prevRightX = 0;
        int prevScreenY = 0;
        int segStart;
        int segIter = segStart = segment + 8;
        // The road is drawn from 8 segments ahead back toward the camera. depthCutoff starts at
        // 20480 only to enter the loop, then holds the last row's depth, so drawing stops after
        // the first row nearer than 20480. Each row after the first fills a ground band and a road
        // wedge from the previous, farther row down to this one.
        int depthCutoff = 20480;
        while (depthCutoff >> 10 >= 20) {
            int wrapped = segIter;
            // Segment indexes wrap with period trackPoints.length - 1 in both directions.
            if (segIter >= trackPoints.length - 1) wrapped -= trackPoints.length - 1;
            if (wrapped < 0) wrapped += trackPoints.length - 1;

            int dx = trackPoints[wrapped][0] - cameraX;
            int dz = cameraZ - trackPoints[wrapped][1];
            int dy = cameraY - (trackHeights[wrapped] << 10);
            // Same projection as the sprites in updateFrame: rotate by the camera angle, clamp the
            // depth to 1024, scale by 150 and 140, then centre. The edges are the centre point
            // plus or minus half the width on the 1024 scale.
            int rx = dx * cosCamera - dz * sinCamera >> 10;
            if ((depthCutoff = dx * sinCamera + dz * cosCamera >> 10) < 1024) depthCutoff = 1024;
            int leftX = rx - (trackWidths[wrapped] << 10 >> 1);
            int rightX = rx + (trackWidths[wrapped] << 10 >> 1);
            int leftScreen = leftX * 150 / depthCutoff + Constants.centerX + shakeOffset;
            int rightScreen = rightX * 150 / depthCutoff + Constants.centerX + shakeOffset;
            int screenYSeg = dy * 140 / depthCutoff + Constants.centerY;

            if (segIter != segStart) {
                // ground band and road strip between this row and the previous one
                if (leftScreen < GameEngine.screenWidth && rightScreen >= 0) {
                    graphics.setColor(backgroundColor);
                    graphics.fillRect(0, prevScreenY, GameEngine.screenWidth, screenYSeg - prevScreenY);
                }
                if (prevScreenY < Constants.hudClipBottom) {
                    graphics.setColor(Constants.horizonColors[theme]);
                    MathUtils.fillWedge(graphics, prevLeftX, prevRightX, prevScreenY, leftScreen, rightScreen, screenYSeg);
                }
            }
            prevLeftX = leftScreen;
            prevRightX = rightScreen;
            prevScreenY = screenYSeg;
            segIter--;
        }

        int startSeg = segStart;
        // A second pass, far to near, draws objects segment by segment, skipping the farthest
        // segment. For each it draws the map objects (except on the camera segment), then the
        // sorted draw list for that distance, so nearer segments overdraw farther ones.
        for (int index = startSeg; index >= segment; index--) {
            int wrapped = index;
            if (index >= trackPoints.length - 1) wrapped -= trackPoints.length - 1;
            int dx = trackPoints[wrapped][0] - cameraX, dz = cameraZ - trackPoints[wrapped][1];
            int dy = cameraY - (trackHeights[wrapped] << 10), rx = dx * cosCamera - dz * sinCamera >> 10, depth;
            if ((depth = dx * sinCamera + dz * cosCamera >> 10) < 1024) depth = 1024;
            int leftX = rx - (trackWidths[wrapped] << 10 >> 1), leftScreen = leftX * 150 / depth + Constants.centerX + shakeOffset;
            int screenYSeg = dy * 140 / depth + Constants.centerY;
            // Map markers sit at the depth of a point a quarter of the way to the next point but
            // use this point's height. wrapped + 1 stays inside the array because indexes wrap at
            // length - 1.
            int midX = trackPoints[wrapped][0] + (trackPoints[wrapped + 1][0] - trackPoints[wrapped][0] >> 2);
            int midZ = trackPoints[wrapped][1] + (trackPoints[wrapped + 1][1] - trackPoints[wrapped][1] >> 2);
            int mdx = midX - cameraX, mdz = cameraZ - midZ, midDepth;
            if ((midDepth = mdx * sinCamera + mdz * cosCamera >> 10) < 1024) midDepth = 1024;
            int midY = dy * 140 / midDepth + Constants.centerY;
            if (index != startSeg) {
                if (index != segment) {
                    // map objects
                    for (int k = 0; k < segmentObjects[wrapped].length; k++) {
                        if (segmentObjects[wrapped][k] != null) {
                            if (segmentObjects[wrapped][k].kind != 9 && segmentObjects[wrapped][k].kind != 10) {
                                // Scenery models receive the left road edge, the row y and how
                                // many segments they are from the farthest row.
                                if (segmentObjects[wrapped][k].kind == 17) segmentObjects[wrapped][k].draw(graphics, leftScreen, screenYSeg, startSeg - index);
                                else if (segmentObjects[wrapped][k].kind == 11 || segmentObjects[wrapped][k].kind == 12 || segmentObjects[wrapped][k].kind == 13 || segmentObjects[wrapped][k].kind == 14 || segmentObjects[wrapped][k].kind == 16 || segmentObjects[wrapped][k].kind == 15 || segmentObjects[wrapped][k].kind == 18) {
                                    Marker marker;
                                    // Layer 0 markers sit extra units left of the centre line and
                                    // the others sit to the right. The size 3686400 / depth equals
                                    // 100 at the player's depth of 36864, so it is a percentage of
                                    // the size at the player.
                                    int layer = (marker = (Marker) segmentObjects[wrapped][k]).layer, offs = marker.extra << 10;
                                    int mx = (layer == 0 ? rx - offs : rx + offs) * 150 / depth + Constants.centerX + shakeOffset;

                                    // Kind 18 markers are not animated here and are skipped while
                                    // finishing, because the loop below draws them at their owner.
                                    if (segmentObjects[wrapped][k].kind != 18) marker.animation.advance(100);
                                    if (segmentObjects[wrapped][k].kind != 18 || !marker.finishing) marker.draw(graphics, mx, midY, 3686400 / depth);
                                }
                            } else {
                                // racers placed on the map join the race when first reached
                                WeaponRacer weapon;
                                // A racer with state -1 joins the first time its segment is drawn.
                                // It is placed there at sideways offset 15 for an even random
                                // value or -15 otherwise, with a start speed from column 10 of the
                                // level record on the 1024 scale. It is then added, with its seven
                                // weapons, to racers and the sprite list.
                                if ((weapon = (WeaponRacer) segmentObjects[wrapped][k]).state == -1) {
                                    weapon.state = 0;
                                    weapon.setPosition(wrapped, GameEngine.random.nextInt() % 2 == 0 ? 15 : -15);
                                    weapon.speed = Levels.levelRecords[GameEngine.currentLevel][10] << 10;
                                    addActor(weapon);
                                    for (int index2 = 0; index2 < 7; index2++) {
                                        addEntity(weapon.weapons[index2]);
                                    }
                                }
                            }
                        }
                    }
                }
                {
                    int objIndex;
                    // The slot index - segment runs 0 to 7 here. The player is drawn with
                    // drawSimple, kind 3 objects are skipped, and the rest are scaled by 3686400 /
                    // phase as the markers are.
                    if ((objIndex = index - segment) < segmentObjectCounts.length) {
                        for (int k = 0; k < segmentObjectCounts[objIndex]; k++) {
                            GameObject obj;
                            if ((obj = visibleObjects[objIndex][k]) == player) {
                                obj.drawSimple(graphics, shakeOffset);
                            } else if (obj.kind != 3) {
                                int scaleDepth = 3686400 / obj.phase;
                                obj.draw(graphics, shakeOffset, 0, scaleDepth);
                            }
                        }
                    }
                }
                // A weapon draw held back by Unit is done on the nearest segment pass, after
                // everything else in the loop, so it appears on top.
                if (index == segment && Unit.pendingDraw) {
                    Unit.pendingParent.weapons[Unit.pendingParent.activeWeapon].draw(graphics, Unit.savedX, Unit.savedY, Unit.savedZoom);
                    Unit.pendingDraw = false;
                }
            }
        }
        // finish markers that follow their owner
        for (int index = segStart - 4; index >= segment - 8; index--) {
            // Covers segments from 4 before the farthest row to 8 behind the camera. x uses the
            // owner's projected depth. The size is the player's depth relative to this depth times
            // 100, so an owner level with the player gets 100.
            int wrapped = index;
            if (index >= trackPoints.length - 1) wrapped -= trackPoints.length - 1;
            if (wrapped < 0) wrapped += trackPoints.length - 1;
            for (int k = 0; k < segmentObjects[wrapped].length; k++) {
                Marker marker;
                if (segmentObjects[wrapped][k] != null && segmentObjects[wrapped][k].kind == 18 && (marker = (Marker) segmentObjects[wrapped][k]).finishing) {
                    int ownerX = marker.owner.posX, ownerY = marker.owner.posY;
                    int dx = ownerX - cameraX, dz = cameraZ - ownerY, dy = cameraY - (trackHeights[wrapped] << 10), rx = dx * cosCamera - dz * sinCamera >> 10;
                    int depthY, ys, xs;
                    if ((depthY = dx * sinCamera + dz * cosCamera >> 10) < 1024) depthY = 1024;
                    ys = dy * 140 / depthY + Constants.centerY;
                    xs = rx * 150 / marker.owner.phase + Constants.centerX + shakeOffset;
                    marker.animation.advance(100);
                    marker.draw(graphics, xs, ys, player.phase * 100 / depthY);
                }
            }
        }
        // mark the markers of the segment behind the camera
        {
            // The segment just behind the camera is taken modulo segmentObjects.length, and its
            // markers are set playing.
            int pIndex = (segment + segmentObjects.length - 1) % segmentObjects.length;
            for (int k = 0; k < segmentObjects[pIndex].length; k++) {
                if (segmentObjects[pIndex][k] != null && (segmentObjects[pIndex][k].kind == 11 || segmentObjects[pIndex][k].kind == 12 || segmentObjects[pIndex][k].kind == 13 || segmentObjects[pIndex][k].kind == 14 || segmentObjects[pIndex][k].kind == 15 || segmentObjects[pIndex][k].kind == 16 || segmentObjects[pIndex][k].kind == 18)) ((Marker) segmentObjects[pIndex][k]).playing = true;
            }
        }
        // effects
        for (int index = effectCount - 1; index >= 0; index--) {
            effects[index].draw(graphics);
        }
        // Only one floating message shows, with warning before cheer before fail, blinking three
        // frames of six above the player. With zoom 36, hintSize is 36864 / 36 / 10 = 102 and the
        // text sits 102 * 45 / 100 + 5 = 50 pixels above the player.
        if (messageTimer > 0 && messageTimer % 6 < 3) {
            int hintSize = 36864 / zoom / 10, hintOffset = 0, texty = hintSize * 45 / 100 + 5;
            if (showWarning) GameEngine.font.drawText(graphics, warningText, player.screenX, player.screenY - texty, 33);
            else if (showCheer) GameEngine.font.drawText(graphics, cheerText, player.screenX, player.screenY - texty, 33);
            else if (showFail) GameEngine.font.drawText(graphics, failText, player.screenX, player.screenY - texty, 33);
        }
        // messageTimer drops once per frame; while part 2 is firing, every message is cleared at
        // once.
        if (!player.parts[2].firing && messageTimer > 0) messageTimer--;
        else {
            showFail = false;
            showCheer = false;
            showWarning = false;
            messageTimer = 0;
        }
        if (raining && !covered) MathUtils.drawRain(graphics);
        // power meter
        if (gameType == 1) {
            int barHeight;
            // The fill is powerLevel as a share of the stage target in column 12, capped at 126
            // pixels; power 200 of a 400 target gives 63. The icon rides at the top of the fill
            // and blinks once the target is reached.
            if ((barHeight = powerLevel * 126 / Levels.levelRecords[GameEngine.currentLevel][12]) > 126) barHeight = 126;
            graphics.setColor(9640192);
            graphics.fillRect(GameEngine.screenWidth - 10 - 5, (GameEngine.screenHeight - 128) / 2, 5, 128);
            graphics.setColor(6361345);
            graphics.fillRect(GameEngine.screenWidth - 10 - 4, (GameEngine.screenHeight - 128) / 2 + 1, 3, 126);
            if (barHeight > 0) {
                graphics.setColor(16758784);
                graphics.fillRect(GameEngine.screenWidth - 10 - 4, GameEngine.screenHeight - (GameEngine.screenHeight - 128) / 2 - barHeight - 1, 3, barHeight);
            }
            if (powerLevel < Levels.levelRecords[GameEngine.currentLevel][12] || frameTick % 6 < 3) {
                meterIcon.draw(graphics, GameEngine.screenWidth - 10 - 4 - meterIcon.getWidth2(), GameEngine.screenHeight - (GameEngine.screenHeight - 128) / 2 - barHeight - 1 - meterIcon.getHeight2());
            }
        }
        // During the countdown a band shows whole seconds left (3200 shows 3) and the go text in
        // the final second.
        if (mode == 1) {
            if (timer > 0) {
                graphics.setColor(16411136);
                graphics.fillRect(0, (GameEngine.screenHeight - bodyFont.height()) / 2 - 1, GameEngine.screenWidth, bodyFont.height() + 2);
                if (timer / 1000 > 0) bodyFont.drawText(graphics, "" + timer / 1000, GameEngine.screenWidth >> 1, GameEngine.screenHeight >> 1, 3);
                else bodyFont.drawText(graphics, goText, GameEngine.screenWidth >> 1, GameEngine.screenHeight >> 1, 3);
            }
        }
        // The boss bar shows only in boss stages outside the results, and only once initialized
        // and loadingScreen are both false.
        if (gameType == 2 && !initialized && !loadingScreen && mode != 3) drawBossHealth(graphics);
        graphics.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
        // low-health red border blink
        if (player.healthPercent < 10 && frameTick % 6 < 3) {
            graphics.setClip(0, 20, GameEngine.screenWidth, GameEngine.screenHeight - 20 - 20);
            graphics.setColor(16711680);
            graphics.drawRect(0, 20, GameEngine.screenWidth - 1, GameEngine.screenHeight - 20 - 20 - 1);
            graphics.setColor(16737352);
            graphics.drawRect(2, 22, GameEngine.screenWidth - 5, GameEngine.screenHeight - 20 - 20 - 5);
        }
        graphics.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
        // HUD text
        if (redrawHud) {
            int margin = GameEngine.screenHeight >> 6;
            graphics.setColor(Constants.skyColors[theme]);
            graphics.fillRect(0, 0, GameEngine.screenWidth, 20);
            graphics.setColor(5000268);
            graphics.drawLine(0, 19, GameEngine.screenWidth, 19);
            bodyFont.drawText(graphics, rankText.toString(), margin, margin, 20);
            bodyFont.drawText(graphics, lapText.toString(), GameEngine.screenWidth - margin, margin, 24);
            int speedValue = player.speed * 200 / 12 >> 10;
            speedText.delete(0, speedText.length());
            speedText.append(speedValue).append(" ").append(speedUnit);
            bodyFont.drawText(graphics, speedText.toString(), GameEngine.screenWidth >> 1, 10, 3);
        }
        // controls bar
        if (needsRepaint) drawControls(graphics);
        // Both flags are cleared after every paint, so each bar redraws only when something sets
        // its flag again.
        needsRepaint = false;
        redrawHud = false;
        // The result overlay is drawn last, over the whole frame.
        if (mode == 3) drawResults(graphics);

        // Debug output shows the title and version, plus a notice while godMode is on.
        if (Game.cheatEnabled) {
            graphics.setColor(16777215);
            graphics.drawString("" + GameEngine.gameTitle + "." + GameEngine.gameVersion, 20, 50, 20);

            if (godMode) {
                graphics.setColor(16711680);
                graphics.drawString("I am the God", GameEngine.screenWidth / 3, GameEngine.screenHeight / 5, 20);
            }
        }
    }

    // Records a slot selection (action 1) or a release (action 2) for the controls bar.
    public static void handleKey(int key, int action) {
        // A repeated release is ignored, as is a release of key -1 while slot 0 is selected and
        // the player's part 0 is in state 0. A press stores the slot, and the next controls
        // repaint handles a release.
        if (inputState == 2 && action == 2) return;
        if (key == -1 && selectedSlot == 0 && action == 2 && player.parts[0].state == 0) return;
        needsRepaint = true;
        inputState = action;
        if (action == 1) {
            selectedSlot = key;
            return;
        }
        if (inputState == 2) needsRepaint = true;
    }

    // Bottom bar: health bar and slot icons.
    private void drawControls(Graphics graphics) {
        graphics.setColor(Constants.hudColors[theme]);
        graphics.fillRect(0, GameEngine.screenHeight - 20, GameEngine.screenWidth, 20);
        graphics.setColor(5000268);
        graphics.drawLine(0, GameEngine.screenHeight - 20, GameEngine.screenWidth, GameEngine.screenHeight - 20);

        // The health bar is a quarter of the screen wide, set in by hudOffset from the right edge.
        // On a 176-pixel screen it is 44 wide, and 50 percent health fills 50 * 44 / 100 - 1 = 21
        // pixels in the colour for player.damageLevel.
        int barWidth = GameEngine.screenWidth >> 2;
        graphics.setColor(12344086);
        int barY = GameEngine.screenHeight - 10;
        int barX = GameEngine.screenWidth - barWidth - hudOffset;
        graphics.drawRect(barX, barY, barWidth, 4);
        graphics.setColor(Constants.healthColors[player.damageLevel]);
        graphics.fillRect(barX + 1, barY + 1, player.healthPercent * barWidth / 100 - 1, 3);
        barIcon.drawWithAnchor(graphics, GameEngine.screenWidth - hudOffset, barY - 2, 40, 0);
        // hudBar is cut into seven equal columns. Column 6 is always drawn as the base; the
        // selected slot's column is drawn over it, along with weaponCount + 1 ammo icons.
        int slotW = hudBar.getWidth2() / 7;
        int slotH = hudBar.getHeight2();
        // A release recorded by handleKey clears the selection at this repaint, and inputState
        // goes back to 0.
        if (inputState == 2) selectedSlot = -1;
        inputState = 0;
        hudBar.drawRegion(graphics, slotW * 6, slotW, slotH, 10, GameEngine.screenHeight, 36);
        if (selectedSlot != -1) {
            for (int index = 0; index < GameEngine.weaponCount + 1; index++) {
                ammoIcon.drawWithAnchor(graphics, slotW + 10 + 1 + index * ammoIcon.getWidth2(), GameEngine.screenHeight - 4, 6, 0);
            }
            hudBar.drawRegion(graphics, slotW * selectedSlot, slotW, slotH, 10, GameEngine.screenHeight, 36);
        }
        // The hint cursor shows on two frames of every four while hintVisible is set.
        if (hintVisible && (frameTick & 3) < 2) cursorImage.drawWithAnchor(graphics, GameEngine.screenWidth >> 1, GameEngine.screenHeight - 2, 33, 0);
    }

    // Result screen: banner first, then the score breakdown or the failure text.
    private void drawResults(Graphics graphics) {
        // panelWidth is a time in milliseconds: the breakdown appears after 3000, or 5000 in boss
        // stages to match limit in updateFrame. Before 3000 only the win or lose banner shows.
        int panelWidth = 3000;

        if (gameType == 2) panelWidth = 5000;
        if (playTime < 3000) {
            graphics.setColor(5138049);
            graphics.fillRect(0, GameEngine.screenHeight / 2 - titleFont.height() / 2 - 5, GameEngine.screenWidth, titleFont.height() + 10);
            GameEngine.drawBorder(graphics, GameEngine.screenHeight / 2 - titleFont.height() / 2 - 5, GameEngine.screenHeight / 2 + titleFont.height() / 2 + 5 - 1, false);
            if (victory) titleFont.drawText(graphics, winText, GameEngine.screenWidth >> 1, GameEngine.screenHeight >> 1, 3);
            else titleFont.drawText(graphics, loseText, GameEngine.screenWidth >> 1, GameEngine.screenHeight >> 1, 3);
            return;
        }
        // The panel waits while an engine dialog is open.
        if (playTime > panelWidth && !GameEngine.dialogOpen) {
            if (victory) {
                int lineStep = bodyFont.height() + 5;
                // panelTop is the panel height: nine text rows plus panelOffset. A panel taller
                // than 90 percent of the screen fills the screen. One taller than the screen plus
                // one row scrolls, with maxScroll set to half the overflow and arrows toward the
                // hidden side once the total is shown.
                int panelTop = GameEngine.panelOffset + lineStep * 9;

                graphics.setColor(0);
                if (panelTop > GameEngine.screenHeight * 9 / 10) {
                    graphics.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
                    GameEngine.drawBorder(graphics, 2, GameEngine.screenHeight - 3, false);
                } else {
                    graphics.fillRect(0, GameEngine.screenHeight / 2 - panelTop / 2, GameEngine.screenWidth, panelTop + 1);
                    GameEngine.drawBorder(graphics, GameEngine.screenHeight / 2 - panelTop / 2, GameEngine.screenHeight / 2 + panelTop / 2, false);
                }
                if (panelTop > GameEngine.screenHeight + lineStep) {
                    maxScroll = (panelTop - GameEngine.screenHeight) / 2;
                    if (scoreShown && scrollOffset < 0) GameEngine.bonusIconA.drawWithAnchor(graphics, GameEngine.screenWidth >> 1, 3, 17, 0);
                    if (scoreShown && scrollOffset > -maxScroll << 1) GameEngine.bonusIconB.drawWithAnchor(graphics, GameEngine.screenWidth >> 1, GameEngine.screenHeight - 3, 33, 0);

                    int labelX = 5;
                    // leftAlign moves the soft-key icon to the right edge; menuIcon has three
                    // columns, and the first one is drawn.
                    if (GameEngine.leftAlign) labelX = GameEngine.screenWidth - 5 - GameEngine.menuIcon.getWidth2() / 3;

                    int iconY = GameEngine.screenHeight - GameEngine.menuIcon.getHeight2() - 5;
                    GameEngine.menuIcon.drawRegion(graphics, 0, GameEngine.menuIcon.getWidth2() / 3, GameEngine.panelOffset, labelX, iconY, 20);
                    graphics.setClip(0, lineStep, GameEngine.screenWidth, (GameEngine.screenHeight / lineStep - 1) * lineStep);
                }
                // Rows 0 to 4 appear one per second after the panel opens. The total appears 5
                // seconds after the panel opens and counts up by 20 each frame; the last row shows
                // the running total the whole time.
                for (int index = 0; index < 5 && playTime >= panelWidth + index * 1000; index++) {
                    bodyFont.drawText(graphics, resultLabels[index], GameEngine.screenWidth >> 4, GameEngine.screenHeight / 2 - panelTop / 2 + lineStep * (index + 1) + maxScroll + scrollOffset, 20);
                    bodyFont.drawText(graphics, "" + resultScores[index], GameEngine.screenWidth - (GameEngine.screenWidth >> 3), GameEngine.screenHeight / 2 - panelTop / 2 + lineStep * (index + 1) + maxScroll + scrollOffset, 24);
                }
                if (playTime > panelWidth + 5000) {
                    bodyFont.drawText(graphics, resultLabels[5], GameEngine.screenWidth >> 4, GameEngine.screenHeight / 2 - panelTop / 2 + lineStep * 7 + maxScroll + scrollOffset, 20);
                    bodyFont.drawText(graphics, "" + shownScore, GameEngine.screenWidth - (GameEngine.screenWidth >> 3), GameEngine.screenHeight / 2 - panelTop / 2 + lineStep * 7 + maxScroll + scrollOffset, 24);
                    if (shownScore < resultScores[5]) {
                        shownScore += 20;
                        // When counting starts on a scrolling panel, the view jumps to the bottom
                        // by stepping one row at a time to -2 * maxScroll or below.
                        if (maxScroll > 0 && scrollOffset == 0) {
                            while (scrollOffset > -maxScroll << 1) {
                                scrollOffset -= lineStep;
                            }
                        }
                    }
                }
                bodyFont.drawText(graphics, resultLabels[6], GameEngine.screenWidth >> 4, GameEngine.screenHeight / 2 - panelTop / 2 + (lineStep << 3) + maxScroll + scrollOffset, 20);
                bodyFont.drawText(graphics, "" + resultScores[6], GameEngine.screenWidth - (GameEngine.screenWidth >> 3), GameEngine.screenHeight / 2 - panelTop / 2 + (lineStep << 3) + maxScroll + scrollOffset, 24);
                // Once counted up, the shown total is clamped to the exact sum and the last row
                // switches to the new total. The record is saved once, guarded by scoreShown.
                if (shownScore >= resultScores[5]) {
                    resultScores[6] = totalScore;
                    shownScore = resultScores[5];
                    if (!scoreShown) saveProgress();
                    scoreShown = true;
                }

                int labelX = 5;
                if (GameEngine.leftAlign) labelX = GameEngine.screenWidth - 5 - GameEngine.menuIcon.getWidth2() / 3;

                // The soft-key icon follows the panel bottom and scrolls with it.
                int iconY = GameEngine.screenHeight / 2 + panelTop / 2 - GameEngine.menuIcon.getHeight2() + maxScroll + scrollOffset;
                GameEngine.menuIcon.drawRegion(graphics, 0, GameEngine.menuIcon.getWidth2() / 3, GameEngine.panelOffset, labelX, iconY, 20);
                return;
            }
            // failure panel with the wrapped message and two soft-key icons
            int iconWidth = GameEngine.menuIcon.getWidth2() / 3;
            // rowsText comes from wrapText. rowsText[0] holds the characters, while rowsText[1]
            // and rowsText[2] hold one value per wrapped line and are passed with them to
            // drawText. Lines are drawn one font height apart from the box top.
            int lineCount = rowsText[1].length;
            int boxH = GameEngine.panelOffset + bodyFont.height() * lineCount + 5;
            GameEngine.drawBorder(graphics, GameEngine.screenHeight / 2 - boxH / 2, GameEngine.screenHeight / 2 + boxH / 2, false);
            graphics.setColor(5138049);
            graphics.fillRect(0, GameEngine.screenHeight / 2 - boxH / 2, GameEngine.screenWidth, boxH);

            int leftY = GameEngine.screenHeight / 2 + boxH / 2 - GameEngine.panelOffset;
            int rightX = GameEngine.screenWidth - 3 - 5 - iconWidth;
            int rightY = GameEngine.screenHeight / 2 + boxH / 2 - GameEngine.panelOffset;

            // The two soft-key icon columns swap sides when leftAlign is set.
            if (GameEngine.leftAlign) {
                GameEngine.menuIcon.drawRegion(graphics, iconWidth, iconWidth, GameEngine.panelOffset, 8, leftY, 20);
                GameEngine.menuIcon.drawRegion(graphics, 0, iconWidth, GameEngine.panelOffset, rightX, rightY, 20);
            } else {
                GameEngine.menuIcon.drawRegion(graphics, 0, iconWidth, GameEngine.panelOffset, 8, leftY, 20);
                GameEngine.menuIcon.drawRegion(graphics, iconWidth, iconWidth, GameEngine.panelOffset, rightX, rightY, 20);
            }

            char[] cs = rowsText[0];
            char[] cs1 = rowsText[1];
            char[] cs2 = rowsText[2];
            for (int index = 0; index < lineCount; index++) {
                bodyFont.drawText(graphics, cs, cs1[index], cs2[index], GameEngine.screenWidth >> 1, GameEngine.screenHeight / 2 - boxH / 2 + bodyFont.height() * index, 0, 0, GameEngine.screenWidth, GameEngine.screenHeight, 17);
            }
        }
    }

    // Tiles a background layer horizontally, scrolled by the heading.
    private void drawHorizon(Graphics graphics, GameEngine layer, int y, int width) {
        // Tiles are counted to cover width, and the offset is (heading + 180) / 360 of that strip,
        // modulo one tile. With 64-pixel tiles and width 176 there are 3 tiles and a 192-pixel
        // strip. Heading 0 then gives (196608 / 360) * 180 >> 10 = 95, so drawing starts at x -31.
        // The ground passes twice the screen width, so it moves about twice as fast.
        int count = width / layer.getWidth2();
        if (width % layer.getWidth2() != 0) count++;
        for (int x = -((count * layer.getWidth2() << 10) / 360 * (heading + 180) >> 10) % layer.getWidth2(); x < GameEngine.screenWidth; x += layer.getWidth2()) {
            layer.draw(graphics, x, y);
        }
    }

    // Loads the model data for one index once; read errors are ignored.
    public static void loadModel(int index) {
        // A model counts as loaded when its vertex count is above 0, so one with no vertices is
        // read again on each call. Format: version byte; vertex count byte, then three shorts per
        // vertex; edge count byte, then one int per edge; polygon count byte, then 4 bytes per
        // polygon (5 for version 0); part count byte, then 3 bytes per part. Versions above 0 add
        // counted animation keys (2 shorts each) and bones (4 bytes each). index must be below
        // 150.
        if (modelVertexCount[index] > 0) return;
        try {
            DataInputStream stream = GameEngine.openStream(GameEngine.getStringArray(621740292)[index]);
            modelVersion[index] = stream.read();
            modelVertexCount[index] = stream.read();
            modelVertices[index] = new int[modelVertexCount[index]][3];
            for (int vi = 0; vi < modelVertexCount[index]; vi++) {
                for (int comp = 0; comp < modelVertices[index][vi].length; comp++) modelVertices[index][vi][comp] = stream.readShort();
            }
            modelEdgeCount[index] = stream.read();
            modelEdgeData[index] = new int[modelEdgeCount[index]];
            for (int ei = 0; ei < modelEdgeCount[index]; ei++) modelEdgeData[index][ei] = stream.readInt();
            modelPolyCount[index] = stream.read();
            if (modelVersion[index] > 0) modelPolygons[index] = new int[modelPolyCount[index]][4];
            else modelPolygons[index] = new int[modelPolyCount[index]][5];
            for (int pi = 0; pi < modelPolyCount[index]; pi++)
                for (int pc = 0; pc < modelPolygons[index][pi].length; pc++) modelPolygons[index][pi][pc] = stream.read();
            modelPartCount[index] = stream.read();
            modelParts[index] = new int[modelPartCount[index]][3];
            for (int pi = 0; pi < modelPartCount[index]; pi++)
                for (int pc = 0; pc < 3; pc++) modelParts[index][pi][pc] = stream.read();
            if (modelVersion[index] > 0) {
                modelAnimCount[index] = stream.read();
                modelAnimKeys[index] = new int[modelAnimCount[index]][2];
                for (int ai = 0; ai < modelAnimCount[index]; ai++)
                    for (int ac = 0; ac < modelAnimKeys[index][ai].length; ac++) modelAnimKeys[index][ai][ac] = stream.readShort();
                modelBoneCount[index] = stream.read();
                modelBones[index] = new int[modelBoneCount[index]][4];
                for (int bi = 0; bi < modelBoneCount[index]; bi++)
                    for (int bc = 0; bc < modelBones[index][bi].length; bc++) modelBones[index][bi][bc] = stream.read();
            }
            stream.close();
        } catch (Exception e) {
        }
    }

    // Reads the saved ratings and settings, then recounts totalRating.
    public static void initTables() {
        // Rebuilds every save array at the level count. With no saved record, the score and all
        // ratings stay 0.
        Levels.loaded = false;
        Levels.load();
        starRatings = new byte[Levels.levelCount];
        medalRatings = new byte[Levels.levelCount];
        attempts = new byte[Levels.levelCount];
        unlockFlags = new byte[Levels.levelCount];

        byte[] data;
        if ((data = GameEngine.readRecord(1, 1)) != null) {
            // The score is rebuilt high byte first, masking each byte to stop sign extension;
            // bytes 0, 0, 1, 44 give 300.
            totalScore = (data[0] & 0xff) << 24 | (data[1] & 0xff) << 16 | (data[2] & 0xff) << 8 | data[3] & 0xff;
            int pos = 4;

            for (int index = 0; index < starRatings.length; index++) {
                starRatings[index] = data[pos++];
            }
            for (int index = 0; index < medalRatings.length; index++) {
                medalRatings[index] = data[pos++];
            }
            completedMask = data[pos++];
            extraFlag = data[pos++];
            for (int index = 0; index < attempts.length; index++) {
                attempts[index] = data[pos++];
            }
            for (int index = 0; index < unlockFlags.length; index++) {
                unlockFlags[index] = data[pos++];
            }
            saveVersion = data[pos++];

            byte flagByte;
            // The settings byte can only switch sound or music off; a zero byte leaves the current
            // settings alone.
            if ((flagByte = data[pos]) > 0) {
                if ((flagByte & 1) != 0) GameEngine.soundEnabled = false;
                if ((flagByte & 2) != 0) GameEngine.musicEnabled = false;
            }
        }
        // Recounted with the same rule updateFrame uses after a win.
        totalRating = 0;
        for (int index = 0; index < starRatings.length; index++) {
            totalRating = (totalRating += starRatings[index]) + medalRatings[index];
            if ((completedMask & 1 << index) != 0) {
                if (index < starRatings.length - 2) totalRating += 4;
                else totalRating += 5;
            }
        }
    }

    // Shows a message dialog once the hint timer has reached 10000.
    public static void showMessage(String message) {
        // Messages are held back during the 3000 ms result banner. Showing one resets
        // frameAccumulator and hintTimer, so the next needs hintTimer back at 10000 unless
        // updateFrame raises it.
        if (mode == 3 && playTime < 3000) return;
        if (hintTimer >= 10000 && (boss.health > 0 || mode == 3)) {
            frameAccumulator = 0;
            hintTimer = 0;
            GameEngine.dialogType = 3;
            GameEngine.showDialog(message, null, GameEngine.font, GameEngine.screenWidth, GameEngine.screenHeight);
        }
    }

    // Boss health bar and portrait.
    public static void drawBossHealth(Graphics graphics) {
        // bossPortraits holds five columns, one per level. The bar spans one column width scaled
        // by health / maxHealth and keeps at least 1 pixel while health is above 0. A 200-pixel
        // sheet gives 40-pixel columns, and health 30 of 120 fills 10 pixels.
        int barTop = GameEngine.screenHeight >> 2;
        graphics.setColor(16711680);
        int fill = boss.health * (GameEngine.bossPortraits.getWidth2() / 5) / boss.maxHealth;
        if (boss.health > 0 && fill == 0) fill = 1;
        graphics.fillRect(GameEngine.screenWidth - GameEngine.bossPortraits.getWidth2() / 5, barTop, fill, 3);
        GameEngine.bossPortraits.drawRegion(graphics, GameEngine.currentLevel * (GameEngine.bossPortraits.getWidth2() / 5), GameEngine.bossPortraits.getWidth2() / 5, GameEngine.bossPortraits.getHeight2(), GameEngine.screenWidth - GameEngine.bossPortraits.getWidth2() / 5, barTop + 3, 20);
        if (boss.health <= 0 && mode != 3) GameEngine.bossBeatenIcon.drawWithAnchor(graphics, GameEngine.screenWidth, barTop + 3, 24, 0);
    }
}
