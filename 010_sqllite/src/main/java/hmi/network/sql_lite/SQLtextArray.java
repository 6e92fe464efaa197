/*
 * Parse-tree node class that only passes both constructor forms on to SimpleNode.
 */
package hmi.network.sql_lite;

public class SQLtextArray extends SimpleNode {
  public SQLtextArray(int id) {
    super(id);
  }

  public SQLtextArray(SQLParser p, int id) {
    super(p, id);
  }


}
