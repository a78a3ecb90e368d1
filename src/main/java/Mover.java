/*
 * Moves an object along the closed track. Each tick runs update, where subclass physics moves
 * posX/posY, and then advance. advance projects the position onto the current segment direction to
 * get the remaining distance. While that distance is zero or less it steps trackIndex forward,
 * counts a lap on reaching index 0, and recomputes the segment angle and slope. It then
 * interpolates heading and height by progress through the segment. setPosition seeds angle,
 * prevAngle and both slopes so the first advance starts from consistent values. collidesWith tests
 * movers on neighbouring segments using points pushed forward along each heading, and splits the
 * push by mass.
 */
import javax.microedition.lcdui.Graphics;

public class Mover extends GameObject {
  public int heading;

  /**
   * 当前速度
   */
  public int speed;

  public int slip;

  public int dragDivisor;
  public int acceleration;
  public int topSpeed;
  public int bias;

  /** 漂移状态 */
  public boolean drifting;

  /** steerVelocity的上限 */
  public int steerCap;

  /** slideRate的上限 */
  public int turnCap;

  /**
   * 漂移时每帧累加到slideRate上的量
   */
  public int steerVelocity;
  public Trail startPoint;
  public Trail endPoint;

  /**
   * 方向偏移角
   */
  public int driftAngle;
  public int slideRate;
  public int yawRate;

  /**
   * 剩余距离
   */
  public int remaining;
  public int nextTrack;

  /**
   * 上一段的朝向
   */
  public int prevAngle;

  public int angle;
  public int height;
  public int prevHeight;

  public int roadWidth;
  public int lastElevation;

  /**
   * 每帧额外减去的速度
   */
  public int tension;

  /** 前一段的坡度角 */
  private int prevSlope;

  /** 当前段的坡度角 */
  private int slope;
  public AnimationPlayer sprite;
  int state = -1;
  public int lap = 0;
  public int[] lapTimes;
  public int laptime;

  public Mover(int kind, int spriteId, int spriteVariant) {
    super(kind);
    if (this.sprite == null) {
      this.sprite = new AnimationPlayer(spriteId, spriteVariant);

      this.size = 7208;
    }

    // reset runs again because during super(kind) the sprite was still null, so that earlier reset
    // returned early.
    this.reset();
  }

  public void reset() {
    if (this.sprite == null) {
      return;
    }

    this.sprite.setAnimation(0, false);
  }

  public void tick(int frame) {
    try {
      if (!GameObject.game.running && this.lap > 0) {
        ++this.laptime;
      }

      // update must come before advance so advance projects the position moved this frame.
      this.update(frame);
      this.advance();
    } catch (Exception e) {
    }

  }

  public void update(int frame) {}

  /**
   * <p>
   * 在x坐标偏移、不加y偏移的条件下绘制对象
   * </p>
   */
  public void drawSimple(Graphics graphics, int dx) {
    if (this.sprite != null && this.sprite.visible) {
      this.sprite.paint(graphics, this.screenX + dx, this.screenY);
    }
  }

  public void draw(Graphics graphics, int dx, int dy, int scale) {
    if (this.sprite != null && this.sprite.visible) {
      if (scale > 100) {
        scale = 100;
      }

      this.sprite.setScale(scale);
      this.sprite.paint(graphics, this.screenX + dx, this.screenY + dy);
    }

  }

  public boolean collidesWith(Mover other) {
    int gap;
    // Segments more than one apart are skipped. The exception is a gap of length-2 or more, which
    // is the pair 0 and length-2 that sit next to each other across the wrap.
    if ((gap = Math.abs(this.trackIndex - other.trackIndex)) > 1 && gap < GameScreen.trackPoints.length - 2) {
      return false;
    } else {

      /**
       * 自己和对方的碰撞中心
       */
      int selfX = this.posX + (this.size * MathUtils.sin(this.heading) >> 10);
      int selfY = this.posY - (this.size * MathUtils.cos(this.heading) >> 10);
      int otherX = other.posX + (other.size * MathUtils.sin(other.heading) >> 10);
      int otherY = other.posY - (other.size * MathUtils.cos(other.heading) >> 10);
      int dir;
      int distance;

      /**
       * 按角度选用sin或cos分量求距离
       */
      if ((dir = MathUtils.atan2Deg(selfX, selfY, otherX, otherY)) >= 45 && dir < 135 || dir >= 225 && dir < 315) {
        // The branch picks whichever of sin or cos stays away from zero for that range of dir, so
        // the division never uses a near-zero divisor.
        distance = (otherX - selfX << 10) / MathUtils.sin(dir);
      } else {
        distance = (selfY - otherY << 10) / MathUtils.cos(dir);
      }

      int overlap;
      // Overlap is zero or negative when the centres are closer than the sum of the half-sizes;
      // two movers of size 7208 touch at distance 7208.
      if ((overlap = distance - ((this.size >> 1) + (other.size >> 1))) <= 0) {
        int contactX = selfX + (distance / 2 * MathUtils.sin(dir) >> 10);
        int pushX = overlap * MathUtils.sin(dir) >> 10;
        int pushY = -overlap * MathUtils.cos(dir) >> 10;
        // Each side's push is weighted by the other's mass. With this.mass 1 and other.mass 3,
        // this receives 3/4 of pushX and the other gets the remaining quarter, negated.
        int shareX = pushX * other.mass / (this.mass + other.mass);
        int shareY = pushY * other.mass / (this.mass + other.mass);

        // 自己和对象都为赛车类型，则改变行为特性
        if ((this.kind == 7 || this.kind == 8 || this.kind == 9 || this.kind == 10)
            && (other.kind == 7 || other.kind == 8 || other.kind == 9 || other.kind == 10)) {

          /**
           * rank较小的一方aiMode设为2，另一方设为3
           */
          if (((Car) this).rank < ((Car) other).rank) {
            ((Car) this).aiMode = 2;
            ((Car) other).aiMode = 3;
          } else {

            ((Car) this).aiMode = 3;
            ((Car) other).aiMode = 2;
          }
        }

        // Responses are skipped when either side is kind 7 and the player's respawnTime is below
        // 1000; the method still returns true.
        if ((this.kind != 7 && other.kind != 7) || GameScreen.player.respawnTime >= 1000) {
          this.onCollision(0, other, contactX, shareX, shareY);
          other.onCollision(0, this, contactX, -(pushX - shareX), -(pushY - shareY));
        }

        return true;
      } else {
        return false;
      }
    }
  }

