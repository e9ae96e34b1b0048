/*
 * The first back key asks before exiting (state 12), the second declines back to the menu, and
 * back followed by yes closes the MIDlet, after which the Bloxogs record store holds records.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Exit asks first, then saves the settings and closes the MIDlet. */
public class ExitTest
{
    @Test
    public void exitAsksThenSavesAndCloses() throws Exception
    {
        Host.startToMenu(-6);
        Host.keys(-7);
        assertEquals(12, Host.state());
        Host.keys(-7);
        assertEquals(2, Host.state());
        Host.keys(-7, -6);
        Host.waitUntil(() -> !Host.midlet().getClass().getName().equals("Game"));
        assertNotEquals(0, RecordStore.openRecordStore("Bloxogs", false).getNumRecords());
    }
}
