/*
 * Builds map data by reading a DataInputStream in one fixed order: a layer count, then for each
 * layer a cell count and that many Cell records, each parsed from the same stream with the given
 * Animation; then four viewport shorts, the wrap boolean, a flags short, and two count-prefixed
 * short arrays for tile indices and attributes. A negative count read from the stream makes the
 * array allocation throw NegativeArraySizeException.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

final class MapData {
    public short[] viewport;
    public short[] tileIndices;
    public short[] attributes;
    public boolean wrapAround;
    public int flags;
    public Cell[][] layers;

    public MapData(Animation animation, DataInputStream stream) throws IOException {
        short layerCount = stream.readShort();
        this.layers = new Cell[layerCount][];

        int i;
        for(i = 0; i < layerCount; ++i) {
            this.layers[i] = new Cell[stream.readShort()];

            for(int j = 0; j < this.layers[i].length; ++j) {
                this.layers[i][j] = new Cell(animation, stream);
            }
        }

        this.viewport = new short[4];

        for(i = 0; i < 4; ++i) {
            this.viewport[i] = stream.readShort();
        }

        this.wrapAround = stream.readBoolean();
        this.flags = stream.readShort();
        short tileCount = stream.readShort();
        this.tileIndices = new short[tileCount];

        for(i = 0; i < tileCount; ++i) {
            this.tileIndices[i] = stream.readShort();
        }

        short attributeCount = stream.readShort();
        this.attributes = new short[attributeCount];

        for(i = 0; i < attributeCount; ++i) {
            this.attributes[i] = stream.readShort();
        }

    }
}
