/*
 * Racer2 drives one racer each frame on top of Car. update turns key bits, or generated input
 * while wrecked, crashed or respawning, into steering, drift, speed and position. advance turns
 * the drift angle into heading, and collideWithWalls pushes the car back inside the track edges
 * and deals damage. updateEffects turns the collisionFlags bits left by those steps, plus the
 * drift state, into Trail effects. Seven Unit parts are armed by track markers through
 * checkMarkers and selectPart and fired with key 0x10, and damage can divert hits into part 2's
 * counter; shared state lives in GameScreen statics and inherited Car fields.
 */
import javax.microedition.lcdui.Graphics;

public final class Racer2 extends Car
{
  /**
   * Indices into parts; index 3 has no constant here but is used throughout for the
   * acceleration-saving part.
   */
  static public final int HOMING = 0;
  static public final int LIGHTNING = 1;
  static public final int SHIELD = 2;
  static public final int REPAIR = 4;
  static public final int SLAM = 5;
  static public final int HIT_SPARK = 6;

  /**
   * -1 while not drifting, 0 for a drift started with key 0x40 (negative steer), 1 for key 0x20;
   * while drifting it follows the sign of driftAngle.
   */
  private int turnState;
  /**
   * Signed count of frames the same steering key has been held: it goes negative for 0x40 and
   * positive for 0x20, and is zeroed when the key is released or the direction flips.
   */
  private int turnCount;
  /**
   * Seven Units, one per index; index 6 uses sprite id 20, the others i + 1.
   */
  public Unit[] parts;
  /**
   * Index last chosen by selectPart, or -1 when none; part 4 never becomes the active part.
   */
  private int activePart;
  /**
   * Sequence of shakeOffset values replayed frame by frame from blinkIndex; blinkIndex is -1 when
   * no replay is running.
   */
  static private byte[] blinkPattern;
  private byte blinkIndex;
  /**
   * Toggles between -1 and 0 so a random shake can fire on at most every other frame.
   */
  private int blinkTimer;

  /**
   * Cuts steerCap to a fifth and turnCap to three fifths, and takes health from car column 9. It
   * then builds the parts, giving each armed part a counter of settings[base + level] times the
   * car's column 10 percentage; for example, 200 and 80 give 160.
   */
  public Racer2(int kind, int spriteId, int car)
  {
    super(7, spriteId, 0, car);
    turnState = -1;
    turnCount = 0;
    activePart = -1;
    blinkIndex = -1;
    blinkTimer = -1;

    steerCap /= 5;
    // Multiplying before dividing keeps precision: turnCap 100 becomes 60.
    turnCap = turnCap * 3 / 5;
    health = Levels.carRecords[car][9];
    maxHealth = health;

    parts = new Unit[7];
    for(int i = 0; i < 7; i++)
    {
      if(i == HIT_SPARK)
        parts[i] = new Unit(i, 20, this);
      else
        parts[i] = new Unit(i, i + 1, this);

      if(i == HOMING)
        parts[i].counter = (Levels.settings[0 + GameEngine.level] * Levels.carRecords[car][10]) / 100;
      else if(i == LIGHTNING)
        parts[i].counter = (Levels.settings[3 + GameEngine.level] * Levels.carRecords[car][10]) / 100;
      else if(i == SHIELD)
      {
        // Parts 3 and 6 match no branch and keep the counter Unit gave them.
        parts[i].counter = (Levels.settings[9 + GameEngine.level] * Levels.carRecords[car][10]) / 100;

        if(i == SHIELD)
        {
          // The shield keeps its computed amount in savedSpeed and starts with an empty counter,
          // which damage later fills with negative hits.
          parts[i].savedSpeed = parts[i].counter;
          parts[i].counter = 0;
        }
      }
      else if(i == SLAM)
        parts[i].counter = (Levels.settings[6 + GameEngine.level] * Levels.carRecords[car][10]) / 100;
      else if(i == REPAIR)
        parts[i].counter = Levels.settings[15 + GameEngine.level] * 1;
    }

    // Nine symmetric entries; the middle index 4 is the straight-ahead frame, and update looks up
    // slideRate here by yawRate.
    stepTable = new byte[]{-20, -17, -15, -5, 0, 5, 15, 17, 20};

    // 9 / 2 = 4 selects the centre frame before the slots are refreshed.
    sprite.setAnimation(stepTable.length / 2, true);
    refreshSlots();
    shown = true;
  }
  
