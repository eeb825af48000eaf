// Stand-in for a minified media-library class: a metadata list (comments, pictures) read from a stream.
package r;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class q0_2 {
    public final List<Object> entries;

    public q0_2(List entries) {
        this.entries = Collections.unmodifiableList(new ArrayList<Object>(entries));
    }
}
