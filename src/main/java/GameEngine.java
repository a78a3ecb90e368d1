import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// The engine the race runs in. Its statics are the game thread and frame loop, the engine states, key input,
// screen, text and dialog, resources and strings, sprite types, sound, saves and the career; an instance wraps
// one image. Resource id N is the file /res/N; the formats are in the README.
public final class GameEngine {

    // ---- start and loop ----
    public static MIDlet midlet;
    public static Display display;
    private static GameCanvas canvas;
    /**
     * One slot, so resumeGame starts the game thread only when none has been made yet.
     */
    public static Thread[] threads = new Thread[1];
    public static int runDepth;
    public static int state;
    public static int loadStep;
    public static int frameAdvance;    // ms not yet handed to a frame
    private static long lastTime;
    private static int pauseRequest;
    /**
     * 66 ms a frame is about 15 frames a second.
     */
    static final int FRAME_MS = 66;
    // hand-offs to the menus outside the race
    public static boolean menuReady;
    public static boolean menuRequested;
    public static boolean roundOver;
    public static int nextScreen;
    public static int pendingKey = -1;

    // ---- input ----
    public static int keys;            // key bits held now
    private static int heldKeys;       // held, and pressed since the last resetInputState
    private static int pressedKeys;    // pressed since the running frame began
    private static int frameKeys;      // the presses the running frame takes in
    private static int releasedKeys;   // let go before a frame has seen them

    // ---- screen and text ----
    public static int screenWidth;
    public static int screenHeight;
    public static Font2 font;
    public static Font2 largeFont;
    public static Font2 menuFont;
    public static Font2 dialogFont;
    public static int panelOffset;     // height of the soft-key icons
    public static int hudPadding = 2;
    public static boolean leftAlign;   // soft-key icons swapped
    public static GameEngine menuIcon;
    public static GameEngine bonusIconA;
    public static GameEngine bonusIconB;
    public static GameEngine bossPortraits;
    public static GameEngine bossBeatenIcon;
    private static int softKeys;
    public static boolean dialogOpen;
    public static int dialogType;      // 3: a message that closes itself after 2 s, else after 4 s
    private static char[][] dialogText;
    private static Font2 dialogTextFont;
    private static int dialogHeight;
    private static int dialogTime;

    // ---- resources ----
    public static Hashtable messageBuffer = new Hashtable(); // strings read so far, by id
    private static boolean dataLoaded;
    static final int ITEM_TABLE = 50331904;
    static final int SPRITE_TYPES = 50332160;
    static final int SPRITE_IMAGES = 33555200;
    static final int[] SOUNDS = { 184549870, 184549871, 184549874, 184549749, 184549876 };

    // ---- sprite types ----
    public static int[][][] animFrames = new int[21][][];
    public static int[][][] partTable = new int[21][][];
    public static int[][] partCounts = new int[21][];
    public static int[][][] partIds = new int[21][][];
    public static int[][][] partOffsets = new int[21][][];
    private static int[] typeVariant = new int[21];
    private static int[] typeScale = new int[21];
    public static int[] colorTable;
    private static int[] itemSize = new int[256];
    private static int[] itemSlot = new int[256];
    private static int[] itemPalette = new int[256];
    private static int[] itemCell = new int[256];
    private static GameEngine[] sprites = new GameEngine[97];
    private static final int[] TRANSFORMS = { Sprite.TRANS_NONE, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR,
            Sprite.TRANS_ROT180, Sprite.TRANS_MIRROR_ROT270, Sprite.TRANS_ROT90, Sprite.TRANS_ROT270,
            Sprite.TRANS_MIRROR_ROT90 };

    // ---- sound ----
    public static int lastSound;       // looping music to start again when a pause ends
    public static int soundCount;
    public static boolean soundEnabled = true;
    public static boolean soundStopped;
    private static Player player;

    // ---- stage choice and career ----
    public static int currentLevel;
    public static int level;           // difficulty 0..2
    public static int themeIndex;      // the car
    public static int weaponCount;
    // the career outside this module keeps these; the race reads them, or leaves them for it
    public static boolean[] flags = new boolean[3];
    public static int bonusValue;
    public static int bonusTimer;
    public static boolean unlockedFlag;
    public static boolean musicEnabled = true; // saved: the bonus is still locked
    public static char[][] bonusImage;
    public static char[][] missileIcon;
    public static String gameTitle;
    public static String gameVersion;
    public static Random random = new Random();

