// Stand-in for a minified media-library interface: a track selection.
package n0;

public interface t_2 {
}
