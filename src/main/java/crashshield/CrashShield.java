package crashshield;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Records the classes whose code has thrown, so they can stop running instead of failing again.
 */
public final class CrashShield {
    private static final Set<Class<?>> crashed = Collections.synchronizedSet(new HashSet<>());

    private CrashShield() {}

    public static boolean isCrashing(Class<?> cls) {
        return crashed.contains(cls);
    }

    public static void handleThrowable(Throwable th, Class<?> cls) {
        th.printStackTrace();
        crashed.add(cls);
    }
}
