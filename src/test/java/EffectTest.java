/*
 * Plays each effect kind through real play in the emulated MIDlet, then steps Effect.update
 * directly, counting effects by kind in BloxoCanvas.effects. One MIDlet serves every test, so
 * backToMenu returns to the main menu after each test for the next one to pick its level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The level-done, split and last-level animations. */
public class EffectTest
{
    @BeforeClass
    public static void startMidlet() throws Exception
    {
        Host.startToMenu(-7);
    }

    static int alive(int kind)
    {
        int count = 0;
        for (Object fx : (Object[]) Host.get("BloxoCanvas", "effects"))
        {
            if (fx != null && (Boolean) Host.get(fx, "alive") && Host.num(fx, "kind") == kind)
            {
                count++;
            }
        }
        return count;
    }

    /** Effects of this kind started so far, running or over: a slot keeps its last kind. */
    static int shown(int kind)
    {
        int count = 0;
        for (Object fx : (Object[]) Host.get("BloxoCanvas", "effects"))
        {
            if (fx != null && Host.num(fx, "kind") == kind)
            {
                count++;
            }
        }
        return count;
    }

    @After
    public void backToMenu() throws Exception
    {
        Host.toMenu();
    }

    @Test
    public void finishingALevelPlaysTheLevelDoneAnimationBeforeTheDialog() throws Exception
    {
        Host.playLevel(1);
        Host.roll("LUULDR");
        // The last roll is sent without settle, so the wait starts while the block is still moving
        // and catches the animation running.
        Host.key(50);
        Host.waitUntil(() -> alive(0) == 1);
        assertTrue((Boolean) Host.get(Host.controller(), "busy"));
        Host.leaveFinishedLevel();
    }

    @Test
    public void splittingTheBlockPlaysTheSplitAnimation() throws Exception
    {
        Host.playLevel(39);
        Host.roll("URDLDRULDR");
        assertTrue((Boolean) Host.get("BloxoCanvas", "pieceLinked"));
        assertEquals(1, shown(1));
    }

    @Test
    public void theLastLevelSetsOffFireworksThatLastUntilTheDialogIsAnswered() throws Exception
    {
        Host.playLevel(80);
        Host.roll("RULLULULDRDRRRULDLLLUUUR");
        assertEquals(12, alive(2));
        Host.waitUntil(() -> !(Boolean) Host.get(Host.controller(), "busy"));
        Thread.sleep(3000);
        // Still twelve three seconds after the dialog's busy period has ended, so the fireworks
        // end only when the dialog is answered.
        assertEquals(12, alive(2));
        // Answers the dialog and then the name entry, as leaveFinishedLevel does; this ends every
        // firework and leads to the main menu.
        Host.keys(53, 50, -6);
        assertEquals(0, alive(2));
        assertEquals(2, Host.state());
    }

    @Test
    public void updateEndsAnEffectAfterItsLastFrame() throws Exception
    {
        Object fx = Host.type("Effect").getConstructor(byte.class).newInstance((byte) 1);
        Host.call("Effect", "setAnim", fx, (byte) 0, true, (byte) 1);
        int frames = ((Object[]) ((Object[]) Host.get("Effect", "frameTable"))[1]).length;
        int calls = 1;
        while (!(Boolean) Host.call("Effect", "update", fx))
        {
            calls++;
        }
        // Each frame takes as many calls as its first part's sequence is long, so more calls than
        // frames means some sequence has several steps; update then parks the effect on its last
        // frame.
        assertTrue(calls > frames);
        assertEquals(frames - 1, Host.num(fx, "frame"));
    }
}
