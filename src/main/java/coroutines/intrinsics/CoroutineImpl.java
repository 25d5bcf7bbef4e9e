package coroutines.intrinsics;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.DebugProbesKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * Builds coroutines from suspend blocks through Kotlin's own intrinsics.
 */
class CoroutineImpl {
    /**
     * A coroutine that runs block when resumed, dispatched by the completion's interceptor.
     */
    @SuppressWarnings("unchecked")
    static Continuation intercepted(Function1 block, Continuation completion) {
        return IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted(block, completion));
    }

    @SuppressWarnings("unchecked")
    static Continuation createCoroutine(Function2 block, Object receiver, Continuation completion) {
        return IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted(block, receiver, completion));
    }

    /**
     * Reports the new coroutine to the debug probes, which hand back the completion.
     */
    @SuppressWarnings("unchecked")
    static Continuation probeCoroutine(Continuation completion) {
        return DebugProbesKt.probeCoroutineCreated(completion);
    }
}
