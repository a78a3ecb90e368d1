/*
 * Checks the race on stage 1 in mode 0: the countdown start, laps to the results and the career
 * total, drifting, braking, walls, rivals joining and bumping, and the choice after a loss. Some
 * tests let Race.drive steer the whole way. Others put the player on a chosen segment and set its
 * speed directly, so the wanted situation comes in a few frames.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RaceTest {

    @Test
    public void stageOneRacesToTheResultsAndTheCareerTotal() {
        Race.load(1, 0);
        assertEquals(1, GameScreen.mode);
        assertEquals(0, GameScreen.player.speed);
        assertEquals("on the grid right of the middle", 15 << 10, GameScreen.player.offset);
        Race.go();
        Race.frames(20);
        // No key is held, so a speed over 3000 after 20 frames shows that the car speeds up by
        // itself.
        assertTrue("accelerates by itself", GameScreen.player.speed > 3000);
        int total = GameScreen.totalScore;
        Race.drive(4000);
        assertEquals(3, GameScreen.mode);
        // Finishing leaves the lap counter one past lapCount; with a lapCount of 3, for example,
        // the player's lap reads 4.
        assertEquals(GameScreen.lapCount + 1, GameScreen.player.lap);
        assertTrue("finished in the top three", GameScreen.player.rank <= 3);
        Race.frames(200);
        assertTrue(GameScreen.scoreShown);
        assertTrue(GameScreen.totalScore > total);
        // This key bit leaves the results to state 100, then the stage loads again into the
        // countdown with the lap counter back at 0.
        Race.press(4194304);
        assertEquals(100, GameEngine.state);
        Race.untilState(101, 300);
        assertEquals(1, GameScreen.mode);
        assertEquals(0, GameScreen.player.lap);
    }

    @Test
    public void aFastHeldTurnDriftsAndDownBrakes() {
        Race.racing(1, 0);
        Racer2 player = GameScreen.player;
        // Starting at top speed on segment 8 and holding key bit 32 for 12 frames makes the turn
        // fast enough to drift.
        player.setPosition(8, 0);
        player.speed = player.topSpeed;
        Race.hold(32, 12);
        assertTrue("in the right-hand curve", player.drifting);
        assertTrue("drifting scores", GameScreen.timeBonus > 0);
        int speed = player.speed;
        // Five frames with key bit 128 held must take more than 1000 off the speed.
        Race.hold(128, 5);
        assertTrue(player.speed < speed - 1000);
    }

    @Test
    public void wallsPushBackAndHurt() {
        Race.load(1, 0);
        Race.go();
        Race.frames(10);
        Racer2 player = GameScreen.player;
        // Holding key bit 32 for 40 frames runs the car into the wall; its offset plus half its
        // size must then stay within this segment's width shifted left by 9, plus 2048.
        Race.hold(32, 40);
        assertTrue(player.health < player.maxHealth);
        assertTrue("kept on the road", player.offset + (player.size >> 1) <= (GameScreen.trackWidths[player.trackIndex] << 9) + 2048);
        // The road runs a different way at each of the two segments, so equal losses show the hit
        // is measured against the road rather than the map axes.
        assertEquals("the right wall hurts the same whichever way the road runs", rightWallLoss(3), rightWallLoss(23));
    }

    // Health a right-wall hit at half speed takes; track 0 runs north at segment 3 and east at 23.
    static int rightWallLoss(int segment) {
        Racer2 player = GameScreen.player;
        // Health is refilled and speed set to half before each hit, so both calls start from the
        // same state.
        Race.placeAt(player, segment, 26);
        player.speed = player.topSpeed / 2;
        player.health = player.maxHealth;
        Race.frames(1);
        return player.maxHealth - player.health;
    }

    @Test
    public void rivalsJoinWhenReachedAndBump() {
        Race.load(1, 0);
        WeaponRacer far = (WeaponRacer) GameScreen.segmentObjects[26][0];
        assertEquals(-1, far.state);
        // The loop below drives one frame at a time until the player's segment lies between 20 and
        // 40, near the waiting rival.
        Race.go();
        while (GameScreen.player.trackIndex < 20 || GameScreen.player.trackIndex > 40) Race.drive(1);
        assertEquals(0, far.state);
        assertTrue(java.util.Arrays.asList(GameScreen.racers).contains(far));
        Race.frames(3);
        assertTrue(far.speed > 0);
        Racer2 player = GameScreen.player;
        int health = player.health, rivalHealth = far.health;
        // Putting the rival on the player's spot makes the next frame a collision that costs both
        // of them health.
        far.setPosition(player.trackIndex, 0);
        far.posX = player.posX;
        far.posY = player.posY;
        Race.frames(1);
        assertTrue(player.health < health);
        assertTrue(far.health < rivalHealth);
    }

    @Test
    public void aLossRetriesAtOnceOrQuits() {
        Race.load(1, 0);
        Race.go();
        Race.drive(30);
        // Rank 4 ends the round as a loss, which eachModeHasItsWinRule in ModeTest shows for mode
        // 0.
        GameScreen.player.rank = 4;
        GameScreen.instance.finishRound();
        Race.frames(60);
        assertEquals(3, GameScreen.mode);
        // After a loss this key bit retries: loadStep stays at 100, so a single frame returns to
        // state 101 and the countdown.
        Race.press(4194304);
        assertEquals(100, GameEngine.state);
        assertEquals("the stage stays loaded", 100, GameEngine.loadStep);
        Race.frames(1);
        assertEquals(101, GameEngine.state);
        assertEquals(1, GameScreen.mode);
        Race.go();
        Race.drive(30);
        GameScreen.player.rank = 4;
        GameScreen.instance.finishRound();
        Race.frames(60);
        // Key bit 2097152 starts a full reload instead, seen in loadStep falling below 100.
        Race.press(2097152);
        assertEquals(100, GameEngine.state);
        assertTrue("the stage loads again", GameEngine.loadStep < 100);
        Race.untilState(101, 300);
        assertEquals(101, GameEngine.state);
    }
}
