/*
 * Plays levels of the shipped level set on the running MIDlet and checks block position,
 * direction, move count, tiles and game state through Host. Most tests use Host.playLevel and
 * Host.roll with strings of move letters. Others place the block directly with respawn and dir, or
 * step it with advance while play is paused in the menu on a board overwritten to all floor. Tests
 * that reach the goal call Host.leaveFinishedLevel, and backToMenu restores the menu after every
 * test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;


import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Rolling the block through levels of the shipped level set, on the running MIDlet. */
public class PlayTest
{
    @BeforeClass
    public static void startMidlet() throws Exception
    {
        Host.startToMenu(-7);
    }


    static int x()
    {
        return Host.num(Host.piece(), "x");
    }

    static int y()
    {
        return Host.num(Host.piece(), "y");
    }

    static int tile(int x, int y)
    {
        // Reads the live LevelData.tiles array at tileIndex(x, y), so each call sees the tile
        // changes made during play.
        return ((byte[]) Host.get("LevelData", "tiles"))[(Short) Host.call("LevelData", "tileIndex", x, y)];
    }

    @After
    public void backToMenu() throws Exception
    {
        Host.toMenu();
    }

    @Test
    public void arrowsRollTheBlockAndCountTheMoves() throws Exception
    {
        Host.playLevel(1);
        int startY = y();
        Host.roll("U");
        // A roll up from standing moves y back by 2 and leaves dir -2, lying along y, with one
        // move counted.
        assertEquals(startY - 2, y());
        assertEquals(-2, Host.num(Host.piece(), "dir"));
        assertEquals(1, Host.num("Progress", "score"));
    }

    @Test
    public void rollingOffTheEdgeRestartsTheLevelAndKeepsTheMoves() throws Exception
    {
        Host.playLevel(1);
        // Level 1's start is expected to have no floor to the right, so one roll restarts the
        // block standing at the spawn, yet the move still counts.
        Host.roll("R");
        assertEquals(Host.num("BloxoCanvas", "spawnX"), x());
        assertEquals(Host.num("BloxoCanvas", "spawnY"), y());
        assertEquals(0, Host.num(Host.piece(), "dir"));
        assertEquals(1, Host.num("Progress", "score"));
    }

    @Test
    public void aSwitchPlacesItsBridgeAfterPanningToIt() throws Exception
    {
        Host.playLevel(17);
        // Item 0 of level 17 is taken as the bridge: its tile reads 0 at the start and 8 after the
        // route, which ends on the goal in state 10.
        Object bridge = ((Object[]) Host.get("LevelData", "items"))[0];
        assertEquals(0, tile(Host.num(bridge, "x"), Host.num(bridge, "y")));
        Host.roll("RULDLURDRRR");
        assertEquals(10, Host.state());
        assertEquals(8, tile(Host.num(bridge, "x"), Host.num(bridge, "y")));
        Host.leaveFinishedLevel();
    }

    @Test
    public void aSplitTileMakesTwoHalvesThatSwapAndJoin() throws Exception
    {
        Host.playLevel(39);
        // This route is expected to leave the block split: pieceLinked is true and the controlled
        // half has id 1.
        Host.roll("URDLDRULDR");
        assertTrue((Boolean) Host.get("BloxoCanvas", "pieceLinked"));
        assertEquals(1, Host.num(Host.piece(), "id"));
        int controlled = Host.num("BloxoCanvas", "playerIndex");
        // The "5" move swaps which half is controlled, so playerIndex changes; LU then joins the
        // halves back into piece 0.
        Host.roll("5");
        assertNotEquals(controlled, Host.num("BloxoCanvas", "playerIndex"));
        Host.roll("LU");
        assertFalse((Boolean) Host.get("BloxoCanvas", "pieceLinked"));
        assertEquals(0, Host.num(Host.piece(), "id"));
        Host.roll("R");
        assertEquals(10, Host.state());
        Host.leaveFinishedLevel();
    }

    @Test
    public void standingOnAFragileTileDropsBlockAndTileThenRestoresThem() throws Exception
    {
        Host.playLevel(9);
        byte[] tiles = (byte[]) Host.get("LevelData", "tiles");
        int fragile = 0;
        // Scans for the first tile of value 2, the fragile one; the loop relies on level 9 holding
        // one.
        while (tiles[fragile] != 2)
        {
            fragile++;
        }
        int columns = Host.num("LevelData", "columns");
        // lying along x two tiles left of it, a roll right stands the block on it
        Object block = Host.piece();
        // Turns the index into x and y, for example index 47 with 10 columns gives (7, 4), so the
        // block is placed from (5, 4).
        Host.call(block, "respawn", fragile % columns - 2, fragile / columns, false);
        Host.set(block, "dir", (byte) 1);
        // Key 54 is the code MenuTest names RIGHT.
        Host.key(54);
        // Once the falling-tile animation is active the tile already reads 0; after the block
        // respawns and input unlocks, the tile is back to 2.
        Host.waitUntil(() -> (Boolean) Host.get(Host.get("BloxoCanvas", "fallingTile"), "active"));
        assertEquals(0, tiles[fragile]);
        Host.settle();
        Host.waitUntil(() -> x() == Host.num("BloxoCanvas", "spawnX") && !(Boolean) Host.get("BloxoCanvas", "inputLocked"));
        assertEquals(2, tiles[fragile]);
    }

