/*
 * Static glue between GameEngine's state values and a single, lazily created GameScreen.
 * handleCommand sets up states 100 to 103, nextState advances them and returns a target state (0
 * when none is chosen), and paint draws only in the game states and in state 30. State 100 runs
 * loading one step per call, 101 runs a game frame, and 102 and 103 switch pause on a key.
 * checkKeyCombo separately tracks a fixed key sequence.
 */
import javax.microedition.lcdui.Graphics;

public final class Game
{

    private static GameScreen gameScreen;


    public static boolean paused;
    public static boolean cheatEnabled = false;
    public static boolean exiting;

    /**
     * Index of the next expected entry in keyMasks.
     */
    private static int keyIndex = 0;
    // Key sequence that has to be entered in order for checkKeyCombo.
    private static final int[] keyMasks =
    { 8192, 2048, 16384, 524288, 131072 };


    

    public static void paint(Graphics g)
    {
        // State 30 is a plain black screen; other states draw the GameScreen only when above 100.
        if (GameEngine.state > 100 || GameEngine.state == 30)
        {
            if (GameEngine.state == 30)
            {
                g.setColor(0);
                g.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
                return;
            }
            gameScreen.paint(g);
        }
    }


    public static void unpause()
    {
        paused = false;
        GameEngine.collectGarbage();
    }




    public static void handleCommand(int commandId)
    {
        // Every command clears a pending exit request.
        exiting = false;

        switch (commandId)
        {
        case 100:
            // Shows a loading message, then reuses or creates the GameScreen and restarts loading
            // at step 0; state 100 in nextState continues it.
            GameEngine.drawText(GameEngine.getString(570360283), GameEngine.menuFont, (GameEngine.screenHeight >> 1) - GameEngine.menuFont.width(), true);
            GameEngine.menuReady = true;
            GameEngine.loadStep = 0;
            try
            {
                if (gameScreen == null)
                {
                    gameScreen = new GameScreen();
                }
                gameScreen.startLoad();
            }
            catch (Exception e)
            {
            }
            GameEngine.resetIdleTimer();
            break;
        case 101:
            GameEngine.resetInputState();
            GameEngine.setSoftKeyLabels(8);
            break;
        case 102:
        case 103:
            GameEngine.stopAllSounds();
            GameEngine.setSoftKeyLabels(0);
            GameEngine.soundStopped = true;
            break;
        }
    }


    public static int nextState(int frame)
    {
        int state = GameEngine.state;
        int result = 0;

        boolean exitKey = GameEngine.isKeyHeld(2097152);
        boolean pauseKey = GameEngine.isKeyHeld(4194304) || GameEngine.isKeyHeld(16);

        // Outside loading, and unless GameScreen.mode is 3, an exit request or the exit key leads
        // straight to state 30 before anything else runs.
        if (state != 100 && GameScreen.mode != 3)
        {
            if (exiting || exitKey)
            {
                return 30;
            }
        }

        switch (state)
        {
        case 100:
            // Each call runs one load step until loadStep reaches 100, then moves on to state 101.
            if (GameEngine.loadStep == 100)
            {
                result = 101;
            }
            else if (gameScreen != null)
            {
                try
                {
                    gameScreen.runLoadStep(GameScreen.slot);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            break;
        case 101:
            gameScreen.updateFrame(frame);
            break;
        case 102:
            // 102 pauses and 103 resumes on the pause key; both clear input first and return 19.
            if (pauseKey)
            {
                GameEngine.resetInputState();
                paused = true;
                GameEngine.menuRequested = true;
                result = 19;
            }
            break;
        case 103:
            if (pauseKey)
            {
                GameEngine.resetInputState();
                paused = false;
                GameEngine.collectGarbage();
                result = 19;
            }
            break;
        default:
            break;
        }
        return result;
    }


    public static final void checkKeyCombo()
    {
        // The sequence is only tracked while soundCount is non-zero.
        if (GameEngine.soundCount == 0)
        {
            return;
        }
        if (GameEngine.isKeyHeld(keyMasks[keyIndex]))
        {
            keyIndex++;
            if (keyIndex >= keyMasks.length)
            {
                // After all five keys, the index resets, cheatEnabled is set and a sound plays.
                keyIndex = 0;
                cheatEnabled = true;
                GameEngine.playSound(184549876, false);
            }
        }
        else
        {
            // A wrong key restarts the sequence, but if that key is the first one, progress
            // resumes at index 1 instead of 0.
            keyIndex = GameEngine.isKeyHeld(keyMasks[0]) ? 1 : 0;
        }
    }
}
