/*
 * A piece on the board, drawn as a sprite: the 1x1x2 block (id 0) or a 1x1x1 half (id 1), and the
 * player's progress in statics. handleKey sets nextMove; advance rolls the piece one tile that way
 * over the five steps of Sprite.moveSteps*, then applies the rules of play through BloxoCanvas.
 */
public final class Progress extends Sprite
{

    /** Moves made on this level; fewer is better. */
    public static short score;

    public static byte rank;

    public static short savedLevel, lastLevel;

    public static String playerName;

    /** The fragile tile that fell with the block, put back by reset; -1 for none. */
    static short fallenTile = -1;

    /** The pending move: 0 right, 1 left, 2 up, 3 down, 10 none. */
    public byte nextMove = 10;

    /** 0 at rest, 1 rolling, 7 falling. */
    public byte moveState;

    /** The step of the roll under way. */
    public byte animFrame;

    /** The tiles the roll under way moves the anchor tile by. */
    private int stepX, stepY;

    public Progress(byte type)
    {
        super(type, type, 0, 0);
        active = false;
    }

    /** A fall is over: the fragile tile that fell is back. */
    public static final void reset()
    {
        if (fallenTile >= 0)
        {
            LevelData.tiles[fallenTile] = LevelData.FRAGILE;
        }
        fallenTile = -1;
    }

    /** Shows the piece at rest, by its kind and, for the block, how it lies. */
    public final void setKind(byte kind)
    {
        animationType = kind;
        currentFrame = (byte) (id == 1 || dir == 0 ? 0 : dir == 1 ? 1 : 2);
    }

    /** The block standing on (x, y); reset drops it in as at the level's start. */
    public final void respawn(int x, int y, boolean reset)
    {
        init((byte) 0, (byte) 0, x, y);
        dir = 0;
        moveState = 0;
        animFrame = 0;
        offsetX = 0;
        offsetY = 0;
        nextMove = 10;
        visible = true;
        setKind((byte) 0);
        if (reset)
        {
            BloxoCanvas.placePullSprite();
        }
    }

    /** Drops the pending move. */
    public final void clear()
    {
        nextMove = 10;
    }

    public final void advance()
    {
        if (moveState == 7)
        {
            offsetY += fallSpeed * speedScale;
            return;
        }
        if (moveState == 0)
        {
            if (nextMove == 10)
            {
                return;
            }
            startRoll(nextMove);
            nextMove = 10;
            moveState = 1;
            animFrame = 0;
        }
        offsetX += stepX * moveStepsLRX[animFrame] - stepY * moveStepsUDX[animFrame];
        offsetY += stepX * moveStepsLRY[animFrame] + stepY * moveStepsUDY[animFrame];
        if (++animFrame < moveStepsMax)
        {
            return;
        }
        x += stepX;
        y += stepY;
        offsetX = 0;
        offsetY = 0;
        moveState = 0;
        animFrame = 0;
        if (id == 0)
        {
            // standing rolls onto its side, a lying block stands up when rolled along its length
            if (dir == 0)
            {
                dir = (byte) (stepX != 0 ? 1 : -2);
            }
            else if ((dir == 1 && stepX != 0) || (dir == -2 && stepY != 0))
            {
                dir = 0;
            }
        }
        setKind((byte) 0);
        score++;
        if (BloxoCanvas.soundOn)
        {
            SoundPlayer.stop(0);
            SoundPlayer.play(id == 0 ? 7 : 8);
        }
        if (fallsOff())
        {
            moveState = 7;
            return;
        }
        BloxoCanvas.checkGoal();
        BloxoCanvas.checkTriggers();
        boolean halves = BloxoCanvas.pieceLinked;
        BloxoCanvas.checkSplit();
        if (halves)
        {
            BloxoCanvas.checkJoin();
        }
    }

    /**
     * The anchor is the tile of a standing block or a half, and the left or upper tile of a lying
     * block: standing rolled right or down lands one tile on, left or up two; lying rolled along
     * its length stands two tiles on or one back; rolled across, it moves one.
     */
    private void startRoll(int move)
    {
        int sign = move == 0 || move == 3 ? 1 : -1;
        boolean alongX = move < 2;
        int tilesMoved = 1;
        if (id == 0 && dir == 0 && sign < 0)
        {
            tilesMoved = 2;
        }
        else if (id == 0 && ((dir == 1 && alongX) || (dir == -2 && !alongX)) && sign > 0)
        {
            tilesMoved = 2;
        }
        stepX = alongX ? sign * tilesMoved : 0;
        stepY = alongX ? 0 : sign * tilesMoved;
    }

    /**
     * True when a part is over an empty tile, or the block stands on a fragile tile, which then
     * falls as BloxoCanvas.fallingTile.
     */
    private boolean fallsOff()
    {
        short first = LevelData.tileIndex(x, y);
        short second = LevelData.tileIndex(x + (id == 0 && dir == 1 ? 1 : 0), y + (id == 0 && dir == -2 ? 1 : 0));
        boolean fragile = id == 0 && dir == 0 && LevelData.tiles[first] == LevelData.FRAGILE;
        if (LevelData.tiles[first] != LevelData.EMPTY && LevelData.tiles[second] != LevelData.EMPTY && !fragile)
        {
            return false;
        }
        if (BloxoCanvas.soundOn)
        {
            SoundPlayer.stop(0);
            SoundPlayer.play(fragile ? 10 : 5);
        }
        if (fragile)
        {
            LevelData.tiles[first] = LevelData.EMPTY;
            fallenTile = first;
            Sprite tile = BloxoCanvas.fallingTile;
            tile.x = x;
            tile.y = y;
            tile.offsetX = 0;
            tile.offsetY = 0;
            tile.currentFrame = LevelData.FRAGILE;
            tile.active = true;
        }
        return true;
    }
}
