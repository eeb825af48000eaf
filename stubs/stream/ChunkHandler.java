// Stand-in for a streaming player's chunk handler, holding its StreamContext.
package stream;

import base.Holder;

/** Handles chunks; holder holds the StreamContext. */
public final class ChunkHandler {
    public final Holder holder;

    public ChunkHandler(Holder holder) {
        this.holder = holder;
    }
}
