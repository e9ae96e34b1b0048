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
        Headless.main(new String[] {"--propertiesjad", "target/bloxo.jad", "--appclasspath", "target/classes", "Game"});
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
