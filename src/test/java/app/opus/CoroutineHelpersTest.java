package app.opus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.todo.w_2;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoroutineHelpersTest {

    /** A context element that a child coroutine gets its own copy of. */
    static final class Copied extends o4.j_2 implements o4.c_2.Copyable {
        final String name;

        Copied(Object key, String name) {
            super(key);
            this.name = name;
        }

        @Override
        public o4.i_2 copyForChild() {
            return new Copied(key, name + "'");
        }
    }

    @Test
    public void contextsCombineByKey() {
        o4.j_2 a = new o4.j_2("A");
        o4.j_2 b = new o4.j_2("B");
        o4.j_2 a2 = new o4.j_2("A");
        o4.i_2 both = OpusWavUtil.foldContext(a, b);
        assertSame(a, both.h("A"));
        assertSame(b, both.h("B"));
        assertSame(a, OpusWavUtil.foldContext(a, o4.j_2.a));
        assertSame(a2, OpusWavUtil.foldContext(a, a2));

        // The default dispatcher joins a context without one; a context's own dispatcher stays.
        o4.i_2 context = OpusWavUtil.newCoroutineContext(new e5.r_2(a), b);
        assertSame(a, context.h("A"));
        assertSame(b, context.h("B"));
        assertSame(e5.y_2.a, context.h(w_2.x));
        e5.p_2 own = new e5.p_2();
        assertSame(own, OpusWavUtil.newCoroutineContext(new e5.r_2(a), own).h(w_2.x));
        // A copyable element of the scope is copied for the child unless the child brings its own.
        Copied scoped = new Copied("C", "scope");
        assertEquals("scope'", ((Copied) OpusWavUtil.newCoroutineContext(new e5.r_2(scoped), b).h("C")).name);
        assertEquals("child", ((Copied) OpusWavUtil.newCoroutineContext(new e5.r_2(scoped),
                new Copied("C", "child")).h("C")).name);
        assertEquals("mine'", ((Copied) OpusWavUtil.newCoroutineContext(new e5.r_2(a),
                new Copied("C", "mine")).h("C")).name);
    }

    @Test
    public void continuationsAreInterceptedAndReused() {
        e5.p_2 dispatcher = new e5.p_2();
        q4.c_2 impl = new q4.c_2(null, dispatcher);
        j5.i_2 dispatched = (j5.i_2) OpusWavUtil.intercepted(impl);
        assertSame(dispatcher, dispatched.dispatcher);
        assertSame(impl, dispatched.continuation);
        assertSame(dispatched, OpusWavUtil.intercepted(impl));
        q4.c_2 plain = new q4.c_2(null, new o4.j_2("A"));
        assertSame(plain, OpusWavUtil.intercepted(plain));

        assertEquals(1, OpusWavUtil.getCancellableContinuation(plain).mode);
        // Nothing to reuse: the slot is claimed and a reusable continuation is made.
        e5.e_2 fresh = OpusWavUtil.getCancellableContinuation(dispatched);
        assertEquals(2, fresh.mode);
        assertSame(j5.j_2.b, dispatched.reusable);
        // A parked continuation is claimed and reset.
        fresh.state = "done";
        fresh.decisionAndIndex = 0;
        dispatched.reusable = fresh;
        assertSame(fresh, OpusWavUtil.getCancellableContinuation(dispatched));
        assertSame(e5.b_2.a, fresh.state);
        assertEquals(536870911, fresh.decisionAndIndex);
        // One completed by a repeatable resume is detached instead.
        fresh.state = new e5.l_2("r", "token");
        dispatched.reusable = fresh;
        assertNotSame(fresh, OpusWavUtil.getCancellableContinuation(dispatched));
        assertTrue(fresh.detached);

        o4.e_2 completion = new q4.d_2(null);
        q4.a_2 started = (q4.a_2) OpusWavUtil.createCoroutine("receiver", completion, new q4.a_2(null, null));
        assertEquals("receiver", started.receiver);
        assertSame(completion, started.completion);
    }

    @Test
    public void uncaughtCoroutineExceptionsReachTheThreadHandler() {
        List<Throwable> reported = new ArrayList<>();
        Thread thread = Thread.currentThread();
        Thread.UncaughtExceptionHandler previous = thread.getUncaughtExceptionHandler();
        RuntimeException failingHandler = new RuntimeException("handler");
        f5.b_2 throwing = new f5.b_2() {
            @Override
            public void c(o4.i_2 context, Throwable exception) {
                throw failingHandler;
            }
        };
        thread.setUncaughtExceptionHandler((t, e) -> reported.add(e));
        j5.g_2.a_4.add(throwing);
        try {
            IllegalStateException error = new IllegalStateException("boom");
            OpusWavUtil.handleCoroutineException(new o4.j_2("A"), error);
            assertEquals(2, reported.size());
            assertSame(failingHandler, reported.get(0).getCause());
            assertSame(error, reported.get(0).getSuppressed()[0]);
            assertSame(error, reported.get(1));
            assertTrue(error.getSuppressed()[0] instanceof j5.h_2);
        } finally {
            j5.g_2.a_4.remove(throwing);
            thread.setUncaughtExceptionHandler(previous);
        }
    }
}
