/**
 * Runs one loading task on a thread that the constructor starts. After yielding, it sets started,
 * dispatches on BloxoCanvas.gameState (1 runIntro, 4 startFromMenu, 8 restoreGame), then sets
 * finished for callers to poll. Exceptions are swallowed only for the intro.
 */
public final class Loader implements Runnable
{

    public BloxoCanvas game;

    public volatile boolean started;

    public volatile boolean finished = false;

    public Loader(BloxoCanvas game)
    {
        this.game = game;
        started = false;
        Thread loadingThread = new Thread(this);
        loadingThread.start();
    }

    public final void run()
    {
        Thread.yield();
        started = true;
        // The intro starts from the MIDlet's constructor; its pictures can be loaded once startApp
        // has shown the canvas (MicroEmulator finds a thread's resources through the started MIDlet).
        while (!game.screen.isShown())
        {
            Thread.yield();
        }
        switch (BloxoCanvas.gameState)
        {
            case 1:
                try
                {
                    game.runIntro();
                }
                catch (Exception error)
                {
                }
                break;

            case 4:
                game.startFromMenu();
                break;

            case 8:
                game.restoreGame();
                break;
        }
        finished = true;
    }
}
