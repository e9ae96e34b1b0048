import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Reads entries out of the packed archive /s.pk2. Its layout: int count, then for each entry its
 * name (UTF), int length and that many bytes.
 */
public final class ImageLoader
{

    public static final byte[] readResource(String name) throws Exception
    {
        InputStream in = new Object().getClass().getResourceAsStream("/s.pk2");
        DataInputStream din = new DataInputStream(in);
        try
        {
            int count = din.readInt();
            for (int i = 0; i < count; i++)
            {
                String entry = din.readUTF();
                byte[] data = new byte[din.readInt()];
                din.readFully(data);
                if (entry.equals(name))
                {
                    return data;
                }
            }
        }
        finally
        {
            din.close();
        }
        return null;
    }
}
