/*
 * Returns a new Object array of the given length, with every slot null.
 */
package util;

/** Backing arrays for the ordinal switch maps: one slot per case. */
public final class ArrayFactory {
    private ArrayFactory() {
    }

    public static Object[] create(int size) {
        return new Object[size];
    }
}
