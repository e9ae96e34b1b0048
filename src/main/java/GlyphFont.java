import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Custom font rendering engine with bitmap font support.
 * Supports composite characters and fallback to system fonts.
 */
public final class GlyphFont {
	
	// Font rendering state
	public int cursorX = 0;
	public int cursorY = 0;

	public static Image[] pageImages;
	public static short pageCount = 0;
	public static boolean customFont = true;
	public static short[] ligatures;
	
	/** Vertical offset from line top to text baseline (per page). */
	public static short[] baselines;
	/** Font descent value (per page). */
	public static short[] descents;
	public static short[][] glyphMetrics;
	public static short[] lineHeights;
	// Fallback advance width used for characters outside ASCII
public static short[] fallbackWidths;
	public GlyphFont() {
		try {
			loadResources();
			} catch (Exception e) {}
	}
	
	/**
	 * Convert a character to its glyph index in the metrics array.
	 *
	 * Ranges handled:
	 *  - '!' (33) .. '~' (126) -> 0..93 (straight ASCII)
	 *  - 'a' .. 'z' (97..122) -> uppercase metrics
	 *
	 * @param ch input character
	 * @return index into glyphMetrics, negative for characters below '!'
	 */
	public final int glyphIndex(char ch) {
		int idx = ch - 33;
		if (ch >= 'a' && ch < ('z' + 1)) idx -= 32;
		return idx;
	}
	
	/**
	 * Get character width for the given font page.
	 * 
	 * @param g Graphics context (used when the system font is active)
	 * @param ch Character to measure
	 * @param page Font page index for metric lookup
	 * @return Character width in pixels
	 */
	public final int charWidth(Graphics g, char ch, byte page) {
		int width = 0;
		if (customFont) { 
			int glyphIdx = glyphIndex(ch);  // Convert character to glyph array index
			
			// Characters below '!' use the width of the last glyph
			if (glyphIdx < 0) {   
				width = glyphMetrics[page][(glyphMetrics[page].length / 8 - 1) * 8 + 2];
			} 
			// Lookup custom font metrics for ASCII characters
			else if (ch < 127) {
				// Metrics format: [x, y, width, height, ...] per character
				width = glyphMetrics[page][(glyphIdx * 8) + 2];
			}
			// Cyrillic uppercase range (А-Я)
			else if (ch >= 'А' && ch <= 'Я') { 
				// Reduced width (75% of fallback width)
				width = fallbackWidths[page] - (fallbackWidths[page] >> 2);
			
			} else {
				width = fallbackWidths[page];
			}

		} else {
			Font font = g.getFont();
			width = font.charWidth(ch);
    	}
    	return width;


	}
	
