// Stand-in for a media library's metadata: a list of entries (comments, pictures) read from a stream.
package metadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Metadata {
    public final List<Object> entries;

    public Metadata(List entries) {
        this.entries = Collections.unmodifiableList(new ArrayList<Object>(entries));
    }
}
