/*
 * Deprecated listener that extends AdEventListener, so an implementer must supply every lifecycle
 * and event callback as well as the three legacy ones.
 */
package ad.core;

@Deprecated
public interface LegacyAdListener extends AdEventListener {
    void onLegacyLoaded(AdView adView);
    void onLegacyFailed(AdView adView);
    void onLegacyClosed(AdView adView);
}
