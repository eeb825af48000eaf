// Stand-in for a minified media-library class: a Vorbis comment header (vendor, comments, bytes consumed).
package z;

public final class c0_2 {
    public final String vendor;
    public final String[] comments;
    public final int length;

    public c0_2(String vendor, String[] comments, int length) {
        this.vendor = vendor;
        this.comments = comments;
        this.length = length;
    }
}
