package ad.core;

public interface AdLifecycleListener {
    void onAdReady(AdView2 adView);

    void onAdStarted(AdView2 adView);

    void onAdPaused(AdView2 adView);

    void onAdResumed(AdView2 adView);

    void onAdCompleted(AdView2 adView);

    /**
     * Progress is a plain int; this interface enforces no range.
     */
    void onAdProgress(AdView2 adView, int progress);

    void onAdError(AdView2 adView);
}
