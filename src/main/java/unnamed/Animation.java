/*
 * Loads animations from resources, caches them by name, then draws them or walks them for
 * per-frame data. Each frame holds layers of cells, and each cell stores 9-short entries whose
 * target selects this animation (0), a linked animation (negative) or an image (positive).
 * drawFrame, collectFrameEvents and collectFrameItems each choose one entry per cell from the time
 * and recurse into animation targets, so nested animations go through the same code. draw must
 * start every drawing pass, since it resets the static pendingStack that drawFrame pushes to and
 * pops from; offsetX, offsetY and boundsBuffer are likewise shared by all instances.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class Animation implements Sequencer {
    /**
     * Name-keyed cache consulted by loadAnimation; registered with MemoryManager when the class
     * loads.
     */
    private static Cacheable cache;
    public static IntStack sharedList;
    private MapData[] frames;
    private String name;
    /**
     * Linked animation names: entry target -1 refers to index 0, -2 to index 1, and so on.
     */
    private String[] linkedNames;
    /**
     * Memory tally reported by getCount, grown by the constructor and by addMemoryUsed.
     */
    private int memoryUsed;
    /**
     * Image resource names: entry target 1 refers to index 0.
     */
    private String[] imageNames;
    /**
     * Engine tick of the latest loadAnimation call for this animation, compared by isReady.
     */
    private int lastUsed;
    public static ObjectList resourceTable;
    /**
     * Transform stack for drawing: slot 0 holds the depth and slots 1..depth hold transforms, so
     * at most 9 can be stacked.
     */
    private static int[] pendingStack;
    /**
     * Single result array shared by every getFrameBounds call.
     */
    private static int[] boundsBuffer;
    /**
     * Per-cell offsets after orientation, written and read inside one cell step of drawFrame
     * before any recursion.
     */
    private static int offsetX;
    private static int offsetY;

    static {
        MemoryManager.register(cache = new Cacheable());
        resourceTable = new ObjectList();
        sharedList = new IntStack();
        boundsBuffer = new int[4];
        pendingStack = new int[10];
    }

    /**
     * Lets code outside this class add amount to an animation's memory tally; returns the new
     * total.
     */
    static int addMemoryUsed(Animation animation, int amount) {
        return animation.memoryUsed += amount;
    }

    /**
     * Drops the loaded data and zeroes the tally; name and lastUsed are kept, so equals still
     * matches the resource name.
     */
    public final void reset() {
        imageNames = null;
        linkedNames = null;
        frames = null;
        memoryUsed = 0;
    }

    /**
     * Loads every sprite sheet reachable from frame index, or from every frame when index is -1,
     * with names mapped through overrides. Entries with a negative child frame are skipped;
     * animation targets recurse with the entry's child frame as the new index, so a child is
     * walked only for the frame it plays.
     */
    public final void applyOverrides(int index, ObjectList overrides) {
        for (int frameIdx = 0; frameIdx < frames.length; frameIdx++) {
            if (index == frameIdx || index == -1) {
                for (int layerIdx = 0; layerIdx < frames[frameIdx].layers.length; layerIdx++) {
                    Cell[] cells = frames[frameIdx].layers[layerIdx];
                    for (int cellIdx = 0; cellIdx < cells.length; cellIdx++) {
                        short[] cellData = cells[cellIdx].data;
                        ObjectList activeOverrides = overrides;
                        short[] entries = cellData;
                        Animation owner = this;
                        // Entries are 9 shorts: time, target, child frame, x, y, transform, time
                        // offset, x scale, y scale.
                        for (int e = 0; e < entries.length; e += 9) {
                            short target = entries[e + 1];
                            short frame;
                            if ((frame = entries[e + 2]) >= 0) {
                                // Target 0 is this animation, -n is linkedNames[n-1], +n is
                                // imageNames[n-1].
                                if (target <= 0) {
                                    if (target != 0) {
                                        loadAnimation(resolveString(owner.linkedNames[-target - 1], activeOverrides)).applyOverrides(frame, activeOverrides);
                                    } else {
                                        owner.applyOverrides(frame, activeOverrides);
                                    }
                                } else {
                                    // The returned sheet is not kept; the call is made for its
                                    // loading effect.
                                    SpriteSheet.load(resolveString(owner.imageNames[target - 1], activeOverrides));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Maps name through overrides, a flat list of (original, replacement) pairs at even and odd
     * slots, where the first original with the same hashCode wins. E.g. elements
     * {"hero","hero_red"} turn "hero" into "hero_red"; null or empty overrides, or no match,
     * return name unchanged. count must be even, or the replacement slot of the last pair lies
     * past count.
     */
    private static String resolveString(String name, ObjectList overrides) {
        if (overrides != null && overrides.count > 0) {
            for (int k = 0; k < overrides.count; k += 2) {
                if (name.hashCode() == ((String) overrides.elements[k]).hashCode()) {
                    return (String) overrides.elements[k + 1];
                }
            }
            return name;
        }
        return name;
    }

    /**
     * Pushes the values of the frame's attribute events at exactly time, after recursing into
     * every animation-target cell active at that time, so descendants' events land in out before
     * this frame's own.
     */
    public final void collectFrameEvents(IntStack out, int frame, int time) {
        for (int layerIdx = 0; layerIdx < frames[frame].layers.length; layerIdx++) {
            Cell[] cells;
            for (int cellIdx = (cells = frames[frame].layers[layerIdx]).length - 1; cellIdx >= 0; cellIdx--) {
                int frameCount = cells[cellIdx].frameCount;
                // Cell-local time repeats when the frame wraps and the cell has more than one
                // frame, else it clamps to the last frame. E.g. frameCount 8, time 19: wrapping
                // gives 3, clamping gives 7.
                int localTime = frames[frame].wrapAround && frameCount > 1 ? time % frameCount : Math.min(time, frameCount - 1);
                int entry;
                // A negative result skips the cell.
                if ((entry = cells[cellIdx].findEntry(localTime)) >= 0) {
                    short[] data;
                    short entryTime = (data = cells[cellIdx].data)[entry];
                    short target = data[entry + 1];
                    short childFrame;
                    if ((childFrame = data[entry + 2]) >= 0) {
                        short timeOffset = data[entry + 6];
                        // Image targets carry no events, so only animation targets recurse. Child
                        // time is the time since the entry began plus its offset: localTime 5,
                        // entry time 3, offset 2 gives 4; without wrapping the unclamped time
                        // replaces localTime.
                        if (target <= 0) {
                            (target == 0 ? this : loadAnimation(linkedNames[-target - 1]))
                                    .collectFrameEvents(out, childFrame, (frames[frame].wrapAround && frameCount > 1 ? localTime : time) - entryTime + timeOffset);
                        }
                    }
                }
            }
        }

        // Frame attributes: each header holds the time (bits from 10 up) and an entry count (low 6 bits); each entry has 5 values
        short[] events = frames[frame].attributes;
        int pos = 0;
        // Headers must ascend in time: earlier ones are skipped with their 5-value payloads, the
        // first equal time pushes count*5 values and returns, and a later time ends the search.
        // E.g. header (3 << 10) | 2 at time 3 pushes the next 10 values.
        while (pos < events.length) {
            int eventTime = events[pos] >>> 10;
            int eventCount = events[pos] & 0x3F;
            
            if (eventTime <= time) {
                if (eventTime != time) {
                    pos += eventCount * 5;
                    pos++;
                    continue;
                } else {
                    for (int k = 0; k < eventCount * 5; k++) {
                        out.push(events[pos + k + 1]);
                    }
                    return;
                }
            }
            break;
        }
    }

    /**
     * Returns the frame's flags field as stored, with no conversion.
     */
    public final int getFrameTime(int i) {
        return frames[i].flags;
    }

    /**
     * Compares the resource name with o, so an Animation equals the String it was loaded from.
     */
    public final boolean equals(Object o) {
        return name.equals(o);
    }

    /**
     * Draws one frame at (x, y), recursing into animation targets. layerFilter limits this level
     * only; children always draw all layers (-1). The transform argument is only passed along, as
     * orientation comes from pendingStack.
     */
    private void drawFrame(Graphics graphics, int frame, int layerFilter, int time, int x, int y, int transform, ObjectList overrides) {
        for (int layerIdx = 0; layerIdx < frames[frame].layers.length; layerIdx++) {
            if (layerFilter == -1 || layerIdx == layerFilter) {
                Cell[] cells;
                for (int cellIdx = (cells = frames[frame].layers[layerIdx]).length - 1; cellIdx >= 0; cellIdx--) {
                    int cellFrameCount = cells[cellIdx].frameCount;
                    int localTime = frames[frame].wrapAround && cellFrameCount > 1 ? time % cellFrameCount : Math.min(time, cellFrameCount - 1);
                    int entry;
                    if ((entry = cells[cellIdx].findEntry(localTime)) >= 0) {
                        short[] data;
                        short entryTime = (data = cells[cellIdx].data)[entry];
                        // Ticks elapsed since this entry began, in FixedMath form for the motion
                        // terms.
                        int fraction = FixedMath.toFixed(localTime - entryTime);
                        short target = data[entry + 1];
                        short childFrame;
                        if ((childFrame = data[entry + 2]) >= 0) {
                            int offX = data[entry + 3];
                            int offY = data[entry + 4];
                            short transformOp = data[entry + 5];
                            short timeOffset = data[entry + 6];
                            short dxScale = data[entry + 7];
                            short dyScale = data[entry + 8];
                            // A nonzero scale moves the offset with elapsed ticks: the scale
                            // shifted left 6 is multiplied by the fraction and converted back to
                            // an int.
                            if (dxScale != 0) {
                                offX += FixedMath.fixedToInt(FixedMath.fixedMultiply(dxScale << 6, fraction));
                            }
                            if (dyScale != 0) {
                                offY += FixedMath.fixedToInt(FixedMath.fixedMultiply(dyScale << 6, fraction));
                            }
                            // Orientation of the transforms already stacked; the cell's own
                            // transformOp is left out, so its offset is placed by its parents'
                            // transforms only.
                            int orientation = SpriteSheet.composeTransform(pendingStack, 0);
                            int py = offY;
                            int px = offX;
                            // Orientation 2 negates both offsets, 4 only x, 6 only y; 0 keeps
                            // them.
                            switch (orientation) {
                                case 0:
                                    offsetX = px;
                                    offsetY = py;
                                    break;
                                case 2:
                                    offsetX = -px;
                                    offsetY = -py;
                                    break;
                                case 4:
                                    offsetX = -px;
                                    offsetY = py;
                                    break;
                                case 6:
                                    offsetX = px;
                                    offsetY = -py;
                                    break;
                            }
                            if (target <= 0) {
                                // Linked names go through overrides here, unlike in the collect
                                // methods.
                                Animation child = target == 0 ? this : loadAnimation(resolveString(linkedNames[-target - 1], overrides));
                                int childTime = frames[frame].wrapAround && cellFrameCount > 1 ? localTime : time;
                                // A nonzero transformOp is pushed for the child call and popped
                                // after it, so sibling cells see the same depth.
                                if (transformOp != 0) {
                                    pendingStack[++pendingStack[0]] = transformOp;
                                    child.drawFrame(graphics, childFrame, -1, childTime - entryTime + timeOffset, x + offsetX, y + offsetY, transform, overrides);
                                    pendingStack[0]--;
                                } else {
                                    child.drawFrame(graphics, childFrame, -1, childTime - entryTime + timeOffset, x + offsetX, y + offsetY, transform, overrides);
                                }
                            } else {
                                // Image targets combine the stacked transforms with the cell's own
                                // transformOp.
                                int spriteTransform = SpriteSheet.composeTransform(pendingStack, transformOp);
                                SpriteSheet.load(resolveString(imageNames[target - 1], overrides)).drawWithFlags(graphics, childFrame, x + offsetX, y + offsetY, spriteTransform);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Same walk as collectFrameEvents, but reads tileIndices, whose headers keep the time above
     * bit 6 and each item is one value: header (2 << 6) | 3 at time 2 pushes 3 values. Linked
     * names are not mapped through overrides.
     */
    public final void collectFrameItems(IntStack out, int frame, int time) {
        for (int p = 0; p < frames[frame].layers.length; p++) {
            Cell[] cells;
            for (int k = (cells = frames[frame].layers[p]).length - 1; k >= 0; k--) {
                int frameCount = cells[k].frameCount;
                int offset = frames[frame].wrapAround && frameCount > 1 ? time % frameCount : Math.min(time, frameCount - 1);
                int index;
                if ((index = cells[k].findEntry(offset)) >= 0) {
                    short[] arr;
                    short entryTime = (arr = cells[k].data)[index];
                    short target = arr[index + 1];
                    short childFrame;
                    if ((childFrame = arr[index + 2]) >= 0) {
                        short timeOffset = arr[index + 6];
                        if (target <= 0) {
                            (target == 0 ? this : loadAnimation(linkedNames[-target - 1])).collectFrameItems(out, childFrame, (frames[frame].wrapAround && frameCount > 1 ? offset : time) - entryTime + timeOffset);
                        }
                    }
                }
            }
        }
        short[] arr = frames[frame].tileIndices;
        int p = 0;
        while (p < arr.length) {
            int itemTime = arr[p] >>> 6; // Time
            int itemCount = arr[p] & 0x3F; // Count
            if (itemTime <= time) {
                if (itemTime != time) {
                    p += itemCount;
                    p++;
                    continue;
                } else {
                    for (int k = 0; k < itemCount; k++) {
                        out.push(arr[p + k + 1]);
                    }
                    return;
                }
            }
            break;
        }
    }

    public final int getCount() {
        return memoryUsed;
    }

    /**
     * True once the engine tick has moved past the last loadAnimation stamp, so an animation
     * fetched during the current tick reports false.
     */
    public final boolean isReady() {
        return lastUsed < Engine.getTicks();
    }

    public final int getFrameCount() {
        return frames.length;
    }

    /**
     * Reads a resource whose leading int must be at most 120, then linked names, image names and
     * frames, each list prefixed by a short count. Any failure, including a larger leading int, is
     * rethrown as ScriptException naming the resource; name is set only after every frame parses.
     */
    private Animation(String name) {
        try {
            DataInputStream stream;
            if ((stream = RandomPool.openResource(name)).readInt() <= 120) {
                // Read Linked Animation Names
                linkedNames = new String[stream.readShort()];
                for (int i = 0; i < linkedNames.length; i++) {
                    linkedNames[i] = stream.readUTF();
                    // The charge depends on the number of linked names, not their length: 3 names
                    // cost 50 each, 150 in all.
                    int size = (linkedNames.length << 1) + 44;
                    this.memoryUsed += size;
                    MemoryManager.reserve(size);
                }

                // Read Image Resource Names
                imageNames = new String[stream.readShort()];
                for (int i = 0; i < imageNames.length; i++) {
                    imageNames[i] = stream.readUTF();
                }

                // Read Frame Data
                frames = new MapData[stream.readShort()];
                for (int i = 0; i < frames.length; i++) {
                    // Each MapData reads its frame straight from the stream, with this animation
                    // as owner.
                    frames[i] = new MapData(this, stream);
                }

                this.name = name;
                stream.close();
            } else {
                throw new RuntimeException();
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new ScriptException(new StringBuffer("Don't load animation ").append(name).toString());
        }
    }

    public final boolean isLooping(int i) {
        return frames[i].wrapAround;
    }

    /**
     * Returns the cached animation for resourceName, building and caching it on a miss; a failed
     * build throws before anything is cached. Every call restamps lastUsed with the current tick.
     */
    public static Animation loadAnimation(String resourceName) {
        Animation animation;
        if ((animation = (Animation) cache.get(resourceName)) == null) {
            animation = new Animation(resourceName);
            cache.add(animation);
        }
        animation.lastUsed = Engine.getTicks();
        return animation;
    }

    /**
     * Resets the shared transform stack and seeds it with transform when nonzero, then draws; as
     * pendingStack and the offsets are static, one pass must finish before another starts.
     */
    public final void draw(Graphics graphics, int frame, int layerFilter, int time, int x, int y, int transform, ObjectList overrides) {
        pendingStack[0] = 0;
        if (transform != 0) {
            pendingStack[++pendingStack[0]] = transform;
        }
        drawFrame(graphics, frame, layerFilter, time, x, y, transform, overrides);
    }

    /**
     * Copies the frame's four viewport values into the shared buffer; the next call overwrites it,
     * so callers that keep the bounds must copy them.
     */
    public final int[] getFrameBounds(int i) {
        short[] bounds = frames[i].viewport;
        boundsBuffer[0] = bounds[0];
        boundsBuffer[1] = bounds[1];
        boundsBuffer[2] = bounds[2];
        boundsBuffer[3] = bounds[3];
        return boundsBuffer;
    }
}
