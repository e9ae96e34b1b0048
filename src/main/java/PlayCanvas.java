import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game canvas.
 * Handles rendering, input, and frame management.
 */
public final class PlayCanvas extends Canvas 
		implements Runnable {
	// Screen dimensions and layout
	public static int screenWidth;
	public static int screenHeight;
	/** Top Y coordinate of the on-screen controls area */
	public static int controlsTop;
	/** Bottom Y coordinate of the on-screen controls area */
	public static int controlsBottom;
	
	// Game components
	public Game game;
	public BloxoCanvas controller;

	// Overlay display
	/** Whether the overlay image is drawn and handles touches */
	public static boolean showPad = false;
	/** When set, taps map to left/right keys by screen half */
	public static boolean horizontalKeys;
	/** When set, taps map to up/down keys by screen half */
	public static boolean verticalKeys;
	/** Overlay image displayed above controls */
	public Image padImage;
	/** X coordinate for overlay image */
	private int padX;
	/** Y coordinate for overlay image */
	private int padY;
	/** Width of overlay area */
	private int padWidth;
	/** Height of overlay area */
	private int padHeight;

	// Input handling
	public static boolean frameReady = true;
	/** Previous pointer X position */
	private int previousX = -1;
	/** Previous pointer Y position */
	private int previousY = -1;
	/** Current pointer X position */
	private int currentX = -1;
	/** Current pointer Y position */
	private int currentY = -1;
	/** Flag indicating if pointer is currently pressed */
	private boolean pointerHeld;
	/** Minimum sweep distance to register a swipe direction */
	private static final int MIN_SWIPE_THRESHOLD = 50;
	/** Height of the bottom soft-key lane */
	private static final int controlHeight = 60;
	/** Flag indicating if pointer event synthesized a key action */
	public static boolean actionTriggered = false;
	
	/**
	 * Constructor - Initialize play canvas.
	 * @param game Reference to parent MIDlet
	 */
	public PlayCanvas(Game game) {
		setFullScreenMode(true);
		this.game = game;
		screenWidth = 360;
		screenHeight = 640;
		controlsTop = screenHeight - controlHeight;
		controlsBottom = screenHeight;
		padImage = GlyphFont.loadImage("np.png");
		showPad = false;
		padWidth =  320;
		padHeight = 180;
		padX = (screenWidth >> 1) - (padWidth >> 1);
		padY = controlsTop - padHeight;
		horizontalKeys = false;
		verticalKeys = false;
		
		// Create game controller
		controller = new BloxoCanvas(this.game, this);

	}

	/**
	 * Frame step, scheduled through callSerially after each paint.
	 * Updates game logic and requests the next repaint.
	 */
	public final void run() {
		// Update game logic when previous frame is painted
		if (frameReady) {
			controller.tick();
			frameReady = false;
		}
		repaint();
	}

        public final void drawPad(Graphics g) {
            g.drawImage(padImage, padX, padY, Graphics.TOP | Graphics.LEFT);
        }
        
	/**
	 * Paint/render the game.
	 * Called by the system when screen needs updating.
	 * 
	 * @param g Graphics context for drawing
	 */
	public final void paint(Graphics g) {
		// Allow system to process events
		Thread.yield();

		// Paint game screen
		this.controller.paint(g);
                

                if (showPad) {
                    drawPad(g);
                }

		
		// Schedule the next frame step
		Game.display.callSerially(this);
		frameReady = true;
	}

	/**
	 * Handle key press events.
	 * 
	 * @param key Key code pressed
	 */
	public final void keyPressed(int key) {
		controller.handleKey(key);
	}

	/**
	 * Handle key release events.
	 * 
	 * @param key Key code released
	 */
	public final void keyReleased(int key) {
		controller.handleKeyRelease(key);
	}
	
	/**
	 * Handle pointer press events.
	 * 
	 * @param x Pointer x position
	 * @param y Pointer y position
	 */
	public final void pointerPressed(int x, int y) {
		previousX = currentX;
		previousY = currentY;
		currentX = x;
		currentY = y;
		pointerHeld = true;
	}
	
	/**
	 * Handle pointer drag events.
	 * Not used; only press and release are tracked.
	 * 
	 * @param x Current x position
	 * @param y Current y position
	 */
	public final void pointerDragged(int x, int y) {
	}

	
	/**
	 * Handle pointer release events and map them to key codes.
	 * 
	 * @param x Pointer x position
	 * @param y Pointer y position
	 */
	public final void pointerReleased(int x, int y) {
		if (pointerHeld == true){
			int action = -1;
			previousX = currentX;
			previousY = currentY;
			currentX = x;
			currentY = y;
			
			int xdiff = currentX - previousX;
			xdiff = xdiff < 0 ? -xdiff : xdiff;
			int ydiff = currentY - previousY;
			int ydiffunsigned = ydiff < 0 ? -ydiff : ydiff;
	
			// A short tap inside the bottom lane maps to the soft keys
			if (ydiffunsigned < MIN_SWIPE_THRESHOLD && currentY >= controlsTop && currentY <= controlsBottom) {
				if (xdiff < 30) {
					int third = screenWidth / 3;
					if (currentX <= third) {
						action = -6;
					} else if (currentX <= third * 2) {
						action = -5;
					} else {
						action = -7;
					}
				}
			} else if (showPad){
				if (y >= padY && y <= padY + padHeight &&
					x >= padX && x <= padX + padWidth){
					if (x <  padX + (padWidth >> 2)) {
						action = Canvas.KEY_NUM4;
					} else if (x > padX + padWidth - (padWidth >> 2) && x < padX + padWidth) {
						action = Canvas.KEY_NUM6;
					} else if (y <  padY + (padHeight / 3)) {
						action = Canvas.KEY_NUM2;
					} else if (y > padY + padHeight - (padHeight / 3)) {
						action = Canvas.KEY_NUM8;
					} else {
						action = Canvas.KEY_NUM5;
					}
				}
			} else if (horizontalKeys) {
				if (x < screenWidth >> 1) {
					action = Canvas.KEY_NUM4;
				} else {
					action = Canvas.KEY_NUM6;
				}
			} else if (verticalKeys) {
				if (y < screenHeight >> 1) {
					action = Canvas.KEY_NUM2;
				} else {
					action = Canvas.KEY_NUM8;
				}
			} else if (xdiff > 30 || ydiffunsigned > MIN_SWIPE_THRESHOLD) {
				if (ydiffunsigned > xdiff) {			// vertical
					if (ydiff > 0) {
						action = Canvas.KEY_NUM8;
					} else {
						action = Canvas.KEY_NUM2;
					}
				} else if (xdiff > ydiffunsigned) {		// horizontal
					if (currentX - previousX > 0) {
						action = Canvas.KEY_NUM6;
					} else {
						action = Canvas.KEY_NUM4;
					}
				}
			}
			if (action != -1) {
				keyPressed(action);
				if (!showPad) { keyReleased(action); }
				actionTriggered = true;
			}
			pointerHeld = false;
		}
	}


	/**
	 * Show notification event.
	 * Called when this canvas becomes visible.
	 */
	public final void showNotify() {
		controller.handleBack();
	}

	/**
	 * Hide notification event.
	 * Called when this canvas is hidden (other screen shown).
	 */
	public final void hideNotify() {
		controller.pauseIfPlaying();
	}
}
