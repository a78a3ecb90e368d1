/*
 * Models one racing car on top of Mover. It covers per-car tuning derived from Levels.carRecords,
 * health with damage bands, keeping the car inside the track edges, the response to object and car
 * contacts, vertical falling and a short screen shake. Each tick clears the contact flags,
 * advances the sprite, runs the Mover step, then collideWithWalls and the vertical step, so the
 * flags set there describe only that frame. update maps slideRate to a sprite frame through
 * stepTable and recopies the anchor slots whenever the animation changes. Kinds 7 and 10 also feed
 * shared GameScreen counters and messages.
 */
import javax.microedition.lcdui.Graphics;

public class Car extends Mover
{

    /**
     * Set by tick while elevation is above ground height; while true, an edge contact still pushes
     * the car back but adds no collisionFlags or tension.
     */
    public boolean airborne;

    public int health;
    public int maxHealth;

    /**
     * Frames left of the damage flash, set to 15 by damage and counted down in tick; flashPhase
     * grows by 3 for each counted frame.
     */
    private int flashTimer;
    private int flashPhase;
    /**
     * Health as an integer percentage of maxHealth, recomputed by damage; damageLevel buckets it
     * from 0 (above 70) to 3 (30 or less).
     */
    public int healthPercent;
    public int damageLevel;

    public int carIndex;
    public int brakeForce;
    /**
     * Bit 1 marks a light contact and bit 2 a hard one this frame, from edges or cars; tick clears
     * it first.
     */
    public int hitFlags;
    /**
     * Bits 1 and 2 are grounded, moving contacts with the left and right edge; 0x40 and 0x80 are
     * soft and hard car contacts; tick clears it each frame.
     */
    public int collisionFlags;
    public int rank;

    public int lastInput;
    public int lastOffset;
    /**
     * Thresholds for update: entries below the middle index are matched against a negative
     * slideRate from index 0 up, entries above it against a positive slideRate from the end down.
     */
    public byte[] stepTable;

    int[] slots = new int[12];

    int wreckTime;
    int respawnTime;

    boolean shown = true;

    /**
     * -1 by default; onCollision only acts on modes 2 and 3.
     */
    int aiMode = -1;

    /**
     * -1 means no shake; onCollision sets 2 and updateEffects counts it down, giving offsets -2,
     * +2, then 0.
     */
    private int shakeTimer = -1;
    public int shakeOffset;

    public Car(int kind, int spriteId, int spare, int car)
    {
        super(kind, spriteId, 0);
        this.flashTimer = 0;
        this.flashPhase = 0;
        this.healthPercent = 100;
        this.damageLevel = 0;
        this.carIndex = car;
        this.state = 0;

        // Columns 0 to 5 are used as speed, acceleration, handling, grip, braking and mass
        // ratings; the speed and acceleration ratings must be non-zero because they are divisors
        // below.
        int speedRating = Levels.carRecords[car][0];
        int accelRating = Levels.carRecords[car][1];
        int handling = Levels.carRecords[car][2];
        int grip = Levels.carRecords[car][3];
        int braking = Levels.carRecords[car][4];

        this.mass = Levels.carRecords[car][5];
        // Example: speed 100 and accel 50 give topSpeed 100*12288/200 = 6144, acceleration
        // 50*6144/100/10 = 307, and dragDivisor 6144*6144/307 = 122960, shifted down by 10 to 120.
        this.topSpeed = speedRating * 12288 / 200;
        this.acceleration = accelRating * this.topSpeed / speedRating / 10;
        this.dragDivisor = this.topSpeed * this.topSpeed / this.acceleration >> 10;
        // With braking 5 and handling 5, brakeForce is 256, steerCap is 5*8/10+4 = 8 and turnCap
        // is 75/10+45 = 52; bias is simply grip plus 10.
        this.brakeForce = braking * 512 / 10;
        this.bias = grip * 10 / 10 + 10;
        this.steerCap = handling * 8 / 10 + 4;
        this.turnCap = handling * 15 / 10 + 45;
        this.size = 12288;
    }


