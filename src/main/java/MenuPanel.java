/*
 * Draws a bordered text box with an optional scrollbar, built from pieces of a shared frame image.
 * setBounds fixes the geometry and textWidth, which setText uses to wrap the body by glyph widths,
 * so setBounds must run first. The public font field must be set before painting. paint draws a
 * translucent strip background, the frame pieces described by Sprite.getTile layer 32, the title,
 * and the visible lines from scrollY onward; onKey and scrollTo move scrollY.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuPanel
{

    /**
     * Loaded by the first constructor and shared by all panels.
     */
    private static Image frameImage;

    private boolean hasScrollbar;

    private byte viewRows;

    public int left;

    public int top;

    public int width;

    public int height;

    public int textX;

    public int textY;

    public int textWidth;

    /**
     * ARGB fill for the background strip; its alpha byte is applied because createRGBImage is
     * called with processAlpha set.
     */
    private static int backgroundColor = 0x55000000;

    /**
     * A strip one line high and width pixels wide, built lazily by paint and dropped when width
     * changes so that it gets rebuilt.
     */
    private Image background;
    
    public GlyphFont font;

    private String title;

    private Vector lines;

    private int scrollY;

    public MenuPanel()
    {
        if (frameImage == null)
        {
            frameImage = GlyphFont.loadImage("f.png");
        }
        lines = new Vector();
    }

    public final void setBounds(int x, int y, int w, int h, byte viewRows, boolean scrollable)
    {
        int oldWidth = width;
        hasScrollbar = scrollable;
        left = x < 0 ? 0 : x;
        top = y < 0 ? 0 : y;
        // Width is cut so the panel ends at the screen edge, measured from the unclamped x: with x
        // 10, w 300 and a 240-pixel screen, width becomes 230. A scrollbar then takes piece 9's
        // width out of it.
        width = x + w > PlayCanvas.screenWidth ? PlayCanvas.screenWidth - x : w;
        if (hasScrollbar)
        {
            width -= Sprite.getTile(32, 9, 2);
        }
        height = y + h > PlayCanvas.screenHeight ? PlayCanvas.screenHeight - y : h;
        textX = left + Sprite.getTile(32, 0, 2);
        textY = top + Sprite.getTile(32, 0, 3);
        // The text area is inset by half the widths of the left and right side pieces.
        textWidth = width - (Sprite.getTile(32, 3, 2) >> 1) - (Sprite.getTile(32, 4, 2) >> 1);
        if (scrollable != hasScrollbar)
        {
            background = null;
        }
        if (oldWidth != width)
        {
            background = null;
        }
        this.viewRows = viewRows;
    }

    public final void scrollTo(int row)
    {
        if ((row >= 0) && (row < lines.size()))
        {
            if (lines.size() - row < viewRows)
            {
                scrollY = lines.size() - viewRows;
                if (scrollY < 0)
                {
                    scrollY = 0;
                }
            }
            else
            {
                scrollY = row;
            }
        }
    }

    public final void paint(Graphics g)
    {

        g.setClip(0, 0, PlayCanvas.screenWidth, PlayCanvas.screenHeight);
        if (background == null)
        {
            // Built here so that it matches the current width; if creation fails it stays null and
            // tileBackground draws nothing.
            background = createBlankImage(width, GlyphFont.lineHeights[2]);
        }
        tileBackground(g, left, top, width, height);
        if (frameImage != null)
        {
            int fx = left;
            int fy = top;
            // In each piece record, fields 0 and 1 give its source position in f.png, fields 2 and
            // 3 its size, and field 4 a horizontal shift used by the scrollbar. The code clips to
            // the piece's size and draws the whole image offset by the source position, so only
            // that piece shows.
            g.setClip(fx, fy, Sprite.getTile(32, 0, 2), Sprite.getTile(32, 0, 3));
            g.drawImage(frameImage, fx - Sprite.getTile(32, 0, 0), fy - Sprite.getTile(32, 0, 1), Graphics.TOP | Graphics.LEFT);
            // Top edge: corner piece 0, then piece 1 repeated until right corner piece 2 fits.
            int col = fx + Sprite.getTile(32, 0, 2);
            while (col < left + width - Sprite.getTile(32, 2, 2))
            {
                g.setClip(col, fy, Sprite.getTile(32, 1, 2), Sprite.getTile(32, 1, 3));
                g.drawImage(frameImage, col - Sprite.getTile(32, 1, 0), fy - Sprite.getTile(32, 1, 1), Graphics.TOP | Graphics.LEFT);
                col += Sprite.getTile(32, 1, 2);
            }
            col = left + width - Sprite.getTile(32, 2, 2);
            g.setClip(col, fy, Sprite.getTile(32, 2, 2), Sprite.getTile(32, 2, 3));
            g.drawImage(frameImage, col - Sprite.getTile(32, 2, 0), fy - Sprite.getTile(32, 2, 1), Graphics.TOP | Graphics.LEFT);
            col = left + width - Sprite.getTile(32, 4, 2);
            int row = fy + Sprite.getTile(32, 0, 3);
            // Side pieces 3 and 4 are drawn row by row, and the last row's clip is cut so it stops
            // at the panel's bottom.
            while (row < top + height - Sprite.getTile(32, 6, 3))
            {
                int h = Sprite.getTile(32, 3, 3);
                if (row + h > top + height)
                {
                    h = top + height - row;
                }
                g.setClip(left, row, Sprite.getTile(32, 3, 2), h);
                g.drawImage(frameImage, left - Sprite.getTile(32, 3, 0), row - Sprite.getTile(32, 3, 1), Graphics.TOP | Graphics.LEFT);
                h = Sprite.getTile(32, 4, 3);
                if (row + h > top + height)
                {
                    h = top + height - row;
                }
                g.setClip(col, row, Sprite.getTile(32, 4, 2), h);
                g.drawImage(frameImage, col - Sprite.getTile(32, 4, 0), row - Sprite.getTile(32, 4, 1), Graphics.TOP | Graphics.LEFT);
                row += Sprite.getTile(32, 3, 3);
            }
            // Bottom edge piece 6 fills the gap between corner pieces 5 and 7.
            col = left + Sprite.getTile(32, 5, 2);
            row = top + height - Sprite.getTile(32, 6, 3);
            while (col < left + width - Sprite.getTile(32, 7, 2))
            {
                g.setClip(col, row, Sprite.getTile(32, 6, 2), Sprite.getTile(32, 6, 3));
                g.drawImage(frameImage, col - Sprite.getTile(32, 6, 0), row - Sprite.getTile(32, 6, 1), Graphics.TOP | Graphics.LEFT);
                col += Sprite.getTile(32, 6, 2);
            }
            col = left;
            row = top + height - Sprite.getTile(32, 5, 3);
            g.setClip(col, row, Sprite.getTile(32, 5, 2), Sprite.getTile(32, 5, 3));
            g.drawImage(frameImage, col - Sprite.getTile(32, 5, 0), row - Sprite.getTile(32, 5, 1), Graphics.TOP | Graphics.LEFT);
            col = left + width - Sprite.getTile(32, 7, 2);
            row = top + height - Sprite.getTile(32, 7, 3);
            g.setClip(col, row, Sprite.getTile(32, 7, 2), Sprite.getTile(32, 7, 3));
            g.drawImage(frameImage, col - Sprite.getTile(32, 7, 0), row - Sprite.getTile(32, 7, 1), Graphics.TOP | Graphics.LEFT);
            if (hasScrollbar)
            {
                // The scrollbar column sits just right of width, which setBounds already reduced:
                // cap 8, repeated piece 9, then cap 10.
                col = left + width;
                row = top;
                g.setClip(col + Sprite.getTile(32, 8, 4), row, Sprite.getTile(32, 8, 2), Sprite.getTile(32, 8, 3));
                g.drawImage(frameImage, col - Sprite.getTile(32, 8, 0) + Sprite.getTile(32, 8, 4), row - Sprite.getTile(32, 8, 1), Graphics.TOP | Graphics.LEFT);
                row += Sprite.getTile(32, 8, 3);
                while (row < top + height - Sprite.getTile(32, 10, 3))
                {
                    int h = Sprite.getTile(32, 9, 3);
                    if (row + h > top + height)
                    {
                        h = top + height - row;
                    }
                    g.setClip(col + Sprite.getTile(32, 9, 4), row, Sprite.getTile(32, 9, 2), h);
                    g.drawImage(frameImage, col - Sprite.getTile(32, 9, 0) + Sprite.getTile(32, 9, 4), row - Sprite.getTile(32, 9, 1), Graphics.TOP | Graphics.LEFT);
                    row += Sprite.getTile(32, 9, 3);
                }
                row = top + height - Sprite.getTile(32, 10, 3);
                g.setClip(col + Sprite.getTile(32, 10, 4), row, Sprite.getTile(32, 10, 2), Sprite.getTile(32, 10, 3));
                g.drawImage(frameImage, col - Sprite.getTile(32, 10, 0) + Sprite.getTile(32, 10, 4), row - Sprite.getTile(32, 10, 1), Graphics.TOP | Graphics.LEFT);

                int barTop = top + Sprite.getTile(32, 8, 3);
                int totalItems = lines.size();
                // The thumb appears only when the lines overflow the view, which also keeps the
                // divisor below positive.
                if (totalItems > viewRows)
                {
                    int effectiveHeight = height - Sprite.getTile(32, 8, 3) - Sprite.getTile(32, 10, 3) - Sprite.getTile(32, 11, 3);
                    // Multiplying by 1000 keeps precision in integer maths. Take effective height
                    // 74, 10 lines, 4 rows and scrollY 3: 74000 / 6 = 12333, times 3, divided by
                    // 1000, is 36, so the thumb sits 36 pixels below barTop. At scrollY 6 it
                    // reaches 73.
                    int thumbY = barTop + ((scrollY * (1000 * effectiveHeight / (totalItems - viewRows))) / 1000);
                    g.setClip(col + Sprite.getTile(32, 11, 4), thumbY, Sprite.getTile(32, 11, 2), Sprite.getTile(32, 11, 3));
                    g.drawImage(frameImage, col - Sprite.getTile(32, 11, 0) + Sprite.getTile(32, 11, 4), thumbY - Sprite.getTile(32, 11, 1), Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        font.drawText(g, title, left + 5, top + 1, textWidth, GlyphFont.lineHeights[2], (byte) 2, Graphics.TOP | Graphics.LEFT);
        int textCursor = textY;
        if ((lines != null) && (lines.size() > 0))
        {
            // At most viewRows lines from scrollY are drawn, each one line height below the
            // previous.
            for (int i = scrollY; i < scrollY + viewRows; i++)
            {
                if (i < lines.size())
                {
                    String s = (String) lines.elementAt(i);
                    font.drawText(g, s, textX, textCursor, textWidth, GlyphFont.lineHeights[2], (byte) 2, Graphics.TOP | Graphics.LEFT);
                    textCursor += GlyphFont.lineHeights[2];
                }
            }
        }
        g.setClip(0, 0, PlayCanvas.screenWidth, PlayCanvas.screenHeight);
    }

    public final void paintCentered(Graphics g, int startY)
    {
        // Lines are anchored at their horizontal centre, and no frame or background is drawn here.
        int cx = left + (textWidth >> 1);
        int textCursor = startY;
        if ((lines != null) && (lines.size() > 0))
        {
            for (int i = scrollY; i < scrollY + viewRows; i++)
            {
                if (i < lines.size())
                {
                    String s = (String) lines.elementAt(i);
                    font.drawText(g, s, cx, textCursor, textWidth, GlyphFont.lineHeights[2], (byte) 2, Graphics.TOP | Graphics.HCENTER);
                    textCursor += GlyphFont.lineHeights[2];
                }
            }
        }
        g.setClip(0, 0, PlayCanvas.screenWidth, PlayCanvas.screenHeight);
    }

    public final void onKey(int k)
    {
        // Scrolling down stops once the last line is in view, so a list shorter than the
        // view never scrolls.
        switch (k)
        {
            case Canvas.UP:
            case Canvas.KEY_NUM2:
                if ((lines != null) && (lines.size() > 0) && (scrollY > 0))
                {
                    scrollY--;
                }
                break;
            case Canvas.DOWN:
            case Canvas.KEY_NUM8:
                if ((lines != null) && (lines.size() > 0) && (scrollY < (lines.size() - viewRows)))
                {
                    scrollY++;
                }
                break;
        }
    }

    /**
     * Any exception leaves the result null, which paint and tileBackground treat as no background.
     */
    private static Image createBlankImage(int width, int height)
    {
        Image image = null;
        try
        {
            int[] rgba = new int[width * height];
            for (int i = 0; i < rgba.length; i++)
            {
                rgba[i] = backgroundColor;
            }
            image = Image.createRGBImage(rgba, width, height, true);
        }
        catch (Exception error)
        {
        }
        return image;
    }

    private void tileBackground(Graphics g, int x, int y, int w, int h)
    {
        if (background == null)
        {
            return;
        }
        int tw = background.getWidth();
        int th = background.getHeight();
        int ox = x;
        // Rows step by the strip height, and the last row is clipped to the panel's bottom.
        for (int oy = y; oy < y + h; oy += th)
        {
            int bh = oy + th > y + h ? y + h - oy : th;
            while (ox < x + w)
            {
                int bw = ox + th > x + w ? x + w - ox : tw;
                g.setClip(ox, oy, bw, bh);
                g.drawImage(background, ox, oy, Graphics.TOP | Graphics.LEFT);
                ox += tw;
            }
            ox = x;
        }
        g.setClip(0, 0, PlayCanvas.screenWidth, PlayCanvas.screenHeight);
    }

    public final void setText(String title, String body)
    {
        // The body is broken at the last space before a line exceeds textWidth, and at every
        // newline; the title is drawn unwrapped.
        this.title = title == null ? "" : title;
        this.lines.removeAllElements();

        if (body != null)
        {
            int lineStart = 0;
            int index = 0;
            int wordStart = 0;
            int lastSpaceIndex = -1;
            int lineWidth = 0;

            while (index < body.length())
            {
                char c = body.charAt(index);
                // Glyph records are eight values long starting at '!', and value 2 of each record
                // is its width.
                int cIndex = c - 33;

                // lower-case letters share the upper-case glyphs
                if (c >= 'a' && c < '{')
                {
                    cIndex = cIndex - 32;
                }

                // characters below '!' are counted twice with the width of the last glyph
                if (cIndex < 0)
                {
                    lineWidth += GlyphFont.glyphMetrics[2][(GlyphFont.glyphMetrics[2].length / 8 - 1) * 8 + 2];
                }

                int measuredWidth;
                if (cIndex < 0)
                {
                    measuredWidth = lineWidth += GlyphFont.glyphMetrics[2][(GlyphFont.glyphMetrics[2].length / 8 - 1) * 8 + 2];
                }
                else if (c < 127)
                {
                    measuredWidth = lineWidth += GlyphFont.glyphMetrics[2][cIndex * 8 + 2];
                }
                else
                {
                    // Characters at 127 or above all use one fallback width.
                    measuredWidth = lineWidth += GlyphFont.fallbackWidths[2];
                }

                if (c == 32)
                {
                    lastSpaceIndex = index;
                }

                // On overflow the index does not advance, so the overflowing character is measured
                // again on the next line once lineWidth is reset.
                if (lineWidth >= textWidth)
                {
                    // Break at the last space if one came since the current word began. Example:
                    // with textWidth 30, letters 6 wide and a space adding 12, the C in "AB CD"
                    // reaches 30, so "AB" is cut at the space and "CD" becomes the final line.
                    if (wordStart <= lastSpaceIndex)
                    {
                        index = lastSpaceIndex;
                    }
                    if (body.charAt(lineStart) == 32)
                    {
                        lineStart++;
                    }
                    if (lineStart < index)
                    {
                        String line = body.substring(lineStart, index);
                        lines.addElement(line);
                        // Here the condition reduces to c != 32, because measuredWidth always
                        // equals lineWidth. After a break on a non-space, the next line starts at
                        // the space and the leading-space check later skips it. After overflowing
                        // on a space, that space is skipped here.
                        lineStart = ((lineWidth >= textWidth) && ((lineWidth < textWidth) || (c != 32))) || (measuredWidth != lineWidth) ? index : ++index;
                        lineWidth = 0;
                        wordStart = lineStart + 1;
                    }
                    else
                    {
                        String line = body.substring(index, lineStart);
                        lines.addElement(line);
                        wordStart = lineStart + 1;
                        index = lineStart;
                        lineWidth = 0;
                    }
                }
                else if (c == 10)
                {
                    if (body.charAt(lineStart) == 32)
                    {
                        lineStart++;
                    }
                    String line = body.substring(lineStart, index);
                    lines.addElement(line);
                    // Here lineWidth is below textWidth, so lineStart always moves past the
                    // newline.
                    lineStart = ((lineWidth >= textWidth) && ((lineWidth < textWidth) || (c != 32))) || (measuredWidth != lineWidth) ? index : ++index;
                    lineWidth = 0;
                    wordStart = lineStart + 1;
                }
                else
                {
                    index++;
                }
            }

            // Text left after the last break becomes the final line, minus one leading space.
            if ((index == body.length()) && (lineStart < index))
            {
                if (body.charAt(lineStart) == 32)
                {
                    lineStart++;
                }
                String line = body.substring(lineStart, index);
                lines.addElement(line);
            }
        }

        // New text always starts scrolled to the top.
        scrollY = 0;
    }
}
