// Stand-in for a minified media-library class: the checked exception for a failed state check.
package u;

public class f_2 extends Exception {
    public f_2(String message) {
        super(message);
    }
}
