/*
 * Loads a resource holding a length-prefixed payload, decodes it with RandomPool.xorBytes and
 * parses it into a string list plus string, int and short groups that callers read through the
 * public arrays. loadFrom charges MemoryManager twice the payload size while parsing and releases
 * it afterwards, leaving only the per-item sizes summed into byteCount, which getCount reports.
 * equals matches the resource name, and isReady is true while ScriptInstance does not report that
 * name as loaded.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;


public final class PackedStringTable implements Sequencer {
    /**
     * Each group holds Strings taken from the name pool by index, so equal indices share one
     * String instance.
     */
    public String[][] tokenGroups;
    public int[][] intGroups;
    public short[][] shortGroups;
    public String[] strings;
    /**
     * Compared by equals, so a table equals its resource name String.
     */
    private String resourceName;
    private int byteCount;
    
    public final boolean equals(Object o) {
        return resourceName.equals(o);
    }

    /**
     * Drops the parsed arrays and zeroes the charge; resourceName stays, so equals still matches.
     */
    public final void reset() {
        strings = null;
        tokenGroups = null;
        intGroups = null;
        shortGroups = null;
        byteCount = 0;
    }

    /**
     * Same as loadFrom; nothing is cached here.
     */
    public static PackedStringTable load(String resourceName) {
        return loadFrom(resourceName);
    }
    
    public final boolean isReady() {
        return !ScriptInstance.isScriptLoaded(resourceName);
    }

    public static PackedStringTable loadFrom(String resourceName) {
        PackedStringTable table = new PackedStringTable();
        try {
            DataInputStream stream = RandomPool.openResource(resourceName);
            int total = 0;
            
            // Payload length; its decimal digits also serve as the key
            int length;
            byte[] keyBytes = String.valueOf(length = stream.readInt()).getBytes();
            MemoryManager.reserve(length << 1);
            
            // Read rest of file
            byte[] data = new byte[length];
            stream.readFully(data);
            stream.close();
            
            // Decode payload with the key
            RandomPool.xorBytes(data, keyBytes);
            
            // Parse structure
            DataInputStream dataReader = new DataInputStream(new ByteArrayInputStream(data));
            
            // Strings
            String[] strings = new String[dataReader.readShort()];
            int i = 0;
            while (i < strings.length) {
                strings[i] = dataReader.readUTF();
                // Each string costs twice its length plus 40, so "abc" adds 46.
                int size = (strings[i].length() << 1) + 40;
                total += size;
                MemoryManager.reserve(size);
                i++;
            }
            
            // Name pool referenced by the string groups
            String[] names = new String[dataReader.readShort()];
            i = 0;
            while (i < names.length) {
                names[i] = dataReader.readUTF();
                int size = (names[i].length() << 1) + 40;
                total += size;
                MemoryManager.reserve(size);
                i++;
            }
            
            // Groups of Strings
            String[][] tokenGroups = new String[dataReader.readShort()][];
            i = 0;
            while (i < tokenGroups.length) {
                short count = dataReader.readShort();
                // Group charges are 2 per string reference, 4 per int and 2 per short.
                total += count << 1;
                MemoryManager.reserve(count << 1);
                String[] group = new String[count];
                int j = 0;
                while (j < group.length) {
                    // Entries are short indices into the name pool.
                    group[j] = names[dataReader.readShort()];
                    j++;
                }
                tokenGroups[i] = group;
                i++;
            }
            
            // Groups of Ints
            int[][] intGroups = new int[dataReader.readShort()][];
            i = 0;
            while (i < intGroups.length) {
                short count = dataReader.readShort();
                total += count << 2;
                MemoryManager.reserve(count << 2);
                int[] ints = new int[count];
                int j = 0;
                while (j < ints.length) {
                    ints[j] = dataReader.readInt();
                    j++;
                }
                intGroups[i] = ints;
                i++;
            }
            
            // Groups of Shorts
            short[][] shortGroups = new short[dataReader.readShort()][];
            i = 0;
            while (i < shortGroups.length) {
                short count = dataReader.readShort();
                total += count << 1;
                MemoryManager.reserve(count << 1);
                short[] shorts = new short[count];
                int j = 0;
                while (j < count) {
                    shorts[j] = dataReader.readShort();
                    j++;
                }
                shortGroups[i] = shorts;
                i++;
            }
            
            dataReader.close();
            // The temporary reservation is released by passing the same amount to adjustFree; only
            // total remains charged.
            MemoryManager.adjustFree(length << 1);
            
            table.strings = strings;
            table.tokenGroups = tokenGroups;
            table.intGroups = intGroups;
            table.shortGroups = shortGroups;
            table.resourceName = resourceName;
            table.byteCount = total;
            // The decoded buffer and parse streams are no longer referenced once the arrays are
            // stored.
            System.gc();
            return table;
        } catch (Exception e) {
            // Any failure, such as a negative count or an index outside the name pool, surfaces
            // here as ScriptException naming the resource.
            throw new ScriptException(new StringBuffer("Don't load ").append(resourceName).toString());
        }
    }

    public final int getCount() {
        return byteCount;
    }
}
