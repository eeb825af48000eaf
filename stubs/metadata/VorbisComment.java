// Stand-in for a media library's Vorbis comment: one comment, key=value.
package metadata;

public final class VorbisComment {
    public final String key;
    public final String value;

    public VorbisComment(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