  /**
   * Steering and drift are decided first, then speed is integrated from thrust, drag and tension,
   * then position, and last the fire key; super.update runs after all of these fields are set.
   */
  public final void update(int delta)
  {
	  // generated input replaces the player's keys in these cases
	  int automatic = 0;
	  // The player while wrecked (state 1), any racer while the game has crashed, or a racer in
	  // its first 1000 ms after reset all use autoInput instead of GameEngine.keys.
	  if ((this == GameScreen.player) && (this.state == 1)) automatic = 1;
	  if ((GameObject.game.crashed) || (this.respawnTime < 1000)) automatic = 1;
	  int keys;
	  if (automatic != 0)
	  {
	    keys = autoInput();
	    // Bit 4096 makes updateEffects emit puffs at both rear slots.
	    if (this.speed > 0) this.collisionFlags |= 4096;
	    // Tension is subtracted from speed below, so automatic driving bleeds off speed: half
	    // dragDivisor per frame, a full one when wrecked, and one and a half in mode 3.
	    this.tension += (this.dragDivisor >> 1);
	    if (this.state == 1) this.tension += (this.dragDivisor >> 1); else if (GameScreen.mode == 3) this.tension += this.dragDivisor;
	    // Part 3 in state 2 or 3 is cancelled, and the acceleration it had stored in savedSpeed is
	    // restored.
	    if ((this.parts[3].state == 2) || (this.parts[3].state == 3))
	    {
	      this.acceleration = this.parts[3].savedSpeed;
	      this.parts[3].setState(-1);
	    }
	  } else {
	    keys = GameEngine.keys;
	  }
	  // reset sets respawnTime to 1, so for about 1000 ms the car toggles visibility every frame
	  // and blinks.
	  if (this.respawnTime < 1000)
	  {
	    this.respawnTime += delta;
	    this.shown = (!this.shown);
	  } else {
	    this.shown = true;
	  }
	  if (this.state == 1)
	  {
	    this.wreckTime += delta;
	    // After more than a second wrecked the car is rebuilt on the current track point's x with
	    // zero speed. Every pending effect is then revived and the whole list is dropped for a
	    // fresh 30-slot array.
	    if (this.wreckTime > 1000)
	    {
	      this.health = this.maxHealth;
	      this.healthPercent = 100;
	      this.damageLevel = 0;
	      this.state = 0;
	      this.posX = GameScreen.trackPoints[this.trackIndex][0];
	      this.wreckTime = 0;
	      this.respawnTime = 0;
	      this.speed = 0;
	      GameScreen.needsRepaint = true;
	      for (int j = 0; j < GameScreen.effectCount; j++)
	      {
	        GameScreen.effects[j].alive = true;
	        GameScreen.effects[j].stopped = false;
	        GameScreen.effects[j].visible = true;
	      }
	      GameScreen.effectCount = 0;
	      GameScreen.effects = new Trail[30];
	    }
	  }
	  // -65 & -33 clears bits 0x40 and 0x20, so a stopped car ignores steering keys.
	  if (this.speed == 0) keys &= -65 & -33;
	  // Steering and drift are only handled while the game is not running and the car is on the
	  // ground.
	  if ((!GameObject.game.running) && (!this.airborne))
	  {
	    int threshold = 16;
	    // Frames of held steering before a drift starts shrink with speed. With topSpeed 20480,
	    // speed 10240 gives 20 frames and full speed gives 10; at speed 0 the default is 16.
	    if (this.speed != 0) threshold = this.topSpeed * 10 / this.speed;
	    if ((keys & 0x40) != 0)
	    {
	      // Already drifting the same way: keep at least one steerCap of steer in that direction.
	      if (this.turnState == 0)
	      {
	        if (this.steerVelocity > -this.steerCap) this.steerVelocity = (-this.steerCap);
	      }
	      else if (this.turnState == 1) {
	        this.steerVelocity = (-this.steerCap * 6);
	      } else if ((this.speed < 5120) || (((keys & 0x40) != 0) && (this.turnCount > -threshold)))
	      {
	        if (this.yawRate > -4) this.yawRate -= 1;
	        if (this.turnCount > 0) this.turnCount = 0;
	        this.turnCount -= 1;
	      }
	      else
	      {
	        // Held long enough at speed: a left drift starts.
	        this.steerVelocity = (-this.steerCap);
	        this.drifting = true;
	        this.turnState = 0;
	        this.turnCount = 0;
	      }
	    }
	    else if ((keys & 0x20) != 0)
	    {
	      if (this.turnState == 1)
	      {
	        if (this.steerVelocity < this.steerCap) this.steerVelocity = this.steerCap;
	      }
	      else if (this.turnState == 0) {
	        this.steerVelocity = (this.steerCap * 6);
	      } else if ((this.speed < 5120) || (((keys & 0x20) != 0) && (this.turnCount < threshold)))
	      {
	        if (this.yawRate < 4) this.yawRate += 1;
	        if (this.turnCount < 0)this.turnCount = 0;
	        this.turnCount += 1;
	      }
	      else
	      {
	        this.steerVelocity = this.steerCap;
	        this.drifting = true;
	        this.turnState = 1;
	        this.turnCount = 0;
	      }
	    }
	    else
	    {
	      this.turnCount = 0;
	      if (this.drifting)
	      {
	        // With no key held a drift is pushed back toward centre at three quarters of steerCap;
	        // otherwise yawRate relaxes one step toward 0 each frame.
	        if (this.turnState == 0) this.steerVelocity = (this.steerCap * 3 / 4); else
	          this.steerVelocity = (-this.steerCap * 3 / 4);
	      } else if (this.yawRate > 0) this.yawRate -= 1; else if (this.yawRate < 0) this.yawRate += 1;
	    }
	    if (!this.drifting)
	    {
	      // slideRate reads stepTable around the centre by yawRate / 2: yawRate -4 gives index 2
	      // (-15), and yawRate 3 gives index 5 (5).
	      this.driftAngle = (this.yawRate * calcGrip() / 2);
	      this.slideRate = this.stepTable[(this.stepTable.length >> 1) + this.yawRate / 2];
	    }
	    else
	    {
	      // Each grounded drifting frame adds one to the time bonus.
	      GameScreen.timeBonus += 1;
	    }
	  }
	  // Drag grows with the square of speed: speed 10240 with dragDivisor 1024 gives 104857600 /
	  // 1024 >> 10 = 100.
	  int drag = this.speed * this.speed / this.dragDivisor >> 10;
	  int prevSpeed = this.speed;
	  // A running game or key 0x80 gives no thrust and adds one dragDivisor of tension instead.
	  if ((GameObject.game.running) || ((keys & 0x80) != 0))
	  {
	    if (prevSpeed > 0) this.collisionFlags |= 4096;
	    this.tension += this.dragDivisor;
	  }
	  else if (this.drifting)
	  {
	    // Thrust is scaled by the cosine of the slide (the >> 10 removes its 1024 scale), and a
	    // drifting car gets a quarter of it.
	    this.speed += this.acceleration * MathUtils.cos(Math.abs(this.slideRate)) >> 10 >> 2;
	  }
	  else
	  {
	    this.speed += this.acceleration * MathUtils.cos(Math.abs(this.slideRate)) >> 10;
	  }
	  this.speed += -drag - this.tension;
	  // Speed is clamped at zero, so tension and drag can stop the car but not reverse it.
	  if (this.speed < 0) this.speed = 0;
	  // Bit 2048 marks the frame the car starts moving from standstill.
	  if ((prevSpeed == 0) && (this.speed > 0)) this.collisionFlags |= 2048;
	  if (this.speed > 0)
	  {
	    // Travel direction is heading bent by a quarter of driftAngle and of the last track turn
	    // (prevAngle - angle). Y decreases with the cosine, so heading 0 moves up the screen.
	    int direction = this.heading + (this.driftAngle - this.angle + this.prevAngle) / 4;
	    if (this.drifting)
	    {
	      // A drifting car covers only three quarters of the distance.
	      this.posY -= this.speed * MathUtils.cos(direction) * 3 >> 2 >> 10;
	      this.posX += this.speed * MathUtils.sin(direction) * 3 >> 2 >> 10;
	    }
	    else
	    {
	      this.posY -= this.speed * MathUtils.cos(direction) >> 10;
	      this.posX += this.speed * MathUtils.sin(direction) >> 10;
	    }
	  }
	  int step;
	  if ((this.drifting) && (!this.airborne))
	  {
	    // A drift ends when the angle has settled within 15 with no steering key held, or when
	    // speed falls below 5120; driftAngle then takes over slideRate.
	    if (((Math.abs(this.driftAngle) <= 15) && ((keys & 0x40) == 0) && ((keys & 0x20) == 0)) || (this.speed < 5120))
	    {
	      this.drifting = false;
	      this.turnState = -1;
	      this.driftAngle = this.slideRate;
	    }
	    else
	    {
	      // slideRate integrates steerVelocity and is clamped to plus or minus turnCap.
	      this.slideRate += this.steerVelocity;
	      if (this.slideRate > this.turnCap) this.slideRate = this.turnCap; else if (this.slideRate < -this.turnCap) this.slideRate = (-this.turnCap);
	      // Base step falls from 4 at speed 5120 toward 0 at topSpeed, and 0 becomes 1. topSpeed
	      // 20480 at speed 12800 gives 4 - 2 = 2, and a gap of 60 between slideRate and driftAngle
	      // adds 2, making 4. topSpeed must differ from 5120.
	      if ((step = 4 - 4 * (this.speed - 5120) / (this.topSpeed - 5120)) == 0) step = 1;
	      step += 4 * Math.abs(this.slideRate - this.driftAngle) / 120;
	      if (this.slideRate > this.driftAngle) this.driftAngle += step; else if (this.slideRate < this.driftAngle) this.driftAngle -= step;
	      if (this.driftAngle > 0) this.turnState = 1; else this.turnState = 0;
	    }
	  }
	  // Fire key: with a part active, the first ready part in this order advances — part 0 state
	  // 1, part 1 state 0, part 3 state 0 or 1 (with 10 shake frames), then part 2 or part 5 only
	  // if part 4 is not in state 0. Each success adds 5 to hitBonus.
	  if ((keys & 0x10) != 0)
	  {
	    if (this.activePart != -1)
	    {
	      if (this.parts[0].state == 1)
	      {
	        selectPart(0, 2);
	        GameScreen.hitBonus += 5;
	      }
	      else if (this.parts[1].state == 0)
	      {
	        selectPart(1, 1);
	        GameScreen.hitBonus += 5;
	      }
	      else if ((this.parts[3].state == 0) || (this.parts[3].state == 1))
	      {
	        selectPart(3, 2);
	        GameScreen.shakeFrames = 10;
	        GameScreen.hitBonus += 5;
	      }
	      else if (this.parts[4].state != 0)
	      {
	        if (this.parts[2].state == 0)
	        {
	          selectPart(2, 1);
	          GameScreen.hitBonus += 5;
	        }
	        else if (this.parts[5].state == 0)
	        {
	          selectPart(5, 1);
	          GameScreen.hitBonus += 5;
	        }
	      }
	    }
	    // The key is handed to GameScreen whether or not a part fired.
	    GameScreen.handleKey(-1, 2);
	  }
	  super.update(delta);
	  // Slots are refreshed while part 3 is in state 1 or higher.
	  if (this.parts[3].state >= 1) refreshSlots();
  }

