import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Promotional screen manager for cross-promotional content.
 * Displays external game promotions with images and action URLs.
 */
public final class PromoScreen {
	
	// State constants
	public static byte STATE_LIST = 0;
	public static byte STATE_DETAIL = 1;
	
	// GMG mode enabled flag
	public boolean gmgEnabled;
	
	// Current state
	public byte state;
	
	// External game parameters 
	public byte screenCount;			
	private int [] bgColors;					
	private String [] promoImageNames;	
	private String [] promoTexts;		
	private String [] promoUrls;			
	private String noWebWarning;
	
	// Current promo index
	private byte currentIndex;
	
	// Loaded promo image
	private Image promoImage;
	
	// Controller reference
	private BloxoCanvas controller;
	
	// Footer logo image
	private Image footerLogo;
	
	/**
	 * Constructor - Initialize promo screen.
	 * Loads GMG configuration and the footer image.
	 * 
	 * @param controller Reference to main game controller
	 */
	public PromoScreen(BloxoCanvas controller) {
		Hashtable ht;
		String aux;
		
		this.controller = controller;
		loadGmgMode(Game.instance);
		
		// Load promo configuration if GMG mode is enabled
		if (gmgEnabled) {
			try {
				ht = readProps("/gmg/config.props");
				
				if (ht.size() > 0 ) {
					aux = (String) ht.get("NUMBER_OF_GMG_SCREENS");
					
					try {
						// Parse screen count
						screenCount = Byte.parseByte(aux);

						if (screenCount > 0) {
							// Allocate arrays for promo data
							bgColors = new int[screenCount];
							promoImageNames = new String[screenCount];
							promoTexts = new String[screenCount];
							promoUrls = new String[screenCount];
							
							// Load each promo's data
							for (int i = 0; i < screenCount; i++) {
								// Parse background color (hex format)
								aux = (String) ht.get("BG_COLOR_0" + (i + 1));
								try {
									if (aux.startsWith("0x")) {
										aux = aux.substring(2);
									}
									
									bgColors[i] = Integer.valueOf(aux, 16).intValue();
								}
								
								catch (NumberFormatException nfe) {
									bgColors[i] = 0xFFFFFF;  // Default: white
								}
								
								// Load image filename
								aux = (String) ht.get("PROMO_GAME_IMAGE_0" + (i + 1));
								promoImageNames[i] = aux;
								
								// Load promo text
								aux = (String) ht.get("PROMO_GAME_TEXT_0" + (i + 1));
								promoTexts[i] = aux;
								
								// Load promo URL
								aux = (String) ht.get("PROMO_GAME_URL_0" + (i + 1));
								promoUrls[i] = aux;
							}
							
							// Load web access warning message
							noWebWarning = (String) ht.get("NO_WEB_ACCESS_WARNING");
						}

						else {
							screenCount = 0;
							gmgEnabled = false;
						}
					}
					
					catch (NumberFormatException e) {
						screenCount = 0;
						gmgEnabled = false;
					}
				}
				
			}
			
			catch (Exception e) {
				screenCount = 0;
				gmgEnabled = false;
			}

			// Load footer logo
			footerLogo = GlyphFont.loadImage("p03.png");
		}
		
		// Reset to initial state
		reset();
	}
	
	/**
	 * Load GMG mode setting from MIDlet attributes.
	 * 
	 * @param midlet Reference to MIDlet
	 */
	private void loadGmgMode(Game midlet) {
		try {
			// Read "GMG-Modes" attribute
			String aux = midlet.getAppProperty("GMG-Modes");
			
			if (aux != null && aux.length() != 0) {
				gmgEnabled = aux.toUpperCase().equals("ON");
			}

			else {
				gmgEnabled = false;
			}
		}
		
		catch (Exception e) {
			gmgEnabled = false;
		}
	}
	
	/**
	 * Read properties file into Hashtable.
	 * 
	 * @param s Resource path to properties file
	 * @return Loaded properties
	 * @throws Exception if file cannot be read
	 */
	private Hashtable readProps(String s) throws Exception {
		InputStream is = new Object().getClass().getResourceAsStream(s);
		DataInputStream din = new DataInputStream(is);
                
		Hashtable ht = new Hashtable();
		StringBuffer sb = new StringBuffer();
		int c;
		
		try {
			// Read file character by character
			while ((c = is.read()) != -1 || sb.length() > 0) {
				if (c == '\n' || c == -1) {
					int i = 0;
					String aux;
				
					// Skip comment lines (starting with ; or #)
					if (sb.length() > 0 && (sb.charAt(i) == ';' || sb.charAt(i) == '#')) {
						i = -1;
					}
				
					// Parse key=value pair
					if (i > -1 && (i = (aux = sb.toString()).indexOf('=')) > -1) {
						String key = aux.substring(0, i).trim();
						String value = aux.substring(i + 1).trim();
					
						// Store in hashtable (uppercase key)
						ht.put(key.toUpperCase(), value);
					}
								
					sb.delete(0, sb.length());
				}
			
				else {
					sb.append((char)c);
				}
			}
		}
		finally {
			din.close();
		}
		
		return ht;
        }
	
