// Stand-in for a minified language-runtime interface: a continuation interceptor, kept in a context under app.todo.w_2.x.
package o4;

public interface f_2 {
}
