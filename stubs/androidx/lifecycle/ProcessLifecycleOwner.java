// Stand-in for androidx's ProcessLifecycleOwner with its minified fields (a started, b resumed, c pause sent, d stop sent, f registry).
package androidx.lifecycle;

/** The app process's lifecycle: counts of started and resumed activities and the events already sent. */
public final class ProcessLifecycleOwner {
    public static final ProcessLifecycleOwner i = new ProcessLifecycleOwner();

    /** Started activities. */
    public int a;
    /** Resumed activities. */
    public int b;
    /** ON_PAUSE was sent. */
    public boolean c;
    /** ON_STOP was sent. */
    public boolean d;
    public final Lifecycle f = new Lifecycle();
}
