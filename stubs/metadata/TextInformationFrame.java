// Stand-in for a media library's text information frame: a metadata frame of text values (id, values).
package metadata;

import t2.k0_2;

public final class TextInformationFrame extends Id3Frame {
    public final String description;
    public final k0_2<String> values;

    public TextInformationFrame(String id, String description, k0_2<String> values) {
        super(id);
        this.description = description;
        this.values = values;
    }
}
