// Stand-in for the host platform's kd.bos.algo.RowMeta: the fields of a DataSet (names looked up ignoring case).
package kd.bos.algo;

public class RowMeta {
    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields;
    }

    public Field[] getFields() { return fields; }
    public int getFieldCount() { return fields.length; }
    public Field getField(int index) { return fields[index]; }

    public Field getField(String name) {
        return fields[getFieldIndex(name)];
    }

    /** The named field; a missing one raises only when asked to, else gives null. */
    public Field getField(String name, boolean throwIfMissing) {
        int i = indexOf(name);
        return i >= 0 || throwIfMissing ? getField(name) : null;
    }

    public int getFieldIndex(String name) {
        int i = indexOf(name);
        if (i < 0) throw new IllegalArgumentException("no field " + name + " in data set");
        return i;
    }

    public int indexOf(String name) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equalsIgnoreCase(name)) return i;
        }
        return -1;
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) names[i] = fields[i].getName();
        return names;
    }
}
