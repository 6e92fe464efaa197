package hmi.network.sql_lite;

/**
 * A column name with a value, as used to build the SET list of an update or the column and value
 * lists of an insert.
 */
public class Pair {

    private final String name;
    private final Object value;

    public Pair(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

}
