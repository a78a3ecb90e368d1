/*
 * Checks what the track scenery draws and how hills move the car: roadside models, the loaded
 * model tables, rain, and the ride over a crest. paint draws one frame into a 176 by 220 image and
 * returns its pixels. drawnBy paints once with an object and once without it, so only that
 * object's pixels differ. standAt stops the player on a segment and runs two frames so the view
 * has caught up before painting.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SceneryTest {
    static Image frame;

    static int[] paint() {
        // The image is created on the first call and reused by every later paint.
        if (frame == null) frame = Image.createImage(176, 220);
        GameScreen.needsRepaint = GameScreen.redrawHud = true;
        Game.paint(frame.getGraphics());
        int[] pixels = new int[176 * 220];
        frame.getRGB(pixels, 0, 176, 0, 0, 176, 220);
        return pixels;
    }

    // Pixels the object at segment/slot adds to the view, left and right of the middle.
    static int[] drawnBy(int segment, int slot) {
        int[] with = paint();
        GameObject object = GameScreen.segmentObjects[segment][slot];
        // The object is taken out only for the second paint and put back at once, so the scene is
        // unchanged afterwards.
        GameScreen.segmentObjects[segment][slot] = null;
        int[] without = paint();
        GameScreen.segmentObjects[segment][slot] = object;
        int[] sides = new int[2];
        // Only rows 20 to 199 are compared; a changed pixel counts as left when its column is
        // below 88, so index 176 * 50 + 100, in column 100, counts on the right.
        for (int i = 176 * 20; i < 176 * 200; i++) {
            if (with[i] != without[i]) sides[i % 176 < 88 ? 0 : 1]++;
        }
        return sides;
    }

    static void standAt(int segment) {
        Race.placeAt(GameScreen.player, segment, 0);
        // Speed 0 keeps the player on the segment while the two frames run.
        GameScreen.player.speed = 0;
        Race.frames(2);
    }

    @Test
    public void modelsStandBesideTheRoadMirroredOnTheLeft() {
        Race.load(1, 0);
        Race.go();
        assertTrue(GameScreen.segmentObjects[18][0] instanceof WireModel);
        // From segment 14 the model at 18 is ahead: over 100 changed pixels on the right and none
        // on the left place it right of the road.
        standAt(14);
        int[] right = drawnBy(18, 0);
        assertTrue(right[1] > 100 && right[0] == 0);
        // From segment 43 the model at 47 must be drawn wholly on the left.
        standAt(43);
        int[] left = drawnBy(47, 0);
        assertTrue(left[0] > 100 && left[1] == 0);
    }

    @Test
    public void theModelFileLoadsIntoTheTablesAndShadesDarkerFarAway() {
        Race.load(1, 0);
        assertEquals(0, GameScreen.modelVersion[0]);
        assertEquals(10, GameScreen.modelVertexCount[0]);
        assertEquals(14, GameScreen.modelPolyCount[0]);
        assertEquals(1, GameScreen.modelPartCount[0]);
        assertEquals(4, GameScreen.modelVertexCount[1]);
        assertEquals(3, GameScreen.modelPartCount[1]);
        WireModel house = (WireModel) GameScreen.segmentObjects[18][0];
        paint();
        Graphics g = frame.getGraphics();
        // The same model is drawn with a last argument of 7 and then 0, and the low byte of
        // sortKeysA[0] after the first draw must be larger.
        house.draw(g, 0, 0, 7);
        int near = GameScreen.sortKeysA[0] & 0xff;
        house.draw(g, 0, 0, 0);
        assertTrue(near > (GameScreen.sortKeysA[0] & 0xff));
    }

    static int rain(int[] pixels) {
        int count = 0;
        // Counts pixels of colour 0xbbbbbb, ignoring the alpha byte, as rain.
        for (int i = 0; i < pixels.length; i++) if ((pixels[i] & 0xffffff) == 0xbbbbbb) count++;
        return count;
    }

    @Test
    public void rainFallsOnWetStagesButNotUnderCover() {
        Race.load(2, 0);
        assertEquals(1, Levels.levelRecords[1][0]);
        Race.go();
        standAt(10);
        assertTrue(rain(paint()) > 0);
        standAt(25);
        // Segment 24 has a track height of 1, and no rain may show while standing at 25 under it.
        assertEquals(1, GameScreen.trackHeights[24]);
        assertEquals("covered", 0, rain(paint()));
        Race.load(1, 0);
        Race.go();
        standAt(10);
        assertEquals(0, rain(paint()));
    }

    @Test
    public void carsFollowTheHillLeaveTheGroundOverTheCrestAndLandWithDustAndAJolt() {
        Race.racing(2, 0);
        Racer2 player = GameScreen.player;
        // From segment 33 at top speed, the loop drives at most 80 frames and stops on the frame
        // the car comes down.
        Race.placeAt(player, 33, 0);
        player.speed = player.topSpeed;
        boolean climbed = false, flew = false, landed = false;
        for (int i = 0; i < 80 && !landed; i++) {
            int effects = GameScreen.effectCount;
            boolean wasAirborne = player.airborne;
            Race.drive(1);
            // Climbing counts only while the car is on the ground and its elevation is above 10 <<
            // 10.
            climbed |= !player.airborne && player.elevation > 10 << 10;
            flew |= player.airborne;
            // Landing is the frame where airborne turns from true to false; that frame must add at
            // least four effects and set shakeOffset to 2.
            landed = wasAirborne && !player.airborne;
            if (landed) {
                assertTrue("dust", GameScreen.effectCount >= effects + 4);
                assertEquals("jolt", 2, player.shakeOffset);
            }
            // On every frame the camera height must stay within 2048 of the car's height plus
            // 30720.
            assertTrue("camera behind the car", Math.abs(GameScreen.cameraY - player.height - 30720) <= 2048);
        }
        assertTrue(climbed);
        assertTrue(flew);
        assertTrue(landed);
    }
}
