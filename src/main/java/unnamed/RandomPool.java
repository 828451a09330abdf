/*
 * Static helpers shared by the script runtime. A 64-slot ring of Value objects hands out slots in
 * turn through poolIndex, so anything taken from it is overwritten after 64 further takes.
 * pushObject and pushValue return a slot index that getPooled reads back. Five Random generators
 * are addressed by handle, and handle 0 also serves setMainSeed and randomBelowMain. openResource
 * looks for names with packed extensions inside a combined pack file before it falls back to a
 * plain classpath resource.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;


public final class RandomPool
{
    private static Value[] pool = new Value[64];
    private static int poolIndex = 0;

    static
    {
        for (int i = 0; i < pool.length; ++i)
        {
            pool[i] = new Value((byte)0);
        }
    }

    /**
     * Returns the current slot and advances the index, wrapping to 0 after slot 63.
     */
    private static Value nextFromPool()
    {
        int i = poolIndex++;
        if (poolIndex == pool.length)
        {
            poolIndex = 0;
        }
        return pool[i];
    }

    /**
     * Each generator is seeded from the clock at class load, so generators created in the same
     * millisecond share a seed until setSeed is called.
     */
    private static Random[] randoms = new Random[5];

    static
    {
        for (int i = 0; i < randoms.length; ++i)
        {
            randoms[i] = new Random(System.currentTimeMillis());
        }
    }

    public static int nextRandom(int handle, int range)
    {
        // Random.nextInt rejects a zero bound, so a zero range yields 0 instead.
        if (range == 0)
        {
            return 0;
        }
        return randoms[handle].nextInt(range);
    }

    public static void setSeed(int handle, int value)
    {
        randoms[handle].setSeed(value);
    }

    /**
     * Reads a decimal integer from source[start, stop), walking the digits right to left. For
     * example, "x-42y" with 1 and 4 gives sign -1, then 2 + 4*10 = 42, so the result is -42.
     * Characters are not checked to be digits.
     */
    public static int parseIntRange(String source, int start, int stop)
    {
        int sign = 1;
        if (source.charAt(start) == '-')
        {
            sign = -1;
            ++start;
        }
        int result = 0;
        int power = 1;
        while (stop-- > start)
        {
            result += (source.charAt(stop) - '0') * power;
            power *= 10;
        }
        return result * sign;
    }

    public static DataInputStream openResource(String name)
    {
        String packName = null;
        String entry = name;
        // A name counts as packed if it ends in one of BitmapFont.packedExtensions, and its pack
        // file is "/<ext>.bin".
        for (int i = 0; i < BitmapFont.packedExtensions.length; i++)
        {
            if (name.endsWith("." + BitmapFont.packedExtensions[i]))
            {
                packName = "/" + BitmapFont.packedExtensions[i] + ".bin";
                break;
            }
        }

        if (packName != null)
        {
            try
            {
                if (name.charAt(0) == '/')
                {
                    entry = name.substring(1);
                }

                InputStream ins = RandomPool.class.getResourceAsStream(packName);
                DataInputStream dis = new DataInputStream(ins);
                // count is the header's byte length. pos counts the header bytes read, with each
                // entry taking a 2-byte UTF length, the name and a 2-byte size. skipped sums the
                // data sizes of earlier entries.
                short count = dis.readShort();
                int pos = 0;
                int skipped = 0;
                while (pos < count)
                {
                    String entryName = dis.readUTF();
                    short size = dis.readShort();
                    pos += entryName.length() + 4;
                    if (entryName.equals(entry))
                    {
                        // Skips the rest of the header plus the earlier entries' data. For
                        // example, with a 20-byte header and entries a.x (100 bytes) and b.x,
                        // finding b.x at pos 14 skips 20 - 14 + 100 = 106 bytes.
                        dis.skip(count - pos + skipped);
                        byte[] buf = new byte[size];
                        dis.readFully(buf);
                        for (int j = 0; j < size; ++j)
                        {
                            buf[j] ^= 5;
                        }
                        ins.close();
                        return new DataInputStream(new ByteArrayInputStream(buf));
                    }
                    skipped += size;
                }
                ins.close();
            }
            catch (Exception ex)
            {
                // Read errors are printed, and the name then falls through to the plain lookup.
                ex.printStackTrace();
            }
        }

        return new DataInputStream(RandomPool.class.getResourceAsStream(name));
    }

    // Shared result buffer: [0] digit count, [1] 1 if non-negative else 0, then the digits
    private static int[] buffer = new int[13];

    /**
     * Returns the shared buffer, which the next call overwrites. Digits are written backwards from
     * index 12 and then moved to start at index 2, so -305 yields [3, 0, 3, 0, 5].
     */
    public static int[] intToDigits(int value)
    {
        buffer[1] = (value >= 0) ? 1 : 0;
        int abs = Math.abs(value);
        int count = 0;
        int quotient;
        do
        {
            quotient = abs / 10;
            buffer[12 - count] = abs - quotient * 10;
            ++count;
            abs = quotient;
        }
        while (quotient != 0);
        System.arraycopy(buffer, 13 - count, buffer, 2, count);
        buffer[0] = count;
        return buffer;
    }

    public static void setMainSeed(int seed)
    {
        randoms[0].setSeed(seed);
    }

    public static Value getPooled(int i)
    {
        return pool[i];
    }

    /**
     * The list receives the pooled Value objects themselves, so later pool takes overwrite them.
     */
    public static void fillFromIntArray(IntStack stack, ObjectList dest)
    {
        for (int i = 0; i < stack.size; ++i)
        {
            Value pooled = nextFromPool();
            pooled.setInt(stack.items[i]);
            dest.add(pooled);
        }
    }

    /**
     * For a missing plain resource, openResource returns a stream over null whose close throws;
     * that exception is caught and reported as false.
     */
    public static boolean canOpen(String name)
    {
        try
        {
            openResource(name).close();
            return true;
        }
        catch (Exception e)
        {
        }
        return false;
    }

    /**
     * exist_1: 1 when a resource of that name can be opened (from its pack or as a plain
     * resource), else 0.
     */
    public static int resourceExists(String name)
    {
        return canOpen(name) ? 1 : 0;
    }

    private static long startTime = System.currentTimeMillis();

    public static int elapsedMillis()
    {
        return (int)(System.currentTimeMillis() - startTime);
    }

    public static int pushObject(Object obj)
    {
        int i = poolIndex++;
        if (poolIndex == pool.length)
        {
            poolIndex = 0;
        }
        pool[i].setObject(obj);
        return i;
    }

    public static void fillFromInts(int[] ints, ObjectList dest)
    {
        for (int i = 0; i < ints.length; ++i)
        {
            Value pooled = nextFromPool();
            pooled.setInt(ints[i]);
            dest.add(pooled);
        }
    }

    /**
     * A number is returned as its own int rather than as a slot index. Any other value is copied
     * into the next slot, and that slot's index is returned.
     */
    public static int pushValue(Value src)
    {
        if (src.type == 2)
        {
            return src.intValue;
        }
        int i = poolIndex++;
        if (poolIndex == pool.length)
        {
            poolIndex = 0;
        }
        pool[i].copyFrom(src);
        return i;
    }

    public static int randomBelowMain(int bound)
    {
        if (bound == 0)
        {
            return 0;
        }
        return randoms[0].nextInt(bound);
    }

    public static String replaceAll(String source, String match, String replace)
    {
        StringBuffer buf = new StringBuffer();
        // Joins the pieces with replace between them, so ("a,b,,c", ",", ";") gives "a;b;;c".
        String[] tokens = splitString(source, match);
        for (int i = 0; i < tokens.length; ++i)
        {
            buf.append(tokens[i]);
            if (i != tokens.length - 1)
            {
                buf.append(replace);
            }
        }
        return buf.toString();
    }

    /**
     * Empty pieces are kept, and the text after the last separator is always added. A source
     * without the separator yields one element, and "a," yields "a" and "".
     */
    public static String[] splitString(String src, String separator)
    {
        ObjectList dest = new ObjectList();
        int index = src.indexOf(separator);
        int i = 0;
        while (index < src.length() && index != -1)
        {
            dest.add(src.substring(i, index));
            i = index + separator.length();
            index = src.indexOf(separator, i);
        }
        dest.add(src.substring(i));
        String[] result = new String[dest.count];
        for (i = 0; i < dest.count; ++i)
        {
            result[i] = (String)dest.elements[i];
        }
        return result;
    }

    /**
     * The mask repeats cyclically over the data, so a 2-byte mask applies its bytes 0,1,0,1,... in
     * place.
     */
    public static void xorBytes(byte[] data, byte[] mask)
    {
        int dataLength = data.length;
        int maskLength = mask.length;
        int j = 0;
        for (int i = 0; i < dataLength; ++i)
        {
            data[i] ^= mask[j];
            if ( ++j  == maskLength)
            {
                j = 0;
            }
        }
    }
}
