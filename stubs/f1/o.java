// Stand-in for a minified media-library class: a text-information metadata frame (id, values).
package f1;

import t2.k0_2;

public final class o extends j_2 {
    public final String description;
    public final k0_2<String> values;

    public o(String id, String description, k0_2<String> values) {
        super(id);
        this.description = description;
        this.values = values;
    }
}
