// Stand-in for a media library's text information frame: a metadata frame of text values (id, values).
package metadata;

import collect.ImmutableList;

public final class TextInformationFrame extends Id3Frame {
    public final String description;
    public final ImmutableList<String> values;

    public TextInformationFrame(String id, String description, ImmutableList<String> values) {
        super(id);
        this.description = description;
        this.values = values;
    }
}
