package so.util;

/**
 * The Row is the interface while getting a value from map, array, buffer...
 */
public interface Row {
    /**
     * Columns can be reached by index or by name. getColumnIndex maps a name to its index.
     */
    public int getColumnCount();
    public String getColumnName(int columnIndex);
    public int getColumnIndex(String name);

    public Object get(int i);
    public Object get(String name);
}
