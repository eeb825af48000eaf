// Stand-in for a minified coroutine-library class: a named marker object, compared by identity.
package s2;

public final class g_2 {
    public final String name;

    public g_2(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "<" + name + ">";
    }
}
