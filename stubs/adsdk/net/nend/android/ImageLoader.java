// Stand-in for the ad SDK (not served by any registry): only what this project calls.
package net.nend.android;

import android.graphics.Bitmap;

public final class ImageLoader {
    public interface Callback {
        void onSuccess(Bitmap bitmap);

        void onFailure(Exception e);
    }
}
