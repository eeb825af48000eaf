// Stand-in for a crypto library's key template (key type URL and serialized parameters).
package crypto;

public final class KeyTemplate {
    public final String typeUrl;
    public final byte[] value;

    public KeyTemplate(String typeUrl, byte[] value) {
        this.typeUrl = typeUrl;
        this.value = value;
    }
}