    @Override
    public void reset()
    {
        super.reset();
        // lapTimes is only reallocated when laps are configured; with lapCount 0 the previous
        // array is kept.
        if (GameScreen.lapCount > 0)
        {
            this.lapTimes = new int[GameScreen.lapCount];
        }
        this.hitFlags = 0;
        this.laptime = 0;
        this.lap = 0;
        this.rank = 1;
        this.speed = 0;
        this.slip = 0;
        this.driftAngle = 0;
        this.slideRate = 0;
        this.yawRate = 0;
        this.tension = 0;
        this.drifting = false;
        this.steerVelocity = 0;
        this.startPoint = null;
        this.endPoint = null;
        this.healthPercent = 100;
        this.damageLevel = 0;
        this.state = 0;
    }


    public final void refreshSlots()
    {
        // The copy follows measure() at once, so slots holds this car's own copy, unaffected by
        // later writes to the static AnimationPlayer.anchorPoints buffer.
        this.sprite.measure();
        System.arraycopy(AnimationPlayer.anchorPoints, 0, this.slots, 0, 12);
    }


    // Changes health by the given amount; negative amounts are damage.
    public void damage(int amount)
    {
        // Ignored for a zero amount, for a car already at health 0 (so healing is ignored too),
        // and for kind 7 until respawnTime reaches 1000.
        if (amount != 0 && (this.kind != 7 || this.respawnTime >= 1000) && this.health > 0)
        {
            if (amount < 0)
            {
                if (this.kind == 7)
                {
                    // amount is negative here, so the penalty grows by the size of the damage.
                    GameScreen.distancePenalty -= amount;
                }
                if (this.kind == 10 && !GameScreen.showingDialog)
                {
                    // Picks one of four hit messages at random, unless a dialog is already
                    // showing.
                    GameScreen.showMessage(GameEngine.getString(Constants.HIT_MESSAGE_IDS[MathUtils.nextRandomAbs(4)]));
                }
            }
            // Any change, healing included, restarts the 15-frame flash.
            this.flashTimer = 15;
            this.flashPhase = 0;
            this.health += amount;
            if (this.health > this.maxHealth)
            {
                this.health = this.maxHealth;
            }
            else if (this.health < 0)
            {
                this.health = 0;
            }
            // Integer division: maxHealth 200 and health 90 give 45, which falls in level 2;
            // maxHealth must be non-zero.
            this.healthPercent = this.health * 100 / this.maxHealth;
            if (this.healthPercent > 70 && this.healthPercent <= 100)
            {
                this.damageLevel = 0;
            }
            else if (this.healthPercent > 50 && this.healthPercent <= 70)
            {
                this.damageLevel = 1;
            }
            else if (this.healthPercent > 30 && this.healthPercent <= 50)
            {
                this.damageLevel = 2;
            }
            else if (this.healthPercent >= 0 && this.healthPercent <= 30)
            {
                this.damageLevel = 3;
            }
            if (this.health <= 0)
            {
                this.health = 0;
                // The guard makes the combo count and the round finish happen once when the car
                // first reaches state 1.
                if (this.state != 1)
                {
                    this.state = 1;
                    if (this.kind != 7)
                    {
                        GameScreen.comboCount++;
                    }
                    if (this.kind == 10)
                    {
                        GameObject.game.finishRound();
                    }
                }
            }
        }
    }


    /**
     * No automatic input at this level; subclasses can override it.
     */
    public int autoInput()
    {
        return 0;
    }

    public boolean checkMarkers()
    {
        return false;
    }

    @Override
    public void update(int frame)
    {
        // mid is the neutral frame, kept when slideRate is 0 or when no threshold matches.
        int mid = this.stepTable.length >> 1;
        int animFrame = mid;

        // Example with stepTable {-30,-15,-5,0,5,15,30}: mid is 3; slideRate -20 fails index 0 and
        // matches index 1; -2 matches nothing and stays at 3; 20 fails index 6 and matches index
        // 5.
        if (this.slideRate < 0)
        {
            for (int i = 0; i < mid; i++)
            {
                if (this.slideRate <= this.stepTable[i])
                {
                    animFrame = i;
                    break;
                }
            }
        }
        else if (this.slideRate > 0)
        {
            for (int i = this.stepTable.length - 1; i > mid; i--)
            {
                if (this.slideRate >= this.stepTable[i])
                {
                    animFrame = i;
                    break;
                }
            }
        }
        if (this.state != 1 && this.sprite.animIndex != animFrame)
        {
            this.sprite.setAnimation(animFrame, true);
            refreshSlots();
        }

        // In state 1, kind 7 shows frame 9 and other kinds frame 1; slots are refreshed every
        // frame and the steering frame is skipped.
        if (this.state == 1)
        {
            if (this.kind == 7)
            {
                if (this.sprite.animIndex != 9)
                {
                    this.sprite.setAnimation(9);
                }
            }
            else
            {
                if (this.sprite.animIndex != 1)
                {
                    this.sprite.setAnimation(1);
                }
            }
            refreshSlots();
            return;
        }
        if (this.sprite.animIndex != animFrame)
        {
            this.sprite.setAnimation(animFrame);
            refreshSlots();
        }
    }


