/*
 * Checks through Kotlin's Continuation interface that a coroutine built by CoroutineIntrinsics
 * runs its block only when resumed and hands the block's result to the completion continuation. It
 * also checks that a block which suspends finishes later, when its saved continuation is resumed.
 * Finally it checks that probeCoroutine gives back the completion it is passed and that the
 * suspension marker is Kotlin's own COROUTINE_SUSPENDED object.
 */
package coroutines.intrinsics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import org.junit.Test;

public class CoroutineIntrinsicsTest {

    /**
     * Completion continuation that keeps the last value passed to resumeWith, so null means the
     * coroutine has not finished yet. Kotlin's Result is an inline class, so from Java a success
     * arrives as the bare value and the asserts compare it directly.
     */
    static class Completion implements Continuation<Object> {
        Object result;

        @Override
        public CoroutineContext getContext() {
            return EmptyCoroutineContext.INSTANCE;
        }

        @Override
        public void resumeWith(Object result) {
            this.result = result;
        }
    }

    @Test
    public void builtCoroutinesRunTheirBlockWhenResumed() {
        Completion done = new Completion();
        Continuation<Unit> c = CoroutineIntrinsics.createCoroutine((receiver, cont) -> receiver + "!", "hi", done);
        // Creating the coroutine must not run the block, so nothing has reached the completion
        // before the first resume.
        assertEquals(null, done.result);
        // Resuming with Unit starts the block with receiver "hi", and the block's return value
        // "hi!" goes straight to the completion.
        c.resumeWith(Unit.INSTANCE);
        assertEquals("hi!", done.result);

        // a block that suspends finishes when its continuation is resumed
        Completion later = new Completion();
        Continuation<?>[] suspended = new Continuation<?>[1];
        // The block receives the coroutine's continuation and keeps it in suspended[0], because
        // resuming that continuation is the only way this coroutine can finish.
        CoroutineIntrinsics.intercepted(cont -> {
            suspended[0] = (Continuation<?>) cont;
            // Returning the suspension marker means the block has not finished, so the completion
            // is not called yet.
            return CoroutineIntrinsics.getCoroutineSuspended();
        }, later).resumeWith(Unit.INSTANCE);
        assertEquals(null, later.result);
        ((Continuation<Object>) suspended[0]).resumeWith(42);
        assertEquals(42, later.result);
    }

    @Test
    public void probeAndMarker() {
        Completion done = new Completion();
        // The probe must hand back the very object it is given, not a wrapper around it.
        assertSame(done, CoroutineIntrinsics.probeCoroutine(done));
        assertSame(IntrinsicsKt.getCOROUTINE_SUSPENDED(), CoroutineIntrinsics.getCoroutineSuspended());
    }
}
