// Stand-in for a minified language-runtime interface: a two-argument function (a suspending block).
package w4;

public interface p_2 {
}
