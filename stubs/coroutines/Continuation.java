// Stand-in for the language runtime's Continuation interface: the rest of a suspended computation.
package coroutines;

/**
 * Empty here; Kotlin's Continuation declares context and resumeWith.
 */
public interface Continuation {
}
