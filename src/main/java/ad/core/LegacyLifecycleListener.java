/*
 * Deprecated listener that extends AdLifecycleListener with shown, hidden and tapped callbacks.
 */
package ad.core;

@Deprecated
public interface LegacyLifecycleListener extends AdLifecycleListener {
    void onLegacyShown(AdView adView);
    void onLegacyHidden(AdView adView);
    void onLegacyTapped(AdView adView);
}
