package hmi.network.base.callback;

/** Receives the outcome of an asynchronous call: exactly one of the two methods is called. */
public interface AsyncCallback<T> {

    void onSuccess(T result);

    void onFailure(Exception caught);
}
