// Stand-in for a media library's motion-photo description (presentation time, container items).
package extract;

import t2.e1_2;

public final class MotionPhotoDescription {
    public final long presentationTimestampUs;
    public final e1_2 items;

    public MotionPhotoDescription(long presentationTimestampUs, e1_2 items) {
        this.presentationTimestampUs = presentationTimestampUs;
        this.items = items;
    }
}
