// Screen layout, per-stage colours and images, track files and the string, sound and image ids the race uses.
// The layout is for the 176x220 full-screen canvas: view from y=20 to the bottom bar at y=200.
public interface Constants {

    int centerX = 88;
    int centerY = 80;
    int hudClipTop = 180;    // height of the view clip from y=20
    int hudClipBottom = 200; // top of the bottom bar

    // colours of the palette-coloured rectangles of rival and boss sprites
    int[] defaultPalette = { 0xd02020, 0x2040d0, 0x20a040, 0xe0c020, 0x9030c0, 0x202020, 0xe0e0e0, 0xff8000 };

    // per stage
    int[] skyColors = { 0x70a0e0, 0xe0a060, 0x506080, 0x90d0f0, 0x302048 };
    int[] horizonColors = { 0x606060, 0x807060, 0x505058, 0x787878, 0x484050 };
    int[] hudColors = { 0x203050, 0x503020, 0x202830, 0x204050, 0x281838 };
    int[] skyImageIds = { 33554688, 33554689, 33554690, 33554691, 33554692 };
    int[] groundImageIds = { 33554693, 33554694, 33554695, 33554696, 33554697 };
    int[] levelTitleIds = { 570360400, 570360401, 570360402, 570360403, 570360404 };
    int[] winTextIds = { 570360405, 570360406, 570360407, 570360408, 570360409 };
    int[] loseTextIds = { 570360410, 570360411, 570360412, 570360413, 570360414 };
    int[] startMessages = { 570360415, 570360416, 570360417, 570360418, 570360419 };
    int[] weaponIds = { 570360420, 570360421, 570360422, 570360423, 570360424 };

    // per damage level 0..3
    int[] healthColors = { 0x30d030, 0xd0d030, 0xe08020, 0xe02020 };
    int[] barColors = { 0x30d030, 0xd0d030, 0xe08020, 0xe02020 };

    // two per stage: race, boss stage
    String[] levelFiles = { "/res/track0.bin", "/res/boss0.bin", "/res/track1.bin", "/res/boss0.bin", "/res/track0.bin",
            "/res/boss0.bin", "/res/track1.bin", "/res/boss0.bin", "/res/track0.bin", "/res/boss0.bin" };

    // boss taunts and messages
    int[] behindMessages = { 570360425, 570360426, 570360427, 570360428 };
    int[] aheadMessages = { 570360429, 570360430, 570360431, 570360432 };
    int[] HIT_MESSAGE_IDS = { 570360433, 570360434, 570360435, 570360436 };
    int[] fireTexts = { 570360437, 570360438, 570360439, 570360440 };
    int[] chargeTexts = { 570360441, 570360442, 570360443, 570360444 };
    int[] specialTexts = { 570360445, 570360446, 570360447, 570360448 };

    int[] menuItemIds = { 570360449, 570360450, 570360451, 570360452, 570360453 };

    // race music; 0 = the default music
    int[] soundIds = { 0, 184549871 };
}
