// Stand-in for the ad SDK (not served by any registry): only what this project calls.
package errors;

public enum VideoError {
    FAILED_AD_DOWNLOAD
}
