// Stand-in for the ad SDK (not served by any registry): only what this project calls.
package util;

public final class Downloader {
    public interface Request<T> {
        T makeResponse(byte[] bytes);

        String getRequestUrl();
    }
}
