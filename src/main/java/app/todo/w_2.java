package app.todo;

/**
 * Holds the context key under which a coroutine context keeps its continuation interceptor.
 */
public final class w_2 {
    public static final Object x = new s2.g_2("ContinuationInterceptor");
}
