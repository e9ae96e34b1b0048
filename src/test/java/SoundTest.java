/*
 * Checks the sound option, the tracks SoundPlayer reports and the saved sound setting on the
 * running MIDlet. startMidlet answers the opening prompt with the left soft key, then polls
 * currentTrack for up to five seconds. It records in musicAfterYes whether track 0 began, since
 * playback can start after the menu shows. The tests then set SoundPlayer fields directly, call
 * play, stop and setVolume, and read currentTrack, player and muted.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The sound setting and the tracks played through the host's MIDP player. */
public class SoundTest
{
    /** Whether the menu music started once the sound question was answered yes. */
    static boolean musicAfterYes;

    @BeforeClass
    public static void startMidlet() throws Exception
    {
        Host.startToMenu(-6);
        long end = System.currentTimeMillis() + 5000;
        while (!musicAfterYes && System.currentTimeMillis() < end)
        {
            musicAfterYes = track() == 0;
            Thread.sleep(20);
        }
    }

    static int track()
    {
        return Host.num("SoundPlayer", "currentTrack");
    }

    static String soundLabel()
    {
        // soundChoices maps the option index to a choice of 0, 1 or 2, labelled Off, Music and
        // Sound FX in that order.
        byte choice = ((byte[]) Host.get("BloxoCanvas", "soundChoices"))[Host.num("BloxoCanvas", "soundIndex")];
        return new String[] {"Off", "Music", "Sound FX"}[choice];
    }

    @After
    public void backToMenu() throws Exception
    {
        Host.toMenu();
    }

    @Test
    public void answeringYesPlaysTheMenuMusic() throws Exception
    {
        assertTrue(musicAfterYes);
    }

    @Test
    public void theSoundOptionCyclesOffSoundEffectsAndMusic() throws Exception
    {
        Host.select(14);
        // Option 15 is expected to read Off with sound disabled and no track, and play(0) while
        // disabled must keep currentTrack at -1.
        Host.select(15);
        assertEquals("Off", soundLabel());
        assertFalse((Boolean) Host.get("SoundPlayer", "enabled"));
        assertEquals(-1, track());
        Host.call("SoundPlayer", "play", 0);
        assertEquals(-1, track());
        // Each fire moves the option on: first to Sound FX, which is expected to play track 9,
        // then to Music.
        Host.keys(53);
        assertEquals("Sound FX", soundLabel());
        Host.waitUntil(() -> track() == 9);
        Host.keys(53);
        assertEquals("Music", soundLabel());
    }

    @Test
    public void aLevelRequestsTheMoveAndFallSounds() throws Exception
    {
        // With soundIndex 2 applied, a roll is expected to request track 7, and the rolls D then R
        // are expected to end in a fall that requests track 5.
        Host.set("BloxoCanvas", "soundIndex", (byte) 2);
        Host.call("BloxoCanvas", "applySoundChoice");
        Host.playLevel(1);
        Host.roll("U");
        Host.waitUntil(() -> track() == 7);
        Host.roll("DR");
        Host.waitUntil(() -> track() == 5);
    }

    @Test
    public void theSettingSurvivesARestart() throws Exception
    {
        Host.set("BloxoCanvas", "soundOn", true);
        Host.call("BloxoCanvas", "saveSettings");
        // Saving true, then overwriting the field in memory, shows that loadSettings reads the
        // stored value back.
        Host.set("BloxoCanvas", "soundOn", false);
        Host.call("BloxoCanvas", "loadSettings");
        assertTrue((Boolean) Host.get("BloxoCanvas", "soundOn"));
    }

    @Test
    public void aTrackThatFailsToLoadLeavesTheLastTrackPlayable() throws Exception
    {
        Host.set("SoundPlayer", "enabled", true);
        Host.call("SoundPlayer", "stop", 0);
        Host.call("SoundPlayer", "play", 0);
        String[] names = (String[]) Host.get("SoundPlayer", "trackNames");
        String name = names[1];
        // trackNames is edited in place so that track 1 names a missing resource. The name is put
        // back before replaying 0, which must become current with a player present.
        names[1] = "missing.mid";
        Host.call("SoundPlayer", "play", 1);
        names[1] = name;
        Host.call("SoundPlayer", "play", 0);
        assertEquals(0, track());
        assertNotNull(Host.get("SoundPlayer", "player"));
    }

    @Test
    public void mutedSoundStaysMutedWhenAnotherTrackStarts() throws Exception
    {
        Host.set("SoundPlayer", "enabled", true);
        Host.call("SoundPlayer", "stop", 0);
        // Volume 0 set before play(0) must leave muted true once the new track starts, read before
        // the volume is restored to volumeLevel.
        Host.call("SoundPlayer", "setVolume", 0);
        Host.call("SoundPlayer", "play", 0);
        boolean muted = (Boolean) Host.get("SoundPlayer", "muted");
        Host.call("SoundPlayer", "setVolume", Host.num("BloxoCanvas", "volumeLevel"));
        assertEquals(0, track());
        assertTrue(muted);
    }
}
