/*
 * Holds one animated, movable object, plus static tables that all of them share. initStepTables
 * splits each TileMap tile offset into five per-step pixel moves, and it must run before those
 * arrays are read. init resets position, target and animation state. setFrame picks a sequence
 * from frameSequences by the sprite's id, and advanceFrame steps through it once per call while
 * counting loops. getTile reads six-short records from tileTable, and MenuPanel draws its frame
 * pieces from them.
 */
import javax.microedition.lcdui.Image;

public class Sprite
{

    public boolean active = false;
    /** Drawn only while set; kept apart from active, which says whether it takes part in play. */
    public boolean visible = false;
    /** Pixel offset from the tile, moved while rolling or falling. */
    public int offsetX, offsetY;
    /** 0 standing, 1 lying along x, -2 lying along y. */
    public byte dir;
    public byte loopsLeft;
    public short pixelShift = 0;
    /**
     * moveStepsMax adds one remainder step, so every step array has five entries.
     */
    public static byte moveSteps = 4;
    public static byte moveStepsMax = (byte) (moveSteps + 1);
    public static short moveStepLRY;
    public static short moveStepLRX;
    public static short moveStepUDY;
    public static short moveStepUDX;
    public static short[] moveStepsLRY = new short[moveStepsMax];
    public static short[] moveStepsLRX = new short[moveStepsMax];
    public static short[] moveStepsUDY = new short[moveStepsMax];
    public static short[] moveStepsUDX = new short[moveStepsMax];
    public static byte tickCounter;
    /**
     * Camera pan step is animSpeed * 6 pixels a tick; a falling tile drops fallSpeed * speedScale.
     */
    public static byte animSpeed = 2;
    public static byte fallSpeed = 6;
    public static byte speedScale = 3;
    public static byte frameDuration;
    public static byte[][][] frameSequences = null;
    public static short[] tileTable = null;
    public static short[] tileRowOffsets = null;
    /**
     * Each tileTable record spans six shorts, so getTile multiplies the column by this stride.
     */
    public static short tileStride = 6;

    public byte currentFrame;

    public byte animationType = 0;

    public byte frameTimer;

    public byte frameIndex = 0;

    public byte animState;

    public byte id;

    public int slideStep;

    public int x;

    public int y;

    public int targetX;

    public int targetY;

    public int pathIndex;

    public boolean flipped;

    public byte skin;

    public byte pendingAction;

    public Image sheet;

    public int spriteX, spriteY, spriteW, spriteH;

    public Sprite(byte type, byte imageId, int posX, int posY, byte skinColor)
    {
        this.init(type, imageId, posX, posY, skinColor);
    }

    public Sprite(byte type, byte imageId, int posX, int posY)
    {
        this.init(type, imageId, posX, posY);
    }

    public static final void initStepTables()
    {

        // Each step is the offset divided by five, rounded, and never less than 1. For an offset
        // of 17, divide gives 3.4, which rounds to 3. The first four steps are 3 and the last is
        // 17 - 12 = 5, so the five steps add up to the full offset.
        moveStepLRY = (short) Math.max(FixedMath.roundToInt(FixedMath.divide(TileMap.TILE_HEIGHT_LR_OFFSET * 1000000l, moveStepsMax * 1000000l)), 1);
        moveStepLRX = (short) Math.max(FixedMath.roundToInt(FixedMath.divide(TileMap.TILE_WIDTH_LR_OFFSET * 1000000l, moveStepsMax * 1000000l)), 1);
        moveStepUDY = (short) Math.max(FixedMath.roundToInt(FixedMath.divide(TileMap.TILE_HEIGHT_UD_OFFSET * 1000000l, moveStepsMax * 1000000l)), 1);
        moveStepUDX = (short) Math.max(FixedMath.roundToInt(FixedMath.divide(TileMap.TILE_WIDTH_UD_OFFSET * 1000000l, moveStepsMax * 1000000l)), 1);

        System.out.println("TILE_WIDTH_LR_OFFSET " + TileMap.TILE_WIDTH_LR_OFFSET + " TILE_HEIGHT_LR_OFFSET " + TileMap.TILE_HEIGHT_LR_OFFSET + " TILE_WIDTH_UD_OFFSET " + TileMap.TILE_WIDTH_UD_OFFSET + " TILE_HEIGHT_UD_OFFSET " + TileMap.TILE_HEIGHT_UD_OFFSET);
        System.out.println("MOVE_STEPS_MAX " + moveStepsMax + " moveStepLRX " + moveStepLRX + " moveStepLRY " + moveStepLRY + " moveStepUDX " + moveStepUDX + " moveStepUDY " + moveStepUDY);

        for (int i = 0; i < moveStepsMax - 1; i++)
        {
            moveStepsLRX[i] = moveStepLRX;
            moveStepsLRY[i] = moveStepLRY;
            moveStepsUDX[i] = moveStepUDX;
            moveStepsUDY[i] = moveStepUDY;
        }

        // the last step takes whatever remains of the tile offset
        moveStepsLRX[moveStepsMax - 1] = (short) (TileMap.TILE_WIDTH_LR_OFFSET - moveStepLRX * (moveStepsMax - 1));
        moveStepsLRY[moveStepsMax - 1] = (short) (TileMap.TILE_HEIGHT_LR_OFFSET - moveStepLRY * (moveStepsMax - 1));
        moveStepsUDX[moveStepsMax - 1] = (short) (TileMap.TILE_WIDTH_UD_OFFSET - moveStepUDX * (moveStepsMax - 1));
        moveStepsUDY[moveStepsMax - 1] = (short) (TileMap.TILE_HEIGHT_UD_OFFSET - moveStepUDY * (moveStepsMax - 1));
    }

