// Stand-in for a media library's picture frame: a picture from a FLAC-style picture block.
package metadata;

import util.ParsableByteArray;

public final class PictureFrame {
    public final int pictureType;
    public final String mimeType;
    public final String description;
    public final int width;
    public final int height;
    public final int depth;
    public final int colors;
    public final byte[] data;

    public PictureFrame(int pictureType, String mimeType, String description, int width, int height, int depth,
            int colors, byte[] data) {
        this.pictureType = pictureType;
        this.mimeType = mimeType;
        this.description = description;
        this.width = width;
        this.height = height;
        this.depth = depth;
        this.colors = colors;
        this.data = data;
    }

    /**
     * Big-endian block: type, mime length and mime, description length and description, width,
     * height, depth, colours, data length and data.
     */
    public static PictureFrame fromPictureBlock(ParsableByteArray data) {
        int pictureType = data.readInt();
        String mimeType = data.readString(data.readInt());
        String description = data.readString(data.readInt());
        int width = data.readInt();
        int height = data.readInt();
        int depth = data.readInt();
        int colors = data.readInt();
        byte[] picture = new byte[data.readInt()];
        data.readBytes(0, picture.length, picture);
        return new PictureFrame(pictureType, mimeType, description, width, height, depth, colors, picture);
    }
}
