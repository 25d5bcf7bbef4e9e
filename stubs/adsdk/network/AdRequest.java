// Stand-in for the ad SDK (not served by any registry): only what this project calls.
package network;

import android.net.Uri;

public class AdRequest {
    private final String url;

    protected AdRequest(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    // The ad server's address is the setting "ad.endpoint".
    public static class Builder<T extends AdRequest> {
        private int type;
        private String spotId;
        private String mediationName;
        private String adId;

        public Builder<T> setType(int type) {
            this.type = type;
            return this;
        }

        public Builder<T> setSpotId(String spotId) {
            this.spotId = spotId;
            return this;
        }

        public Builder<T> setMediationName(String mediationName) {
            this.mediationName = mediationName;
            return this;
        }

        public Builder<T> setAdId(String adId) {
            this.adId = adId;
            return this;
        }

        public AdRequest build() {
            Uri.Builder uri = Uri.parse(System.getProperty("ad.endpoint", "https://ad-api.example/ad")).buildUpon()
                    .appendQueryParameter("type", String.valueOf(type))
                    .appendQueryParameter("spot", spotId);
            if (mediationName != null) uri.appendQueryParameter("mediation", mediationName);
            if (adId != null) uri.appendQueryParameter("ad", adId);
            return new AdRequest(uri.build().toString());
        }
    }
}
