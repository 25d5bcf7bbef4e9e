// Stand-in for the ad SDK (not served by any registry): only what this project calls.
package network;

import android.content.Context;

import ads.video.loader.VideoAdCacheManager;

import java.io.IOException;
import java.lang.ref.WeakReference;

import util.HttpClient;

public abstract class BaseAdLoader {
    protected final WeakReference<Context> contextWeakReference;
    protected final VideoAdCacheManager cacheManager = new VideoAdCacheManager();
    protected long requestStartTime;

    public BaseAdLoader(Context context) {
        contextWeakReference = new WeakReference<>(context);
    }

    public abstract AdRequest.Builder<?> createRequest(int type, String spotId, String mediationName);

    protected <T> T requestAd(int type, String spotId, String mediationName, String adId,
                              HttpClient.ResponseParser<T> parser) throws IOException {
        requestStartTime = System.currentTimeMillis();
        return HttpClient.get(createRequest(type, spotId, mediationName).setAdId(adId).build().getUrl(), parser);
    }
}
