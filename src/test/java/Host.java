import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless host inside the test JVM, as a phone runs it, and
 * reaches its classes through reflection: the host loads them in a class loader of its own.
 */
final class Host
{
    static ClassLoader loader;

    static Object canvas;

    /** Starts the MIDlet and waits for the sound question of the intro. */
    static void start() throws Exception
    {
        Headless.main(new String[] {"--resizableDevice", "360", "640", "--propertiesjad", "target/bloxo.jad", "--appclasspath", "target/classes", "Game"});
        waitUntil(() -> MIDletBridge.getCurrentMIDlet() != null && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("Game"));
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        canvas = get("Game", "canvas");
        waitUntil(() -> num(controller(), "introStage") == num("BloxoCanvas", "introFrames"));
    }

    /** Starts the MIDlet, answers the sound question and waits for the main menu. */
    static void startToMenu(int answer) throws Exception
    {
        start();
        key(answer);
        waitUntil(() -> num("BloxoCanvas", "gameState") == 2);
    }

    static int state()
    {
        return num("BloxoCanvas", "gameState");
    }

    static Object piece()
    {
        return java.lang.reflect.Array.get(get("BloxoCanvas", "pieces"), num("BloxoCanvas", "playerIndex"));
    }

    /** From the main menu: unlocks level n, picks it in the level select and waits for the block. */
    static void playLevel(int n) throws Exception
    {
        set("BloxoCanvas", "maxLevelReached", (byte) n);
        openLevelSelect();
        keys(53);
        waitUntil(() -> state() == 0 && !(Boolean) get("BloxoCanvas", "inputLocked"));
    }

    /** Play, answering yes when it asks to leave a game in progress. */
    static void openLevelSelect() throws Exception
    {
        select(2);
        if (state() == 12)
        {
            keys(-6);
        }
        waitUntil(() -> num(controller(), "menuState") == 3 && (Boolean) get("BloxoCanvas", "hintPending"));
    }

    /** In a menu: moves the highlight to the item with this string id and selects it. */
    static void select(int item) throws Exception
    {
        if (num(controller(), "menuState") == 3)
        {
            keys(-7);
        }
        for (int i = 0; ((byte[]) get(controller(), "currentMenu"))[num(controller(), "menuCursor")] != item; i++)
        {
            if (i > 10)
            {
                throw new AssertionError("no menu item " + item);
            }
            keys(56);
        }
        keys(53);
    }

    /** Back to a main menu (or the in-game one) from a level, a panel, a dialog or a submenu. */
    static void toMenu() throws Exception
    {
        for (int i = 0; i < 4 && !(state() == 2 && num(controller(), "menuState") <= 1); i++)
        {
            keys(-7);
        }
    }

    /** After the level-done dialog: enters a name if asked, and leaves the level select. */
    static void leaveFinishedLevel() throws Exception
    {
        waitUntil(() -> !(Boolean) get(controller(), "busy"));
        keys(53);
        if (state() == 7)
        {
            keys(50, -6);
        }
        waitUntil(() -> state() == 2 && num(controller(), "menuState") == 3);
        keys(-7);
    }

    /**
     * Rolls the controlled piece: R, L, U, D, or 5 to swap halves; after each move waits until the
     * piece is at rest and any camera pan is over.
     */
    static void roll(String moves) throws Exception
    {
        for (char m : moves.toCharArray())
        {
            key(new int[] {54, 52, 50, 56, 53}["RLUD5".indexOf(m)]);
            settle();
        }
    }

    /** Waits until the piece is at rest and any camera pan is over, twice in a row: a pan starts as a roll ends. */
    static void settle() throws Exception
    {
        for (int i = 0; i < 2; i++)
        {
            Thread.sleep(80);
            waitUntil(() -> state() != 0 || (num(piece(), "moveState") == 0 && num(piece(), "nextMove") == 10
                && num("BloxoCanvas", "transitionTimer") == 0 && !(Boolean) get("BloxoCanvas", "inputLocked")));
        }
    }

    static MIDlet midlet()
    {
        return MIDletBridge.getCurrentMIDlet();
    }

    static Object controller()
    {
        return get(canvas, "controller");
    }

    static Class<?> type(String name)
    {
        try
        {
            return Class.forName(name, true, loader);
        }
        catch (ClassNotFoundException e)
        {
            throw new AssertionError(e);
        }
    }

    private static Field field(Class<?> c, String name) throws Exception
    {
        for (; c != null; c = c.getSuperclass())
        {
            try
            {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            }
            catch (NoSuchFieldException e)
            {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A static field of a game class, or a field of a game object. */
    static Object get(Object classOrObject, String name)
    {
        try
        {
            return classOrObject instanceof String ? field(type((String) classOrObject), name).get(null) : field(classOrObject.getClass(), name).get(classOrObject);
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
    }

    static int num(Object classOrObject, String name)
    {
        return ((Number) get(classOrObject, name)).intValue();
    }

    static void set(Object classOrObject, String name, Object value)
    {
        try
        {
            Object target = classOrObject instanceof String ? null : classOrObject;
            Class<?> c = classOrObject instanceof String ? type((String) classOrObject) : classOrObject.getClass();
            field(c, name).set(target, value);
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
    }

    /** Calls a public method by name and argument count on a game class or object. */
    static Object call(Object classOrObject, String name, Object... args)
    {
        Class<?> c = classOrObject instanceof String ? type((String) classOrObject) : classOrObject.getClass();
        for (Method m : c.getMethods())
        {
            if (m.getName().equals(name) && m.getParameterCount() == args.length)
            {
                try
                {
                    return m.invoke(classOrObject instanceof String ? null : classOrObject, args);
                }
                catch (Exception e)
                {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    /** A key press on the game's canvas, as the phone sends it. */
    static void key(int code)
    {
        call(canvas, "keyPressed", code);
    }

    static void keys(int... codes) throws Exception
    {
        for (int code : codes)
        {
            key(code);
            Thread.sleep(60);
        }
    }

    static void waitUntil(BooleanSupplier condition) throws Exception
    {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }
}
