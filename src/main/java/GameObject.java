/*
 * Base class for objects placed on the closed track. It holds the object's position, its track
 * segment, its elevation and its screen coordinates, and it gives empty hooks for reset, per-frame
 * tick, drawing and collision that subclasses override. The static helpers step a track-point
 * index forward or back with wraparound, so indices cycle through 0..trackPoints.length-2.
 */
import javax.microedition.lcdui.Graphics;

public class GameObject implements Constants {
  public static GameScreen game;
  public int kind;
  public int extra;
  public int mass = 0;
  public int posX;
  public int posY;
  public int elevation;
  public int size;
  public boolean visible = true;
  public int offset;
  public int trackIndex;
  public int phase;
  public int screenX;
  public int screenY;

  public GameObject(int kind) {
    this.kind = kind;
    // Calling reset() here dispatches to a subclass override before that subclass's field
    // initialisers and constructor body have run.
    this.reset();
  }

  public void reset() {}

  public void tick(int frame) {}

  public void updateEffects() {}

  public void drawSimple(Graphics graphics, int dx) {}

  public void draw(Graphics graphics, int dx, int dy, int scale) {}

  public boolean collidesWith(Mover other) {
    return false;
  }

  public void onCollision(int type, GameObject other, int contactX, int pushX, int pushY) {}

  /**
   * @param index 轨道段下标
   * @param distance 轨道段偏移
   */
  public void setPosition(int index, int distance) {
    this.trackIndex = index;
    // Offset and elevation are kept in fixed point with 10 fractional bits, so a distance of 3 is
    // stored as 3072.
    this.offset = distance << 10;
    this.elevation = GameScreen.trackHeights[this.trackIndex] << 10;
  }

  /**
   * <p>
   * 获取前一个轨道点的下标，越界时回绕
   * </p>
   * 
   * @param index 当前点的下标
   */
  public static int prevIndex(int index) {
    int prev = index - 1;
    if (prev < 0) {
      prev = GameScreen.trackPoints.length - 2;
    }

    return prev;
  }

  public static int nextIndex(int index) {
    int next = index + 1;
    if (next >= GameScreen.trackPoints.length - 1) {
      next = 0;
    }

    return next;
  }
}
