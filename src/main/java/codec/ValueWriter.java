/*
 * Writes object, long and int values under a FieldKey, returning the writer for chaining.
 */
package codec;

import java.io.IOException;

public interface ValueWriter {
    ValueWriter writeObject(FieldKey key, Object value) throws IOException;
    ValueWriter writeLong(FieldKey key, long value) throws IOException;
    ValueWriter writeInt(FieldKey key, int value) throws IOException;
}
