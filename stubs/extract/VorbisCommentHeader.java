// Stand-in for a media library's Vorbis comment header (vendor, comments, bytes consumed).
package extract;

public final class VorbisCommentHeader {
    public final String vendor;
    public final String[] comments;
    public final int length;

    public VorbisCommentHeader(String vendor, String[] comments, int length) {
        this.vendor = vendor;
        this.comments = comments;
        this.length = length;
    }
}
