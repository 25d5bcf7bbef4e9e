// Stand-in for the ad SDK (not served by any registry): only what this project calls.
package exception;

import codes.NativeErrorCode;

public class NativeAdException extends Exception {
    public final NativeErrorCode code;

    public NativeAdException(NativeErrorCode code) {
        super(code.name());
        this.code = code;
    }
}
