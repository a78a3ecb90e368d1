/*
 * Reads the level and car tables once from one binary resource into static arrays; selectLevel
 * then copies a chosen level's values into GameScreen. DataInputStream reads big-endian, and every
 * field is read in a fixed order, so the resource layout and this read sequence must change
 * together: one extra or missing read shifts every later value. Car reads its rows from carRecords
 * in its constructor.
 */
import java.io.DataInputStream;

public final class Levels implements Constants
{

    public static int levelCount;
    public static int carCount;


    /**
     * One row per level with 16 values; columns 0, 8, 10, 11, 13 and 14 come from single bytes,
     * the rest from 32-bit ints.
     */
    public static int[][] levelRecords;
    /**
     * Per level, six boss and seven rival byte values, read right after that level's 16 fields.
     */
    public static int[][] bossWeaponOdds;
    public static int[][] rivalWeaponOdds;

    /**
     * Per car, six byte ratings, four ints, then four bytes; Car uses columns 0 to 5.
     */
    public static int[][] carRecords;

    public static int[] settings;

    /**
     * Set only after the whole resource has been read and closed, so an exception leaves it false
     * and the next load call starts again from the beginning.
     */
    public static boolean loaded;

    public static void load()
    {
        if (loaded)
        {
            return;
        }
        try
        {
            DataInputStream is = GameEngine.openResource(50332098);
            levelCount = is.readUnsignedByte();
            levelRecords = new int[levelCount][];
            bossWeaponOdds = new int[levelCount][];
            rivalWeaponOdds = new int[levelCount][];
            // One header byte is read and discarded.
            is.readUnsignedByte();
            for (int i = 0; i < levelCount; i++)
            {
                // Each level takes 6 bytes plus 10 ints (46 bytes), then 6 + 7 odds bytes, 59
                // bytes in all.
                levelRecords[i] = new int[16];
                levelRecords[i][0] = is.readUnsignedByte();
                levelRecords[i][1] = is.readInt();
                levelRecords[i][2] = is.readInt();
                levelRecords[i][3] = is.readInt();
                levelRecords[i][4] = is.readInt();
                levelRecords[i][5] = is.readInt();
                levelRecords[i][6] = is.readInt();
                levelRecords[i][7] = is.readInt();
                levelRecords[i][8] = is.readUnsignedByte();
                levelRecords[i][9] = is.readInt();
                levelRecords[i][10] = is.readUnsignedByte();
                levelRecords[i][11] = is.readUnsignedByte();
                levelRecords[i][12] = is.readInt();
                levelRecords[i][13] = is.readUnsignedByte();
                levelRecords[i][14] = is.readUnsignedByte();
                levelRecords[i][15] = is.readInt();
                bossWeaponOdds[i] = new int[6];
                for (int j = 0; j < 6; j++)
                {
                    bossWeaponOdds[i][j] = is.readUnsignedByte();
                }
                rivalWeaponOdds[i] = new int[7];
                for (int j = 0; j < 7; j++)
                {
                    rivalWeaponOdds[i][j] = is.readUnsignedByte();
                }
            }
            carCount = is.readUnsignedByte();
            // Each car row takes 6 + 16 + 4 = 26 bytes.
            carRecords = new int[carCount][14];
            for (int i = 0; i < carCount; i++)
            {
                carRecords[i][0] = is.readUnsignedByte();
                carRecords[i][1] = is.readUnsignedByte();
                carRecords[i][2] = is.readUnsignedByte();
                carRecords[i][3] = is.readUnsignedByte();
                carRecords[i][4] = is.readUnsignedByte();
                carRecords[i][5] = is.readUnsignedByte();
                carRecords[i][6] = is.readInt();
                carRecords[i][7] = is.readInt();
                carRecords[i][8] = is.readInt();
                carRecords[i][9] = is.readInt();
                carRecords[i][10] = is.readUnsignedByte();
                carRecords[i][11] = is.readUnsignedByte();
                carRecords[i][12] = is.readUnsignedByte();
                carRecords[i][13] = is.readUnsignedByte();
            }
            // 27 trailing setting bytes, each from 0 to 255.
            settings = new int[27];
            settings[0] = is.readUnsignedByte();
            settings[1] = is.readUnsignedByte();
            settings[2] = is.readUnsignedByte();
            settings[3] = is.readUnsignedByte();
            settings[4] = is.readUnsignedByte();
            settings[5] = is.readUnsignedByte();
            settings[6] = is.readUnsignedByte();
            settings[7] = is.readUnsignedByte();
            settings[8] = is.readUnsignedByte();
            settings[9] = is.readUnsignedByte();
            settings[10] = is.readUnsignedByte();
            settings[11] = is.readUnsignedByte();
            settings[12] = is.readUnsignedByte();
            settings[13] = is.readUnsignedByte();
            settings[14] = is.readUnsignedByte();
            settings[15] = is.readUnsignedByte();
            settings[16] = is.readUnsignedByte();
            settings[17] = is.readUnsignedByte();
            settings[18] = is.readUnsignedByte();
            settings[19] = is.readUnsignedByte();
            settings[20] = is.readUnsignedByte();
            settings[21] = is.readUnsignedByte();
            settings[22] = is.readUnsignedByte();
            settings[23] = is.readUnsignedByte();
            settings[24] = is.readUnsignedByte();
            settings[25] = is.readUnsignedByte();
            settings[26] = is.readUnsignedByte();
            is.close();
            loaded = true;
        }
        catch (Exception e)
        {
        }
    }


    public static void selectLevel(int index)
    {
        // Takes columns 8, 11 and 1 of the chosen row; index must be below levelCount and load
        // must have succeeded.
        GameScreen.rivalLevel = levelRecords[index][8];
        GameScreen.lapCount = levelRecords[index][11];
        GameScreen.backgroundColor = levelRecords[index][1];
    }

    /**
     * Resource identifiers in a fixed order; startIds, endIds and midIds hold three entries each,
     * tileIds fifteen and shapeIds six.
     */
    public static final int[] levelNameIds =
    { 570360106, 570360187, 570360345, 570360359, 570360203 };

    public static final int[] startIds =
    { 570360133, 570360076, 570360121 };

    public static final int[] endIds =
    { 570360351, 570360350, 570360152 };

    public static final int[] midIds =
    { 570360307, 570360286, 570360212 };

    public static final int[] tileIds =
    { 570360250, 570360304, 570360196, 570360330, 570360320, 570360312, 570360215, 570360273, 570360074, 570360278, 570360337, 570360141, 570360202, 570360249, 570360083 };

    public static final int[] shapeIds =
    { 570360316, 570360257, 570360368, 570360173, 570360294, 570360073 };
}
