// Stand-in for a minified crypto-library class: a key template (key type URL and serialized parameters).
package y2;

public final class f_2 {
    public final String typeUrl;
    public final byte[] value;

    public f_2(String typeUrl, byte[] value) {
        this.typeUrl = typeUrl;
        this.value = value;
    }
}
