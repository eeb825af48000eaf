// Stand-in for a minified math-helper class: argument checks and overflow-checked addition.
package m4;

public final class f_2 {
    public static void C(String name, long value) {
        if (value < 0L) {
            throw new IllegalArgumentException(name + " (" + value + ") must be >= 0");
        }
    }

    public static int H(int a, int b) {
        long result = (long) a + b;
        if (result != (int) result) {
            throw new ArithmeticException("overflow: checkedAdd(" + a + ", " + b + ")");
        }
        return (int) result;
    }
}