    // ---- image ----
    private final Image image;
    private int cellWidth;

    public GameEngine(byte[] png) {
        image = Image.createImage(png, 0, png.length);
        cellWidth = image.getWidth();
    }

    public int getWidth2() {
        return image.getWidth();
    }

    public int getHeight2() {
        return image.getHeight();
    }

    public void draw(Graphics g, int x, int y) {
        g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void drawWithAnchor(Graphics g, int x, int y, int anchor, int transform) {
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
    }

    public void drawRegion(Graphics g, int srcX, int srcW, int srcH, int x, int y, int anchor) {
        g.drawRegion(image, srcX, 0, srcW, srcH, Sprite.TRANS_NONE, x, y, anchor);
    }

    // Sprite item: value is the palette cell << 3 | flip bits (see packCellAndFlip).
    public void draw(Graphics g, int x, int y, int value) {
        // The cell index is value >> 3 and the transform is value & 7. For 19 that is cell 2, and
        // TRANSFORMS[3], which is ROT180.
        g.drawRegion(image, (value >> 3) * cellWidth, 0, cellWidth, image.getHeight(), TRANSFORMS[value & 7], x, y,
                Graphics.TOP | Graphics.LEFT);
    }

    public void drawScaled(Graphics g, int x, int y, int value, int percent) {
        int w = cellWidth, h = image.getHeight();
        // Nearest-pixel scaling. At 50 percent a 16×16 cell becomes 8×8, and each target pixel
        // takes source pixel (2i, 2j). A size that rounds to 0 draws nothing.
        int sw = w * percent / 100, sh = h * percent / 100;
        if (sw <= 0 || sh <= 0) return;
        int[] src = new int[w * h];
        image.getRGB(src, 0, w, (value >> 3) * w, 0, w, h);
        int[] dst = new int[sw * sh];
        for (int j = 0; j < sh; j++) {
            for (int i = 0; i < sw; i++) dst[j * sw + i] = src[j * h / sh * w + i * w / sw];
        }
        // A new image is built on every call.
        g.drawRegion(Image.createRGBImage(dst, sw, sh, true), 0, 0, sw, sh, TRANSFORMS[value & 7], x, y,
                Graphics.TOP | Graphics.LEFT);
    }

    // ---- start and loop ----
    public static GameCanvas createGameCanvas() {
        display = Display.getDisplay(midlet);
        canvas = new GameCanvas();
        return canvas;
    }

    public static void resumeGame() {
        if (threads[0] == null) {
            threads[0] = new Thread((Runnable) midlet);
            threads[0].start();
        }
    }

    // A pause asked for by the host (true) or to leave the race at the pause key (false); taken at the next frame.
    public static void pauseGame(boolean resume) {
        // 102 pauses and 103 leaves at the pause key. The request only takes effect if the race is
        // running when the next frame starts.
        pauseRequest = resume ? 102 : 103;
    }

    // The game thread's body: start, then one frame every FRAME_MS until the exit state.
    public static void loadGameData() throws InterruptedException {
        start();
        // Only a change to state 30 ends the loop, after which the sound stops and the MIDlet is
        // destroyed.
        while (state != 30) {
            long now = System.currentTimeMillis();
            frameAdvance += (int) (now - lastTime);
            lastTime = now;
            // A frame is handed at most 200 ms, so a long stall does not make one huge step. With
            // 500 ms gone, the frame gets 200 and the other 300 are dropped.
            int ms = frameAdvance > 200 ? 200 : frameAdvance;
            frameAdvance = 0;
            frame(ms);
            // The sleep fills the rest of the 66 ms. A frame that took longer than that runs the
            // next one at once.
            long wait = FRAME_MS - (System.currentTimeMillis() - now);
            if (wait > 0) Thread.sleep(wait);
        }
        stopAllSounds();
        midlet.notifyDestroyed();
    }

    // Tables, fonts, the stage chosen in the application properties and the saved progress; then the stage loads.
    static void start() {
        MathUtils.buildSin();
        MathUtils.buildAtan();
        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();
        font = new Font2(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0xffffff);
        largeFont = new Font2(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE), 0xffe040);
        menuFont = new Font2(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 0xffffff);
        dialogFont = new Font2(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), 0xffffff);
        gameTitle = midlet.getAppProperty("MIDlet-Name");
        gameVersion = midlet.getAppProperty("MIDlet-Version");
        // Race-Stage counts from 1 and currentLevel from 0, so a missing property gives stage 0.
        currentLevel = property("Race-Stage", 1) - 1;
        GameScreen.gameType = property("Race-Mode", 0);
        themeIndex = property("Race-Car", 0);
        level = property("Race-Difficulty", 0);
        GameScreen.initTables();
        lastTime = System.currentTimeMillis();
        changeScreen(100);
    }

    private static int property(String name, int absent) {
        String value = midlet.getAppProperty(name);
        // The value is trimmed before parsing, and anything that is not a number throws.
        return value == null ? absent : Integer.parseInt(value.trim());
    }

    // One frame of ms milliseconds: pause, the game's state step, the dialog, then the picture.
    static void frame(int ms) {
        synchronized (GameEngine.class) {
            // keyDown and keyUp take the same lock. The frame works from this snapshot, and later
            // presses wait for the next frame.
            frameKeys = pressedKeys;
            pressedKeys = 0;
        }
        if (pauseRequest != 0) {
            // A request that arrives outside the race is dropped rather than kept.
            if (state == 101) changeScreen(pauseRequest);
            pauseRequest = 0;
        }
        if (state == 101 && softKeys == 8 && isKeyHeld(4194304)) {
            // Held keys are cleared so the same press cannot pause the race again on the next
            // frame.
            resetInputState();
            changeScreen(102);
        }
        int next = Game.nextState(ms);
        if (next != 0) changeScreen(next);
        // Type 3 closes after 2000 ms and any other type after 4000 ms. Key 32768 closes the
        // dialog sooner.
        if (dialogOpen && ((dialogTime += ms) >= (dialogType == 3 ? 2000 : 4000) || keyPressed(32768))) {
            dialogOpen = false;
            dialogType = 0;
        }
        canvas.paintFrame();
        synchronized (GameEngine.class) {
            // Releases are applied only after the frame has painted, so a tap that is pressed and
            // let go between two frames still counts as down for one whole frame.
            int seen = releasedKeys & frameKeys;
            keys &= ~seen;
            heldKeys &= ~seen;
            releasedKeys &= ~seen;
        }
    }

    // Engine states: 100 load the stage, 101 race, 102/103 paused, 19 pause key pressed, 45 back from the
    // results, 30 exit. The menus behind 19 and 45 are not in this module: the stage loads again.
    public static void changeScreen(int screen) {
        // The pause key while paused resumes the race instead of reloading the stage.
        if (screen == 19 && Game.paused) {
            Game.unpause();
            screen = 101;
        } else if (screen == 19 || screen == 45) {
            GameScreen.instance.releaseResources();
            screen = 100;
        }
        state = screen;
        Game.handleCommand(screen);
        // The looping music that stopped comes back only when the race is entered again.
        if (screen == 101 && soundStopped) {
            soundStopped = false;
            if (lastSound != 0) playSound(lastSound, true);
        }
    }

    public static void collectGarbage() {
        System.gc();
    }

    // Frees the cached sprite images.
    public static void clearCaches() {
        for (int i = 0; i < sprites.length; i++) sprites[i] = null;
    }

    // Waits until the display has shown the last frame.
    public static void sync() {
        canvas.serviceRepaints();
    }

    // Time spent loading is not handed to the next frame.
    public static void resetIdleTimer() {
        lastTime = System.currentTimeMillis();
        frameAdvance = 0;
    }

    // ---- input ----
    static synchronized void keyDown(int bit) {
        keys |= bit;
        heldKeys |= bit;
        pressedKeys |= bit;
        // A new press cancels a pending release, so press, release, press within one frame leaves
        // the key down.
        releasedKeys &= ~bit;
        Game.checkKeyCombo();
    }

    // A key let go before a frame has seen its press stays down until one has.
    static synchronized void keyUp(int bit) {
        if ((pressedKeys & bit) != 0) {
            releasedKeys |= bit;
        } else {
            keys &= ~bit;
            heldKeys &= ~bit;
        }
    }

    public static boolean isKeyHeld(int bits) {
        return (heldKeys & bits) != 0;
    }

    public static boolean keyPressed(int bits) {
        return (frameKeys & bits) != 0;
    }

    // Keys down now count again only once pressed again.
    public static void resetInputState() {
        // Only heldKeys is cleared. keys and this frame's presses stay as they were.
        heldKeys = 0;
    }

    // ---- screen and text ----
    // Draws a line of text straight to the screen, on black if clear.
    public static void drawText(String text, Font2 f, int y, boolean clear) {
        Graphics g = canvas.buffer();
        if (clear) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
        f.drawText(g, text, screenWidth >> 1, y, Graphics.HCENTER | Graphics.TOP);
        canvas.flushGraphics();
    }

    // Lines across the screen at top and bottom; thick ones are two pixels.
    public static void drawBorder(Graphics g, int top, int bottom, boolean thick) {
        g.setColor(0xc0c0c0);
        g.drawLine(0, top, screenWidth, top);
        g.drawLine(0, bottom, screenWidth, bottom);
        if (thick) {
            g.drawLine(0, top + 1, screenWidth, top + 1);
            g.drawLine(0, bottom - 1, screenWidth, bottom - 1);
        }
    }

    // The soft keys' meaning: 8 while racing (left pauses), 0 none, 1 continue, 3 retry or quit.
    public static void setSoftKeyLabels(int labels) {
        softKeys = labels;
    }

    // Opens the dialog box with the text wrapped to width, at most height tall.
    public static void showDialog(String text, String title, Font2 f, int width, int height) {
        // The margin is 12 plus four times hudPadding. With a width of 176 and padding 2, lines
        // wrap at 156.
        openDialog(f.wrapText(title == null ? text : title + "\n" + text, width - 12 - (hudPadding << 2)), f, height);
    }

    private static void openDialog(char[][] text, Font2 f, int height) {
        dialogText = text;
        dialogTextFont = f;
        dialogHeight = height;
        dialogTime = 0;
        dialogOpen = true;
    }

    static void paintDialog(Graphics g) {
        if (!dialogOpen) return;
        int lineHeight = dialogTextFont.height();
        // Row 1 of the wrapped text has one entry per line, so its length is the line count. The
        // box is capped at the height given to the dialog.
        int boxHeight = dialogText[1].length * lineHeight + 8;
        if (boxHeight > dialogHeight) boxHeight = dialogHeight;
        int top = (screenHeight - boxHeight) >> 1;
        g.setColor(0x101830);
        g.fillRect(0, top, screenWidth, boxHeight);
        drawBorder(g, top, top + boxHeight, false);
        for (int i = 0; i < dialogText[1].length; i++) {
            dialogTextFont.drawText(g, dialogText[0], dialogText[1][i], dialogText[2][i], screenWidth >> 1,
                    top + 4 + i * lineHeight, 0, top, screenWidth, boxHeight, Graphics.HCENTER | Graphics.TOP);
        }
    }

    // ---- resources ----
    public static String getString(int id) {
        Integer key = new Integer(id);
        // A missing id reads the whole strings file again. An id not in the file gives null, and
        // every later request reads the file again.
        if (!messageBuffer.containsKey(key)) readStrings();
        return (String) messageBuffer.get(key);
    }

    // A string array is one string with its items parted by '|'.
    public static String[] getStringArray(int id) {
        String text = getString(id);
        int count = 1;
        // The count is the number of '|' plus one. "a|b" gives 2 items, "a||" gives 3 with two
        // empty, and "" gives one empty item.
        for (int i = text.indexOf('|'); i >= 0; i = text.indexOf('|', i + 1)) count++;
        String[] items = new String[count];
        int start = 0;
        for (int i = 0; i < count; i++) {
            int end = i == count - 1 ? text.length() : text.indexOf('|', start);
            items[i] = text.substring(start, end);
            start = end + 1;
        }
        return items;
    }

    // /res/strings.txt: one "id=text" a line, UTF-8.
    private static void readStrings() {
        try {
            String text = new String(readAll(GameEngine.class.getResourceAsStream("/res/strings.txt")), "UTF-8");
            int start = 0;
            while (start < text.length()) {
                int end = text.indexOf('\n', start);
                if (end < 0) end = text.length();
                int equals = text.indexOf('=', start);
                // Lines without '=' and lines that begin with '=' are skipped. The text is
                // everything after the first '='.
                if (equals > start && equals < end) {
                    messageBuffer.put(Integer.valueOf(text.substring(start, equals)), text.substring(equals + 1, end));
                }
                start = end + 1;
            }
        } catch (IOException e) {
        }
    }

    public static byte[] loadBytes(int id) {
        try {
            // A read failure gives null instead of throwing.
            return readAll(resource(id));
        } catch (IOException e) {
            return null;
        }
    }

    public static DataInputStream openResource(int id) {
        return new DataInputStream(resource(id));
    }

    public static DataInputStream openStream(String name) {
        return new DataInputStream(GameEngine.class.getResourceAsStream(name));
    }

    private static InputStream resource(int id) {
        return GameEngine.class.getResourceAsStream("/res/" + id);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        // read returns -1 at the end, which stops the loop.
        for (int n; (n = in.read(buffer)) > 0;) out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }

    public static boolean isDataLoaded() {
        return dataLoaded;
    }

    // The sprite item table, the soft-key and scroll icons, and the count of the sounds there are.
    public static void loadAssets() throws IOException {
        // Loads once. A repeat call keeps the tables and sound count it already has.
        if (dataLoaded) return;
        DataInputStream in = openResource(ITEM_TABLE);
        // One colour for each item from 97 to 255, which is 159 entries.
        colorTable = new int[256 - 97];
        for (int count = in.readUnsignedByte(); count > 0; count--) {
            int item = in.readUnsignedByte();
            // Width and height are one byte each, so each is at most 255.
            itemSize[item] = in.readUnsignedByte() << 16 | in.readUnsignedByte();
            itemSlot[item] = in.readUnsignedByte();
            itemPalette[item] = in.readUnsignedByte();
            int color = in.readInt();
            // Items below 97 are images and have no colour entry.
            if (item >= 97) colorTable[item - 97] = color;
        }
        in.close();
        menuIcon = new GameEngine(loadBytes(33554701));
        panelOffset = menuIcon.getHeight2();
        bonusIconA = new GameEngine(loadBytes(33554702));
        bonusIconB = new GameEngine(loadBytes(33554703));
        for (int i = 0; i < SOUNDS.length; i++) {
            InputStream sound = resource(SOUNDS[i]);
            // Only the sounds whose resource exists are counted.
            if (sound != null) {
                soundCount++;
                sound.close();
            }
        }
        dataLoaded = true;
    }

    // ---- sprite types ----
    // Loads sprite type `type`: image items take palette cell `variant`; rectangles with a palette index take
    // their colour from `palette` when one is given.
    public static void setPalette(int type, int variant, int[] palette) {
        try {
            DataInputStream in = openResource(SPRITE_TYPES + type);
            typeScale[type] = in.readUnsignedByte();
            int animCount = in.readUnsignedByte();
            int[][] durations = new int[animCount][];
            int[][] frames = new int[animCount][];
            for (int a = 0; a < animCount; a++) {
                int frameCount = in.readUnsignedByte();
                durations[a] = new int[frameCount];
                frames[a] = new int[frameCount];
                for (int f = 0; f < frameCount; f++) {
                    durations[a][f] = in.readUnsignedShort();
                    frames[a][f] = in.readUnsignedByte();
                }
            }
            int defCount = in.readUnsignedByte();
            int[] counts = new int[defCount];
            int[][] ids = new int[defCount][];
            int[][] offsets = new int[defCount][];
            for (int d = 0; d < defCount; d++) {
                counts[d] = in.readUnsignedByte();
                ids[d] = new int[counts[d]];
                offsets[d] = new int[counts[d]];
                for (int k = 0; k < counts[d]; k++) {
                    int item = ids[d][k] = in.readUnsignedByte();
                    // x goes in the high 16 bits and y in the low 16. The mask stops a negative y
                    // from spilling into x. For x = 3 and y = -2 the value is 0x0003FFFE; it
                    // unpacks as x = v >> 16 and y = (short) v.
                    offsets[d][k] = in.readShort() << 16 | in.readShort() & 0xffff;
                    // The cell is kept per item, not per type. The last type loaded that uses an
                    // item sets its cell.
                    itemCell[item] = variant;
                    // Only rectangle items whose palette index falls inside the given palette take
                    // a new colour.
                    if (palette != null && item >= 97 && itemPalette[item] < palette.length) {
                        colorTable[item - 97] = palette[itemPalette[item]];
                    }
                }
            }
            in.close();
            // The tables are stored only after the whole file is read. If reading fails, the type
            // keeps whatever it had before.
            animFrames[type] = durations;
            partTable[type] = frames;
            partCounts[type] = counts;
            partIds[type] = ids;
            partOffsets[type] = offsets;
            typeVariant[type] = variant;
        } catch (IOException e) {
        }
    }

    public static void clearSlot(int type, int variant) {
        // The slot is cleared only if it still holds this variant, so a type loaded later is not
        // dropped.
        if (typeVariant[type] != variant) return;
        animFrames[type] = null;
        partTable[type] = null;
        partCounts[type] = null;
        partIds[type] = null;
        partOffsets[type] = null;
    }

    public static boolean hasAnimation(int type, int variant) {
        return animFrames[type] != null && typeVariant[type] == variant;
    }

    // w << 16 | h
    public static int partSize(int item) {
        return itemSize[item];
    }

    // anchor slot 1..6, 0 for none
    public static int slotOf(int item) {
        return itemSlot[item];
    }

    // items below 97 are images, the others filled rectangles of colorTable
    public static boolean isSprite(int item) {
        return item < 97;
    }

    public static int paletteOf(int item) {
        return itemCell[item];
    }

    public static int packCellAndFlip(int flip, int palette) {
        return palette << 3 | flip;
    }

    public static GameEngine getSprite(int item, boolean reload) {
        if (sprites[item] == null || reload) {
            sprites[item] = new GameEngine(loadBytes(SPRITE_IMAGES + item));
            // The image is a strip of cells, each as wide as the item table's width.
            sprites[item].cellWidth = itemSize[item] >>> 16;
        }
        return sprites[item];
    }

    // The type's own scale applied to percent, or -1 where it draws as given.
    public static int scaleFor(int type, int variant, int percent) {
        // Gives -1 when another variant is loaded or the scale is 100. Otherwise a scale of 150 at
        // 80 percent gives 120.
        if (typeVariant[type] != variant || typeScale[type] == 100) return -1;
        return percent * typeScale[type] / 100;
    }

    // ---- sound ----
    // One sound at a time; a host with no audio plays nothing.
    public static void playSound(int id, boolean loop) {
        if (!soundEnabled) return;
        // Any sound playing is stopped first, so only one plays at a time.
        stopAllSounds();
        // Only looping sounds are remembered for resuming after a pause.
        if (loop) lastSound = id;
        try {
            player = Manager.createPlayer(resource(id), "audio/x-wav");
            if (loop) player.setLoopCount(-1);
            player.start();
        } catch (Exception e) {
            player = null;
        }
    }

    public static void stopAllSounds() {
        if (player != null) {
            player.close();
            player = null;
        }
    }

    // ---- saves ----
    public static byte[] readRecord(int store, int record) {
        try {
            RecordStore records = RecordStore.openRecordStore("race" + store, true);
            // Record ids start at 1. Asking for one past the count gives null.
            byte[] data = records.getNumRecords() >= record ? records.getRecord(record) : null;
            records.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    public static void writeRecord(int store, int record, byte[] data) {
        RecordStore records = null;
        try {
            records = RecordStore.openRecordStore("race" + store, true);
            // A record past the count is appended under the store's next id rather than at the
            // number asked for.
            if (records.getNumRecords() >= record) records.setRecord(record, data, 0, data.length);
            else records.addRecord(data, 0, data.length);
        } catch (Exception e) {
        }
        try {
            if (records != null) records.closeRecordStore();
        } catch (Exception e) {
        }
    }

    // ---- career ----
    public static void resetFlags() {
        menuReady = false;
        menuRequested = false;
        roundOver = false;
    }

    // The next stage load starts from its first step.
    public static void resetProgress() {
        loadStep = 0;
    }

    // A power stage won the first time gives a weapon: one more, and its name shown.
    public static void spawnMissile() {
        GameScreen.hasMissile = false;
        weaponCount++;
        // The weapon text is already wrapped, and the box may be as tall as the screen.
        openDialog(missileIcon, largeFont, screenHeight);
    }

    public static int randomRange(int low, int high) {
        // Both ends are included. nextInt() % n lies in -(n-1)..n-1, and abs brings it to 0..n-1,
        // so 3..5 gives 3, 4 or 5.
        return low + Math.abs(random.nextInt() % (high - low + 1));
    }

    /**
     * Integer Newton steps give the floor of the root. For 10 the steps are 10, 5, 3, then the
     * next step is still 3, so the result is 3.
     */
    public static int sqrt(int n) {
        if (n <= 0) return 0;
        int root = n, next = (n + 1) >> 1;
        while (next < root) {
            root = next;
            next = (root + n / root) >> 1;
        }
        return root;
    }
}
