// Stand-in for the ad SDK (not served by any registry): only what this project calls.
package util;

import android.util.Log;

public final class Logger {
    public static void log(String message) {
        Log.d("AdSdk", message);
    }
}
