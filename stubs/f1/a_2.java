// Stand-in for a minified media-library class: an attached-picture metadata frame.
package f1;

public final class a_2 extends j_2 {
    public final String mimeType;
    public final String description;
    public final int pictureType;
    public final byte[] data;

    public a_2(String mimeType, String description, int pictureType, byte[] data) {
        super("APIC");
        this.mimeType = mimeType;
        this.description = description;
        this.pictureType = pictureType;
        this.data = data;
    }
}
