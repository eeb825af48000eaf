// Stand-in for a media library's APIC frame: an attached-picture metadata frame.
package metadata;

public final class ApicFrame extends Id3Frame {
    public final String mimeType;
    public final String description;
    public final int pictureType;
    public final byte[] data;

    public ApicFrame(String mimeType, String description, int pictureType, byte[] data) {
        super("APIC");
        this.mimeType = mimeType;
        this.description = description;
        this.pictureType = pictureType;
        this.data = data;
    }
}