  public void advance() {

    this.nextTrack = GameObject.nextIndex(this.trackIndex);
    /**
     * remaining=在当前角度上到下一轨道点的距离
     */
    this.remaining = this.projectDistance(GameScreen.trackPoints[this.nextTrack][0], GameScreen.trackPoints[this.nextTrack][1], this.angle);

    /**
     * 如果自己到下一轨道点的距离小于等于0(过点了)
     */
    while (this.remaining <= 0) {

      // One frame can cross several short segments; each pass recomputes remaining against the new
      // next point.
      this.trackIndex = this.nextTrack;
      if (this.trackIndex == 0) {

        // lapTimes is indexed by lap-1 and written only for laps 1..lapCount that fit the array,
        // so the crossing made while lap is 0 records nothing.
        if (this.lap >= 1 && this.lap <= GameScreen.lapCount && this.lapTimes != null && this.lap <= this.lapTimes.length) {

          this.lapTimes[this.lap - 1] = this.laptime;
        }

        this.laptime = 0;
        ++this.lap;
        // For kind 7 the lap status is clamped to 1..lapCount, so crossing the line after the
        // final lap still reports lapCount.
        if (this.kind == 7) {
          int stage;
          if ((stage = this.lap) < 1) {
            stage = 1;
          }

          if (stage > GameScreen.lapCount) {
            stage = GameScreen.lapCount;
          }

          GameScreen.setLapStatus(stage);
        }
      }

      this.nextTrack = GameObject.nextIndex(this.trackIndex);
      this.prevAngle = this.angle;

      /**
       * angle=当前轨道朝向
       */
      this.angle = MathUtils.atan2Deg(GameScreen.trackPoints[this.trackIndex][0], GameScreen.trackPoints[this.trackIndex][1],
          GameScreen.trackPoints[this.nextTrack][0], GameScreen.trackPoints[this.nextTrack][1]);

      /**
       * 角度修正
       */
      if (this.angle - this.prevAngle >= 180) {
        // Shifting prevAngle by 360 keeps angle-prevAngle within -180..180. A turn from 350 to 10
        // gives prevAngle -10 and a turn of 20 instead of -340.
        this.prevAngle += 360;
      } else if (this.angle - this.prevAngle <= -180) {
        this.prevAngle -= 360;
      }

      /**
       * 更新坡度角
       */
      this.prevSlope = this.slope;
      short fromHeight = GameScreen.trackHeights[this.trackIndex];
      short toHeight = GameScreen.trackHeights[this.nextTrack];
      int newSlope;
      if (fromHeight == toHeight) {
        // Equal heights give 90, the value used for level ground; otherwise the slope comes from
        // atan2Deg with a fixed x step of 32 between the two heights.
        newSlope = 90;
      } else {
        newSlope = MathUtils.atan2Deg(0, toHeight, 32, fromHeight);
      }
      this.slope = newSlope;

      /**
       * 贴地且坡度角变大时，slip取速度在前一坡度上分量的一半
       */
      if (this.elevation <= this.height && this.slope > this.prevSlope) {
        this.slip = this.speed * MathUtils.cos(this.prevSlope) >> 10 >> 1;
      }

      this.remaining = this.projectDistance(GameScreen.trackPoints[this.nextTrack][0], GameScreen.trackPoints[this.nextTrack][1], this.angle);
    }

    int toNextX = GameScreen.trackPoints[this.nextTrack][0] - this.posX;
    int toNextY = this.posY - GameScreen.trackPoints[this.nextTrack][1];
    // This is the component of the vector to the next point perpendicular to the direction
    // projectDistance measures along, so it is the lateral offset on the bend.
    int along = toNextX * MathUtils.cos(this.angle) - toNextY * MathUtils.sin(this.angle) >> 10;
    int turn;
    int cosTurn;
    if ((cosTurn = MathUtils.cos(turn = this.angle - this.prevAngle)) == 0) {
      // A 90-degree turn makes cos zero; 1 is substituted so the division below stays defined.
      cosTurn = 1;
    }

    // Clamping remaining to span keeps (span - remaining) / span between 0 and 1, since remaining
    // is positive once the loop above exits.
    int span = 32768 + along * MathUtils.sin(turn) / cosTurn;

    if (this.remaining > span) {
      this.remaining = span;
    }

    // Kind 7 keeps its own heading. For others, prevAngle 0 and turn 20 at half of span gives
    // heading 10.
    if (this.kind != 7) {
      /**
       * 按本段进度插值朝向
       */
      this.heading = this.prevAngle + turn * (span - this.remaining) / span;
    }

    /**
     * 按本段进度插值高度
     */
    this.prevHeight = this.height;
    int startHeight = GameScreen.trackHeights[this.trackIndex] << 10;
    int endHeight = GameScreen.trackHeights[this.nextTrack] << 10;
    if (startHeight != endHeight) {

      // Heights 0 and 2 (0 and 2048 after the shift) at a quarter of the way through give height
      // 512.
      this.height = (endHeight - startHeight) * (span - this.remaining) / span + startHeight;
    } else {
      this.height = startHeight;
    }

  }

