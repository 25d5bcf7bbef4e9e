package ad.core;

/**
 * One callback per state: ready, failed or closed.
 */
public interface AdStateListener {
    void onStateReady(AdView2 adView);
    void onStateFailed(AdView2 adView);
    void onStateClosed(AdView2 adView);
}
