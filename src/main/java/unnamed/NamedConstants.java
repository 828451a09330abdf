package unnamed;

/**
 * A struct type made by DefineStruct_2: its name and its comma-separated field names, whose
 * positions are the array slots the fields use. Equal to its name string, so ObjectList.indexOf
 * finds it by name.
 */
public final class NamedConstants {
    public final String name;
    private final String[] fields;

    public NamedConstants(String name, String fields) {
        this.name = name;
        this.fields = RandomPool.splitString(fields, ",");
    }

    public final boolean equals(Object o) {
        // Compares the name with o, so a struct equals its name string but never another
        // NamedConstants.
        return name.equals(o);
    }

    // The field's slot, -1 when the struct has no such field.
    public final int getIndex(String field) {
        // The first match wins, so a repeated field name always gives its first slot.
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].equals(field)) {
                return i;
            }
        }
        return -1;
    }
}
