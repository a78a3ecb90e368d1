/*
 * AI-driven car. autoInput turns the track ahead, the car's lateral offset and heading, and its
 * rank relative to the player into input bit flags: 64 and 32 steer, 128 brakes. update applies
 * those flags to yaw, drift and speed, moves the car along its heading and drift angle, and
 * handles the respawn wait while state is 1. draw adds a label and a health bar above the kind 10
 * car and above cars whose rank is one or two below the player's. checkMarkers looks at kind 18
 * markers on the current segment while the car is inside an eight-point window from game.segment.
 * It applies a marker's damage once and reports whether a playing marker blocks the segment.
 */
import javax.microedition.lcdui.Graphics;

public class Racer extends Car {
  private int baseAcceleration = 0;

  /** state为1时等待复活的计时 */
  private int lapTimer = 0;

  boolean boosting = false;

  public Racer(int kind, int spriteId, int variant) {
    super(kind, spriteId, 0, variant);
    this.state = -1;

    // 读取当前关卡赛车HP
    this.health = Levels.levelRecords[GameEngine.currentLevel][9];
    this.maxHealth = this.health;

    this.sprite.setAnimation(1, true);

    this.refreshSlots();
    this.stepTable = new byte[] {0};
  }

  public void draw(Graphics graphics, int dx, int dy, int scale) {
    super.draw(graphics, dx, dy, scale);
    // The label sits 45 percent of scale plus 5 pixels above the sprite origin, so scale 100 gives
    // 50 pixels.
    int labelY = scale * 45 / 100;

    labelY += 5;

    if (this.rank == GameScreen.player.rank - 1 || this.rank == GameScreen.player.rank - 2 || this.kind == 10) {

      if (this.kind == 10) {
        if (!GameScreen.initialized && !GameScreen.loadingScreen) {
          GameScreen.weaponIcon.drawWithAnchor(graphics, this.screenX + dx, this.screenY + dy - labelY - GameScreen.bodyFont.height(),
              Graphics.HCENTER | Graphics.BOTTOM, 0);
        }
        GameScreen.bodyFont.drawText(graphics, GameObject.game.levelName, this.screenX + dx, this.screenY + dy - labelY, Graphics.HCENTER | Graphics.BOTTOM);
      } else {
        GameScreen.bodyFont.drawText(graphics, GameObject.game.rankLabels[this.rank - 1], this.screenX + dx, this.screenY + dy - labelY,
            Graphics.HCENTER | Graphics.BOTTOM);
      }

      // 状态条：按healthPercent绘制
      graphics.setColor(Constants.barColors[this.damageLevel]);

      // Bar width grows from 20 to 40 pixels as scale goes from 0 to 100. At scale 100 and 50
      // percent health it fills 20 pixels.
      int barWidth = 20 + (scale * 20 / 100);
      int pixels = this.healthPercent * barWidth / 100;

      // A car with health left never shows an empty bar; a width that rounds to zero becomes 2.
      if (pixels == 0 && this.health > 0)
        pixels = 2;

      graphics.fillRect(this.screenX + dx - (barWidth >> 1), this.screenY + dy - labelY, pixels, 2);
    }

  }

  public final void resetSpeed() {
    // Acceleration is scaled by (rivalLevel+16)/25, so level 9 keeps it and level 4 gives 20/25.
    // baseAcceleration holds the scaled value for the boss adjustment in autoInput.
    this.acceleration = this.acceleration * (GameScreen.rivalLevel + 16) / 25;
    this.baseAcceleration = this.acceleration;

    this.size = GameScreen.player.size;

    this.lap = 1;
  }