  /**
   * Slot pairs (2,3), (4,5), (6,7) and (8,9) are screen offsets from screenX/screenY at the car's
   * corners. Bits 1 and 2 come from wall hits in collideWithWalls, 4096 and 2048 from update, and
   * the rest from Car.
   */
  public final void updateEffects()
  {
    // shakeOffset is cleared every frame and set again only by a random bump or the blink replay.
    this.shakeOffset = 0;

    int cx = 0;
    int cy = 0;

    if ((this.collisionFlags & 1) != 0)
    {
      cx = 0;
      cy = 0;

      // The left-wall scatter starts at slot 2 when slideRate is zero or positive and at slot 6
      // when it is negative.
      if (this.slideRate >= 0)
      {
        cx = this.screenX + this.slots[2];
        cy = this.screenY + this.slots[3];
      }
      else if (this.slideRate < 0)
      {
        cx = this.screenX + this.slots[6];
        cy = this.screenY + this.slots[7];
      }

      Trail scatter = Trail.obtain(1);
      scatter.scatter(cx, cy, 0, 15);
      scatter.fresh = true;
      GameScreen.addEffect(scatter);
    }
    else if ((this.collisionFlags & 4) != 0)
    {
      cx = this.screenX + this.slots[2];
      cy = this.screenY + this.slots[3];

      Trail trail = Trail.obtain(0);
      trail.setPosition(cx, cy);
      // Bit 4 puffs drift from slot 2 with a stepX of -1 minus a random amount; bit 8 below
      // mirrors this from slot 4 with a positive stepX.
      trail.stepX = (-1 - MathUtils.nextRandomAbs(3));
      trail.stepY = (-1 - MathUtils.nextRandomAbs(3));
      trail.fresh = true;
      GameScreen.addEffect(trail);
    }

    if ((this.collisionFlags & 2) != 0)
    {
      cx = 0;
      cy = 0;

      // Mirror of the left-wall choice: slot 4 when slideRate is zero or negative, slot 8
      // otherwise.
      if (this.slideRate <= 0)
      {
        cx = this.screenX + this.slots[4];
        cy = this.screenY + this.slots[5];
      }
      else if (this.slideRate > 0)
      {
        cx = this.screenX + this.slots[8];
        cy = this.screenY + this.slots[9];
      }

      Trail scatter = Trail.obtain(1);
      scatter.scatter(cx, cy, 1, 15);
      scatter.fresh = true;
      GameScreen.addEffect(scatter);
    }
    else if ((this.collisionFlags & 8) != 0)
    {
      cx = this.screenX + this.slots[4];
      cy = this.screenY + this.slots[5];

      Trail trail = Trail.obtain(0);
      trail.setPosition(cx, cy);
      trail.stepX = (1 + MathUtils.nextRandomAbs(3));
      trail.stepY = (-1 - MathUtils.nextRandomAbs(3));
      trail.fresh = true;
      GameScreen.addEffect(trail);
    }

    if (((this.collisionFlags & 128) != 0) || ((this.collisionFlags & 64) != 0))
    {
      Trail trail;
      // Bit 128 takes precedence over bit 64; both spawn at slot 6 and differ only in the third
      // Trail argument.
      if ((this.collisionFlags & 128) != 0)
      {
        cx = this.screenX + this.slots[6];
        cy = this.screenY + this.slots[7];
        trail = new Trail(cx, cy, 9, 2, 2);
      }
      else
      {
        cx = this.screenX + this.slots[6];
        cy = this.screenY + this.slots[7];
        trail = new Trail(cx, cy, 4, 2, 2);
      }
      trail.fresh = true;
      GameScreen.addEffect(trail);
    }

    if (this.drifting)
    {
      Trail trail;
      // Each of the three drift puffs appears only when nextRandom(2) is non-zero. stepX is nudged
      // by one against a driftAngle beyond plus or minus 10.
      if (MathUtils.nextRandom(2) != 0)
      {
        cx = this.screenX + this.slots[2];
        cy = this.screenY + this.slots[3];
        trail = Trail.obtain(0);
        trail.setPosition(cx, cy);
        trail.stepX = MathUtils.nextRandom(2);
        if (this.driftAngle > 10)
        {
          trail.stepX -= 1;
        }
        else if (this.driftAngle < -10)
        {
          trail.stepX += 1;
        }
        trail.stepY = (MathUtils.nextRandomAbs(2) + 3);
        trail.fresh = true;
        GameScreen.addEffect(trail);
      }

      if (MathUtils.nextRandom(2) != 0)
      {
        cx = this.screenX + this.slots[4];
        cy = this.screenY + this.slots[5];
        trail = Trail.obtain(0);
        trail.setPosition(cx, cy);
        trail.stepX = MathUtils.nextRandom(2);
        if (this.driftAngle > 10)
        {
          trail.stepX -= 1;
        }
        else if (this.driftAngle < -10)
        {
          trail.stepX += 1;
        }
        trail.stepY = (MathUtils.nextRandomAbs(2) + 3);
        trail.fresh = true;
        GameScreen.addEffect(trail);
      }

      if (MathUtils.nextRandom(2) != 0)
      {
        // The third puff comes from slot 8 when slideRate is positive, otherwise from slot 6.
        if (this.slideRate > 0)
        {
          cx = this.screenX + this.slots[8];
          cy = this.screenY + this.slots[9];
          trail = Trail.obtain(0);
          trail.setPosition(cx, cy);
          trail.stepX = MathUtils.nextRandom(2);
          if (this.driftAngle > 10)
          {
            trail.stepX -= 1;
          }
          else if (this.driftAngle < -10)
          {
            trail.stepX += 1;
          }
          trail.stepY = (MathUtils.nextRandomAbs(2) + 3);
          trail.fresh = true;
          GameScreen.addEffect(trail);
        }
        else
        {
          cx = this.screenX + this.slots[6];
          cy = this.screenY + this.slots[7];
          trail = Trail.obtain(0);
          trail.setPosition(cx, cy);
          trail.stepX = MathUtils.nextRandom(2);
          if (this.driftAngle > 10)
          {
            trail.stepX -= 1;
          }
          else if (this.driftAngle < -10)
          {
            trail.stepX += 1;
          }
          trail.stepY = (MathUtils.nextRandomAbs(2) + 3);
          trail.fresh = true;
          GameScreen.addEffect(trail);
        }
      }

      if (!this.airborne)
      {
        // The start and end pair is created once per drift and reused until the drift ends.
        if (this.startPoint == null)
        {
          this.startPoint = Trail.obtain(0);
          GameScreen.addEffect(this.startPoint);
          this.endPoint = Trail.obtain(0);
          GameScreen.addEffect(this.endPoint);
        }

        // The pair shows only at the extremes of stepTable (-20 or 20), running from slot 6 to
        // slot 2 on one side or slot 8 to slot 4 on the other.
        if (this.slideRate <= this.stepTable[0])
        {
          this.startPoint.setVisible(true);
          this.startPoint.setPosition(this.screenX + this.slots[6], this.screenY + this.slots[7]);
          this.endPoint.setVisible(true);
          this.endPoint.setPosition(this.screenX + this.slots[2], this.screenY + this.slots[3]);
        }
        else if (this.slideRate >= this.stepTable[(this.stepTable.length - 1)])
        {
          this.startPoint.setVisible(true);
          this.startPoint.setPosition(this.screenX + this.slots[8], this.screenY + this.slots[9]);
          this.endPoint.setVisible(true);
          this.endPoint.setPosition(this.screenX + this.slots[4], this.screenY + this.slots[5]);
        }
        else
        {
          this.startPoint.setVisible(false);
          this.endPoint.setVisible(false);
        }
      }
    }
    else if (this.startPoint != null)
    {
      GameScreen.removeEffect(this.startPoint);
      GameScreen.removeEffect(this.endPoint);
      this.startPoint = null;
      this.endPoint = null;
    }

    // Being airborne also drops the pair, even mid-drift.
    if (this.airborne)
    {
      if (this.startPoint != null)
      {
        GameScreen.removeEffect(this.startPoint);
        GameScreen.removeEffect(this.endPoint);
        this.startPoint = null;
        this.endPoint = null;
      }
    }

    if ((this.collisionFlags & 2048) != 0)
    {
      // The start-from-standstill puffs and the sync call apply only to the player.
      if (this == GameScreen.player)
      {
        cx = this.screenX + this.slots[2];
        cy = this.screenY + this.slots[3];

        Trail trail = Trail.obtain(0);
        trail.setPosition(cx, cy);
        trail.fresh = true;
        GameScreen.addEffect(trail);

        cx = this.screenX + this.slots[4];
        cy = this.screenY + this.slots[5];

        trail = Trail.obtain(0);
        trail.setPosition(cx, cy);
        trail.fresh = true;
        GameScreen.addEffect(trail);

        GameEngine.sync();
      }
    }

    if ((this.collisionFlags & 4096) != 0)
    {
      cx = this.screenX + this.slots[2];
      cy = this.screenY + this.slots[3];

      Trail trail = Trail.obtain(0);
      trail.setPosition(cx, cy);
      trail.stepX = (MathUtils.nextRandom(2) - 1);
      trail.stepY = (MathUtils.nextRandomAbs(2) + 3);
      trail.fresh = true;
      GameScreen.addEffect(trail);

      cx = this.screenX + this.slots[4];
      cy = this.screenY + this.slots[5];

      trail = Trail.obtain(0);
      trail.setPosition(cx, cy);
      trail.stepX = (MathUtils.nextRandom(2) + 1);
      trail.stepY = (MathUtils.nextRandomAbs(2) + 3);
      trail.fresh = true;
      GameScreen.addEffect(trail);
    }

    // When lastElevation differs from prevHeight while elevation equals height, four scatters fan
    // out 3 px either side of the midpoint between slots 2 and 4, puffs appear at both rear slots,
    // and the blink replay starts.
    if ((this.lastElevation != this.prevHeight) && (this.elevation == this.height))
    {
      int centerX = this.screenX + this.slots[2] + (this.slots[4] - this.slots[2] >> 1);
      for (int i = 0; i < 4; i++)
      {
        Trail trail;
        if (i < 2)
        {
          trail = Trail.obtain(1);
          trail.scatter(centerX - 3, this.screenY, 0, 2);
        }
        else
        {
          trail = Trail.obtain(1);
          trail.scatter(centerX + 3, this.screenY, 1, 2);
        }
        trail.fresh = true;
        GameScreen.addEffect(trail);
      }

      Trail trail = Trail.obtain(0);
      trail.setPosition(this.screenX + this.slots[2], this.screenY + this.slots[3]);
      trail.fresh = true;
      GameScreen.addEffect(trail);

      trail = Trail.obtain(0);
      trail.setPosition(this.screenX + this.slots[4], this.screenY + this.slots[5]);
      trail.fresh = true;
      GameScreen.addEffect(trail);

      this.blinkIndex = 0;
    }
    else if ((this.elevation <= this.height) && (this.speed > 0))
    {
      // Otherwise, while moving at or below height, a random bump sets shakeOffset 1. The bound
      // shrinks from 11 at slideRate 0 to 1 at slideRate 60, and blinkTimer forces the following
      // frame to skip.
      if (this.blinkTimer == -1)
      {
        if (MathUtils.nextRandom(11 - Math.abs(this.slideRate) * 10 / 60) == 0)
        {
          this.shakeOffset = 1;
          this.blinkTimer = 0;
        }
      }
      else
      {
        this.blinkTimer = -1;
      }
    }

    // The replay writes 2 then -1 to shakeOffset on consecutive frames, then goes idle at -1.
    if (this.blinkIndex >= 0)
    {
      this.shakeOffset = blinkPattern[this.blinkIndex];
      this.blinkIndex += 1;
      if (this.blinkIndex >= blinkPattern.length) this.blinkIndex = -1;
    }

    // The parent runs last so it sees this frame's shakeOffset.
    super.updateEffects();
  }
  
