// Stand-in for the coroutine library's Symbol: a named marker object, compared by identity.
package coroutines;

public final class Symbol {
    public final String name;

    public Symbol(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "<" + name + ">";
    }
}
