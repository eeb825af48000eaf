// Stand-in for a minified coroutine-library class: a cache of three looked-up reflective methods (all null when unsupported).
package q4;

import java.lang.reflect.Method;

public final class f_2 {
    public final Method a;
    public final Method b;
    public final Method c;

    public f_2(Method a, Method b, Method c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }
}
