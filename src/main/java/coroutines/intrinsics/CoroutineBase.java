/*
 * Package-private base that returns Kotlin's COROUTINE_SUSPENDED marker, the value a suspending
 * function returns when it has suspended rather than finished.
 */
package coroutines.intrinsics;

import kotlin.coroutines.intrinsics.CoroutineSingletons;

class CoroutineBase extends CoroutineImpl {
    public static Object getCoroutineSuspended() {
        return CoroutineSingletons.COROUTINE_SUSPENDED;
    }
}
