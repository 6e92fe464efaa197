/*
 * Parse-tree node class that only passes both of its constructor forms on to SimpleNode.
 */
package hmi.network.sql_lite;

public class SQLtoLong_function extends SimpleNode {
    public SQLtoLong_function(int id) {
        super(id);
    }

    public SQLtoLong_function(SQLParser p, int id) {
        super(p, id);
    }


}
