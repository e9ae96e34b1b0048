/*
 * Drives the running MIDlet through Host from its main menu. Each test sets or reads BloxoCanvas,
 * LevelData and Progress fields by name, feeds key codes, and asserts on the game state number and
 * level fields that result. startMidlet brings the emulator to the menu once for the class, and
 * backToMenu returns there after every test. Each test therefore starts on the menu but inherits
 * field values from earlier tests, which is why the tests that depend on maxLevelReached set it
 * first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The level select, playing a level from the menu, and the map the levels rest on. */
public class LevelTest
{
    /**
     * Key code sequence that, typed on the level select, the test expects to move the selection
     * one level on and raise maxLevelReached to match: from level 1 both become 2.
     */
    static final int[] SKIP_LEVEL = {49, 51, 55, 57, 52, 54, 42, 35, 49};

    /**
     * Key code sequence that, typed on the level select, the test expects to raise maxLevelReached
     * to 80, the last level.
     */
    static final int[] UNLOCK_ALL = {42, 51, 52, 57, 55, 54, 35, 49, 42};

    @BeforeClass
    public static void startMidlet() throws Exception
    {
        Host.startToMenu(-7);
    }


    static int levelNumber()
    {
        return Host.num("BloxoCanvas", "levelNumber");
    }

    @After
    public void backToMenu() throws Exception
    {
        // Runs after every test, failing ones included, so the next test still begins on the menu.
        Host.toMenu();
    }

    @Test
    public void playOpensTheLevelSelectAtTheHighestLevelAndLoadsIt() throws Exception
    {
        // Set before opening so the select opens on level 3, the highest reached.
        Host.set("BloxoCanvas", "maxLevelReached", (byte) 3);
        Host.openLevelSelect();
        assertEquals(3, levelNumber());
        // A step past the highest level reached leaves the selection on 3, and three steps the
        // other way stop on 1 rather than wrapping, so the selection is clamped at both ends.
        Host.keys(50);
        assertEquals(3, levelNumber());
        Host.keys(56, 56, 56);
        assertEquals(1, levelNumber());
        Host.keys(50);
        assertEquals(2, levelNumber());
        // Fire loads the selected level, and state 4 is expected at once, before loading ends.
        Host.keys(53);
        assertEquals(4, Host.state());
        // The block is read only after play state 0 is reached and input unlocks: it must stand
        // (dir 0) on the spawn tile with no moves counted.
        Host.waitUntil(() -> Host.state() == 0 && !(Boolean) Host.get("BloxoCanvas", "inputLocked"));
        Object block = Host.piece();
        assertEquals(Host.num("BloxoCanvas", "spawnX"), Host.num(block, "x"));
        assertEquals(Host.num("BloxoCanvas", "spawnY"), Host.num(block, "y"));
        assertEquals(0, Host.num(block, "dir"));
        assertEquals(0, Host.num("Progress", "score"));
    }

    @Test
    public void continueAndPauseReturnToTheSameBoard() throws Exception
    {
        Host.playLevel(2);
        // One roll makes the move count 1, and the last check shows that this count survives both
        // returns to play.
        Host.roll("U");
        Object tiles = Host.get("LevelData", "tiles");
        int y = Host.num(Host.piece(), "y");
        Host.keys(-7);
        // The in-game menu's first item is expected to be id 3, which select(3) then picks to
        // resume.
        assertEquals(3, ((byte[]) Host.get(Host.controller(), "currentMenu"))[0]);
        Host.select(3);
        assertEquals(0, Host.state());
        // assertSame checks that the tile array is the very same object, so resuming did not
        // reload the level.
        assertSame(tiles, Host.get("LevelData", "tiles"));
        assertEquals(y, Host.num(Host.piece(), "y"));
        // Calling pauseApp as the platform would drops play to menu state 2, and item 3 resumes it
        // again.
        Host.call(Host.midlet(), "pauseApp");
        assertEquals(2, Host.state());
        Host.select(3);
        assertEquals(0, Host.state());
        assertEquals(1, Host.num("Progress", "score"));
    }

    @Test
    public void playDuringAGameAsksFirstAndRandomLevelUnlocksNothing() throws Exception
    {
        Host.playLevel(1);
        Host.keys(-7);
        Host.select(2);
        // Choosing item 2 during a game is expected to ask first (state 12) instead of opening the
        // level select, and the right soft key dismisses the question.
        assertEquals(12, Host.state());
        Host.keys(-7);
        // Reset to 1 so the final check shows that the random level did not raise it.
        Host.set("BloxoCanvas", "maxLevelReached", (byte) 1);
        Host.select(4);
        // The left soft key answers the question raised by item 4, and a level numbered 1 to 80
        // loads with randomMode set.
        Host.keys(-6);
        Host.waitUntil(() -> Host.state() == 0);
        assertTrue(levelNumber() >= 1 && levelNumber() <= 80);
        assertTrue((Boolean) Host.get("BloxoCanvas", "randomMode"));
        assertEquals(1, Host.num("BloxoCanvas", "maxLevelReached"));
    }

    @Test
    public void theLevelSelectKeySequencesSkipALevelAndUnlockAll() throws Exception
    {
        Host.set("BloxoCanvas", "maxLevelReached", (byte) 1);
        Host.openLevelSelect();
        Host.keys(SKIP_LEVEL);
        assertEquals(2, levelNumber());
        assertEquals(2, Host.num("BloxoCanvas", "maxLevelReached"));
        Host.keys(UNLOCK_ALL);
        assertEquals(80, Host.num("BloxoCanvas", "maxLevelReached"));
        Host.keys(-7);
    }

    @Test
    public void mapQueries() throws Exception
    {
        // Level 81 lies past the 80 levels, so loadLevel is expected to return false.
        assertFalse((Boolean) Host.call("LevelData", "loadLevel", Host.controller(), 81));
        // Tile indices of a tile and of its right and lower neighbours. Their pixel differences
        // must equal the TileMap step constants, and a step down moves left on screen by
        // TILE_WIDTH_UD_OFFSET, as the negated expectation shows.
        short here = (Short) Host.call("LevelData", "tileIndex", 4, 4);
        short right = (Short) Host.call("LevelData", "tileIndex", 5, 4);
        short down = (Short) Host.call("LevelData", "tileIndex", 4, 5);
        assertEquals(Host.num("TileMap", "TILE_WIDTH_LR_OFFSET"), (Short) Host.call("LevelData", "pixelX", right) - (Short) Host.call("LevelData", "pixelX", here));
        assertEquals(Host.num("TileMap", "TILE_HEIGHT_LR_OFFSET"), (Short) Host.call("LevelData", "pixelY", right) - (Short) Host.call("LevelData", "pixelY", here));
        assertEquals(-Host.num("TileMap", "TILE_WIDTH_UD_OFFSET"), (Short) Host.call("LevelData", "pixelX", down) - (Short) Host.call("LevelData", "pixelX", here));
        assertEquals(Host.num("TileMap", "TILE_HEIGHT_UD_OFFSET"), (Short) Host.call("LevelData", "pixelY", down) - (Short) Host.call("LevelData", "pixelY", here));
    }
}
