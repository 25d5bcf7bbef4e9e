// Stand-in for the ad SDK (not served by any registry): only what this project calls.
package util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.concurrent.Callable;

public final class ImageDownloader implements Callable<Bitmap> {
    private final String url;

    private ImageDownloader(String url) {
        this.url = url;
    }

    public static ImageDownloader create(String url) {
        return new ImageDownloader(url);
    }

    // null when the body is no image
    @Override
    public Bitmap call() throws Exception {
        byte[] body = HttpClient.download(url);
        return BitmapFactory.decodeByteArray(body, 0, body.length);
    }
}