  /**
   * <p>
   * 按轨道段下标和偏移放置对象，并初始化朝向与坡度角
   * </p>
   * 
   * @param index 轨道段下标
   * @param distance 轨道段偏移
   */
  public final void setPosition(int index, int distance) {
    // The super call sets trackIndex, offset and elevation, which the lines below read.
    super.setPosition(index, distance);

    /**
     * 朝向取前一段的方向
     */
    int prev = GameObject.prevIndex(this.trackIndex);
    int next = GameObject.nextIndex(this.trackIndex);
    this.heading = MathUtils.atan2Deg(GameScreen.trackPoints[prev][0], GameScreen.trackPoints[prev][1], GameScreen.trackPoints[this.trackIndex][0],
        GameScreen.trackPoints[this.trackIndex][1]);

    this.posX = GameScreen.trackPoints[this.trackIndex][0] + distance * MathUtils.cos(this.heading);
    this.posY = GameScreen.trackPoints[this.trackIndex][1] + distance * MathUtils.sin(this.heading);
    this.height = this.elevation;

    this.angle = MathUtils.atan2Deg(GameScreen.trackPoints[this.trackIndex][0], GameScreen.trackPoints[this.trackIndex][1], GameScreen.trackPoints[next][0],
        GameScreen.trackPoints[next][1]);

    // heading is the incoming segment direction and angle the outgoing one; prevAngle is wrapped
    // to within 180 of angle, which is the relation advance relies on.
    this.prevAngle = this.heading;
    if (this.angle - this.prevAngle >= 180) {
      this.prevAngle += 360;
    } else if (this.angle - this.prevAngle <= -180) {
      this.prevAngle -= 360;
    }
    this.heading = this.prevAngle;

    /**
     * 计算两点间的坡度角
     */
    short fromHeight = GameScreen.trackHeights[index];
    short toHeight = GameScreen.trackHeights[next];
    int newSlope;
    if (fromHeight == toHeight) {
      newSlope = 90;
    } else {
      newSlope = MathUtils.atan2Deg(0, toHeight, 32, fromHeight);
    }
    this.slope = newSlope;

    // prevSlope comes from the previous segment, so the first slope comparison in advance uses
    // real values instead of zero.
    int prevHeightValue = GameScreen.trackHeights[prev];
    int currentHeight = GameScreen.trackHeights[this.trackIndex];
    int oldSlope;
    if (prevHeightValue == currentHeight) {
      oldSlope = 90;
    } else {
      oldSlope = MathUtils.atan2Deg(0, currentHeight, 32, prevHeightValue);
    }
    this.prevSlope = oldSlope;
  }

  /**
   * <p>
   * 从本点到(x,y)的向量在dir方向上的投影长度
   * </p>
   * 
   * @param x 节点横坐标
   * @param y 节点纵坐标
   * @param dir 投影方向角
   */
  public final int projectDistance(int x, int y, int dir) {
    int deltaX = x - this.posX;
    // The y difference is posY - y, so with dir 0 the result is how far (x,y) lies toward smaller
    // y.
    int deltaY = this.posY - y;
    return deltaX * MathUtils.sin(dir) + deltaY * MathUtils.cos(dir) >> 10;
  }

  public final int calcGrip() {
    // Grip falls linearly from 40+bias at standstill to bias at topSpeed; topSpeed 10240 and speed
    // 5120 give 20+bias. topSpeed must be nonzero.
    return (this.topSpeed - this.speed) * 40 / this.topSpeed + this.bias;
  }
}