    public final void init(byte type, byte imageId, int posX, int posY)
    {
        this.init(type, imageId, posX, posY, (byte) 0);
    }

    public final void init(byte type, byte imageId, int posX, int posY, byte skinColor)
    {
        // An imageId of -1 keeps the sheet already assigned, so a reused sprite can be reset
        // without changing its image.
        if (imageId != -1)
        {
            sheet = BloxoCanvas.sheets[imageId];

        }

        id = type;
        x = posX;
        // The target starts equal to the position and the path and slide counters restart at zero,
        // so a reused sprite keeps nothing from its previous use.
        targetX = posX;
        y = posY;
        targetY = posY;
        skin = skinColor;
        loopsLeft = 0;
        flipped = false;
        animState = 1;

        active = true;
        pathIndex = 0;
        slideStep = 0;
        pixelShift = 0;
    }

    public static final short getTile(int layer, int frame, int field)
    {
        // The index is the layer's row start, plus six shorts per column, plus the field within
        // the record; arguments must stay inside the table.
        return tileTable[tileRowOffsets[layer] + (tileStride * frame) + field];
    }

    public static final void setFrame(Sprite s, byte seq, boolean resetFrame, byte loops)
    {
        try
        {
            s.animationType = seq;
            s.loopsLeft = loops;
            if (resetFrame)
            {
                s.frameIndex = 0;
            }
            if (s.frameIndex >= frameSequences[s.id][s.animationType].length)
            {
                s.frameIndex = 0;
            }
            s.currentFrame = frameSequences[s.id][s.animationType][s.frameIndex];
        }
        catch (Exception e)
        {
            // A bad id or sequence index ends up here; the fields already assigned keep their new
            // values and currentFrame keeps its old one.
            e.printStackTrace();
        }
    }

    public static final boolean advanceFrame(Sprite s)
    {
        boolean finished = false;
        // The frame is read before the index advances, so each call shows the current index and
        // then moves on.
        s.currentFrame = frameSequences[s.id][s.animationType][s.frameIndex];
        // A positive loopsLeft counts down each time the sequence wraps. -1 loops forever but
        // reports finished at every wrap. Other negative values loop forever without reporting.
        if ((s.loopsLeft != 0) && (frameSequences[s.id][s.animationType].length > 0))
        {
            s.frameIndex = (byte) (s.frameIndex + 1);
            if (s.frameIndex >= frameSequences[s.id][s.animationType].length)
            {
                s.frameIndex = 0;
                if (s.loopsLeft > 0)
                {
                    s.loopsLeft = (byte) (s.loopsLeft - 1);
                }
                if (s.loopsLeft == -1)
                {
                    finished = true;
                }
            }
        }
        // With three frames and loops 1, successive calls show frames 0, 1 and 2. The third call
        // wraps, drops loopsLeft to 0, returns true and pins the index at 2 for all later calls.
        if (s.loopsLeft == 0)
        {
            finished = true;
            s.frameIndex = (byte) (frameSequences[s.id][s.animationType].length - 1);
        }
        return finished;
    }

    public final void setPosition(int posX, int posY)
    {
        x = posX;
        y = posY;
    }
}
