/*
 * One-method error reply, merged into MethodResult with the two-way callback.
 */
package app.result;

/** A method-channel result as the BLE controller uses it: only to refuse a command. */
public interface ResultCallback {
    void error(String code, String message, Object details);
}
