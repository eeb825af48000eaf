// Stand-in for a media library's motion-photo description (presentation time, container items).
package extract;

import collect.RegularImmutableList;

public final class MotionPhotoDescription {
    public final long presentationTimestampUs;
    public final RegularImmutableList items;

    public MotionPhotoDescription(long presentationTimestampUs, RegularImmutableList items) {
        this.presentationTimestampUs = presentationTimestampUs;
        this.items = items;
    }
}
