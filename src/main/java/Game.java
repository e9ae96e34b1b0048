import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point.
 * Handles application lifecycle and initialization.
 */
public class Game extends MIDlet {
    
    // Game state
    public static Display display;
    public static Game instance;
    public static PlayCanvas canvas;
    public static boolean initialized = false;
    
    /**
     * Constructor - Initialize game components.
     */
    public Game() {
        instance = this;
        initialized = true;
        display = Display.getDisplay(this);

        try {
            // Load resources
            BloxoCanvas.loadStrings();
            
            // Create the bitmap font
            BloxoCanvas.font = new GlyphFont();
            
            // Load settings and progress
            BloxoCanvas.loadSettings();
            BloxoCanvas.loadProgress();
            
            // Create game canvas
            canvas = new PlayCanvas(this);
        } catch (Exception e) {
            // Initialization errors are ignored
        }
    }

    /**
     * Start or resume the application.
     * Called when MIDlet is started or returned to foreground.
     */
    public final void startApp() {
        try {
            display.setCurrent(canvas);
        } catch (Exception e) {
            // Ignore display errors
        }
    }

    /**
     * Pause the application.
     */
    public final void pauseApp() {
        canvas.hideNotify();
    }

    /**
     * Destroy the application and clean up resources.
     * Called by the system when MIDlet is terminated.
     */
    public final void destroyApp(boolean unconditional) {
        System.gc();
    }

    /**
     * Exit the application.
     * Stops sound and saves settings before exiting.
     */
    public final void exit() {
        try {
            // Stop all sounds
            SoundPlayer.stop(0);
            
            // Save settings
            BloxoCanvas.saveSettings();
            
            // Short pause before exiting
            Thread.sleep(200);
        } catch (Exception ignored) {
            // Ignore errors during exit
        }
        
        // Clean up and notify system we're done
        destroyApp(false);
        notifyDestroyed();
    }

    /**
     * Open a URL through the platform, then exit.
     * 
     * @param url URL to open
     */
    public final void openUrl(String url) {
        try {
            platformRequest(url);
        } catch (Exception ignored) {
            // Ignore URL open errors
        }
        exit();
    }
}
