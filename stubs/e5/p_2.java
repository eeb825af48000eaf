// Stand-in for a minified coroutine-library class: a coroutine dispatcher, a context element under app.todo.w_2.x.
package e5;

import app.todo.w_2;

public class p_2 extends o4.j_2 implements o4.f_2 {
    public p_2() {
        super(w_2.x);
    }
}
