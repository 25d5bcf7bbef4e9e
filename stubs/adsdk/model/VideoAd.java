// Stand-in for the ad SDK (not served by any registry): only what this project calls.
package model;

public class VideoAd extends Ad {
    public String videoUrl;
    public String cacheDirectoryPath;
}
