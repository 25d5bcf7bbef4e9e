// Stand-in for the ad SDK (not served by any registry): only what this project calls.
package cache;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

public final class BitmapCache {
    private static final Map<String, Bitmap> cache = new HashMap<>();

    public static synchronized Bitmap get(String url) {
        return cache.get(url);
    }

    public static synchronized void put(String url, Bitmap bitmap) {
        cache.put(url, bitmap);
    }
}
