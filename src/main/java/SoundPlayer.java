/*
 * Plays one audio track at a time through a single static MMAPI Player. The constructor resolves
 * each base name to an existing .mp3, .amr or .mid resource and counts the formats, so it must run
 * before play reads the names. play replaces the player only when a different track is requested.
 * stop releases the player, and setVolume records the muted flag and applies a level.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer
{

    public static boolean enabled = true;

    private static boolean muted = false;

    private static Player player;

    private static String[] trackNames;

    public static int currentTrack = -1;

    private static int trackCount;

    private static int mp3Count;

    private static int midCount;

    private static int amrCount;

    private static int unknownCount;

    private static boolean singleTrack;

    private static final String[] mimeTypes =
    {
        "audio/midi", "audio/amr", "audio/mp3", ".mid", ".amr", ".mp3"
    };

    /**
     * Formats are tried in the order mp3, amr, mid; a name with none of them gets .unknown and
     * keeps its index.
     */
    public SoundPlayer(String[] tracks)
    {
        trackNames = tracks;
        trackCount = tracks.length;
        mp3Count = 0;
        midCount = 0;
        amrCount = 0;
        unknownCount = 0;
        for (int i = 0; i < trackCount; i++)
        {
            if (GlyphFont.resourceExists(trackNames[i] + ".mp3"))
            {
                trackNames[i] = trackNames[i] + ".mp3";
                mp3Count++;
            }
            else if (GlyphFont.resourceExists(trackNames[i] + ".amr"))
            {
                trackNames[i] = trackNames[i] + ".amr";
                amrCount++;
            }
            else if (GlyphFont.resourceExists(trackNames[i] + ".mid"))
            {
                trackNames[i] = trackNames[i] + ".mid";
                midCount++;
            }
            else
            {
                trackNames[i] = trackNames[i] + ".unknown";
                unknownCount++;
            }
        }
        // Example: three names with one .mid found and two unknown give 3 - 2 = 1, so singleTrack
        // is set.
        if (((midCount == 1) || (mp3Count == 1) || (amrCount == 1)) && ((trackCount - unknownCount) == 1))
        {
            singleTrack = true;
        }
    }

    public final void validateTracks(BloxoCanvas canvas)
    {

        try
        {
            for (int i = 0; i < trackCount; i++)
            {
                // A sound whose file is missing is disabled by setting its id to -1, but only
                // where that id still equals its own index. Any exception ends the check silently.
                if (!GlyphFont.resourceExists(BloxoCanvas.soundFiles[i]))
                {
                    if (BloxoCanvas.soundIds[i] == i)
                    {
                        BloxoCanvas.soundIds[i] = -1;
                    }
                }
            }
        }
        catch (Exception exception)
        {
        }
    }

    public static final void play(int track)
    {
        // An id of -1 marks the sound as disabled, and play then does nothing.
        byte soundId = BloxoCanvas.soundIds[track];
        if ((!enabled) || (soundId == -1))
        {
            return;
        }
        if (muted)
        {
            setVolume(0);
        }
        try
        {
            // A running track is kept, and the request dropped, when its BloxoCanvas.soundPriorities
            // entry is higher than the entry indexed by the requested sound's soundIds value.
            if ((player != null) && (player.getState() == Player.STARTED) && (currentTrack != -1) && (BloxoCanvas.soundPriorities[currentTrack] > BloxoCanvas.soundPriorities[((BloxoCanvas.soundIds[soundId]))]))
            {
                return;
            }
            // Requesting the track already loaded skips reloading and only calls start again.
            if (soundId != currentTrack)
            {
                if (player != null)
                {
                    player.stop();
                    player.deallocate();
                    player.close();
                    player = null;
                }
                InputStream stream;
                // Data comes from the packed archive through ImageLoader when s.pk2 exists, and
                // otherwise straight from the JAR.
                if (GlyphFont.resourceExists("s.pk2"))
                {
                    stream = new ByteArrayInputStream(ImageLoader.readResource(trackNames[soundId]));
                }
                else
                {
                    stream = new Object().getClass().getResourceAsStream("/" + trackNames[soundId]);
                }
                // .mid maps to audio/midi, .amr to audio/amr, and every other name, .unknown
                // included, to audio/mp3.
                int mimeIndex = (trackNames[soundId].endsWith(".mid")) ? 0 : ((trackNames[soundId].endsWith(".amr")) ? 1 : 2);
                player = Manager.createPlayer(stream, mimeTypes[mimeIndex]);
                player.realize();
                // A loops value of 0 means endless looping (-1 in MMAPI); any other value plays
                // once.
                if (BloxoCanvas.soundPriorities[soundId] == 0)
                {
                    player.setLoopCount(-1);
                }
                else
                {
                    player.setLoopCount(1);
                }

                setVolume(muted ? 0 : BloxoCanvas.volumeLevel);
            }
            player.start();
            currentTrack = soundId;
        }
        catch (MediaException mediaError)
        {
            // A media failure always clears the player and currentTrack, so the next play starts
            // fresh.
            if (player != null)
            {
                player.close();
            }
            player = null;
            currentTrack = -1;
        }
        catch (Exception error)
        {
            if (player != null)
            {
                player.close();
                player = null;
            }
            currentTrack = -1;
        }
    }

    public static final void stop(int force)
    {
        // When there is a single track, a nonzero force leaves it playing; force 0 always stops.
        if ((singleTrack) && (force != 0))
        {
            return;
        }
        try
        {
            // Stop, deallocate and close release the device resources before the reference is
            // dropped.
            if (player != null)
            {
                player.stop();
                player.deallocate();
                player.close();
                player = null;
            }
            currentTrack = -1;
        }
        catch (Exception error)
        {
            if (player != null)
            {
                player.close();
                player = null;
                currentTrack = -1;
            }
        }
    }

    public static final void setVolume(int level)
    {
        if (level == 0)
        {
            muted = true;
        }
        else
        {
            muted = false;
        }
        try
        {
            if (player != null)
            {
                // A player without volume support gives no control, and the exception that follows
                // is ignored; the muted flag was already updated.
                VolumeControl volumeControl = (VolumeControl) player.getControl("javax.microedition.media.control.VolumeControl");
                volumeControl.setLevel(level);
            }
        }
        catch (Exception error)
        {
        }
    }
}
