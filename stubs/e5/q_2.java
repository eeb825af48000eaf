// Stand-in for a minified coroutine-library interface: a handler of uncaught coroutine exceptions.
package e5;

public interface q_2 {
}
