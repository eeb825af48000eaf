// Stand-in for a window-layout library's relay that hands new layout information to a consumer.
package layout;

import java.util.function.Consumer;

import display.LayoutInfo;

/** Passes each new LayoutInfo to its consumer (DispatchTask kind 13). */
public final class LayoutRelay {
    public final Consumer<LayoutInfo> consumer;

    public LayoutRelay(Consumer<LayoutInfo> consumer) {
        this.consumer = consumer;
    }
}
