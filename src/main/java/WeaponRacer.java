/*
 * Racer that also attacks the player. It owns seven Unit slots and loads their starting counters
 * from the level and car tables. Each update either counts down a delayed shot or rolls 0..99
 * against cumulative thresholds from rivalWeaponOdds. The roll picks an immediate weapon (slot 3,
 * 4 or 2) or a delayed one (slot 0, 1 or 5), which is announced through GameScreen's hint and
 * cooldown. weaponState, pendingWeapon, fireDelay and fireRate are static, so every instance
 * shares one pending shot and its countdown. Incoming damage is absorbed by slot 2 while it is
 * active, and death or reset clears every slot.
 */
import javax.microedition.lcdui.Graphics;

public class WeaponRacer extends Racer {
  public Unit[] weapons;
  public int activeWeapon = 0;
  public static int weaponState = -1;
  private static int pendingWeapon = -1;
  private int pendingTarget = -1;
  private static int fireDelay = 15;
  public static int fireRate = 1;
  private int tick = 0;
  private int rangeLimit = 0;
  protected int thresholdFire;
  protected int thresholdMid;
  protected int thresholdLow;
  protected int thresholdHigh;
  protected int thresholdSpecial;
  protected int thresholdMax;

  public WeaponRacer(int kind, int spriteId, int variant) {
    super(kind, spriteId, variant);
    this.weapons = new Unit[7];

    for (int slot = 0; slot < 7; ++slot) {
      if (slot == 6) {

        this.weapons[slot] = new Unit(slot, 20, this);
      } else {

        this.weapons[slot] = new Unit(slot, slot + 1, this);
      }

      // Slots 0 to 2 start from settings[1], [4] and [7], taken as a percentage by the car
      // record's entry 10. Slot 5 reuses settings[7] the same way, slot 4 takes settings[16]
      // unscaled, and slots 3 and 6 keep their default counter.
      if (slot != 0 && slot != 1 && slot != 2) {
        if (slot == 5) {
          this.weapons[slot].counter = Levels.settings[7] * Levels.carRecords[variant][10] / 100;
        } else if (slot == 4) {
          this.weapons[slot].counter = Levels.settings[16];
        }
      } else {

        // 当前武器攻击的初始参数设置
        this.weapons[slot].counter = Levels.settings[1 + slot * 3] * Levels.carRecords[variant][10] / 100;

        // 武器2的数值暂存到savedSpeed
        if (slot == 2) {

          this.weapons[slot].savedSpeed = this.weapons[slot].counter;
          this.weapons[slot].counter = 0;
        }
      }
    }

    // 攻击距离上限
    this.rangeLimit = ((Levels.levelRecords[GameEngine.currentLevel][8] << 1) + 10) / 3;

    // 开火间隔
    this.fireRate = Levels.rivalWeaponOdds[GameEngine.currentLevel][6];

    // 载入赛道时清除上一场未结束的攻击
    weaponState = -1;
    // These statics are shared, so constructing any WeaponRacer cancels a pending shot.
    pendingWeapon = -1;
    fireDelay = 15;

    // 累计各攻击方式的概率阈值
    this.thresholdFire = Levels.rivalWeaponOdds[GameEngine.currentLevel][0];
    this.thresholdMid = this.thresholdFire + Levels.rivalWeaponOdds[GameEngine.currentLevel][1];
    this.thresholdLow = this.thresholdMid + Levels.rivalWeaponOdds[GameEngine.currentLevel][2];
    this.thresholdHigh = this.thresholdLow + Levels.rivalWeaponOdds[GameEngine.currentLevel][3];
    this.thresholdSpecial = this.thresholdHigh + Levels.rivalWeaponOdds[GameEngine.currentLevel][4];
    this.thresholdMax = this.thresholdSpecial + Levels.rivalWeaponOdds[GameEngine.currentLevel][5];
  }

