import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// The full-screen canvas: turns the phone's keys into the engine's key bits and shows each frame.
public class GameCanvas extends javax.microedition.lcdui.game.GameCanvas {

    public GameCanvas() {
        super(false);
        setFullScreenMode(true);
    }

    // Key bit of a key code; the list is in the README.
    static int keyBit(int keyCode) {
        switch (keyCode) {
        case -6: return 4194304;   // left soft key
        case -7: return 2097152;   // right soft key
        case Canvas.KEY_NUM0: return 32768;
        case Canvas.KEY_NUM1: return 524288;
        case Canvas.KEY_NUM3: return 131072;
        case Canvas.KEY_NUM4: return 8192;
        case Canvas.KEY_NUM5: return 16384;
        case Canvas.KEY_NUM6: return 2048;
        case Canvas.KEY_NUM7: return 1024;
        case Canvas.KEY_NUM8: return 16777216;
        case Canvas.KEY_NUM9: return 512;
        case Canvas.KEY_POUND: return 1048576;
        }
        return 0;
    }

    private int bitOf(int keyCode) {
        int bit = keyBit(keyCode);
        if (bit != 0 || keyCode >= 0) return bit;
        switch (getGameAction(keyCode)) {
        case UP: return 256;
        case DOWN: return 128;
        case LEFT: return 64;
        case RIGHT: return 32;
        case FIRE: return 16;
        }
        return 0;
    }

    protected void keyPressed(int keyCode) {
        GameEngine.keyDown(bitOf(keyCode));
    }

    protected void keyReleased(int keyCode) {
        GameEngine.keyUp(bitOf(keyCode));
    }

    final Graphics buffer() {
        return getGraphics();
    }

    // Paints the frame, the engine's dialog on top, and shows it.
    final void paintFrame() {
        Game.paint(getGraphics());
        GameEngine.paintDialog(getGraphics());
        flushGraphics();
    }
}
