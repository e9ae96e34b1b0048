import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * The level set, the current map with its objects, and the level's drawing. loadLevels reads
 * /levels.dat once; loadLevel(n) builds level n's map, switches, bridge tiles and split tiles and
 * puts the block on its start tile. The map is stored with a margin of two empty tiles on every
 * side, so a piece that leaves the board still has a tile index; its tiles are drawn in rows on the
 * isometric grid of TileMap. initTiles loads the frame tables of Sprite and Effect from
 * /frames.dat.
 */
public final class LevelData
{

    /**
     * Tile codes in tiles[]: 0 empty, 1 floor, 2 fragile, 3 heavy switch, 4 soft switch, 5 split,
     * 7 goal, 8 bridge in place.
     */
    public static final byte EMPTY = 0, FRAGILE = 2, SPLIT = 5, BRIDGE = 8;

    private static final int MARGIN = 2;

    /** Sprite types (frame table layers) of the tiles, the bridge animations and the HUD icon. */
    private static final byte TILE_TYPE = 2, HUD_TYPE = 3, PULL_TYPE = 9;

    /** Background gradients: top colour, bottom colour, menu colour; one a block of 20 levels. */
    public static int[][] palettes = {
        {0x99CCFF, 0x1F4F8F, 0x1A3A6B}, {0xFFD9A0, 0x8F3F1F, 0x5A2A14}, {0xC0F0C0, 0x1F6F3F, 0x174F2F}, {0xE0C0F0, 0x4F1F7F, 0x33144F}
    };

    public static int[] currentPalette, basePalette;

    /** Level clock: set when a level starts, and by the menu when play stops. */
    public static long startedAt, levelStart, elapsed;

    public static byte[] tiles;

    /** The map's width in pixels, from the left corner of its first column to the right one of its last. */
    public static int mapWidth;

    public static int tileSize, offsetY, labelOffset, bgColor;

    private static int columns;

    private static byte[][] levels;

    /** Switches: id 8 heavy (block standing only), 9 soft (any part). */
    public static LevelObject[] triggers;

    /** Bridge tiles: id is the number a switch names, switchMode the state at start. */
    public static LevelObject[] items;

    /** Split tiles: the halves land on spawnX/Y and dropX/Y. */
    public static LevelObject[] spawns;

    /** One short animation a bridge tile, played when a switch places or removes it. */
    public static Sprite[] pulls;

    public static short triggerCount, itemCount, spawnCount, pullCount;

    /** A switch, a bridge tile or a split tile: a sprite on the map with the numbers that drive it. */
    public static final class LevelObject extends Sprite
    {

        public byte targetId, switchMode;

        public int spawnX, spawnY, dropX, dropY;

        public LevelObject(byte id, int x, int y)
        {
            super(id, (byte) -1, x, y);
        }
    }

    public static final void init()
    {
        tileSize = TileMap.TILE_WIDTH_LR_OFFSET;
        bgColor = basePalette[2];
    }

    /**
     * /levels.dat: int count, then for each level a short length and that many bytes: width,
     * height, width * height tile codes row by row, the start tile (x, y), then a byte count and
     * five bytes a switch (x, y, id 8 or 9, target bridge number, mode 0 toggle, 1 remove,
     * 2 place), a byte count and four bytes a bridge tile (x, y, number, state at start 0 or 1),
     * and a byte count and six bytes a split tile (x, y, then where the two halves land).
     */
    public static final void loadLevels() throws Exception
    {
        InputStream in = new Object().getClass().getResourceAsStream("/levels.dat");
        DataInputStream din = new DataInputStream(in);
        levels = new byte[din.readInt()][];
        for (int i = 0; i < levels.length; i++)
        {
            levels[i] = new byte[din.readShort()];
            din.readFully(levels[i]);
        }
        din.close();
    }

    /** An empty map until the first level is loaded, so that the menus can run. */
    public static final void initLevels()
    {
        columns = 1;
        tiles = new byte[1];
        mapWidth = 0;
    }

    /** /frames.dat, see readFrames. */
    public static final void initTiles() throws Exception
    {
        DataInputStream din = new DataInputStream(new Object().getClass().getResourceAsStream("/frames.dat"));
        readFrames(din);
        din.close();
    }

