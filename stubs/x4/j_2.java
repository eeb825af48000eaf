// Stand-in for a minified language-runtime class: a mutable reference that a lambda can update.
package x4;

public final class j_2 {
    public Object a;
}
