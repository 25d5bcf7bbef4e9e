/*
 * Tests the native image loader and the video ad loader against a MockWebServer that is started
 * before each test and shut down after it. Downloads go through NativeAdLoader.downloadImage with
 * a Result callback, which records the value and whether it arrived on the main looper;
 * TestHost.until polls for that value. A Loader subclass reaches VideoAdLoader's members: store
 * sets the load job, and fetch runs fetchAd to completion inside runBlocking. The tests cover
 * request building, the busy check, loadAd waiting for the stored job, and fetchAd caching video
 * bytes in a per-ad directory that clearCache removes.
 */
package ads.video.loader;

import static com.rallatia.gofriend.TestHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import exception.AdLoadException;
import exception.NativeAdException;
import kotlin.ResultKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.JobKt;
import listener.VideoAdListener;
import model.NativeAd;
import model.VideoAd;
import net.nend.android.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

/**
 * Native graphics mode lets Bitmap encode and decode real PNG data, which the image download tests
 * rely on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdLoadersTest {
    private final MockWebServer server = new MockWebServer();
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * A real 4x3 PNG, so the decoded bitmap has a width the test can check.
     */
    static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * One sink for both callback interfaces; all four onSuccess and onFailure overloads store
     * through set.
     */
    static class Result implements ImageLoader.Callback, VideoAdListener.LoadCallback<VideoAd> {
        Object value;
        boolean onMain;

        @Override
        public void onSuccess(Bitmap bitmap) {
            set(bitmap);
        }

        @Override
        public void onSuccess(VideoAd ad) {
            set(ad);
        }

        @Override
        public void onFailure(Exception e) {
            set(e);
        }

        @Override
        public void onFailure(Throwable throwable) {
            set(throwable);
        }

        private void set(Object value) {
            // Recorded at the moment of delivery, so each test can assert the callback was posted
            // to the main thread.
            onMain = Looper.myLooper() == Looper.getMainLooper();
            this.value = value;
        }
    }

    private Object download(NativeAd ad) {
        Result result = new Result();
        NativeAdLoader.downloadImage(ad, result);
        // Both a success and a failure set value, so this wait also ends when the download fails.
        until(() -> result.value != null);
        assertTrue(result.onMain);
        return result.value;
    }

    @Test
    public void downloadImageDeliversAndCaches() {
        server.enqueue(new MockResponse().setBody(new Buffer().write(png())));
        NativeAd ad = new NativeAd();
        ad.imageUrl = server.url("/a.png").toString();
        Bitmap bitmap = (Bitmap) download(ad);
        assertEquals(4, bitmap.getWidth());
        // The second download of the same URL returns the same Bitmap instance, and the request
        // count of 1 shows it came from the cache, not from the server.
        assertSame(bitmap, download(ad));
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void downloadImageFailures() {
        // A null ad fails with AdLoadException without a request; a body that doesn't decode fails
        // with NativeAdException.
        assertTrue(download(null) instanceof AdLoadException);
        server.enqueue(new MockResponse().setBody("not an image"));
        NativeAd ad = new NativeAd();
        ad.imageUrl = server.url("/b.png").toString();
        assertTrue(download(ad) instanceof NativeAdException);
    }

    static class Loader extends VideoAdLoader {
        Loader(Context context) {
            super(context);
        }

        /**
         * Lets a test install a job of its own, so the busy and loadAd checks control when that
         * job completes.
         */
        void store(CompletableJob job) {
            setLoadJob(job);
        }

        VideoAd fetch(String adId) throws InterruptedException {
            return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, cont) -> {
                try {
                    return fetchAd(1, "spot", "med", adId, body -> {
                        VideoAd ad = new VideoAd();
                        // An empty body leaves videoUrl null, so the first fetch below gets an ad
                        // with no video and the second gets the URL.
                        ad.videoUrl = body.length == 0 ? null : new String(body); // the answer names the video, if any
                        return ad;
                    }, cont);
                } catch (Exception e) {
                    // fetchAd's checked exceptions can't leave the lambda, so they are rethrown
                    // wrapped.
                    throw new IllegalStateException(e);
                }
            });
        }
    }

    @Test
    public void createRequestAndBusy() {
        Loader loader = new Loader(context);
        // createRequest puts type, spot and mediation in the query string; for example, type 2
        // comes back as "2".
        Uri uri = Uri.parse(loader.createRequest(2, "spot-9", "med-x").build().getUrl());
        assertEquals("2", uri.getQueryParameter("type"));
        assertEquals("spot-9", uri.getQueryParameter("spot"));
        assertEquals("med-x", uri.getQueryParameter("mediation"));

        // isBusy(true) reports busy even with no job stored, and again after the job completes;
        // isBusy(false) follows the stored job alone.
        assertFalse(loader.isBusy(false));
        assertTrue(loader.isBusy(true));
        CompletableJob job = JobKt.Job(null);
        loader.store(job);
        // An active stored job makes the loader busy, and completing it clears that.
        assertTrue(loader.isBusy(false));
        job.complete();
        assertFalse(loader.isBusy(false));
        assertTrue(loader.isBusy(true));
    }

    @Test
    public void loadAdDeliversOnceTheJobCompletes() throws Exception {
        Loader loader = new Loader(context);
        CompletableJob job = JobKt.Job(null);
        loader.store(job);
        Method loadAd = null;
        // Found by reflection under any public name that starts with loadAd; the last match is
        // used.
        for (Method m : VideoAdLoader.class.getMethods()) if (m.getName().startsWith("loadAd")) loadAd = m;
        VideoAd ad = new VideoAd();
        Result success = new Result();
        loadAd.invoke(loader, ad, success);
        Result failure = new Result();
        IllegalStateException error = new IllegalStateException("no ad");
        // createFailure wraps the error as a failed Result, which loadAd hands on to onFailure as
        // the same exception.
        loadAd.invoke(loader, ResultKt.createFailure(error), failure);
        // Sleeping and then draining the main looper gives any early delivery time to land;
        // success must still be null while the job is active.
        Thread.sleep(100);
        org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertNull(success.value);
        job.complete();
        // Completing the job releases both waiting deliveries.
        until(() -> success.value != null && failure.value != null);
        assertSame(ad, success.value);
        assertSame(error, failure.value);
        assertTrue(success.onMain && failure.onMain);
    }

    @Test
    public void fetchAdCachesAndClearCacheReleases() throws Exception {
        // Set before the Loader is built, so requests go to the mock server's /ad path.
        System.setProperty("ad.endpoint", server.url("/ad").toString());
        Loader loader = new Loader(context);
        // An empty answer yields an ad with no video, which still gets its cache directory.
        server.enqueue(new MockResponse());
        VideoAd resources = loader.fetch("ad-1");
        assertTrue(new File(resources.cacheDirectoryPath).isDirectory());
        // The ad id travels as the "ad" query parameter.
        assertEquals("ad-1", server.takeRequest().getRequestUrl().queryParameter("ad"));

        // The first answer names a video URL on this server, and the second serves its 11 bytes,
        // which fetchAd stores as a file named "video".
        server.enqueue(new MockResponse().setBody(server.url("/v.mp4").toString()));
        server.enqueue(new MockResponse().setBody("video-bytes"));
        VideoAd video = loader.fetch("ad-2");
        File file = new File(video.cacheDirectoryPath, "video");
        assertEquals(11, file.length());

        // Deletes the given ad's directory; the earlier ad object still holds its own path
        // afterwards.
        loader.clearCache(video);
        assertFalse(new File(video.cacheDirectoryPath).exists());
        assertNotNull(resources.cacheDirectoryPath);
    }
}
