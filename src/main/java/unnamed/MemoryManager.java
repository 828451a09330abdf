/*
 * Tracks a byte budget for loaded resources and frees space by shrinking registered Cacheable
 * objects, heaviest first. freeMemory starts at -1, and any negative value skips every check until
 * initMemory sets a real budget. reserve and ensureFree are synchronized on the class and are the
 * only callers of reclaim.
 */
package unnamed;

public final class MemoryManager
{
    private static ObjectList cacheList = new ObjectList();

    private static int freeMemory = -1;

    public static synchronized void adjustFree(int delta)
    {
        freeMemory += delta;
    }

    /**
     * Each pass shrinks the heaviest item by the smaller of the remaining shortfall and its lead
     * over the running maximum held just before it was found (for weights 3, 10, 7 that lead is 10
     * - 3 = 7). The loop condition then rereads freeMemory.
     */
    private static void reclaim(int need, boolean force)
    {
        do
        {
            Cacheable heaviest = null;
            int maxWeight = 0;
            int previousMax = 0;
            for (int i = 0; i < cacheList.count; ++i)
            {
                Cacheable c = (Cacheable)cacheList.elements[i];
                int weight = c.getWeight();
                if (weight > maxWeight)
                {
                    heaviest = c;
                    previousMax = maxWeight;
                    maxWeight = weight;
                }
            }

            // No registered item has a positive weight: reserve fails with ScriptException, while
            // ensureFree just gives up.
            if (heaviest == null)
            {
                if (force)
                {
                    throw new ScriptException("Need " + need + " Free:" + freeMemory);
                }
                else
                {
                    return;
                }
            }

            heaviest.shrink(Math.min(need - freeMemory, maxWeight - previousMax));
            
        }
        while (freeMemory <= need);
    }

    public static void register(Cacheable resource)
    {
        if (cacheList.indexOf(resource) >= 0)
        {
            return;
        }
        cacheList.add(resource);
    }

    private static int getFree()
    {
        return freeMemory;
    }

    public static void initMemory()
    {
        // The shift multiplies the difference of the configured amounts by 1024.
        freeMemory = (Config.getInt("BasicMemory") - Config.getInt("KeepMemory")) << 10;
    }

    public static synchronized void ensureFree(int need)
    {
        if (freeMemory > need || freeMemory < 0)
        {
            return;
        }
        reclaim(need, false);
    }

    public static synchronized void reserve(int size)
    {
        if (freeMemory > size || freeMemory < 0)
        {
            freeMemory -= size;
            return;
        }
        reclaim(size, true);
        freeMemory -= size;
    }
}