    /**
     * Layout: int layer count; for each layer a short record count and six shorts a record (source
     * x, source bottom y, width, height, draw offsets x and y; layer 32 keeps source top y). Then
     * int sprite type count; for each type a byte sequence count, and for each sequence a byte
     * length and its frame numbers. Then int effect kind count; for each kind a byte part count and
     * four shorts a part (x, y, sprite type, sprite sequence), a byte frame count, and for each
     * frame a byte count and its part numbers as shorts.
     */
    private static void readFrames(DataInputStream din) throws Exception
    {
        int layers = din.readInt();
        short[][] records = new short[layers][];
        int total = 0;
        for (int i = 0; i < layers; i++)
        {
            records[i] = new short[din.readShort() * Sprite.tileStride];
            for (int j = 0; j < records[i].length; j++)
            {
                records[i][j] = din.readShort();
            }
            total += records[i].length;
        }
        Sprite.tileTable = new short[total];
        Sprite.tileRowOffsets = new short[layers];
        total = 0;
        for (int i = 0; i < layers; i++)
        {
            Sprite.tileRowOffsets[i] = (short) total;
            System.arraycopy(records[i], 0, Sprite.tileTable, total, records[i].length);
            total += records[i].length;
        }
        Sprite.frameSequences = new byte[din.readInt()][][];
        for (int i = 0; i < Sprite.frameSequences.length; i++)
        {
            Sprite.frameSequences[i] = new byte[din.readByte()][];
            for (int j = 0; j < Sprite.frameSequences[i].length; j++)
            {
                Sprite.frameSequences[i][j] = new byte[din.readByte()];
                din.readFully(Sprite.frameSequences[i][j]);
            }
        }
        int kinds = din.readInt();
        Effect.parts = new short[kinds][];
        Effect.frameTable = new short[kinds][][];
        for (int i = 0; i < kinds; i++)
        {
            Effect.parts[i] = new short[din.readByte() * 4];
            for (int j = 0; j < Effect.parts[i].length; j++)
            {
                Effect.parts[i][j] = din.readShort();
            }
            Effect.frameTable[i] = new short[din.readByte()][];
            for (int j = 0; j < Effect.frameTable[i].length; j++)
            {
                Effect.frameTable[i][j] = new short[din.readByte()];
                for (int k = 0; k < Effect.frameTable[i][j].length; k++)
                {
                    Effect.frameTable[i][j][k] = din.readShort();
                }
            }
        }
    }

    public static final void initSprites()
    {
        BloxoCanvas.fallingTile = newSprite(TILE_TYPE);
        BloxoCanvas.hudIcon = newSprite(HUD_TYPE);
        BloxoCanvas.dragSpriteA = newSprite((byte) 4);
        BloxoCanvas.dragSpriteB = newSprite((byte) 4);
        BloxoCanvas.shadowSpriteA = newSprite((byte) 4);
        BloxoCanvas.tapSprite = newSprite((byte) 5);
        BloxoCanvas.tapSpriteB = newSprite((byte) 8);
        BloxoCanvas.pullSprite = newSprite((byte) 10);
        BloxoCanvas.shadowSpriteB = newSprite((byte) 11);
        BloxoCanvas.spriteTypes = new Sprite[Sprite.frameSequences.length];
        for (byte i = 0; i < BloxoCanvas.spriteTypes.length; i++)
        {
            BloxoCanvas.spriteTypes[i] = newSprite(i);
        }
    }

    private static Sprite newSprite(byte type)
    {
        Sprite s = new Sprite(type, (byte) -1, 0, 0);
        s.active = false;
        return s;
    }

    /** Sheets: 0 the block, 1 a half, 2 the tiles, 3 the small animations and the HUD icon. */
    private static final byte[] SHEETS = {0, 1, 2, 3, 3, 0, -1, -1, 3, 2, 0, 3, 3};

