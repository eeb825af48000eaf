// Stand-in for a minified media-library class: one item of a motion-photo container (mime, length, padding).
package z0;

public final class b_2 {
    public final String mime;
    public final long length;
    public final long padding;

    public b_2(String mime, long length, long padding) {
        this.mime = mime;
        this.length = length;
        this.padding = padding;
    }
}
