package unnamed;

/**
 * A cache of loaded resources (Sequencers, each equal to its name string) that MemoryManager
 * registers and shrinks when its budget runs low. Items are released oldest first, and only when
 * ready; a released item is reset and its count given back to MemoryManager.
 */
public final class Cacheable {
    private final ObjectList items = new ObjectList();

    public final Object get(String name) {
        int i = items.indexOf(name);
        return i < 0 ? null : items.elements[i];
    }

    public final void add(Sequencer item) {
        items.add(item);
    }

    // What could be freed now: the counts of the ready items.
    public final int getWeight() {
        int weight = 0;
        for (int i = 0; i < items.count; i++) {
            Sequencer item = (Sequencer) items.elements[i];
            if (item.isReady()) {
                weight += item.getCount();
            }
        }
        return weight;
    }

    private int release(int i) {
        Sequencer item = (Sequencer) items.removeAt(i);
        int count = item.getCount();
        item.reset();
        MemoryManager.adjustFree(count);
        return count;
    }

    // Releases ready items until more than amount is freed or none is left.
    public final void shrink(int amount) {
        int freed = 0;
        // i only moves past items that are not ready; after a release the same index is read
        // again. The test is freed <= amount, so shrink(0) still releases one ready item when
        // there is one.
        for (int i = 0; i < items.count && freed <= amount; ) {
            if (((Sequencer) items.elements[i]).isReady()) {
                freed += release(i);
            } else {
                i++;
            }
        }
    }

    // Releases up to n ready items.
    public final void evict(int n) {
        // As in shrink, i stays put after a release. An n of 0 or less releases nothing.
        for (int i = 0; i < items.count && n > 0; ) {
            if (((Sequencer) items.elements[i]).isReady()) {
                release(i);
                n--;
            } else {
                i++;
            }
        }
    }
}
