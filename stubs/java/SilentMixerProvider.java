/*
 * Stand-in for an audio device, for machines without one (the tests' hosts): a Java Sound mixer
 * whose output lines take sound data at the pace it would play and discard it. It lets the MIDP
 * players that MicroEmulator builds on Java Sound open, start and run as on a desktop with a sound
 * card. Registered through META-INF/services beside it; only the test class path holds it.
 */
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

public final class SilentMixerProvider extends MixerProvider
{
    static final Mixer.Info INFO = new Mixer.Info("Silent", "stubs", "Plays nothing", "1")
    {
    };

    public Mixer.Info[] getMixerInfo()
    {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info)
    {
        return (Mixer) proxy(Mixer.class, (self, method, args) -> {
            switch (method.getName())
            {
                case "getMixerInfo":
                    return INFO;
                case "getLineInfo":
                    return new Line.Info(Mixer.class);
                case "getSourceLineInfo":
                    return new Line.Info[] {new DataLine.Info(SourceDataLine.class, null)};
                case "isLineSupported":
                    return ((Line.Info) args[0]).getLineClass() == SourceDataLine.class;
                case "getLine":
                    return proxy(SourceDataLine.class, new SilentLine());
                case "getMaxLines":
                    return AudioSystem.NOT_SPECIFIED;
                case "isOpen":
                    return true;
                default:
                    return empty(method);
            }
        });
    }

    /** An output line: write waits as long as the data would take to play. */
    static final class SilentLine implements InvocationHandler
    {
        AudioFormat format;

        int bufferSize = 8192;

        boolean open, running;

        long frames;

        public Object invoke(Object self, Method method, Object[] args) throws Exception
        {
            switch (method.getName())
            {
                case "open":
                    format = args == null ? new AudioFormat(44100, 16, 2, true, false) : (AudioFormat) args[0];
                    bufferSize = args != null && args.length > 1 ? (Integer) args[1] : bufferSize;
                    open = true;
                    return null;
                case "close":
                    open = false;
                    return null;
                case "start":
                case "stop":
                    running = method.getName().equals("start");
                    return null;
                case "write":
                    int length = (Integer) args[2];
                    long played = length / format.getFrameSize();
                    frames += played;
                    Thread.sleep((long) (played * 1000 / format.getFrameRate()));
                    return length;
                case "isOpen":
                    return open;
                case "isRunning":
                case "isActive":
                    return running;
                case "getFormat":
                    return format;
                case "getBufferSize":
                case "available":
                    return bufferSize;
                case "getFramePosition":
                    return (int) frames;
                case "getLongFramePosition":
                    return frames;
                case "getMicrosecondPosition":
                    return (long) (frames * 1000000 / format.getFrameRate());
                case "getLineInfo":
                    return new DataLine.Info(SourceDataLine.class, format);
                case "getControl":
                    throw new IllegalArgumentException("no controls");
                default:
                    return empty(method);
            }
        }
    }

    static Object proxy(Class<?> type, InvocationHandler handler)
    {
        return Proxy.newProxyInstance(SilentMixerProvider.class.getClassLoader(), new Class<?>[] {type}, handler);
    }

    /** What a method without work returns: nothing, false, zero or an empty array. */
    static Object empty(Method method)
    {
        Class<?> type = method.getReturnType();
        if (type == boolean.class)
        {
            return false;
        }
        if (type == int.class || type == long.class || type == float.class)
        {
            return type == int.class ? (Object) 0 : type == long.class ? (Object) 0L : (Object) 0f;
        }
        if (type == Control[].class || type == Line.Info[].class || type == Line[].class)
        {
            return java.lang.reflect.Array.newInstance(type.getComponentType(), 0);
        }
        return null;
    }
}
