// Stand-in for a minified coroutine-library class: the installed coroutine exception handlers (a_4).
package j5;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class g_2 {
    public static final List<coroutines.CoroutineExceptionHandler> a_4 = new CopyOnWriteArrayList<>(List.of(new f5.b_2()));
}
