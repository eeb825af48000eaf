/*
 * Success-or-error reply; MethodResult combines it with app.result.ResultCallback.
 */
package app.channel;

/** A method-channel result: exactly one of success or error answers a call. */
public interface ResultCallback {
    void success(Object result);

    void error(String code, String message, Object details);
}