  /**
   * Turns driftAngle into heading after the parent's advance, limited so the heading stays within
   * 45 degrees of the track angle.
   */
  public final void advance()
  {
	  super.advance();
	  int keys = GameEngine.keys;
	  // aiMode is set by collideWithWalls: 0 after a left-edge hit masks key 0x40 and 1 after a
	  // right-edge hit masks 0x20, so steering into a wall just hit does not turn the heading.
	  if (this.aiMode == 0)
	  {
	    keys &= -65;
	  }
	  else if (this.aiMode == 1)
	  {
	    keys &= -33;
	  }

	  if (((keys & 0x40) != 0) || ((keys & 0x20) != 0) || (this.drifting))
	  {
	    int savedHeading = this.heading;
	    int effectiveSpeed = this.speed;
	    // Below a third of topSpeed the divisor is floored. With driftAngle 48 at full speed the
	    // heading moves 2 per frame (4 when drifting); at or below a third of topSpeed it moves 6
	    // (12 when drifting).
	    if (effectiveSpeed < this.topSpeed / 3) effectiveSpeed = this.topSpeed / 3;
	    if (effectiveSpeed != 0)
	    {
	      if (!this.drifting)
	        this.heading += this.driftAngle * this.topSpeed / effectiveSpeed / 24;
	      else {
	        this.heading += this.driftAngle * this.topSpeed / effectiveSpeed / 12;
	      }
	    }
	    // keep the heading within 45 degrees of the track direction
	    int diff = this.heading - this.angle;
	    // diff is folded into -180..180 before the 45 degree test; if the new heading strays
	    // further, it is undone.
	    for (; diff < -360; diff += 360);
	    for (; diff > 360; diff -= 360);
	    if (diff < -180) diff += 360;
	    if (diff > 180)diff -= 360;
	    if (Math.abs(diff) > 45) this.heading = savedHeading;
	    if (this.heading < -180)this.heading += 360;
	    if (this.heading > 180)this.heading -= 360;
	  }
  }
  