	/**
	 * Draw text on screen.
	 * 
	 * @param g Graphics context
	 * @param str String to draw
	 * @param tx Target x coordinate
	 * @param ty Target y coordinate
	 * @param w Maximum width
	 * @param h Maximum height
	 * @param lineSpace Font page index
	 * @param anchor Anchor point
	 */
	public final void drawText(Graphics g, String str, int tx, int ty, int w, int h, byte lineSpace, int anchor) {
		g.setClip(0, 0, BloxoCanvas.screenWidth, BloxoCanvas.screenHeight); // Reset the clip to the full screen
		if (customFont) {
			// Custom Text Writing		
			int iTextWidth = 0;							// Text Width in Pixels to Print
			int limLines = h / lineHeights[lineSpace];		// Height / FontHeightInPixels = Number of lines to be printed
			int iCurrentLine = 0;
			int iW = w;							// Max. Width
			cursorX = tx;
			cursorY = ty;
			int align;
			if ((anchor & Graphics.HCENTER) > 0) {
				align = Graphics.HCENTER;
			}
			
			else if ((anchor &Graphics.RIGHT) > 0 ) {
				align = Graphics.RIGHT;
			}
			else {
				align = Graphics.LEFT;	
			}
			
			if ((anchor &(Graphics.BOTTOM)) > 0) {
				cursorY = ty - lineHeights[lineSpace];			// ty is at the bottom of the line
			}
				
				// Measure the text when it is right-aligned or centered
				if (align == Graphics.RIGHT || align == Graphics.HCENTER) {
                    for (int k  = 0; k < str.length(); k++){
                        		char c = str.charAt(k);
                        		int currCharIndex = glyphIndex(c);
                        		// Translate characters to Glyph_Index.
                        		
                        		if (currCharIndex < 0) {
                        				iTextWidth += glyphMetrics[lineSpace][(glyphMetrics[lineSpace].length / 8 - 1) * 8 + 2];
                        		} else if (c < 127) {
											iTextWidth += glyphMetrics[lineSpace][(currCharIndex * 8) + 2];					
								} else if (c >= 'А' && c <= 'Я') {
										iTextWidth += fallbackWidths[lineSpace] - (fallbackWidths[lineSpace] >> 2);
								} else {	
										iTextWidth += fallbackWidths[lineSpace];
								}
                        		if (iTextWidth > iW) {																
                        			// Limit to the maximum width
                        			iTextWidth = w;																
                        		}																
                        }						
					}
				

			switch (align) {
			case Graphics.RIGHT:
				this.cursorX = tx - (iTextWidth);
			break;
			case Graphics.HCENTER:
				this.cursorX = tx - (iTextWidth >> 1);
			break;
			case Graphics.LEFT:
				this.cursorX = tx;
			break;
			}	

			for (int k  = 0; k < str.length() && iCurrentLine <= limLines; k++){

				drawGlyph(g, str.charAt(k), cursorX, cursorY, lineSpace);
			}
		} else {
			g.drawString(str, tx, ty, anchor);
		}		
	}
	
