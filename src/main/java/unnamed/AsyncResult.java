/*
 * Holds either a result value or an error, and each constructor sets only one of them.
 */
package unnamed;

public class AsyncResult<T> {
    public T value;
    public Exception error;

    public AsyncResult(T value) {
        this.value = value;
    }

    public AsyncResult(Exception error) {
        this.error = error;
    }
}