    public static final void loadImages(BloxoCanvas canvas)
    {
        BloxoCanvas.sheets = new Image[] {GlyphFont.loadImage("block.png"), GlyphFont.loadImage("half.png"), GlyphFont.loadImage("tiles.png"), GlyphFont.loadImage("fx.png")};
        BloxoCanvas.blockImage = BloxoCanvas.sheets[0];
        BloxoCanvas.halfImage = BloxoCanvas.sheets[1];
        BloxoCanvas.shadowImage = GlyphFont.loadImage("shadow.png");
        BloxoCanvas.shadowImage2 = GlyphFont.loadImage("shadow2.png");
        BloxoCanvas.digitFont = GlyphFont.loadImage("digits.png");
        BloxoCanvas.hudImage = GlyphFont.loadImage("hud.png");
        BloxoCanvas.menuBackground = GlyphFont.loadImage("menu.png");
        BloxoCanvas.cloudImages = new Image[BloxoCanvas.cloudCount];
        Image cloud = GlyphFont.loadImage("cloud.png");
        for (int i = 0; i < BloxoCanvas.cloudCount; i++)
        {
            BloxoCanvas.cloudImages[i] = cloud;
        }
        for (int i = 0; i < BloxoCanvas.spriteTypes.length; i++)
        {
            BloxoCanvas.spriteTypes[i].sheet = SHEETS[i] < 0 ? null : BloxoCanvas.sheets[SHEETS[i]];
        }
        Sprite[] sprites = {BloxoCanvas.fallingTile, BloxoCanvas.hudIcon, BloxoCanvas.dragSpriteA, BloxoCanvas.dragSpriteB, BloxoCanvas.shadowSpriteA, BloxoCanvas.tapSprite, BloxoCanvas.tapSpriteB, BloxoCanvas.pullSprite, BloxoCanvas.shadowSpriteB};
        for (int i = 0; i < sprites.length; i++)
        {
            sprites[i].sheet = BloxoCanvas.spriteTypes[sprites[i].id].sheet;
        }
    }

    /** The HUD: the icon stands at the stats corner, the move count right of it. */
    public static final void loadLayout(BloxoCanvas canvas)
    {
        BloxoCanvas.hudIcon.x = BloxoCanvas.statsX;
        BloxoCanvas.hudIcon.y = BloxoCanvas.statsY;
        BloxoCanvas.hudIcon.visible = true;
        Sprite.setFrame(BloxoCanvas.hudIcon, (byte) 0, true, (byte) 1);
        labelOffset = Sprite.getTile(HUD_TYPE, 0, 2) + 4;
        offsetY = BloxoCanvas.hudImage.getHeight();
    }

    public static final boolean loadLevel(BloxoCanvas canvas, int n)
    {
        if (levels == null || n < 1 || n > levels.length)
        {
            return false;
        }
        try
        {
            BloxoCanvas.resetLevelData();
            DataInputStream din = new DataInputStream(new ByteArrayInputStream(levels[n - 1]));
            int width = din.readByte();
            int height = din.readByte();
            columns = width + 2 * MARGIN;
            tiles = new byte[columns * (height + 2 * MARGIN)];
            mapWidth = (columns + height + 2 * MARGIN) * TileMap.TILE_WIDTH_LR_OFFSET;
            for (int y = 0; y < height; y++)
            {
                din.readFully(tiles, tileIndex(MARGIN, y + MARGIN), width);
            }
            BloxoCanvas.spawnX = din.readByte() + MARGIN;
            BloxoCanvas.spawnY = din.readByte() + MARGIN;
            triggerCount = din.readByte();
            triggers = new LevelObject[triggerCount];
            for (int i = 0; i < triggerCount; i++)
            {
                triggers[i] = readObject(din);
                triggers[i].id = din.readByte();
                triggers[i].targetId = din.readByte();
                triggers[i].switchMode = din.readByte();
            }
            itemCount = din.readByte();
            items = new LevelObject[itemCount];
            pullCount = itemCount;
            pulls = new Sprite[pullCount];
            for (int i = 0; i < itemCount; i++)
            {
                items[i] = readObject(din);
                items[i].id = din.readByte();
                items[i].switchMode = din.readByte();
                pulls[i] = new Sprite(PULL_TYPE, (byte) 2, items[i].x, items[i].y);
                pulls[i].active = false;
                placeObject(items[i].x, items[i].y, items[i].id, items[i].switchMode, false);
            }
            spawnCount = din.readByte();
            spawns = new LevelObject[spawnCount];
            for (int i = 0; i < spawnCount; i++)
            {
                spawns[i] = readObject(din);
                spawns[i].spawnX = din.readByte() + MARGIN;
                spawns[i].spawnY = din.readByte() + MARGIN;
                spawns[i].dropX = din.readByte() + MARGIN;
                spawns[i].dropY = din.readByte() + MARGIN;
            }
            din.close();
        }
        catch (Exception e)
        {
            return false;
        }
        BloxoCanvas.playerIndex = BloxoCanvas.slotA;
        BloxoCanvas.otherIndex = BloxoCanvas.slotB;
        BloxoCanvas.pieceLinked = false;
        BloxoCanvas.triggerTile = -10;
        BloxoCanvas.fallingTile.active = false;
        Progress.fallenTile = -1;
        BloxoCanvas.pieces[BloxoCanvas.slotA].respawn(BloxoCanvas.spawnX, BloxoCanvas.spawnY, false);
        startedAt = System.currentTimeMillis();
        return true;
    }

