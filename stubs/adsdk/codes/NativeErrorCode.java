// Stand-in for the ad SDK (not served by any registry): only what this project calls.
package codes;

public enum NativeErrorCode {
    ERR_UNEXPECTED
}
