// Stand-in for a minified media-library class: a motion-photo description (presentation time, container items).
package k0;

import t2.e1_2;

public final class g1_2 {
    public final long presentationTimestampUs;
    public final e1_2 items;

    public g1_2(long presentationTimestampUs, e1_2 items) {
        this.presentationTimestampUs = presentationTimestampUs;
        this.items = items;
    }
}
