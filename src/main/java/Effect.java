/*
 * A short animation made of sprite parts, drawn over the board by BloxoCanvas.drawEffect:
 * kind 0 when a level is done, 1 when the block splits, 2 the fireworks after the last level.
 * frameTable[kind][frame] lists the parts each frame shows; a part (frameValue) stands at an x, y
 * from the effect and shows one sprite sequence, whose frame subFrame steps through.
 */
public final class Effect
{

    public static short[][][] frameTable;

    /** Four shorts a part for each kind: x, y, sprite type, sprite sequence. */
    static short[][] parts;

    public boolean alive;

    public byte kind;

    public byte frame;

    /** The frame within the parts' sprite sequences. */
    public byte subFrame;

    private byte loopsLeft;

    public int x;

    public int y;

    public Effect(byte kind)
    {
        setKind(kind);
    }

    /** Starts the animation of this kind from its first frame. */
    public final void setKind(byte kind)
    {
        this.kind = kind;
        frame = 0;
        subFrame = 0;
        alive = true;
    }

    public static final short frameValue(int kind, int part, int field)
    {
        return parts[kind][part * 4 + field];
    }

    /** Plays the frames from seq, loops times. */
    public static final void setAnim(Effect fx, byte seq, boolean reset, byte loops)
    {
        fx.loopsLeft = loops;
        if (reset)
        {
            fx.frame = seq;
            fx.subFrame = 0;
        }
    }

    /**
     * One step: subFrame moves on until the first part's sprite sequence has been shown, then the
     * next frame starts. True once the last frame of the last loop is over; the effect then stays
     * on that frame.
     */
    public static final boolean update(Effect fx)
    {
        short part = frameTable[fx.kind][fx.frame][0];
        if (++fx.subFrame < Sprite.frameSequences[frameValue(fx.kind, part, 2)][frameValue(fx.kind, part, 3)].length)
        {
            return false;
        }
        fx.subFrame = 0;
        if (++fx.frame < frameTable[fx.kind].length)
        {
            return false;
        }
        if (--fx.loopsLeft > 0)
        {
            fx.frame = 0;
            return false;
        }
        fx.frame = (byte) (frameTable[fx.kind].length - 1);
        return true;
    }
}