  public void update(int frame) {
    ++this.tick;
    // tick wraps before reaching the int maximum, so tick % fireRate stays non-negative.
    if (this.tick == 2147483646) {
      this.tick = 0;
    }

    super.update(frame);
    if (this.weapons[3].state >= 1) {
      this.refreshSlots();
    }

    // 等待复活或武器仍在使用时不攻击
    if (this.state == 1 || this.weapons[this.activeWeapon].state != -1) {
      return;
    }

    // 如果一次攻击已经被判断需要开火
    if (pendingWeapon != -1) {
      // Only the instance that set its own pendingTarget counts the shared pending shot down; the
      // others return here.
      if (this.pendingTarget == -1) {
        return;
      }

      GameScreen.needsRepaint = true;

      --fireDelay;
      // After 15 frames the shot fires. Slot 0 fires only if gap is still -8..-1, while the other
      // slots fire regardless. The pending state is cleared either way.
      if (fireDelay == 0) {
        int gap = MathUtils.trackGap(this, GameScreen.player, false);
        if (pendingWeapon != 0 || gap < 0 && gap >= -8) {

          this.fireWeapon(pendingWeapon, this.pendingTarget);
        }

        pendingWeapon = -1;
        this.pendingTarget = -1;
        fireDelay = 15;
      }
    } else if (weaponState == -1) {
      // Math.abs folds negative remainders, so roll is 0..99.
      int roll = Math.abs(GameEngine.random.nextInt() % 100);

      // 与玩家相差的段数
      int gap = MathUtils.trackGap(this, GameScreen.player, false);

      // 不在延迟攻击区间时，玩家需在攻击范围内
      if (roll < this.thresholdLow || roll >= this.thresholdHigh) {
        if (gap < 1 || gap > this.rangeLimit) {// 玩家在视距范围外
          return;
        }
      }

      // A weapon is chosen only on frames where tick is a multiple of fireRate.
      if (this.tick % this.fireRate == 0) {
        if (roll >= 0 && roll < this.thresholdFire) {

          if (this.kind == 10) {
            GameScreen.showMessage(GameEngine.getString(Constants.fireTexts[MathUtils.nextRandomAbs(4)]));
          }

          this.fireWeapon(3, 2);
        } else if (roll >= this.thresholdFire && roll < this.thresholdMid) {

          if (this.kind == 10) {
            GameScreen.showMessage(GameEngine.getString(Constants.fireTexts[MathUtils.nextRandomAbs(4)]));
          }

          this.fireWeapon(4, 1);
        } else if (roll >= this.thresholdMid && roll < this.thresholdLow) {

          if (this.kind == 10) {
            GameScreen.showMessage(GameEngine.getString(Constants.fireTexts[MathUtils.nextRandomAbs(4)]));
          }

          this.fireWeapon(2, 1);
        } // 玩家在后方8段内时延迟发射武器0
        else if (roll >= this.thresholdLow && roll < this.thresholdHigh && gap >= -8 && gap < 0) {
          pendingWeapon = 0;
          this.pendingTarget = 2;
          GameScreen.hintVisible = true;
          GameScreen.cooldown = 15;

          if (this.kind == 10) {
            GameScreen.showMessage(GameEngine.getString(Constants.chargeTexts[MathUtils.nextRandomAbs(4)]));
          }
        } // 延迟发射武器1
        else if (roll >= this.thresholdHigh && roll < this.thresholdSpecial) {
          pendingWeapon = 1;
          this.pendingTarget = 1;
          GameScreen.hintVisible = true;
          GameScreen.cooldown = 15;

          if (this.kind == 10) {
            GameScreen.showMessage(GameEngine.getString(Constants.specialTexts[MathUtils.nextRandomAbs(4)]));
          }
        } // 延迟发射武器5
        else if (roll >= this.thresholdSpecial && roll < this.thresholdMax) {

          // 玩家不在后方时不发射
          if (this.trackIndex <= GameScreen.player.trackIndex) {
            return;
          }

          pendingWeapon = 5;
          this.pendingTarget = 1;
          GameScreen.hintVisible = true;
          GameScreen.cooldown = 15;

          if (this.kind == 10) {
            GameScreen.showMessage(GameEngine.getString(Constants.specialTexts[MathUtils.nextRandomAbs(4)]));
          }
        }
      }
    }
  }

  private int fireWeapon(int slot, int mode) {
    // Slot 0 rejects modes 0 and 1, and a slot whose state is not -1 is busy; both cases return
    // -1. Otherwise the slot becomes active and weaponState is 0 for kind 10 and 1 for the others.
    if (slot == 0 && mode >= 0 && mode <= 1) {
      return -1;
    } else {
      if (this.weapons[slot].state == -1) {

        this.weapons[slot].reset();
        this.activeWeapon = slot;

        if (this.kind == 10) {
          weaponState = 0;
        } else {
          weaponState = 1;
        }

        return this.weapons[slot].setState(mode);
      } else {
        return -1;
      }
    }
  }

  public final void damage(int amount) {
    // Negative amounts are taken off slot 2's counter instead of health while slot 2 is in state 1
    // to 3, and slot 2 moves to state 3.
    if (amount < 0 && (this.weapons[2].state == 1 || this.weapons[2].state == 2 || this.weapons[2].state == 3)) {
      this.weapons[2].counter += amount;
      this.weapons[2].setState(3);
    } else {
      super.damage(amount);
      // On death the shared pending shot and every slot are cleared, the same steps reset
      // performs.
      if (this.health <= 0) {
        pendingWeapon = -1;
        this.pendingTarget = -1;
        fireDelay = 15;

        // 重置攻击状态
        if (this.weapons != null) {
          if (this.weapons[3] != null) {
            this.weapons[3].timer = 0;
          }

          if (this.weapons[2] != null) {
            this.weapons[2].counter = 0;
          }

          for (int slot = 0; slot < 7; ++slot) {
            if (this.weapons[slot] != null) {
              this.weapons[slot].setState(-1);
            }
          }
        }
      }

    }
  }

  public final void reset() {
    super.reset();
    pendingWeapon = -1;
    this.pendingTarget = -1;
    fireDelay = 15;
    if (this.weapons != null) {
      if (this.weapons[3] != null) {
        this.weapons[3].timer = 0;
      }

      if (this.weapons[2] != null) {
        this.weapons[2].counter = 0;
      }

      for (int slot = 0; slot < 7; ++slot) {
        if (this.weapons[slot] != null) {
          this.weapons[slot].setState(-1);
        }
      }
    }

  }

  public final void draw(Graphics graphics, int dx, int dy, int scale) {

    // 武器3计时中时额外绘制
    if (this.weapons[3].timer > 0) {
      super.draw(graphics, dx, dy, scale);
      this.weapons[3].draw(graphics, dx, dy, scale);
    } else {
      super.draw(graphics, dx, dy, scale);
    }
  }

}