  public final int autoInput() {
    int flags = 0;
    int level = GameScreen.rivalLevel;
    int stepDiff;
    int clampedLevel;

    // stepDiff is the rank gap to the player clamped to -2..2, and it shifts the effective level.
    // rivalLevel 5 with a rank gap of 4 becomes 7, and the result is clamped to 1..9.
    if ((stepDiff = this.rank - GameScreen.player.rank) > 2) {
      stepDiff = 2;
    } else if (stepDiff < -2) {
      stepDiff = -2;
    }

    if ((clampedLevel = (level = level + stepDiff) < 1 ? 1 : level) >= 10) {
      clampedLevel = 9;
    }

    /**
     * BOSS赛车按与主角的rank差和难度调整速度
     */
    if (this.kind == 10 && ((RaceSprite) this).weapons[3].state <= 1) {
      if (stepDiff > 0) {
        // When stepDiff is positive the boss gets (2*level+16)/20 of baseAcceleration, otherwise
        // (level+5)/20. At level 7 that is 30/20 versus 12/20.
        this.acceleration = this.baseAcceleration * ((clampedLevel << 1) + 16) / 20;
      } else {
        this.acceleration = this.baseAcceleration * (clampedLevel + 5) / 20;
      }
    }

    // Level 1 gives 4 look-ahead points, an aim tolerance of 27 and an edge angle of 4. Level 9
    // gives 20, 3 and 36.
    int lookAhead = 2 + (clampedLevel << 1);
    int aimLimit = 30 - clampedLevel * 3;
    int edgeAngle = clampedLevel << 2;

    // 初始化宽度为当前轨道段宽度
    short minWidth = GameScreen.trackWidths[this.trackIndex];
    // 前方轨道是否仍然共线
    boolean collinear = true;
    int index = this.trackIndex;

    // 下2个轨道段的下标
    int next1 = GameObject.nextIndex(index);
    int next2 = GameObject.nextIndex(next1);

    // 当前轨道段的朝向
    int baseAngle = MathUtils.atan2Deg(GameScreen.trackPoints[index][0], GameScreen.trackPoints[index][1], GameScreen.trackPoints[next1][0],
        GameScreen.trackPoints[next1][1]);

    // 遍历前方lookAhead个点
    for (int step = 0; step < lookAhead; ++step) {
      int prev = index;
      // Once a segment bends more than 4 degrees, later segments stop narrowing minWidth. index
      // still advances lookAhead points, and that point becomes the aim target.
      index = GameObject.nextIndex(index);

      // 如果共线
      if (collinear) {
        // 轨道段从prev到index的朝向
        int segAngle = MathUtils.atan2Deg(GameScreen.trackPoints[prev][0], GameScreen.trackPoints[prev][1], GameScreen.trackPoints[index][0],
            GameScreen.trackPoints[index][1]);
        // 该朝向偏离baseAngle的差值
        int deviation = MathUtils.angleDelta(segAngle, baseAngle);

        // 偏差不超过4度视为共线
        if (Math.abs(deviation) <= 4) {
          short width = GameScreen.trackWidths[index];
          // 是更小的轨道宽度
          if (width < minWidth) {
            minWidth = width;
          }
        } else {
          collinear = false;
        }
      }
    }

    int widthFixed = minWidth << 10;

    // edgeOffset is -w/4 + level*w/4: 0 at level 1, rising in quarter-width steps to 2w at level
    // 9.
    int edgeOffset = (-(widthFixed >> 2)) + (widthFixed * clampedLevel >> 2);

    // 朝向前方轨道点的偏角
    int aimDelta = MathUtils.angleDelta(MathUtils.atan2Deg(this.posX, this.posY, GameScreen.trackPoints[index][0], GameScreen.trackPoints[index][1]), this.heading);

    // 当前轨道朝向和下一个朝向的偏移
    int turnDelta = MathUtils.angleDelta(MathUtils.atan2Deg(GameScreen.trackPoints[next1][0], GameScreen.trackPoints[next1][1], GameScreen.trackPoints[next2][0],
        GameScreen.trackPoints[next2][1]), baseAngle);
    // While drifting, the AI steers only once slideRate passes 15 either way. 64 is the bit update
    // treats as a left twist and 32 as a right twist.
    if (this.drifting) {
      if (this.slideRate > 15) {
        flags = 64;
      } else if (this.slideRate < -15) {
        flags = 32;
      }
    } else {
      // lastOffset is saved at the end of each call, so this is the lateral movement since the
      // previous call.
      int lateralChange = this.offset - this.lastOffset;

      // 最右边
      if (this.offset > (widthFixed >> 1) - (this.size << 2) / 3) { // 偏离很大，向左
        flags = 64;
      }

      // 最左边
      else if (this.offset < (-widthFixed >> 1) + (this.size << 2) / 3) {
        flags = 32;
      }

      // 朝向偏角超过阈值
      else if (aimDelta > aimLimit) {
        // If the next bend is under 10 degrees and the offset has not fallen by 2048 or more since
        // the last call, the steer is applied only while the car is more than 5/3 of its size
        // inside the positive edge. Otherwise it steers unconditionally.
        if (turnDelta < 10 && lateralChange > -2048) {
          if (this.offset < (widthFixed >> 1) - this.size * 5 / 3) {
            flags = 32;
          }
        } else {
          flags = 32;
        }
      }
      // 朝向偏角低于负阈值
      else if (aimDelta < -aimLimit) {
        if (turnDelta > -10 && lateralChange < 2048) {
          if (this.offset > (-widthFixed >> 1) + this.size * 5 / 3) {
            flags = 64;
          }
        } else {
          flags = 64;
        }
      }

      // Braking is added above three fifths of topSpeed, when stepDiff is negative or the car is
      // not boosting. It also needs the previous call to have set the matching steer bit, so one
      // frame of steering alone never brakes.
      if ((stepDiff < 0 || !this.boosting) && this.speed > this.topSpeed * 3 / 5) {
        if ((aimDelta > edgeAngle || this.offset < -edgeOffset) && (this.lastInput & 32) != 0) {
          flags |= 128;
        } else if ((aimDelta < -edgeAngle || this.offset > edgeOffset) && (this.lastInput & 64) != 0) {
          flags |= 128;
        }
      }
    }

    // A car waiting to respawn (state 1) always brakes.
    if (this.state == 1) {
      flags |= 128;
    }

    this.lastInput = flags;
    this.lastOffset = this.offset;
    return flags;
  }

