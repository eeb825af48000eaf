// Stand-in for a media library's ID3 frame: the base of the metadata frames, named by a frame id.
package metadata;

public abstract class Id3Frame {
    public final String id;

    protected Id3Frame(String id) {
        this.id = id;
    }
}
