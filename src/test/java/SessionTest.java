/*
 * Checks session behaviour: saved progress surviving a new start, the saved record's byte layout,
 * pausing, the exit key, the cheat code and music after the results. Progress, cheat and god-mode
 * flags are static and shared by all tests. The After method therefore turns the cheat and god
 * mode off after each test. Tests that save clear the ratings first, so the values they check come
 * only from their own settings.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class SessionTest {

    @After
    public void cheatOff() {
        Game.cheatEnabled = false;
        GameScreen.godMode = false;
    }

    @Test
    public void theSavedProgressSurvivesANewStart() {
        Race.load(1, 0);
        // With all five star and medal ratings cleared, the recounted totalRating depends only on
        // the values set below.
        for (int i = 0; i < 5; i++) GameScreen.starRatings[i] = GameScreen.medalRatings[i] = 0;
        GameScreen.totalScore = 4321;
        GameScreen.starRatings[2] = 5;
        GameScreen.completedMask = 6;
        // The in-memory values are cleared after saving, so matching values after GameEngine.start
        // must have been read back from the record.
        GameScreen.saveProgress();
        GameScreen.totalScore = 0;
        GameScreen.starRatings[2] = 0;
        GameScreen.completedMask = 0;
        GameEngine.start();
        assertEquals(4321, GameScreen.totalScore);
        assertEquals(5, GameScreen.starRatings[2]);
        assertEquals(6, GameScreen.completedMask);
        // Star rating 5 plus 4 for each of the two bits set in completedMask 6 gives 13.
        assertEquals("ratings and beaten bosses recounted", 5 + 4 + 4, GameScreen.totalRating);
        // Lets the restart finish loading before the next test runs.
        Race.untilState(101, 300);
    }

    @Test
    public void theRecordHoldsTotalRatingsMedalsBossesUnlocksAndTheSoundAndBonusBits() {
        Race.load(1, 0);
        GameScreen.totalScore = 0x01020304;
        GameScreen.starRatings[1] = 2;
        GameScreen.medalRatings[3] = 1;
        GameScreen.completedMask = 9;
        GameScreen.unlockFlags[4] = 3;
        GameEngine.soundEnabled = false;
        GameEngine.musicEnabled = false;
        GameScreen.saveProgress();
        // Reads the saved bytes, then saves again with sound and music on so later tests do not
        // start silent.
        byte[] record = GameEngine.readRecord(1, 1);
        GameEngine.soundEnabled = GameEngine.musicEnabled = true;
        GameScreen.saveProgress();
        assertEquals(28, record.length);
        // Layout: the total takes bytes 0 to 3, most significant first, so 0x01020304 gives 1, 2,
        // 3, 4; star ratings start at 4, medal ratings at 9, the mask is byte 14 and unlock flags
        // start at 21.
        assertArrayEquals(new byte[] { 1, 2, 3, 4 }, new byte[] { record[0], record[1], record[2], record[3] });
        assertEquals(2, record[4 + 1]);
        assertEquals(1, record[9 + 3]);
        assertEquals(9, record[14]);
        assertEquals(3, record[16 + 5 + 4]);
        assertEquals("sound off, bonus open", 3, record[27]);
    }

    @Test
    public void aPauseStopsTheRaceAndItsSoundUntilThePauseKey() {
        Race.load(1, 0);
        Race.go();
        Race.drive(20);
        // The music started at GO is one of two sound ids; it is kept to check that the same one
        // resumes.
        int music = GameEngine.lastSound;
        assertTrue("music on GO", music == 184549870 || music == Constants.soundIds[1]);
        ((GameMIDletBlur) GameEngine.midlet).pauseApp();
        // The pause from the MIDlet takes effect on the next frame, which moves to state 102 and
        // stops the sound.
        Race.frames(1);
        assertEquals(102, GameEngine.state);
        assertTrue(GameEngine.soundStopped);
        int x = GameScreen.player.posX, y = GameScreen.player.posY;
        Race.frames(10);
        assertEquals(x, GameScreen.player.posX);
        assertEquals(y, GameScreen.player.posY);
        // tap releases key bit 16 before the frame runs, and the pause still ends on that frame.
        Race.tap(16);
        assertEquals(101, GameEngine.state);
        assertFalse(Game.paused);
        assertFalse("music again", GameEngine.soundStopped);
        assertEquals(music, GameEngine.lastSound);
        Race.frames(2);
        assertTrue(GameScreen.player.posX != x || GameScreen.player.posY != y);
        // This key also pauses, and only a second press resumes; the three frames in between
        // change nothing.
        Race.press(4194304);
        assertEquals("the pause soft key", 102, GameEngine.state);
        Race.frames(3);
        assertEquals(102, GameEngine.state);
        Race.press(4194304);
        assertEquals(101, GameEngine.state);
    }

    @Test
    public void theExitKeyLeavesTheGame() {
        Race.load(1, 0);
        Race.go();
        Race.press(2097152);
        // Key bit 2097152 during the race moves straight to state 30.
        assertEquals(30, GameEngine.state);
    }

    @Test
    public void theCheatCodeTurnsDebugOnThenGodModeLosesOrWins() {
        Race.racing(1, 0);
        // Five key bits, each pressed with its own frame, turn on the cheat;
        // aWrongKeyStartsTheCheatCodeOver shows that one wrong key in the middle keeps it off.
        int[] code = { 8192, 2048, 16384, 524288, 131072 };
        for (int i = 0; i < code.length; i++) Race.press(code[i]);
        assertTrue(Game.cheatEnabled);
        Race.press(1048576);
        assertTrue("god mode", GameScreen.godMode);
        Racer2 player = GameScreen.player;
        // With god mode on, damage leaves health full and goes into the counter of part 2 instead.
        player.damage(-20);
        assertEquals(player.maxHealth, player.health);
        assertEquals("into the shield", -20, player.parts[2].counter);
        Race.press(1048576);
        // After a second press of 1048576, key bit 1024 ends the round as a loss; after a reload,
        // key bit 512 wins at once and adds to the total.
        Race.press(1024);
        assertEquals("lost at once", 3, GameScreen.mode);
        Race.load(1, 0);
        Race.go();
        int total = GameScreen.totalScore;
        Race.press(512);
        assertEquals(3, GameScreen.mode);
        assertTrue("won at once", GameScreen.totalScore > total);
    }

    @Test
    public void aWrongKeyStartsTheCheatCodeOver() {
        Race.load(1, 0);
        Race.go();
        // Key bit 128 between the second and third code keys breaks the sequence, so the keys
        // after it do not complete the code.
        int[] code = { 8192, 2048, 128, 16384, 524288, 131072 };
        for (int i = 0; i < code.length; i++) Race.press(code[i]);
        assertFalse(Game.cheatEnabled);
    }

    @Test
    public void theResultsStopTheRaceMusicFromComingBack() {
        Race.load(1, 0);
        Race.go();
        Race.drive(10);
        assertTrue(GameEngine.lastSound != 0);
        // Ends the round at once; 60 frames later lastSound must be 0 rather than the race music
        // started at GO.
        GameScreen.instance.finishRound();
        Race.frames(60);
        assertEquals(0, GameEngine.lastSound);
    }
}
