package ad.core;

/**
 * Deprecated; implementers must still supply all seven AdLifecycleListener methods.
 */
@Deprecated
public interface LegacyLifecycleListener extends AdLifecycleListener {
    void onLegacyShown(AdView2 adView);
    void onLegacyHidden(AdView2 adView);
    void onLegacyTapped(AdView2 adView);
}
