// Stand-in for a minified media-library class: one Vorbis comment, key=value.
package i1;

public final class a_2 {
    public final String key;
    public final String value;

    public a_2(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