    @Test
    public void theGoalRecordsTheMovesUnderANameAndUnlocksTheNextLevel() throws Exception
    {
        Host.playLevel(1);
        // Set after loading so that reaching the goal in seven moves must raise maxLevelReached to
        // 2.
        Host.set("BloxoCanvas", "maxLevelReached", (byte) 1);
        Host.roll("LUULDRU");
        assertEquals(10, Host.state());
        // Waits until the controller is idle before pressing fire, which is expected to open name
        // entry in state 7.
        Host.waitUntil(() -> !(Boolean) Host.get(Host.controller(), "busy"));
        Host.keys(53);
        assertEquals(7, Host.state());
        // Two UP presses edit the name and LEFT_SOFT confirms it; the first score line must then
        // hold the 7 moves and the stored playerName.
        Host.keys(50, 50, -6);
        Host.waitUntil(() -> Host.state() == 2 && Host.num(Host.controller(), "menuState") == 3);
        assertEquals(2, Host.num("BloxoCanvas", "levelNumber"));
        assertEquals(7, ((short[]) Host.get("BloxoCanvas", "scores"))[0]);
        assertEquals("Level 1: 7 " + Host.get("Progress", "playerName"), ((String) Host.call("BloxoCanvas", "getScoreList")).split("\n")[0]);
        // Lowers the value in memory, so loadProgress bringing back 2 shows the unlock was saved.
        Host.set("BloxoCanvas", "maxLevelReached", (byte) 1);
        Host.call("BloxoCanvas", "loadProgress");
        assertEquals(2, Host.num("BloxoCanvas", "maxLevelReached"));
        Host.keys(-7);
    }

    static void tap(int x, int y) throws Exception
    {
        // Press and release at the same point, then Host.settle, so the roll finishes before the
        // caller checks the position.
        Host.call(Host.canvas, "pointerPressed", x, y);
        Host.call(Host.canvas, "pointerReleased", x, y);
        Host.settle();
    }

    @Test
    public void tapsOnThePadRollTheBlock() throws Exception
    {
        Host.playLevel(1);
        int startY = y();
        // the pad spans 20..340 across and 400..580 down: its top third acts as 2, its bottom third as 8
        tap(180, 430);
        // The tap at y 430 falls in the top third and rolls the block up by 2. The tap at 560
        // falls in the bottom third and rolls it back to standing, with 2 moves counted.
        assertEquals(startY - 2, y());
        tap(180, 560);
        assertEquals(startY, y());
        assertEquals(0, Host.num(Host.piece(), "dir"));
        assertEquals(2, Host.num("Progress", "score"));
    }

    /** With play paused in the menu, rolls the block on a board made all floor, one step at a time. */
    static int[] rollFrom(int dir, int move)
    {
        // Each case starts afresh from (6, 5) with the given dir and queued move, and five advance
        // calls are taken as enough to finish one roll.
        Object block = Host.piece();
        Host.call(block, "respawn", 6, 5, false);
        Host.set(block, "dir", (byte) dir);
        Host.set(block, "nextMove", (byte) move);
        for (int step = 0; step < 5; step++)
        {
            Host.call(block, "advance");
        }
        return new int[] {x(), y(), Host.num(block, "dir")};
    }

    @Test
    public void eachRollFromEachStateLandsOnTheRightTiles() throws Exception
    {
        // Level 80 is loaded and the menu opened, so play is paused while every tile is set to 1
        // and no roll can fall off.
        Host.playLevel(80);
        Host.keys(-7);
        java.util.Arrays.fill((byte[]) Host.get("LevelData", "tiles"), (byte) 1);
        // moves 0 right, 1 left, 2 up, 3 down; states 0 standing, 1 lying along x, -2 lying along y
        int[][] cases = {
            {0, 0, 7, 5, 1}, {0, 1, 4, 5, 1}, {0, 2, 6, 3, -2}, {0, 3, 6, 6, -2},
            {1, 0, 8, 5, 0}, {1, 1, 5, 5, 0}, {1, 2, 6, 4, 1}, {1, 3, 6, 6, 1},
            {-2, 0, 7, 5, -2}, {-2, 1, 5, 5, -2}, {-2, 2, 6, 4, 0}, {-2, 3, 6, 7, 0}};
        for (int[] c : cases)
        {
            // Each case is {dir, move, x, y, dir after}. For example, {1, 0, 8, 5, 0} means a
            // block lying along x at (6, 5) stands at x 8 after rolling right.
            assertArrayEquals("state " + c[0] + " move " + c[1], new int[] {c[2], c[3], c[4]}, rollFrom(c[0], c[1]));
        }
    }

    @Test
    public void aHeavySwitchIgnoresALyingBlock() throws Exception
    {
        Host.playLevel(25);
        Host.keys(-7);
        // Level 25's first trigger is expected to be the heavy switch, id 8.
        Object heavy = ((Object[]) Host.get("LevelData", "triggers"))[0];
        assertEquals(8, Host.num(heavy, "id"));
        Object block = Host.piece();
        Host.call(block, "respawn", Host.num(heavy, "x"), Host.num(heavy, "y"), false);
        Host.set(block, "dir", (byte) 1);
        // With the block lying on the switch, checkTriggers leaves triggerTile at -10; standing on
        // it (dir 0), triggerTile becomes the switch's targetId.
        Host.call("BloxoCanvas", "checkTriggers");
        assertEquals(-10, Host.num("BloxoCanvas", "triggerTile"));
        Host.set(block, "dir", (byte) 0);
        Host.call("BloxoCanvas", "checkTriggers");
        assertEquals(Host.num(heavy, "targetId"), Host.num("BloxoCanvas", "triggerTile"));
    }
}
