/*
 * Checks each game mode's win rule on stage 1, and checks that every stage starts in every mode.
 * Each test loads through Race, steps frames by hand and reads static fields of GameScreen and
 * GameEngine. Those fields carry over from test to test, so each test loads first and clears any
 * rating or flag whose change it checks. finishIn ends a round at once at a chosen place, while
 * driveToTheFinish lets Race's steering run the whole race.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ModeTest {

    /**
     * Setting the rank before finishRound scores the round as if the player came in at that place,
     * so the win rules can be checked without driving.
     */
    static void finishIn(int place) {
        GameScreen.player.rank = place;
        GameScreen.instance.finishRound();
    }

    /**
     * Gives Race's steering up to 4000 frames; the assertion fails if mode 3, where Race.drive
     * stops, has not been reached by then.
     */
    static void driveToTheFinish() {
        Race.go();
        Race.drive(4000);
        assertEquals(3, GameScreen.mode);
    }

    @Test
    public void thePowerStageExplainsItselfFillsTheMeterAndNamesTheWeaponItUnlocks() {
        // Clearing the first stage's unlock flag and medal rating lets the later checks show that
        // this run sets them.
        Race.load(1, 1);
        GameScreen.unlockFlags[0] = 0;
        GameScreen.medalRatings[0] = 0;
        // Stops at the first frame a dialog opens, at most 60, so the assertion sees it while it
        // is still open.
        for (int i = 0; i < 60 && !GameEngine.dialogOpen; i++) Race.frames(1);
        assertTrue("the dialog before the first rival", GameEngine.dialogOpen && GameScreen.showingResult);
        Race.go();
        Race.frames(15);
        // Slot 0 of segment 4 holds a WeaponRacer on this stage; moving it onto the player's exact
        // position makes the next frame count a hit.
        WeaponRacer rival = (WeaponRacer) GameScreen.segmentObjects[4][0];
        Race.placeAt(rival, GameScreen.player.trackIndex, 0);
        rival.posX = GameScreen.player.posX;
        rival.posY = GameScreen.player.posY;
        Race.frames(1);
        assertTrue("hurting a rival fills the meter", GameScreen.powerLevel > 0);
        // Fills the meter to the value at index 12 of the stage record; eachModeHasItsWinRule
        // shows that one less scores nothing.
        GameScreen.powerLevel = Levels.levelRecords[0][12];
        Race.drive(4000);
        assertTrue(GameScreen.player.rank <= 3);
        assertTrue("medal rating saved", GameScreen.medalRatings[0] > 0);
        int weapons = GameEngine.weaponCount;
        // Waits 200 frames for the results, then a single key press adds one weapon and moves to
        // state 100.
        Race.frames(200);
        Race.press(4194304);
        assertEquals(weapons + 1, GameEngine.weaponCount);
        assertTrue("the weapon is named", GameEngine.dialogOpen);
        assertEquals(100, GameEngine.state);
    }

    @Test
    public void theBossWaitsJoinsWhenReachedAndWreckingItWinsTheStage() {
        Race.load(1, 2);
        // Index 14 of the stage record names the segment whose first slot holds the boss; it waits
        // at state -1 until reached.
        RaceSprite boss = (RaceSprite) GameScreen.segmentObjects[Levels.levelRecords[0][14]][0];
        assertEquals(-1, boss.state);
        // Clearing the mask lets the check below see the bit that the win sets.
        GameScreen.completedMask = 0;
        Race.go();
        while (GameScreen.initialized) Race.drive(1);
        assertEquals("joined", 0, boss.state);
        assertTrue("start message", GameEngine.dialogOpen && GameScreen.showingDialog);
        Race.drive(60);
        // Passing the negated health to damage is expected to wreck the boss and end the stage at
        // once, before any further frame.
        boss.damage(-boss.health);
        assertEquals(3, GameScreen.mode);
        assertEquals(1, GameScreen.completedMask & 1);
        boolean winText = false;
        // The win text may open and close within these 80 frames, so any frame with a dialog open
        // counts.
        for (int i = 0; i < 80; i++) {
            Race.frames(1);
            winText |= GameEngine.dialogOpen;
        }
        assertTrue(winText);
    }

    @Test
    public void aFreeRunEndsWithTheBannerAndLeavesTheRace() {
        Race.load(1, 3);
        int total = GameScreen.totalScore;
        driveToTheFinish();
        // Waits up to 100 frames for state 100; the unchanged total shows that a free run adds no
        // score.
        Race.untilState(100, 100);
        assertEquals(100, GameEngine.state);
        assertEquals(total, GameScreen.totalScore);
    }

    @Test
    public void everyStageStartsInEveryMode() {
        // Five stages in four modes each, 20 loads in all; stage numbers start at 1, so the record
        // row is stage - 1.
        for (int stage = 1; stage <= 5; stage++) {
            for (int mode = 0; mode < 4; mode++) {
                Race.load(stage, mode);
                assertEquals(101, GameEngine.state);
                assertEquals(Levels.levelRecords[stage - 1][1], GameScreen.backgroundColor);
                assertNotNull(GameEngine.getString(Constants.levelTitleIds[stage - 1]));
                // Only mode 2 is expected to place the boss in the segment named at index 14.
                if (mode == 2) assertTrue(GameScreen.segmentObjects[Levels.levelRecords[stage - 1][14]][0] instanceof RaceSprite);
                Race.frames(5);
            }
        }
    }

    @Test
    public void eachModeHasItsWinRule() {
        Race.load(1, 0);
        GameScreen.starRatings[0] = 0;
        int total = GameScreen.totalScore;
        finishIn(1);
        assertEquals("race: first gets five", 5, GameScreen.starRatings[0]);
        assertTrue(GameScreen.totalScore > total);
        Race.load(1, 0);
        total = GameScreen.totalScore;
        // total is not read again after this point, so every later assertEquals checks that its
        // finish added nothing to the score.
        finishIn(4);
        assertEquals("race: fourth loses", total, GameScreen.totalScore);

        Race.load(1, 1);
        // One below the value at index 12, so the meter falls short by exactly one.
        GameScreen.powerLevel = Levels.levelRecords[0][12] - 1;
        finishIn(1);
        assertEquals("power stage: the meter is not full", total, GameScreen.totalScore);

        Race.load(1, 2);
        finishIn(1);
        assertEquals("boss stage: the boss still runs", total, GameScreen.totalScore);

        Race.load(1, 3);
        finishIn(1);
        assertEquals("free run: no score", total, GameScreen.totalScore);
    }
}
