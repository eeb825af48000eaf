// Stand-in for a coroutine-library object that the code only creates and keeps (a shared lock object).
package coroutines;

public final class SharedLock {
}
