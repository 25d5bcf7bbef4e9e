/*
 * Fetches video ads and tracks one pending load job. fetchAd requests an ad, reports the API
 * response time, and then caches either the video or only its resources. setLoadJob stores the job
 * that isBusy checks. loadAd waits for that job to complete before delivering a result to the
 * callback on the main thread. clearCache releases an ad's cache entry and deletes its cache
 * directory.
 */
package ads.video.loader

import android.content.Context
import android.text.TextUtils
import exception.AdLoadException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import listener.VideoAdListener
import model.VideoAd
import network.AdRequest
import network.BaseAdLoader
import util.EventReporter
import util.HttpClient
import util.Logger
import java.io.IOException

/**
 * The context is force-unwrapped, so passing null throws NullPointerException during construction.
 */
open class VideoAdLoader(context: Context?) : BaseAdLoader(context!!) {

    override fun createRequest(type: Int, spotId: String, mediationName: String): AdRequest.Builder<*> {
        return VideoAdRequest.Builder().setType(type).setSpotId(spotId).setMediationName(mediationName)
    }

    private var loadJob: Job? = null

    protected fun setLoadJob(job: Job?) {
        loadJob = job
    }

    fun clearCache(ad: VideoAd) {
        // Ads without a cache directory path are left untouched.
        if (TextUtils.isEmpty(ad.cacheDirectoryPath).not()) {
            VideoAdCacheManager.release(ad)
            val directory = ad.cacheDirectoryPath ?: return
            cacheManager.clearDirectory(directory)
        }
    }


   // Delivers the result on the main thread once the pending load job has finished
   fun <AD : VideoAd> loadAd(result: Result<AD>, callback: VideoAdListener.LoadCallback<AD>) {
       // Delivery is tied to the job set through setLoadJob; with no job set, the callback is
       // never invoked.
       loadJob?.invokeOnCompletion {
          GlobalScope.launch  {
            withContext(Dispatchers.Main) {
                if (result.isSuccess) {
                    callback.onSuccess(result.getOrNull() as AD)
                }
                result.exceptionOrNull()?.let {
                    callback.onFailure(it)
                }
            }
        }

    }
}



      fun isBusy(isPlaying: Boolean): Boolean {
    // An existing job that has not finished counts as busy; a missing or finished job falls
    // through to the playing check.
    if (loadJob?.isCompleted == false) {
        Logger.log("Ex loading of NendAdNativeVideo is not completed yet.")
        return true
    } else if (isPlaying) {
        Logger.log("NendAdVideo is playing.")
        return true
    }
    return false
}

@Throws(IOException::class, AdLoadException::class)
protected suspend fun <V : VideoAd> fetchAd(type: Int, spotId: String, mediationName: String, adId: String, listener: HttpClient.ResponseParser<V>): V {
    // The context is held weakly; if it has been collected, the fetch fails with
    // IllegalStateException before any request is sent.
    val context = contextWeakReference.get() ?: throw IllegalStateException("Context is null")
    val ad = requestAd(type, spotId, mediationName, adId, listener)
    EventReporter.report("ApiResponseTimeEvent", System.currentTimeMillis() - requestStartTime)
    // An empty or missing video URL caches only the ad's resources; otherwise the video itself is
    // cached.
    return if (ad.videoUrl.isNullOrEmpty())
        cacheManager.cacheResources(ad, context)
    else
        cacheManager.cacheVideo(ad, context)
}
}
