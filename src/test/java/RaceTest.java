import static org.junit.Assert.*;

import org.junit.Test;

public class RaceTest {

    @Test
    public void stageOneRacesToTheResultsAndTheCareerTotal() {
        Race.load(1, 0);
        assertEquals(1, GameScreen.mode);
        assertEquals(0, GameScreen.player.speed);
        Race.go();
        Race.frames(20);
        assertTrue("accelerates by itself", GameScreen.player.speed > 3000);
        int total = GameScreen.totalScore;
        Race.drive(4000);
        assertEquals(3, GameScreen.mode);
        assertEquals(GameScreen.maxStage + 1, GameScreen.player.lap);
        assertTrue("finished in the top three", GameScreen.player.moveStep <= 3);
        Race.frames(200);
        assertTrue(GameScreen.scoreShown);
        assertTrue(GameScreen.totalScore > total);
        Race.press(4194304);
        assertEquals(100, GameEngine.state);
        Race.untilState(101, 300);
        assertEquals(1, GameScreen.mode);
        assertEquals(0, GameScreen.player.lap);
    }
}
