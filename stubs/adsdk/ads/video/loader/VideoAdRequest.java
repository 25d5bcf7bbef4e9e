// Stand-in for the ad SDK (not served by any registry): only what this project calls.
package ads.video.loader;

import network.AdRequest;

public class VideoAdRequest extends AdRequest {
    protected VideoAdRequest(String url) {
        super(url);
    }

    public static class Builder extends AdRequest.Builder<VideoAdRequest> {
    }
}