    /** Reads x and y (map coordinates, without the margin); the id follows for switches and bridges. */
    private static LevelObject readObject(DataInputStream din) throws Exception
    {
        int x = din.readByte() + MARGIN;
        return new LevelObject(SPLIT, x, din.readByte() + MARGIN);
    }

    /** Called from the menus and before play resumes: ends the bridge animations, keeps the map. */
    public static final void clearLevel()
    {
        for (int i = 0; i < pullCount; i++)
        {
            pulls[i].active = false;
        }
    }

    public static final short tileIndex(int x, int y)
    {
        return (short) (y * columns + x);
    }

    /** The centre of the tile's top face, before the camera. */
    public static final short pixelX(short index)
    {
        return (short) ((index % columns) * TileMap.TILE_WIDTH_LR_OFFSET - (index / columns) * TileMap.TILE_WIDTH_UD_OFFSET);
    }

    public static final short pixelY(short index)
    {
        return (short) ((index % columns) * TileMap.TILE_HEIGHT_LR_OFFSET + (index / columns) * TileMap.TILE_HEIGHT_UD_OFFSET);
    }

    public static final byte tileKind(short index)
    {
        return tiles[index];
    }

    public static final byte tileValue(int x, int y)
    {
        return tiles[tileIndex(x, y)];
    }

    /** Puts a bridge tile in place (state 1) or takes it away (0); animate plays its pull. */
    public static final void placeObject(int x, int y, int id, int state, boolean animate)
    {
        tiles[tileIndex(x, y)] = state == 1 ? BRIDGE : EMPTY;
        if (!animate)
        {
            return;
        }
        for (int i = 0; i < pullCount; i++)
        {
            if (pulls[i].x == x && pulls[i].y == y)
            {
                pulls[i].active = true;
                Sprite.setFrame(pulls[i], (byte) (state == 1 ? 0 : 1), true, (byte) 1);
            }
        }
    }

    public static final void drawBackground(Graphics g, int level)
    {
        int[] palette = palettes[((level - 1) / 20) % palettes.length];
        fillGradient(g, 0, 0, BloxoCanvas.screenWidth, BloxoCanvas.screenHeight, palette[0] >> 16, (palette[0] >> 8) & 0xFF, palette[0] & 0xFF, palette[1] >> 16, (palette[1] >> 8) & 0xFF, palette[1] & 0xFF, 2, 0);
    }

    /** Tiles row by row, so that nearer tiles cover farther ones; placed like drawSprite places sprites. */
    public static final void drawTiles(Graphics g, int level)
    {
        for (short i = 0; i < tiles.length; i++)
        {
            if (tiles[i] != EMPTY)
            {
                BloxoCanvas.drawTile(g, BloxoCanvas.sheets[TILE_TYPE], TILE_TYPE, tiles[i], pixelX(i) - BloxoCanvas.cameraX, pixelY(i) - BloxoCanvas.cameraY + BloxoCanvas.viewTop + offsetY, BloxoCanvas.anchorBottom);
            }
        }
    }

    /**
     * Fills the rectangle between the corners (x1, y1) and (x2, y2) with colours going from the
     * first to the second: across the screen for direction 1, down it for 2. Callers pass 0 for
     * transition.
     */
    public static final void fillGradient(Graphics g, int x1, int y1, int x2, int y2, int r1, int g1, int b1, int r2, int g2, int b2, int direction, int transition)
    {
        int length = direction == 1 ? x2 - x1 : y2 - y1;
        for (int i = 0; i < length; i++)
        {
            g.setColor(r1 + (r2 - r1) * i / length, g1 + (g2 - g1) * i / length, b1 + (b2 - b1) * i / length);
            if (direction == 1)
            {
                g.drawLine(x1 + i, y1, x1 + i, y2 - 1);
            }
            else
            {
                g.drawLine(x1, y1 + i, x2 - 1, y1 + i);
            }
        }
    }
}
