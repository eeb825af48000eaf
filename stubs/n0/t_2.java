// Stand-in for a minified media-library interface: a track selection.
package n0;

public interface t_2 {
    /** Whether the track at index is excluded at nowMs. */
    boolean p(long nowMs, int index);
}
