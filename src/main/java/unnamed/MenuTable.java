package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

/**
 * The table built-ins: loadTable reads a text resource of comma-separated fields, one row a line,
 * into a numbered slot; getItem copies a row's fields into a script list, all of them or only the
 * listed columns, as strings or as numbers.
 */
public final class MenuTable {
    /**
     * Tables by slot number; loading into a used slot replaces its rows.
     */
    private static Hashtable tables = new Hashtable();

    /** loadTable */
    public static void loadTable(int slot, String name) {
        try {
            DataInputStream in = RandomPool.openResource(name);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (int b; (b = in.read()) >= 0; ) {
                bytes.write(b);
            }
            in.close();
            // The bytes are collected first so the whole text decodes as UTF-8. Splitting on "\n"
            // leaves any "\r", which trim drops.
            String[] lines = RandomPool.splitString(new String(bytes.toByteArray(), "UTF-8"), "\n");
            String[][] rows = new String[lines.length][];
            for (int i = 0; i < lines.length; i++) {
                rows[i] = RandomPool.splitString(lines[i].trim(), ",");
            }
            tables.put(new Integer(slot), rows);
        } catch (Exception e) {
            // Any failure, from a missing resource to a bad encoding, is reported as this one
            // ScriptException.
            throw new ScriptException("Don't load table " + name);
        }
    }

    /** getItem_4: every field of the row. */
    public static void getItem(int slot, int row, ObjectList out, boolean numbers) {
        // A slot never loaded, or a row out of range, fails with an exception.
        String[] fields = ((String[][])tables.get(new Integer(slot)))[row];
        // out is emptied first, so its old contents never mix with the row.
        out.clear();
        for (int i = 0; i < fields.length; i++) {
            out.add(field(fields[i], numbers));
        }
    }

    /** getItem_5: the row's fields at the listed column numbers, in the order listed. */
    public static void getItem(int slot, int row, ObjectList columns, ObjectList out, boolean numbers) {
        String[] fields = ((String[][])tables.get(new Integer(slot)))[row];
        out.clear();
        for (int i = 0; i < columns.count; i++) {
            // Column numbers are zero-based indexes into the row's fields; a column past the end
            // throws.
            out.add(field(fields[((Value)columns.elements[i]).getInt()], numbers));
        }
    }

    private static Value field(String text, boolean numbers) {
        // Every field keeps its text, and numbers also sets an int, so "12" gives both "12" and
        // 12. A field that is not a number then throws NumberFormatException.
        Value value = new Value(text.trim());
        if (numbers) {
            value.setInt(Integer.parseInt(text.trim()));
        }
        return value;
    }
}
