// Stand-in for a language runtime's single "no value" object.
package runtime;

/** The one value meaning "nothing". */
public final class Empty {
    public static final Empty VALUE = new Empty();

    private Empty() {
    }
}
