import org.microemu.app.Headless;

// Runs GameMIDletBlur in MicroEmulator with no display. The test thread takes the game thread's slot, so the
// engine's loop does not start and the tests step its frames.
final class Race {
    static final int FRAME = 66;
    private static boolean started;

    static void start() {
        if (started) return;
        started = true;
        GameEngine.threads[0] = Thread.currentThread();
        Headless.main(new String[] { "--quiet", "--usesystemclassloader", "GameMIDletBlur" });
        GameEngine.start();
        untilState(101, 300);
    }

    // Leaves the race and loads a stage and mode, as the menus outside the module do.
    static void load(int stage, int mode) {
        start();
        GameEngine.random.setSeed(7);
        GameEngine.currentLevel = stage - 1;
        GameScreen.gameType = mode;
        GameEngine.changeScreen(45);
        untilState(101, 300);
    }

    // Loads the stage and runs past the countdown until the player's keys steer the car.
    static void racing(int stage, int mode) {
        load(stage, mode);
        go();
        frames(15);
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) GameEngine.frame(FRAME);
    }

    static void untilState(int state, int max) {
        for (int i = 0; i < max && GameEngine.state != state; i++) GameEngine.frame(FRAME);
    }

    // Frames until the countdown is over.
    static void go() {
        for (int i = 0; i < 100 && GameScreen.mode == 1; i++) GameEngine.frame(FRAME);
    }

    static void press(int bit) {
        GameEngine.keyDown(bit);
        GameEngine.frame(FRAME);
        GameEngine.keyUp(bit);
    }

    // Pressed and let go between two frames.
    static void tap(int bit) {
        GameEngine.keyDown(bit);
        GameEngine.keyUp(bit);
        GameEngine.frame(FRAME);
    }

    static void hold(int bits, int count) {
        GameEngine.keys |= bits;
        frames(count);
        GameEngine.keys &= ~bits;
    }

    // Drives like a player: steers towards the track's direction and the middle of the road.
    static void drive(int count) {
        for (int i = 0; i < count && GameEngine.state == 101 && GameScreen.mode != 3; i++) {
            steer();
            GameEngine.frame(FRAME);
        }
        GameEngine.keys &= ~(32 | 64);
    }

    static void steer() {
        Racer2 p = GameScreen.player;
        int turn = MathUtils.angleDelta(p.angle - p.offset / 2048, p.heading);
        GameEngine.keys = GameEngine.keys & ~(32 | 64) | (turn > 2 ? 32 : turn < -2 ? 64 : 0);
    }

    // Puts a car on a segment, lateral units right of the middle (negative: left).
    static void placeAt(Mover car, int segment, int lateral) {
        car.setPosition(segment % (GameScreen.trackPoints.length - 1), 0);
        car.posX += lateral * MathUtils.cos(car.heading);
        car.posY += lateral * MathUtils.sin(car.heading);
    }

    static WeaponRacer firstRival() {
        for (int i = 0; i < GameScreen.segmentObjects.length; i++) {
            for (int k = 0; k < GameScreen.segmentObjects[i].length; k++) {
                if (GameScreen.segmentObjects[i][k] instanceof WeaponRacer) return (WeaponRacer) GameScreen.segmentObjects[i][k];
            }
        }
        return null;
    }
}
