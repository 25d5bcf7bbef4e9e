// Stand-in for the ad SDK (not served by any registry): only what this project calls.
package model;

public class NativeAd extends Ad {
    public String imageUrl;
}
