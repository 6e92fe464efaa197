package hmi.network.sql_lite;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The CallStmt class holds the request of a call statement, e.g.
 * call '{"method": "a.b.set", "params": [1], "id": 1, "jsonrpc": "2.0"}', which is sent to the
 * device as written.
 */
public class CallStmt implements DMLStmt {

    private final String request;
    private final String statement;

    /**
     * The meta data is not needed: the request is not checked before it is sent.
     */
    CallStmt(final MetaData metaData, final SQLcall callNode, String statement) {
        this.request = ((SimpleNode) callNode.jjtGetChild(0)).jjtGetValue().toString();
        this.statement = statement;
    }

    /**
     * The request body, UTF-8 encoded in a new stream on every call, in the form the other
     * JSON-RPC request builders hand to the provider.
     */
    public ByteArrayOutputStream getStatement() {
        byte[] bytes = request.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream(bytes.length);
        out.write(bytes, 0, bytes.length);
        return out;
    }

    @Override
    public String toString() {
        return this.statement;
    }

}
