/*
 * Runs a unit attached to a parent Mover, where kind selects one of seven behaviours (0 to 6),
 * each a small state machine in which -1 means inactive. setState enters a state: it picks a
 * sprite animation, snaps the unit to its parent or target, and may adjust parent values. tick
 * then follows the parent or target, advances the sprite and calls setState when an animation
 * ends, a timer runs out or a flight arrives. Kind 0 locks onto a racer and flies to it, raising
 * hits through onCollision; kinds 1 and 5 hit movers from collidesWith; kind 3 scales and later
 * restores the parent's acceleration; kind 4 damages its parent. Level tuning comes from
 * Levels.settings indexed by GameEngine.level, and the static spark, flash and deferred-draw
 * fields are shared by every unit.
 */
import javax.microedition.lcdui.Graphics;

public final class Unit extends Mover {
    /**
     * Per-kind value. For kind 2 it is reloaded from savedSpeed on entering state 1 and zeroed in
     * state 4, and it ends the active phase once it is zero or below. Kind 4 passes it to the
     * parent's damage call when its second animation ends.
     */
    public int counter;
    /** Draw arguments kept while an enemy's strike waits to be drawn later. */
    public static int savedX;
    public static int savedY;
    public static int savedZoom;
    public static boolean pendingDraw;
    /**
     * Only stored when the parent is kind 9 or 10, and it is cast to WeaponRacer at that point.
     */
    public static WeaponRacer pendingParent;
    /**
     * Kind 1 adds 7 per tick in state 2, and draw ends the effect once it reaches 160. Kind 3
     * ramps it up to 50, holds it there, then counts it down to 0.
     */
    public int timer = 0;
    /**
     * Thirty spark slots, each {active flag, x offset, y offset}. draw fills free slots at random
     * and clears each slot after drawing it, so a spark lasts one frame.
     */
    private static int[][] sparks;
    /**
     * Edge flash segments for the top, bottom, left and right screen edges: x1, y1, x2, y2.
     */
    private static int[][] flashLines;
    /**
     * True while kind 2 is in its firing phase. It is set on entering state 2 and cleared by state
     * 4 or by deactivation.
     */
    public boolean firing = false;
    /**
     * The Mover that kind 0 homes on. When it is null, the unit flies straight along its heading
     * instead.
     */
    private Mover target;
    private Mover parent;
    /**
     * Remaining interpolation steps of kind 0's homing flight. Each tick covers 1/steps of the
     * remaining gap, and zero means the unit has arrived.
     */
    private int steps;
    /**
     * Kind 2's running total of tick arguments in states 2 and 3, compared against a level setting
     * times 1000.
     */
    private int elapsed;
    /**
     * When true, kind 0 walks the track points backwards with prevIndex instead of nextIndex.
     */
    private boolean clockwise;
    /**
     * Kind 3 keeps the parent's acceleration here so that state 4 can restore it. Kind 2 uses it
     * as the starting counter.
     */
    public int savedSpeed;
    
    static {
        Unit.pendingDraw = false;
        Unit.savedX = 0;
        Unit.savedY = 0;
        Unit.savedZoom = 0;
        Unit.pendingParent = null;
        Unit.sparks = new int[30][3];
        Unit.flashLines = new int[4][4];
    }
    
    /**
     * The parent must be non-null, because its topSpeed is read here. The unit starts hidden and
     * with no mass, and it only shows up through setState.
     */
    public Unit(final int kind, final int spriteId, final Mover parent) {
        super(kind, spriteId, 0);
        this.target = null;
        this.parent = null;
        this.clockwise = false;
        this.steps = 0;
        this.parent = parent;
        this.mass = 0;
        this.size = 4915;
        this.topSpeed = this.parent.topSpeed;
        this.sprite.visible = false;
        this.visible = false;
    }
    
