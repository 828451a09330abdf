package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

/**
 * The data and record built-ins: scripts keep named values (getData, setData, delData) that are
 * saved to and loaded from the record store of the selected name (saveRecord, loadRecord,
 * selectRecord).
 */
public final class SystemCommands {
    /**
     * loadRecord replaces this table whole rather than merging into it.
     */
    private static Hashtable data = new Hashtable();
    private static String recordName = "save";

    /** getData: the value, or null when none is kept under that name. */
    public static Value getData(String name) {
        return (Value)data.get(name);
    }

    /** setData */
    public static void setData(String name, Value value) {
        data.put(name, new Value(value));
    }

    /** delData */
    public static void deleteData(String name) {
        data.remove(name);
    }

    /** selectRecord: the record store that saveRecord and loadRecord use; gives the one used before. */
    public static String selectRecord(String name) {
        String previous = recordName;
        recordName = name;
        return previous;
    }

    /**
     * saveRecord: writes every value (numbers, booleans, strings and lists of them; other values
     * as null) into record 1 of the selected store; gives the bytes written, 0 if it failed.
     */
    public static int saveRecord() {
        try {
            ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytesOut);
            // The entry count comes first; loadRecord reads exactly that many name and value pairs
            // after it.
            out.writeShort(data.size());
            for (Enumeration names = data.keys(); names.hasMoreElements(); ) {
                String name = (String)names.nextElement();
                out.writeUTF(name);
                writeValue(out, (Value)data.get(name));
            }
            byte[] bytes = bytesOut.toByteArray();
            RecordStore store = RecordStore.openRecordStore(recordName, true);
            // A new store gets its first record through addRecord, which is record 1; later saves
            // overwrite record 1.
            if (store.getNumRecords() == 0) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(1, bytes, 0, bytes.length);
            }
            store.closeRecordStore();
            return bytes.length;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * loadRecord: replaces the values with those saved in the selected store; gives the store's
     * name, or "" (values unchanged) when nothing was saved there.
     */
    public static String loadRecord() {
        try {
            // false: a store that does not exist throws, and the catch gives "".
            RecordStore store = RecordStore.openRecordStore(recordName, false);
            byte[] bytes = store.getRecord(1);
            store.closeRecordStore();
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
            // Read into a fresh table, so a failure part way leaves the old values in place.
            Hashtable loaded = new Hashtable();
            for (int n = in.readShort(); n > 0; n--) {
                String name = in.readUTF();
                loaded.put(name, readValue(in));
            }
            data = loaded;
            return recordName;
        } catch (Exception e) {
            return "";
        }
    }

    /** Ends the game at once. */
    public static void quit() {
        Engine.getMIDlet().notifyDestroyed();
    }

    private static void writeValue(DataOutputStream out, Value value) throws IOException {
        int type = value.getType();
        // Types other than 1, 2, 3 and 5 are written as type 0 with no payload after the type
        // byte.
        if (type != 1 && type != 2 && type != 3 && type != 5) {
            type = 0;
        }
        out.writeByte(type);
        // Type 1 and type 2 share the int payload; readValue turns type 1 back into a boolean by
        // whether it is nonzero.
        if (type == 1 || type == 2) {
            out.writeInt(value.getInt());
        } else if (type == 3) {
            out.writeUTF(value.getString());
        } else if (type == 5) {
            ObjectList list = value.getArray();
            // The element count is written before the elements, so readValue knows how many to
            // read.
            out.writeShort(list.count);
            for (int i = 0; i < list.count; i++) {
                // Each element is written recursively with its own type byte, so lists may hold
                // lists.
                writeValue(out, (Value)list.elements[i]);
            }
        }
    }

    private static Value readValue(DataInputStream in) throws IOException {
        // Type bytes other than 1, 2, 3 and 5 return this value as made here and read no payload.
        Value value = new Value((byte)0);
        int type = in.readByte();
        if (type == 1) {
            value.setBoolean(in.readInt() != 0);
        } else if (type == 2) {
            value.setInt(in.readInt());
        } else if (type == 3) {
            value.setString(in.readUTF());
        } else if (type == 5) {
            ObjectList list = new ObjectList();
            for (int n = in.readShort(); n > 0; n--) {
                list.add(readValue(in));
            }
            value.setArray(list);
        }
        return value;
    }
}
