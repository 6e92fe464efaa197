package hmi.network.sql_lite;

/**
 * A statement that changes data: update, insert into, delete from or call. Its toString() gives
 * the statement text.
 */
public interface DMLStmt extends Statement {

}
