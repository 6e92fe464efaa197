/*
 * Parse-tree node class that only passes both constructor forms on to SimpleNode.
 */
package hmi.network.sql_lite;

public class SQLsingle_identifier2 extends SimpleNode {
  public SQLsingle_identifier2(int id) {
    super(id);
  }

  public SQLsingle_identifier2(SQLParser p, int id) {
    super(p, id);
  }


}
