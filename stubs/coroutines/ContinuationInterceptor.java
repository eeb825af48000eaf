// Stand-in for the language runtime's ContinuationInterceptor interface, kept in a context under KEY.
package coroutines;

/**
 * Kotlin's interface also declares interceptContinuation; here only the key.
 */
public interface ContinuationInterceptor {
    /** The context key under which a context keeps its continuation interceptor. */
    Object KEY = new Symbol("ContinuationInterceptor");
}