	/**
	 * Draw a single character and advance the cursor.
	 * 
	 * @param g Graphics context
	 * @param ch Character to draw
	 * @param tx Target x coordinate
	 * @param ty Target y coordinate
	 * @param lineSpace Font page index
	 */
	public final void drawGlyph(Graphics g,char ch, int tx, int ty, byte lineSpace){
		if (customFont) {
			int glyphIdx = ch - 33;
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipW = g.getClipWidth();
			int clipH = g.getClipHeight();

			int drawX = tx;
			int drawY = ty;

			if (glyphIdx < 0) {
				cursorX += glyphMetrics[lineSpace][(glyphMetrics[lineSpace].length / 8 - 1) * 8 + 2];
				return;
			}
			if (ch < 127) {
				if (ch >= 'a' && ch < ('z'+1)) glyphIdx-=32;

				int arrayPos = (glyphIdx*8);
				int newX =  drawX - glyphMetrics[lineSpace][0 + arrayPos];
				int newY = drawY - glyphMetrics[lineSpace][1 + arrayPos];

				g.clipRect(drawX, drawY, glyphMetrics[lineSpace][2 + arrayPos], glyphMetrics[lineSpace][3 + arrayPos]);

				g.drawImage(pageImages[lineSpace], newX, newY, Graphics.TOP | Graphics.LEFT);
				cursorX += glyphMetrics[lineSpace][2+arrayPos];
			} else {
				drawComposedGlyph(g, ch, drawX, drawY, lineSpace);
			}

			g.setClip(clipX, clipY, clipW, clipH);
		} else {
			g.drawChar(ch, tx, ty, Graphics.TOP | Graphics.LEFT);
		}
	}	
	
	
	/**
 * Draw composite character using the ligature table.
 * 
 * @param g Graphics context
 * @param ch Special character to compose
 * @param tx Target x coordinate
 * @param ty Target y coordinate
 * @param lineSpace Font page index
 */
public final void drawComposedGlyph(Graphics g, char ch, int tx, int ty, byte lineSpace){
	// Iterate through ligature table looking for character match
	// Ligature format: [char, base glyph, accent glyph] repeating every 3 entries
	for (int i = 0; i < ligatures.length; i +=3){
		// Check if this ligature matches the requested character
		if (ligatures[i] == ch) {
			// Calculate position for the base glyph
			int newX = tx - glyphMetrics[lineSpace][0 + (ligatures[i + 1] * 8)];
			int newY = ty - glyphMetrics[lineSpace][1 + (ligatures[i + 1] * 8)];
			// Set clipping region for the base glyph
			g.setClip(tx, ty, glyphMetrics[lineSpace][2 + (ligatures[i + 1] * 8)], glyphMetrics[lineSpace][3 + (ligatures[i + 1] * 8)]);
			// Draw the base glyph
			g.drawImage(pageImages[lineSpace], newX, newY, Graphics.LEFT | Graphics.TOP);
			
			// Accent glyphs 85, 89 and 90 are placed differently
			if (ligatures[i + 2] != -1 && ligatures[i + 2] != 85  && ligatures[i + 2] != 89  && ligatures[i + 2] != 90  ) {
				// Center accent horizontally
				newX = tx + (glyphMetrics[lineSpace][2 + (ligatures[i + 1] * 8)] >> 1);		// Center,X
				newX -= glyphMetrics[lineSpace][2 + (ligatures[i + 2] * 8)] >> 1;;
				newY = ty + glyphMetrics[lineSpace][5 + (ligatures[i + 1] * 8)];
				
				newY -= glyphMetrics[lineSpace][3 + (ligatures[i + 2] * 8)];			// Position at Base
				
				int cImgX = newX - glyphMetrics[lineSpace][0 + (ligatures[i + 2] * 8)];
				int cImgY = newY - glyphMetrics[lineSpace][1 + (ligatures[i + 2] * 8)];
				
				// Set clipping region for the accent
				g.setClip(newX, newY, glyphMetrics[lineSpace][2 + (ligatures[i + 2] * 8)], glyphMetrics[lineSpace][3 + (ligatures[i + 2] * 8)]);
				// Draw the accent
				g.drawImage(pageImages[lineSpace], cImgX, cImgY, Graphics.LEFT | Graphics.TOP);
			}
			else if (ligatures[i + 2] != -1 && (ligatures[i + 2] == 85  || ligatures[i + 2] == 89)) {
				newX = tx + (glyphMetrics[lineSpace][2 + (ligatures[i + 1] * 8)] >> 1);		// Center,X
				newX -= glyphMetrics[lineSpace][2 + (ligatures[i + 2] * 8)] >> 1;;
				newY =ty + glyphMetrics[lineSpace][7 + (ligatures[i + 1] * 8)];
				
				int cImgX = newX - glyphMetrics[lineSpace][0 + (ligatures[i + 2] * 8)];
				int cImgY = newY - glyphMetrics[lineSpace][1 + (ligatures[i + 2] * 8)]-1;
				
				g.setClip(newX, newY, glyphMetrics[lineSpace][2 + (ligatures[i + 2] * 8)], glyphMetrics[lineSpace][3 + (ligatures[i + 2] * 8)]);
				
				g.drawImage(pageImages[lineSpace], cImgX, cImgY, Graphics.LEFT | Graphics.TOP);
			}
		
			else if (ligatures[i + 2] != -1 && ligatures[i + 2] == 90 ) {
				newX = tx + (glyphMetrics[lineSpace][2 + (ligatures[i + 1] * 8)] >> 1);		// Center,X
				newX -= glyphMetrics[lineSpace][2 + (ligatures[i + 2] * 8)] >> 1;;
				newX -= (glyphMetrics[lineSpace][2 + (ligatures[i + 1] * 8)] >> 2);
				
				newY = ty + glyphMetrics[lineSpace][5 + (ligatures[i + 1] * 8)];
				
				newY -= glyphMetrics[lineSpace][3 + (ligatures[i + 2] * 8)];
				newY += (glyphMetrics[lineSpace][3 + (ligatures[i + 1] * 8)] >> 1);
				
				int cImgX = newX - glyphMetrics[lineSpace][0 + (ligatures[i + 2] * 8)];
				int cImgY = newY - glyphMetrics[lineSpace][1 + (ligatures[i + 2] * 8)];
				
				g.setClip(newX, newY, glyphMetrics[lineSpace][2 + (ligatures[i + 2] * 8)], glyphMetrics[lineSpace][3 + (ligatures[i + 2] * 8)]);
				
				g.drawImage(pageImages[lineSpace], cImgX, cImgY, Graphics.LEFT | Graphics.TOP);
			}
			cursorX += glyphMetrics[lineSpace][2 + (ligatures[i + 1] * 8)];
			return;
		}
	}
}