  public void update(int frame) {
    // In gameType 1, a pending transition fires once a non-kind-10 racer has trackIndex minus
    // game.segment at most 4. It sets nextScreen 6, shows the dialog and skips the rest of this
    // update.
    if (GameScreen.gameType == 1 && GameScreen.transitionPending && this.kind != 10 && this.trackIndex - GameObject.game.segment <= 4) {
      GameScreen.transitionPending = false;
      GameScreen.showingResult = true;
      GameScreen.frameAccumulator = 0;
      GameScreen.hintTimer = 0;
      GameEngine.nextScreen = 6;

      GameEngine.showDialog(GameEngine.getString(570360112), null, GameEngine.dialogFont, GameEngine.screenWidth, GameEngine.screenHeight);

      return;
    }

    if (this.state == 1 && this.kind != 10) {
      ++this.lapTimer;

      /**
       * 到达玩家后方10段处或计时满40帧后复活
       */
      int playerIndex = GameScreen.player.trackIndex;
      int respawnIndex;
      // The respawn point is 10 points behind the player with wraparound; a player at 3 on a
      // 100-entry array gives 93.
      if (playerIndex < 10) {
        respawnIndex = GameScreen.trackPoints.length + playerIndex - 10;
      } else {
        respawnIndex = playerIndex - 10;
      }

      if (this.trackIndex == respawnIndex || this.lapTimer == 40) {
        // The counter is cleared on either trigger, so reaching the index early also restarts the
        // 40-frame count.
        this.lapTimer = 0;

        /**
         * 恢复正常状态
         */
        this.state = 0;
        this.speed = 0;

        // 复活时 恢复HP,取当前关卡赛车HP
        this.health = Levels.levelRecords[GameEngine.currentLevel][9];
        this.maxHealth = this.health;

        this.sprite.visible = true;
        this.visible = true;
        this.healthPercent = 100;
        this.damageLevel = 0;
      }
    }

    /**
     * 计算AI输入标志
     */
    int input = this.autoInput();

    // Steering input is applied only while game.running is false and the car is not airborne.
    // While running is true the brake branch below always adds tension.
    if (!GameObject.game.running && !this.airborne) {

      /**
       * 左扭
       */
      if ((input & 64) != 0 || (input & 524288) != 0 || (input & 8192) != 0) {
        // steerVelocity设为负上限
        if (this.drifting) {
          if (this.steerVelocity > -this.steerCap) {
            this.steerVelocity = -this.steerCap;
          }
        } else

        // 速度达到5120时进入漂移
        if (this.speed >= 5120 && (input & 64) == 0) {
          // A drift starts only when the twist came from bit 524288 or 8192 without bit 64. Bit 64
          // alone only moves yawRate one step per frame, down to -4.
          this.steerVelocity = -this.steerCap;
          this.drifting = true;
        } else if (this.yawRate > -4) {
          --this.yawRate;
        }
      } // 右扭
      else if ((input & 32) != 0 || (input & 131072) != 0 || (input & 2048) != 0) {

        if (this.drifting) {
          if (this.steerVelocity < this.steerCap) {
            this.steerVelocity = this.steerCap;
          }
        } else

        // 速度达到5120时进入漂移
        if (this.speed >= 5120 && (input & 32) == 0) {
          this.steerVelocity = this.steerCap;
          this.drifting = true;
        } else if (this.yawRate < 4) {
          ++this.yawRate;
        }
      } // 各方向均无偏移
      else if (this.drifting) {
        // With no input during a drift, steerVelocity shrinks by 2 per frame but stops at
        // magnitude 2; values already within -2..2 are left alone.
        if (this.steerVelocity > 2) {
          this.steerVelocity -= 2;
          if (this.steerVelocity < 2) {
            this.steerVelocity = 2;
          }
        } else if (this.steerVelocity < -2) {
          this.steerVelocity += 2;
          if (this.steerVelocity > -2) {
            this.steerVelocity = -2;
          }
        }
      } else if (!this.drifting) {
        if (this.yawRate > 0) {
          --this.yawRate;
        } else if (this.yawRate < 0) {
          ++this.yawRate;
        }
      }

      if (!this.drifting) {
        // Outside a drift the angle offset is grip times yawRate halved, so grip 30 and yawRate -4
        // give -60.
        this.driftAngle = this.calcGrip() * this.yawRate / 2;
        this.slideRate = 0;
      }
    }

    /**
     * 速度平方阻力
     */
    int drag = this.speed * this.speed / this.dragDivisor >> 10;
    int oldSpeed = this.speed;

    // Bit 4096 marks braking while moving. tension accumulates brakeForce on each braking frame
    // and is subtracted from speed every frame.
    if (GameObject.game.running || (input & 128) != 0) {
      if (oldSpeed > 0) {
        this.collisionFlags |= 4096;
      }

      this.tension += this.brakeForce;
    }

    // Thrust is scaled by the cosine of the slide angle, so a larger slide accelerates less. Speed
    // is then clamped to 0..topSpeed.
    this.speed += this.acceleration * MathUtils.cos(Math.abs(this.slideRate)) >> 10;
    this.speed += -drag - this.tension;
    if (this.speed > this.topSpeed) {
      this.speed = this.topSpeed;
    } else if (this.speed < 0) {
      this.speed = 0;
    }

    // Bit 2048 marks a start from standstill.
    if (oldSpeed == 0 && this.speed > 0) {
      this.collisionFlags |= 2048;
    }

    /**
     * 按当前朝向移动
     */
    if (this.speed > 0) {
      int moveAngle = this.heading + this.driftAngle - (this.angle - this.prevAngle);
      this.posY += -this.speed * MathUtils.cos(moveAngle) >> 10;
      this.posX += this.speed * MathUtils.sin(moveAngle) >> 10;
    }

    if (this.drifting && !this.airborne) {
      // The drift continues only at speed 5120 or more while the slide, the drift angle or
      // steerVelocity stays large. Otherwise it ends and driftAngle snaps to slideRate.
      if ((Math.abs(this.slideRate) > 15 || Math.abs(this.driftAngle) > 15 || Math.abs(this.steerVelocity) >= this.steerCap) && this.speed >= 5120) {

        this.slideRate += this.steerVelocity;
        if (this.slideRate > this.turnCap) {
          this.slideRate = this.turnCap;
        } else if (this.slideRate < -this.turnCap) {
          this.slideRate = -this.turnCap;
        }

        int correction;
        // The step is 4 at speed 5120 and shrinks to 0 at topSpeed, where it is raised to 1. It
        // then grows by 4 per 120 of gap between slideRate and driftAngle. With topSpeed 10240,
        // speed 7680 and a gap of 60 the step is 2+2=4.
        if ((correction = (4 - 4 * (this.speed - 5120) / (this.topSpeed - 5120))) == 0) {
          correction = 1;
        }

        correction += 4 * Math.abs(this.slideRate - this.driftAngle) / 120;
        if (this.slideRate > this.driftAngle) {
          this.driftAngle += correction;
        } else if (this.slideRate < this.driftAngle) {
          this.driftAngle -= correction;
        }
      } else {
        this.drifting = false;
        this.driftAngle = this.slideRate;
      }
    }

    // Car.update runs after this frame's speed and position changes.
    super.update(frame);
  }

