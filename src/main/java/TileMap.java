/**
 * The board's isometric step: the pixel shift between neighbouring tiles along x (left/right)
 * and along y (up/down). Sprite.initStepTables splits each into five steps, and LevelData places
 * tiles with them: a step along x moves right and down, a step along y moves left and down.
 */
public final class TileMap
{

    public static final int TILE_WIDTH_LR_OFFSET = 24;

    public static final int TILE_HEIGHT_LR_OFFSET = 12;

    public static final int TILE_WIDTH_UD_OFFSET = 24;

    public static final int TILE_HEIGHT_UD_OFFSET = 12;
}