  /**
   * Projects the car onto the segment between trackIndex and nextTrack, finds both edges, and
   * pushes the car back from either edge it crosses. It sets aiMode, hitFlags, collisionFlags and
   * tension, and deals damage.
   */
  public final void collideWithWalls()
  {
	  this.aiMode = -1;
	  this.tension = 0;
	  // The car is measured in a heading-aligned frame: side is the lateral offset of a track
	  // point and ahead its distance along the heading, scaled down by 1024 a second time.
	  int sinHeading = MathUtils.sin(this.heading);
	  int cosHeading = MathUtils.cos(this.heading);

	  int dx = (GameScreen.trackPoints[this.trackIndex][0] - this.posX);
	  int dy = (this.posY - GameScreen.trackPoints[this.trackIndex][1]);
	  int side = (dx * cosHeading - dy * sinHeading) >> 10;
	  int ahead = (dx * sinHeading + dy * cosHeading) >> 10 >> 10;
	  int leftEdge = side - (GameScreen.trackWidths[this.trackIndex] << 10 >> 1);
	  int rightEdge = side + (GameScreen.trackWidths[this.trackIndex] << 10 >> 1);

	  dx = GameScreen.trackPoints[this.nextTrack][0] - this.posX;
	  dy = this.posY - GameScreen.trackPoints[this.nextTrack][1];

	  int nextSide = (dx * cosHeading - dy * sinHeading) >> 10;
	  int nextAhead = (dx * sinHeading + dy * cosHeading) >> 10 >> 10;
	  int nextLeftEdge = nextSide - (GameScreen.trackWidths[this.nextTrack] << 10 >> 1);
	  int nextRightEdge = nextSide + (GameScreen.trackWidths[this.nextTrack] << 10 >> 1);

	  // edge positions at the car, interpolated between both track points
	  boolean parallel = false;
	  // Equal ahead values would divide by zero, so that case skips interpolation and is later
	  // treated as a left-edge hit.
	  if (nextAhead == ahead) parallel = true;
	  int leftGap = 0;
	  int rightGap = 0;
	  if (!parallel)
	  {
	    // Linear interpolation of each edge to ahead = 0, the car's own position: the line through
	    // (ahead, leftEdge) and (nextAhead, nextLeftEdge) evaluated at zero.
	    leftGap = (leftEdge * nextAhead - nextLeftEdge * ahead) / (nextAhead - ahead);
	    rightGap = (rightEdge * nextAhead - nextRightEdge * ahead) / (nextAhead - ahead);
	  }

	  int px = GameScreen.trackPoints[this.nextTrack][0] - this.posX;
	  int py = this.posY - GameScreen.trackPoints[this.nextTrack][1];

	  int along = (px * MathUtils.cos(this.angle) - py * MathUtils.sin(this.angle)) >> 10;

	  int turn = this.angle - this.prevAngle;

	  int turnCos = MathUtils.cos(turn);
	  // The cosine guard avoids dividing by zero when the turn is 90 degrees.
	  if (turnCos == 0) turnCos = 1;
	  int span = 32768 + along * MathUtils.sin(turn) / turnCos;
	  // segmentAngle blends prevAngle toward angle by (span - remaining) / span: remaining 0 gives
	  // angle, and remaining equal to span gives prevAngle.
	  int segmentAngle = this.prevAngle + turn * (span - this.remaining) / span;

	  // segmentLength is the distance between the two track points measured along segmentAngle's
	  // normal; it must be non-zero for the interpolations below.
	  int segmentLength = GameScreen.trackPoints[this.nextTrack][0] * MathUtils.sin(segmentAngle) - GameScreen.trackPoints[this.nextTrack][1] * MathUtils.cos(segmentAngle) - (GameScreen.trackPoints[this.trackIndex][0] * MathUtils.sin(segmentAngle) - GameScreen.trackPoints[this.trackIndex][1] * MathUtils.cos(segmentAngle));

	  int projected = projectDistance(GameScreen.trackPoints[this.nextTrack][0], GameScreen.trackPoints[this.nextTrack][1], segmentAngle);

	  px = GameScreen.trackPoints[this.nextTrack][0] - this.posX;
	  py = this.posY - GameScreen.trackPoints[this.nextTrack][1];

	  int nextOffset = -(px * MathUtils.cos(segmentAngle) - py * MathUtils.sin(segmentAngle)) >> 10;

	  px = GameScreen.trackPoints[this.trackIndex][0] - this.posX;
	  py = this.posY - GameScreen.trackPoints[this.trackIndex][1];

	  int currentOffset = -(px * MathUtils.cos(segmentAngle) - py * MathUtils.sin(segmentAngle)) >> 10;

	  // Lateral offset is interpolated between the two points: projected equal to segmentLength
	  // gives currentOffset, and projected 0 gives nextOffset.
	  this.offset = (currentOffset + (nextOffset - currentOffset) * (segmentLength - projected) / segmentLength);

	  this.roadWidth = (GameScreen.trackWidths[this.trackIndex] << 10);
	  int nextWidth = GameScreen.trackWidths[this.nextTrack] << 10;
	  // Road width is blended the same way, giving the current point's width at projected equal to
	  // segmentLength and the next point's at 0.
	  if (this.roadWidth != nextWidth) this.roadWidth = ((this.roadWidth - nextWidth) * projected / segmentLength + nextWidth);

	  int wallLeft = -(this.roadWidth >> 1);
	  int wallRight = this.roadWidth >> 1;

	  int facing;
	  // facing is floored at 512, so the car's right extent ranges from half its size to its full
	  // size.
	  if ((facing = MathUtils.sin(MathUtils.angleDelta(this.heading, segmentAngle))) < 512) facing = 512;

	  int carLeft = this.offset - (this.size >> 1);
	  int carRight = this.offset + (this.size * facing >> 10);

	  // hit on the left edge
	  if ((leftGap > -(this.size >> 1)) || (parallel))
	  {
	    int correction = 0;

	    this.aiMode = 0;
	    // The car is moved along its heading's (cos, sin) by enough to put the edge half a width
	    // away.
	    this.posX += ((this.size >> 1) + leftGap) * cosHeading >> 10;
	    this.posY += ((this.size >> 1) + leftGap) * sinHeading >> 10;

	    // The heading is turned toward segmentAngle in proportion to speed and inversely to mass,
	    // wrapped into plus or minus 90. An angle difference of 60 at full speed with mass 2 gives
	    // 30.
	    for (correction = MathUtils.angleDelta(this.heading, segmentAngle) * this.speed / this.topSpeed / this.mass; correction - 90 > 0; correction -= 90);
	    for (; correction + 90 < 0; correction += 90);
	    this.heading -= correction;

	    int impactAngle = Math.abs(this.slideRate);
	    for (; impactAngle - 90 > 0; impactAngle -= 90);
	    int impact;
	    // impact is the slide angle folded to at most 90, scaled so 90 gives 512; zero becomes
	    // 204.
	    if ((impact = (impactAngle << 10) / 180) == 0) impact = 204;
	    // A deep overlap, weighted by speed / topSpeed, counts as a hard hit: hitFlags 2 and
	    // double impact.
	    if ((wallLeft - carLeft) * this.speed / this.topSpeed >= 1024)
	    {
	      this.hitFlags |= 2;

	      impact <<= 1;
	    }
	    else
	    {
	      this.hitFlags |= 1;
	    }

	    int damageAmount;
	    // Damage is -((5 + 3 * (6 - mass)) * impact >> 10), and never less than one point. Mass 4
	    // with impact 512 gives -5, or -11 on a hard hit.
	    if ((damageAmount = -1 * ((5 + 3 * (6 - this.mass)) * impact >> 10)) >= 0) damageAmount = -1;
	    if (this.speed != 0) damage(damageAmount);

	    if ((this.speed != 0) && (!this.airborne))
	    {
	      this.collisionFlags |= 1;
	      this.drifting = false;
	      this.turnState = -1;
	      // Added tension is 512 at full speed; update subtracts it from speed.
	      this.tension += 512 * this.speed / this.topSpeed;
	    }
	  }

	  // hit on the right edge
	  if (rightGap < this.size >> 1)
	  {
	    int correction = 0;

	    this.aiMode = 1;
	    this.posX -= ((this.size >> 1) - rightGap) * cosHeading >> 10;
	    this.posY -= ((this.size >> 1) - rightGap) * sinHeading >> 10;

	    for (correction = MathUtils.angleDelta(this.heading, segmentAngle) * this.speed / this.topSpeed / this.mass; correction - 90 > 0; correction -= 90);
	    for (; correction + 90 < 0; correction += 90);
	    this.heading -= correction;

	    int impactAngle = Math.abs(this.slideRate);
	    for (; impactAngle - 90 > 0; impactAngle -= 90);
	    int impact;
	    if ((impact = (impactAngle << 10) / 180) == 0) impact = 204;
	    if ((carRight - wallRight) * this.speed / this.topSpeed >= 1024)
	    {
	      this.hitFlags |= 2;

	      impact <<= 1;
	    }
	    else
	    {
	      this.hitFlags |= 1;
	    }

	    int damageAmount;
	    if ((damageAmount = -1 * ((5 + 3 * (6 - this.mass)) * impact >> 10)) >= 0) damageAmount = -1;
	    if (this.speed != 0) damage(damageAmount);

	    if ((this.speed != 0) && (!this.airborne))
	    {
	      this.collisionFlags |= 2;
	      this.drifting = false;
	      this.turnState = -1;
	      this.tension += 512 * this.speed / this.topSpeed;
	    }
	  }

	  // Heading is wrapped back into -180..180 after the corrections.
	  if (this.heading < -180)this.heading += 360;
	  if (this.heading > 180) this.heading -= 360;
  }