    // Keeps the car between the track edges and records wall contacts.
    public void collideWithWalls()
    {
        // tension is rebuilt from zero on each call, so it reflects only this frame's edge
        // contacts.
        this.tension = 0;

        // trackTotal is the distance between the current and next track points measured along the
        // car's forward axis (sin, -cos), scaled by 1024; it divides the blends below.
        int trackTotal = GameScreen.trackPoints[this.nextTrack][0] * MathUtils.sin(this.heading) - GameScreen.trackPoints[this.nextTrack][1] * MathUtils.cos(this.heading)
                - (GameScreen.trackPoints[this.trackIndex][0] * MathUtils.sin(this.heading) - GameScreen.trackPoints[this.trackIndex][1] * MathUtils.cos(this.heading));
        int centerDist = projectDistance(GameScreen.trackPoints[this.nextTrack][0], GameScreen.trackPoints[this.nextTrack][1], this.heading);

        // nextLateral and curLateral are the car's sideways offsets from each point, taken across
        // the forward axis and shifted down by 10.
        int nextDx = GameScreen.trackPoints[this.nextTrack][0] - this.posX;
        int nextDy = this.posY - GameScreen.trackPoints[this.nextTrack][1];
        int nextLateral = -(nextDx * MathUtils.cos(this.heading) - nextDy * MathUtils.sin(this.heading)) >> 10;

        int curDx = GameScreen.trackPoints[this.trackIndex][0] - this.posX;
        int curDy = this.posY - GameScreen.trackPoints[this.trackIndex][1];
        int curLateral = -(curDx * MathUtils.cos(this.heading) - curDy * MathUtils.sin(this.heading)) >> 10;

        // Linear blend by position along the segment: trackTotal 1000 and centerDist 250 weight
        // the next point by 750/1000, so curLateral 0 and nextLateral 400 give offset 300.
        this.offset = curLateral + (nextLateral - curLateral) * (trackTotal - centerDist) / trackTotal;

        // Widths are shifted into the same 10-bit fixed point and blended with the same weights as
        // offset: the current width when centerDist equals trackTotal, the next width when it is
        // 0.
        this.roadWidth = GameScreen.trackWidths[this.trackIndex] << 10;
        int nextWidth = GameScreen.trackWidths[this.nextTrack] << 10;
        if (this.roadWidth != nextWidth)
        {
            this.roadWidth = (this.roadWidth - nextWidth) * centerDist / trackTotal + nextWidth;
        }

        int halfWidth = this.roadWidth >> 1;
        int leftBound = -halfWidth;
        int rightBound = halfWidth;
        // The car's edges are offset plus or minus half of size; the default size of 12288 gives
        // 6144 on each side.
        int leftEdge = this.offset - (this.size >> 1);
        int rightEdge = this.offset + (this.size >> 1);

        if (leftEdge < leftBound)
        {
            // push equals leftBound minus leftEdge, the overlap, and moves the car back inside
            // along the sideways axis (cos, sin).
            int push = -(this.offset + (-leftBound - (this.size >> 1)));
            this.posX += push * MathUtils.cos(this.heading) >> 10;
            this.posY += push * MathUtils.sin(this.heading) >> 10;
            // The overlap is scaled by the fraction of top speed: 2048 of overlap at half top
            // speed gives 1024, a hard hit; anything less is a light one.
            if ((leftBound - leftEdge) * this.speed / this.topSpeed >= 1024)
            {
                this.hitFlags |= 2;
            }
            else
            {
                this.hitFlags |= 1;
            }
            // Only a grounded, moving car registers the edge, cancels its drift and gains tension,
            // up to 512 at top speed.
            if (this.speed != 0 && !this.airborne)
            {
                this.collisionFlags |= 1;
                this.drifting = false;
                this.tension += this.speed * 512 / this.topSpeed;
            }
        }

        if (rightEdge > rightBound)
        {
            // Mirror of the left case: push is the negative overlap past rightBound, so the car
            // moves the other way.
            int push = -(this.offset - (rightBound - (this.size >> 1)));
            this.posX += push * MathUtils.cos(this.heading) >> 10;
            this.posY += push * MathUtils.sin(this.heading) >> 10;
            if ((rightEdge - rightBound) * this.speed / this.topSpeed >= 1024)
            {
                this.hitFlags |= 2;
            }
            else
            {
                this.hitFlags |= 1;
            }
            if (this.speed != 0 && !this.airborne)
            {
                this.collisionFlags |= 2;
                this.drifting = false;
                this.tension += this.speed * 512 / this.topSpeed;
            }
        }
    }


