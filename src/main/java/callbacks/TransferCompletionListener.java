/*
 * Single-method listener that receives an untyped completion value.
 */
package callbacks;

/** Takes a completion value. */
public interface TransferCompletionListener {
    void acceptObject(Object obj);
}