  public final void drawSimple(Graphics g, int frame)
  {
    if (!this.shown) return;
    // While part 3's timer runs, the part is drawn after the car so it appears on top.
    if (this.parts[3].timer > 0)
    {
      super.draw(g, frame, 0, 100);
      this.parts[3].draw(g, frame, 0, 100);
    }
    else
    {
      super.draw(g, frame, 0, 100);
    }
  }

  /**
   * Checks the current segment's markers against the car's lateral span and arms parts on contact.
   * Returns true if any playing marker of kinds 11-16 or 18 was examined, except a kind-18 marker
   * hit during this call.
   */
  public final boolean checkMarkers()
  {
	  boolean found = false;
	  // Car span in track units, from offset ± half size, each shifted down by 1024.
	  int low = this.offset - (this.size >> 1) >> 10;
	  int high = this.offset + (this.size >> 1) >> 10;
	  for (int k = 0; k < GameScreen.segmentObjects[this.trackIndex].length; k++)
	  {
	    if (GameScreen.segmentObjects[this.trackIndex][k] != null)
	    {
	      if (((GameScreen.segmentObjects[this.trackIndex][k].kind >= 11) && (GameScreen.segmentObjects[this.trackIndex][k].kind <= 16)) || (GameScreen.segmentObjects[this.trackIndex][k].kind == 18))
	      {
	        Marker marker = (Marker)GameScreen.segmentObjects[this.trackIndex][k];
	        if (marker.playing)
	        {
	          int pos = marker.extra;
	          // Marker positions on layer 0 are mirrored, and size >> 11 is half the marker width
	          // in the same units.
	          if (marker.layer == 0) pos = -pos;
	          int halfSize = marker.size >> 11;
	          int start = pos - halfSize;
	          int end = pos + halfSize;
	          if (marker.kind == 18)
	          {
	            // A kind-18 marker hurts only once: it is flagged finishing and owned by this car.
	            // animIndex 0 costs 30, 1 costs 60, and any other value costs 0.
	            if ((!marker.finishing) && (end >= low) && (start <= high))
	            {
	              marker.finishing = true;
	              marker.owner = this;
	              int amount = 0;
	              if (marker.animIndex == 0) amount = -30; else if (marker.animIndex == 1) amount = -60;
	              damage(amount);
	              continue;
	            }
	          }
	          else if (marker.kind == 11)
	          {
	            // Pickup kinds 11, 12, 16, 13, 14 and 15 arm parts 0, 1, 3, 2, 4 and 5
	            // respectively, only when that part is idle (-1). The marker then stops playing
	            // and the bonus rises by 5; part 4 is the one GameScreen is not told about.
	            if ((this.parts[0].state == -1) && (end >= low) && (start <= high))
	            {
	              selectPart(0, 0);
	              GameScreen.handleKey(0, 1);
	              marker.playing = false;
	              GameScreen.hitBonus += 5;
	            }
	          }
	          else if (marker.kind == 12)
	          {
	            if ((this.parts[1].state == -1) && (end >= low) && (start <= high))
	            {
	              selectPart(1, 0);
	              GameScreen.handleKey(1, 1);
	              marker.playing = false;
	              GameScreen.hitBonus += 5;
	            }
	          }
	          else if (marker.kind == 16)
	          {
	            if ((this.parts[3].state == -1) && (end >= low) && (start <= high))
	            {
	              selectPart(3, 0);
	              GameScreen.handleKey(3, 1);
	              marker.playing = false;
	              GameScreen.hitBonus += 5;
	            }
	          }
	          else if (marker.kind == 13)
	          {
	            if ((this.parts[2].state == -1) && (end >= low) && (start <= high))
	            {
	              selectPart(2, 0);
	              GameScreen.handleKey(2, 1);
	              marker.playing = false;
	              GameScreen.hitBonus += 5;
	            }
	          }
	          else if (marker.kind == 14)
	          {
	            if ((this.parts[4].state == -1) && (end >= low) && (start <= high))
	            {
	              selectPart(4, 0);
	              marker.playing = false;
	              GameScreen.hitBonus += 5;
	            }
	          }
	          else if ((marker.kind == 15) && (this.parts[5].state == -1) && (end >= low) && (start <= high))
	          {
	            selectPart(5, 0);
	            GameScreen.handleKey(5, 1);
	            marker.playing = false;
	            GameScreen.hitBonus += 5;
	          }
	          found = true;
	        }
	      }
	    }
	  }
	  return found;
  }

