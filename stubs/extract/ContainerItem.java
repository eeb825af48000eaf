// Stand-in for a media library's motion-photo container item (mime, length, padding).
package extract;

public final class ContainerItem {
    public final String mime;
    public final long length;
    public final long padding;

    public ContainerItem(String mime, long length, long padding) {
        this.mime = mime;
        this.length = length;
        this.padding = padding;
    }
}
