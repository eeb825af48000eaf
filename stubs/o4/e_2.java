// Stand-in for a minified language-runtime interface: a continuation (the rest of a suspended computation).
package o4;

public interface e_2 {
}