  /**
   * Part 4 changes state without becoming active. Any other part replaces the active one, which is
   * reset first if it is still in an early state (0, or 1 or less for parts 0 and 3). With
   * activePart at -1 no clause matches, so nothing is indexed at -1.
   */
  private int selectPart(int part, int newState)
  {
    if (part == 4)
    {
      return this.parts[part].setState(newState);
    }
    if (((this.activePart == 4) && (this.parts[this.activePart].state == 0)) || ((this.activePart == 0) && (this.parts[this.activePart].state <= 1)) || ((this.activePart == 1) && (this.parts[this.activePart].state == 0)) || ((this.activePart == 2) && (this.parts[this.activePart].state == 0)) || ((this.activePart == 3) && (this.parts[this.activePart].state <= 1)) || ((this.activePart == 5) && (this.parts[this.activePart].state == 0)))
    {
      this.parts[this.activePart].reset();
    }
    this.activePart = part;
    return this.parts[part].setState(newState);
  }

  /**
   * Negative amounts go into part 2's counter and set it to state 3 when god mode is on, part 2 is
   * in state 1 to 3, or mode is 3; a counter of 50 hit for -30 drops to 20. All other amounts mark
   * a repaint and reach Car.damage.
   */
  public final void damage(int amount)
  {
	  if (((amount < 0) && (GameScreen.godMode)) || ((amount < 0) && ((this.parts[2].state == 1) || (this.parts[2].state == 2) || (this.parts[2].state == 3))) || ((amount < 0) && (GameScreen.mode == 3)))
	  {
	    Unit unit = this.parts[2];
	    unit.counter += amount;
	    this.parts[2].setState(3);
	  }
	  else
	  {
	    GameScreen.needsRepaint = true;
	    super.damage(amount);
	  }
  }