    /**
     * Only kind 0 reacts. Event 2, which tick raises on the unit itself when the flight reaches
     * its target, moves it to state 4, the impact at the target. Other events and other kinds are
     * ignored.
     */
    public final void onCollision(final int eventType, final GameObject other, final int ctx1, final int ctx2, final int ctx3) {
        switch (this.kind) {
            case 0: {
                if (eventType == 2) {
                    this.setState(4);
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * Stores the new state, runs that state's entry actions for this kind and returns the previous
     * state. tick calls it on animation ends and timers; onCollision and reset call it from
     * outside the per-frame flow.
     */
    public final int setState(final int n) {
        final int state = this.state;
        this.state = n;
        // State -1 is the shared inactive state for every kind: hide the unit, clear direction,
        // timer and firing flag, and reset WeaponRacer.weaponState when the parent is kind 9 or
        // 10.
        if (this.state == -1) {
            if (this.sprite != null) {
                this.sprite.visible = false;
            }
            this.visible = false;
            this.clockwise = false;
            this.timer = 0;
            this.firing = false;
            if (this.parent != null && (this.parent.kind == 9 || this.parent.kind == 10)) {
                WeaponRacer.weaponState = -1;
            }
            return state;
        }
        switch (this.kind) {
            case 0: {
                if (this.state == 0) {
                    this.visible = false;
                    this.sprite.setAnimation(0, false);
                    this.sprite.visible = true;
                    this.posX = this.parent.posX;
                    this.posY = this.parent.posY;
                    this.trackIndex = this.parent.trackIndex;
                    this.phase = this.parent.phase;
                    break;
                }
                if (this.state == 1) {
                    this.visible = false;
                    int n2;
                    // Starts at findChaseTarget. While the chosen racer is itself in state 1, it
                    // asks findTargetFor with that racer's rank for another candidate. The loop
                    // ends on -1 (no target) or on a racer not in state 1.
                    for (n2 = GameObject.game.findChaseTarget(); n2 != -1 && GameScreen.racers[n2].state == 1; n2 = GameObject.game.findTargetFor(GameScreen.racers[n2].rank)) {}
                    if (n2 == -1) {
                        this.sprite.visible = false;
                        this.target = null;
                        break;
                    }
                    // Lock-on: the looping animation 2 sits on the target, and the position is
                    // copied now so the first frame draws in the right place.
                    this.sprite.setAnimation(2, true);
                    this.sprite.visible = true;
                    this.target = GameScreen.racers[n2];
                    this.posX = this.target.posX;
                    this.posY = this.target.posY;
                    this.trackIndex = this.target.trackIndex;
                    this.phase = this.target.phase;
                    break;
                }
                else if (this.state == 2) {
                    // For parents of kind 9 or 10 the target is always the player, and the travel
                    // direction comes from the track index gap.
                    if (this.parent.kind == 10 || this.parent.kind == 9) {
                        this.target = GameScreen.player;
                        // Let diff be the parent index minus the target index. A diff in
                        // [-(points-12), 0] walks forward; anything else walks backwards. With 100
                        // points: parent 10 and player 40 give -30, forward. Parent 50 and player
                        // 40 give 10, backwards. Parent 5 and player 98 give -93, which is below
                        // -88, so backwards across the wrap.
                        if (this.parent.trackIndex - this.target.trackIndex <= 0 && this.parent.trackIndex - this.target.trackIndex >= -(GameScreen.trackPoints.length - 12)) {
                            this.clockwise = false;
                        }
                        else {
                            this.clockwise = true;
                        }
                    }
                    this.visible = false;
                    this.sprite.setAnimation(4, false);
                    this.sprite.visible = true;
                    this.posX = this.parent.posX;
                    this.posY = this.parent.posY;
                    this.trackIndex = this.parent.trackIndex;
                    this.phase = this.parent.phase;
                    break;
                }
                else if (this.state == 3) {
                    // State 3 is the flight. The unit becomes visible to collisions and starts at
                    // the parent at full topSpeed.
                    this.visible = true;
                    this.sprite.setAnimation(1, true);
                    this.sprite.visible = true;
                    this.posX = this.parent.posX;
                    this.posY = this.parent.posY;
                    this.trackIndex = this.parent.trackIndex;
                    this.speed = this.topSpeed;
                    if (this.target != null) {
                        // Distance is taken in units of 1024 (shifted by 10) and divided by twice
                        // the speed in the same units, giving a tick count. Example: dx 61440 and
                        // dy 81920 give 60 and 80, so distance 100. Speed 5120 gives 2*5120>>10 =
                        // 10, so 10 steps.
                        final int n3 = this.target.posX - this.posX >> 10;
                        final int n4 = this.target.posY - this.posY >> 10;
                        this.steps = GameEngine.sqrt(n3 * n3 + n4 * n4) / (2 * this.speed >> 10);
                    }
                    else {
                        // Without a target the unit flies along the parent's heading at four times
                        // topSpeed, and tick removes it once it is 250 units out.
                        this.heading = this.parent.heading;
                        this.speed <<= 2;
                    }
                    // Backwards travel needs a fresh next point and remaining distance. Forward
                    // travel reuses the parent's, since both start at the same index.
                    if (this.clockwise) {
                        this.nextTrack = GameObject.prevIndex(this.trackIndex);
                        this.remaining = this.projectDistance(GameScreen.trackPoints[this.nextTrack][0], GameScreen.trackPoints[this.nextTrack][1], this.angle);
                    }
                    else {
                        this.nextTrack = this.parent.nextTrack;
                        this.remaining = this.parent.remaining;
                    }
                    this.height = this.parent.height;
                    break;
                }
                else if (this.state == 4) {
                    // Impact: animation 5 plays at the target, so target must be set. tick keeps
                    // the unit pinned to the target until the animation ends.
                    this.visible = false;
                    this.sprite.setAnimation(5, false);
                    this.sprite.visible = true;
                    this.posX = this.target.posX;
                    this.posY = this.target.posY;
                    this.trackIndex = this.target.trackIndex;
                    this.phase = this.target.phase;
                    break;
                }
                break;
            }
            case 1: {
                if (this.state == 0) {
                    this.sprite.setAnimation(0, false);
                    this.sprite.visible = true;
                    this.posX = this.parent.posX;
                    this.posY = this.parent.posY;
                    this.trackIndex = this.parent.trackIndex;
                    this.phase = this.parent.phase;
                    break;
                }
                if (this.state == 1) {
                    this.sprite.setAnimation(1, false);
                    this.sprite.visible = true;
                    this.posX = this.parent.posX;
                    this.posY = this.parent.posY;
                    this.trackIndex = this.parent.trackIndex;
                    this.phase = this.parent.phase;
                    break;
                }
                if (this.state == 2) {
                    // Active phase: collisions turn on, and the timer restarts from 0 for tick's
                    // steps of 7 and for draw's effect.
                    this.visible = true;
                    this.timer = 0;
                    break;
                }
                break;
            }
            case 4: {
                if (this.state == 0) {
                    this.sprite.setAnimation(0, false);
                    this.sprite.visible = true;
                    this.posX = this.parent.posX;
                    this.posY = this.parent.posY;
                    this.trackIndex = this.parent.trackIndex;
                    this.phase = this.parent.phase;
                    break;
                }
                if (this.state == 1) {
                    this.sprite.setAnimation(1, false);
                    this.sprite.visible = true;
                    this.posX = this.parent.posX;
                    this.posY = this.parent.posY;
                    this.trackIndex = this.parent.trackIndex;
                    this.phase = this.parent.phase;
                    break;
                }
                break;
            }
            case 3: {
                if (this.state == 0) {
                    this.sprite.setAnimation(0, false);
                    this.sprite.visible = true;
                    this.posX = this.parent.posX;
                    this.posY = this.parent.posY;
                    this.trackIndex = this.parent.trackIndex;
                    this.phase = this.parent.phase;
                    break;
                }
                if (this.state == 1) {
                    this.sprite.visible = false;
                    break;
                }
                if (this.state == 2) {
                    this.sprite.setAnimation(1, true);
                    this.sprite.visible = true;
                    // Saves the parent's acceleration and scales it by a per-level percentage.
                    // Example: acceleration 300 and setting 150 give 450. State 3 then cuts the
                    // current value to two thirds (450 to 300), and state 4 restores the saved
                    // 300.
                    this.savedSpeed = this.parent.acceleration;
                    this.parent.acceleration = this.savedSpeed * Levels.settings[18 + GameEngine.level] / 100;
                    break;
                }
                if (this.state == 3) {
                    // Doubling before the division by 3 gives two thirds in integer arithmetic,
                    // e.g. 450 becomes 900/3 = 300.
                    this.parent.acceleration = (this.parent.acceleration << 1) / 3;
                    break;
                }
                if (this.state == 4) {
                    this.sprite.visible = false;
                    this.parent.acceleration = this.savedSpeed;
                    break;
                }
                break;
            }
            case 2: {
                if (this.state == 0) {
                    this.sprite.setAnimation(0, false);
                    this.sprite.visible = true;
                    this.posX = this.parent.posX;
                    this.posY = this.parent.posY;
                    this.elevation = this.parent.elevation;
                    this.trackIndex = this.parent.trackIndex;
                    this.phase = this.parent.phase;
                    break;
                }
                if (this.state == 1) {
                    // The counter is reloaded from savedSpeed every time the unit enters state 1.
                    this.counter = this.savedSpeed;
                    this.sprite.visible = true;
                    this.sprite.setAnimation(1, false);
                    break;
                }
                if (this.state == 2) {
                    this.firing = true;
                    this.sprite.setAnimation(2, true);
                    break;
                }
                if (this.state == 3) {
                    // The animation is only restarted when a different one is playing, so
                    // re-entering state 3 or state 4 does not rewind it.
                    if (this.sprite.animIndex != 3) {
                        this.sprite.setAnimation(3, false);
                        break;
                    }
                    break;
                }
                else if (this.state == 4) {
                    // Ending clears counter and elapsed, so the next activation starts fresh.
                    this.counter = 0;
                    this.elapsed = 0;
                    this.firing = false;
                    if (this.sprite.animIndex != 4) {
                        this.sprite.setAnimation(4, false);
                        break;
                    }
                    break;
                }
                break;
            }
            case 5: {
                if (this.state == 0) {
                    this.sprite.setAnimation(0, false);
                    this.sprite.visible = true;
                    this.posX = this.parent.posX;
                    this.posY = this.parent.posY;
                    this.trackIndex = this.parent.trackIndex;
                    this.phase = this.parent.phase;
                    break;
                }
                if (this.state == 1) {
                    this.sprite.setAnimation(2, false);
                    this.sprite.visible = true;
                    this.visible = true;
                    this.posX = this.parent.posX;
                    this.posY = this.parent.posY;
                    this.trackIndex = this.parent.trackIndex;
                    this.phase = this.parent.phase;
                    break;
                }
                break;
            }
            case 6: {
                if (this.state == 0) {
                    // Kind 6 only restarts its animation when none is set or the last one has
                    // finished, so repeated state 0 calls while it plays keep it running.
                    if (this.sprite != null && (this.sprite.animIndex < 0 || this.sprite.isFinished())) {
                        this.sprite.setAnimation(0, false);
                    }
                    this.sprite.visible = true;
                    this.visible = false;
                    this.posX = this.parent.posX;
                    this.posY = this.parent.posY;
                    this.trackIndex = this.parent.trackIndex;
                    this.phase = this.parent.phase;
                    break;
                }
                break;
            }
        }
        return state;
    }
    
    /**
     * Per-frame update. n goes to sprite.advance and, for kind 2, into elapsed; inactive units do
     * nothing. Most branches first copy position from the parent or target, then advance the
     * sprite and switch state when its animation finishes.
     */
    public final void tick(final int n) {
        if (this.state == -1) {
            return;
        }
        switch (this.kind) {
            case 0: {
                if (this.state == 0) {
                    this.sprite.visible = true;
                    this.posX = this.parent.posX;
                    this.posY = this.parent.posY;
                    this.elevation = this.parent.elevation;
                    this.trackIndex = this.parent.trackIndex;
                    this.phase = this.parent.phase;
                }
                else if (this.state == 1) {
                    int n2;
                    // The same target search as on entering state 1, repeated every tick so the
                    // lock follows whichever racer currently qualifies.
                    for (n2 = GameObject.game.findChaseTarget(); n2 != -1 && GameScreen.racers[n2].state == 1; n2 = GameObject.game.findTargetFor(GameScreen.racers[n2].rank)) {}
                    if (n2 == -1) {
                        this.sprite.visible = false;
                        this.sprite.setAnimation(2, true);
                    }
                    else {
                        this.sprite.visible = true;
                        this.target = GameScreen.racers[n2];
                        this.posX = this.target.posX;
                        this.posY = this.target.posY;
                        this.elevation = this.target.elevation;
                        this.trackIndex = this.target.trackIndex;
                        this.phase = this.target.phase;
                    }
                }
                else if (this.state == 2) {
                    this.sprite.visible = true;
                    this.posX = this.parent.posX;
                    this.posY = this.parent.posY;
                    this.elevation = this.parent.elevation;
                    this.trackIndex = this.parent.trackIndex;
                    this.phase = this.parent.phase;
                }
                else if (this.state == 3) {
                    this.sprite.visible = true;
                    if (this.target == null) {
                        // Straight flight: speed times sine or cosine of heading, shifted down by
                        // 10, with the cosine term negated for y.
                        this.posY += -this.speed * MathUtils.cos(this.heading) >> 10;
                        this.posX += this.speed * MathUtils.sin(this.heading) >> 10;
                        final int n3 = this.posX - this.parent.posX >> 10;
                        final int n4 = this.posY - this.parent.posY >> 10;
                        if (GameEngine.sqrt(n3 * n3 + n4 * n4) >= 250) {
                            this.setState(-1);
                        }
                    }
                    else if (this.steps == 0) {
                        final int n5 = this.posX - this.parent.posX >> 10;
                        final int n6 = this.posY - this.parent.posY >> 10;
                        if (GameEngine.sqrt(n5 * n5 + n6 * n6) >= 250) {
                            this.setState(-1);
                        }
                        else {
                            this.onCollision(2, this.target, 0, 0, 0);
                            if (Math.abs(MathUtils.trackGap(this.target, this.parent, false)) <= 8) {
                                this.target.onCollision(1, this, 0, 0, 0);
                            }
                        }
                    }
                    else {
                        // Moves 1/steps of the current gap, so the unit still lands on the target
                        // if it moved. Example: gap 100 and steps 4 move 25; then gap 75 and steps
                        // 3 move 25 again.
                        this.posY += (this.target.posY - this.posY) / this.steps;
                        this.posX += (this.target.posX - this.posX) / this.steps;
                        --this.steps;
                        final int n7 = this.posX - this.parent.posX >> 10;
                        final int n8 = this.posY - this.parent.posY >> 10;
                        // Close-range shortcut: with fewer than 2 steps left and within about 79
                        // units of the parent (79*79 = 6241 <= 6250), both hit events fire and
                        // steps is zeroed.
                        if (this.steps < 2 && n7 * n7 + n8 * n8 <= 6250) {
                            this.onCollision(2, this.target, 0, 0, 0);
                            this.target.onCollision(1, this, 0, 0, 0);
                            this.steps = 0;
                        }
                    }
                    // The base Mover tick runs only in the flight state, after the position above
                    // has been updated.
                    super.tick(n);
                }
                else if (this.state == 4) {
                    this.posX = this.target.posX;
                    this.posY = this.target.posY;
                    this.elevation = this.target.elevation;
                    this.trackIndex = this.target.trackIndex;
                    this.phase = this.target.phase;
                }
                // Animation-driven transitions: 0 to 1 after the launch animation, 2 to 3 after
                // the fire animation, and 4 to -1 after the impact.
                if (this.sprite != null && this.sprite.visible) {
                    this.sprite.advance(n);
                    if (this.state == 0 && this.sprite.isFinished()) {
                        this.setState(1);
                        break;
                    }
                    if (this.state == 2 && this.sprite.isFinished()) {
                        this.setState(3);
                        break;
                    }
                    if (this.state == 4 && this.sprite.isFinished()) {
                        this.setState(-1);
                        break;
                    }
                }
                break;
            }
            case 1: {
                this.posX = this.parent.posX;
                this.posY = this.parent.posY;
                this.elevation = this.parent.elevation;
                this.trackIndex = this.parent.trackIndex;
                this.phase = this.parent.phase;
                if (this.sprite != null && this.sprite.visible) {
                    this.sprite.advance(n);
                    // The intro animation just hides itself. When state 1's animation ends, the
                    // looping effect starts, state 2 begins and GameScreen.shakeFrames is set to
                    // 10.
                    if (this.state == 0 && this.sprite.isFinished()) {
                        this.sprite.visible = false;
                    }
                    if (this.state == 1 && this.sprite.isFinished()) {
                        // The looping animation is set before setState(2), because kind 1's state
                        // 2 entry leaves the animation unchanged.
                        this.sprite.setAnimation(2, true);
                        this.setState(2);
                        GameScreen.shakeFrames = 10;
                        break;
                    }
                    if (this.state == 2) {
                        // Steps of 7: draw reshapes the edge flashes at multiples of 21 (every
                        // third tick) and ends the effect at 160.
                        this.timer += 7;
                        break;
                    }
                    break;
                }
                break;
            }
            case 4: {
                this.posX = this.parent.posX;
                this.posY = this.parent.posY;
                this.elevation = this.parent.elevation;
                this.trackIndex = this.parent.trackIndex;
                this.phase = this.parent.phase;
                if (this.sprite != null && this.sprite.visible) {
                    this.sprite.advance(n);
                    // After the first animation the unit moves to state 1, adding 5 to
                    // GameScreen.hitBonus when the parent is kind 7. After the second animation it
                    // deactivates and damages the parent by counter, so the parent must be a Car.
                    if (this.state == 0 && this.sprite.isFinished()) {
                        this.sprite.visible = false;
                        this.setState(1);
                        if (this.parent.kind == 7) {
                            GameScreen.hitBonus += 5;
                        }
                    }
                    if (this.state == 1 && this.sprite.isFinished()) {
                        this.setState(-1);
                        ((Car)this.parent).damage(this.counter);
                        break;
                    }
                    break;
                }
                break;
            }
            case 3: {
                if (this.state == 0) {
                    this.posX = this.parent.posX;
                    this.posY = this.parent.posY;
                    this.elevation = this.parent.elevation;
                    this.trackIndex = this.parent.trackIndex;
                    this.phase = this.parent.phase;
                }
                else if (this.state == 2) {
                    // Ramp up: each tick adds 50 divided by a per-level setting. Past 50 the timer
                    // is clamped to 50 and the hold begins. Example: setting 5 adds 10 a tick and
                    // passes 50 on the sixth tick (60, clamped).
                    this.timer += 50 / Levels.settings[21 + GameEngine.level];
                    if (this.timer > 50) {
                        this.timer = 50;
                        this.setState(3);
                    }
                }
                else if (this.state == 3) {
                    ++this.timer;
                    // The hold lasts the per-level setting's number of ticks: the timer climbs
                    // from 50, and reaching exactly setting+50 puts it back to 50 and starts the
                    // ramp down.
                    if (this.timer == Levels.settings[24 + GameEngine.level] + 50) {
                        this.timer = 50;
                        this.setState(4);
                    }
                }
                else if (this.state == 4) {
                    // Ramp down: 50 ticks from 50 to 0, then deactivate. The parent's acceleration
                    // was already restored on entering state 4.
                    --this.timer;
                    if (this.timer == 0) {
                        this.setState(-1);
                    }
                }
                if (this.sprite == null || !this.sprite.visible) {
                    break;
                }
                this.sprite.advance(n);
                if (this.state == 0 && this.sprite.isFinished()) {
                    this.setState(1);
                    break;
                }
                break;
            }
            case 2: {
                this.posX = this.parent.posX;
                this.posY = this.parent.posY;
                this.elevation = this.parent.elevation;
                this.trackIndex = this.parent.trackIndex;
                this.phase = this.parent.phase;
                if (this.sprite != null && this.sprite.visible) {
                    this.sprite.advance(n);
                    if (this.state == 0 && this.sprite.isFinished()) {
                        this.sprite.visible = false;
                        this.elapsed = 0;
                    }
                    else if (this.state == 1 && this.sprite.isFinished()) {
                        this.setState(2);
                        this.elapsed = 0;
                    }
                    else if (this.state == 2) {
                        this.elapsed += n;
                    }
                    else if (this.state == 3) {
                        this.elapsed += n;
                        if (this.sprite.isFinished()) {
                            this.setState(2);
                        }
                    }
                    else if (this.state == 4 && this.sprite.isFinished()) {
                        this.setState(-1);
                    }
                    // The active phase (states 2 and 3) ends when elapsed exceeds the per-level
                    // setting times 1000 or the counter is used up. State 4 then plays the closing
                    // animation with the sprite forced visible.
                    if ((this.state == 2 || this.state == 3) && (this.elapsed > Levels.settings[12 + GameEngine.level] * 1000 || this.counter <= 0)) {
                        this.setState(4);
                        this.sprite.visible = true;
                        break;
                    }
                    break;
                }
                break;
            }
            case 5: {
                this.posX = this.parent.posX;
                this.posY = this.parent.posY;
                this.elevation = this.parent.elevation;
                this.trackIndex = this.parent.trackIndex;
                this.phase = this.parent.phase;
                if (this.sprite != null && this.sprite.visible) {
                    this.sprite.advance(n);
                    if (this.state == 0 && this.sprite.isFinished()) {
                        this.sprite.visible = false;
                    }
                    if (this.state == 1 && this.sprite.isFinished()) {
                        this.setState(-1);
                        break;
                    }
                    break;
                }
                break;
            }
            case 6: {
                // Kind 6 only follows its parent in state 0, and it deactivates as soon as its
                // animation finishes.
                if (this.state == 0) {
                    this.posX = this.parent.posX;
                    this.posY = this.parent.posY;
                    this.elevation = this.parent.elevation;
                    this.trackIndex = this.parent.trackIndex;
                    this.phase = this.parent.phase;
                    if (this.sprite != null && this.sprite.visible) {
                        this.sprite.advance(n);
                        if (this.sprite.isFinished()) {
                            this.sprite.visible = false;
                            this.setState(-1);
                            break;
                        }
                        break;
                    }
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * Only kind 0 moves here. It re-aims heading at the target, then steps trackIndex in its
     * chosen direction past every point the unit has already passed.
     */
    public final void advance() {
        switch (this.kind) {
            case 0: {
                if (this.target != null) {
                    this.heading = MathUtils.atan2Deg(this.posX, this.posY, this.target.posX, this.target.posY);
                }
                if (this.clockwise) {
                    this.nextTrack = GameObject.prevIndex(this.trackIndex);
                }
                else {
                    this.nextTrack = GameObject.nextIndex(this.trackIndex);
                }
                // remaining is the projected distance to the next track point along heading. While
                // it is zero or negative, that point is behind the unit, so the index moves on and
                // the next point is measured.
                for (this.remaining = this.projectDistance(GameScreen.trackPoints[this.nextTrack][0], GameScreen.trackPoints[this.nextTrack][1], this.heading); this.remaining <= 0; this.remaining = this.projectDistance(GameScreen.trackPoints[this.nextTrack][0], GameScreen.trackPoints[this.nextTrack][1], this.heading)) {
                    final int gap = MathUtils.angleDelta(MathUtils.atan2Deg(GameScreen.trackPoints[this.trackIndex][0], GameScreen.trackPoints[this.trackIndex][1], GameScreen.trackPoints[this.nextTrack][0], GameScreen.trackPoints[this.nextTrack][1]), this.heading);
                    // Stops early when the segment's direction differs from heading by more than
                    // 90 degrees, so the index does not advance along track running against the
                    // flight. In that case remaining is left non-positive.
                    if (Math.abs(gap) > 90) {
                        return;
                    }
                    this.trackIndex = this.nextTrack;
                    if (this.clockwise) {
                        this.nextTrack = GameObject.prevIndex(this.trackIndex);
                    }
                    else {
                        this.nextTrack = GameObject.nextIndex(this.trackIndex);
                    }
                }
                break;
            }
        }
    }
    
    /**
     * Returns true only for the two special hits below, after sending paired events to both sides.
     * Kind 0 never collides here, since its hits are raised from tick.
     */
    public final boolean collidesWith(final Mover mover) {
        final int quickAbs = Math.abs(this.trackIndex - mover.trackIndex);
        if (this.kind == 0) {
            return false;
        }
        // Kind 1 in state 2 hits a mover less than 8 track points away (a plain index difference)
        // when one side is kind 7 and the other is kind 9 or 10. It raises event 4 on itself and
        // event 3 on the mover.
        if (this.kind == 1 && this.state == 2 && quickAbs < 8 && ((this.parent.kind == 7 && (mover.kind == 9 || mover.kind == 10)) || ((this.parent.kind == 10 || this.parent.kind == 9) && mover.kind == 7))) {
            this.onCollision(4, mover, 0, 0, 0);
            mover.onCollision(3, this, 0, 0, 0);
            return true;
        }
        // Kind 5 in state 1 measures from its parent's track index with a tolerance under 2 and
        // uses the same side rule, raising events 6 and 5.
        if (this.kind == 5 && this.state == 1 && Math.abs(this.parent.trackIndex - mover.trackIndex) < 2 && ((this.parent.kind == 7 && (mover.kind == 9 || mover.kind == 10)) || ((this.parent.kind == 10 || this.parent.kind == 9) && mover.kind == 7))) {
            this.onCollision(6, mover, 0, 0, 0);
            mover.onCollision(5, this, 0, 0, 0);
            return true;
        }
        // Movers of the parent's own kind are skipped; for other movers the base check runs.
        if (this.parent.kind != mover.kind) {
            super.collidesWith(mover);
        }
        return false;
    }
    
    /**
     * Three paths: kind 1's active effect, kind 3's twin sprites while in states 2 and 3, and the
     * plain Mover draw for everything else.
     */
    public final void draw(final Graphics graphics, final int x, final int y, final int zoom) {
        if (this.kind == 1 && this.state == 2) {
            // For parents of kind 9 or 10 the effect is drawn only once pendingDraw is set. Before
            // that, the call just records the arguments and the parent in the static fields.
            if ((this.parent.kind != 10 && this.parent.kind != 9) || Unit.pendingDraw) {
                final int originX = this.screenX + x;
                // The effect centre sits above the unit by 40 percent of zoom, e.g. zoom 100 gives
                // 40 pixels.
                final int originY = this.screenY + y - zoom * 40 / 100;
                final int timer = this.timer;
                for (int i = 0; i < 30; ++i) {
                    // Each free slot gets a spark with a one-in-two chance. Its offsets come from
                    // randomRange(10, 38), with a random sign on each axis.
                    if (Unit.sparks[i][0] == 0 && MathUtils.nextRandomAbs(2) == 0) {
                        Unit.sparks[i][0] = 1;
                        int randomRange = GameEngine.randomRange(10, 38);
                        if (MathUtils.nextRandomAbs(2) == 0) {
                            randomRange = -randomRange;
                        }
                        int randomRange2 = GameEngine.randomRange(10, 38);
                        if (MathUtils.nextRandomAbs(2) == 0) {
                            randomRange2 = -randomRange2;
                        }
                        Unit.sparks[i][1] = randomRange;
                        Unit.sparks[i][2] = randomRange2;
                    }
                }
                for (int j = 0; j < 30; ++j) {
                    if (Unit.sparks[j][0] == 1) {
                        if (MathUtils.nextRandomAbs(2) == 0) {
                            graphics.setColor(3530751);
                        }
                        else {
                            graphics.setColor(16777215);
                        }
                        // Each spark is a line from its offset to the centre, in one of two
                        // colours chosen at random, and its slot is freed right after.
                        graphics.drawLine(originX + Unit.sparks[j][1], originY + Unit.sparks[j][2], originX, originY);
                        Unit.sparks[j][0] = 0;
                    }
                }
                graphics.setColor(16777215);
                // The timer steps by 7, so this holds at 0, 21, 42 and so on, every third tick. In
                // between, the previous edge segments are reused.
                if (timer % 21 == 0) {
                    final int nRand = GameEngine.randomRange(0, GameEngine.screenWidth);
                    final int n5 = GameEngine.randomRange(5, 18);
                    // One segment per screen edge, with a random start along the edge and a length
                    // from randomRange(5, 18). Row 0 is the top, 1 the bottom, 2 the left and 3
                    // the right.
                    Unit.flashLines[0][0] = nRand;
                    Unit.flashLines[0][1] = 0;
                    Unit.flashLines[0][2] = nRand + n5;
                    Unit.flashLines[0][3] = 0;
                    final int n6 = GameEngine.randomRange(0, GameEngine.screenWidth);
                    final int n7 = GameEngine.randomRange(5, 18);
                    Unit.flashLines[1][0] = n6;
                    Unit.flashLines[1][1] = GameEngine.screenHeight;
                    Unit.flashLines[1][2] = n6 + n7;
                    Unit.flashLines[1][3] = GameEngine.screenHeight;
                    final int n8 = GameEngine.randomRange(0, GameEngine.screenHeight);
                    final int n9 = GameEngine.randomRange(5, 18);
                    Unit.flashLines[2][0] = 0;
                    Unit.flashLines[2][1] = n8;
                    Unit.flashLines[2][2] = 0;
                    Unit.flashLines[2][3] = n8 + n9;
                    final int n10 = GameEngine.randomRange(0, GameEngine.screenHeight);
                    final int n11 = GameEngine.randomRange(5, 18);
                    Unit.flashLines[3][0] = GameEngine.screenWidth;
                    Unit.flashLines[3][1] = n10;
                    Unit.flashLines[3][2] = GameEngine.screenWidth;
                    Unit.flashLines[3][3] = n10 + n11;
                }
                for (int k = 0; k < 4; ++k) {
                    // Each edge segment forms a filled triangle with the effect centre.
                    MathUtils.fillTriangle(graphics, originX, originY, Unit.flashLines[k][0], Unit.flashLines[k][1], Unit.flashLines[k][2], Unit.flashLines[k][3]);
                }
                // True once the timer reaches 160, i.e. after 23 ticks of +7 (161).
                final boolean b = timer - 30 > 0 && timer - 30 >= 130;
                if (b) {
                    super.draw(graphics, x, y, zoom);
                    this.setState(-1);
                }
                super.draw(graphics, x, y, zoom);
            }
            else {
                Unit.pendingDraw = true;
                Unit.savedX = x;
                Unit.savedY = y;
                Unit.savedZoom = zoom;
                Unit.pendingParent = (WeaponRacer)this.parent;
            }
        }
        else if (this.kind == 3 && (this.state == 2 || this.state == 3)) {
            if (this.parent.kind == 7) {
                MathUtils.drawBeams(graphics);
            }
            // The two points come from the parent Car's slots 2–3 and 4–5, so the parent must be a
            // Car. screenX and screenY are overwritten so the same sprite draws at each point in
            // turn.
            final int screenX = this.parent.screenX + ((Car)this.parent).slots[2];
            final int screenY = this.parent.screenY + ((Car)this.parent).slots[3];
            final int screenX2 = this.parent.screenX + ((Car)this.parent).slots[4];
            final int screenY2 = this.parent.screenY + ((Car)this.parent).slots[5];
            this.screenX = screenX;
            this.screenY = screenY;
            // Both copies are drawn only while the animation is still playing.
            if (this.sprite.visible && !this.sprite.isFinished()) {
                super.draw(graphics, x, y, zoom);
                this.screenX = screenX2;
                this.screenY = screenY2;
                super.draw(graphics, x, y, zoom);
            }
        }
        else {
            super.draw(graphics, x, y, zoom);
        }
    }
    
    /**
     * Deactivates units still in their early states: kinds 4 and 6 always, kind 0 before its
     * flight (state 3), kinds 1 and 3 before state 2, and kinds 2 and 5 before state 1. Units past
     * those states keep running.
     */
    public final void reset() {
        if (this.kind == 4 || this.kind == 6 || (this.kind == 0 && this.state < 3) || (this.kind == 1 && this.state < 2) || (this.kind == 2 && this.state < 1) || (this.kind == 3 && this.state < 2) || (this.kind == 5 && this.state < 1)) {
            this.setState(-1);
        }
    }
}
