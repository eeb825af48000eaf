// Stand-in for a UI library's snapshot of what a screen shows.
package screen;

/** One state of a Screen, as actions refer to it. */
public final class Snapshot {
}
