package hmi.network.sql_lite;

/**
 * The ViewStmt class wraps the AST of a create view statement.
 *
 */
class ViewStmt implements Statement {

    private final SQLcreateView root;

    ViewStmt(final SQLcreateView sqLcreateView) {
        this.root = sqLcreateView;
    }

    SQLcreateView getRoot() {
        return this.root;
    }

}
