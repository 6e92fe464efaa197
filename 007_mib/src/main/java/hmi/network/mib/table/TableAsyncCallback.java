package hmi.network.mib.table;

/**
 * Completion callback of asynchronous table operations such as refresh and write.
 */
public interface TableAsyncCallback {

    void onSuccess();

    void onFailure(Exception exception);
}
