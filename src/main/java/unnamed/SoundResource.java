/*
 * Loads a whole sound resource into memory and charges its byte length to MemoryManager before
 * allocating the buffer.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

final class SoundResource implements Sequencer
{
    ByteArrayInputStream stream;
    private int size;
    private String name;

    public final boolean isReady()
    {
        return true;
    }

    public final void reset()
    {
        stream = null;
        size = 0;
    }

    public final int getCount()
    {
        return size;
    }

    public SoundResource(String fileName)
    {
        DataInputStream dis = RandomPool.openResource(fileName);
        try
        {
            size = dis.available();
            MemoryManager.reserve(size);
            byte[] buf = new byte[size];
            dis.readFully(buf);
            dis.close();
            stream = new ByteArrayInputStream(buf);
            name = fileName;
        }
        catch (Exception ex)
        {
            // Any failure caught here, such as a missing resource making available fail, surfaces
            // as this RuntimeException.
            throw new RuntimeException("Don't load sound " + fileName);
        }
    }

    /**
     * Compares against the stored file name, so comparing with the name String itself gives true.
     */
    public final boolean equals(Object other)
    {
        return name.equals(other);
    }
}
