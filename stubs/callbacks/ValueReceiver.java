// Stand-in for a library callback that receives one value.
package callbacks;

/** Keeps the value it received last. */
public final class ValueReceiver {
    public Object value;

    public void receive(Object value) {
        this.value = value;
    }
}
