// Stand-in for the ad SDK (not served by any registry): only what this project calls.
package exception;

import errors.VideoError;

public class AdLoadException extends Exception {
    public final VideoError error;

    public AdLoadException(VideoError error) {
        super(error.name());
        this.error = error;
    }
}
