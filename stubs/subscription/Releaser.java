// Stand-in for a library's release handle: runs its release action when asked.
package subscription;

/** Runs action on release; the argument is the release reason (null from Task kind 6). */
public final class Releaser {
    public final Runnable action;

    public Releaser(Runnable action) {
        this.action = action;
    }

    public void release(Object arg) {
        action.run();
    }
}
