// Stand-in for the ad SDK (not served by any registry): only what this project calls.
package util;

import android.util.Log;

public final class EventReporter {
    public static void report(String event, long value) {
        Log.d("AdSdk", event + ":" + value);
    }
}
