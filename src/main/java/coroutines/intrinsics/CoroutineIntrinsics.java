/*
 * Public static facade over CoroutineImpl's coroutine helpers and the suspension marker. Each
 * method passes its arguments on unchanged and returns the delegate's result, so all behaviour
 * comes from CoroutineImpl and CoroutineBase.
 */
package coroutines.intrinsics;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class CoroutineIntrinsics extends CoroutineBase {
    public static Continuation intercepted(Function1 block, Continuation completion) {
        return CoroutineImpl.intercepted(block,completion);
    }

    public static Continuation createCoroutine(
            Function2 block,
            Object receiver,
            Continuation completion)
    {
        return CoroutineImpl.createCoroutine(block,receiver,completion);
    }

    public static Continuation probeCoroutine(Continuation completion) {
        return CoroutineImpl.probeCoroutine(completion);
    }

    /**
     * Declared again here so the public class offers the marker directly; it returns the same
     * object that CoroutineBase supplies.
     */
    public static Object getCoroutineSuspended() {
        return CoroutineBase.getCoroutineSuspended();
    }
}