    @Override
    public final void tick(int frame)
    {
        if (this.flashTimer > 0)
        {
            this.flashTimer--;
            this.flashPhase += 3;
        }
        // This frame's flags are cleared before movement and the edge checks set them again.
        this.collisionFlags = 0;
        this.hitFlags = 0;
        if (this.sprite != null)
        {
            this.sprite.advance(frame);
        }
        super.tick(frame);
        collideWithWalls();
        // slip serves as vertical velocity here: when it is 0 and elevation equals prevHeight it
        // drops by 4096 at once; otherwise it drops by 256 per frame, so a fall from rest moves
        // -256, then -512, then -768.
        this.lastElevation = this.elevation;
        if (this.slip == 0 && this.lastElevation == this.prevHeight)
        {
            this.slip -= 4096;
        }
        else
        {
            this.slip -= 256;
        }
        this.elevation += this.slip;
        // Landing clamps to ground height and zeroes any downward slip; a slip still positive
        // after the 256 step is kept.
        if (this.elevation <= this.height)
        {
            this.elevation = this.height;
            if (this.slip <= 0)
            {
                this.slip = 0;
            }
            this.airborne = false;
            return;
        }
        this.airborne = true;
    }


    /**
     * The casts below require other to be a Unit for object types 1, 3 and 5 and a Mover for car
     * contacts; dx and dy are added straight to the position.
     */
    public final void onCollision(int type, GameObject other, int graze, int dx, int dy)
    {
        // Types 1, 3 and 5 are hits by track objects; anything else is a car contact.
        if (type == 1 || type == 3 || type == 5)
        {
            int dmg = 0;
            // For kind 7, every object hit restarts the 15-frame message timer and clears the
            // three message flags before one is chosen below.
            if (this.kind == 7)
            {
                GameScreen.messageTimer = 15;
                GameScreen.showFail = false;
                GameScreen.showCheer = false;
                GameScreen.showWarning = false;
            }
            if (type == 3)
            {
                if (this.kind == 7)
                {
                    ((Racer2) this).parts[6].setState(0);
                    if (!GameScreen.player.parts[2].firing)
                    {
                        GameScreen.showCheer = true;
                    }
                }
                else if (this.kind == 9 || this.kind == 10)
                {
                    ((WeaponRacer) this).weapons[6].setState(0);
                }
                // Type 3 only deals damage when the unit's timer is exactly 21; otherwise dmg
                // stays 0, and no slowdown or shake follows.
                if (((Unit) other).timer == 21)
                {
                    dmg = -1 * ((Unit) other).counter;
                }
            }
            else if (type == 5)
            {
                if (this.kind == 7)
                {
                    ((Racer2) this).parts[6].setState(0);
                    if (!GameScreen.player.parts[2].firing)
                    {
                        GameScreen.showFail = true;
                    }
                }
                else if (this.kind == 9 || this.kind == 10)
                {
                    ((WeaponRacer) this).weapons[6].setState(0);
                }
                dmg = -1 * ((Unit) other).counter;
            }
            else if (type == 1)
            {
                dmg = -1 * ((Unit) other).counter;
                if (this.kind == 7 && !GameScreen.player.parts[2].firing)
                {
                    GameScreen.showWarning = true;
                }
            }
            // dmg is the negated unit counter, so a counter of 10 removes 10 health.
            damage(dmg);
            // Kind 7 keeps 90 percent of its speed; other cars keep 80 percent and add the damage
            // to powerLevel, so speed 1000 becomes 900 or 800.
            if (dmg < 0)
            {
                if (this.kind == 7)
                {
                    this.speed = (this.speed * 90) / 100;
                }
                else
                {
                    this.speed = (this.speed * 80) / 100;
                    GameScreen.powerLevel -= dmg;
                }
                this.shakeTimer = 2;
            }
            return;
        }
        // A zero push counts as a hard contact, with no damage, movement or direction change.
        if (dx == 0 && dy == 0)
        {
            this.collisionFlags |= 0x80;
            this.hitFlags |= 2;
            return;
        }
        // Base damage is 5, plus 5 for each mass unit by which the other car outweighs this one:
        // masses 2 against 4 give 15.
        int dmg2 = 5;
        if (this.mass < other.mass)
        {
            dmg2 = 5 + (other.mass - this.mass) * 5;
        }
        // A push of at least 1024 in Manhattan length is hard; a shorter one is soft and halves
        // the damage, so 15 becomes 7.
        if (Math.abs(dx) + Math.abs(dy) >= 1024)
        {
            this.collisionFlags |= 0x80;
            this.hitFlags |= 2;
        }
        else
        {
            this.collisionFlags |= 0x40;
            this.hitFlags |= 1;
            dmg2 >>= 1;
        }
        // Damage and shake only apply when a kind 7 car takes part; other pairs are only pushed
        // and redirected.
        if (this.kind == 7 || other.kind == 7)
        {
            int impact2 = -dmg2;
            damage(impact2);
            if (other.kind == 7)
            {
                GameScreen.powerLevel -= impact2;
            }
            // aiMode 2 and 3 set speed to the mass-weighted average plus or minus 20: 1000 at mass
            // 2 against 400 at mass 4 gives 600, then 620 or 580.
            if (this.aiMode == 2)
            {
                this.speed = (this.speed * this.mass + ((Mover) other).speed * other.mass) / (this.mass + other.mass) + 20;
            }
            else if (this.aiMode == 3)
            {
                this.speed = (this.speed * this.mass + ((Mover) other).speed * other.mass) / (this.mass + other.mass) - 20;
            }
            this.shakeTimer = 2;
        }
        // The push is added to the velocity vector, and a new drift angle and speed are taken from
        // the sum.
        this.posX += dx;
        this.posY += dy;
        int sinA = this.speed * MathUtils.sin(this.heading + this.driftAngle) >> 10;
        int cosA = -this.speed * MathUtils.cos(this.heading + this.driftAngle) >> 10;
        int nextDx = sinA + dx;
        int nextDy = cosA + dy;
        this.driftAngle = MathUtils.atan2Deg(0, 0, nextDx, nextDy) - this.heading;
        // One turn is added or removed so the angle stays within -180 to 180.
        if (this.driftAngle >= 180)
        {
            this.driftAngle -= 360;
        }
        else if (this.driftAngle <= -180)
        {
            this.driftAngle += 360;
        }
        this.speed = MathUtils.fixedSqrt((nextDx * nextDx + nextDy * nextDy) >> 10);
        // A changed direction starts a drift; a steering velocity of 4 toward the new angle is
        // only seeded when none is active.
        if (this.slideRate != this.driftAngle)
        {
            this.drifting = true;
            if (this.steerVelocity == 0)
            {
                if (this.driftAngle > this.slideRate)
                {
                    this.steerVelocity = 4;
                    return;
                }
                if (this.driftAngle < this.slideRate)
                {
                    this.steerVelocity = -4;
                }
            }
        }
    }


    @Override
    public void updateEffects()
    {
        // shakeTimer 2 gives offset -2, then 1 gives +2, then 0 gives -2, which is reset to 0 in
        // the same call as the timer reaches -1.
        if (this.shakeTimer != -1)
        {
            this.shakeOffset = this.shakeTimer % 2 > 0 ? 2 : -2;
            this.shakeTimer--;
            if (this.shakeTimer == -1)
            {
                this.shakeOffset = 0;
            }
        }
    }

    @Override
    public void draw(Graphics g, int x, int y, int height)
    {
        // Only the vertical position is shaken.
        super.draw(g, x, y + this.shakeOffset, height);
    }
}
