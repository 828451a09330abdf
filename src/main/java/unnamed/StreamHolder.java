/*
 * Holds a byte-array stream and a data stream. close shuts the data stream, clears both references
 * unless closing throws, ignores any error and then requests garbage collection.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;


public final class StreamHolder {
    public ByteArrayInputStream byteStream;
    public DataInputStream dataStream;

    public final void close() {
        try {
            if (this.dataStream != null) {
                this.dataStream.close();
            }

            this.dataStream = null;
            this.byteStream = null;
        } catch (Exception e) {
        }

        System.gc();
    }
}
