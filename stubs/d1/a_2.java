// Stand-in for a minified media-library class: a picture from a FLAC-style picture block.
package d1;

import u.u_2;

public final class a_2 {
    public final int pictureType;
    public final String mimeType;
    public final String description;
    public final int width;
    public final int height;
    public final int depth;
    public final int colors;
    public final byte[] data;

    public a_2(int pictureType, String mimeType, String description, int width, int height, int depth, int colors,
            byte[] data) {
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
    public static a_2 d(u_2 data) {
        int pictureType = data.f();
        String mimeType = data.s(data.f());
        String description = data.s(data.f());
        int width = data.f();
        int height = data.f();
        int depth = data.f();
        int colors = data.f();
        byte[] picture = new byte[data.f()];
        data.d(0, picture.length, picture);
        return new a_2(pictureType, mimeType, description, width, height, depth, colors, picture);
    }
}
