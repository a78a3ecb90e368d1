/*
 * Each test starts a fresh race and drives it a few frames at a time through the Race helper,
 * moving cars with placeAt and reading the units, health and flags that GameScreen and the racers
 * keep. The player's power-ups are player.parts[0..5] (homing, lightning, shield, nitro, repair,
 * slam), and the rival's are its weapons array. A unit's state of -1 means its run has ended.
 * Damage takes a signed amount: damage(-10) lowers health by 10.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

// Track 0's pick-ups: homing and nitro on segment 12, lightning and repair on 34, shield on 48, slam on 58.
public class CombatTest {
    /**
     * The racer that track 0 keeps first on segment 4; each test's car moves come from this one.
     */
    WeaponRacer rival;
    Racer2 player;

    @Before
    public void race() {
        // Runs before every test and is called again mid-test to reload the stage, so rival and
        // player are read afresh afterwards.
        Race.racing(1, 0);
        rival = (WeaponRacer) GameScreen.segmentObjects[4][0];
        player = GameScreen.player;
    }

    // Picks up the power-up at segment/lateral, with the rival ahead, then fires it.
    Unit pickUpAndFire(int part, int segment, int lateral) {
        Race.placeAt(rival, segment + 3, 0);
        Race.placeAt(player, segment, lateral);
        Race.frames(2);
        // Two frames are enough for the player to reach the item; a part's state stays below 0
        // until it is picked up.
        assertTrue("picked up", player.parts[part].state >= 0);
        Race.frames(10);
        // Key bit 16 is the one GameCanvas gives the fire game action.
        Race.press(16);
        return player.parts[part];
    }

    void runOut(Unit unit, int rivalAhead, int rivalLateral) {
        // The rival is placed again each frame because it would otherwise drive off; the 150-frame
        // cap keeps a unit that never ends from hanging the test.
        for (int i = 0; i < 150 && unit.state != -1; i++) {
            Race.placeAt(rival, player.trackIndex + rivalAhead, rivalLateral);
            Race.frames(1);
        }
        assertEquals("its animations end", -1, unit.state);
    }

    @Test
    public void theHomingShotLocksOnTheCarAheadAndHitsIt() {
        Unit homing = pickUpAndFire(0, 12, -8);
        assertEquals(2, homing.state);
        int health = rival.health;
        // Rival 2 segments ahead and 8 across keeps it in the homing shot's path until the hit.
        runOut(homing, 2, 8);
        assertEquals(health - homing.counter, rival.health);
    }

    @Test
    public void lightningHurtsTheRivalsNearBy() {
        Unit lightning = pickUpAndFire(1, 34, 6);
        int health = rival.health;
        runOut(lightning, 2, 8);
        assertEquals(health - lightning.counter, rival.health);
    }

    @Test
    public void theShieldSoaksUpDamageUntilItIsSpent() {
        Unit shield = pickUpAndFire(2, 48, -6);
        Race.frames(8);
        assertEquals(2, shield.state);
        int health = player.health, capacity = shield.counter;
        // The shield's counter is what is left of its capacity: a 10-point hit here takes 10 off
        // the counter and none off health.
        player.damage(-10);
        assertEquals(health, player.health);
        assertEquals(capacity - 10, shield.counter);
        // Spending exactly the capacity empties the shield, and it goes to state 4 on the next
        // frame.
        player.damage(-capacity);
        Race.frames(1);
        assertEquals(4, shield.state);
        runOut(shield, 6, 0);
        player.damage(-10);
        assertEquals(health - 10, player.health);
    }

    @Test
    public void nitroIsFasterForAWhileWithFlamesAtTheWheels() {
        int acceleration = player.acceleration;
        Unit nitro = pickUpAndFire(3, 12, 8);
        assertTrue(player.acceleration > acceleration);
        assertTrue("flames", nitro.sprite.visible && nitro.timer > 0);
        runOut(nitro, 6, 0);
        assertEquals(acceleration, player.acceleration);
    }

    @Test
    public void repairMendsTheCar() {
        // Taking 50 off first gives the repair room to add its counter; no fire press is made
        // here, since pick-up alone runs this unit.
        player.damage(-50);
        int health = player.health;
        Race.placeAt(player, 34, -12);
        Unit repair = player.parts[4];
        Race.frames(2);
        runOut(repair, 6, 0);
        assertEquals(health + repair.counter, player.health);
    }

    @Test
    public void theSlamHitsTheCarsBeside() {
        Unit slam = pickUpAndFire(5, 58, 10);
        int health = rival.health;
        // Lateral offset 14 at the same segment puts the rival level with the player.
        runOut(slam, 0, 14);
        assertTrue(rival.health < health);
    }

    @Test
    public void rivalsFireBackAfterTheWarningCursor() {
        // the stage loads again while a rival's nitro runs
        rival.thresholdFire = 100;
        for (int i = 0; i < 100 && rival.weapons[3].state == -1; i++) {
            Race.placeAt(rival, player.trackIndex + 2, 8);
            Race.frames(1);
        }
        assertTrue(rival.weapons[3].state != -1);
        race();
        // every roll is the delayed lightning
        rival.thresholdFire = rival.thresholdMid = rival.thresholdLow = rival.thresholdHigh = 0;
        rival.thresholdSpecial = 100;
        Race.placeAt(player, 0, 0);
        int health = player.health;
        boolean warned = false, cheered = false;
        for (int i = 0; i < 100 && player.health == health; i++) {
            Race.placeAt(rival, player.trackIndex + 2, 8);
            Race.frames(1);
            // Or-ing across frames records the warning and the text even if each shows for one
            // frame only.
            warned |= GameScreen.hintVisible;
            cheered |= GameScreen.showCheer;
        }
        assertTrue("warning cursor", warned);
        assertTrue("text over the car", cheered);
        assertEquals(health - rival.weapons[1].counter, player.health);
    }

    @Test
    public void theShotFromBehindFiresOnlyIfThePlayerIsStillWithinEightSegments() {
        // every roll is the delayed shot from behind
        rival.thresholdFire = rival.thresholdMid = rival.thresholdLow = 0;
        rival.thresholdHigh = rival.thresholdSpecial = rival.thresholdMax = 100;
        Race.placeAt(player, 10, 0);
        for (int round = 0; round < 2; round++) {
            GameScreen.hintVisible = false;
            for (int i = 0; i < 100 && !GameScreen.hintVisible; i++) {
                Race.placeAt(rival, player.trackIndex - 2, 8);
                Race.frames(1);
            }
            assertTrue("charging", GameScreen.hintVisible);
            // In the second round the player is moved 20 segments past the rival, beyond the eight
            // segments, so after the 15 frames weapons[0] must still be idle.
            if (round == 1) Race.placeAt(player, rival.trackIndex + 20, 0);
            Race.frames(15);
            assertEquals(round == 0, rival.weapons[0].state != -1);
            // Waits for the first round's shot to end so the second round starts with the weapon
            // idle.
            for (int i = 0; i < 100 && rival.weapons[0].state != -1; i++) Race.frames(1);
        }
    }

    @Test
    public void minesGoOffUnderACarHurtItAndPlayTheirBlast() {
        Marker mine = (Marker) GameScreen.segmentObjects[26][1];
        int health = player.health;
        Race.placeAt(player, 26, 10);
        Race.frames(2);
        assertTrue(mine.finishing);
        assertSame(player, mine.owner);
        assertTrue(player.health <= health - 30);
        for (int i = 0; i < 30 && mine.playing; i++) Race.frames(1);
        assertFalse("the blast has played", mine.playing);
        // a rival's blast level with the camera
        mine.finishing = true;
        mine.owner = rival;
        rival.posX = GameScreen.cameraX;
        rival.posY = GameScreen.cameraZ;
        SceneryTest.paint();
    }

    @Test
    public void aWreckedRivalIsATakedownAndComesBack() {
        int takedowns = GameScreen.comboCount;
        Race.placeAt(player, 40, 0);
        rival.damage(-rival.health);
        assertEquals(1, rival.state);
        assertEquals(takedowns + 1, GameScreen.comboCount);
        Race.frames(2);
        assertEquals("wreck animation", 1, rival.sprite.animIndex);
        for (int i = 0; i < 40 && rival.state == 1; i++) Race.frames(1);
        assertEquals(0, rival.state);
        // A car that comes back has the health in its level record at index 9.
        assertEquals(Levels.levelRecords[0][9], rival.health);
    }

    @Test
    public void theWreckedPlayerComesBackAfterASecondAndBlinksWhileProtected() {
        player.damage(-player.health);
        assertEquals(1, player.state);
        Race.frames(2);
        assertEquals("wreck animation", 9, player.sprite.animIndex);
        Race.frames(15);
        assertEquals(0, player.state);
        assertEquals(player.maxHealth, player.health);
        boolean blinked = false;
        for (int i = 0; i < 3; i++) {
            Race.frames(1);
            // Blinking shows as the player being hidden in at least one of three frames.
            blinked |= !player.shown;
        }
        assertTrue(blinked);
        player.damage(-10);
        assertEquals("protected", player.maxHealth, player.health);
        Race.frames(15);
        player.damage(-10);
        assertEquals(player.maxHealth - 10, player.health);
    }

    @Test
    public void damageLevelsFollowTheHealthLeft() {
        int[] levels = new int[4];
        for (int percent = 100; percent > 0; percent -= 10) {
            // Sets health to percent of the maximum: at 70 percent of a maximum of 100 the call is
            // damage(70 - health).
            player.damage(percent * player.maxHealth / 100 - player.health);
            // Only steps where healthPercent lands exactly on percent are counted, so rounding
            // shows as a missing count. For example, 100, 90 and 80 give level 0, while 70 and 60
            // give level 1.
            if (player.healthPercent == percent) levels[player.damageLevel]++;
        }
        assertArrayEquals("above 70, 70-51, 50-31, 30 and below", new int[] { 3, 2, 2, 3 }, levels);
    }

    @Test
    public void theHomingShotTakesTheCarJustAheadAndPassesOverWrecks() {
        WeaponRacer far = (WeaponRacer) GameScreen.segmentObjects[26][0];
        // Driving near segment 26 brings the far car into the race, shown by its state becoming 0.
        Race.placeAt(player, 20, 0);
        Race.frames(2);
        assertEquals("joined", 0, far.state);
        Race.placeAt(rival, 12, 0);
        Race.placeAt(player, 12, -8);
        Unit homing = player.parts[0];
        for (int i = 0; i < 12; i++) {
            Race.placeAt(rival, player.trackIndex + 2, 0);
            Race.placeAt(far, player.trackIndex + 5, 0);
            Race.frames(1);
        }
        assertEquals(1, homing.state);
        assertTrue(MathUtils.distance(homing, rival) < MathUtils.distance(homing, far));
        // Once the nearer rival is wrecked, the homing shot turns to the far car.
        rival.damage(-rival.health);
        Race.frames(1);
        assertTrue(MathUtils.distance(homing, far) < MathUtils.distance(homing, rival));
    }
}
