package ad.core;

public interface AdEventListener extends AdLifecycleListener {
    /**
     * Implementers must also supply every AdLifecycleListener callback.
     */
    void onAdEvent(AdView2 adView, AdSlot slot);
}