  public final boolean checkMarkers() {
    boolean blocked = false;
    boolean inRange = false;
    // The window covers eight points from game.segment. If it runs past the end, the part after
    // the wrap is checked as 0..lastIndex.
    int lastIndex = GameObject.game.segment + 8 - 1;
    if (this.trackIndex >= GameObject.game.segment && this.trackIndex <= lastIndex) {
      inRange = true;
    } else if (lastIndex >= GameScreen.trackPoints.length - 1) {
      lastIndex -= GameScreen.trackPoints.length - 1;
      if (this.trackIndex >= 0 && this.trackIndex <= lastIndex) {
        inRange = true;
      }
    }

    if (!inRange) {
      return false;
    } else {
      // The car's edges are converted to whole units by dropping the 10 fractional bits, to match
      // the marker's extra.
      int left = this.offset - (this.size >> 1) >> 10;
      int right = this.offset + (this.size >> 1) >> 10;

      for (int slot = 0; slot < GameScreen.segmentObjects[this.trackIndex].length; ++slot) {
        if (GameScreen.segmentObjects[this.trackIndex][slot] != null && GameScreen.segmentObjects[this.trackIndex][slot].kind == 18) {
          Marker marker;
          if ((marker = (Marker) GameScreen.segmentObjects[this.trackIndex][slot]).playing) {
            if (marker.kind == 18) {
              int markerOffset = marker.extra;
              // Layer 0 mirrors the marker to the other side of the centre line.
              if (marker.layer == 0) {
                markerOffset = -markerOffset;
              }

              // 自己和爆炸点当前位置存在重合，且尚未触发
              if (!marker.finishing && markerOffset >= left && markerOffset <= right) {

                // 标记为已触发
                marker.finishing = true;

                // 记录触发者
                marker.owner = this;

                int amount = 0;
                // animIndex 0 deals 10 damage and 1 deals 20; any other value passes 0 to damage.
                if (marker.animIndex == 0) {

                  amount = -10;
                } else if (marker.animIndex == 1) {

                  amount = -20;
                }

                this.damage(amount);
                // continue skips setting blocked, so the marker triggered just now does not block
                // this call.
                continue;
              }
            }

            // Any other playing kind 18 marker on the segment sets blocked, whether or not it
            // overlaps the car.
            blocked = true;
          }
        }
      }

      return blocked;
    }
  }

  public void reset() {
    super.reset();
    this.state = -1;
    this.lapTimer = 0;
    this.lap = 1;
    // Health returns to maxHealth, which the constructor and respawn set from the level record.
    this.health = this.maxHealth;
  }
}
