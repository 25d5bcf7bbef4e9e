// Stand-in for the ad SDK (not served by any registry): only what this project calls.
package ads.video.loader;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import model.VideoAd;
import util.HttpClient;

public class VideoAdCacheManager {
    // The stand-in holds nothing for an ad beyond its cache folder.
    public static void release(VideoAd ad) {
    }

    private static File newFolder(VideoAd ad, Context context) {
        File dir = new File(context.getCacheDir(), "ads/" + UUID.randomUUID());
        dir.mkdirs();
        ad.cacheDirectoryPath = dir.getPath();
        return dir;
    }

    public <T extends VideoAd> T cacheResources(T ad, Context context) {
        newFolder(ad, context);
        return ad;
    }

    public <T extends VideoAd> T cacheVideo(T ad, Context context) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(newFolder(ad, context), "video"))) {
            out.write(HttpClient.download(ad.videoUrl));
        }
        return ad;
    }

    public void clearDirectory(String path) {
        File[] files = new File(path).listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) clearDirectory(f.getPath());
                f.delete();
            }
        }
        new File(path).delete();
    }
}