	public static final boolean resourceExists(String name) {
		try {
			InputStream is = new Object().getClass().getResourceAsStream("/" + name);
			if (is == null) {
				return false;
			}
			is.close();
		} catch (Exception e) {
		}
		return true;
	}

	public static final Image loadImage(String filename){
		Image i = null;
		
		try {
			i = Image.createImage("/" + filename);
		} catch (Exception e) {
			i = null;
		}
		return i;
	}
		
	/**
 * Load font resources.
 * Loads page images and font metrics.
 * 
 * @throws Exception if resources fail to load
 */
public static final void loadResources() throws Exception {
		
		String fontType;
		int metricCount;
		DataInputStream din;
		
		fontType = "abc";
		
		// Detect number of bitmap pages (font sheets)
		// Pages are sequentially numbered (abc1.png, abc2.png, etc.)
		while (resourceExists(fontType + (pageCount + 1) + ".png")) pageCount++;		// Detect number of pages
		pageImages = new Image[pageCount];

		// Load all discovered font bitmap pages
		for (byte i = 0; i < pageCount; i++) { // Load page images 1 to x
			pageImages[i] = loadImage((fontType + (i + 1) + ".png"));
		}
		
		// fonts.dat file structure (binary format):
        // [num_ligatures][ligatures...][metrics_count_0][metrics_0][metrics_count_1][metrics_1]...
        // Each glyph has 8 metric values
        
        // Open font metrics file
        din = new DataInputStream((new Object()).getClass().getResourceAsStream("/fonts.dat"));

		// Read ligature table
		ligatures = new short[din.readInt()];		// Number of values to be stored
		for (int i = 0; i < ligatures.length; i++){
			ligatures[i] = din.readShort();
		}

		// Read font metrics for each page
		metricCount = din.readInt();		
		glyphMetrics = new short[pageCount][];
		// Iterate through each font page
		for (int i = 0; i < pageCount; i++) {
			glyphMetrics[i] = new short[metricCount];
			for (int j = 0; j < glyphMetrics[i].length; j++) {
				glyphMetrics[i][j] = din.readShort();
			}
			
			// Next values
			if (i < pageCount - 1){
				metricCount = din.readInt();
			}
		}
		din.close();
		
		// Calculate derived metrics for each page
		lineHeights = new short[pageCount];		// Height of the last glyph
		baselines = new short[pageCount];  			// Distance from top to text baseline
		descents = new short[pageCount];			// Line height minus metric 439
		fallbackWidths = new short[pageCount];		// Fallback advance width from glyph metadata
		
		// Extract key metrics for each font page
		for (int i = 0; i < pageCount; i++) {
			// Line height from the last glyph's height
			lineHeights[i] = glyphMetrics[i][((glyphMetrics[i].length / 8 - 1) * 8) + 3];
			
			// Index 437 = glyph 54 ('W') -> offset 54*8=432, +5 = 437
			baselines[i]	 = glyphMetrics[i][437];
			
			// Index 439 = glyph 54 ('W') -> offset 432, +7 = 439
			descents[i] = (short) (lineHeights[i] - glyphMetrics[i][439]);
			
			// Fallback width from glyph 54 ('W') -> offset 432, +2 = 434
			fallbackWidths[i] = glyphMetrics[i][434];
		}
		
		// Metrics array structure per character (8 values):
		// [0] x position in the page image
		// [1] y position in the page image
		// [2] width in pixels 
		// [3] height in pixels 
	}
}