	/**
	 * Open promo screen dialog.
	 */
	public final void open() {
		// Initialize dialog
		controller.menu.setBounds(BloxoCanvas.dialogX, BloxoCanvas.dialogY,
						  BloxoCanvas.dialogWidth, BloxoCanvas.dialogHeight,
						  BloxoCanvas.dialogStyle, true);
		
		// Set dialog content
		controller.menu.setText(BloxoCanvas.getString((short) 19), promoTexts[currentIndex]);
		
		// Load current promo image
		loadPromoImage();
	}
	
	/**
 * Reset promo screen to initial state.
 * Returns to first promo in list view.
 */
public final void reset() {
	// Start at first promo
	currentIndex = 0;
	
	// Clear promo image (will be reloaded when needed)
	promoImage = null;
	
	// Set state to list view
	state = STATE_LIST;
}

	/**
	 * Draw promo screen.
	 * 
	 * @param g Graphics context
	 */
	public final void drawScreen(Graphics g) {
		// Fill background with promo color
		g.setColor(bgColors[currentIndex]);
		g.fillRect(0, 0, BloxoCanvas.screenWidth, BloxoCanvas.screenHeight);
		
		// Draw promo image if loaded
		if (promoImage != null) {
			if (state == STATE_LIST) {
				// List view: Image at top, text below, footer at bottom
				g.drawImage(promoImage, BloxoCanvas.screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);
				g.drawImage(footerLogo, BloxoCanvas.screenWidth >> 1, BloxoCanvas.screenHeight - BloxoCanvas.hudBaseY, Graphics.BOTTOM | Graphics.HCENTER);
				
				// Draw promo text below the image, at least at mid-screen
				if(promoImage.getHeight() < (BloxoCanvas.screenHeight >> 1)) {
					controller.menu.paintCentered(g, (BloxoCanvas.screenHeight >> 1));
				}
				else {
					controller.menu.paintCentered(g, promoImage.getHeight() + 2 );
				}
				controller.drawDualLabels(g, BloxoCanvas.getString((short) 26), BloxoCanvas.getString((short) 18));
			}
			
			else if (state == STATE_DETAIL) {
				// Detail view: Image at top, URL/warning below
				g.drawImage(promoImage, BloxoCanvas.screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);
				
				controller.menu.paint(g);
				
				if (Game.initialized) {
					controller.drawDualLabels(g, BloxoCanvas.getString((short) 21), BloxoCanvas.getString((short) 22));
				}
				
				else {
					controller.drawDualLabels(g, "", BloxoCanvas.getString((short) 18));
				}
			}
		}
	}
	
	/**
	 * Handle key input for promo screen.
	 * 
	 * @param key Key code
	 * @return true if key was handled, false otherwise
	 */
	public final boolean handleKey(int key) {
		// Handle left soft key
		if (key == -6) {
			if (state == STATE_LIST) {
				// List view -> Detail view (show URL or warning)
				if (Game.initialized) {
					controller.menu.setText("", BloxoCanvas.getString((short) 47));
				}
				
				else {
					controller.menu.setText("", noWebWarning);
				}
				
				state = STATE_DETAIL;
			}
			
			else if (state == STATE_DETAIL) {
				// Detail view: hand the promo URL to the controller
				if (promoUrls[currentIndex] != null && promoUrls[currentIndex].length() > 0) {
					controller.openUrl(promoUrls[currentIndex]);
				}
			}
			
			return true;
		}
		
		// Handle soft right key (back)
		if (key == -7) {
			if (state == STATE_DETAIL) {
				// Detail view -> List view
				state = STATE_LIST;
				controller.menu.setText(BloxoCanvas.getString((short) 19), promoTexts[currentIndex]);
				return true;
			}
			
			return false;
		}
		
		// Handle left/right navigation (only in list view)
		if (state == STATE_LIST) {
			if (key == Canvas.LEFT || key == Canvas.KEY_NUM4) {
				// Move to previous promo
				if (currentIndex > 0) {
					currentIndex--;
				}
				
				else {
					// Wrap to last promo
					currentIndex = (byte) (screenCount - 1);
				}

				controller.menu.setText(BloxoCanvas.getString((short) 19), promoTexts[currentIndex]);
			}
			
			else if (key == Canvas.RIGHT || key == Canvas.KEY_NUM6) {
				// Move to next promo
				if (currentIndex < (screenCount - 1)) {
					currentIndex++;
				}
				
				else {
					// Wrap to first promo
					currentIndex = 0;
				}

				controller.menu.setText(BloxoCanvas.getString((short) 19), promoTexts[currentIndex]);
			}
			
			// Reload the current promo image
			loadPromoImage();
			return true;
		}
		
		return false;
	}
        
	
	public final void loadPromoImage() {
		
		promoImage = GlyphFont.loadImage(promoImageNames[currentIndex]); 
	}
}
