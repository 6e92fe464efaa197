package hmi.network.sql_lite;

/**
 * A statement built from one child of the parse tree's start node: a query ({@link SelectStmt}),
 * a data manipulation statement ({@link DMLStmt}) or a view definition ({@link ViewStmt}).
 */
public interface Statement {

}
