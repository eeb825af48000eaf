// Stand-in for a minified media-library class: the base of the metadata frames, named by a frame id.
package f1;

public abstract class j_2 {
    public final String id;

    protected j_2(String id) {
        this.id = id;
    }
}
