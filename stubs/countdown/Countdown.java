// Stand-in for a library's lock-guarded countdown that completes at zero and fails below it.
package countdown;

/** Counts pending parts under lock; Task kind 7 counts down and finishes it. */
public final class Countdown {
    public final Object lock = new Object();
    public boolean finished;
    public long pending;
    /** The failure, when it ended by fail(..). */
    public Exception error;

    public Countdown(long pending) {
        this.pending = pending;
    }

    /** Ends successfully; callers hold lock. */
    public void complete() {
        finished = true;
    }

    /** Ends with error; callers hold lock. */
    public void fail(Exception error) {
        this.error = error;
        finished = true;
    }
}