  /**
   * Restores the racer to a fresh start; respawnTime 1 begins update's 1000 ms blink.
   */
  public final void reset()
  {
    super.reset();
    this.health = this.maxHealth;
    this.respawnTime = 1;
    this.turnState = -1;
    this.drifting = false;
    this.turnCount = 0;
    // The null checks matter if reset runs before these fields are assigned.
    if ((this.sprite != null) && (this.stepTable != null))
    {
      this.sprite.setAnimation(this.stepTable.length / 2, true);
      refreshSlots();
      this.slideRate = 0;
    }

    for (int i = 0; i < 7; i++)
    {
      // Every existing part is reset and activePart cleared, so no part stays armed across a
      // reset.
      if ((this.parts == null) || (this.parts[i] == null)) continue; this.parts[i].reset();
    }

    this.activePart = -1;
    int divisor = Levels.carRecords[this.carIndex][0];
    // Acceleration is column 1 times topSpeed over column 0 over 10: 40, 20480 and 8 give 10240.
    // Column 0 must be non-zero.
    this.acceleration = (Levels.carRecords[this.carIndex][1] * this.topSpeed / divisor / 10);
  }

  /**
   * blinkPattern is filled once per class load and shared by every racer.
   */
  static
  {
    blinkPattern = new byte[] { 2, -1 };
  }
}
