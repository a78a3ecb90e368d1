import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

// Track 0's pick-ups: homing and nitro on segment 12, lightning and repair on 34, shield on 48, slam on 58.
public class PowerUpTest {
    WeaponRacer rival;
    Racer2 player;

    @Before
    public void race() {
        Race.racing(1, 0);
        rival = (WeaponRacer) GameScreen.segmentObjects[4][0];
        player = GameScreen.player;
    }

    // Picks up the power-up at segment/lateral, with the rival ahead, then fires it.
    Unit pickUpAndFire(int part, int segment, int lateral) {
        Race.placeAt(rival, segment + 3, 0);
        Race.placeAt(player, segment, lateral);
        Race.frames(2);
        assertTrue("picked up", player.parts[part].state >= 0);
        Race.frames(10);
        Race.press(16);
        return player.parts[part];
    }

    void runOut(Unit unit, int rivalAhead, int rivalLateral) {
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
        player.damage(-10);
        assertEquals(health, player.health);
        assertEquals(capacity - 10, shield.counter);
        player.damage(-capacity);
        Race.frames(1);
        assertEquals(4, shield.state);
        runOut(shield, 6, 0);
        player.damage(-10);
        assertEquals(health - 10, player.health);
    }

    @Test
    public void nitroIsFasterForAWhileWithFlamesAtTheWheels() {
        int maxSpeed = player.maxSpeed;
        Unit nitro = pickUpAndFire(3, 12, 8);
        assertTrue(player.maxSpeed > maxSpeed);
        assertTrue("flames", nitro.sprite.visible && nitro.timer > 0);
        runOut(nitro, 6, 0);
        assertEquals(maxSpeed, player.maxSpeed);
    }

    @Test
    public void repairMendsTheCar() {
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
        runOut(slam, 0, 14);
        assertTrue(rival.health < health);
    }
}
