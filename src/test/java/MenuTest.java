/*
 * Checks the main menu and the screens its items open, by sending key codes to the running MIDlet
 * and reading controller and BloxoCanvas fields through Host. startMidlet opens the menu once for
 * the class with the left soft key, and backToMenu returns to it after each test, so every test
 * begins on the main menu. One test paints the promo panel into an offscreen image and measures
 * where its text pixels fall. Another resizes the emulated display to check the landscape notice.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.junit.Test;

/** The intro, the main menu and the panels it opens, driven by keys on the running MIDlet. */
public class MenuTest
{
    /**
     * Negative codes are the soft keys; the others are the number-key codes the game uses as
     * directions and fire.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = 50, DOWN = 56, FIRE = 53, LEFT = 52, RIGHT = 54;

    @BeforeClass
    public static void startMidlet() throws Exception
    {
        Host.startToMenu(LEFT_SOFT);
    }

    static int state()
    {
        return Host.num("BloxoCanvas", "gameState");
    }

    static Object menu()
    {
        return Host.get(Host.controller(), "menu");
    }

    static void select(int item) throws Exception
    {
        Host.select(item);
    }

    @After
    public void backToMenu() throws Exception
    {
        Host.toMenu();
    }

    @Test
    public void mainMenuOffersTheGamesItemsAndWraps() throws Exception
    {
        // The main menu is a list of string ids: id 2 reads Play, and the other ids are the values
        // select(n) picks in the tests below.
        assertArrayEquals(new byte[] {2, 4, 8, 7, 5, 14, 6}, (byte[]) Host.get(Host.controller(), "currentMenu"));
        assertEquals("Play", Host.call("BloxoCanvas", "getString", (short) 2));
        // With the cursor at 0, UP wraps to 6, the last of the seven items, and DOWN wraps back to
        // 0.
        Host.set(Host.controller(), "menuCursor", (byte) 0);
        Host.keys(UP);
        assertEquals(6, Host.num(Host.controller(), "menuCursor"));
        Host.keys(DOWN);
        assertEquals(0, Host.num(Host.controller(), "menuCursor"));
    }

    @Test
    public void helpAndAboutOpenScrollablePanelsAndBackReturns() throws Exception
    {
        // Item 8 opens a text panel in state 6. The test expects it to have more lines than the
        // dialogStyle value, so that one DOWN scrolls scrollY to 1.
        select(8);
        assertEquals(6, state());
        Vector<?> lines = (Vector<?>) Host.get(menu(), "lines");
        assertTrue(lines.size() > Host.num("BloxoCanvas", "dialogStyle"));
        Host.keys(DOWN);
        assertEquals(1, Host.num(menu(), "scrollY"));
        // RIGHT_SOFT closes the panel back to menu state 2, and item 7 then opens the panel
        // holding the version line.
        Host.keys(RIGHT_SOFT);
        assertEquals(2, state());
        select(7);
        assertTrue(((Vector<?>) Host.get(menu(), "lines")).contains("Version 1.0.0"));
        Host.keys(RIGHT_SOFT);
        assertEquals(2, state());
    }

    @Test
    public void moreGamesBrowsesThePromosWithWrapAndOffersTheUrl() throws Exception
    {
        // Item 6 opens the promo browser in state 11 with two screens: LEFT from index 0 wraps to
        // 1, and RIGHT wraps back to 0.
        select(6);
        assertEquals(11, state());
        Object promo = Host.get(Host.controller(), "promo");
        assertEquals(2, Host.num(promo, "screenCount"));
        Host.keys(LEFT);
        assertEquals(1, Host.num(promo, "currentIndex"));
        Host.keys(RIGHT);
        assertEquals(0, Host.num(promo, "currentIndex"));
        // LEFT_SOFT is expected to move the promo to its state 1, and two RIGHT_SOFT presses back
        // out to the menu.
        Host.keys(LEFT_SOFT);
        assertEquals(1, Host.num(promo, "state"));
        Host.keys(RIGHT_SOFT, RIGHT_SOFT);
        assertEquals(2, state());
    }

    @Test
    public void thePromoTextIsCentredOnThePanel() throws Exception
    {
        select(6);
        // Paints into a 360 by 640 image, the canvas size the test assumes. It then scans rows
        // from 320 down for as many lines as the panel holds, each lineHeights[2] pixels tall.
        Image screen = Image.createImage(360, 640);
        Host.call(Host.controller(), "paint", screen.getGraphics());
        int[] row = new int[360];
        int min = 360, max = -1;
        int bottom = 320 + ((Vector<?>) Host.get(menu(), "lines")).size() * ((short[]) Host.get("GlyphFont", "lineHeights"))[2];
        for (int y = 320; y < bottom; y++)
        {
            screen.getRGB(row, 0, 360, 0, y, 360, 1);
            for (int x = 0; x < 360; x++)
            {
                // Any pixel that differs from the row's first counts as text, so the leftmost
                // pixel of each row is taken as background.
                if (row[x] != row[0])
                {
                    min = Math.min(min, x);
                    max = Math.max(max, x);
                }
            }
        }
        // The midpoint of the inked span must lie within 3 pixels of left + textWidth / 2. For
        // example, ink from 100 to 260 gives a midpoint of 180, which passes for centres 177 to
        // 183.
        int centre = Host.num(menu(), "left") + Host.num(menu(), "textWidth") / 2;
        assertTrue(min + " to " + max + ", centre " + centre, Math.abs((min + max) / 2 - centre) <= 3);
    }

    @Test
    public void highScoresListTheEightyLevelsAndTheSummary() throws Exception
    {
        // Item 5 lists one line per level, 80 in all, with a dash for an unplayed level; LEFT_SOFT
        // then switches to the summary in state 13.
        select(5);
        assertEquals(5, state());
        Vector<?> lines = (Vector<?>) Host.get(menu(), "lines");
        assertEquals(80, lines.size());
        assertEquals("Level 80: - ", lines.elementAt(79));
        Host.keys(LEFT_SOFT);
        assertEquals(13, state());
        assertEquals("Levels done: 0", ((Vector<?>) Host.get(menu(), "lines")).elementAt(0));
        Host.keys(RIGHT_SOFT);
        assertEquals(2, state());
    }

    @Test
    public void optionsOfferSoundAndResetsThatAskFirst() throws Exception
    {
        // Item 14 opens the options, ids 15, 30 and 31, and picking 30 or 31 each asks first in
        // state 12.
        select(14);
        assertArrayEquals(new byte[] {15, 30, 31}, (byte[]) Host.get(Host.controller(), "currentMenu"));
        Host.keys(DOWN, FIRE);
        assertEquals(12, state());
        // The first question is cancelled with RIGHT_SOFT. The second is confirmed with LEFT_SOFT,
        // after which the first level's score reads -1.
        Host.keys(RIGHT_SOFT, DOWN, FIRE);
        assertEquals(12, state());
        Host.keys(LEFT_SOFT);
        assertEquals(-1, ((short[]) Host.get("BloxoCanvas", "scores"))[0]);
        Host.keys(RIGHT_SOFT);
        assertEquals(0, Host.num(Host.controller(), "menuState"));
    }

    @Test
    public void aScreenWiderThanTallShowsTheRotateNoticeUntilPortraitReturns() throws Exception
    {
        // Switches the emulated display to 640 by 360 and signals the size change. The flag can
        // change after the call returns, so the test polls with waitUntil.
        J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        Rectangle portrait = display.getDisplayRectangle();
        display.setDisplayRectangle(new Rectangle(0, 0, 640, 360));
        MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
        Host.waitUntil(() -> (Boolean) Host.get(Host.controller(), "rotateNoticeShown"));
        // Restoring the saved portrait rectangle must clear the notice and leave the menu in state
        // 2.
        display.setDisplayRectangle(portrait);
        MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
        Host.waitUntil(() -> !(Boolean) Host.get(Host.controller(), "rotateNoticeShown"));
        assertEquals(2, state());
    }
}
