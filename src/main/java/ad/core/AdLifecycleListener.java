/*
 * Callback contract for an ad view's playback lifecycle (ready, start, pause, resume, completion
 * and error), plus an integer progress report; each call receives the view it concerns.
 */
package ad.core;

public interface AdLifecycleListener {
    void onAdReady(AdView adView);

    void onAdStarted(AdView adView);

    void onAdPaused(AdView adView);

    void onAdResumed(AdView adView);

    void onAdCompleted(AdView adView);

    void onAdProgress(AdView adView, int progress);

    void onAdError(AdView adView);
}
