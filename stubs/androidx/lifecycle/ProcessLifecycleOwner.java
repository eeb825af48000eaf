// Stand-in for androidx's ProcessLifecycleOwner: its activity counts, the events already sent and its registry.
package androidx.lifecycle;

/** The app process's lifecycle: counts of started and resumed activities and the events already sent. */
public final class ProcessLifecycleOwner {
    public int startedCounter;
    public int resumedCounter;
    public boolean pauseSent;
    public boolean stopSent;
    public final LifecycleRegistry registry = new LifecycleRegistry();
}
