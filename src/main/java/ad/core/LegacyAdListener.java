package ad.core;

/**
 * Deprecated, yet implementers still owe every inherited listener method.
 */
@Deprecated
public interface LegacyAdListener extends AdEventListener {
    void onLegacyLoaded(AdView2 adView);
    void onLegacyFailed(AdView2 adView);
    void onLegacyClosed(AdView2 adView);
}
