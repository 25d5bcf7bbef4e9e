/*
 * Loads a native ad's image as a Bitmap, reusing a cached copy keyed by the image URL when it is
 * still usable, and otherwise downloading and caching it on the IO dispatcher. downloadImage runs
 * that load in a global coroutine and reports the outcome to the callback on the main thread.
 */
package ads.video.loader

import android.graphics.Bitmap
import cache.BitmapCache
import codes.NativeErrorCode
import errors.VideoError
import exception.AdLoadException
import exception.NativeAdException
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import model.NativeAd
import net.nend.android.ImageLoader
import network.AdRequest
import network.BaseAdLoader
import util.ImageDownloader

class NativeAdLoader protected constructor() : BaseAdLoader(null) {

    override fun createRequest(type: Int, spotId: String, mediationName: String): AdRequest.Builder<*> {
        throw AbstractMethodError()
    }

    companion object  {

        @JvmStatic
        fun downloadImage(ad: NativeAd?, callback: ImageLoader.Callback) {
            @OptIn(DelicateCoroutinesApi::class)
            GlobalScope.launch {
                // runCatching collects the null-ad AdLoadException and any download error into one
                // Result, so all outcomes are reported from the main-thread block.
                val result = runCatching { loadBitmap(ad) }

                withContext(Dispatchers.Main) {
                    if (result.isSuccess) {
                        val bitmap = result.getOrNull()
                        // A load can succeed yet yield null when the download returns nothing;
                        // that case is reported as ERR_UNEXPECTED.
                        if (bitmap != null) {
                            callback.onSuccess(bitmap)
                        } else {
                            callback.onFailure(NativeAdException(NativeErrorCode.ERR_UNEXPECTED))
                        }
                    }
                    result.exceptionOrNull()?.let { callback.onFailure(it as Exception) }
                }
            }
        }

        @Throws(AdLoadException::class)
        suspend fun loadBitmap(ad: NativeAd?): Bitmap? {
            if (ad == null) throw AdLoadException(VideoError.FAILED_AD_DOWNLOAD)
            val url = ad.imageUrl

            var bitmap = BitmapCache.get(url)
            // A recycled bitmap can no longer be drawn, so it counts as a cache miss and is
            // fetched again.
            if (bitmap != null && bitmap.isRecycled.not()) return bitmap

            // Not cached: download off the main thread and remember the result
            return withContext(Dispatchers.IO) {
                val downloaded = ImageDownloader.create(url).call()
                // Only non-null downloads are cached, so a failed fetch is tried again on the next
                // call.
                downloaded?.let { BitmapCache.put(url, it) }
                downloaded
            }
        }
    }
}
