// Stand-in for the ad SDK (not served by any registry): only what this project calls.
package util;

import android.util.Log;

import errors.ErrorCode;

public final class SdkLog {
    public static void logError(ErrorCode code, Throwable throwable) {
        Log.e("AdSdk", code.name(), throwable);
    }
}
