// Stand-in for a minified coroutine-library class that the code only creates and keeps (a shared lock object).
package g5;

public final class j_2 {
}
