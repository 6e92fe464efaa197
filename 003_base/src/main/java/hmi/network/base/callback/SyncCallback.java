package hmi.network.base.callback;

import java.util.concurrent.CountDownLatch;

/**
 * Bridges an asynchronous call to a blocking one: pass it as the callback, then call
 * {@link #run()}. The outcome may arrive from any thread, before or after run() is entered, but
 * run() must not be called on the thread that is to deliver it (e.g. the Scheduler thread).
 */
public class SyncCallback<T> implements AsyncCallback<T> {

    private final CountDownLatch done = new CountDownLatch(1);
    private volatile T result;
    private volatile Exception failure;

    @Override
    public void onSuccess(T result) {
        this.result = result;
        done.countDown();
    }

    @Override
    public void onFailure(Exception caught) {
        this.failure = caught;
        done.countDown();
    }

    /** Blocks until a callback has arrived; rethrows the failure if it was onFailure. */
    public void run() throws Exception {
        done.await();
        if (failure != null) {
            throw failure;
        }
    }

    /** The value passed to onSuccess, or null before that. */
    public T getResult() {
        return result;
    }
}
