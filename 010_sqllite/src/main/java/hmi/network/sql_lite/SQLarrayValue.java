/*
 * Parse-tree node class that only passes both constructor forms on to SimpleNode.
 */
package hmi.network.sql_lite;

public class SQLarrayValue extends SimpleNode {
  public SQLarrayValue(int id) {
    super(id);
  }

  public SQLarrayValue(SQLParser p, int id) {
    super(p, id);
  }


}
