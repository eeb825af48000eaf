// Stand-in for a library's task source, whose tasks keep their key only while it is active.
package tasks;

/** A source that is active or not. */
public final class TaskSource {
    public boolean active;

    public boolean isActive() {
        return active;
    }
}
