// Stand-in for a library relay that hands batches of items to its target.
package batch;

import java.util.List;

/** Passes each list it is given on to its target (DispatchTask's default kind). */
public final class ListRelay {
    public interface Target {
        void deliver(List items);
    }

    public final Target target;

    public ListRelay(Target target) {
        this.target = target;
    }
}
