package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One cell of an animation layer: a frame count (its length in ticks), then a count of entries and
 * that many entries of 9 shorts (time, target, child frame, x, y, transform, time offset, dx scale,
 * dy scale), sorted by time.
 */
final class Cell {
    public short[] data;
    public int frameCount;

    public Cell(Animation animation, DataInputStream stream) throws IOException {
        this.frameCount = stream.readShort();
        // The second short is the entry count, so data holds count × 9 shorts; a count of 0 leaves
        // it empty.
        this.data = new short[stream.readShort() * 9];
        for (int i = 0; i < this.data.length; i++) {
            this.data[i] = stream.readShort();
        }
        // The entries are charged to the animation's count at 2 bytes a short, plus the object.
        int size = (this.data.length << 1) + 16;
        // Two entries give 18 shorts, so 36 + 16 = 52 is charged.
        Animation.addMemoryUsed(animation, size);
        MemoryManager.reserve(size);
    }

    /**
     * Offset in data of the last entry whose time is not after the given time, or -1 when the
     * first entry starts later.
     */
    public final int findEntry(int time) {
        int found = -1;
        // Stops at the first entry later than time, which needs the entries sorted. Times 0, 10,
        // 20 and a time of 15 give offset 9.
        for (int e = 0; e < this.data.length && this.data[e] <= time; e += 9) {
            found = e;
        }
        return found;
    }
}
