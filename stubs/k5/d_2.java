// Stand-in for a minified coroutine-library class: the default dispatcher.
package k5;

public class d_2 extends e5.p_2 {
}
