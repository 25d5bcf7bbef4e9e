/*
 * Callback contract for three outcomes of an ad view: ready, failed and closed.
 */
package ad.core;

public interface AdStateListener {
    void onStateReady(AdView adView);
    void onStateFailed(AdView adView);
    void onStateClosed(AdView adView);
}
