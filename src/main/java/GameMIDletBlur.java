/*
 * Connects the MIDlet lifecycle to GameEngine: construction registers this MIDlet and creates the
 * canvas, startApp shows the saved screen and resumes play, and pauseApp pauses it.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class GameMIDletBlur extends MIDlet implements Runnable {
    private static GameCanvas canvas;
    private static Displayable savedDisplayable;

    public GameMIDletBlur() {
        GameEngine.midlet = this;
        // Both fields start as the same canvas, so the first startApp resumes the game.
        savedDisplayable = canvas = GameEngine.createGameCanvas();
    }

    public void destroyApp(boolean unconditional) {}

    public void pauseApp() {
        GameEngine.pauseGame(true);
    }

    public void startApp() {
        Displayable current;
        if ((current = GameMIDletBlur.savedDisplayable) != null) {
            GameMIDletBlur.savedDisplayable = current;
            // Calls setCurrent only when that screen is not already showing.
            if (GameEngine.display.getCurrent() != current) {
                GameEngine.display.setCurrent(current);
            }
        }
        if (GameMIDletBlur.savedDisplayable == canvas) {
            GameEngine.resumeGame();
        }
    }

    // Game thread entry point; clears its thread slot when it ends
    public void run() {
        GameEngine.runDepth++;
        try {
            GameEngine.loadGameData();
        } catch (Exception e) {
            return;
        } finally {
            // Runs after the early return too, so a failed load still decrements the depth
            // counter.
            GameEngine.runDepth--;
            GameEngine.threads[0] = null;
        }
    }
}
